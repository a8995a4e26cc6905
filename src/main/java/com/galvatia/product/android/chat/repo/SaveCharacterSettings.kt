/*
 * Validates a character's AI settings and merges them into the settings JSON on its row. The
 * update raises the row's revision and queues the character for sync inside one transaction, and
 * sync is signalled after the transaction.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.sync.SyncStore

import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

suspend fun ChatRepository.saveCharacterSettings(
    characterId: String,
    settings: CharacterAiSettings,
) {
    // Every mode is checked against a fixed set before the database is opened; a bad value throws
    // and nothing is written.
    require(settings.relationshipMode in setOf("off", "natural", "strict")) { "关系模式无效" }
    require(settings.personaMode in setOf("relaxed", "strict")) { "人格模式无效" }
    require(settings.length in setOf("auto", "short", "standard", "long")) { "输出长度无效" }
    require(settings.action in setOf("auto", "off", "light", "rich")) { "动作描写无效" }
    val (database) = database()
    val now = Instant.now().toString()
    database.transaction {
        // The current JSON is read in the same transaction as the update, and a missing character
        // row raises an error.
        val currentSettings = database.query(
            "SELECT settings_json FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: error("本机没有这个角色")
        // The stored object is the base, so keys this method does not set are kept.
        val next = jsonObjectOrEmpty(currentSettings).toMutableMap().apply {
            put("relationship_mode", JsonPrimitive(settings.relationshipMode))
            put("persona_mode", JsonPrimitive(settings.personaMode))
            // response_style is merged separately: {"length":"short","tone":"x"} keeps tone and
            // gets the new length and action; if it is absent or not an object, a new one is
            // started.
            val style = (this["response_style"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
            style["length"] = JsonPrimitive(settings.length)
            style["action"] = JsonPrimitive(settings.action)
            put("response_style", JsonObject(style))
            put("voice_enabled", JsonPrimitive(settings.voiceEnabled))
            put("voice_id", JsonPrimitive(settings.voiceId))
        }.let {
            Json.encodeToString(JsonObject.serializer(), JsonObject(it))
        }
        // Every save raises revision by one, even when no value changed.
        database.exec(
            "UPDATE characters SET settings_json = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
            arrayOf(next, now, characterId),
        )
        SyncStore.enqueueCharacterUpdate(database, characterId)
    }
    syncSignal?.notifyChange()
}
