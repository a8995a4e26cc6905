package com.galvatia.product.android

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.galvatia.product.android.testing.AppDriver
import com.galvatia.product.android.testing.TestBackend
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app (README "Start"): the control-plane replacement on 127.0.0.1, then MainActivity
 * under Robolectric. It prints what each screen shows and saves it as a PNG in target/: the first
 * screen (sign-in), then, for a demo account registered on the replacement, the legal consent and
 * the main tabs. Not part of the test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)

    private fun show(name: String) {
        val file = File("target/start-$name.png")
        file.outputStream().use { app.draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] $name (${file.path}): ${app.texts().joinToString(" | ")}")
    }

    @Test
    fun start() {
        println("[start] control plane: ${backend.server.baseUrl}")
        app.waitFor(app.text(R.string.auth_welcome))
        show("1-signin")
        app.signIn("demo@example.com", "demo-pass-1")
        app.waitFor(app.text(R.string.legal_accept))
        show("2-consent")
        app.click(R.string.legal_accept)
        app.waitFor(app.text(R.string.nav_settings))
        show("3-main")
    }
}
