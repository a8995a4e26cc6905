/*
 * Looks for a newer Android release, checks its metadata, then downloads the APK and verifies it
 * before keeping it. check() builds the UpdateInfo whose url, size and SHA-256 download() later
 * enforces. validateDownloadUrl applies the same scheme, host and path rules to the first URL and
 * to every redirect hop. The download is written to a ".part" file and renamed to its final name
 * only after the size and digest match.
 */
package com.galvatia.product.android.update

import com.galvatia.product.android.BuildConfig
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.NetworkFailure
import com.galvatia.product.android.network.ProtocolFailure
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ReleaseRepository(
    private val client: ApiClient,
    private val downloadClient: OkHttpClient = client.downloads,
    private val appVersionCode: Int = BuildConfig.VERSION_CODE,
    private val allowedHost: String = "updates.example",
    private val requireHttps: Boolean = true,
) {
    /**
     * 查询更新。没有可用的新版本时返回 null。
     */
    suspend fun check(): UpdateInfo? {
        val release = client.execute { client.api.androidRelease() }
        if (!release.available) return null
        val version = release.version?.trim().orEmpty()
        // A missing versionCode becomes 0, which fails the check below with a ProtocolFailure.
        val code = release.versionCode ?: 0
        if (version.isEmpty() || code < 1) throw ProtocolFailure("android release is incomplete")
        // Equal codes are not an update, so a server code of 21 against an app code of 21 returns
        // null.
        if (code <= appVersionCode) return null
        val url = release.url?.trim().orEmpty().toHttpUrlOrNull() ?: throw UpdateException("更新地址格式不正确")
        validateDownloadUrl(url)
        val sha = release.sha256?.trim()?.lowercase().orEmpty()
        // After lowercasing, exactly 64 hex characters are required, the same form that download()
        // computes from the bytes.
        if (sha.length != 64 || sha.any { it !in "0123456789abcdef" }) throw UpdateException("更新包校验值格式不正确")
        val size = release.sizeBytes ?: 0L
        // The size must fall in 1..MAX_APK_BYTES, which is 256 MiB (268,435,456 bytes).
        if (size <= 0L || size > MAX_APK_BYTES) throw UpdateException("更新包大小不正确")
        return UpdateInfo(
            versionName = version.take(64),
            versionCode = code,
            url = url,
            sha256 = sha,
            notes = (release.notes ?: "").take(2000),
            sizeBytes = size,
        )
    }

    /**
     * 下载 APK 到 directory，校验 SHA256 后返回本地文件。
     */
    suspend fun download(
        info: UpdateInfo,
        directory: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        directory.mkdirs()
        val file = File(directory, "update-${info.versionCode}.apk")
        val partial = File(directory, "${file.name}.part")
        partial.delete()
        try {
            openFollowingRedirects(info.url).use { response ->
                if (response.code != 200) throw UpdateException("下载更新失败（${response.code}）")
                val body = response.body ?: throw UpdateException("下载更新失败")
                val advertised = body.contentLength()
                // contentLength() is -1 when unknown, so only a known length that differs is
                // rejected here. The loop below still enforces the exact size.
                if (advertised >= 0L && advertised != info.sizeBytes) throw UpdateException("更新包大小与说明不一致")
                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                partial.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked between 64 KiB chunks. The resulting
                            // exception reaches the Throwable branch, which deletes the partial
                            // file.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The limit is checked before writing, so the partial file never grows
                            // beyond the declared size.
                            if (total > info.sizeBytes || total > MAX_APK_BYTES) throw UpdateException("更新包超过允许大小")
                            out.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            onProgress(total, info.sizeBytes)
                        }
                    }
                }
                // A body that ends early is caught only here, after end of stream.
                if (total != info.sizeBytes) throw UpdateException("更新包下载不完整")
                // Each byte becomes two lowercase hex digits, with negative bytes formatted
                // unsigned, giving 64 characters to compare with check()'s value.
                val actualSha = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
                if (actualSha != info.sha256) throw UpdateException("更新包校验失败")
            }
            // An older file with the same name is removed first. If that delete fails, the update
            // is refused.
            file.takeIf { if (it.exists()) it.delete() else true } ?: throw UpdateException("无法替换旧更新包")
            if (!partial.renameTo(file)) throw UpdateException("无法保存更新包")
            file
        } catch (error: IOException) {
            partial.delete()
            throw NetworkFailure(error)
        } catch (error: Throwable) {
            partial.delete()
            throw error
        }
    }

    private fun validateDownloadUrl(url: HttpUrl) {
        if (requireHttps && !url.isHttps) throw UpdateException("更新地址必须使用 HTTPS")
        if (!url.host.equals(allowedHost, ignoreCase = true)) throw UpdateException("更新地址不在允许的下载域名")
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) throw UpdateException("更新地址格式不正确")
        // Only the path is checked, so a query string after ".apk" is allowed.
        if (!url.encodedPath.endsWith(".apk")) throw UpdateException("更新地址不是 APK")
    }

    private fun openFollowingRedirects(start: HttpUrl): Response {
        var target = start
        // There are MAX_REDIRECTS + 1 attempts, the first request plus up to three redirects. A
        // 3xx on attempt 3 throws.
        repeat(MAX_REDIRECTS + 1) { attempt ->
            val request = Request.Builder()
                .url(target)
                .header("Accept", "application/vnd.android.package-archive")
                .build()
            val response = downloadClient.newCall(request).execute()
            if (response.code !in 300..399) return response
            val location = response.header("Location")
            // The redirect response is closed before the next request so its connection is
            // released.
            response.close()
            if (location == null) throw UpdateException("更新地址跳转无效")
            if (attempt == MAX_REDIRECTS) throw UpdateException("更新地址跳转次数过多")
            // A relative Location is resolved against the current URL. Each hop is then
            // re-validated, so a redirect cannot leave the allowed host or drop HTTPS.
            target = target.resolve(location) ?: throw UpdateException("更新地址跳转无效")
            validateDownloadUrl(target)
        }
        throw UpdateException("更新地址跳转次数过多")
    }

    private companion object {
        const val MAX_APK_BYTES = 256L * 1024L * 1024L
        const val MAX_REDIRECTS = 3
    }
}
