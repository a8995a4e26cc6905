/*
 * Builds the auth view model for the lifecycle provider, passing it the repository, the session
 * manager and an optional notice for the first screen.
 */
package com.galvatia.product.android.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvatia.product.android.auth.AuthRepository
import com.galvatia.product.android.session.SessionManager

class AuthViewModelFactory(
    private val authRepository: AuthRepository,
    private val sessionManager: SessionManager,
    private val initialNotice: String? = null,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return when {
            // isAssignableFrom accepts AuthViewModel or any supertype of it. Any other class
            // throws with its name.
            modelClass.isAssignableFrom(AuthViewModel::class.java) -> {
                AuthViewModel(authRepository, sessionManager, initialNotice) as T
            }
            else -> throw IllegalArgumentException("unknown ViewModel: ${modelClass.name}")
        }
    }
}
