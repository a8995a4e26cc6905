/*
 * Serializable response carrying a state delta, read from JSON key "state_delta", plus its usage.
 */
package com.galvatia.product.android.chat.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StateDerivationResponseV1(
    @SerialName("state_delta")
    val stateDelta: StateDeltaV1,
    val usage: UsageV1,
)
