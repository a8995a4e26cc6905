package com.galvatia.product.android.chat

import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The repository's rules that no screen test reaches: the main branch is neither renamed nor deleted,
 * a deleted active branch hands activation back, and a deleted character takes its rows with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatLocalTest {
    @get:Rule val backend = TestBackend()

    @Test
    fun theMainBranchStaysAndADeletedActiveBranchHandsBackToIt() = runBlocking {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        val repository = chat.chatRepository
        val main = repository.branches(characterId).single()
        val side = repository.createBranch(characterId, "支线")
        assertEquals(listOf(false, true), repository.branches(characterId).map { it.active })
        assertTrue(runCatching { repository.renameBranch(characterId, main.id, "x") }.isFailure)
        assertEquals(main.id, repository.deleteBranch(characterId, side.id))
        assertEquals(listOf(main.id to true), repository.branches(characterId).map { it.id to it.active })
        assertTrue(runCatching { repository.deleteBranch(characterId, main.id) }.isFailure)
    }

    @Test
    fun aDeletedCharacterTakesItsRowsAndLeavesATombstone() = runBlocking {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        assertTrue(chat.chatRunCoordinator.send(characterId, "记住我"))
        chat.awaitFinished(characterId)
        assertTrue(chat.chatRepository.deleteCharacter(characterId))
        for (table in listOf("skill_files", "branches", "messages", "branch_state", "memories")) {
            assertEquals(table, 0, chat.count("SELECT COUNT(*) FROM $table WHERE character_id=?", characterId))
        }
        assertEquals(1, chat.count("SELECT COUNT(*) FROM sync_tombstones WHERE character_id=?", characterId))
    }
}
