package com.galvatia.product.android.chat

import com.galvatia.product.android.chat.net.ChatStreamClient
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.controlplane.chat

/** Stopping, regenerating and resuming runs, and the stream faults a run survives or ends on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatRunTest {
    @get:Rule val backend = TestBackend()

    private val longText = "请给我讲一个很长很长的故事，关于山、河、森林和一只迷路的小狐狸。"

    @Test
    fun stoppingAnAcceptedRunCancelsItOnTheServer() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        backend.server.chat.eventDelayMillis = 200
        assertTrue(chat.chatRunCoordinator.send(characterId, longText))
        chat.awaitView(characterId) { it.accepted && it.streaming.isNotEmpty() }
        assertTrue(chat.chatRunCoordinator.stop(characterId))
        val view = chat.awaitFinished(characterId)
        assertEquals("RUN_CANCELLED", view.errorCode)
        assertNull(view.completed)
        assertEquals(2, view.retry!!.attempt)
        assertEquals(1, chat.count("SELECT COUNT(*) FROM run_records WHERE status='cancelled' AND failure_code='RUN_CANCELLED'"))
        assertEquals(0, chat.count("SELECT COUNT(*) FROM messages WHERE role='assistant' AND turn_id<>'opening'"))
        assertTrue(backend.server.chat.runs.values.single().cancelled)
    }

    @Test
    fun regenerateForksANewActiveBranchAndSwitchingBackRestoresTheFirst() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        val coordinator = chat.chatRunCoordinator
        assertTrue(coordinator.send(characterId, "第一句"))
        chat.awaitFinished(characterId)
        assertTrue(coordinator.send(characterId, "第二句"))
        val reply = chat.awaitFinished(characterId).completed!!
        assertTrue(coordinator.regenerate(characterId, reply.messageId))
        val regenerated = chat.awaitFinished(characterId).completed!!
        assertEquals("你说「第二句」，我听到了。", regenerated.content)

        val repository = chat.chatRepository
        val branches = runBlocking { repository.branches(characterId) }
        assertEquals(listOf("主分支" to false, "分支 2" to true), branches.map { it.title to it.active })
        val forked = runBlocking { repository.conversation(characterId) }
        assertEquals(listOf("你好，我是阿青。", "第一句", "你说「第一句」，我听到了。", "第二句", regenerated.content), forked.messages.map { it.content })
        assertFalse(forked.messages.any { it.messageId == reply.messageId })

        runBlocking { repository.switchBranch(characterId, branches.first().id) }
        val original = runBlocking { repository.conversation(characterId) }
        assertEquals(branches.first().id, original.branchId)
        assertEquals(reply.messageId, original.messages.last().messageId)
    }

    @Test
    fun afterARestartTheLatestRunIsReattachedFromItsLastEvent() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        backend.server.chat.holdStreamAfterSeq = 4
        assertTrue(chat.chatRunCoordinator.send(characterId, longText))
        val before = chat.awaitView(characterId) { it.accepted && it.streaming.length >= 18 }

        // The app restarts while the old stream hangs: a new provider, repository and coordinator.
        val restarted = ChatRepository(
            chatDatabaseProvider = ChatDatabaseProvider(backend.context),
            sessionManager = chat.sessionManager,
            apiClient = chat.apiClient,
            streamClient = ChatStreamClient(chat.apiClient.streaming, chat.apiClient.base, chat.apiClient),
            syncSignal = chat.syncSignal,
        )
        val coordinator = chat.coordinator(restarted)
        assertTrue(coordinator.restore(characterId))
        val after = chat.awaitFinished(characterId, coordinator)
        assertNull(after.errorCode)
        assertEquals(before.clientMessageId, after.clientMessageId)
        assertEquals("你说「$longText」，我听到了。", after.completed!!.content)
        assertEquals(after.completed!!.content, after.streaming.ifEmpty { after.completed!!.content })
        assertEquals(1, chat.count("SELECT COUNT(*) FROM messages WHERE role='assistant' AND turn_id<>'opening'"))
        assertEquals(1, chat.count("SELECT COUNT(*) FROM run_records WHERE status='completed'"))

        runBlocking { chat.chatRunCoordinator.cancelCharacter(characterId) }
        assertEquals(1, chat.count("SELECT COUNT(*) FROM run_records WHERE status='completed'"))
        assertTrue(chat.escaped.isEmpty())
    }

    @Test
    fun aDroppedStreamIsResumedButASequenceGapOrAStaleStateDeltaIsNot() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        val coordinator = chat.chatRunCoordinator
        val routes = backend.server.chat

        routes.dropStreamAfterSeq = 3
        assertTrue(coordinator.send(characterId, "断线也要说完"))
        val resumed = chat.awaitFinished(characterId)
        assertNull(resumed.errorCode)
        assertEquals("你说「断线也要说完」，我听到了。", resumed.completed!!.content)

        routes.skipAfterSeq = 2
        assertTrue(coordinator.send(characterId, "跳号"))
        val gap = chat.awaitFinished(characterId)
        assertEquals("RUN_STREAM_INTERRUPTED", gap.errorCode)
        assertNull(gap.completed)

        routes.stateBaseOffset = 5
        assertTrue(coordinator.send(characterId, "旧版本"))
        chat.awaitFinished(characterId)
        // The warning follows the end of generation, once the derived delta was refused.
        val stale = chat.awaitView(characterId) { it.errorCode != null }
        assertEquals("STATE_DERIVATION_UNAVAILABLE", stale.errorCode)
        assertEquals("你说「旧版本」，我听到了。", stale.completed!!.content)
        assertEquals(1, chat.count("SELECT d7_revision FROM branch_state WHERE character_id=?", characterId))
        assertEquals(
            listOf("completed", "failed", "partial_success"),
            chat.database().query("SELECT status FROM run_records ORDER BY rowid", emptyArray()).use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            },
        )
        assertTrue(chat.escaped.isEmpty())
    }
}
