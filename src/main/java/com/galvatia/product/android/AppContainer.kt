/*
 * Builds the app's shared objects once per process: one API client, session manager and chat
 * database are created and passed to every repository that needs them, so all of them see the same
 * session and storage. Construction order follows the arguments each object takes. The companion
 * and sync repositories start as soon as they are built, and the stored session is restored once
 * everything is built. A background coroutine follows session changes for the container's lifetime.
 */
package com.galvatia.product.android

import android.content.Context
import android.util.Log
import com.galvatia.product.android.account.AccountRepository
import com.galvatia.product.android.auth.AuthRepository
import com.galvatia.product.android.chat.net.ChatStreamClient
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.chat.voice.VoiceRepository
import com.galvatia.product.android.companion.CompanionRepository
import com.galvatia.product.android.companion.ProactiveNotifier
import com.galvatia.product.android.legal.LegalRepository
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.AndroidKeystoreSessionStore
import com.galvatia.product.android.session.InstallationIdStore
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.sync.SyncKeyStore
import com.galvatia.product.android.sync.SyncRepository
import com.galvatia.product.android.sync.SyncSignal
import com.galvatia.product.android.ui.appearance.AppearanceStore
import com.galvatia.product.android.update.ApkInstaller
import com.galvatia.product.android.update.ReleaseRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppContainer(context: Context) {
    /**
     * The run coordinator, companion repository, sync repository and session watcher all use this
     * scope. The SupervisorJob keeps one failing child from cancelling the others, and nothing
     * here cancels the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val sessionManager: SessionManager
    val legalRepository: LegalRepository
    val authRepository: AuthRepository
    val accountRepository: AccountRepository
    val chatDatabaseProvider: ChatDatabaseProvider
    val syncSignal: SyncSignal
    val chatRepository: ChatRepository
    val voiceRepository: VoiceRepository
    val chatRunCoordinator: ChatRunCoordinator
    val companionRepository: CompanionRepository
    val syncRepository: SyncRepository
    val releaseRepository: ReleaseRepository
    val apkInstaller: ApkInstaller
    val appearanceStore: AppearanceStore
    private var restoring: Job? = null

    init {
        val installationIdStore = InstallationIdStore(context)
        val apiClient = ApiClient(System.getProperty("tapestry.controlPlane") ?: "https://cp.service.example/")
        // Every repository below receives this same instance, so they all share one session.
        sessionManager = SessionManager(
            client = apiClient,
            store = AndroidKeystoreSessionStore(context),
            installationIdStore = installationIdStore,
        )
        legalRepository = LegalRepository(apiClient, sessionManager)
        authRepository = AuthRepository(apiClient, sessionManager)
        accountRepository = AccountRepository(apiClient, sessionManager)
        chatDatabaseProvider = ChatDatabaseProvider(context)
        // One instance is given to both the chat and sync repositories.
        syncSignal = SyncSignal()
        chatRepository = ChatRepository(
            chatDatabaseProvider = chatDatabaseProvider,
            sessionManager = sessionManager,
            apiClient = apiClient,
            streamClient = ChatStreamClient(apiClient.streaming, apiClient.base, apiClient),
            syncSignal = syncSignal,
        )
        voiceRepository = VoiceRepository(
            context = context,
            apiClient = apiClient,
            sessionManager = sessionManager,
        )
        chatRunCoordinator = ChatRunCoordinator(
            scope = appScope,
            currentUserId = { (sessionManager.state.value as? SessionState.Active)?.identity?.userId },
            send = { characterId: String, text: String -> chatRepository.send(characterId, text) },
            retry = chatRepository::retry,
            cancel = chatRepository::cancelRun,
            resume = chatRepository::resume,
            sendWithImages = { characterId: String, text: String, images ->
                chatRepository.sendWithImages(characterId, text, images)
            },
            sendWithSearch = chatRepository::sendWithSearch,
            sendImagesWithSearch = chatRepository::sendImagesWithSearch,
            regenerate = chatRepository::regenerate,
        )
        // It is built after the coordinator because it takes the coordinator as an argument, and
        // start() is called as soon as it exists.
        companionRepository = CompanionRepository(
            apiClient = apiClient,
            sessionManager = sessionManager,
            chatRepository = chatRepository,
            runCoordinator = chatRunCoordinator,
            notifier = ProactiveNotifier(context.applicationContext),
            scope = appScope,
        ).also { it.start() }
        // Keep runs for the current user and drop the previous user's voice cache when the user changes.
        appScope.launch {
            // Holds the user from the last emission. Starting at null means the first signed-in
            // user never triggers a cleanup.
            var previousUserId: String? = null
            sessionManager.state.collect { session ->
                val userId = (session as? SessionState.Active)?.identity?.userId
                // Called on every emission, including null after sign-out, and before any cache
                // cleanup.
                chatRunCoordinator.retainUser(userId)
                val leavingUserId = previousUserId
                previousUserId = userId
                // Only a move away from a real user clears that user's cache. "a" then null clears
                // "a"; null then "b" clears nothing; "a" then "b" clears "a"; "a" then "a" clears
                // nothing.
                if (leavingUserId != null && leavingUserId != userId) {
                    try {
                        voiceRepository.clearUser(leavingUserId)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (e: Exception) {
                        // Only the exception's class name is logged, and collection continues with
                        // the next session state.
                        Log.w("TapestryVoice", "cache cleanup failed type=${e::class.java.simpleName}")
                    }
                }
            }
        }
        // Started on appScope right after construction, with the same database provider and signal
        // as the chat repository.
        syncRepository = SyncRepository(
            chatDatabaseProvider = chatDatabaseProvider,
            sessionManager = sessionManager,
            apiClient = apiClient,
            syncKeyStore = SyncKeyStore(context),
            syncSignal = syncSignal,
        ).also { it.start(appScope) }
        releaseRepository = System.getProperty("tapestry.controlPlane")
            ?.let { ReleaseRepository(apiClient, allowedHost = apiClient.base.host, requireHttps = apiClient.base.isHttps) }
            ?: ReleaseRepository(apiClient)
        // Receives the application context, like the notifier.
        apkInstaller = ApkInstaller(context.applicationContext)
        appearanceStore = AppearanceStore(context)
        restoreSession()
    }

    /** Restores the stored session on the app scope, unless a restore is already running. */
    fun restoreSession() {
        if (restoring?.isActive != true) restoring = appScope.launch { sessionManager.restore() }
    }
}
