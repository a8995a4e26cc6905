package com.galvatia.product.android.chat

import com.galvatia.product.android.chat.media.ChatImageRef
import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.protocol.StateDeltaV1
import com.galvatia.product.android.chat.repo.ChatTurnEvent
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.run.StoredRun
import com.galvatia.product.android.chat.run.commitStateAndSync
import com.galvatia.product.android.testing.TestBackend
import java.io.IOException
import java.time.Instant
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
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

/**
 * A sign-out or a character's cancel ending the runs, a failed send's retry, a replayed state delta,
 * and the stream faults a run survives or ends on (ConversationScreenTest carries stop, regenerate
 * and resume).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatRunTest {
    @get:Rule val backend = TestBackend()

    private val longText = "请给我讲一个很长很长的故事，关于山、河、森林和一只迷路的小狐狸。"

    /** A signed-in user whose character's reply is streaming slowly, accepted and under way. */
    private fun streamingRun(): Pair<ChatHarness, String> {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        // This makes each event pause 200 ms instead of 5, which leaves time to act while the
        // reply is still streaming.
        backend.server.chat.eventDelayMillis = 200
        assertTrue(chat.chatRunCoordinator.send(characterId, longText))
        // Waiting for acceptance and some streamed text means the caller acts on a run that is
        // under way, not on one that is still being sent.
        chat.awaitView(characterId) { it.accepted && it.streaming.isNotEmpty() }
        return chat to characterId
    }

    @Test
    fun signingOutCancelsEveryRunAndDropsItsView() {
        val (chat, characterId) = streamingRun()
        // The views are expected to be gone at once, but the interrupted status lands in the
        // database later, so it is polled for up to 10 s.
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

        // The first stream closes after event 3 with no terminal event. Getting the whole echo and
        // no error means the run was picked up again and finished.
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

        // The derived delta claims a base 5 revisions ahead. The reply is kept, but the delta is
        // refused.
        routes.stateBaseOffset = 5
        assertTrue(coordinator.send(characterId, "旧版本"))
        chat.awaitFinished(characterId)
        // The warning follows the end of generation, once the derived delta was refused.
        val stale = chat.awaitView(characterId) { it.errorCode != null }
        assertEquals("STATE_DERIVATION_UNAVAILABLE", stale.errorCode)
        assertEquals("你说「旧版本」，我听到了。", stale.completed!!.content)
        // Only the first turn's delta was applied, and it moves the revision by one.
        assertEquals(1, chat.count("SELECT d7_revision FROM branch_state WHERE character_id=?", characterId))
        // The statuses are listed in creation order, one per send: resumed, gapped, and stale
        // delta.
        assertEquals(
            listOf("completed", "failed", "partial_success"),
            chat.database().query("SELECT status FROM run_records ORDER BY rowid", emptyArray()).use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            },
        )
        assertTrue(chat.escaped.isEmpty())
    }

    @Test
    fun cancellingACharacterEndsItsRunEvenWhenTheServerCancelFails() {
        val (chat, characterId) = streamingRun()
        // The server has lost the run, so its cancel answers RUN_NOT_FOUND.
        backend.server.chat.runs.clear()
        // The cancel call throws, yet the local run must still be ended and its view dropped.
        assertTrue(runCatching { runBlocking { chat.chatRunCoordinator.cancelCharacter(characterId) } }.isFailure)
        assertFalse(chat.chatRunCoordinator.isRunning(characterId))
        assertTrue(chat.chatRunCoordinator.states.value.isEmpty())
    }

    @Test
    fun aSendThatFailedBeforeStartingIsRetriedWithItsImagesAndSearch() {
        // The senders run on IO threads, hence the synchronized list.
        val calls = Collections.synchronizedList(mutableListOf<String>())
        // Collecting this flow throws at once, so every attempt fails before any event arrives.
        val fails = flow<ChatTurnEvent> { throw IOException("offline") }
        val coordinator = ChatRunCoordinator(
            scope = CoroutineScope(Dispatchers.IO),
            currentUserId = { "user" },
            send = { _, text -> calls += "send $text"; fails },
            retry = { _, _, _ -> fails },
            sendWithImages = { _, text, images -> calls += "images $text ${images.size}"; fails },
            sendWithSearch = { _, text -> calls += "search $text"; fails },
            sendImagesWithSearch = { _, text, images -> calls += "images+search $text ${images.size}"; fails },
        )
        val image = PreparedImage(ChatImageRef("a".repeat(64), 1, 1), byteArrayOf(1))
        // The view ends not running only after the job is unregistered, so a retry may start.
        fun awaitFailure() = runBlocking {
            // The wait holds until the single view is no longer running and carries an error.
            withTimeout(10_000) { coordinator.states.first { it.values.singleOrNull()?.let { v -> !v.running && v.errorCode != null } == true } }
        }
        assertTrue(coordinator.sendWithImages("c", "看图", listOf(image), webSearch = true))
        awaitFailure()
        assertTrue(coordinator.retry("c"))
        awaitFailure()
        assertTrue(coordinator.send("c", "查一下", webSearch = true))
        awaitFailure()
        assertTrue(coordinator.retry("c"))
        awaitFailure()
        // Each retry repeats its original variant: images with search twice, then search alone
        // twice.
        assertEquals(listOf("images+search 看图 1", "images+search 看图 1", "search 查一下", "search 查一下"), calls)
    }

    @Test
    fun aReplayedStateDeltaKeepsTheRunsCloudCompletion() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        val database = chat.database()
        val branchId = runBlocking { chat.chatRepository.branches(characterId).single().id }
        val now = Instant.now().toString()
        RunStore.create(database, StoredRun("run-1", characterId, branchId, "msg-1", 1, "starting", null, 0, "", null, null), now)
        RunStore.accept(database, "run-1", "/v1/runs/run-1/stream", now)
        // The run is marked complete on the cloud side before its state delta is committed.
        assertTrue(RunStore.checkpointBatch(database, "run-1", 0, 1, "好", now, cloudCompleted = true))
        // The current revision is the highest stored one, or 0 when there is none. The delta moves
        // it by exactly one.
        val revision = chat.count("SELECT COALESCE(MAX(d7_revision), 0) FROM branch_state WHERE character_id=?", characterId).toLong()
        val delta = StateDeltaV1(deltaId = "delta-1", baseRevision = revision, targetRevision = revision + 1, relationship = JsonObject(emptyMap()), emotion = JsonObject(emptyMap()))
        assertTrue(commitStateAndSync(database, characterId, branchId, delta, "run-1").applied)
        // Committing the same delta id again is reported as a duplicate and leaves the run's state
        // status unchanged.
        assertEquals("duplicate", commitStateAndSync(database, characterId, branchId, delta, "run-1").reason)
        assertEquals("applied_cloud_completed", RunStore.get(database, "run-1")!!.stateStatus)
    }
}
