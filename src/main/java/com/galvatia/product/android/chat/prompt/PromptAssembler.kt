/*
 * Builds the inference snapshot for one chat turn. assembleSnapshot trims the history and hands it
 * to buildPromptContext. That function sorts the skill files by key and sorts them by HTML comment
 * markers into system context, examples, post-history instructions and routable modules. It also
 * reads name, version and sampling markers from them. The memory, relationship, emotion and
 * anti-template blocks come from the renderer objects, and the settings JSON is checked against
 * fixed value sets. The object holds only constant patterns and limits, so calls share no mutable
 * state.
 */
package com.galvatia.product.android.chat.prompt

import com.galvatia.product.android.chat.protocol.CharacterSettings
import com.galvatia.product.android.chat.protocol.EpisodicMemory
import com.galvatia.product.android.chat.protocol.InferenceSnapshotV1
import com.galvatia.product.android.chat.protocol.MacroContext
import com.galvatia.product.android.chat.protocol.MacroMessage
import com.galvatia.product.android.chat.protocol.ProductPromptContextV1
import com.galvatia.product.android.chat.protocol.PromptCharacter
import com.galvatia.product.android.chat.protocol.ResponseStyle
import com.galvatia.product.android.chat.protocol.RunIdentifiers
import com.galvatia.product.android.chat.protocol.SamplingOverrides
import com.galvatia.product.android.chat.protocol.SkillModule
import com.galvatia.product.android.chat.protocol.SnapshotMessage
import com.galvatia.product.android.chat.protocol.Stimulus
import com.galvatia.product.android.chat.protocol.UserTurnContext

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 组装角色卡与知识库快照。 */
object PromptAssembler {
    /**
     * At most this many user/assistant messages are kept, taken from the end of the history, and
     * each one is also cut to MAX_MESSAGE_CHARS characters.
     */
    private const val MAX_HISTORY = 40
    private const val MAX_MESSAGE_CHARS = 20_000
    /**
     * This cap applies to each skill_context file body on its own, while the examples and
     * post-history caps below apply to the joined text of all matching files.
     */
    private const val MAX_SKILL_CONTEXT = 49_152
    private const val MAX_WRITING_EXAMPLES = 20_000
    private const val MAX_POST_HISTORY = 12_000
    /**
     * Caps the body of each routable skill module.
     */
    private const val MAX_MODULE_CHARS = 131_072
    /**
     * The empty entry lets a missing or blank stage pass through as an empty hint rather than
     * becoming STRANGER.
     */
    private val STAGES = setOf("", "STRANGER", "ACQUAINTANCE", "FRIEND", "CLOSE_FRIEND", "INTIMATE")
    /**
     * Matches one or more HTML comments at the very start, each with the whitespace around it and
     * an optional line break. The comment text may not contain '>'. A file that opens with an
     * always line and then a name line loses both lines.
     */
    private val LEADING_MARKERS = Regex("^(?:\\s*<!--[^>]*-->\\s*\\r?\\n?)+")
    private val NAME_MARKER = Regex("<!--\\s*name:\\s*(.+?)\\s*-->", RegexOption.IGNORE_CASE)
    private val CHAR_VERSION_MARKER = Regex("<!--\\s*char_version:\\s*(.+?)\\s*-->", RegexOption.IGNORE_CASE)
    /**
     * This is matched anywhere in the raw file, not only among the leading markers, to flag a
     * module as always included.
     */
    private val ALWAYS_MARKER = Regex("<!--\\s*always\\s*-->", RegexOption.IGNORE_CASE)
    /**
     * The capture is a comma-separated list of key=value pairs that samplingOverridesOf parses.
     */
    private val SAMPLING_MARKER = Regex("<!--\\s*sampling:\\s*(.+?)\\s*-->", RegexOption.IGNORE_CASE)

    /** 只保留最近的 user/assistant 消息（每条截断）；`selectedChunkIds` 非空时按其路由模块，否则取全部模块。 */
    @Suppress("LongParameterList")
    fun assembleSnapshot(
        characterId: String, displayName: String, settingsJson: String,
        skillFiles: Map<String, String>, branchId: String,
        relationship: JsonObject, emotion: JsonObject, userProfile: JsonObject, revision: Long,
        history: List<PromptHistoryMessage>, userMessage: String,
        clientMessageId: String, runId: String, attemptId: Int,
        now: OffsetDateTime, randomSeed: String,
        customNotes: JsonArray = JsonArray(emptyList()),
        episodicMemories: List<EpisodicMemory> = emptyList(),
        capabilityBlocks: List<String> = emptyList(),
        stimulus: Stimulus? = null,
        embedder: CoreMemoryRenderer.Embedder? = null,
        selectedChunkIds: List<String>? = null,
        resolvedKnowledgeAnswer: String = "",
    ): InferenceSnapshotV1 {
        // The context's history is filtered and trimmed the same way as the snapshot history
        // below, so the macro messages and the snapshot history hold the same messages.
        val ctx = buildPromptContext(
            displayName, settingsJson, skillFiles, branchId, relationship, emotion, userProfile,
            customNotes, episodicMemories, capabilityBlocks,
            history.filter { it.role == "user" || it.role == "assistant" }.takeLast(MAX_HISTORY)
                .map { it.copy(content = it.content.take(MAX_MESSAGE_CHARS)) },
            now, randomSeed, userMessage, embedder, selectedChunkIds, resolvedKnowledgeAnswer,
        )
        val run = RunIdentifiers(clientMessageId, attemptId, runId)
        val hist = history
            .filter { it.role == "user" || it.role == "assistant" }
            .takeLast(MAX_HISTORY)
            .map { SnapshotMessage(it.role, it.content.take(MAX_MESSAGE_CHARS)) }
        // The relationship, emotion and profile objects sent here are the same ones the context
        // blocks were rendered from, and revision goes with them as baseRevision.
        return InferenceSnapshotV1(
            identifiers = run, character = characterId, branchId = branchId,
            userMessage = userMessage, stimulus = stimulus, productPromptContext = ctx,
            recentMessages = hist,
            relationship = relationship, emotion = emotion, userProfile = userProfile,
            baseRevision = revision,
        )
    }

    @Suppress("LongParameterList", "CyclomaticComplexMethod")
    private fun buildPromptContext(
        displayName: String, settingsJson: String, skillFiles: Map<String, String>,
        branchId: String,
        relationship: JsonObject, emotion: JsonObject, userProfile: JsonObject,
        customNotes: JsonArray, episodicMemories: List<EpisodicMemory>,
        capabilityBlocks: List<String>,
        history: List<PromptHistoryMessage>, now: OffsetDateTime, randomSeed: String,
        userQuery: String, embedder: CoreMemoryRenderer.Embedder?,
        selectedChunkIds: List<String>?, resolvedKnowledgeAnswer: String,
    ): ProductPromptContextV1 {
        // Sorting by key fixes the order of every later join and first-match lookup. When several
        // files carry a name marker, the alphabetically first key wins.
        val files = skillFiles.toSortedMap()
        // These checks look for marker text anywhere in the raw file, so one file can feed several
        // of these groups. Only the routable modules exclude the other kinds.
        val skillContext = files.filterValues { "<!-- skill_context -->" in it }
            .values.map { bodyOf(it).take(MAX_SKILL_CONTEXT) }
        val examples = files.filterValues { "<!-- examples -->" in it }
            .values.joinToString("\n\n") { bodyOf(it) }.take(MAX_WRITING_EXAMPLES)
        val postHistory = files.filterValues { "<!-- post_history_instructions -->" in it }
            .values.joinToString("\n\n") { bodyOf(it) }.take(MAX_POST_HISTORY)
        // Opening and skip_module files are dropped entirely here and reach no group.
        val chunkFiles = files.filterValues {
            "<!-- skill_context -->" !in it && "<!-- examples -->" !in it &&
                "<!-- skip_module -->" !in it && "<!-- opening -->" !in it &&
                "<!-- post_history_instructions -->" !in it
        }
        // The always flag is read from the raw content, before bodyOf strips the leading markers.
        val allModules = chunkFiles.mapValues { (_, content) ->
            SkillModule(bodyOf(content).take(MAX_MODULE_CHARS), ALWAYS_MARKER.containsMatchIn(content))
        }
        // These ids are limited to modules that exist. With no selection, only the first
        // MAX_SELECTED_CHUNK_IDS keys in sorted order are routed, so later modules appear only if
        // marked always.
        val routedChunkIds = routedChunkIds(allModules, selectedChunkIds)
        // For example, with modules a, b and c where c is always, and a selection of [b, x],
        // routed is [b] and the kept modules are b and c.
        val skillModules = allModules.filter { (id, module) -> module.always || id in routedChunkIds }
        // Falls back to displayName when no file has a non-blank name marker in its first 4000
        // characters.
        val characterName = files.values.firstNotNullOfOrNull { marker(NAME_MARKER, it) } ?: displayName
        val charVersion = files.values.firstNotNullOfOrNull { marker(CHAR_VERSION_MARKER, it) } ?: ""
        // A missing, null, non-primitive or blank name falls back to the literal shown.
        val userName = (userProfile["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: "你"
        // A total_turns that is absent or not an integer counts as 0 for AntiTemplate.pick.
        val totalTurns = (relationship["total_turns"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0
        // The routedChunkIds reported here are worked out again over the kept modules. With a
        // selection, an always module that was not selected stays out of the list. The macro time
        // drops fractional seconds, and the joined name:branch key is cut to 256 characters.
        return ProductPromptContextV1(
            character = PromptCharacter(
                name = characterName,
                version = "1.0",
                charVersion = charVersion,
                persona = "",
                skillContext = skillContext.joinToString("\n\n"),
                skillModules = skillModules,
                writingExamples = examples,
                postHistoryInstructions = postHistory,
                samplingOverrides = samplingOverridesOf(files),
            ),
            selectedChunkIds = routedChunkIds(skillModules, selectedChunkIds),
            macroContext = MacroContext(userName, now.truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                randomSeed, (characterName + ":" + branchId).take(256),
                history.map { MacroMessage(it.role, it.content) }),
            coreMemoryBlock = CoreMemoryRenderer.render(userProfile, customNotes, relationship, userQuery, embedder),
            relationshipBlock = RelationshipRenderer.render(relationship),
            relationshipStage = stageOf(relationship),
            characterSettings = settingsOf(settingsJson),
            userTurnContext = UserTurnContext(EmotionHint.render(emotion), AntiTemplate.pick(totalTurns)),
            episodicMemories = episodicMemories,
            resolvedKnowledgeAnswer = resolvedKnowledgeAnswer,
            capabilityBlocks = capabilityBlocks,
            systemPromptTokenLimit = SYSTEM_PROMPT_TOKEN_LIMIT,
        )
    }

    /**
     * The same cap applies to routing with and without an explicit selection.
     */
    const val MAX_SELECTED_CHUNK_IDS = 32
    /**
     * Only passed on as the chunk router's token limit. Nothing in this object checks prompt size
     * against it.
     */
    const val SYSTEM_PROMPT_TOKEN_LIMIT = 18_000

    /**
     * Scans every file and merges all sampling markers into one map, so a key seen again later in
     * sorted file order overwrites the earlier value. Example: 'temperature=0.8, top_k=40.9, seed'
     * gives temperature 0.8 and topK 40, and 'seed' has no '=' so it is skipped.
     */
    private fun samplingOverridesOf(skillFiles: Map<String, String>): SamplingOverrides {
        val raw = linkedMapOf<String, Double>()
        skillFiles.values.forEach { content ->
            SAMPLING_MARKER.findAll(content).forEach { match ->
                match.groupValues[1].split(",").forEach { pair ->
                    val part = pair.trim()
                    if ("=" in part) {
                        val key = part.substringBefore("=").trim()
                        // Values that do not parse as a double are dropped. Unknown keys are still
                        // collected but are never read below.
                        part.substringAfter("=").trim().toDoubleOrNull()?.let { raw[key] = it }
                    }
                }
            }
        }
        // With no valid pair at all, the default overrides are returned.
        if (raw.isEmpty()) return SamplingOverrides()
        return SamplingOverrides(
            temperature = raw["temperature"],
            topP = raw["top_p"],
            topK = raw["top_k"]?.toInt(),
            frequencyPenalty = raw["frequency_penalty"],
            presencePenalty = raw["presence_penalty"],
        )
    }

    /** 传入 selected 时按已有模块过滤并去重，否则取全部模块键；最多 MAX_SELECTED_CHUNK_IDS 个。 */
    private fun routedChunkIds(modules: Map<String, SkillModule>, selected: List<String>?): List<String> =
        if (selected != null) selected.filter { it in modules }.distinct().take(MAX_SELECTED_CHUNK_IDS)
        else modules.keys.take(MAX_SELECTED_CHUNK_IDS)

    /**
     * Only the leading markers go, and markers further inside the body stay in the text.
     */
    private fun bodyOf(content: String): String = LEADING_MARKERS.replaceFirst(content, "").trim()

    /**
     * A blank captured value counts as no marker, so the caller's lookup moves on to the next
     * file.
     */
    private fun marker(pattern: Regex, content: String): String? =
        pattern.find(content.take(4000))?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    private fun stageOf(relationship: JsonObject): String {
        // The match is case-sensitive, so 'friend' is not in STAGES and becomes STRANGER.
        val stage = relationship["stage"]?.jsonPrimitive?.content?.trim() ?: ""
        return stage.takeIf { it in STAGES } ?: "STRANGER"
    }

    /**
     * Invalid JSON or a non-object root gives default settings. Each field is checked against its
     * allowed values and falls back to its default otherwise.
     */
    private fun settingsOf(settingsJson: String): CharacterSettings {
        val obj = runCatching { Json.parseToJsonElement(settingsJson).jsonObject }.getOrNull()
            ?: return CharacterSettings()
        val rel = obj["relationship_mode"]?.jsonPrimitive?.content
            ?.takeIf { it in setOf("off", "natural", "strict") } ?: "off"
        val persona = obj["persona_mode"]?.jsonPrimitive?.content
            ?.takeIf { it in setOf("relaxed", "strict") } ?: "relaxed"
        // A response_style that is not an object is treated as absent, so length and action both
        // become auto.
        val resp = runCatching { obj["response_style"]?.jsonObject }.getOrNull()
        val length = resp?.get("length")?.jsonPrimitive?.content
            ?.takeIf { it in setOf("auto", "short", "standard", "long") } ?: "auto"
        val action = resp?.get("action")?.jsonPrimitive?.content
            ?.takeIf { it in setOf("auto", "off", "light", "rich") } ?: "auto"
        return CharacterSettings(rel, persona, ResponseStyle(length, action))
    }
}
