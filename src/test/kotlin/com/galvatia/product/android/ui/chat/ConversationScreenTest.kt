package com.galvatia.product.android.ui.chat

import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.TapestryApplication
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    companion object { @get:ClassRule @JvmStatic val backend = TestBackend() }
    @get:Rule(order = 0) val host: ExternalResource = object : ExternalResource() {
        override fun before() {
            shadowOf(backend.context.packageManager)
                .addActivityIfNotPresent(ComponentName(backend.context, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val container: AppContainer get() = (backend.context as TapestryApplication).container

    private fun open(email: String): String {
        val id = runBlocking {
            val auth = container.authRepository
            val challenge = auth.register(email, "secret-pass-1")
            auth.verifyEmail(challenge.challengeId, backend.server.lastCode(email))
            auth.login(email, "secret-pass-1")
            container.chatRepository.createCharacter(CharacterDraftDto(identity = "阿青", personality = "温柔", opening = "你好，我是阿青。")).id
        }
        network(online = true)
        compose.setContent { ConversationScreen(container, id, ChatDraftViewModel(SavedStateHandle()), {}, {}) }
        return id
    }

    /** The default network with or without internet, told to the registered callbacks as a device would. */
    private fun network(online: Boolean) {
        val manager = backend.context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }
    private fun seen(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun smoke() {
        open("smoke@example.com")
        until { seen("阿青") && seen("你好，我是阿青。") }
        compose.onNodeWithText("说点什么…").performTextInput("在吗")
        compose.onNodeWithContentDescription("发送").performClick()
        until { seen("你说「在吗」，我听到了。") }
    }
}
