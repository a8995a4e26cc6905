package com.galvatia.product.android.chat

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.net.ChatStreamClient
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import com.galvatia.product.android.chat.run.ChatRunView
import com.galvatia.product.android.chat.run.RunKey
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.sync.SyncSignal
import com.galvatia.product.android.testing.TestBackend
import java.util.Collections
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * A signed-in user with the chat repository and run coordinator joined as AppContainer joins them
 * (same constructors, same named arguments). The app scope records any exception that escapes it.
 */
class ChatHarness(backend: TestBackend) {
    val escaped: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> escaped += e })
    val app = backend.App().signUp("chat@example.com")
    val sessionManager = app.sessionManager
    val apiClient = app.apiClient
    val chatDatabaseProvider = ChatDatabaseProvider(backend.context)
    val chatRepository = ChatRepository(
        chatDatabaseProvider = chatDatabaseProvider,
        sessionManager = sessionManager,
        apiClient = apiClient,
        streamClient = ChatStreamClient(apiClient.streaming, apiClient.base, apiClient),
        syncSignal = SyncSignal(),
    )
    val chatRunCoordinator = ChatRunCoordinator(
        scope = appScope,
        currentUserId = { (sessionManager.state.value as? SessionState.Active)?.identity?.userId },
        send = { characterId: String, text: String -> chatRepository.send(characterId, text) },
        retry = chatRepository::retry,
        cancel = chatRepository::cancelRun,
        resume = chatRepository::resume,
        sendWithImages = { characterId: String, text: String, images -> chatRepository.sendWithImages(characterId, text, images) },
        sendWithSearch = chatRepository::sendWithSearch,
        sendImagesWithSearch = chatRepository::sendImagesWithSearch,
        regenerate = chatRepository::regenerate,
    )

    val userId: String get() = sessionManager.identity!!.userId

    fun database(): ChatDatabase = runBlocking { chatDatabaseProvider.open(userId) }

    fun character(name: String = "阿青"): String = runBlocking {
        chatRepository.createCharacter(CharacterDraftDto(identity = name, personality = "温柔", opening = "你好，我是$name。")).id
    }

    /** Waits until the coordinator's view of the character's run satisfies [done]. */
    fun awaitView(characterId: String, done: (ChatRunView) -> Boolean): ChatRunView =
        runBlocking {
            withTimeout(20_000) {
                chatRunCoordinator.states.first { states -> states[RunKey(userId, characterId)]?.let(done) == true }[RunKey(userId, characterId)]!!
            }
        }

    /** Waits for the end of the run in the coordinator's view and for its state derivation to settle. */
    fun awaitFinished(characterId: String): ChatRunView =
        awaitView(characterId) { !it.running || it.errorCode != null }.also {
            val until = System.currentTimeMillis() + 20_000
            while (chatRunCoordinator.isRunning(characterId) ||
                count("SELECT COUNT(*) FROM run_records WHERE status IN ('starting','streaming','state_pending')") > 0
            ) {
                check(System.currentTimeMillis() < until) { "run did not settle" }
                Thread.sleep(20)
            }
        }

    fun count(sql: String, vararg args: String): Int = database().query(sql, arrayOf(*args)).use { it.moveToFirst(); it.getInt(0) }
}
