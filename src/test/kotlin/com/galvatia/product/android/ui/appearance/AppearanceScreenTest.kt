package com.galvatia.product.android.ui.appearance

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.galvatia.product.android.TapestryApplication
import com.galvatia.product.android.testing.TestBackend
import com.galvatia.product.android.ui.theme.TapestryPalettes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The appearance screen over the app's own AppearanceStore: palette, global background and opacities. */
@RunWith(RobolectricTestRunner::class)
class AppearanceScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule(order = 0) val host: ExternalResource = object : ExternalResource() {
        override fun before() {
            shadowOf(backend.context.packageManager)
                .addActivityIfNotPresent(ComponentName(backend.context, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val store get() = (backend.context as TapestryApplication).container.appearanceStore

    private fun show() = compose.setContent { AppearanceScreen((backend.context as TapestryApplication).container, onBack = {}) }

    private fun seen(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) {
        compose.waitForIdle()
        condition()
    }
    private fun click(label: String) = compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    /** Answers the photo picker the screen started with [file]. */
    private fun pick(file: File) {
        click(if (store.hasGlobalBackground()) "更换图片" else "选择图片")
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun paletteChoiceIsKeptAndSelected() {
        show()
        val palette = TapestryPalettes[1]
        click(palette.label)
        until { store.state.value.paletteId == palette.id }
        compose.onNode(hasText("✓ " + palette.label)).assertIsSelected()
        assertEquals(palette.id, backend.context.getSharedPreferences("appearance", 0).getString("palette_id", null))
    }

    /** Real image decoding, so a file that is no image is refused. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun globalBackgroundPickedRejectedAndRemoved() {
        show()
        // Not an image: the reason is shown and nothing is kept.
        val text = File(backend.context.cacheDir, "note.txt").apply { writeText("not an image") }
        pick(text)
        until { seen("不支持的图片格式") }
        assertFalse(store.hasGlobalBackground())

        val image = File(backend.context.cacheDir, "picked.png")
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(image)
        until { seen("已设置全局背景图片。") }
        assertTrue(store.globalBackgroundFile().isFile)
        click("移除")
        until { seen("未设置背景图片，使用主题渐变。") && !store.hasGlobalBackground() }
    }

    @Test
    fun backgroundAndBubbleOpacity() {
        show()
        compose.onNodeWithContentDescription("背景遮罩").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        compose.onNodeWithContentDescription("聊天气泡").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        until { store.state.value.backgroundOpacity == 0.3f && store.state.value.bubbleOpacity == 0.6f }
        assertTrue(seen("30%") && seen("60%"))
        assertEquals(0.6f, backend.context.getSharedPreferences("appearance", 0).getFloat("bubble_opacity", 0f))
    }
}
