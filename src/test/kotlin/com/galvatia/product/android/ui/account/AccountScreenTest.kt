/*
 * Drives MainActivity's settings tab the way a user would. Each test signs a fresh account up
 * through the sign-in screen, accepts the legal documents, then clicks, types and waits for
 * visible text while the class-wide TestBackend server answers the app. The server keeps its
 * accounts, sessions and mailed codes across tests, so every test uses its own email. The helpers
 * wrap AppDriver: click scrolls only where needed, answer presses dialog buttons, otherDevice adds
 * a session from a second installation, and offline stops the server for a block. Assertions check
 * the screen, the app's session state and the server's records: revoked sessions, the companion
 * policy, a deleted account.
 */
package com.galvatia.product.android.ui.account

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galvatia.product.android.MainActivity
import com.galvatia.product.android.R
import com.galvatia.product.android.account.AccountRepository
import com.galvatia.product.android.auth.LoginOutcome
import com.galvatia.product.android.session.LogoutReason
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.testing.AppDriver
import com.galvatia.product.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.companion
import stubs.controlplane.sync
import java.io.File

/** The settings tab from MainActivity, signed in against the control-plane stand-in, driven like a user. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    companion object {
        /**
         * As a ClassRule, one server, one Keystore provider and one control-plane property serve
         * every test in the class. Accounts created by one test are still there in the next.
         */
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    /**
     * Launches a new MainActivity for each test, on top of the shared backend.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)
    /**
     * A getter, so each use reads the container of the application that is running at that moment.
     */
    private val container get() = app.app.container
    private val password = "secret-pass-1"

    /**
     * Formats a string resource with [args], so assertions compare against the same text the
     * screen renders.
     */
    private fun text(id: Int, vararg args: Any) = app.text(id, *args)
    /**
     * Polls until [text] is on screen; with [substring] a fragment is enough, for messages that
     * also carry a time or an amount.
     */
    private fun waitFor(text: String, substring: Boolean = false) = app.until { app.seen(text, substring) }
    private fun click(label: String, index: Int = 0) {
        // [index] picks one of several buttons with the same label, such as the two retry buttons
        // shown when both sections fail.
        val button = compose.onAllNodes(hasText(label) and hasClickAction())[index]
        // Screens that don't scroll (a legal document's retry) are clicked where they are.
        if (compose.onAllNodes(hasText(label) and hasClickAction() and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            // The scroll runs only when some button with this label sits under a scrollable
            // ancestor; otherwise the click goes straight to the node.
            button.performScrollTo()
        }
        button.performClick()
    }
    private fun click(label: Int) = click(text(label))
    /** A button of the open dialog (dialogs don't scroll). */
    private fun answer(label: Int) = compose.onNode(hasText(text(label)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * One revoke button per listed device, so 2 means this installation and one other are both
     * shown.
     */
    private fun revokeButtons() = compose.onAllNodes(hasText(text(R.string.revoke)) and hasClickAction()).fetchSemanticsNodes().size
    /**
     * The session manager's current value, compared against SessionState.LoggedOut with a reason
     * after a logout or a revocation.
     */
    private fun state() = container.sessionManager.state.value

    /** Signs [email] up and in through the sign-in screen, accepts the legal documents and opens the settings tab. */
    private fun open(email: String) {
        // The shared password also lets signInAgain and otherDevice log the same account in later.
        app.signIn(email, password)
        app.waitFor(text(R.string.legal_accept))
        app.click(R.string.legal_accept)
        openSettings()
    }

    /**
     * The characters tab label shows that the main screen has replaced the sign-in screens before
     * the settings tab is clicked.
     */
    private fun openSettings() {
        app.until { app.seen(text(R.string.nav_characters)) }
        compose.onNode(hasText(text(R.string.nav_settings)) and hasClickAction()).performClick()
        waitFor(text(R.string.today_usage))
        // The first loads lengthen the page: the buttons below them are clicked once they have settled.
        app.until { listOf(R.string.usage_loading, R.string.devices_loading, R.string.proactive_policy_loading).none { app.seen(text(it)) } }
    }

    private fun signInAgain(email: String) {
        // After a logout the welcome screen returns. The email field is cleared first so the typed
        // address is not appended to text already in it.
        waitFor(text(R.string.auth_welcome))
        compose.onNodeWithText(text(R.string.auth_email)).performTextClearance()
        app.type(R.string.auth_email, email)
        app.type(R.string.auth_password, password)
        app.click(R.string.auth_login)
        openSettings()
    }

    /** The same account signed in from another installation (verified with the mailed code); the app keeps its own. */
    private fun otherDevice(email: String): TestBackend.App {
        // The "installation" preferences hold installation_id. They are cleared so the second App
        // does not start with this installation's id, and the saved value is written back
        // afterwards so the running app keeps its own.
        val installation = backend.context.getSharedPreferences("installation", 0)
        val own = installation.getString("installation_id", null)
        installation.edit().clear().commit()
        // A zero cooldown lets this email be mailed another code at once. The device-gone test
        // calls this helper twice for one account.
        backend.server.resendCooldownSeconds = 0
        return backend.App().apply {
            runBlocking {
                // The cast fails the test unless logging in from the new installation returns a
                // new-device challenge.
                val challenge = auth.login(email, password) as LoginOutcome.NewDeviceChallenge
                // lastCode reads the latest code the server mailed to [email], which verifies the
                // challenge.
                auth.verifyDevice(challenge.challengeId, backend.server.lastCode(email), email)
            }
            installation.edit().putString("installation_id", own).commit()
        }
    }

    /** Stops the control plane for [block], then starts it again on its port. */
    private fun offline(block: () -> Unit) {
        val port = backend.server.baseUrl.substringAfterLast(':').trimEnd('/').toInt()
        backend.server.stop()
        try {
            block()
        } finally {
            // Restarting in finally keeps the server up for the later tests even when [block]
            // fails. Using the same port keeps the base URL and the control-plane property valid.
            backend.server.start(port)
        }
    }

    @Test
    fun todaysUsageAndRetryAfterAFailure() {
        open("usage@example.com")
        // The first load shows before the charge: a refresh must not race it.
        waitFor(text(R.string.usage_used_total, "0", "20万"))
        // Charging 50,000 against the 200,000 total is expected to show 5万 used of 20万, with 15万
        // left, since 万 counts ten-thousands.
        backend.server.chargeUsage(backend.server.accounts.getValue("usage@example.com"), 50_000)
        click(R.string.refresh)
        waitFor(text(R.string.usage_used_total, "5万", "20万"))
        // Also checks the remaining amount and a fragment of the reset-time line.
        assertTrue(app.seen("15万") && app.seen("后重置。", substring = true))

        // With the server gone both sections fail, each with its retry.
        offline {
            // With the server stopped, the refresh fails for both the usage and the devices
            // sections.
            click(R.string.refresh)
            waitFor("网络连接失败，请检查网络后重试。")
        }
        // Once the server is back, the first retry reloads usage. That leaves one retry, which
        // reloads the devices list.
        click(text(R.string.retry), 0)
        waitFor(text(R.string.usage_used_total, "5万", "20万"))
        click(text(R.string.retry), 0)
        // Done when no retry button remains and the devices list marks this device as current.
        app.until { !app.seen(text(R.string.retry)) && app.seen(text(R.string.current_device)) }
    }

    @Test
    fun devicesRevokeAnotherAfterConfirming() {
        open("devices@example.com")
        val other = otherDevice("devices@example.com")
        // The list was loaded before the second installation signed in, so a refresh is needed
        // before it shows two devices.
        click(R.string.refresh)
        app.until { revokeButtons() == 2 }
        compose.onNodeWithText(text(R.string.current_device)).assertExists()
        // This device is left through logout, not revoked from the list.
        click(text(R.string.revoke), 0)
        waitFor("当前设备请使用「退出登录」。")
        // Index 1 is the other installation's revoke button, which opens the confirmation dialog.
        click(text(R.string.revoke), 1)
        waitFor(text(R.string.revoke_confirm_body))
        // Cancelling closes the dialog and revokes nothing. The same button is then pressed again
        // and confirmed.
        answer(R.string.cancel)
        app.until { !app.seen(text(R.string.revoke_confirm_body)) }
        click(text(R.string.revoke), 1)
        answer(R.string.confirm)
        waitFor(text(R.string.device_revoked))
        // single() fails unless exactly one server session belongs to the other installation's
        // device, and that session must be revoked.
        assertTrue(backend.server.sessions.values.single { it.device.deviceId == other.sessionManager.identity!!.deviceId }.revoked)
    }

    @Test
    fun aDeviceGoneMeanwhileReloadsAndThisDeviceRevokedElsewhereSignsOut() {
        open("gone@example.com")
        val otherId = otherDevice("gone@example.com").sessionManager.identity!!.deviceId
        click(R.string.refresh)
        app.until { revokeButtons() == 2 }
        // The dialog opens first. The device is then revoked through the app's repository, outside
        // the UI, so confirming reaches a device the server no longer has.
        click(text(R.string.revoke), 1)
        runBlocking { container.accountRepository.revoke(otherId) }
        answer(R.string.confirm)
        // DEVICE_NOT_FOUND: the list is reloaded and shows the device revoked.
        waitFor(text(R.string.device_revoked))
        // Only this device's revoke button is left.
        assertEquals(1, revokeButtons())

        val third = otherDevice("gone@example.com")
        // A third installation revokes this device. The refresh that follows makes the app request
        // again, and that request ends its session with REMOTE_REVOKED.
        runBlocking { AccountRepository(third.apiClient, third.sessionManager).revoke(container.sessionManager.identity!!.deviceId) }
        click(R.string.refresh)
        waitFor(text(R.string.auth_welcome))
        assertEquals(SessionState.LoggedOut(LogoutReason.REMOTE_REVOKED), state())
    }

    @Test
    fun logoutAndLogoutEverywhereAfterConfirming() {
        val email = "logout@example.com"
        open(email)
        click(R.string.logout)
        waitFor(text(R.string.logout_body))
        answer(R.string.confirm)
        waitFor(text(R.string.auth_welcome))
        // A logout confirmed by the user records the USER reason.
        assertEquals(SessionState.LoggedOut(LogoutReason.USER), state())

        signInAgain(email)
        // Adds a second session, so logging out everywhere must revoke more than this device's
        // session.
        otherDevice(email)
        click(R.string.logout_all)
        waitFor(text(R.string.logout_all_body))
        answer(R.string.confirm)
        waitFor(text(R.string.auth_welcome))
        // Every server session of the email must be revoked, including those from earlier sign-ins
        // in this test.
        assertTrue(backend.server.sessions.values.filter { it.account.email == email }.all { it.revoked })
    }

    @Test
    fun proactiveMessagesSwitchAndNotificationPermission() {
        // Notifications are disabled before the screen opens, so the notification card starts in
        // its off state.
        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        open("proactive@example.com")
        val userId = backend.server.accounts.getValue("proactive@example.com").userId
        // Matches the switch by its content description, because the switch itself carries no text
        // label.
        val switch = isToggleable() and hasContentDescription(text(R.string.proactive_enabled))
        waitFor(text(R.string.proactive_policy_off))
        // Each toggle must reach the server: the companion policy for the user flips to enabled,
        // then back.
        compose.onNode(switch).performScrollTo().performClick()
        waitFor(text(R.string.proactive_policy_on))
        assertTrue(backend.server.companion.policy(userId).enabled)
        compose.onNode(switch).performScrollTo().performClick()
        waitFor(text(R.string.proactive_policy_off))
        assertFalse(backend.server.companion.policy(userId).enabled)

        // Notifications off and no permission: the permission is asked, and refused.
        waitFor(text(R.string.proactive_notifications_off))
        // With notifications off and no permission granted, the button asks for POST_NOTIFICATIONS
        // instead of opening settings.
        click(R.string.open_settings)
        val activity = shadowOf(compose.activity)
        val request = activity.lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // Delivers the denial to the activity on the UI thread, as the system would.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor(text(R.string.proactive_notifications_denied))
        // Allowed since: the app's notification settings open, and the state follows.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(true)
        click(R.string.open_settings)
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(backend.context.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        waitFor(text(R.string.proactive_notifications_on))
    }

    /** Answers the scanner the sync card started with [contents] as zxing's SCAN_RESULT. */
    private fun scan(contents: String) {
        // The click starts the scanner activity for a result. waitForIdle lets that start be
        // recorded before the shadow is read.
        click(R.string.scan_pairing_code)
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // Returns RESULT_OK with [contents] in the SCAN_RESULT extra to the request the sync card
        // made.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents)) }
    }

    @Test
    fun syncPairByQrSyncNowAndUnpair() {
        open("sync@example.com")
        // A desktop sync peer registered to this account on the server; pairingQr gives the
        // content a valid code would carry.
        val desktop = backend.server.sync.desktop(backend.server.accounts.getValue("sync@example.com"))
        waitFor(text(R.string.sync_connect))
        // Content that is not a pairing code is rejected with a message and no pairing.
        scan("not a pairing code")
        waitFor("这不是有效的配对二维码")
        scan(desktop.pairingQr())
        waitFor(text(R.string.sync_paired))
        waitFor(text(R.string.sync_connected))
        waitFor(text(R.string.sync_pending_count, 0), substring = true)
        // Formatting with an empty argument leaves only the fixed part of the line, which matches
        // whatever time is shown.
        waitFor(text(R.string.sync_last_time, ""), substring = true)
        click(R.string.sync_now)
        waitFor(text(R.string.sync_complete))

        // A key file that can't be deleted: the failure is told and the app goes on.
        val key = File(app.app.filesDir, "sync/sync-key-v1.bin")
        // The key file is replaced by a directory holding a file. File.delete returns false on a
        // non-empty directory, so removing the key during unpair fails.
        key.delete()
        File(key, "held").apply { parentFile!!.mkdirs() }.writeText("x")
        click(R.string.unpair)
        answer(R.string.unpair_confirm)
        waitFor("操作失败，请稍后重试。")
        // With the directory gone, pairing again can write the key, and the final unpair succeeds.
        key.deleteRecursively()
        scan(desktop.pairingQr())
        waitFor(text(R.string.sync_connected))

        click(R.string.unpair)
        waitFor(text(R.string.unpair_description), substring = true)
        answer(R.string.unpair_confirm)
        waitFor(text(R.string.unpaired))
        waitFor(text(R.string.sync_connect))
    }

    /** FileProvider keeps each authority's roots for the whole run, and each test has its own cache directory. */
    @Before @After
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @Test
    fun updateCheckDownloadAndInstall() {
        // A 120,000-byte package; its reversed copy differs from it and serves as the bad package
        // below.
        val bytes = ByteArray(120_000) { (it % 251).toByte() }
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, bytes, notes = "修复若干问题")
        open("update@example.com")
        val packages = shadowOf(backend.context.packageManager)
        // Starting without install permission forces the unknown-sources step first.
        packages.setCanRequestPackageInstalls(false)
        click(R.string.update_check)
        waitFor(text(R.string.update_new_version, "0.3.0"))
        assertTrue(app.seen("修复若干问题"))
        // Without the permission, the unknown-sources setting opens first.
        click(R.string.update_download_install)
        waitFor(text(R.string.update_download_permission))
        // Only the settings screen opens here; nothing is downloaded until the permission is
        // granted.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.app).nextStartedActivity.action)

        // A package whose SHA-256 differs from the announced one is refused.
        packages.setCanRequestPackageInstalls(true)
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, bytes.reversedArray())
        click(R.string.update_download_install)
        waitFor("更新包校验失败")
        // The matching release is restored, so the next download passes the check.
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, bytes)
        click(R.string.update_download_install)
        waitFor(text(R.string.update_installer_opened))
        val installer = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer receives a FileProvider URI under the updates path. The file name carries
        // the version code, 22.
        assertEquals("content://com.galvatia.product.android.fileprovider/updates/update-22.apk", installer.dataString)
        // Exactly these two flags: read access to the URI, and a new task because the intent is
        // started from the application.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, installer.flags)
        // The downloaded file in the cache must be byte-for-byte the served package.
        assertTrue(File(app.app.cacheDir, "updates/update-22.apk").readBytes().contentEquals(bytes))
        assertTrue(app.seen(text(R.string.install_update)))
    }

    @Test
    fun legalDocumentsWithRetry() {
        open("legal@example.com")
        click(R.string.privacy)
        waitFor("我们只保存提供服务所需的数据", substring = true)
        // Back returns from the document to the settings page, shown by the usage heading.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(text(R.string.today_usage))
        offline {
            click(R.string.terms)
            // Opening a document while the server is stopped shows the read error together with a
            // retry.
            waitFor(text(R.string.read_network_error))
        }
        click(R.string.retry)
        waitFor("使用本服务即表示你同意", substring = true)
    }

    @Test
    fun deleteTheAccountWipesLocalDataAndReturnsToSignIn() {
        val email = "delete@example.com"
        open(email)
        // The user id names the per-account directories created below and checked after deletion.
        val userId = container.sessionManager.identity!!.userId
        val files = app.app.filesDir
        val voice = File(app.app.noBackupFilesDir, "tts/$userId/c1/m1/v/0.mp3").apply { parentFile!!.mkdirs(); writeText("mp3") }
        val image = File(app.app.cacheDir, "images/photo.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }
        runBlocking {
            // Opening the chat database creates the account's local-core directory, and pairing
            // writes the sync key; both are checked just below.
            container.chatDatabaseProvider.open(userId)
            container.syncRepository.pairWithQr(backend.server.sync.desktop(backend.server.accounts.getValue(email)).pairingQr())
        }
        assertTrue(File(files, "accounts/$userId/local-core").exists() && File(files, "sync/sync-key-v1.bin").exists())

        click(R.string.delete_account)
        app.click(R.string.delete_account_send_code)
        waitFor(text(R.string.six_digit_code))
        val code = backend.server.lastCode(email)
        // Any six digits other than the mailed code: 000000, or 111111 when the real code happens
        // to be 000000.
        app.type(R.string.six_digit_code, if (code == "000000") "111111" else "000000")
        app.click(R.string.delete_account_confirm_code)
        // The code is submitted, then the final confirmation dialog is answered; the server
        // rejects the wrong code only at this point.
        answer(R.string.delete_account_confirm)
        waitFor("验证码无效或已过期。")
        compose.onNodeWithText(text(R.string.six_digit_code)).performTextClearance()
        app.type(R.string.six_digit_code, code)
        app.click(R.string.delete_account_confirm_code)
        answer(R.string.delete_account_confirm)

        waitFor(text(R.string.auth_welcome))
        // The cached images go last, after the store.
        app.until { !File(files, "accounts/$userId/local-core").exists() && !image.exists() }
        assertTrue(backend.server.accounts.getValue(email).deleted)
        assertEquals(SessionState.LoggedOut(LogoutReason.USER), state())
        assertFalse(voice.exists() || image.exists())
        // The sync key and the stored session file must be removed along with the account's data.
        assertFalse(File(files, "sync/sync-key-v1.bin").exists() || File(files, "session/session-v1.bin").exists())
    }
}
