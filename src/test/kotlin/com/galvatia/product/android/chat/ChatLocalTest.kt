package com.galvatia.product.android.chat

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.ChatTurnEvent
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The repository's local reads and edits, and the proactive turn the companion starts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatLocalTest {
    @get:Rule val backend = TestBackend()

    private fun ChatHarness.turn(characterId: String, text: String) {
        assertTrue(chatRunCoordinator.send(characterId, text))
        awaitFinished(characterId)
    }

    @Test
    fun theConversationPagesBackwardsFromTheNewestMessages() = runBlocking {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        chat.turn(characterId, "一")
        chat.turn(characterId, "二")
        val repository = chat.chatRepository
        val newest = repository.conversation(characterId, limit = 2)
        assertEquals(listOf("二", "你说「二」，我听到了。"), newest.messages.map { it.content })
        assertTrue(newest.hasMore)
        val older = repository.olderMessages(characterId, newest.messages.first().localId, limit = 2)
        assertEquals(listOf("一", "你说「一」，我听到了。") to true, older.first.map { it.content } to older.second)
        val oldest = repository.olderMessages(characterId, older.first.first().localId, limit = 2)
        assertEquals(listOf("你好，我是阿青。") to false, oldest.first.map { it.content } to oldest.second)
    }

    @Test
    fun branchesAreCreatedFromTheActiveOneRenamedAndDeleted() = runBlocking {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        chat.turn(characterId, "分支前")
        val repository = chat.chatRepository
        val main = repository.branches(characterId).single()
        // Called as the screen calls it: (characterId, title).
        val side = repository.createBranch(characterId, " 支线 ")
        assertEquals(characterId to "支线", side.characterId to side.title)
        assertEquals(3, side.messageCount)
        assertEquals(listOf(false, true), repository.branches(characterId).map { it.active })
        assertEquals(side.id, repository.conversation(characterId).branchId)

        repository.renameBranch(characterId, side.id, "改名")
        assertEquals("改名", repository.branches(characterId).last().title)
        assertTrue(runCatching { repository.renameBranch(characterId, main.id, "x") }.isFailure)
        repository.switchBranch(characterId, main.id)
        repository.switchBranch(characterId, side.id)
        assertEquals(main.id, repository.deleteBranch(characterId, side.id))
        assertEquals(listOf(main.id to true), repository.branches(characterId).map { it.id to it.active })
        assertTrue(runCatching { repository.deleteBranch(characterId, main.id) }.isFailure)
        assertEquals(1, chat.count("SELECT COUNT(*) FROM sync_outbox WHERE kind='branch.delete'"))
    }

    @Test
    fun charactersAreEditedFilledByTheServerListedAndDeletedWithTheirRows() = runBlocking {
        val chat = ChatHarness(backend)
        val repository = chat.chatRepository
        val filled = repository.fillDraft(CharacterDraftDto(identity = "小北", personality = "爽朗"))
        assertEquals("小北" to "爽朗", filled.identity to filled.personality)
        assertEquals("你好，我是小北。", filled.opening)
        assertTrue(filled.speechStyle.isNotBlank() && filled.worldview.isNotBlank())
        val characterId = repository.createCharacter(filled).id
        assertEquals(filled.personality to filled.opening, repository.characterDraft(characterId).let { it.personality to it.opening })

        repository.updateCharacter(characterId, filled.copy(identity = "北北"))
        val settings = repository.characterSettings(characterId)
        repository.updateCharacterSettings(characterId, settings.copy(length = "long", voiceEnabled = true))
        assertEquals(settings.copy(length = "long", voiceEnabled = true), repository.characterSettings(characterId))
        assertEquals(3, chat.count("SELECT revision FROM characters WHERE id=?", characterId))
        assertEquals(listOf(characterId to "北北"), repository.characters().map { it.id to it.displayName })

        chat.turn(characterId, "记住我")
        assertEquals(listOf("北北" to "你说「记住我」，我听到了。"), repository.recentConversations().map { it.displayName to it.lastMessage })
        assertTrue(repository.deleteCharacter(characterId))
        assertTrue(repository.characters().isEmpty())
        for (table in listOf("skill_files", "branches", "messages", "branch_state", "memories")) {
            assertEquals(table, 0, chat.count("SELECT COUNT(*) FROM $table WHERE character_id=?", characterId))
        }
        assertEquals(1, chat.count("SELECT COUNT(*) FROM sync_tombstones WHERE character_id=?", characterId))
    }

    @Test
    fun aMemoryIsListedInTheSummaryAndCanBeDeleted() = runBlocking {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        chat.turn(characterId, "我喜欢猫")
        chat.turn(characterId, "也喜欢狗")
        val repository = chat.chatRepository
        val memories = repository.memorySummary(characterId).episodic
        assertEquals(listOf("用户说：我喜欢猫", "用户说：也喜欢狗"), memories.map { it.content })
        repository.deleteMemory(characterId, memories.first().id)
        val summary = repository.memorySummary(characterId)
        assertEquals(listOf("用户说：也喜欢狗") to 1, summary.episodic.map { it.content } to summary.episodicCount)
    }

    @Test
    fun aProactiveTurnRepliesWithoutUserTextAndShowsInTheActivity() = runBlocking {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        chat.turn(characterId, "晚安")
        val repository = chat.chatRepository
        val branchId = repository.branches(characterId).single().id
        val events = repository.proactive(characterId, branchId).toList()
        val message = (events.last { it is ChatTurnEvent.Completed } as ChatTurnEvent.Completed).message
        assertTrue(message.content, message.content.startsWith("好久不见，已经过了 1 分钟。"))
        assertFalse(events.any { it is ChatTurnEvent.Failed || it is ChatTurnEvent.StateWarning })

        assertEquals("阿青", repository.displayName(characterId))
        val activity = repository.activitySnapshot().single()
        assertEquals(characterId to branchId, activity.characterId to activity.branchId)
        assertNotNull(activity.lastUserAt)
        assertEquals(message.timestamp, activity.lastAssistantAt)
    }
}
