/*
 * Drives CompanionRepository against the test backend's companion service, with a chat harness
 * supplying the session, chats and run coordinator. A tick reports the character's activity,
 * claims a trigger when the server policy allows one, sends the proactive message and posts a
 * notification through ProactiveNotifier. setUp clears quiet hours and the silence minimum, so
 * only the enabled flag and the minimum interval gate a tick. The tests check the trigger result,
 * the stored message text, the notification's title, text and target activity, and that a denied
 * notification permission still reports the trigger as sent.
 */
package com.galvatia.product.android.companion

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import com.galvatia.product.android.chat.ChatHarness
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.controlplane.companion

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanionRepositoryTest {
    @get:Rule val backend = TestBackend()
    private lateinit var chat: ChatHarness
    private lateinit var companion: CompanionRepository
    /**
     * A getter, so every read sees the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(backend.context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        chat = ChatHarness(backend)
        // As AppContainer builds it.
        companion = CompanionRepository(
            apiClient = chat.apiClient,
            sessionManager = chat.sessionManager,
            chatRepository = chat.chatRepository,
            runCoordinator = chat.chatRunCoordinator,
            notifier = ProactiveNotifier(backend.context.applicationContext),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
        // No quiet hours, and any silence is long enough.
        backend.server.companion.policy(chat.userId).apply { quietStart = "00:00"; quietEnd = "00:00"; minSilenceMinutes = 0 }
    }

    @Test fun aClaimedTriggerBecomesAProactiveMessageAndANotification() = runBlocking {
        shadowOf(backend.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val characterId = chat.character(name = "阿青")
        // Companion messaging starts disabled, and a tick then leaves the server without any
        // trigger.
        assertFalse(companion.policy().enabled)
        companion.tick()
        assertTrue(backend.server.companion.triggers.isEmpty())

        assertTrue(companion.setEnabled(true).enabled)
        companion.tick()
        // The opening was reported as activity, then the trigger was claimed, spoken and reported.
        assertTrue(backend.server.companion.activityOf(chat.userId).any { it.character == characterId && it.event == "assistant_message" })
        // Exactly one trigger was issued; its messageId leads to the stored message whose display
        // text the notification carries.
        val trigger = backend.server.companion.triggers.values.single()
        assertEquals("sent", trigger.result)
        val text = chat.database().query("SELECT display_content FROM messages WHERE message_id = ?", arrayOf(trigger.messageId!!)).use { it.moveToFirst(); it.getString(0) }
        val posted = notifications.single()
        assertEquals("阿青 给你发来一条消息", posted.extras.getString("android.title"))
        assertEquals(text, posted.extras.getCharSequence("android.text").toString())
        assertEquals("com.galvatia.product.android.MainActivity", shadowOf(posted.contentIntent).savedIntent.component?.className)

        // Within the minimum interval nothing new is issued; switched off, nothing at all.
        companion.tick()
        assertFalse(companion.setEnabled(false).enabled)
        // The interval is dropped to zero only after switching off, so the silence of the next
        // tick shows that the disabled flag alone stops it.
        backend.server.companion.policy(chat.userId).minIntervalMinutes = 0
        companion.tick()
        assertEquals(1, backend.server.companion.triggers.size)
        assertEquals(1, notifications.size)
    }

    @Test fun withoutNotificationPermissionTheMessageIsStillReportedSent() = runBlocking {
        shadowOf(backend.context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        chat.character(name = "阿青")
        companion.setEnabled(true)
        companion.tick()
        // The trigger is reported sent even though no notification could be posted.
        assertEquals("sent", backend.server.companion.triggers.values.single().result)
        assertTrue(notifications.isEmpty())
    }
}
