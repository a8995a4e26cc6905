/*
 * Runs at most one streaming chat turn per user and character pair and publishes a view of each as
 * a map in a StateFlow. Each public entry point first builds a RunKey from the active user. start
 * then registers a lazily started job under the shared lock and only afterwards starts it. Events
 * collected from the injected flow update the view through change. stop and sendStopIfReady hold
 * back the server cancel until the run is accepted and has a run id. cancelCharacter, cancelUser
 * and retainUser cancel jobs and drop their views.
 */
package com.galvatia.product.android.chat.run

import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.repo.ChatTurnEvent
import com.galvatia.product.android.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Only send and retry are required; an entry point whose optional flow function is null
 * returns false without starting anything.
 */
class ChatRunCoordinator(
    private val scope: CoroutineScope,
    currentUserId: () -> String?,
    send: (String, String) -> Flow<ChatTurnEvent>,
    retry: (String, String, Int) -> Flow<ChatTurnEvent>,
    cancel: suspend (String) -> Unit = {},
    resume: ((String) -> Flow<ChatTurnEvent>)? = null,
    sendWithImages: ((String, String, List<PreparedImage>) -> Flow<ChatTurnEvent>)? = null,
    sendWithSearch: ((String, String) -> Flow<ChatTurnEvent>)? = null,
    sendImagesWithSearch: ((String, String, List<PreparedImage>) -> Flow<ChatTurnEvent>)? = null,
    regenerate: ((String, String) -> Flow<ChatTurnEvent>)? = null,
) {
    // The parameters carry the names AppContainer passes; the fields keep their own, since send,
    // retry, sendWithImages and regenerate are also the entry points below.
    private val activeUser = currentUserId
    private val sendFlow = send
    private val retryFlow = retry
    private val cancelRun = cancel
    private val resumeFlow = resume
    private val imageSendFlow = sendWithImages
    private val searchSendFlow = sendWithSearch
    private val searchImageSendFlow = sendImagesWithSearch
    private val regenerateFlow = regenerate
    private val lock = Any()
    // jobs holds only the job still counted as running for a key; allJobs keeps every launched job
    // until it completes, so cancellation still reaches jobs already removed from jobs by
    // GenerationFinished.
    private val jobs = mutableMapOf<RunKey, Job>()
    private val allJobs = mutableMapOf<Job, RunKey>()
    private val mutable = MutableStateFlow<Map<RunKey, ChatRunView>>(emptyMap())
    val states: StateFlow<Map<RunKey, ChatRunView>> = mutable.asStateFlow()

    fun regenerate(characterId: String, assistantId: String): Boolean {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return false
        val flow = regenerateFlow ?: return false
        // The empty text means start stores no pendingText, and retryText stays null unless a
        // Started event carries userText.
        return start(key, text = "") { flow(characterId, assistantId) }
    }

    fun send(characterId: String, text: String, webSearch: Boolean = false): Boolean {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return false
        // The key is checked before the text, so a missing active user and blank text both just
        // return false.
        if (text.isBlank()) return false
        return start(key, text, webSearch = webSearch) {
            if (webSearch) (searchSendFlow ?: sendFlow)(characterId, text) else sendFlow(characterId, text)
        }
    }

    fun sendWithImages(characterId: String, text: String, images: List<PreparedImage>, webSearch: Boolean = false): Boolean {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return false
        val base = imageSendFlow ?: return false
        // An images-only message with blank text is accepted; only an empty send with no images is
        // refused.
        if (text.isBlank() && images.isEmpty()) return false
        return start(key, text, images = images, webSearch = webSearch) {
            if (webSearch) (searchImageSendFlow ?: base)(characterId, text, images) else base(characterId, text, images)
        }
    }

    fun isRunning(characterId: String): Boolean {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return false
        return synchronized(lock) { jobs.containsKey(key) }
    }

    fun retry(characterId: String): Boolean {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return false
        val current = mutable.value[key] ?: return false
        // A stored retry wins and passes its message id, so the new view gets a clientMessageId
        // and no pendingText; for example RetryTurn("m", "hi", 4) restarts with attempt 4.
        current.retry?.let { retry ->
            return start(key, retry.text.orEmpty(), retry.attempt, retry.clientMessageId) {
                retryFlow(characterId, retry.clientMessageId, retry.attempt)
            }
        }
        // A failure before any Started event leaves no message id and so no retry, but pendingText
        // survives and is resent as a fresh send, with its images and web search.
        if (current.pendingText != null) {
            return if (current.pendingImages.isEmpty()) send(characterId, current.pendingText, current.pendingWebSearch)
            else sendWithImages(characterId, current.pendingText, current.pendingImages, current.pendingWebSearch)
        }
        return false
    }

    fun restore(characterId: String): Boolean {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return false
        val flow = resumeFlow ?: return false
        // Restoring only applies when nothing is known for the key; start repeats the view check
        // under the lock.
        synchronized(lock) { if (mutable.value.containsKey(key) || jobs.containsKey(key)) return false }
        return start(key, text = "", restoring = true) { flow(characterId) }
    }

    private fun start(
        key: RunKey,
        text: String,
        attempt: Int = 1,
        messageId: String? = null,
        restoring: Boolean = false,
        images: List<PreparedImage> = emptyList(),
        webSearch: Boolean = false,
        source: () -> Flow<ChatTurnEvent>,
    ): Boolean {
        val job = synchronized(lock) {
            // The active user is checked again under the lock, so a user switch after the key was
            // built rejects the run.
            if (jobs.containsKey(key) || activeUser() != key.userId) return false
            if (restoring && mutable.value.containsKey(key)) return false
            // The new view replaces any earlier one entirely, dropping its completed message,
            // error and retry.
            mutable.update {
                it + (key to ChatRunView(
                    running = true,
                    pendingText = text.takeIf { messageId == null && !restoring && text.isNotEmpty() },
                    pendingImages = images,
                    pendingWebSearch = webSearch,
                    clientMessageId = messageId,
                ))
            }
            lateinit var job: Job
            // Starting lazily makes sure the job is stored in jobs before its body runs, so the
            // identity check on GenerationFinished and the completion handler always see it
            // registered.
            job = scope.launch(start = CoroutineStart.LAZY) {
                var messageId = messageId
                var attemptNo = attempt
                var retryText = text.ifEmpty { null }
                // messageId, attemptNo and retryText follow the latest Started event, so a later
                // Failed builds its retry from the values the server reported.
                val handle: suspend (ChatTurnEvent) -> Unit = { event ->
                    when (event) {
                        is ChatTurnEvent.Started -> {
                            messageId = event.clientMessageId
                            attemptNo = event.attemptId
                            if (event.userText != null) retryText = event.userText
                            change(key) { it.copy(clientMessageId = event.clientMessageId, runId = event.runId) }
                        }
                        is ChatTurnEvent.Accepted -> {
                            change(key) { it.copy(runId = event.runId, accepted = true) }
                            // If stop was requested before acceptance, this is where the held-back
                            // cancel is finally sent.
                            sendStopIfReady(key)
                        }
                        is ChatTurnEvent.GenerationFinished -> {
                            // Only the run still registered for this key may mark it as finished.
                            synchronized(lock) {
                                // A newer run started for the same key after this one was replaced
                                // must not be unregistered or marked finished by the old job.
                                if (jobs[key] === job) {
                                    jobs.remove(key)
                                    change(key) { it.copy(running = false, pendingText = null) }
                                }
                            }
                        }
                        is ChatTurnEvent.Notice -> change(key) { it.copy(notice = event.text) }
                        is ChatTurnEvent.StateWarning -> change(key) {
                            // A warning about a run id other than the current one is ignored.
                            if (it.runId == event.runId) it.copy(errorCode = "STATE_DERIVATION_UNAVAILABLE") else it
                        }
                        is ChatTurnEvent.Delta -> change(key) { it.copy(streaming = it.streaming + event.text) }
                        is ChatTurnEvent.Completed -> change(key) { it.copy(streaming = "", completed = event.message, retry = null) }
                        is ChatTurnEvent.Failed -> change(key) {
                            it.copy(
                                errorCode = event.code,
                                retry = if (attemptNo < 1_000) messageId?.let { id -> RetryTurn(id, retryText, attemptNo + 1) } else null,
                            )
                        }
                    }
                }
                try {
                    source().collect { handle(it) }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // A turn that throws (an ApiException such as QUOTA_EXCEEDED, a protocol or
                    // network failure) ends as a Failed event with its code instead of escaping
                    // the app scope.
                    handle(ChatTurnEvent.Failed((failure as? ApiException)?.error?.code ?: "RUN_STREAM_INTERRUPTED"))
                }
            }
            jobs[key] = job
            allJobs[job] = key
            // The identity check keeps a newer job registered under the same key when an older one
            // completes.
            job.invokeOnCompletion {
                synchronized(lock) {
                    allJobs.remove(job)
                    // A run that ends without GenerationFinished (a failed turn, a restore with
                    // nothing to resume) is no longer running either.
                    if (jobs[key] === job) jobs.remove(key).also { change(key) { it.copy(running = false) } }
                }
            }
            job
        }
        // The job is started outside the lock, after all registration is done.
        job.start()
        return true
    }

    fun stop(characterId: String): Boolean {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return false
        synchronized(lock) {
            val current = mutable.value[key] ?: return false
            // A second stop while one is pending, or a stop on a finished or completed run,
            // returns false.
            if (!current.running || current.completed != null || current.stopRequested) return false
            change(key) { it.copy(stopRequested = true, stopFailed = false) }
        }
        // Before acceptance this sends nothing; the Accepted handler calls it again later.
        sendStopIfReady(key)
        return true
    }

    suspend fun cancelCharacter(characterId: String) {
        val key = activeUser()?.let { RunKey(it, characterId) } ?: return
        val current = mutable.value[key]
        // The server is asked to cancel only an accepted, running turn with a known run id.
        val runId = current?.takeIf { it.running && it.accepted }?.runId
        // A failed server cancel still ends the local jobs and drops the view before it propagates.
        try {
            if (runId != null) cancelRun(runId)
        } finally {
            val characterJobs = synchronized(lock) {
                allJobs.filterValues { it == key }.keys.toList()
            }
            characterJobs.forEach { it.cancel() }
            // Joining first means no collector is still running when the view is removed, and change
            // ignores absent keys, so late events cannot bring it back.
            characterJobs.forEach { it.join() }
            synchronized(lock) {
                jobs.remove(key)
                allJobs.entries.removeAll { it.value == key }
                mutable.update { it - key }
            }
        }
    }

    suspend fun cancelUser(userId: String) {
        val retained = synchronized(lock) { allJobs.filterValues { it.userId == userId }.keys.toList() }
        retained.forEach { it.cancel() }
        retained.forEach { it.join() }
        // Entries in jobs and allJobs for these jobs are removed by their completion handlers.
        synchronized(lock) { mutable.update { current -> current.filterKeys { it.userId != userId } } }
    }

    private fun sendStopIfReady(key: RunKey) {
        val runId = synchronized(lock) {
            val current = mutable.value[key] ?: return
            if (!current.running || current.completed != null || !current.accepted ||
                !current.stopRequested || current.stopSent || current.runId == null ||
                activeUser() != key.userId
            ) return
            // stopSent is set under the lock, so each run gets at most one cancel call.
            change(key) { it.copy(stopSent = true) }
            current.runId
        }
        scope.launch {
            try {
                if (activeUser() == key.userId) cancelRun(runId)
            } catch (failure: CancellationException) {
                // Coroutine cancellation is rethrown so that only real cancel failures mark the
                // stop as failed.
                throw failure
            } catch (_: Exception) {
                change(key) { current ->
                    if (current.runId != runId || !current.running || current.completed != null) {
                        current
                    } else {
                        current.copy(stopRequested = false, stopSent = false, stopFailed = true)
                    }
                }
            }
        }
    }

    // Cancels the runs of every other user and keeps only this user's run state; null (signed out)
    // cancels every run.
    fun retainUser(userId: String?) { synchronized(lock) {
        // Jobs are cancelled without joining; their completion handlers later clear allJobs.
        allJobs.filterValues { it.userId != userId }.keys.toList().forEach { job ->
            allJobs[job]?.let { key ->
                if (jobs[key] === job) jobs.remove(key)
            }
            job.cancel()
        }
        mutable.update { current -> current.filterKeys { it.userId == userId } }
    } }

    // An absent key is left absent, so events from a job whose view was dropped do nothing.
    private fun change(key: RunKey, transform: (ChatRunView) -> ChatRunView) = mutable.update { current ->
        current[key]?.let { current + (key to transform(it)) } ?: current
    }
}
