/*
 * Bundles everything a branch rename needs into a zero-argument callback, so the UI can pass it as
 * a plain () -> Unit. Invoking it forwards each captured value unchanged to renameTarget. The
 * state holders are shared with the caller, so any updates made through them to the target, draft
 * title, busy flag, error or refresh counter are seen by the caller.
 */
package com.galvatia.product.android.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galvatia.product.android.chat.repo.ChatBranch
import com.galvatia.product.android.chat.repo.ChatRepository
import kotlinx.coroutines.CoroutineScope

internal class RenameBranchAction(
    private val scope: CoroutineScope,
    private val renameBranch: MutableState<ChatBranch?>,
    private val branchTitleDraft: MutableState<String>,
    private val branchBusy: MutableState<Boolean>,
    private val branchError: MutableState<String?>,
    private val repository: ChatRepository,
    private val characterId: String,
    private val branchRefresh: MutableIntState
) : () -> Unit {
    override fun invoke() {
        renameTarget(
            scope = scope,
            renameBranch = renameBranch,
            branchTitleDraft = branchTitleDraft,
            branchBusy = branchBusy,
            branchError = branchError,
            repository = repository,
            characterId = characterId,
            branchRefresh = branchRefresh
        )
    }
}
