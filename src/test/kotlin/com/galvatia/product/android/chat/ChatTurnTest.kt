package com.galvatia.product.android.chat

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.pipeline.TurnPreparer
import com.galvatia.product.android.testing.TestBackend
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The lore path of a turn, which no screen test's turn takes, the sync entries a turn queues, and a
 * turn cancelled while it is routed (ConversationScreenTest carries the turns).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatTurnTest {
    @get:Rule val backend = TestBackend()

    @Test
    fun aQuestionToACharacterWithALongWorldviewTakesTheLorePath() {
        val chat = ChatHarness(backend)
        val lore = (1..300).joinToString("") { "第${it}座城市的守护者是一位名叫青岚的剑客，她在山中修行多年。" }
        val characterId = runBlocking {
            chat.chatRepository.createCharacter(CharacterDraftDto(identity = "说书人", worldview = lore)).id
        }
        assertTrue(chat.chatRunCoordinator.send(characterId, "青岚是谁？"))
        val view = chat.awaitFinished(characterId)
        assertNull(view.errorCode)
        assertEquals("你说「青岚是谁？」，我听到了。", view.completed!!.content)
        assertEquals(1, chat.count("SELECT needs_lore FROM routing_plans WHERE character_id=?", characterId))
        assertTrue(chat.count("SELECT COUNT(*) FROM vector_documents WHERE character_id=? AND kind='chunks'", characterId) > 1)
        // The turn's two messages and its state delta are queued for sync.
        assertEquals(2, chat.count("SELECT COUNT(*) FROM sync_outbox WHERE character_id=? AND kind='message.create'", characterId))
        assertEquals(1, chat.count("SELECT COUNT(*) FROM sync_outbox WHERE character_id=? AND kind='delta.apply'", characterId))

        // A turn cancelled while its route request waits on a slow server stops there and keeps the stored plan.
        val database = chat.database()
        backend.server.answerDelay = Duration.ofSeconds(2)
        runBlocking {
            val branchId = chat.chatRepository.branches(characterId).single().id
            val preparing = launch(Dispatchers.IO) {
                TurnPreparer(chat.apiClient, chat.sessionManager)
                    .prepare(database, characterId, "说书人", branchId, emptyList(), "你好", emptyList(), emptyList())
            }
            delay(500)
            preparing.cancelAndJoin()
        }
        backend.server.answerDelay = Duration.ZERO
        assertEquals(1, chat.count("SELECT needs_lore FROM routing_plans WHERE character_id=?", characterId))
    }
}
