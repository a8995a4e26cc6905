/*
 * Stand-in for the control plane's companion endpoints (no such server can be had here): a policy
 * per account (GET/PUT, a PUT changes only the fields it carries), chat activity recorded
 * idempotently, and on claim a trigger issued for the character that has been silent longest when
 * the policy allows it (enabled, an active day, outside quiet hours, under the daily cap, after the
 * minimum interval and the minimum silence). A trigger is handed out once; its result is recorded
 * once.
 */
package stubs.controlplane

import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.put

class CompanionRoutes(private val server: ControlPlaneServer) {
    class Policy {
        var enabled = false
        var quietStart = "23:00"
        var quietEnd = "08:00"
        var maxPerDay = 3
        var minIntervalMinutes = 240
        var minSilenceMinutes = 180
        var activeDays = 0b1111111 // Monday is bit 0
        var timezone = "Asia/Shanghai"
    }

    class Activity(val character: String, val branchId: String?, val event: String, val occurredAt: Instant)

    class Trigger(val triggerId: String, val userId: String, val character: String, val branchId: String?, val issuedAt: Instant, val expiresAt: Instant) {
        var result: String? = null
        var messageId: String? = null
    }

    val policies = ConcurrentHashMap<String, Policy>() // by user id
    private val activity = ConcurrentHashMap<String, MutableSet<Activity>>() // by user id
    val triggers = ConcurrentHashMap<String, Trigger>() // by trigger id

    fun policy(userId: String): Policy = policies.getOrPut(userId) { Policy() }

    fun activityOf(userId: String): MutableSet<Activity> = activity.getOrPut(userId) { Collections.synchronizedSet(LinkedHashSet()) }

    private fun policyJson(policy: Policy) = buildJsonObject {
        put("protocol_version", "d7.v1")
        put("enabled", policy.enabled)
        put("quiet_start", policy.quietStart)
        put("quiet_end", policy.quietEnd)
        put("max_per_day", policy.maxPerDay)
        put("min_interval_minutes", policy.minIntervalMinutes)
        put("min_silence_minutes", policy.minSilenceMinutes)
        put("active_days", policy.activeDays)
        put("timezone", policy.timezone)
    }

    /** Issues a trigger now if the policy and the recorded silence allow one, else null. */
    private fun issue(userId: String): Trigger? {
        val policy = policy(userId)
        if (!policy.enabled) return null
        val now = server.clock()
        val local = now.atZone(ZoneId.of(policy.timezone))
        if (policy.activeDays and (1 shl (local.dayOfWeek.value - 1)) == 0) return null
        val start = LocalTime.parse(policy.quietStart)
        val end = LocalTime.parse(policy.quietEnd)
        val time = local.toLocalTime()
        val quiet = if (start <= end) time >= start && time < end else time >= start || time < end
        if (quiet) return null
        val mine = triggers.values.filter { it.userId == userId }
        if (mine.count { it.issuedAt.atZone(local.zone).toLocalDate() == local.toLocalDate() } >= policy.maxPerDay) return null
        if (mine.any { Duration.between(it.issuedAt, now).toMinutes() < policy.minIntervalMinutes }) return null
        // The character silent longest, counting from its latest user or assistant message.
        val latest = synchronized(activityOf(userId)) { activityOf(userId).groupBy { it.character }.mapValues { (_, events) -> events.maxBy { it.occurredAt } } }
        val quietest = latest.values.filter { Duration.between(it.occurredAt, now).toMinutes() >= policy.minSilenceMinutes }
            .minByOrNull { it.occurredAt } ?: return null
        val trigger = Trigger("trg-" + UUID.randomUUID(), userId, quietest.character, quietest.branchId, now, now.plus(TRIGGER_LIFETIME))
        triggers[trigger.triggerId] = trigger
        return trigger
    }

    init {
        server.route("GET", "/v1/companion/policy") { call -> call.ok(policyJson(policy(call.account().userId))) }

        server.route("PUT", "/v1/companion/policy") { call ->
            val body = call.body()
            val policy = policy(call.account().userId)
            try {
                synchronized(policy) {
                    (body["enabled"] as? JsonPrimitive)?.let { policy.enabled = it.boolean }
                    (body["quiet_start"] as? JsonPrimitive)?.let { policy.quietStart = LocalTime.parse(it.content).toString() }
                    (body["quiet_end"] as? JsonPrimitive)?.let { policy.quietEnd = LocalTime.parse(it.content).toString() }
                    (body["max_per_day"] as? JsonPrimitive)?.let { policy.maxPerDay = it.int.also { n -> require(n in 0..24) } }
                    (body["min_interval_minutes"] as? JsonPrimitive)?.let { policy.minIntervalMinutes = it.int.also { n -> require(n >= 0) } }
                    (body["min_silence_minutes"] as? JsonPrimitive)?.let { policy.minSilenceMinutes = it.int.also { n -> require(n >= 0) } }
                    (body["active_days"] as? JsonPrimitive)?.let { policy.activeDays = it.int.also { n -> require(n in 0..127) } }
                    (body["timezone"] as? JsonPrimitive)?.let { policy.timezone = ZoneId.of(it.content).id }
                }
            } catch (_: Exception) {
                throw ApiFailure(400, "INVALID_REQUEST")
            }
            call.ok(policyJson(policy))
        }

        server.route("POST", "/v1/companion/activity") { call ->
            val account = call.account()
            val body = call.body()
            val event = call.string(body, "event")
            if (event != "user_message" && event != "assistant_message") throw ApiFailure(400, "INVALID_REQUEST")
            val occurredAt = runCatching { Instant.parse(call.string(body, "occurred_at")) }.getOrElse { throw ApiFailure(400, "INVALID_REQUEST") }
            val branchId = (body["branch_id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            // Activity is a set, so the same event sent again changes nothing.
            activityOf(account.userId) += Activity(call.string(body, "character"), branchId, event, occurredAt)
            call.ok(buildJsonObject { put("protocol_version", "d7.v1"); put("status", "recorded") })
        }

        server.route("POST", "/v1/companion/triggers/claim") { call ->
            val account = call.account()
            val trigger = synchronized(this) { issue(account.userId) }
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                if (trigger != null) {
                    put("trigger", buildJsonObject {
                        put("trigger_id", trigger.triggerId)
                        put("character", trigger.character)
                        trigger.branchId?.let { put("branch_id", it) }
                        put("expires_at", trigger.expiresAt.toString())
                    })
                }
            })
        }

        server.route("POST", "/v1/companion/triggers/{triggerId}/result") { call ->
            val account = call.account()
            val trigger = triggers[call.params["triggerId"]]?.takeIf { it.userId == account.userId } ?: throw ApiFailure(404, "TRIGGER_NOT_FOUND")
            val body: JsonObject = call.body()
            val status = call.string(body, "status")
            if (status !in setOf("sent", "skipped", "failed")) throw ApiFailure(400, "INVALID_REQUEST")
            val messageId = (body["message_id"] as? JsonPrimitive)?.content
            synchronized(trigger) {
                if (trigger.result != null && trigger.result != status) throw ApiFailure(409, "TRIGGER_ALREADY_REPORTED")
                trigger.result = status
                trigger.messageId = messageId
            }
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("status", status)
                messageId?.let { put("message_id", it) }
            })
        }
    }

    companion object {
        val TRIGGER_LIFETIME: Duration = Duration.ofMinutes(10)
    }
}

private val companionAreas: MutableMap<ControlPlaneServer, CompanionRoutes> = Collections.synchronizedMap(WeakHashMap())

/** The server's companion area; its routes are registered on first use. */
val ControlPlaneServer.companion: CompanionRoutes get() = companionAreas.getOrPut(this) { CompanionRoutes(this) }

fun ControlPlaneServer.installCompanionRoutes() {
    companion
}
