/*
 * Builds chat-related backend requests, each authorized by a token string. The two private helpers
 * prepare vision calls for the slow API and hand back the raw Retrofit response: one
 * base64-encodes a prepared JPEG and the other trims prompt history. cancelRun checks a run id,
 * gets a token through SessionManager, runs the cancel call and verifies the reply.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.protocol.SnapshotMessage
import com.galvatia.product.android.chat.protocol.VisionPlanRequestV1
import com.galvatia.product.android.chat.protocol.VisionPlanResponseV1
import com.galvatia.product.android.chat.protocol.VisionRequestV1
import com.galvatia.product.android.chat.protocol.VisionResponseV1
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.SessionManager
import java.util.Base64

class ChatRepository(
    private val apiClient: ApiClient,
    private val sessionManager: SessionManager,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The JPEG bytes are sent as standard base64 text, which is about a third larger than the raw
     * image.
     */
    private suspend fun requestImageAnalysis(
        authorization: String,
        image: PreparedImage,
        visionNeed: String,
    ): retrofit2.Response<VisionResponseV1> =
        apiClient.slowApi.analyzeImage(
            authorization,
            VisionRequestV1(
                imageBase64 = Base64.getEncoder().encodeToString(image.jpeg),
                visionNeed = visionNeed,
            ),
        )

    /**
     * Only the last eight history messages are sent, with each content cut to 20,000 characters.
     * For example, twelve messages send messages five through twelve.
     */
    private suspend fun requestVisionPlan(
        authorization: String,
        characterName: String,
        userMessage: String,
        history: List<PromptHistoryMessage>,
    ): retrofit2.Response<VisionPlanResponseV1> =
        apiClient.slowApi.visionPlan(
            authorization,
            VisionPlanRequestV1(
                characterName = characterName.take(256),
                userMessage = userMessage,
                history = history.takeLast(8).map {
                    SnapshotMessage(
                        role = it.role,
                        content = it.content.take(20_000),
                    )
                },
            ),
        )
    suspend fun cancelRun(runId: String) {
        // Run ids go into the request path, so only plain token characters are accepted.
        require(Regex("^[A-Za-z0-9._:-]{1,128}$").matches(runId))
        val response = sessionManager.withAccessToken { authorization ->
            apiClient.execute { apiClient.api.cancelRun(authorization, runId) }
        }
        // The reply must echo the same run id and the exact status "cancel_requested". Any other
        // status raises ProtocolFailure.
        if (response.runId != runId || response.status != "cancel_requested") {
            throw ProtocolFailure("unexpected cancel response")
        }
    }

}
