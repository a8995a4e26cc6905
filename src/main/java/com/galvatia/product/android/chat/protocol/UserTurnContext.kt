/*
 * Holds two serializable text hints under snake_case JSON keys; each defaults to empty when
 * absent.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserTurnContext(
    @SerialName("emotion_hint") val emotionHint: String = "",
    @SerialName("anti_template_hint") val antiTemplateHint: String = "",
)
