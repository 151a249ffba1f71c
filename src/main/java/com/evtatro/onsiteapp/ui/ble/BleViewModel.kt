/*
 * Bridges the screen to one BleDeviceManager: its scan and connection flows are passed straight
 * through, while WiFi form input, command progress, connection retry progress and the device's
 * current SSID are kept here as StateFlows. A connect request runs a retry loop that watches
 * connectionState for CONNECTED or DISCONNECTED. Each device command runs in viewModelScope,
 * raises isSending, clears commandResult, and then publishes a new CommandResult. The manager's
 * integer result codes are read as 0 for success, -1 for a BLE communication error, and any other
 * value as a failure code shown to the user. An init collector reloads the device SSID on every
 * transition into CONNECTED, and the WiFi/LTE switch commands keep currentDeviceSsid and
 * wifiConfigRetained consistent with each other.
 */
package com.evtatro.onsiteapp.ui.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evtatro.onsiteapp.data.ble.BleConstants
import com.evtatro.onsiteapp.data.ble.BleDeviceManager
import com.evtatro.onsiteapp.data.ble.ConnectionState
import com.evtatro.onsiteapp.data.ble.ScannedDevice
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * BLE接続管理用ViewModel.
 */
class BleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This ViewModel creates the manager and owns it, so onCleared closes it.
     */
    private val bleManager = BleDeviceManager(application)

    // BLE Device Scanning
    val scannedDevices: StateFlow<List<ScannedDevice>> = bleManager.scannedDevices
    /**
     * These four flows come straight from the manager, so no state here can fall out of step with
     * them.
     */
    val isScanning: StateFlow<Boolean> = bleManager.isScanning

    // BLE Connection State
    val connectionState: StateFlow<ConnectionState> = bleManager.connectionState
    val connectedDeviceName: StateFlow<String?> = bleManager.connectedDeviceName

    // WiFi Configuration Input
    private val _ssid = MutableStateFlow("")
    /**
     * Holds the raw text as typed; trimming and the emptiness check happen only when a command is
     * sent.
     */
    val ssid: StateFlow<String> = _ssid.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    // Command State
    private val _isSending = MutableStateFlow(false)
    /**
     * Set true when a command coroutine starts and reset in its finally block, so an exception or
     * early return still clears it.
     */
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _commandResult = MutableStateFlow<CommandResult?>(null)
    /**
     * Null means there is nothing to show; it is cleared at the start of each command, and also by
     * startScan and connectDevice.
     */
    val commandResult: StateFlow<CommandResult?> = _commandResult.asStateFlow()

    // BLE接続リトライ回数状態
    private val _connectionRetryCount = MutableStateFlow(0)
    /**
     * Holds the number of the attempt now running (1 to MAX_RETRY_COUNT) and is reset to 0 by
     * connectDevice.
     */
    val connectionRetryCount: StateFlow<Int> = _connectionRetryCount.asStateFlow()

    // BLE接続リトライメッセージ
    private val _connectionMessage = MutableStateFlow<String?>(null)
    val connectionMessage: StateFlow<String?> = _connectionMessage.asStateFlow()

    // 現在接続中デバイスのWiFi SSID（接続時に読み取り）
    private val _currentDeviceSsid = MutableStateFlow<String?>(null)
    /**
     * Set from the device on connect and to the entered SSID after a WiFi connect; it is null
     * while disconnected and after a successful switch to LTE.
     */
    val currentDeviceSsid: StateFlow<String?> = _currentDeviceSsid.asStateFlow()

    // LTE切替時のSSID保持フラグ
    private val _wifiConfigRetained = MutableStateFlow(false)
    /**
     * Only a fully successful sendSwitchToLte sets this to true, and only a fully successful WiFi
     * connect or reconnect sets it back to false.
     */
    val wifiConfigRetained: StateFlow<Boolean> = _wifiConfigRetained.asStateFlow()

    /**
     * 接続状態を監視し、接続完了時にデバイスのWiFi SSIDを自動読み取りする。
     */
    init {
        viewModelScope.launch {
            // The map and distinctUntilChanged pair means the SSID is read once for each entry
            // into CONNECTED, not for every emission; any other state clears it.
            connectionState
                .map { it == ConnectionState.CONNECTED }
                .distinctUntilChanged()
                .collect { connected ->
                    if (connected) {
                        try {
                            // Catching here keeps a read failure from ending this collector, so
                            // later connections still trigger a read.
                            _currentDeviceSsid.value = bleManager.readCurrentSsid()
                            Log.d(TAG, "Device WiFi SSID: ${_currentDeviceSsid.value}")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to read SSID", e)
                            _currentDeviceSsid.value = null
                        }
                    } else {
                        _currentDeviceSsid.value = null
                    }
                }
        }
    }

    companion object {
        private const val TAG = "BleViewModel"
        private const val MAX_RETRY_COUNT = 5
        /**
         * Worst case for connectDeviceWithRetry: 5 attempts × 15 s, plus 4 retry gaps of up to 3 s
         * disconnect wait + 1 s delay, gives about 91 s.
         */
        private const val CONNECTION_TIMEOUT_MS = 15000L
        private const val RETRY_DELAY_MS = 1000L
    }

    fun isBluetoothEnabled(): Boolean = bleManager.isBluetoothEnabled()

    fun updateSsid(value: String) {
        _ssid.value = value
    }

    fun updatePassword(value: String) {
        _password.value = value
    }

    fun clearCommandResult() {
        _commandResult.value = null
    }

    fun clearConnectionMessage() {
        _connectionMessage.value = null
    }

    fun startScan() {
        _commandResult.value = null
        _connectionMessage.value = null
        bleManager.startScan()
    }

    fun stopScan() {
        bleManager.stopScan()
    }

    /**
     * Resets the retry counter and messages before launching the loop, so the UI does not show
     * progress left over from an earlier connect.
     */
    fun connectDevice(device: BluetoothDevice) {
        _commandResult.value = null
        _connectionRetryCount.value = 0
        _connectionMessage.value = null

        viewModelScope.launch {
            connectDeviceWithRetry(device)
        }
    }

    /**
     * Each pass calls connect, then waits for a terminal state or the timeout; after any failure
     * except the last, it disconnects and pauses before trying again.
     */
    private suspend fun connectDeviceWithRetry(device: BluetoothDevice) {
        var retryCount = 0
        var connected = false

        // The loop stops at the first success or after MAX_RETRY_COUNT attempts, whichever comes
        // first.
        while (retryCount < MAX_RETRY_COUNT && !connected) {
            retryCount++
            _connectionRetryCount.value = retryCount
            _connectionMessage.value = "接続中... (試行 $retryCount/$MAX_RETRY_COUNT)"

            Log.d(TAG, "Connection attempt $retryCount/$MAX_RETRY_COUNT")

            // Attempt connection
            bleManager.connect(device)

            // Wait for connection result with timeout
            try {
                val result = withTimeout(CONNECTION_TIMEOUT_MS) {
                    // first suspends until one of the two terminal states appears, so intermediate
                    // states are ignored while it waits.
                    connectionState.first { it == ConnectionState.CONNECTED || it == ConnectionState.DISCONNECTED }
                }

                if (result == ConnectionState.CONNECTED) {
                    connected = true
                    _connectionMessage.value = "接続成功 (試行 $retryCount/$MAX_RETRY_COUNT)"
                    Log.d(TAG, "Connection successful on attempt $retryCount")
                } else {
                    // Connection failed, will retry
                    Log.d(TAG, "Connection failed on attempt $retryCount (DISCONNECTED)")
                }
            } catch (e: TimeoutCancellationException) {
                // withTimeout throws TimeoutCancellationException when the wait expires; it is
                // caught here so the loop counts the attempt as failed and continues.
                Log.d(TAG, "Connection timed out on attempt $retryCount")
                // Timeout, will retry
            }

            // If not connected and we have retries left, disconnect and wait before retry
            if (!connected && retryCount < MAX_RETRY_COUNT) {
                // This cleanup is skipped after the final attempt; that case goes straight to
                // close() below.
                bleManager.disconnect()

                // Wait for actual disconnection with timeout, then add reconnect delay
                try {
                    // Waits up to 3 s for the link to actually drop; if it does not, close()
                    // forces cleanup so the next connect starts from a released state.
                    withTimeout(3000L) {
                        connectionState.first { it == ConnectionState.DISCONNECTED }
                    }
                } catch (e: TimeoutCancellationException) {
                    Log.w(TAG, "Disconnect wait timed out, forcing cleanup")
                    bleManager.close()
                }

                _connectionMessage.value = "接続失敗 (試行 $retryCount/$MAX_RETRY_COUNT) - 再試行します..."
                delay(RETRY_DELAY_MS)
            }
        }

        // Reached only after all attempts fail; closing releases the manager, and the failure is
        // reported both as a message and as a CommandResult.
        if (!connected) {
            bleManager.close()
            _connectionMessage.value = "接続失敗: 最大試行回数に達しました"
            Log.e(TAG, "Failed to connect after $MAX_RETRY_COUNT attempts")
            _commandResult.value = CommandResult(false, "デバイスへの接続に失敗しました")
        }
    }

    fun disconnect() {
        bleManager.disconnect()
    }

    fun sendWifiConnect() {
        val ssidValue = _ssid.value.trim()
        val passwordValue = _password.value.trim()

        // Both values must be non-empty after trimming; for example, an SSID of "  " produces the
        // error without launching anything.
        if (ssidValue.isEmpty() || passwordValue.isEmpty()) {
            _commandResult.value = CommandResult(false, "SSIDとパスワードを入力してください")
            return
        }

        viewModelScope.launch {
            _isSending.value = true
            _commandResult.value = null

            try {
                // Step 1: Write SSID and Password
                val result = bleManager.sendWifiConfig(ssidValue, passwordValue, BleConstants.Command.WIFI_CONNECT)

                // Step 2 runs only when the WiFi config write returns 0.
                if (result == 0) {
                    // Step 2: WiFi設定成功後、LTE停止コマンド(121)を自動送信
                    val lteDownResult = bleManager.sendCommand(BleConstants.Command.LTE_IF_DOWN)
                    // In all three LTE outcomes the WiFi part has succeeded, so currentDeviceSsid
                    // takes the entered SSID; wifiConfigRetained is cleared only when LTE down
                    // also succeeds.
                    if (lteDownResult == 0) {
                        _currentDeviceSsid.value = ssidValue
                        _wifiConfigRetained.value = false
                        _commandResult.value = CommandResult(true, "WiFi接続に成功しました")
                    } else if (lteDownResult == -1) {
                        _currentDeviceSsid.value = ssidValue
                        _commandResult.value = CommandResult(false, "WiFi接続成功、LTE停止にBLE通信エラー")
                    } else {
                        _currentDeviceSsid.value = ssidValue
                        _commandResult.value = CommandResult(false, "WiFi接続成功、LTE停止に失敗しました (code: $lteDownResult)")
                    }
                } else if (result == -1) {
                    _commandResult.value = CommandResult(false, "BLE通信エラー")
                } else {
                    _commandResult.value = CommandResult(false, "WiFi接続に失敗しました (code: $result)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending WiFi config", e)
                _commandResult.value = CommandResult(false, "エラー: ${e.message}")
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * WiFi接続設定をデバイスから削除する。
     */
    fun sendWifiDelete() {
        // Only the SSID is required here; the config is sent with an empty password.
        val ssidValue = _ssid.value.trim()
        if (ssidValue.isEmpty()) {
            _commandResult.value = CommandResult(false, "SSIDを入力してください")
            return
        }
        viewModelScope.launch {
            _isSending.value = true
            _commandResult.value = null
            try {
                val result = bleManager.sendWifiConfig(ssidValue, "", BleConstants.Command.WIFI_DELETE)
                // Uses the same code mapping as the other commands: 0 means success, -1 means a
                // BLE error, and any other value is shown as the code.
                _commandResult.value = when (result) {
                    0 -> CommandResult(true, "WiFi設定を削除しました")
                    -1 -> CommandResult(false, "BLE通信エラー")
                    else -> CommandResult(false, "WiFi設定の削除に失敗しました (code: $result)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error deleting WiFi config", e)
                _commandResult.value = CommandResult(false, "エラー: ${e.message}")
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * WiFi→LTE切替: 現在のSSIDを記録後、WiFiを切断しLTEをONにする。
     * 成功時はSSID保持フラグを立てる。
     */
    fun sendSwitchToLte() {
        // 切断前にSSIDを記録
        val currentSsid = _currentDeviceSsid.value

        // currentSsid was read before this launch, so the SSID written is the one known when the
        // switch was requested.
        viewModelScope.launch {
            _isSending.value = true
            _commandResult.value = null

            try {
                // Step 1: SSIDを書き込み
                if (currentSsid != null) {
                    // writeSsid reports a Boolean rather than a code; when currentSsid is null
                    // this write is skipped and the switch goes straight to the WiFi down command.
                    val ssidResult = bleManager.writeSsid(currentSsid)
                    if (!ssidResult) {
                        _commandResult.value = CommandResult(false, "BLE通信エラー (SSID書き込み失敗)")
                        // Returning from the launch block still runs finally, so isSending is
                        // reset.
                        return@launch
                    }
                }

                // Step 2: WiFi切断コマンド (111)
                val wifiDownResult = bleManager.sendCommand(BleConstants.Command.WIFI_IF_DOWN)
                if (wifiDownResult == 0) {
                    // Step 3: LTE起動コマンド (120)
                    val lteUpResult = bleManager.sendCommand(BleConstants.Command.LTE_IF_UP)
                    if (lteUpResult == 0) {
                        // Only when both WiFi down and LTE up succeed are the SSID marked as
                        // retained and currentDeviceSsid cleared; a partial failure leaves both
                        // unchanged.
                        _wifiConfigRetained.value = true
                        _currentDeviceSsid.value = null
                        _commandResult.value = CommandResult(true, "LTEに切り替えました")
                    } else if (lteUpResult == -1) {
                        _commandResult.value = CommandResult(false, "BLE通信エラー")
                    } else {
                        _commandResult.value = CommandResult(false, "LTE起動に失敗しました (code: $lteUpResult)")
                    }
                } else if (wifiDownResult == -1) {
                    _commandResult.value = CommandResult(false, "BLE通信エラー")
                } else {
                    _commandResult.value = CommandResult(false, "WiFi切断に失敗しました (code: $wifiDownResult)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error switching to LTE", e)
                _commandResult.value = CommandResult(false, "エラー: ${e.message}")
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * LTE→WiFi再接続: WiFiに再接続してLTEを停止する。
     * その後、デバイスのSSIDを読み直す。
     */
    fun sendWifiReconnect() {
        viewModelScope.launch {
            _isSending.value = true
            _commandResult.value = null

            try {
                // Step 1: WiFi接続コマンド (110)
                val wifiUpResult = bleManager.sendCommand(BleConstants.Command.WIFI_IF_UP)
                // LTE is stopped only after WiFi up returns 0; a WiFi up failure reports the error
                // and sends nothing further.
                if (wifiUpResult == 0) {
                    // Step 2: LTE停止コマンド (121)
                    val lteDownResult = bleManager.sendCommand(BleConstants.Command.LTE_IF_DOWN)
                    if (lteDownResult == 0) {
                        // The SSID is read back from the device rather than assumed; if that read
                        // throws, the catch below reports a generic error.
                        _currentDeviceSsid.value = bleManager.readCurrentSsid()
                        _wifiConfigRetained.value = false
                        _commandResult.value = CommandResult(true, "WiFiに再接続しました")
                    } else if (lteDownResult == -1) {
                        _currentDeviceSsid.value = bleManager.readCurrentSsid()
                        _commandResult.value = CommandResult(false, "WiFi再接続成功、LTE停止にBLE通信エラー")
                    } else {
                        _currentDeviceSsid.value = bleManager.readCurrentSsid()
                        _commandResult.value = CommandResult(false, "WiFi再接続成功、LTE停止に失敗しました (code: $lteDownResult)")
                    }
                } else if (wifiUpResult == -1) {
                    _commandResult.value = CommandResult(false, "BLE通信エラー")
                } else {
                    _commandResult.value = CommandResult(false, "WiFi再接続に失敗しました (code: $wifiUpResult)")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error reconnecting to WiFi", e)
                _commandResult.value = CommandResult(false, "エラー: ${e.message}")
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * 接続済みデバイスからDevice IDを読み取る。
     *
     * @return Device ID文字列。未接続・読み取り失敗時はnull
     */
    suspend fun readDeviceIdFromConnected(): String? {
        // Returns null when the device is not CONNECTED, when the manager returns no bytes, or
        // when the UTF-8 text is blank after trimming.
        if (connectionState.value != ConnectionState.CONNECTED) return null
        val bytes = bleManager.readDeviceId() ?: return null
        return String(bytes, Charsets.UTF_8).trim().ifEmpty { null }
    }

    fun isConnected(): Boolean = connectionState.value == ConnectionState.CONNECTED

    override fun onCleared() {
        super.onCleared()
        // Releases the manager owned by this ViewModel when the ViewModel is destroyed.
        bleManager.close()
    }
}
