package com.galvatia.product.android.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvatia.product.android.auth.AuthRepository
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.AndroidKeystoreSessionStore
import com.galvatia.product.android.session.InstallationIdStore
import com.galvatia.product.android.session.SessionManager
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.installAreas
import stubs.keystore.AndroidKeyStoreProvider
import java.time.Instant

/**
 * Test rule: the control-plane replacement on 127.0.0.1 (all areas' routes), the Keystore stand-in,
 * and the `tapestry.controlPlane` setting that points the app at the server. Use with
 * `@get:Rule val backend = TestBackend()` in a Robolectric test.
 */
class TestBackend : ExternalResource() {
    lateinit var server: ControlPlaneServer
        private set

    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AndroidKeyStoreProvider.install()
        server = ControlPlaneServer().also(::installAreas).start()
        System.setProperty("tapestry.controlPlane", server.baseUrl)
    }

    override fun after() {
        System.clearProperty("tapestry.controlPlane")
        server.stop()
    }

    /** A client, session manager and auth repository as the app joins them, on this context's files; [clock] is the app's. */
    inner class App(clock: () -> Instant = { Instant.now() }) {
        val apiClient = ApiClient(server.baseUrl)
        val sessionManager = SessionManager(apiClient, AndroidKeystoreSessionStore(context), InstallationIdStore(context), clock)
        val auth = AuthRepository(apiClient, sessionManager)

        /** Registers [email], verifies it with the mailed code and signs in. */
        fun signUp(email: String = "user@example.com", password: String = "secret-pass-1"): App = apply {
            runBlocking {
                val challenge = auth.register(email, password)
                auth.verifyEmail(challenge.challengeId, server.lastCode(email))
                auth.login(email, password)
            }
        }
    }
}
