package com.galvatia.product.android.companion

import android.util.Log
import com.galvatia.product.android.chat.protocol.CompanionActivityRequest
import com.galvatia.product.android.chat.protocol.CompanionPolicyDto
import com.galvatia.product.android.chat.protocol.CompanionPolicyPatchDto
import com.galvatia.product.android.chat.protocol.CompanionResultRequest
import com.galvatia.product.android.chat.repo.ChatMessage
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.repo.ChatTurnEvent
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Polls the server once a minute while a session is active and online. Each tick uploads new
 * chat-activity timestamps, claims a companion trigger, generates a proactive message for it,
 * reports the outcome and posts a notification.
 */
class CompanionRepository(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
    private val chatRepository: ChatRepository,
    private val runCoordinator: ChatRunCoordinator,
    private val notifier: ProactiveNotifier,
    private val scope: CoroutineScope,
) {
    /**
     * Serializes whole ticks, including generation, so the loop and any direct caller of tick
     * never interleave. It also guards the uploaded map and activeUser.
     */
    private val mutex = Mutex()

    // Last uploaded timestamp per (character, event type).
    private val uploaded = mutableMapOf<Pair<String, String>, String>()
    /**
     * start returns early while this job is active, so calling start repeatedly never launches a
     * second polling loop.
     */
    private var loop: Job? = null
    /**
     * The user whose uploads are recorded in uploaded. When it changes, tick clears the map so the
     * previous user's timestamps cannot suppress uploads for the new user.
     */
    private var activeUser: String? = null

    fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val active = sessionManager.state.value as? SessionState.Active
                // This check skips network work while signed out or offline. tick checks again
                // under the lock because the state can change in between.
                if (active != null && !active.offline) {
                    try {
                        tick()
                    } catch (failure: CancellationException) {
                        // Cancellation is rethrown so that cancelling the scope ends the loop. Any
                        // other failure is logged by class name only, and polling continues after
                        // the delay.
                        throw failure
                    } catch (failure: Exception) {
                        Log.w(TAG, "poll failed type=${failure.javaClass.simpleName}")
                    }
                }
                // The wait also follows failed or skipped ticks, so a tick's own duration adds to
                // the one-minute gap.
                delay(POLL_MILLIS)
            }
        }
    }

    suspend fun policy(): CompanionPolicyDto = sessionManager.withAccessToken { authorization ->
        apiClient.execute { apiClient.api.companionPolicy(authorization) }
    }

    suspend fun setEnabled(enabled: Boolean): CompanionPolicyDto =
        sessionManager.withAccessToken { authorization ->
            apiClient.execute {
                // The system zone id is sent only if it matches ZONE_ID; otherwise timezone is
                // null. For example, "Europe/Paris" is sent, while an id starting with a digit or
                // longer than 64 characters becomes null.
                val zone = ZoneId.systemDefault().id.takeIf { ZONE_ID.matches(it) }
                apiClient.api.putCompanionPolicy(
                    authorization,
                    CompanionPolicyPatchDto(
                        enabled = enabled,
                        timezone = zone,
                    ),
                )
            }
        }

    /**
     * Returns false on the first failed upload and skips the rest. Timestamps already sent in this
     * pass stay recorded.
     */
    private suspend fun uploadActivity(): Boolean {
        for (activity in chatRepository.activitySnapshot()) {
            // Each character yields two event types. A null timestamp means that event has not
            // happened yet and is skipped.
            listOf("user_message" to activity.lastUserAt, "assistant_message" to activity.lastAssistantAt)
                .forEach { (event, occurredAt) ->
                    if (occurredAt == null) return@forEach
                    // The key holds the character and event type but not the branch. A new
                    // timestamp on any branch replaces the previous one.
                    val key = activity.characterId to event
                    // Dedup compares by equality rather than ordering, so any changed timestamp is
                    // sent again, even an earlier one.
                    if (uploaded[key] == occurredAt) return@forEach
                    try {
                        sessionManager.withAccessToken { authorization ->
                            apiClient.execute {
                                apiClient.api.companionActivity(
                                    authorization,
                                    CompanionActivityRequest(
                                        character = activity.characterId,
                                        branchId = activity.branchId,
                                        event = event,
                                        occurredAt = occurredAt,
                                    ),
                                )
                            }
                        }
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        Log.w(TAG, "activity failed type=${failure.javaClass.simpleName}")
                        // Because forEach is inline, this returns from uploadActivity itself, not
                        // just from the lambda.
                        return false
                    }
                    // The timestamp is recorded only after a successful upload, so a failed event
                    // is retried on the next tick.
                    uploaded[key] = occurredAt
                }
        }
        return true
    }

    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth", "LongMethod", "TooGenericExceptionCaught")
    suspend fun tick() {
        mutex.withLock {
            // The return leaves tick entirely; withLock is inline and releases the lock.
            val active = sessionManager.state.value as? SessionState.Active ?: return
            if (active.offline) return
            if (activeUser != active.identity.userId) {
                uploaded.clear()
                activeUser = active.identity.userId
            }
            // No trigger is claimed until all pending activity has uploaded.
            if (!uploadActivity()) return
            // A failed claim is not caught here. It propagates to the caller, and no report is
            // sent because there is no trigger.
            val claim = sessionManager.withAccessToken { authorization ->
                apiClient.execute { apiClient.api.claimCompanionTrigger(authorization) }
            }
            val trigger = claim.trigger ?: return
            // Once a trigger is claimed, each outcome below reports a status, and unexpected
            // exceptions are reported as failed.
            try {
                val branchId = trigger.branchId?.takeIf { it.isNotBlank() }
                if (branchId == null) {
                    report(trigger.triggerId, "skipped")
                    return
                }
                // Skips a character that already has a run in progress, so two generations never
                // overlap for it.
                if (runCoordinator.isRunning(trigger.character)) {
                    report(trigger.triggerId, "skipped")
                    return
                }
                val displayName = chatRepository.displayName(trigger.character)
                // A missing display name counts as skipped, since the notification needs it.
                if (displayName == null) {
                    report(trigger.triggerId, "skipped")
                    return
                }
                // Holds the message from the last Completed event. If the flow ends without one,
                // the result stays null and is reported as failed.
                var result: ChatMessage? = null
                try {
                    chatRepository.proactive(trigger.character, branchId).collect { event ->
                        if (event is ChatTurnEvent.Completed) result = event.message
                    }
                } catch (generationFailure: CancellationException) {
                    throw generationFailure
                } catch (generationFailure: Exception) {
                    Log.w(TAG, "generation failed type=${generationFailure.javaClass.simpleName}")
                    report(trigger.triggerId, "failed")
                    return
                }
                // Copying into a val allows the null check to smart-cast the captured var.
                val message = result
                if (message != null) {
                    report(trigger.triggerId, "sent", message.messageId)
                    notifier.notify(
                        trigger.character,
                        displayName,
                        message.displayContent.ifBlank { message.content },
                    )
                    Log.i(TAG, "spoke character=${trigger.character}")
                } else {
                    report(trigger.triggerId, "failed")
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                Log.w(TAG, "turn failed type=${failure.javaClass.simpleName}")
                report(trigger.triggerId, "failed")
            }
        }
    }

    /**
     * Failures are logged with their status and swallowed, so a lost report never aborts the tick
     * or the loop. messageId is only supplied for "sent".
     */
    private suspend fun report(triggerId: String, status: String, messageId: String? = null) {
        try {
            sessionManager.withAccessToken { authorization ->
                apiClient.execute {
                    apiClient.api.companionTriggerResult(
                        authorization,
                        triggerId,
                        CompanionResultRequest(status, messageId),
                    )
                }
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            Log.w(TAG, "result failed status=$status type=${failure.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "TapestryCompanion"
        /**
         * 60,000 ms is one minute between ticks.
         */
        const val POLL_MILLIS = 60_000L
        /**
         * Matches a leading letter followed by up to 63 letters, digits, underscores, plus signs,
         * slashes or hyphens, for 1 to 64 characters in total.
         */
        val ZONE_ID = Regex("^[A-Za-z][A-Za-z0-9_+/-]{0,63}$")
    }
}
