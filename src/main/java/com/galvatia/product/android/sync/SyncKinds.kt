/*
 * Lists the string identifiers for sync operation kinds: state snapshots, deltas, bootstrap, and
 * create, update, delete or activate actions on characters, branches and messages.
 */
package com.galvatia.product.android.sync

object SyncKinds {
    const val STATE_SNAPSHOT = "state.snapshot"
    const val DELTA_APPLY = "delta.apply"
    const val BOOTSTRAP_BEGIN = "bootstrap.begin"
    const val CHARACTER_CREATE = "character.create"
    const val CHARACTER_UPDATE = "character.update"
    const val CHARACTER_DELETE = "character.delete"
    const val BRANCH_CREATE = "branch.create"
    const val BRANCH_ACTIVATE = "branch.activate"
    const val BRANCH_DELETE = "branch.delete"
    const val MESSAGE_CREATE = "message.create"
}
