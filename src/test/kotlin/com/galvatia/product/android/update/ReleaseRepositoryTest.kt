/*
 * Checks ReleaseRepository's update check and download against the TestBackend server. publish
 * sets the release for version code 22 and can turn its download path into a 302 redirect,
 * releases builds the repository over the app's API client bound to its host and scheme, and
 * failure returns the UpdateException message a call ends with. The tests follow a same-host
 * redirect and see refusals for a package unlike its description, a foreign host and a redirect
 * loop.
 */
package com.galvatia.product.android.update

import android.app.Application
import com.galvatia.product.android.testing.TestBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.controlplane.ControlPlaneServer

/** ReleaseRepository against the control-plane stand-in: the download's redirects and its refusals (AccountScreenTest checks, downloads and installs). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReleaseRepositoryTest {
    /**
     * A method rule, so each test gets its own server and cache.
     */
    @get:Rule val backend = TestBackend()

    /**
     * Fixed content, so each run compares the same bytes.
     */
    private val bytes = ByteArray(150_000) { (it * 31 + it / 7).toByte() }
    /**
     * Downloads land here; after refused downloads it must hold no files.
     */
    private val directory get() = File(backend.context.cacheDir, "updates")

    /** Built as AppContainer builds it when `tapestry.controlPlane` is set. */
    private fun releases() = backend.App().apiClient.let {
        ReleaseRepository(it, allowedHost = it.base.host, requireHttps = it.base.isHttps)
    }

    /** Publishes version code 22, its descriptor pointing at [path], which redirects to [location]. */
    private fun publish(path: String = "downloads/update-22.apk", location: String? = null, data: ByteArray = bytes) {
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, data, "修复若干问题", backend.server.baseUrl + path)
        // With [location], a GET on the path answers 302 carrying that Location and an empty body.
        if (location != null) backend.server.route("GET", "/$path") { call ->
            call.exchange.responseHeaders.set("Location", location)
            call.bytes(302, "text/plain", ByteArray(0))
        }
    }

    private fun failure(block: suspend () -> Unit): String? =
        runBlocking { runCatching { block() }.exceptionOrNull() as UpdateException }.message

    @Test
    fun aRedirectOnTheAllowedHostIsFollowed() = runBlocking {
        // A relative Location, so the redirect stays on the allowed host.
        publish("r/latest.apk", location = "/downloads/update-22.apk")
        val apk = releases().download(releases().check()!!, directory)
        assertArrayEquals(bytes, apk.readBytes())
    }

    @Test
    fun releaseAndDownloadChecks() = runBlocking {
        assertNull("nothing published", releases().check())
        // Version code 21 is treated as the installed version.
        backend.server.release = ControlPlaneServer.Release("0.2.19", 21, bytes)
        assertNull("the installed version is no update", releases().check())

        // The served package differs from the one described: same size, other bytes; other size.
        publish()
        // Kept from the true release; the later publishes change what is served, not this
        // description.
        val info = releases().check()!!
        // Same size, first byte raised by one.
        publish(data = bytes.copyOf().also { it[0] = (it[0] + 1).toByte() })
        assertEquals("更新包校验失败", failure { releases().download(info, directory) })
        // One byte appended.
        publish(data = bytes + 1)
        assertEquals("更新包大小与说明不一致", failure { releases().download(info, directory) })
        // No partial file survives a refused download.
        assertEquals(emptyList<String>(), directory.list()!!.toList())

        // Every hop must stay on the allowed host, and only three redirects are followed.
        val away = backend.server.baseUrl.replace("127.0.0.1", "localhost") + "downloads/update-22.apk"
        publish("r/away.apk", location = away)
        assertEquals("更新地址不在允许的下载域名", failure { releases().download(releases().check()!!, directory) })
        // The path redirects to itself, so the redirect limit is reached.
        publish("r/loop.apk", location = "/r/loop.apk")
        assertEquals("更新地址跳转次数过多", failure { releases().download(releases().check()!!, directory) })
        // Here the descriptor itself points off-host, so check refuses it.
        backend.server.release = ControlPlaneServer.Release("0.3.0", 22, bytes, url = away)
        assertEquals("更新地址不在允许的下载域名", failure { releases().check() })
    }
}
