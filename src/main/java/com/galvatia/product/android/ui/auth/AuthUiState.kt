/*
 * Holds the whole auth screen state as one immutable value: form fields, loading and resend flags,
 * error and notice text and registration availability. The defaults describe a fresh login screen.
 */
package com.galvatia.product.android.ui.auth

data class AuthUiState(
    val step: AuthStep = AuthStep.Login,
    val email: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val code: String = "",
    val newPassword: String = "",
    val confirmNewPassword: String = "",
    val loading: Boolean = false,
    val resending: Boolean = false,
    val errorMessage: String? = null,
    val errorCode: String? = null,
    val notice: String? = null,
    val registration: RegistrationAvailability = RegistrationAvailability.Loading,
    val resendAvailableAtMillis: Long? = null,
    val passwordVisible: Boolean = false,
)
