package com.galvatia.product.android.chat

import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatTurnTest {
    @get:Rule val backend = TestBackend()

    @Test
    fun textTurnsStreamAreSavedWithSyncAndDeriveTheBranchState() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        val coordinator = chat.chatRunCoordinator
        assertTrue(coordinator.send(characterId, "今天好开心"))
        val first = chat.awaitFinished(characterId)
        assertNull(first.errorCode)
        assertTrue(first.accepted)
        assertEquals("你说「今天好开心」，我听到了。", first.completed!!.content)
        assertTrue(coordinator.send(characterId, "明天见"))
        val second = chat.awaitFinished(characterId)
        assertEquals("你说「明天见」，我听到了。", second.completed!!.content)
        assertNull(second.errorCode)

        val conversation = runBlocking { chat.chatRepository.conversation(characterId) }
        assertEquals(listOf("assistant", "user", "assistant", "user", "assistant"), conversation.messages.map { it.role })
        val summary = runBlocking { chat.chatRepository.memorySummary(characterId) }
        assertEquals(listOf("用户说：今天好开心", "用户说：明天见"), summary.episodic.map { it.content })
        assertEquals(2, summary.totalConversations)
        assertEquals(2, chat.count("SELECT d7_revision FROM branch_state WHERE character_id=?", characterId))
        assertEquals(5, chat.count("SELECT COUNT(*) FROM sync_outbox WHERE character_id=? AND kind='message.create'", characterId))
        assertEquals(2, chat.count("SELECT COUNT(*) FROM sync_outbox WHERE character_id=? AND kind='delta.apply'", characterId))
        assertEquals(2, chat.count("SELECT COUNT(*) FROM run_records WHERE status='completed'"))
        assertTrue(chat.escaped.isEmpty())
    }
}
