/*
 * Renders a card that lets the user check for a newer release, download its package and hand it to
 * the system installer. The composable keeps all state in remembered Compose state and passes
 * setter lambdas into the private check, downloadAndInstall and install helpers. Those helpers run
 * their network work in the composition's coroutine scope and report back only through the
 * lambdas. The steps must happen in order: check fills updateInfo, downloadAndInstall needs that
 * value and stores the downloaded file, and install needs that file plus permission to install
 * from unknown sources. Errors never escape the card; they become the message text shown below the
 * button.
 */
package com.galvatia.product.android.ui.account

import android.content.Context
import android.content.res.Resources
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.BuildConfig
import com.galvatia.product.android.R
import com.galvatia.product.android.ui.userMessage
import com.galvatia.product.android.update.UpdateException
import com.galvatia.product.android.update.UpdateInfo
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Chooses one of three buttons from state: install once a file exists, check while no update is
 * known, and download otherwise. While checking or downloading is true, every enabled flag is
 * false, so two operations cannot overlap from this card.
 */
@Composable
fun UpdateCard(container: AppContainer) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // The scope belongs to this composition, so leaving the screen cancels a running check or
    // download; the helpers rethrow CancellationException so that cancellation finishes normally.
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var downloading by remember { mutableStateOf(false) }
    // Null covers both "not checked yet" and "already current"; the message text is what tells the
    // user which case applies.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var downloadedApk by remember { mutableStateOf<File?>(null) }
    // Holds a fraction from 0 to 1 while downloading. It is null when nothing is running or when
    // the server gave no total size, and null hides the percentage line.
    var progress by remember { mutableStateOf<Float?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier.size(60.dp),
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = stringResource(R.string.app_version, BuildConfig.VERSION_NAME),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // This block is shown only after a check has returned a newer release.
            updateInfo?.let { update ->
                Text(
                    text = stringResource(R.string.update_new_version, update.versionName),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (update.notes.isNotBlank()) {
                    Text(
                        text = update.notes,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    text = stringResource(
                        R.string.update_package_size,
                        formatMegabytes(update.sizeBytes),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            progress?.let {
                // The value is truncated rather than rounded, so a progress of 0.437 shows as 43
                // percent.
                Text(
                    text = stringResource(R.string.update_progress, (it * 100).toInt()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Once a package is downloaded, the button only reopens the installer for it.
            if (downloadedApk != null) {
                OutlinedButton(
                    onClick = { downloadedApk?.let { install(container, resources, { message = it }, it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !downloading,
                    content = ComposableSingletonsUpdateCardKt.installUpdateLabel,
                )
            } else if (updateInfo == null) {
                OutlinedButton(
                    onClick = {
                        check(
                            scope = scope,
                            container = container,
                            resources = resources,
                            checking = { checking = it },
                            message = { message = it },
                            updateInfo = { updateInfo = it },
                            downloadedApk = { downloadedApk = it },
                            progress = { progress = it },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !checking && !downloading,
                ) {
                    Text(resources.getString(if (checking) R.string.update_checking else R.string.update_check))
                }
            } else {
                // updateInfo is passed as a getter, so the helper reads the value current at click
                // time and not the value from an earlier recomposition.
                OutlinedButton(
                    onClick = {
                        downloadAndInstall(
                            container = container,
                            resources = resources,
                            scope = scope,
                            updateInfo = { updateInfo },
                            message = { message = it },
                            context = context,
                            downloading = { downloading = it },
                            progress = { progress = it },
                            downloadedApk = { downloadedApk = it },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !downloading && !checking,
                ) {
                    Text(
                        resources.getString(
                            if (downloading) R.string.update_downloading
                            else R.string.update_download_install,
                        ),
                    )
                }
            }
            // The spinner is shown during either operation, alongside the disabled button.
            if (checking || downloading) CircularProgressIndicator()
            message?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The install explanation stays visible whenever an update is known, including after
            // the package has been downloaded.
            if (updateInfo != null) {
                Text(
                    text = resources.getString(R.string.update_install_description),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Every result field is cleared before the query, so an update, file or progress value left from
 * an earlier attempt cannot be shown next to the new result. A null from the repository means the
 * app is current, and that case sets the "up to date" message. UpdateException supplies its own
 * message, and any other exception is turned into user text through userMessage. The finally block
 * clears checking even on cancellation, so the button never stays disabled.
 */
private fun check(
    scope: CoroutineScope,
    container: AppContainer,
    resources: Resources,
    checking: (Boolean) -> Unit,
    message: (String?) -> Unit,
    updateInfo: (UpdateInfo?) -> Unit,
    downloadedApk: (File?) -> Unit,
    progress: (Float?) -> Unit,
) {
    scope.launch {
        checking(true)
        message(null)
        updateInfo(null)
        downloadedApk(null)
        progress(null)
        try {
            val update = container.releaseRepository.check()
            updateInfo(update)
            message(if (update == null) resources.getString(R.string.update_current) else null)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: UpdateException) {
            message(exception.message)
        } catch (exception: Exception) {
            message(userMessage(exception))
        } finally {
            checking(false)
        }
    }
}

/**
 * Returns at once when no update is known. Permission is checked before any download, so no file
 * is fetched that cannot be installed. In that case the settings screen opens and the user must
 * press the button again after granting permission.
 */
private fun downloadAndInstall(
    container: AppContainer,
    resources: Resources,
    scope: CoroutineScope,
    updateInfo: () -> UpdateInfo?,
    message: (String?) -> Unit,
    context: Context,
    downloading: (Boolean) -> Unit,
    progress: (Float?) -> Unit,
    downloadedApk: (File?) -> Unit,
) {
    val update = updateInfo() ?: return
    if (!container.apkInstaller.canInstall()) {
        message(resources.getString(R.string.update_download_permission))
        container.apkInstaller.openUnknownSourcesSettings()
        return
    }
    scope.launch {
        downloading(true)
        message(null)
        progress(0f)
        try {
            // Packages go into an "updates" folder under the app's cache directory.
            val directory = File(context.cacheDir, "updates")
            // The callback maps bytes to a fraction. For example, 5,000,000 of 20,000,000 bytes
            // gives 0.25. A total of zero or less gives null, which hides the percentage, and
            // coerceIn keeps a count that runs past the total at 1.
            val apk = container.releaseRepository.download(update, directory) { current, total ->
                progress(
                    if (total > 0) (current.toFloat() / total).coerceIn(0f, 1f) else null,
                )
            }
            // The file is stored before install is attempted, so the card switches to the install
            // button even if installing then fails or needs permission.
            downloadedApk(apk)
            install(container, resources, message, apk)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: UpdateException) {
            message(exception.message)
        } catch (exception: Exception) {
            message(userMessage(exception))
        } finally {
            // Always ends the download state and hides the progress line, whether the download
            // succeeded, failed or was cancelled.
            downloading(false)
            progress(null)
        }
    }
}

/**
 * Called both right after a download and from the install button. For that reason it checks
 * permission again and only opens settings when permission is missing. Any Throwable from the
 * installer becomes a fixed failure message, so a click never crashes the card.
 */
private fun install(
    container: AppContainer,
    resources: Resources,
    message: (String?) -> Unit,
    apk: File,
) {
    if (!container.apkInstaller.canInstall()) {
        message(resources.getString(R.string.update_install_permission))
        container.apkInstaller.openUnknownSourcesSettings()
        return
    }
    try {
        container.apkInstaller.install(apk)
        message(resources.getString(R.string.update_installer_opened))
    } catch (_: Throwable) {
        message(resources.getString(R.string.update_installer_failed))
    }
}

/**
 * Uses binary megabytes, dividing by 1024 twice. Sizes of 10 MB and up are truncated to whole
 * numbers: 15,728,640 bytes gives "15 MB". Smaller sizes keep one decimal: 5,242,880 bytes gives
 * "5.0 MB", and about 9.96 rounds to "10.0 MB". Locale.US fixes the decimal separator as a point.
 */
private fun formatMegabytes(bytes: Long): String {
    val megabytes = bytes / 1024.0 / 1024.0
    return if (megabytes >= 10) {
        "${megabytes.toInt()} MB"
    } else {
        String.format(Locale.US, "%.1f MB", megabytes)
    }
}
