/*
 * Shows an account card for pairing this device for sync, running a manual sync and unpairing, all
 * through container.syncRepository. A polling loop keeps a nullable status snapshot current, and
 * that snapshot decides which texts and buttons appear: sync and unpair when paired, a QR scan
 * button otherwise. The scan, sync-now and unpair actions share one sequence: set busy, call the
 * repository, store a user-facing message, clear busy, then refresh. The refresh updates the card
 * at once instead of waiting for the next poll. While busy is true every action button is disabled
 * and a spinner shows, so the UI cannot start a second action during the first.
 */
package com.galvatia.product.android.ui.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.R
import com.galvatia.product.android.sync.PairingOutcome
import com.galvatia.product.android.sync.SyncRunStatus
import com.galvatia.product.android.sync.SyncUiStatus
import com.galvatia.product.android.ui.userMessage
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun SyncCard(container: AppContainer) {
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<SyncUiStatus?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var showDialog by remember { mutableStateOf(false) }

    // Any failure in status() is swallowed by runCatching and leaves status null. The layout
    // treats null as unpaired with no bootstrap notices, because every check compares against
    // true.
    suspend fun refresh() {
        status = runCatching { container.syncRepository.status() }.getOrNull()
    }
    // Poll the sync status every five seconds while the card is shown.
    LaunchedEffect(container) {
        // The loop ends when the effect is cancelled: when the card leaves composition or when a
        // different container restarts the effect. Both isActive and delay observe that
        // cancellation.
        while (isActive) {
            refresh()
            delay(5_000)
        }
    }
    // A null or blank scan result is ignored and touches neither busy nor message.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val payload = result.contents
        if (!payload.isNullOrBlank()) {
            scope.launch {
                busy = true
                val outcome = container.syncRepository.pairWithQr(payload)
                message = when (outcome) {
                    is PairingOutcome.Paired -> {
                        // After a successful pairing a first sync runs at once. Its result is not
                        // inspected, so the message reports only the pairing.
                        container.syncRepository.syncNow()
                        resources.getString(R.string.sync_paired)
                    }
                    is PairingOutcome.Failed -> outcome.message
                }
                busy = false
                refresh()
            }
        }
    }
    // Restricts the scanner to QR codes, keeps its orientation fixed and turns off the beep; the
    // prompt text comes from resources.
    fun scan() {
        launcher.launch(ScanOptions().apply {
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt(resources.getString(R.string.sync_scan_prompt))
            setBeepEnabled(false)
            setOrientationLocked(true)
        })
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null status, from before the first poll or after a failed one, counts as unpaired.
            val paired = status?.paired == true
            Text(
                resources.getString(if (paired) R.string.sync_connected else R.string.sync_connect),
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                resources.getString(if (paired) R.string.sync_paired_description else R.string.sync_unpaired_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // The gap notice and the bootstrap notice are checked independently, so both can show
            // at the same time.
            if (status?.needsBootstrap == true) {
                Text(
                    resources.getString(R.string.sync_gap_description),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (status?.awaitingBootstrap == true) {
                Text(
                    resources.getString(R.string.sync_bootstrap_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (paired) {
                val detail = buildString {
                    // A missing pending count is shown as 0.
                    append(resources.getString(R.string.sync_pending_count, status?.pending ?: 0))
                    val lastSyncAt = status?.lastSyncAt
                    // The stored value is an Instant's ISO text in UTC; it is shown in local time.
                    if (!lastSyncAt.isNullOrBlank()) {
                        append(" · ")
                        append(resources.getString(R.string.sync_last_time, formatTimestamp(Instant.parse(lastSyncAt))))
                    }
                }
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            busy = true
                            val result = container.syncRepository.syncNow()
                            // Because this when is used as an expression, it must cover every
                            // SyncRunStatus value. A new status therefore needs a message here
                            // before the code compiles.
                            message = when (result.status) {
                                SyncRunStatus.OK -> resources.getString(R.string.sync_complete)
                                SyncRunStatus.NOT_PAIRED -> resources.getString(R.string.sync_not_paired)
                                SyncRunStatus.OFFLINE -> resources.getString(R.string.sync_offline)
                                SyncRunStatus.NEEDS_BOOTSTRAP -> resources.getString(R.string.sync_gap)
                                SyncRunStatus.NOT_LOGGED_IN -> resources.getString(R.string.login_required)
                                SyncRunStatus.ERROR -> resources.getString(R.string.sync_failed)
                            }
                            busy = false
                            refresh()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    content = ComposableSingletonsSyncCardKt.syncNowLabel,
                )
                // Unpairing only opens the confirmation dialog; the repository is called from the
                // dialog's confirm button.
                TextButton(
                    onClick = { showDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    content = ComposableSingletonsSyncCardKt.unpairLabel,
                )
            } else {
                OutlinedButton(
                    onClick = { scan() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    content = ComposableSingletonsSyncCardKt.scanPairingCodeLabel,
                )
            }
            if (busy) CircularProgressIndicator()
            // The message stays until another action replaces it; polling never clears it.
            message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // The dialog is drawn outside the Card, so it is not limited by the card's layout.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = ComposableSingletonsSyncCardKt.unpairTitle,
            text = { Text(resources.getString(R.string.unpair_description) + resources.getString(R.string.unpair_reconnect)) },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    scope.launch {
                        // showDialog is cleared before this coroutine starts, so the dialog closes
                        // right away and cannot be confirmed a second time.
                        busy = true
                        // A key that can't be deleted throws; it is reported instead of ending the
                        // app. Once the key is gone, the local resets are best effort.
                        message = try {
                            container.syncRepository.unpair()
                            resources.getString(R.string.unpaired)
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            userMessage(exception)
                        }
                        busy = false
                        // This refresh switches the card to the unpaired layout without waiting
                        // for the five-second poll.
                        refresh()
                    }
                }, content = ComposableSingletonsSyncCardKt.unpairConfirmLabel)
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }, content = ComposableSingletonsSyncCardKt.unpairCancelLabel)
            },
        )
    }
}
