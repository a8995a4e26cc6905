/*
 * Bundles the notification-permission launcher, the granted-flag state and a context into a
 * no-argument callback that passes all three to openNotificationSettings.
 */
package com.galvatia.product.android.ui.account

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AccountScreenOpenNotificationSettings(
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val notificationsGranted: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openNotificationSettings(notificationPermission, notificationsGranted, context)
    }
}
