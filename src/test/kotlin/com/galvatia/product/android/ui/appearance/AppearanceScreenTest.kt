/*
 * Tests the appearance screen reached from the settings tab: palette choice, the global background
 * picture, and the background and bubble opacity sliders. show() signs a fresh account in through
 * AppDriver, accepts the legal documents and navigates by visible labels. The tests then drive the
 * screen and check both the app's AppearanceStore state and the "appearance" shared preferences it
 * writes. The picture picker is answered through the activity shadow with a file URI.
 */
package com.galvatia.product.android.ui.appearance

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.galvatia.product.android.MainActivity
import com.galvatia.product.android.R
import com.galvatia.product.android.testing.AppDriver
import com.galvatia.product.android.testing.TestBackend
import com.galvatia.product.android.ui.theme.TapestryPalettes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Appearance from the settings tab of the running app: palette, global background and opacities, kept in the app's AppearanceStore. */
@RunWith(RobolectricTestRunner::class)
class AppearanceScreenTest {
    companion object {
        /**
         * Shared by all tests in the class, so each test signs in with its own email.
         */
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)
    /**
     * Read through a getter so it always comes from the running application's container.
     */
    private val store get() = app.app.container.appearanceStore

    /** Signs [email] in, accepts the legal documents and opens appearance from the settings tab. */
    private fun show(email: String) {
        app.signIn(email)
        app.waitFor(app.text(R.string.legal_accept))
        app.click(R.string.legal_accept)
        app.until { app.seen(app.text(R.string.nav_characters)) }
        compose.onNode(hasText(app.text(R.string.nav_settings)) and hasClickAction()).performClick()
        // The appearance entry appears once the settings tab has loaded; the palette heading
        // confirms the appearance screen opened.
        app.until { app.seen("外观") }
        click("外观")
        app.until { app.seen("主题配色") }
    }

    private fun click(label: String) = compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    /** Answers the photo picker the screen started with [file]. */
    private fun pick(file: File) {
        // The button label depends on whether a background is already stored, so the helper works
        // both before and after a successful pick.
        click(if (store.hasGlobalBackground()) "更换图片" else "选择图片")
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // Hands the picker's request a RESULT_OK with [file]'s URI, as the photo picker would.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    @Test
    fun paletteChoiceIsKeptAndSelected() {
        show("palette@example.com")
        val palette = TapestryPalettes[1]
        click(palette.label)
        app.until { store.state.value.paletteId == palette.id }
        // The chosen palette's label gains a check-mark prefix and is marked selected.
        compose.onNode(hasText("✓ " + palette.label)).assertIsSelected()
        // The choice must also reach the "appearance" preferences under palette_id.
        assertEquals(palette.id, backend.context.getSharedPreferences("appearance", 0).getString("palette_id", null))
    }

    @Test
    fun globalBackgroundPickedRejectedAndRemoved() {
        show("background@example.com")
        // A file that can't be read: the reason is shown and nothing is kept.
        pick(File(backend.context.cacheDir, "missing.png"))
        app.until { app.seen("missing.png", substring = true) }
        assertFalse(store.hasGlobalBackground())

        val image = File(backend.context.cacheDir, "picked.png")
        // Writes a real 40×30 PNG, so the second pick decodes and gets stored.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(image)
        app.until { app.seen("已设置全局背景图片。") }
        assertTrue(store.globalBackgroundFile().isFile)
        click("移除")
        app.until { app.seen("未设置背景图片，使用主题渐变。") && !store.hasGlobalBackground() }
    }

    @Test
    fun backgroundAndBubbleOpacity() {
        show("opacity@example.com")
        // SetProgress sets each slider directly: 0.3 should display as 30%, and 0.6 as 60%.
        compose.onNodeWithContentDescription("背景遮罩").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        compose.onNodeWithContentDescription("聊天气泡").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        app.until { store.state.value.backgroundOpacity == 0.3f && store.state.value.bubbleOpacity == 0.6f }
        assertTrue(app.seen("30%") && app.seen("60%"))
        // The default of 0f makes the assertion fail if bubble_opacity was never written.
        assertEquals(0.6f, backend.context.getSharedPreferences("appearance", 0).getFloat("bubble_opacity", 0f))
    }
}
