/*
 * Runs one chat turn from user input up to the start of streaming, emitting ChatTurnEvent values
 * into the caller's flow collector. Attached images, skill files and branch memories feed the turn
 * preparer and then a frozen prompt snapshot, which is validated before it is posted with an
 * access token. The server's acceptance is checked against the locally chosen run id and recorded
 * in RunStore before the stream is received.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.pipeline.TurnPreparer
import com.galvatia.product.android.chat.prompt.PromptAssembler
import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.protocol.Stimulus
import com.galvatia.product.android.chat.protocol.validate
import com.galvatia.product.android.chat.retrieval.SkillModuleLoader
import com.galvatia.product.android.chat.retrieval.WebQuery
import com.galvatia.product.android.chat.run.RunStore
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ProtocolFailure
import com.galvatia.product.android.session.SessionManager
import java.time.Instant
import java.time.OffsetDateTime
import java.time.Year
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds only its injected collaborators and keeps no mutable state of its own.
 */
class ChatRepository(
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
    private val turnPreparer: TurnPreparer
) {

    // Runs one chat turn: analyzes attached images, prepares the turn, optionally searches the web,
    // assembles and sends the snapshot, checks the accepted run and then receives its stream.
    private suspend fun FlowCollector<ChatTurnEvent>.runTurn(
        database: ChatDatabase, userId: String, characterId: String, character: CharacterRow, branch: BranchRow,
        state: BranchStateRow, history: List<PromptHistoryMessage>, userMessage: String, clientMessageId: String,
        runId: String, attemptId: Int, webSearch: Boolean = false, stimulus: Stimulus? = null
    ) {
        val preparedImages = loadPreparedImages(database, characterId, branch.id, clientMessageId)
        // Image analysis is skipped when nothing was prepared, so the snapshot later gets null
        // briefs and a null image count.
        val imageSightings = if (preparedImages.isEmpty()) emptyList() else analyzeImages(
            database, characterId, branch.id, clientMessageId, character.displayName, userMessage, history, preparedImages
        )
        val skills = SkillModuleLoader.load(character.skillFiles)
        val prepared = turnPreparer.prepare(
            database, characterId, character.displayName, branch.id, skills, userMessage, history, imageSightings
        )
        val episodicMemories = selectBranchMemories(database, characterId, branch.id, userMessage)
        val searchBlocks = mutableListOf<String>()
        if (webSearch) {
            val search = performWebSearch(WebQuery.build(prepared.refinedQuery, prepared.retrievalBrief, Year.now().value.toString()))
            // A failed or blank search never aborts the turn: the user gets a notice and the
            // snapshot is built without a search block.
            if (search.status == "ok" && search.block.isNotBlank()) searchBlocks += search.block
            else emit(ChatTurnEvent.Notice(searchNotice(search.status)))
        }
        // The random UUID with hyphens removed is a 32-character hex string; the copy turns an
        // empty sightings list or zero images into null instead of empty or 0.
        val frozen = PromptAssembler.assembleSnapshot(
            characterId, character.displayName, character.settingsJson, character.skillFiles, branch.id, state.relationship,
            state.emotion, state.userProfile, state.revision, history, userMessage, clientMessageId, runId, attemptId,
            OffsetDateTime.now(), UUID.randomUUID().toString().replace("-", ""), state.customNotes,
            episodicMemories, searchBlocks, stimulus,
            selectedChunkIds = prepared.selectedChunkIds,
            resolvedKnowledgeAnswer = prepared.resolvedKnowledgeAnswer
        ).copy(
            retrievalBriefs = imageSightings.ifEmpty { null },
            imageCount = preparedImages.size.takeIf { it > 0 }
        )
        // Validation runs before any network call, so an invalid snapshot is never sent.
        validate(frozen)
        val accepted = sessionManager.withAccessToken { access -> apiClient.execute { acceptedRequest(access, frozen) } }
        if (accepted.status != "accepted") throw ProtocolFailure("run was not accepted")
        // Because of short-circuiting, RunStore.accept runs only when the ids match, and the turn
        // fails if it returns false.
        if (accepted.runId != runId || !RunStore.accept(database, runId, accepted.streamUrl, Instant.now().toString()))
            throw ProtocolFailure("run identity mismatch")
        // Accepted is emitted only after the run is recorded locally.
        emit(ChatTurnEvent.Accepted(runId))
        // The trailing argument marks the turn as "proactive" whenever a stimulus was given, and
        // "user" otherwise.
        receiveStream(database, userId, characterId, branch.id, history, userMessage, clientMessageId, runId, attemptId, accepted.streamUrl, 0, "", if (stimulus == null) "user" else "proactive")
    }

}
