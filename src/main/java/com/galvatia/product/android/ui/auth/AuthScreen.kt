/*
 * The sign-in screen: one card under the app's logo that shows the current AuthStep (login,
 * registration, email verification, new-device verification, password reset request and
 * completion). It draws AuthViewModel's state and hands every input and button to it. A one-second
 * ticker drives the code's remaining time and the resend cooldown; system back returns to login
 * from any other step.
 */
package com.galvatia.product.android.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galvatia.product.android.R
import com.galvatia.product.android.ui.design.AppIconButton
import com.galvatia.product.android.ui.design.AppIcons
import com.galvatia.product.android.ui.theme.AuthBackground
import com.galvatia.product.android.ui.theme.AuthError
import com.galvatia.product.android.ui.theme.AuthInk
import com.galvatia.product.android.ui.theme.AuthMuted
import com.galvatia.product.android.ui.theme.AuthNotice
import kotlinx.coroutines.delay

/** The shared Text lambdas of this screen (labels and link buttons). */
private val Labels = ComposableSingletonsAuthScreenKt

@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    val ui by viewModel.ui.collectAsState()
    // Active on every step except Login. On Login, system back falls through to the default
    // handling.
    BackHandler(enabled = ui.step != AuthStep.Login) { viewModel.backToLogin() }
    // Restarted whenever a new challenge or cooldown arrives, so the first value is fresh.
    val now by produceState(System.currentTimeMillis(), ui.step, ui.resendAvailableAtMillis) {
        // Assigns the time before waiting, so each restart publishes the current time at once. The
        // loop ends only when the coroutine is cancelled, either by a key change or by leaving the
        // composition.
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // The background is applied before systemBarsPadding, so its colour fills behind the bars.
    // imePadding comes before verticalScroll, so the keyboard shrinks the scrolling area and lower
    // fields can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AuthBackground)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A decorative logo with no content description.
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(96.dp),
        )
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
            color = AuthInk,
        )
        Text(
            text = stringResource(R.string.auth_tagline),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = AuthMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 480.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            contentColor = AuthInk,
            shadowElevation = 2.dp,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shown above whichever step is active. Its close button clears the notice in the
                // view model.
                ui.notice?.let { Notice(it, viewModel::clearNotice) }
                // Login, Register and ResetRequest use their own forms. The three challenge steps
                // share CodeForm and take the email and expiry carried by the step.
                when (val step = ui.step) {
                    AuthStep.Login -> LoginForm(ui, viewModel)
                    AuthStep.Register -> RegisterForm(ui, viewModel)
                    is AuthStep.VerifyEmail -> CodeForm(
                        ui = ui,
                        now = now,
                        title = R.string.auth_verify_email,
                        hint = R.string.auth_verify_email_hint,
                        email = step.email,
                        expiresAtMillis = step.expiresAtMillis,
                        submit = R.string.confirm,
                        viewModel = viewModel,
                        onSubmit = viewModel::submitVerifyEmail,
                        onResend = viewModel::resendEmailVerification,
                    )
                    is AuthStep.VerifyDevice -> CodeForm(
                        ui = ui,
                        now = now,
                        title = R.string.auth_verify_device,
                        hint = R.string.auth_verify_device_hint,
                        email = step.email,
                        expiresAtMillis = step.expiresAtMillis,
                        submit = R.string.auth_confirm_login,
                        viewModel = viewModel,
                        onSubmit = viewModel::submitVerifyDevice,
                        onResend = viewModel::resendDeviceCode,
                    )
                    // ResetComplete passes the delivery hint as its main hint and sets
                    // newPassword, which stops CodeForm from showing that hint a second time and
                    // adds the two new-password fields.
                    AuthStep.ResetRequest -> ResetRequestForm(ui, viewModel)
                    is AuthStep.ResetComplete -> CodeForm(
                        ui = ui,
                        now = now,
                        title = R.string.reset_password,
                        hint = R.string.auth_code_delivery_hint,
                        email = step.email,
                        expiresAtMillis = step.expiresAtMillis,
                        submit = R.string.auth_reset,
                        viewModel = viewModel,
                        onSubmit = viewModel::submitPasswordResetComplete,
                        onResend = viewModel::resendPasswordResetCode,
                        newPassword = true,
                    )
                }
            }
        }
    }
}

/**
 * On the password field, the keyboard's Done action submits just like the login button.
 */
@Composable
private fun LoginForm(ui: AuthUiState, viewModel: AuthViewModel) {
    Title(R.string.auth_welcome)
    EmailField(ui, viewModel)
    PasswordField(ui.password, viewModel::onPasswordChange, R.string.auth_password, ui, viewModel, ImeAction.Done, viewModel::submitLogin)
    ErrorText(ui.errorMessage)
    // Offered only when the error code is exactly EMAIL_NOT_VERIFIED, and disabled while a resend
    // is running.
    if (ui.errorCode == "EMAIL_NOT_VERIFIED") {
        TextButton(onClick = viewModel::resendEmailFromLoginError, enabled = !ui.resending) {
            Text(stringResource(R.string.auth_resend_email))
        }
    }
    SubmitButton(R.string.auth_login, ui.loading, viewModel::submitLogin)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The footer links are disabled while a request is loading.
        TextButton(onClick = viewModel::goResetRequest, enabled = !ui.loading, content = Labels.forgotPasswordLabel)
        // Shown only once the server has said registration is open.
        if (ui.registration == RegistrationAvailability.Enabled) {
            TextButton(onClick = viewModel::goRegister, enabled = !ui.loading, content = Labels.registerLabel)
        }
    }
}

/**
 * The first password field uses Next with no done action. Only the confirmation field's Done
 * submits the registration.
 */
@Composable
private fun RegisterForm(ui: AuthUiState, viewModel: AuthViewModel) {
    Title(R.string.auth_register)
    Hint(R.string.auth_register_hint)
    EmailField(ui, viewModel)
    PasswordField(ui.password, viewModel::onPasswordChange, R.string.auth_password, ui, viewModel, ImeAction.Next, supporting = R.string.password_hint)
    PasswordField(ui.confirmPassword, viewModel::onConfirmPasswordChange, R.string.confirm_password, ui, viewModel, ImeAction.Done, viewModel::submitRegister)
    ErrorText(ui.errorMessage)
    SubmitButton(R.string.auth_register, ui.loading, viewModel::submitRegister)
    BackToLogin(ui, viewModel)
}

/**
 * Done on the email field submits the reset request, as the button does.
 */
@Composable
private fun ResetRequestForm(ui: AuthUiState, viewModel: AuthViewModel) {
    Title(R.string.reset_password)
    Hint(R.string.auth_reset_hint)
    EmailField(ui, viewModel, ImeAction.Done, viewModel::submitPasswordResetRequest)
    ErrorText(ui.errorMessage)
    SubmitButton(R.string.auth_send_reset_code, ui.loading, viewModel::submitPasswordResetRequest)
    BackToLogin(ui, viewModel)
}

/** A step that finishes a mailed challenge: the code, its remaining time and a resend. */
@Composable
private fun CodeForm(
    ui: AuthUiState,
    now: Long,
    title: Int,
    hint: Int,
    email: String,
    expiresAtMillis: Long,
    submit: Int,
    viewModel: AuthViewModel,
    onSubmit: () -> Unit,
    onResend: () -> Unit,
    newPassword: Boolean = false,
) {
    // The email appears on its own line under the hint.
    Title(title)
    Hint(hint)
    Text(email, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, color = AuthInk)
    // Skipped for ResetComplete, which already shows this hint as its main hint.
    if (!newPassword) {
        Hint(R.string.auth_code_delivery_hint)
    }
    Hint(R.string.auth_code_validity)
    // NumberPassword brings up a digit keyboard and masks the input. When the new-password fields
    // follow, the action is Next, and the keyboard's default action moves focus on. onDone submits
    // only when the action is Done.
    OutlinedTextField(
        value = ui.code,
        onValueChange = viewModel::onCodeChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !ui.loading,
        label = Labels.codeLabel,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = if (newPassword) ImeAction.Next else ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        shape = FieldShape,
        colors = fieldColors(),
    )
    // Redrawn on each tick of now.
    Countdown(expiresAtMillis, now)
    if (newPassword) {
        // Only the confirmation field's Done submits; the new-password field moves on with Next.
        PasswordField(ui.newPassword, viewModel::onNewPasswordChange, R.string.auth_new_password, ui, viewModel, ImeAction.Next, supporting = R.string.password_hint)
        PasswordField(ui.confirmNewPassword, viewModel::onConfirmNewPasswordChange, R.string.confirm_new_password, ui, viewModel, ImeAction.Done, onSubmit)
    }
    ErrorText(ui.errorMessage)
    SubmitButton(submit, ui.loading, onSubmit)
    // The resend row and the back link come after the submit button on every code step.
    Resend(ui, now, onResend)
    BackToLogin(ui, viewModel)
}

@Composable
private fun Title(text: Int) {
    Text(
        text = stringResource(text),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = AuthInk,
    )
}

@Composable
private fun Hint(text: Int) {
    Text(stringResource(text), style = MaterialTheme.typography.bodyMedium, color = AuthMuted)
}

/**
 * Draws nothing for a null message.
 */
@Composable
private fun ErrorText(message: String?) {
    if (message != null) {
        Text(message, style = MaterialTheme.typography.bodyMedium, color = AuthError)
    }
}

/** The notice after a request or a session end, closed with its own button. */
@Composable
private fun Notice(text: String, onClose: () -> Unit) {
    // Padding is applied on the start side only, so the close button sits against the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(AuthNotice.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = AuthNotice,
        )
        // Gives the close icon the notice colour instead of the surrounding content colour.
        CompositionLocalProvider(LocalContentColor provides AuthNotice) {
            AppIconButton(AppIcons.close, stringResource(R.string.close), onClose)
        }
    }
}

/**
 * Defaults to Next with a no-op done action. Only ResetRequestForm passes Done and a submit
 * callback.
 */
@Composable
private fun EmailField(
    ui: AuthUiState,
    viewModel: AuthViewModel,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    OutlinedTextField(
        value = ui.email,
        onValueChange = viewModel::onEmailChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !ui.loading,
        label = Labels.emailLabel,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = FieldShape,
        colors = fieldColors(),
    )
}

/** A password field; every password field follows the one show/hide switch of the state. */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    ui: AuthUiState,
    viewModel: AuthViewModel,
    imeAction: ImeAction,
    onDone: () -> Unit = {},
    supporting: Int? = null,
) {
    // Every password field reads ui.passwordVisible, so each field's toggle switches all of them.
    // A null supporting id leaves the supporting slot empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !ui.loading,
        label = { Text(stringResource(label)) },
        trailingIcon = {
            TextButton(onClick = viewModel::togglePasswordVisibility) {
                Text(
                    text = stringResource(if (ui.passwordVisible) R.string.hide_password else R.string.show_password),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        supportingText = supporting?.let { { Text(stringResource(it)) } },
        visualTransformation = if (ui.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        shape = FieldShape,
        colors = fieldColors(),
    )
}

/** The main button of a step; a spinner takes its label's place while the request runs. */
@Composable
private fun SubmitButton(text: Int, loading: Boolean, onClick: () -> Unit) {
    // Disabled while loading, so a click cannot repeat a running request. The spinner replaces the
    // label, and the button keeps its 50 dp height.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = !loading,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AuthInk, contentColor = Color.White),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = AuthMuted, strokeWidth = 2.dp)
        } else {
            Text(stringResource(text), style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun BackToLogin(ui: AuthUiState, viewModel: AuthViewModel) {
    // Disabled while a request is loading.
    TextButton(
        onClick = viewModel::backToLogin,
        modifier = Modifier.fillMaxWidth(),
        enabled = !ui.loading,
        content = Labels.backToLoginLabel,
    )
}

/** The code's remaining time, e.g. "9 分 05 秒", or that it has expired. */
@Composable
private fun Countdown(expiresAtMillis: Long, now: Long) {
    // Counts seconds rounded up from now to the deadline. For example, 125 000 ms left gives 125
    // s, which shows as 2 minutes and 5 seconds. At 59 s or less, only seconds are shown. Once now
    // reaches the deadline, the result is 0 and the expired text appears in the error colour.
    val left = secondsUntil(expiresAtMillis, now)
    if (left > 0) {
        val time = if (left >= 60) {
            stringResource(R.string.countdown_minutes, (left / 60).toInt(), (left % 60).toInt())
        } else {
            stringResource(R.string.countdown_seconds, left.toInt())
        }
        Text(stringResource(R.string.code_remaining, time), style = MaterialTheme.typography.bodySmall, color = AuthMuted)
    } else {
        Text(stringResource(R.string.code_expired), style = MaterialTheme.typography.bodySmall, color = AuthError)
    }
}

/** Resend opens once the cooldown has passed and no resend is running. */
@Composable
private fun Resend(ui: AuthUiState, now: Long, onResend: () -> Unit) {
    // No cooldown counts as zero seconds to wait. For example, 30 500 ms ahead rounds up to 31 s.
    val wait = ui.resendAvailableAtMillis?.let { secondsUntil(it, now) } ?: 0
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Enabled only when the cooldown has passed and neither a resend nor a request is running.
        TextButton(onClick = onResend, enabled = wait <= 0 && !ui.resending && !ui.loading) {
            Text(stringResource(R.string.resend_code))
        }
        when {
            // While a resend is running, the spinner replaces the cooldown text. After the
            // cooldown, the row shows only the button.
            ui.resending -> CircularProgressIndicator(Modifier.size(18.dp), color = AuthMuted, strokeWidth = 2.dp)
            wait > 0 -> Text(
                text = stringResource(R.string.code_resend_cooldown, wait.toInt()),
                style = MaterialTheme.typography.bodySmall,
                color = AuthMuted,
            )
        }
    }
}

/** Whole seconds from [now] to [deadline], rounded up; 0 or less once it has passed. */
private fun secondsUntil(deadline: Long, now: Long): Long = Math.floorDiv(deadline - now + 999, 1000L)

/**
 * Dark ink when focused and a faded muted tone when unfocused; it is shared by the email, code and
 * password fields.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = AuthInk,
    focusedLabelColor = AuthInk,
    cursorColor = AuthInk,
    unfocusedBorderColor = AuthMuted.copy(alpha = 0.4f),
    unfocusedLabelColor = AuthMuted,
)

/**
 * The one corner shape used by every text field on this screen.
 */
private val FieldShape = RoundedCornerShape(12.dp)
