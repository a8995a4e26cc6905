/*
 * Chat routes of the control-plane stand-in (see ControlPlaneServer.kt): assistant runs and their
 * server-sent event stream (resumable from Last-Event-ID, cancellable), and plain stand-ins for
 * every answer that would need a model, each computed from its request: the reply repeats the
 * user's message (and names the images and search results it was given), state derivation moves
 * the revision by one and records the turn as a memory, routing/module selection/knowledge
 * resolution/vision/search answer from the text they get, embeddings are hashed bags of words (same
 * text, same vector), and a character draft's blank fields are filled from the given ones. Runs are
 * charged to the account's usage, and QUOTA_EXCEEDED comes from the core's daily limit.
 */
package stubs.controlplane

import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ChatRoutes(private val server: ControlPlaneServer) {
    /** Pause between two streamed events; a test slows it down to stop a run mid-reply. */
    @Volatile var eventDelayMillis = 5L
    /** When set, the next stream closes after the event with this seq, without a terminal event. */
    @Volatile var dropStreamAfterSeq: Int? = null
    /**
     * When set, the next stream stops sending events after this seq and only sends comments until
     * its client goes away: a client that dies mid-reply, whose run another stream then finishes.
     */
    @Volatile var holdStreamAfterSeq: Int? = null
    /** When set, the next stream skips the event after this seq (a sequence gap). */
    @Volatile var skipAfterSeq: Int? = null
    /** Added to base_revision of the next derived state delta (a delta built on the wrong revision). */
    @Volatile var stateBaseOffset = 0L

    /** Runs accepted so far, by run id. */
    val runs = ConcurrentHashMap<String, Run>()

    class Run(
        val runId: String,
        val account: ControlPlaneServer.Account,
        val plan: List<JsonObject>, // the events after run.started, ending with run.completed
        started: JsonObject,
    ) {
        val events = mutableListOf(started) // produced so far; seq = index + 1
        var cancelled = false
        val done: Boolean get() = events.last()["event"] == JsonPrimitive("run.completed")

        /** Produces the next event: the plan's, or the cancellation terminal once cancel was asked. */
        fun advance() {
            if (done) return
            events += if (cancelled) envelope("run.completed", buildJsonObject { put("status", "cancelled") }) else plan[events.size - 1]
        }

        fun envelope(event: String, payload: JsonElement) = buildJsonObject {
            put("event", event)
            put("event_seq", events.size + 1)
            put("run_id", runId)
            put("protocol_version", "d7.v1")
            put("payload", payload)
        }
    }

    fun install() {
        server.route("POST", "/v1/assistant-runs") { call -> call.ok(acceptRun(call)) }
        server.route("GET", "/v1/runs/{runId}/stream") { call -> stream(call) }
        server.route("POST", "/v1/runs/{runId}/cancel") { call ->
            val run = ownRun(call)
            synchronized(run) { run.cancelled = true }
            call.ok(buildJsonObject {
                put("run_id", run.runId)
                put("status", "cancel_requested")
            })
        }
        server.route("POST", "/v1/state-derivations") { call -> call.ok(deriveState(call)) }
        server.route("POST", "/v1/product-chat/route") { call ->
            call.account()
            val body = call.body()
            val message = call.string(body, "user_message").trim()
            val history = body["recent_history"] as? JsonArray ?: JsonArray(emptyList())
            // A question needs the character's lore; it follows up when it is short and not the first turn.
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("needs_lore", message.endsWith("?") || message.endsWith("？"))
                put("is_followup", history.isNotEmpty() && message.length <= 8)
                put("refined_query", message)
                putJsonObject("retrieval_brief") {
                    put("intent", "ask")
                    putJsonArray("subjects") { words(message).take(3).forEach { add(it) } }
                }
                put("route_reason", "question".takeIf { message.endsWith("?") || message.endsWith("？") } ?: "chat")
            })
        }
        server.route("POST", "/v1/product-chat/module-selection") { call ->
            call.account()
            val body = call.body()
            val context = call.string(body, "selection_context")
            val ids = strings(body["available_module_ids"])
            // The candidates come ranked; keep those the context names, else the first three.
            val named = ids.filter { context.contains(it) }.take(3)
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                putJsonArray("selected_modules") { named.ifEmpty { ids.take(3) }.forEach { add(it) } }
                put("selection_reason", "ranked")
            })
        }
        server.route("POST", "/v1/product-chat/knowledge-resolution") { call ->
            call.account()
            val body = call.body()
            val query = call.string(body, "refined_query")
            val sources = (body["sources"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            // The answer quotes the source lines that share a word with the query.
            val terms = words(query)
            val lines = sources.flatMap { source -> text(source["content"]).lines() }
                .filter { line -> line.isNotBlank() && terms.any { line.contains(it) } }
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("answer", lines.take(3).joinToString("\n").ifEmpty { "资料中没有相关内容。" })
            })
        }
        server.route("POST", "/v1/product-chat/vision-plan") { call ->
            call.account()
            val message = call.string(call.body(), "user_message")
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("vision_need", if (message.isBlank()) "描述图片内容" else "描述图片中与「${message.take(40)}」有关的内容")
                put("plan_failed", false)
            })
        }
        server.route("POST", "/v1/vision/analyses") { call ->
            val account = call.account()
            server.requireQuota(account)
            val body = call.body()
            val image = runCatching { Base64.getDecoder().decode(call.string(body, "image_base64")) }
                .getOrElse { throw ApiFailure(400, "INVALID_REQUEST") }
            if (image.isEmpty()) throw ApiFailure(400, "INVALID_REQUEST")
            server.chargeUsage(account, 100)
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("block", "图片（${image.size} 字节，指纹 ${sha256(image).take(8)}）：${call.string(body, "vision_need")}")
                put("status", "ok")
            })
        }
        server.route("POST", "/v1/searches") { call ->
            val account = call.account()
            server.requireQuota(account)
            val query = call.string(call.body(), "query").trim()
            if (query.length > 2000) throw ApiFailure(400, "INVALID_REQUEST")
            server.chargeUsage(account, 50)
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("block", if (query.isEmpty()) "" else "搜索「$query」：找到 ${words(query).size} 条相关记录。")
                put("status", if (query.isEmpty()) "empty" else "ok")
                put("meta", "results=${words(query).size}")
                put("provider", "stand-in")
            })
        }
        server.route("POST", "/v1/embeddings") { call ->
            call.account()
            val inputs = strings(call.body()["inputs"])
            if (inputs.isEmpty() || inputs.size > 32) throw ApiFailure(400, "INVALID_REQUEST")
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("model", "hashed-bag-of-words")
                put("dimension", DIMENSION)
                putJsonArray("embeddings") { inputs.forEach { add(JsonArray(embed(it).map(::JsonPrimitive))) } }
            })
        }
        server.route("POST", "/v1/character-draft-computations") { call ->
            val account = call.account()
            val body = call.body()
            if (body["protocol_version"] != JsonPrimitive("d7.v1") || body["operation"] != JsonPrimitive("fill")) {
                throw ApiFailure(400, "INVALID_REQUEST")
            }
            val draft = body["draft"] as? JsonObject ?: throw ApiFailure(400, "INVALID_REQUEST")
            server.requireQuota(account)
            server.chargeUsage(account, 200)
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("operation", "fill")
                put("result", fillDraft(draft))
                put("usage", usage(draft.toString().length.toLong(), 200))
            })
        }
    }

    // --- runs ---

    private fun acceptRun(call: Call): JsonObject {
        val account = call.account()
        val snapshot = call.body()
        val identifiers = snapshot["identifiers"] as? JsonObject ?: throw ApiFailure(400, "INVALID_SNAPSHOT")
        val runId = text(identifiers["run_id"])
        val clientMessageId = text(identifiers["client_message_id"])
        val attemptId = (identifiers["attempt_id"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        val characterId = text(snapshot["character"])
        val branchId = text(snapshot["branch_id"])
        val userMessage = text(snapshot["user_message"])
        val images = (snapshot["image_descriptions"] as? JsonArray).orEmpty()
        val imageCount = (snapshot["attached_image_count"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
        val stimulus = snapshot["stimulus"] as? JsonObject
        // The same checks as the client's own before it sends.
        val valid = snapshot["protocol_version"] == JsonPrimitive("d7.v1") &&
            RUN_ID.matches(runId) && clientMessageId.isNotBlank() && attemptId in 1..1000 &&
            characterId.isNotBlank() && branchId.isNotBlank() &&
            ((snapshot["base_revision"] as? JsonPrimitive)?.content?.toLongOrNull() ?: -1) >= 0 &&
            (userMessage.isNotEmpty() || imageCount > 0 || stimulus != null) && userMessage.length <= 20_000 &&
            images.size <= 3 && (snapshot["recent_messages"] as? JsonArray).orEmpty().size <= 40 &&
            (snapshot["relevant_memories"] as? JsonArray).orEmpty().size <= 12
        if (!valid) throw ApiFailure(400, "INVALID_SNAPSHOT")
        if (runs.containsKey(runId)) throw ApiFailure(409, "RUN_ALREADY_EXISTS")
        server.requireQuota(account)

        val capabilities = ((snapshot["product_prompt_context"] as? JsonObject)?.get("capability_blocks") as? JsonArray).orEmpty()
        val reply = buildString {
            when {
                stimulus != null -> append("好久不见，已经过了 ${text(stimulus["silence_minutes"])} 分钟。最近在忙什么？")
                userMessage.isNotBlank() -> append("你说「${userMessage.trim()}」，我听到了。")
                else -> append("你发来了图片。")
            }
            if (imageCount > 0) append("我看到了 $imageCount 张图片：").append(images.joinToString("；") { text(it) }).append("。")
            if (capabilities.isNotEmpty()) append("我参考了联网搜索：").append(capabilities.joinToString(" ") { text(it) })
        }
        val events = mutableListOf<JsonObject>()
        fun add(event: String, payload: JsonObject) {
            val seq = events.size + 1
            events += buildJsonObject {
                put("event", event)
                put("event_seq", seq)
                put("run_id", runId)
                put("protocol_version", "d7.v1")
                put("payload", payload)
            }
        }
        add("run.started", buildJsonObject {
            put("client_message_id", clientMessageId)
            put("attempt_id", attemptId)
            put("character", characterId)
            put("branch_id", branchId)
        })
        reply.chunked(6).forEach { piece -> add("assistant.delta", buildJsonObject { put("text", piece) }) }
        val inputTokens = snapshot.toString().length / 4L
        add("usage", usage(inputTokens, reply.length.toLong()))
        add("assistant.completed", buildJsonObject {
            put("message_id", "msg-" + UUID.randomUUID())
            put("client_message_id", clientMessageId)
            put("attempt_id", attemptId)
        })
        add("run.completed", buildJsonObject { put("status", "completed") })
        runs[runId] = Run(runId, account, events.drop(1), events.first())
        server.chargeUsage(account, inputTokens + reply.length)
        return buildJsonObject {
            put("status", "accepted")
            put("run_id", runId)
            put("stream_url", "/v1/runs/$runId/stream")
        }
    }

    private fun ownRun(call: Call): Run {
        val account = call.account()
        return runs[call.params["runId"]]?.takeIf { it.account === account } ?: throw ApiFailure(404, "RUN_NOT_FOUND")
    }

    /** Replays the events after Last-Event-ID, then produces the rest one by one until the terminal event. */
    private fun stream(call: Call) {
        val run = ownRun(call)
        var sent = call.header("Last-Event-ID")?.toIntOrNull() ?: 0
        if (sent < 0 || sent > run.events.size) throw ApiFailure(409, "LAST_EVENT_ID_AHEAD")
        val exchange = call.exchange
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        try {
            while (true) {
                val batch = synchronized(run) {
                    if (sent >= run.events.size) run.advance()
                    run.events.drop(sent)
                }
                for (event in batch) {
                    val seq = (event["event_seq"] as JsonPrimitive).content.toInt()
                    sent = seq
                    if (skipAfterSeq == seq - 1) {
                        skipAfterSeq = null
                        continue
                    }
                    out.write("id: $seq\nevent: ${text(event["event"])}\ndata: $event\n\n".encodeToByteArray())
                    out.flush()
                    if (dropStreamAfterSeq == seq) {
                        dropStreamAfterSeq = null
                        out.close()
                        return
                    }
                    if (holdStreamAfterSeq == seq) {
                        holdStreamAfterSeq = null
                        // Comments only, until writing fails because the client is gone.
                        while (true) {
                            Thread.sleep(50)
                            out.write(":\n\n".encodeToByteArray())
                            out.flush()
                        }
                    }
                }
                if (synchronized(run) { run.done && sent >= run.events.size }) break
                Thread.sleep(eventDelayMillis)
            }
            out.close()
        } catch (_: IOException) {
            // The client went away (stopped, cancelled or restarted).
        }
    }

    // --- model stand-ins ---

    /** The next revision of the branch: the turn is recorded as one episodic memory and the emotion follows the words used. */
    private fun deriveState(call: Call): JsonObject {
        val account = call.account()
        server.requireQuota(account)
        val body = call.body()
        val base = (body["base_revision"] as? JsonPrimitive)?.content?.toLongOrNull() ?: -1
        val userMessage = text(body["user_message"])
        val assistantMessage = text(body["assistant_message"])
        val valid = body["protocol_version"] == JsonPrimitive("d7.v1") && base >= 0 &&
            listOf("state_job_id", "client_message_id", "assistant_message_id", "character", "branch_id")
                .all { text(body[it]).isNotBlank() } && assistantMessage.isNotEmpty() &&
            (body["recent_messages"] as? JsonArray).orEmpty().size <= 20 && (body["relevant_memories"] as? JsonArray).orEmpty().size <= 8
        if (!valid) throw ApiFailure(400, "INVALID_REQUEST")
        server.chargeUsage(account, 100)
        val deltaBase = base + stateBaseOffset.also { stateBaseOffset = 0 }
        val emotion = when {
            listOf("开心", "高兴", "哈哈").any { userMessage.contains(it) } -> "happy"
            listOf("难过", "伤心").any { userMessage.contains(it) } -> "sad"
            else -> "neutral"
        }
        return buildJsonObject {
            putJsonObject("state_delta") {
                put("protocol_version", "d7.v1")
                put("delta_id", "delta-" + UUID.randomUUID())
                put("base_revision", deltaBase)
                put("target_revision", deltaBase + 1)
                putJsonObject("memory") {
                    if (userMessage.isNotBlank()) {
                        putJsonArray("changes") {
                            add(buildJsonObject {
                                put("kind", "episodic")
                                put("content", "用户说：${userMessage.take(200)}")
                                put("emotion", emotion)
                                put("importance", 3)
                                putJsonArray("tags") { words(userMessage).take(3).forEach { add(it) } }
                            })
                        }
                    }
                }
                putJsonObject("relationship") {}
                putJsonObject("emotion") { put("current", emotion) }
            }
            put("usage", usage(userMessage.length.toLong(), 100))
        }
    }

    private fun fillDraft(draft: JsonObject): JsonObject {
        val name = text(draft["identity"]).ifBlank { "无名旅人" }
        val given = DRAFT_FIELDS.mapNotNull { key -> text(draft[key]).takeIf { it.isNotBlank() } }
        val basis = given.firstOrNull { it != name } ?: name
        return buildJsonObject {
            DRAFT_FIELDS.forEach { key ->
                val value = text(draft[key])
                put(key, value.ifBlank {
                    when (key) {
                        "identity" -> name
                        "opening" -> "你好，我是$name。"
                        "examples" -> "用户：你好\n$name：你好呀。"
                        else -> "与「${basis.take(20)}」相称的${DRAFT_LABELS.getValue(key)}。"
                    }
                })
            }
        }
    }

    companion object {
        private val installed = ConcurrentHashMap<ControlPlaneServer, ChatRoutes>()
        private val RUN_ID = Regex("^[A-Za-z0-9._:-]{1,128}$")
        const val DIMENSION = 64
        private val DRAFT_FIELDS = listOf(
            "identity", "personality", "speech_style", "appearance", "preferences", "worldview",
            "relationship_tendency", "opening", "examples",
        )
        private val DRAFT_LABELS = mapOf(
            "personality" to "性格", "speech_style" to "说话方式", "appearance" to "外貌", "preferences" to "喜好",
            "worldview" to "世界观", "relationship_tendency" to "相处方式",
        )

        fun of(server: ControlPlaneServer): ChatRoutes = installed.getValue(server)

        fun install(server: ControlPlaneServer) {
            installed[server] = ChatRoutes(server).also { it.install() }
        }

        /** Words of a text: runs of letters or digits, with Han text taken two characters at a time. */
        fun words(text: String): List<String> = Regex("[\\p{IsHan}]+|[\\p{L}\\p{N}]+").findAll(text.lowercase())
            .flatMap { match ->
                val word = match.value
                if (word.first().toString().matches(Regex("\\p{IsHan}")) && word.length > 2) word.windowed(2).asSequence() else sequenceOf(word)
            }.toList()

        /** A unit vector of hashed word counts. */
        fun embed(text: String): List<Double> {
            val vector = DoubleArray(DIMENSION)
            words(text).forEach { word ->
                val hash = MessageDigest.getInstance("SHA-256").digest(word.encodeToByteArray())
                vector[(hash[0].toInt() and 0xff) % DIMENSION] += if (hash[1] >= 0) 1.0 else -1.0
            }
            val norm = sqrt(vector.sumOf { it * it })
            return vector.map { if (norm == 0.0) 0.0 else it / norm }
        }

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun text(element: JsonElement?): String = (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()

        private fun strings(element: JsonElement?): List<String> = (element as? JsonArray).orEmpty().map { text(it) }

        private fun usage(input: Long, output: Long) = buildJsonObject {
            put("provider", "stand-in")
            put("model", "echo")
            put("input_tokens", input)
            put("output_tokens", output)
            put("total_tokens", input + output)
            put("latency_ms", 1)
        }
    }
}

fun ControlPlaneServer.installChatRoutes() = ChatRoutes.install(this)

/** The chat routes installed on this server, for a test to adjust. */
val ControlPlaneServer.chat: ChatRoutes get() = ChatRoutes.of(this)
