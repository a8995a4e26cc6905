/*
 * Presents the signed-in account's usage, device list and logout actions as one StateFlow of
 * AccountUiState. An init collector follows SessionManager's state: it reloads both sections when
 * the session identity changes and resets everything on logout or storage loss. Destructive
 * actions take two steps. A request call stores a ConfirmAction in the state, and confirm() takes
 * and clears it before running revoke, logoutCurrent or logoutAll. Every load and action runs in
 * viewModelScope and writes its outcome through _ui.update, rethrowing CancellationException so
 * scope cancellation still ends the coroutine.
 */
package com.galvatia.product.android.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvatia.product.android.account.AccountRepository
import com.galvatia.product.android.account.Device
import com.galvatia.product.android.account.UsageToday
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.session.SessionIdentity
import com.galvatia.product.android.session.SessionManager
import com.galvatia.product.android.session.SessionState
import com.galvatia.product.android.ui.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountViewModel(
    private val accountRepository: AccountRepository,
    private val sessionManager: SessionManager,
    initialIdentity: SessionIdentity?,
    initialOffline: Boolean,
    private val notify: (String) -> Unit
) : ViewModel() {

    /**
     * Both sections stay null until the first Active emission marks them Loading.
     */
    private val _ui = MutableStateFlow(
        AccountUiState(
            identity = initialIdentity,
            offline = initialOffline,
            usage = null,
            devices = null,
            pendingRevokeId = null,
            busy = false,
            confirm = null,
            message = null
        )
    )
    val ui: StateFlow<AccountUiState> = _ui.asStateFlow()

    /**
     * Set once an Active session has started a load and cleared on logout or storage loss. If the
     * first Active identity equals initialIdentity, changed is false, but loaded is still false,
     * so refresh runs once anyway.
     */
    private var loaded = false

    init {
        viewModelScope.launch {
            sessionManager.state.collect { s ->
                when (s) {
                    is SessionState.Active -> {
                        // 会话身份（用户、设备、会话任一）变化时重新加载各分区。
                        val changed = _ui.value.identity?.let {
                            it.userId != s.identity.userId ||
                                it.deviceId != s.identity.deviceId ||
                                it.sessionId != s.identity.sessionId
                        } ?: true
                        // When the identity is unchanged, each section keeps its previous Loaded
                        // or Failed result instead of flashing Loading.
                        _ui.update {
                            it.copy(
                                identity = s.identity,
                                offline = s.offline,
                                usage = if (changed) SectionState.Loading else it.usage,
                                devices = if (changed) SectionState.Loading else it.devices
                            )
                        }
                        if (!loaded || changed) {
                            loaded = true
                            refresh()
                        }
                    }
                    is SessionState.LoggedOut,
                    is SessionState.StorageUnavailable -> {
                        loaded = false
                        // The positional arguments follow the field order: identity, offline,
                        // usage, devices, pendingRevokeId, busy, confirm, message. So every field
                        // returns to empty, including any open confirmation.
                        _ui.value = AccountUiState(null, false, null, null, null, false, null, null)
                    }
                    // Restoring leaves the current state untouched until a final state arrives.
                    SessionState.Restoring -> Unit
                }
            }
        }
    }

    /**
     * Each call launches its own coroutine, so the two sections can finish in either order.
     */
    fun refresh() { loadUsage(); loadDevices() }

    fun retryUsage() { loadUsage() }
    fun retryDevices() { loadDevices() }

    fun requestRevoke(device: Device) {
        // Revoking the device this session runs on is refused with a fixed message, and no
        // confirmation is stored.
        if (device.deviceId == _ui.value.identity?.deviceId) {
            _ui.update { it.copy(message = "\u5f53\u524d\u8bbe\u5907\u8bf7\u4f7f\u7528\u300c\u9000\u51fa\u767b\u5f55\u300d\u3002") }
            return
        }
        _ui.update { it.copy(confirm = ConfirmAction.Revoke(device)) }
    }

    fun requestLogout() {
        _ui.update { it.copy(confirm = ConfirmAction.Logout) }
    }

    fun requestLogoutAll() {
        _ui.update { it.copy(confirm = ConfirmAction.LogoutAll) }
    }

    fun dismissConfirm() {
        _ui.update { it.copy(confirm = null) }
    }

    fun confirm() {
        // The confirmation is cleared before the action starts, so a repeated confirm() finds null
        // and does nothing.
        val action = _ui.value.confirm ?: return
        _ui.update { it.copy(confirm = null) }
        when (action) {
            is ConfirmAction.Revoke -> revoke(action.device)
            ConfirmAction.Logout -> logoutCurrent()
            ConfirmAction.LogoutAll -> logoutAll()
        }
    }

    fun clearMessage() {
        _ui.update { it.copy(message = null) }
    }

    // ----- 加载 -----

    private fun loadUsage() {
        // Exceptions other than cancellation become a Failed section holding userMessage text, so
        // a load failure never escapes the coroutine.
        viewModelScope.launch {
            _ui.update { it.copy(usage = SectionState.Loading) }
            val result: SectionState<UsageToday> = try {
                SectionState.Loaded(accountRepository.usage())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SectionState.Failed(userMessage(e))
            }
            _ui.update { it.copy(usage = result) }
        }
    }

    private fun loadDevices() {
        viewModelScope.launch {
            _ui.update { it.copy(devices = SectionState.Loading) }
            val result: SectionState<List<Device>> = try {
                SectionState.Loaded(accountRepository.devices())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SectionState.Failed(userMessage(e))
            }
            _ui.update { it.copy(devices = result) }
        }
    }

    // ----- 动作 -----

    private fun revoke(device: Device) {
        viewModelScope.launch {
            // pendingRevokeId marks which device row is in progress, and the stale message is
            // dropped before the new attempt.
            _ui.update { it.copy(pendingRevokeId = device.deviceId, message = null) }
            try {
                accountRepository.revoke(device.deviceId)
                // 刷新列表以获取最新状态。
                loadDevices()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A code is only read from an ApiException. Any other exception gives null, so the
                // list is not reloaded.
                val code = (e as? ApiException)?.error?.code
                _ui.update { it.copy(message = userMessage(e)) }
                // 设备已不存在（DEVICE_NOT_FOUND）—— 刷新列表让它从界面上消失。
                if (code == "DEVICE_NOT_FOUND") loadDevices()
            } finally {
                // Runs on success, failure and cancellation, so the pending marker never lingers.
                _ui.update { it.copy(pendingRevokeId = null) }
            }
        }
    }

    private fun logoutCurrent() {
        viewModelScope.launch {
            // busy stays true for the whole call and is reset in finally whatever the outcome.
            _ui.update { it.copy(busy = true) }
            try {
                val result = accountRepository.logoutCurrent()
                // A failed local clear is reported first, and in that case the remote result is
                // not mentioned. Both outcomes go through the notify callback rather than the
                // message field.
                if (!result.localCleared) {
                    notify("\u672c\u673a\u767b\u5f55\u72b6\u6001\u6e05\u9664\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002")
                } else if (!result.remoteRevoked) {
                    // 本地已清除但远端未确认，给出提示。
                    notify("\u672c\u673a\u5df2\u9000\u51fa\uff1b\u8d26\u6237\u670d\u52a1\u672a\u786e\u8ba4\u64a4\u9500\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u3002")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(message = userMessage(e)) }
            } finally {
                _ui.update { it.copy(busy = false) }
            }
        }
    }

    private fun logoutAll() {
        viewModelScope.launch {
            _ui.update { it.copy(busy = true) }
            try {
                val result = accountRepository.logoutAll()
                // Only a failed local clear is reported here. A thrown exception shows one fixed
                // message instead of userMessage text.
                if (!result.localCleared) {
                    notify("\u672c\u673a\u767b\u5f55\u72b6\u6001\u6e05\u9664\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(message = "\u672a\u80fd\u786e\u8ba4\u6240\u6709\u8bbe\u5907\u9000\u51fa\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002")
                }
            } finally {
                _ui.update { it.copy(busy = false) }
            }
        }
    }
}
