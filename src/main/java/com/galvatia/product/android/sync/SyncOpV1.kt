package com.galvatia.product.android.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Tapestry Sync Protocol v1 — one op. */
@Serializable
data class SyncOpV1(
    val v: Int = 1,
    @SerialName("op_id") val opId: String,
    val kind: String,
    @SerialName("character_id") val characterId: String,
    @SerialName("created_at") val createdAt: String,
    val payload: JsonObject,
)
