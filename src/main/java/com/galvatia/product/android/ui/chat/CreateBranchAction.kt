/*
 * Bundles the inputs for creating a branch into a zero-argument callback for the UI. Invoking it
 * forwards them unchanged to createNewBranch. The state holders are shared with the caller, so any
 * writes made through them, including to the dialog and branch-list flags, are visible there.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.repo.ChatRepository
import kotlinx.coroutines.CoroutineScope

internal class CreateBranchAction(
    private val sending: Boolean,
    private val scope: CoroutineScope,
    private val branchBusy: MutableState<Boolean>,
    private val branchTitleDraft: MutableState<String>,
    private val branchError: MutableState<String?>,
    private val repository: ChatRepository,
    private val characterId: String,
    private val createBranchDialog: MutableState<Boolean>,
    private val showBranches: MutableState<Boolean>,
    private val branchRefresh: MutableIntState
) : () -> Unit {
    override fun invoke() {
        createNewBranch(
            sending = sending,
            scope = scope,
            branchBusy = branchBusy,
            branchTitleDraft = branchTitleDraft,
            branchError = branchError,
            repository = repository,
            characterId = characterId,
            createBranchDialog = createBranchDialog,
            showBranches = showBranches,
            branchRefresh = branchRefresh
        )
    }
}
