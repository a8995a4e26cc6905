/*
 * Reads and updates a character's locally stored record: its settings JSON in the characters table
 * and its skill files in skill_files. Every public method switches to Dispatchers.IO and gets its
 * database from database().first. Each write runs inside db.transaction together with
 * SyncStore.enqueueCharacterUpdate, so the local change and its sync entry form one unit. The
 * optional SyncSignal is notified only after that block returns. Settings are read through
 * parseAiSettings, which limits every field to a known set of values, while
 * updateCharacterSettings merges into the stored JSON so keys it does not manage survive.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.character.CharacterDraftCompiler
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.character.CharacterDraftParser
import com.galvatia.product.android.sync.SyncSignal
import com.galvatia.product.android.sync.SyncStore

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * When syncSignal is null, changes are still enqueued in SyncStore but no notification is sent.
 */
class ChatRepository(private val syncSignal: SyncSignal? = null) {
    /**
     * Resolves the voice in three steps: a non-blank voice_id from settings, then a marker in
     * SKILL.md, then a fixed default. A missing character row yields an empty string from the
     * first query and so falls through to the later steps.
     */
    suspend fun ttsVoiceId(characterId: String): String = withContext(Dispatchers.IO) {
        val db = database().first
        val voiceId = db.query(
            "SELECT settings_json FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { if (it.moveToFirst()) parseAiSettings(it.getString(0)).voiceId else "" }
        if (voiceId.isNotBlank()) return@withContext voiceId
        // For example, a SKILL.md containing <!-- tts_voice: abc --> yields abc, while a missing
        // file or a file with no marker returns the default.
        val skill = db.query(
            "SELECT content FROM skill_files WHERE character_id = ? AND path = 'SKILL.md' LIMIT 1",
            arrayOf(characterId),
        ).use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }
        // Fall back to a voice marker embedded as an HTML comment in SKILL.md
        Regex("<!--\\s*tts_voice:\\s*([^\\s]+)\\s*-->").find(skill)?.groupValues?.get(1)
            ?: "female-shaonv"
    }

    /**
     * The draft is compiled before the transaction. The current files are read in path order into
     * an insertion-ordered map, and compileUpdate turns that map and the draft into the next file
     * set.
     */
    suspend fun updateCharacter(
        characterId: String,
        draft: CharacterDraftDto,
    ): ChatCharacter = withContext(Dispatchers.IO) {
        val db = database().first
        val compiled = CharacterDraftCompiler.compile(draft)
        val now = Instant.now().toString()
        db.transaction {
            val currentFiles = linkedMapOf<String, String>()
            db.query(
                "SELECT path, content FROM skill_files WHERE character_id = ? ORDER BY path",
                arrayOf(characterId),
            ).use { cursor ->
                while (cursor.moveToNext()) currentFiles[cursor.getString(0)] = cursor.getString(1)
            }
            val nextFiles = CharacterDraftParser.compileUpdate(currentFiles, draft)
            val exists = db.query(
                "SELECT 1 FROM characters WHERE id = ? LIMIT 1",
                arrayOf(characterId),
            ).use { it.moveToFirst() }
            // This check comes before any write, so an unknown id throws IllegalStateException
            // with neither table modified.
            if (!exists) throw IllegalStateException("本机没有这个角色")
            db.exec(
                "UPDATE characters SET display_name = ?, revision = revision + 1, updated_at = ? WHERE id = ?",
                arrayOf(compiled.displayName, now, characterId),
            )
            // Every known path is deleted first, so a known file absent from nextFiles disappears.
            // Files at other paths stay unless nextFiles names them, in which case INSERT OR
            // REPLACE overwrites them.
            CharacterDraftParser.knownPaths.forEach { path ->
                db.exec(
                    "DELETE FROM skill_files WHERE character_id = ? AND path = ?",
                    arrayOf(characterId, path),
                )
            }
            nextFiles.forEach { (path, content) ->
                db.exec(
                    "INSERT OR REPLACE INTO skill_files(character_id, path, content) VALUES (?,?,?)",
                    arrayOf(characterId, path, content),
                )
            }
            SyncStore.enqueueCharacterUpdate(db, characterId)
        }
        // Reached only when the transaction block returned without throwing.
        syncSignal?.notifyChange()
        ChatCharacter(characterId, compiled.displayName)
    }

    /**
     * Throws IllegalStateException when no row has this id. Otherwise, fields that are absent or
     * invalid come back as parseAiSettings defaults.
     */
    suspend fun characterSettings(characterId: String): CharacterAiSettings = withContext(Dispatchers.IO) {
        val db = database().first
        val json = db.query(
            "SELECT settings_json FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: throw IllegalStateException("本机没有这个角色")
        parseAiSettings(json)
    }

    suspend fun updateCharacterSettings(
        characterId: String,
        settings: CharacterAiSettings,
    ): Unit = withContext(Dispatchers.IO) {
        val db = database().first
        val raw = db.query(
            "SELECT settings_json FROM characters WHERE id = ? LIMIT 1",
            arrayOf(characterId),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: throw IllegalStateException("本机没有这个角色")
        val current = jsonObjectOrEmpty(raw)
        // as? gives null when response_style is absent or not an object, and orEmpty then starts
        // the merge from an empty map.
        val style = current["response_style"] as? JsonObject
        // Map plus lets the right side win, so managed keys are overwritten and all others are
        // kept. For example, a stored style {"length":"short","tone":"x"} with responseLength
        // "long" becomes {"length":"long","tone":"x","action":…}.
        val next = JsonObject(
            current + mapOf(
                "relationship_mode" to JsonPrimitive(settings.relationshipMode),
                "persona_mode" to JsonPrimitive(settings.personaMode),
                "response_style" to JsonObject(
                    style.orEmpty() + mapOf(
                        "length" to JsonPrimitive(settings.responseLength),
                        "action" to JsonPrimitive(settings.actionIntensity),
                    )
                ),
                "voice_enabled" to JsonPrimitive(settings.voiceEnabled),
                "voice_id" to JsonPrimitive(settings.voiceId),
            )
        )
        // Only settings_json and updated_at change here; unlike updateCharacter, revision is not
        // incremented.
        db.transaction {
            db.exec(
                "UPDATE characters SET settings_json = ?, updated_at = ? WHERE id = ?",
                arrayOf(next.toString(), Instant.now().toString(), characterId),
            )
            SyncStore.enqueueCharacterUpdate(db, characterId)
        }
        syncSignal?.notifyChange()
    }

    /**
     * Each mode field falls back to a fixed default when it is missing or outside its allowed set:
     * relationship_mode "loose" becomes "off", and an absent length becomes "auto". voice_enabled
     * is true only when its primitive content is exactly "true". voice_id is trimmed, and an
     * absent one gives an empty string.
     */
    private fun parseAiSettings(raw: String): CharacterAiSettings {
        val settings = jsonObjectOrEmpty(raw)
        val style = settings["response_style"] as? JsonObject
        return CharacterAiSettings(
            relationshipMode = settings["relationship_mode"]?.jsonPrimitive?.content
                .takeIf { it in setOf("off", "natural", "strict") } ?: "off",
            personaMode = settings["persona_mode"]?.jsonPrimitive?.content
                .takeIf { it in setOf("relaxed", "strict") } ?: "relaxed",
            responseLength = style?.get("length")?.jsonPrimitive?.content
                .takeIf { it in setOf("auto", "short", "standard", "long") } ?: "auto",
            actionIntensity = style?.get("action")?.jsonPrimitive?.content
                .takeIf { it in setOf("auto", "off", "light", "rich") } ?: "auto",
            voiceEnabled = ((settings["voice_enabled"] as? JsonPrimitive)
                ?.content?.toBooleanStrictOrNull() ?: false),
            voiceId = settings["voice_id"]?.jsonPrimitive?.content?.trim().orEmpty(),
        )
    }
}
