package com.galvatia.product.android.ui.account

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galvatia.product.android.R
import com.galvatia.product.android.TapestryApplication
import com.galvatia.product.android.account.AccountRepository
import com.galvatia.product.android.auth.LoginOutcome
import com.galvatia.product.android.session.LogoutReason
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.companion
import stubs.controlplane.sync
import java.io.File

/** The settings tab driven like a user, signed in through the app's own container against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule(order = 0) val host: ExternalResource = object : ExternalResource() {
        override fun before() {
            shadowOf(backend.context.packageManager)
                .addActivityIfNotPresent(ComponentName(backend.context, ComponentActivity::class.java))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    private val password = "secret-pass-1"
    private val container get() = (backend.context as TapestryApplication).container
    private val app get() = backend.context as Application

    /** Registers [email] and signs in through the app's own auth repository, then shows the screen. */
    private fun show(email: String) {
        runBlocking {
            val challenge = container.authRepository.register(email, password)
            container.authRepository.verifyEmail(challenge.challengeId, backend.server.lastCode(email))
            container.authRepository.login(email, password)
        }
        compose.setContent { AccountScreen(container, onOpenAppearance = {}, onOpenLegal = {}, onDeleteAccount = {}) }
    }

    private fun text(id: Int, vararg args: Any) = backend.context.getString(id, *args)
    private fun seen(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) {
        compose.waitForIdle()
        condition()
    }
    private fun waitFor(text: String, substring: Boolean = false) = until { seen(text, substring) }
    private fun click(label: String, index: Int = 0) =
        compose.onAllNodes(hasText(label) and hasClickAction())[index].performScrollTo().performClick()
    private fun click(label: Int) = click(text(label))
    /** A button of the open dialog (dialogs don't scroll). */
    private fun answer(label: Int) = compose.onNode(hasText(text(label)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    private fun state() = container.sessionManager.state.value

    /** The same account signed in from another installation, verified with the mailed code. */
    private fun otherDevice(email: String): TestBackend.App = backend.App().apply {
        backend.server.resendCooldownSeconds = 0
        backend.context.getSharedPreferences("installation", 0).edit().clear().commit()
        runBlocking {
            val challenge = auth.login(email, password) as LoginOutcome.NewDeviceChallenge
            auth.verifyDevice(challenge.challengeId, backend.server.lastCode(email), email)
        }
    }

    @Test
    fun todaysUsageAndRetryAfterAFailure() {
        show("usage@example.com")
        backend.server.chargeUsage(backend.server.accounts.getValue("usage@example.com"), 50_000)
        click(R.string.refresh)
        waitFor(text(R.string.usage_used_total, "5万", "20万"))
        compose.onNodeWithText("15万").assertExists()
        compose.onNodeWithText("后重置。", substring = true).assertExists()

        // With the server gone both sections fail; each has its retry.
        val port = backend.server.baseUrl.substringAfterLast(':').trimEnd('/').toInt()
        backend.server.stop()
        click(R.string.refresh)
        waitFor("网络连接失败，请检查网络后重试。")
        backend.server.start(port)
        click(text(R.string.retry), 0)
        waitFor(text(R.string.usage_used_total, "5万", "20万"))
        click(text(R.string.retry), 0)
        until { !seen(text(R.string.retry)) && seen(text(R.string.current_device)) }
    }

    @Test
    fun devicesRevokeAnotherAfterConfirming() {
        show("devices@example.com")
        val other = otherDevice("devices@example.com")
        click(R.string.refresh)
        until { compose.onAllNodes(hasText(text(R.string.revoke)) and hasClickAction()).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText(text(R.string.current_device)).assertExists()
        // This device is left through logout, not revoked from the list.
        click(text(R.string.revoke), 0)
        waitFor("当前设备请使用「退出登录」。")
        click(text(R.string.revoke), 1)
        waitFor(text(R.string.device_revoke_title))
        answer(R.string.cancel)
        until { !seen(text(R.string.device_revoke_title)) }
        click(text(R.string.revoke), 1)
        answer(R.string.confirm)
        waitFor(text(R.string.device_revoked))
        assertTrue(backend.server.sessions.values.single { it.device.deviceId == other.sessionManager.identity!!.deviceId }.revoked)
    }

    @Test
    fun aDeviceGoneMeanwhileReloadsAndThisDeviceRevokedElsewhereSignsOut() {
        show("gone@example.com")
        val other = otherDevice("gone@example.com")
        val otherId = other.sessionManager.identity!!.deviceId
        click(R.string.refresh)
        until { compose.onAllNodes(hasText(text(R.string.revoke)) and hasClickAction()).fetchSemanticsNodes().size == 2 }
        click(text(R.string.revoke), 1)
        runBlocking { container.accountRepository.revoke(otherId) }
        answer(R.string.confirm)
        // DEVICE_NOT_FOUND: the message, and the list reloaded without the device's button.
        waitFor(text(R.string.device_revoked))
        assertTrue(seen("设备", substring = true))

        val third = otherDevice("gone@example.com")
        runBlocking { AccountRepository(third.apiClient, third.sessionManager).revoke(container.sessionManager.identity!!.deviceId) }
        click(R.string.refresh)
        until { state() is SessionState.LoggedOut }
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), state())
    }

    @Test
    fun logoutAndLogoutEverywhereAfterConfirming() {
        show("logout@example.com")
        waitFor(text(R.string.current_device))
        click(R.string.logout)
        waitFor(text(R.string.logout_body))
        answer(R.string.confirm)
        until { state() == SessionState.LoggedOut(LogoutReason.USER) }

        runBlocking { container.authRepository.login("logout@example.com", password) }
        val other = otherDevice("logout@example.com")
        waitFor(text(R.string.current_device))
        click(R.string.logout_all)
        waitFor(text(R.string.logout_all_body))
        answer(R.string.confirm)
        until { state() == SessionState.LoggedOut(LogoutReason.USER) }
        assertTrue(backend.server.sessions.values.filter { it.account.email == "logout@example.com" }.all { it.revoked })
        assertTrue(other.sessionManager.identity != null)
    }

    @Test
    fun proactiveMessagesSwitchAndNotificationPermission() {
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        show("proactive@example.com")
        val userId = backend.server.accounts.getValue("proactive@example.com").userId
        waitFor(text(R.string.proactive_policy_off))
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor(text(R.string.proactive_policy_on))
        assertTrue(backend.server.companion.policy(userId).enabled)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor(text(R.string.proactive_policy_off))
        assertTrue(!backend.server.companion.policy(userId).enabled)

        // Notifications off and no permission: the permission is asked; granted, it shows on.
        waitFor(text(R.string.proactive_notifications_off))
        click(R.string.open_settings)
        val activity = shadowOf(compose.activity)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, activity.lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(true)
        compose.activity.onRequestPermissionsResult(
            activity.lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        waitFor(text(R.string.proactive_notifications_on))
        // With the permission held, the app's notification settings open.
        click(R.string.open_settings)
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(backend.context.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    /** Answers the scanner the card started with [contents] as zxing's SCAN_RESULT. */
    private fun scan(contents: String) {
        click(R.string.scan_pairing_code)
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
    }

    @Test
    fun syncPairByQrSyncNowAndUnpair() {
        show("sync@example.com")
        val desktop = backend.server.sync.desktop(backend.server.accounts.getValue("sync@example.com"))
        waitFor(text(R.string.sync_connect))
        scan("not a pairing code")
        waitFor("配对", substring = true)
        scan(desktop.pairingQr())
        waitFor(text(R.string.sync_paired))
        waitFor(text(R.string.sync_connected))
        waitFor(text(R.string.sync_pending_count, 0), substring = true)
        waitFor(text(R.string.sync_last_time, ""), substring = true)
        click(R.string.sync_now)
        waitFor(text(R.string.sync_complete))

        // A key file that can't be deleted: the failure is told, the app goes on.
        val key = File(backend.context.filesDir, "sync/sync-key-v1.bin")
        key.delete()
        File(key, "held").apply { parentFile!!.mkdirs() }.writeText("x")
        click(R.string.unpair)
        answer(R.string.unpair_confirm)
        waitFor("操作失败，请稍后重试。")
        key.deleteRecursively()
        scan(desktop.pairingQr())
        waitFor(text(R.string.sync_connected))

        click(R.string.unpair)
        waitFor(text(R.string.unpair_description), substring = true)
        answer(R.string.unpair_confirm)
        waitFor(text(R.string.unpaired))
        waitFor(text(R.string.sync_connect))
    }

    @Test
    fun updateCheckDownloadAndInstall() {
        val bytes = ByteArray(120_000) { (it % 251).toByte() }
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, bytes, notes = "修复若干问题")
        show("update@example.com")
        val packages = shadowOf(backend.context.packageManager)
        packages.setCanRequestPackageInstalls(false)
        click(R.string.update_check)
        waitFor(text(R.string.update_new_version, "0.3.0"))
        compose.onNodeWithText("修复若干问题").assertExists()
        // Without the permission, the unknown-sources setting opens first.
        click(R.string.update_download_install)
        waitFor(text(R.string.update_download_permission))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // A package whose SHA-256 differs from the announced one is refused.
        packages.setCanRequestPackageInstalls(true)
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, bytes.reversedArray())
        click(R.string.update_download_install)
        waitFor("更新包校验失败")
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, bytes)
        click(R.string.update_download_install)
        waitFor(text(R.string.update_installer_opened))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        val apk = File(backend.context.cacheDir, "updates/update-22.apk")
        assertTrue(apk.readBytes().contentEquals(bytes))
        compose.onNodeWithText(text(R.string.install_update)).assertExists()
    }
}
