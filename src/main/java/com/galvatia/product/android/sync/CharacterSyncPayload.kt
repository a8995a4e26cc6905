/*
 * Serializable record of one character's name, settings, skill files and revision, sent during
 * sync.
 */
package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys use snake_case through SerialName, while revision keeps its Kotlin name.
 */
@Serializable
data class CharacterSyncPayload(
    @SerialName("display_name")
    val displayName: String,
    @SerialName("settings_json")
    val settingsJson: String,
    @SerialName("skill_files")
    val skillFiles: Map<String, String>,
    val revision: Long,
    @SerialName("updated_at")
    val updatedAt: String,
)
