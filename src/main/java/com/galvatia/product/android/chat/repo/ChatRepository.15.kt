/*
 * Defines a repository built from a remote data source, a local database and optional encryption
 * and sync collaborators, together with the value types it declares: snapshots of branch state and
 * of a character, a set of error codes, and a per-branch record of the latest activity timestamps.
 */
package com.galvatia.product.android.chat.repo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Only remote and db are required; the six other collaborators default to null, so a caller can
 * build it with just those two.
 */
class ChatRepository(
    private val remote: RemoteDataSource,
    private val db: TapestryDatabase,
    private val encryption: EncryptionService? = null,
    private val folderSettingsSync: FolderSettingsSync? = null,
    private val skillSync: SkillSync? = null,
    private val messageSync: MessageSync? = null,
    private val emotionSync: EmotionSync? = null,
    private val adapterConfigsSync: AdapterConfigsSync? = null
) {

    /** Immutable snapshot needed to rebuild a branch's state. */
    private data class BranchStateRow(
        val relationship: JsonObject,
        val emotion: JsonObject,
        val userProfile: JsonObject,
        /** State revision that produced this snapshot. */
        val revision: Long,
        /** Freeform notes as a JSON array. */
        val customNotes: JsonArray,
    )

    /**
     * Settings stay a raw JSON string rather than a parsed object, and the skill map keeps one
     * source per filename.
     */
    private data class CharacterRow(
        val displayName: String,
        val settingsJson: String,
        /** Skill .md sources keyed by filename. */
        val skillFiles: Map<String, String>,
    )

    /**
     * BUFFER_GONE_CODES is empty, so a membership test against it is false for every code.
     */
    private companion object {
        /** Error codes signalling that a branch's buffer is gone. */
        val BUFFER_GONE_CODES: Set<String> = emptySet<String>()

    }

    /**
     * Per-(character, branch) snapshot of the latest user and assistant
     * timestamps.
     */
    data class LocalActivity(
        val characterId: String,
        val branchId: String,
        val lastUserAt: String?,
        val lastAssistantAt: String?,
    )

}
