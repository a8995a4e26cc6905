/*
 * Serializable content plus flag; both keys are required when decoding.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SkillModule(
    val content: String,
    val always: Boolean,
)
