package com.galvatia.product.android.chat

import com.galvatia.product.android.testing.TestBackend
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

/** A sign-out ending the runs, and the stream faults a run survives or ends on (ConversationScreenTest carries stop, regenerate and resume). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatRunTest {
    @get:Rule val backend = TestBackend()

    private val longText = "请给我讲一个很长很长的故事，关于山、河、森林和一只迷路的小狐狸。"

    @Test
    fun signingOutCancelsEveryRunAndDropsItsView() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        backend.server.chat.eventDelayMillis = 200
        assertTrue(chat.chatRunCoordinator.send(characterId, longText))
        chat.awaitView(characterId) { it.accepted && it.streaming.isNotEmpty() }
        chat.chatRunCoordinator.retainUser(null)
        assertTrue(chat.chatRunCoordinator.states.value.isEmpty())
        val until = System.currentTimeMillis() + 10_000
        while (chat.count("SELECT COUNT(*) FROM run_records WHERE status='interrupted'") == 0) {
            assertTrue(System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
        assertFalse(chat.chatRunCoordinator.isRunning(characterId))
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
