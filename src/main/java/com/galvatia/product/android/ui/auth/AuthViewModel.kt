/*
 * Maps the reason a session ended to a notice for the login screen. USER and NONE give null, so no
 * notice appears.
 */
package com.galvatia.product.android.ui.auth

import com.galvatia.product.android.session.LogoutReason

internal fun logoutNotice(reason: LogoutReason): String? = when (reason) {
    LogoutReason.USER, LogoutReason.NONE -> null
    LogoutReason.SESSION_EXPIRED -> "登录已过期，请重新登录。"
    LogoutReason.REMOTE_REVOKED -> "登录已失效，请重新登录。"
    LogoutReason.PASSWORD_RESET -> "密码已重置，请使用新密码登录。"
    LogoutReason.STORAGE_ERROR -> "本机登录状态已损坏，请重新登录。"
}
