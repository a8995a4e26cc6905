/*
 * Bundles a coroutine scope, the companion repository, a context, a failure message and three of
 * the screen's MutableState holders into a toggle callback. The callback forwards the chosen
 * enabled value to setCompanionEnabled.
 */
package com.galvatia.product.android.ui.account

import android.content.Context

import androidx.compose.runtime.MutableState

import com.galvatia.product.android.chat.protocol.CompanionPolicyDto
import com.galvatia.product.android.companion.CompanionRepository

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are the caller's own holders, not copies, so anything
 * setCompanionEnabled writes to them shows up wherever else they are read.
 */
internal class AccountScreenSetCompanionEnabled(
    private val scope: CoroutineScope,
    private val companionBusy: MutableState<Boolean>,
    private val companion: CompanionRepository,
    private val context: Context,
    private val policyFailedMessage: String,
    private val companionPolicy: MutableState<CompanionPolicyDto?>,
    private val companionUnavailable: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Only the enabled flag changes from call to call; every other argument comes from the
     * captured fields.
     */
    override fun invoke(enabled: Boolean) {
        setCompanionEnabled(
            scope = scope,
            companionBusy = companionBusy,
            companion = companion,
            context = context,
            policyFailedMessage = policyFailedMessage,
            companionPolicy = companionPolicy,
            companionUnavailable = companionUnavailable,
            enabled = enabled,
        )
    }
}
