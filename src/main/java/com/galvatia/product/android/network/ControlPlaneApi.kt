/*
 * Declares the HTTP contract the Android client uses against the control-plane service: public
 * status reads, sign-up and sign-in, account and device management, paid service calls such as
 * speech, vision, search and embeddings, assistant runs, companion triggers, encrypted sync and
 * device pairing. Retrofit builds the implementation at runtime from these annotations, so each
 * suspend method issues exactly one request. Each returns a Response whose status and error body
 * the caller must inspect, because non-2xx codes do not throw. The interface holds no state, and
 * every authenticated call takes the full Authorization header value from its caller, so token
 * storage and refresh live outside it.
 */
package com.galvatia.product.android.network

import com.galvatia.product.android.chat.character.CharacterDraftRequestDto
import com.galvatia.product.android.chat.character.CharacterDraftResponseDto
import com.galvatia.product.android.chat.protocol.AccountDeletionChallengeV1
import com.galvatia.product.android.chat.protocol.AccountDeletionRequestV1
import com.galvatia.product.android.chat.protocol.AccountDeletionResponseV1
import com.galvatia.product.android.chat.protocol.AsrRequestV1
import com.galvatia.product.android.chat.protocol.AsrResponseV1
import com.galvatia.product.android.chat.protocol.CompanionAckResponse
import com.galvatia.product.android.chat.protocol.CompanionActivityRequest
import com.galvatia.product.android.chat.protocol.CompanionClaimResponse
import com.galvatia.product.android.chat.protocol.CompanionPolicyDto
import com.galvatia.product.android.chat.protocol.CompanionPolicyPatchDto
import com.galvatia.product.android.chat.protocol.CompanionResultRequest
import com.galvatia.product.android.chat.protocol.CompanionResultResponse
import com.galvatia.product.android.chat.protocol.EmbeddingsRequestV1
import com.galvatia.product.android.chat.protocol.EmbeddingsResponseV1
import com.galvatia.product.android.chat.protocol.InferenceSnapshotV1
import com.galvatia.product.android.chat.protocol.LegalAcceptanceRequestV1
import com.galvatia.product.android.chat.protocol.LegalAcceptanceResponseV1
import com.galvatia.product.android.chat.protocol.LegalDocumentsV1
import com.galvatia.product.android.chat.protocol.ProductKnowledgeResolutionRequestV1
import com.galvatia.product.android.chat.protocol.ProductKnowledgeResolutionResponseV1
import com.galvatia.product.android.chat.protocol.ProductModuleSelectionRequestV1
import com.galvatia.product.android.chat.protocol.ProductModuleSelectionResponseV1
import com.galvatia.product.android.chat.protocol.ProductRouteRequestV1
import com.galvatia.product.android.chat.protocol.ProductRouteResponseV1
import com.galvatia.product.android.chat.protocol.RunAcceptedV1
import com.galvatia.product.android.chat.protocol.RunCancelAcceptedV1
import com.galvatia.product.android.chat.protocol.SearchRequestV1
import com.galvatia.product.android.chat.protocol.SearchResponseV1
import com.galvatia.product.android.chat.protocol.StateDerivationRequestV1
import com.galvatia.product.android.chat.protocol.StateDerivationResponseV1
import com.galvatia.product.android.chat.protocol.TtsRequestV1
import com.galvatia.product.android.chat.protocol.TtsResponseV1
import com.galvatia.product.android.chat.protocol.VisionPlanRequestV1
import com.galvatia.product.android.chat.protocol.VisionPlanResponseV1
import com.galvatia.product.android.chat.protocol.VisionRequestV1
import com.galvatia.product.android.chat.protocol.VisionResponseV1
import com.galvatia.product.android.sync.PairingClaimRequestDto
import com.galvatia.product.android.sync.PairingClaimResponseDto
import com.galvatia.product.android.sync.PairingKeyResponseDto
import com.galvatia.product.android.sync.SyncAckRequestDto
import com.galvatia.product.android.sync.SyncAckResponseDto
import com.galvatia.product.android.sync.SyncPullResponseDto
import com.galvatia.product.android.sync.SyncPushRequestDto
import com.galvatia.product.android.sync.SyncPushResponseDto
import com.galvatia.product.android.sync.SyncStateResponseDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path is relative with no leading slash, so Retrofit resolves it against the base URL's
 * path. With a base URL ending in /api/, registrationStatus hits /api/v1/public/registration,
 * while a leading slash would drop the /api/ segment.
 */
interface ControlPlaneApi {
    /**
     * Public reads take no Authorization parameter, so they can run before any sign-in.
     */
    @GET("v1/public/registration")
    suspend fun registrationStatus(): Response<RegistrationStatusDto>

    @GET("v1/public/android-release")
    suspend fun androidRelease(): Response<AndroidReleaseDto>

    /**
     * Returns a ChallengeDto rather than a TokenDto, so this flow yields no token until a
     * follow-up verifyEmail call submits the code in a VerifyCodeRequest.
     */
    @POST("v1/auth/register")
    suspend fun register(
        @Body body: RegisterRequest
    ): Response<ChallengeDto>

    @POST("v1/auth/email/verify")
    suspend fun verifyEmail(
        @Body body: VerifyCodeRequest
    ): Response<VerificationResponseDto>

    /**
     * Login answers with an envelope, not tokens directly; verifyDevice is the other call that
     * yields a TokenDto, and it reuses the same VerifyCodeRequest shape as email verification.
     */
    @POST("v1/auth/login")
    suspend fun login(
        @Body body: LoginRequest
    ): Response<LoginEnvelopeDto>

    @POST("v1/auth/login/verify-device")
    suspend fun verifyDevice(
        @Body body: VerifyCodeRequest
    ): Response<TokenDto>

    /**
     * There is no Authorization header here; the refresh credential travels in the body, so this
     * call works even when the access token is no longer valid.
     */
    @POST("v1/auth/refresh")
    suspend fun refresh(
        @Body body: RefreshRequest
    ): Response<TokenDto>

    @POST("v1/auth/email/verification/resend")
    suspend fun resendEmailVerification(
        @Body body: EmailRequest
    ): Response<ChallengeDto>

    /**
     * Resend and reset-request both take only an EmailRequest and answer with a ChallengeDto,
     * while completePasswordReset carries the code and new credentials in its own request type.
     */
    @POST("v1/auth/password/reset/request")
    suspend fun requestPasswordReset(
        @Body body: EmailRequest
    ): Response<ChallengeDto>

    @POST("v1/auth/password/reset/complete")
    suspend fun completePasswordReset(
        @Body body: PasswordResetCompleteRequest
    ): Response<VerificationResponseDto>

    /**
     * Logout and logoutAll differ only in path and send no body, so which sessions end is decided
     * by the endpoint and the token in the header alone.
     */
    @POST("v1/auth/logout")
    suspend fun logout(
        @Header("Authorization") authorization: String
    ): Response<RevocationResponseDto>

    @POST("v1/auth/logout-all")
    suspend fun logoutAll(
        @Header("Authorization") authorization: String
    ): Response<RevocationResponseDto>

    @GET("v1/public/legal")
    suspend fun legalDocuments(): Response<LegalDocumentsV1>

    @POST("v1/legal/acceptances")
    suspend fun recordLegalAcceptance(
        @Header("Authorization") authorization: String,
        @Body request: LegalAcceptanceRequestV1
    ): Response<LegalAcceptanceResponseV1>

    @GET("v1/usage/today")
    suspend fun usageToday(
        @Header("Authorization") authorization: String
    ): Response<UsageTodayDto>

    @GET("v1/devices")
    suspend fun devices(
        @Header("Authorization") authorization: String
    ): Response<DeviceListDto>

    /**
     * The deviceId is a path segment that Retrofit URL-encodes by default, so an id containing a
     * slash stays inside one segment instead of changing the route.
     */
    @DELETE("v1/devices/{deviceId}")
    suspend fun revokeDevice(
        @Header("Authorization") authorization: String,
        @Path("deviceId") deviceId: String
    ): Response<RevocationResponseDto>

    @HTTP(method = "DELETE", path = "v1/account", hasBody = true)
    suspend fun deleteAccount(
        @Header("Authorization") authorization: String,
        @Body request: AccountDeletionRequestV1
    ): Response<AccountDeletionResponseV1>

    /**
     * Takes no body and returns an AccountDeletionChallengeV1, so it needs only the current token.
     */
    @POST("v1/account/deletion/request")
    suspend fun requestAccountDeletion(
        @Header("Authorization") authorization: String
    ): Response<AccountDeletionChallengeV1>

    /**
     * The service calls from here through characterDraft share one shape: the header plus a single
     * serialized request body, returning the matching response DTO. A new endpoint of this kind
     * follows the same pattern.
     */
    @POST("v1/searches")
    suspend fun searchWeb(
        @Header("Authorization") authorization: String,
        @Body request: SearchRequestV1
    ): Response<SearchResponseV1>

    @POST("v1/asr/transcriptions")
    suspend fun transcribeAudio(
        @Header("Authorization") authorization: String,
        @Body request: AsrRequestV1
    ): Response<AsrResponseV1>

    @POST("v1/tts/syntheses")
    suspend fun synthesizeSpeech(
        @Header("Authorization") authorization: String,
        @Body request: TtsRequestV1
    ): Response<TtsResponseV1>

    @POST("v1/vision/analyses")
    suspend fun analyzeImage(
        @Header("Authorization") authorization: String,
        @Body request: VisionRequestV1
    ): Response<VisionResponseV1>

    @POST("v1/embeddings")
    suspend fun createEmbeddings(
        @Header("Authorization") authorization: String,
        @Body request: EmbeddingsRequestV1
    ): Response<EmbeddingsResponseV1>

    /**
     * Returns only an acceptance, not the assistant's output. A run is later addressed by its id
     * in cancelRun's path.
     */
    @POST("v1/assistant-runs")
    suspend fun assistantRuns(
        @Header("Authorization") authorization: String,
        @Body snapshot: InferenceSnapshotV1
    ): Response<RunAcceptedV1>

    @GET("v1/companion/policy")
    suspend fun companionPolicy(
        @Header("Authorization") authorization: String
    ): Response<CompanionPolicyDto>

    /**
     * PUT sends a patch DTO yet receives the full CompanionPolicyDto back, so callers can replace
     * a cached policy with the response body instead of merging the patch locally.
     */
    @PUT("v1/companion/policy")
    suspend fun putCompanionPolicy(
        @Header("Authorization") authorization: String,
        @Body body: CompanionPolicyPatchDto
    ): Response<CompanionPolicyDto>

    @POST("v1/companion/activity")
    suspend fun companionActivity(
        @Header("Authorization") authorization: String,
        @Body body: CompanionActivityRequest
    ): Response<CompanionAckResponse>

    /**
     * Claiming sends no body. companionTriggerResult then reports on a single trigger by id in its
     * path, so a caller reporting a result needs the id of the trigger it handled.
     */
    @POST("v1/companion/triggers/claim")
    suspend fun claimCompanionTrigger(
        @Header("Authorization") authorization: String
    ): Response<CompanionClaimResponse>

    @POST("v1/companion/triggers/{triggerId}/result")
    suspend fun companionTriggerResult(
        @Header("Authorization") authorization: String,
        @Path("triggerId") triggerId: String,
        @Body body: CompanionResultRequest
    ): Response<CompanionResultResponse>

    @POST("v1/runs/{runId}/cancel")
    suspend fun cancelRun(
        @Header("Authorization") authorization: String,
        @Path("runId") runId: String
    ): Response<RunCancelAcceptedV1>

    @POST("v1/product-chat/route")
    suspend fun productRoute(
        @Header("Authorization") authorization: String,
        @Body request: ProductRouteRequestV1
    ): Response<ProductRouteResponseV1>

    @POST("v1/product-chat/module-selection")
    suspend fun selectProductModules(
        @Header("Authorization") authorization: String,
        @Body request: ProductModuleSelectionRequestV1
    ): Response<ProductModuleSelectionResponseV1>

    @POST("v1/product-chat/knowledge-resolution")
    suspend fun resolveProductKnowledge(
        @Header("Authorization") authorization: String,
        @Body request: ProductKnowledgeResolutionRequestV1
    ): Response<ProductKnowledgeResolutionResponseV1>

    @POST("v1/product-chat/vision-plan")
    suspend fun visionPlan(
        @Header("Authorization") authorization: String,
        @Body request: VisionPlanRequestV1
    ): Response<VisionPlanResponseV1>

    @POST("v1/state-derivations")
    suspend fun stateDerivations(
        @Header("Authorization") authorization: String,
        @Body request: StateDerivationRequestV1
    ): Response<StateDerivationResponseV1>

    @POST("v1/character-draft-computations")
    suspend fun characterDraft(
        @Header("Authorization") authorization: String,
        @Body request: CharacterDraftRequestDto
    ): Response<CharacterDraftResponseDto>

    // --- Encrypted sync ---

    @GET("v1/sync/state")
    suspend fun syncState(
        @Header("Authorization") authorization: String
    ): Response<SyncStateResponseDto>

    /**
     * Both query parameters are non-null, so Retrofit always appends them. For example, after =
     * 120 and limit = 50 produce v1/sync/pull?after=120&limit=50.
     */
    @GET("v1/sync/pull")
    suspend fun syncPull(
        @Header("Authorization") authorization: String,
        @Query("after") after: Long,
        @Query("limit") limit: Int
    ): Response<SyncPullResponseDto>

    @POST("v1/sync/push")
    suspend fun syncPush(
        @Header("Authorization") authorization: String,
        @Body request: SyncPushRequestDto
    ): Response<SyncPushResponseDto>

    /**
     * Acknowledgement is a separate request from pull and push, so nothing pulled is acknowledged
     * until the caller sends this with its own SyncAckRequestDto.
     */
    @POST("v1/sync/ack")
    suspend fun syncAck(
        @Header("Authorization") authorization: String,
        @Body request: SyncAckRequestDto
    ): Response<SyncAckResponseDto>

    // --- Pairing ceremony ---

    @POST("v1/sync/pairings/{pairingId}/claim")
    suspend fun claimPairing(
        @Header("Authorization") authorization: String,
        @Path("pairingId") pairingId: String,
        @Body request: PairingClaimRequestDto
    ): Response<PairingClaimResponseDto>

    /**
     * This addresses the same pairings/{pairingId} resource as claimPairing, so both calls must
     * use the identical id string. It is a GET with no body, authorized only by the header.
     */
    @GET("v1/sync/pairings/{pairingId}/key")
    suspend fun fetchPairingKey(
        @Header("Authorization") authorization: String,
        @Path("pairingId") pairingId: String
    ): Response<PairingKeyResponseDto>
}
