package com.galvatia.product.android.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.galvatia.product.android.MainActivity
import com.galvatia.product.android.R
import com.galvatia.product.android.TapestryApplication

/**
 * Drives the app from MainActivity like a user: waits for texts, types into labelled fields, clicks
 * labelled buttons, signs in an account made on the control-plane replacement, restarts the app
 * and draws its window (the last needs `@GraphicsMode(NATIVE)`).
 */
class AppDriver(
    private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>,
    private val backend: TestBackend,
) {
    val app: TapestryApplication get() = backend.context as TapestryApplication

    fun text(id: Int, vararg args: Any): String = backend.context.getString(id, *args)
    fun seen(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { seen(text, substring) }
    fun type(field: Int, value: String) = compose.onNodeWithText(text(field)).performTextInput(value)
    fun click(label: Int) {
        val button = hasText(text(label)) and hasClickAction()
        // The small default screen (320x470) scrolls long forms: bring the button into view first.
        if (compose.onAllNodes(button and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(button).performScrollTo()
        }
        compose.onNode(button).performClick()
    }

    /** Idles the main looper while waiting: coroutines of the screens resume there. */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle()
        condition()
    }

    /** Waits for the sign-in screen, then registers [email] on the replacement and signs in through the screen. */
    fun signIn(email: String, password: String = "secret-pass-1") {
        waitFor(text(R.string.auth_welcome))
        backend.App().signUp(email, password)
        type(R.string.auth_email, email)
        type(R.string.auth_password, password)
        click(R.string.auth_login)
    }

    /** Starts the app again as a new process would: a new AppContainer on the same files, a new activity. */
    fun relaunch() {
        compose.runOnUiThread { app.onCreate() }
        compose.activityRule.scenario.recreate()
    }

    /** The texts on screen, in order. */
    fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    fun draw(): Bitmap {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
