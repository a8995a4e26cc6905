/*
 * Builds AccountViewModel for ViewModelProvider and passes it the repository, session manager,
 * starting identity, offline flag and notify callback captured here.
 */
package com.galvatia.product.android.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvatia.product.android.account.AccountRepository
import com.galvatia.product.android.session.SessionIdentity
import com.galvatia.product.android.session.SessionManager

class AccountViewModelFactory(
    private val accountRepository: AccountRepository,
    private val sessionManager: SessionManager,
    private val initialIdentity: SessionIdentity?,
    private val initialOffline: Boolean,
    private val notify: (String) -> Unit,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for any class that AccountViewModel can't be assigned to fails with
        // IllegalArgumentException.
        require(modelClass.isAssignableFrom(AccountViewModel::class.java)) {
            "unknown ViewModel: ${modelClass.name}"
        }
        // The unchecked cast holds because the check above makes T either AccountViewModel or a
        // supertype of it.
        return AccountViewModel(
            accountRepository = accountRepository,
            sessionManager = sessionManager,
            initialIdentity = initialIdentity,
            initialOffline = initialOffline,
            notify = notify,
        ) as T
    }
}
