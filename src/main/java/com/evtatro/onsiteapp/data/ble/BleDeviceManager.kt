/*
 * Wraps one BLE GATT link to a device and publishes its state as StateFlows for the UI. A scan
 * filtered by SERVICE_UUID fills scannedDevices. connect() opens the link, and the callback chain
 * discovers services, turns on NOTIFY notifications and only then reports CONNECTED. Public
 * suspend calls go through gattOperation, whose Mutex keeps one read, write or command in flight
 * at a time. Each sets a pending CompletableDeferred that the matching callback completes and
 * awaits it with a timeout. Losing or closing the link completes any pending waiter with its
 * failure value and resets the state to DISCONNECTED.
 */
package com.evtatro.onsiteapp.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BLEデバイスのスキャン・接続・コマンド送信。
 *
 * 値はUTF-8文字列。コマンドはCOMMANDに10進数で書き込み、デバイスはNOTIFYに結果コードを通知する
 * (0が成功)。-1はBLE通信の失敗(未接続、書き込み・読み取りの失敗、応答なし)。
 * GATT操作は一度に一つで、それぞれ時間制限付きでコールバックを待つ。
 */
@SuppressLint("MissingPermission") // the BLE settings screen asks for the permissions before scanning
@Suppress("DEPRECATION") // the characteristic value API that works on every supported SDK
class BleDeviceManager(private val context: Context) {
    companion object {
        private const val TAG = "BleDeviceManager"
        /**
         * Limit for a single characteristic read or write callback.
         */
        private const val OPERATION_TIMEOUT_MS = 5000L
        /**
         * Limit for the NOTIFY answer, counted only after the command write has been confirmed, so
         * one command can take up to about 15 s in total.
         */
        private const val COMMAND_TIMEOUT_MS = 10000L
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Null when the system has no BluetoothManager; isBluetoothEnabled then gives false and
     * startScan returns without scanning.
     */
    private val bluetoothAdapter = context.getSystemService(BluetoothManager::class.java)?.adapter

    private val _scannedDevices = MutableStateFlow<List<ScannedDevice>>(emptyList())
    val scannedDevices: StateFlow<List<ScannedDevice>> = _scannedDevices.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()

    /**
     * Replaced by connect() and cleared when the link closes; onConnectionStateChange compares
     * against it to tell the current link from an old one.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    private val operationLock = Mutex()
    /**
     * Set by read, write or command before the GATT call starts, and completed by the matching
     * callback or by onLinkLost; completing an already completed deferred does nothing, so a
     * second completion is ignored.
     */
    @Volatile private var pendingRead: CompletableDeferred<ByteArray?>? = null
    @Volatile private var pendingWrite: CompletableDeferred<Boolean>? = null
    @Volatile private var pendingNotification: CompletableDeferred<Int>? = null

    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Prefers the name from the advertisement's scan record and falls back to the device's
            // cached name; either can be null.
            val found = ScannedDevice(result.device, result.scanRecord?.deviceName ?: result.device.name, result.rssi)
            // One entry per address, updated with the latest RSSI.
            _scannedDevices.update { devices ->
                if (devices.none { it.device.address == found.device.address }) devices + found
                else devices.map { if (it.device.address == found.device.address) found else it }
            }
        }

        // Only the scanning flag is reset; the devices found so far stay listed.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed: $errorCode")
            _isScanning.value = false
        }
    }

    /**
     * Returns without changing any state when there is no adapter or LE scanner, so isScanning
     * stays false.
     */
    fun startScan() {
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return
        // Clears earlier results so the list reflects only this scan.
        _scannedDevices.value = emptyList()
        _isScanning.value = true
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(BleConstants.SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, scanCallback)
    }

    fun stopScan() {
        // The guard makes repeated calls, including the one in connect(), do nothing when no scan
        // is running.
        if (!_isScanning.value) return
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        _isScanning.value = false
    }

    /**
     * Stops scanning and closes any earlier link before opening a new one; gatt is assigned at
     * once so the callbacks can recognize the new link. autoConnect is false, so a direct
     * connection is made.
     */
    fun connect(device: BluetoothDevice) {
        stopScan()
        // Any later callback from the old object fails the g != gatt check and is ignored.
        gatt?.close()
        _connectionState.value = ConnectionState.CONNECTING
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        // With no link there is no callback to wait for, so close() resets the state at once;
        // otherwise DISCONNECTED is set later by the STATE_DISCONNECTED callback.
        val current = gatt ?: return close()
        _connectionState.value = ConnectionState.DISCONNECTING
        current.disconnect()
    }

    /**
     * Drops the link without waiting for a callback and fails any waiting operation.
     */
    fun close() {
        gatt?.close()
        gatt = null
        onLinkLost()
    }

    /**
     * Completes each waiter with the value its caller treats as failure (null for reads, false for
     * writes, -1 for commands), so suspended operations return immediately instead of running into
     * their timeouts.
     */
    private fun onLinkLost() {
        pendingRead?.complete(null)
        pendingWrite?.complete(false)
        pendingNotification?.complete(-1)
        _connectedDeviceName.value = null
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g != gatt) return // a link that was already replaced or closed
            Log.d(TAG, "Connection state: status=$status newState=$newState")
            // Characteristics can be looked up only after service discovery; if discovery cannot
            // even start, the link is dropped and ends in the disconnected branch.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) g.disconnect()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close()
                gatt = null
                onLinkLost()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Notifications need the NOTIFY characteristic, its descriptor, local enabling and a
            // descriptor write to the device; a failure at any of these steps disconnects.
            val notify = g.getService(BleConstants.SERVICE_UUID)?.getCharacteristic(BleConstants.NOTIFY_CHAR_UUID)
            val cccd = notify?.getDescriptor(CCCD_UUID)
            if (status != BluetoothGatt.GATT_SUCCESS || cccd == null || !g.setCharacteristicNotification(notify, true)) {
                Log.e(TAG, "Service discovery failed: status=$status")
                g.disconnect()
                return
            }
            // Writing the descriptor asks the device to send notifications;
            // setCharacteristicNotification only enables delivery on the phone.
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!g.writeDescriptor(cccd)) g.disconnect()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // A failed descriptor write drops the link, so CONNECTED is never reported without
            // notifications.
            if (status != BluetoothGatt.GATT_SUCCESS) return g.disconnect()
            // Connected only once notifications are on, so commands can be answered.
            _connectedDeviceName.value = g.device.name
            _connectionState.value = ConnectionState.CONNECTED
        }

        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A failed read completes with null, which read() passes on to its caller.
            pendingRead?.complete(if (status == BluetoothGatt.GATT_SUCCESS) characteristic.value else null)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            pendingWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Notifications from other characteristics are ignored so they cannot answer a
            // command.
            if (characteristic.uuid != BleConstants.NOTIFY_CHAR_UUID) return
            // The payload is a decimal result code as UTF-8 text. Example: "0\n" trims to 0
            // (success), "12" gives 12, and empty or non-numeric text gives -1.
            pendingNotification?.complete(characteristic.value?.toString(Charsets.UTF_8)?.trim()?.toIntOrNull() ?: -1)
        }
    }

    /** Runs one GATT operation at a time, and only on a connected link; else gives [failure]. */
    private suspend fun <T> gattOperation(failure: T, operation: suspend (BluetoothGatt) -> T): T =
        operationLock.withLock {
            // Read once under the lock so the operation uses the link that was just checked.
            val current = gatt
            if (current == null || _connectionState.value != ConnectionState.CONNECTED) failure
            else operation(current)
        }

    /**
     * Null when the service or characteristic is absent; callers turn this into their failure
     * value.
     */
    private fun characteristic(g: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? =
        g.getService(BleConstants.SERVICE_UUID)?.getCharacteristic(uuid)

    private suspend fun read(g: BluetoothGatt, uuid: UUID): ByteArray? {
        val characteristic = characteristic(g, uuid) ?: return null
        // Registered before the read starts so a fast callback cannot be missed.
        val result = CompletableDeferred<ByteArray?>().also { pendingRead = it }
        // If the read cannot be queued no callback will come, so it fails at once instead of
        // waiting.
        if (!g.readCharacteristic(characteristic)) return null
        // Null on timeout as well as on a failed read.
        return withTimeoutOrNull(OPERATION_TIMEOUT_MS) { result.await() }
    }

    private suspend fun write(g: BluetoothGatt, uuid: UUID, value: String): Boolean {
        val characteristic = characteristic(g, uuid) ?: return false
        val result = CompletableDeferred<Boolean>().also { pendingWrite = it }
        // WRITE_TYPE_DEFAULT requests a response from the device, which onCharacteristicWrite then
        // reports.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = value.toByteArray(Charsets.UTF_8)
        if (!g.writeCharacteristic(characteristic)) return false
        // The Elvis turns a timeout into false.
        return withTimeoutOrNull(OPERATION_TIMEOUT_MS) { result.await() } ?: false
    }

    /** Writes the command and waits for the device's result code on NOTIFY. */
    private suspend fun command(g: BluetoothGatt, command: String): Int {
        // Registered before the write, so an answer that arrives while the write is still being
        // confirmed is not lost.
        val answer = CompletableDeferred<Int>().also { pendingNotification = it }
        if (!write(g, BleConstants.COMMAND_CHAR_UUID, command)) return -1
        // Example: the write succeeds and NOTIFY sends "0" within 10 s, giving 0; no notification
        // in time gives -1.
        return withTimeoutOrNull(COMMAND_TIMEOUT_MS) { answer.await() } ?: -1
    }

    /**
     * Decodes the SSID characteristic as UTF-8; null when not connected, or when the read fails or
     * times out.
     */
    suspend fun readCurrentSsid(): String? =
        gattOperation(null) { read(it, BleConstants.SSID_CHAR_UUID)?.toString(Charsets.UTF_8) }

    /**
     * Returns the raw bytes; turning them into text is left to the caller.
     */
    suspend fun readDeviceId(): ByteArray? = gattOperation(null) { read(it, BleConstants.DEVICE_ID_CHAR_UUID) }

    suspend fun writeSsid(ssid: String): Boolean = gattOperation(false) { write(it, BleConstants.SSID_CHAR_UUID, ssid) }

    suspend fun sendCommand(command: String): Int = gattOperation(-1) { command(it, command) }

    /**
     * Writes the SSID, then the password, and sends the command only if both writes succeed, all
     * under one hold of the lock so no other operation can interleave. Example: if the SSID is
     * written but the password write fails, the result is -1 and no command is sent.
     */
    suspend fun sendWifiConfig(ssid: String, password: String, command: String): Int = gattOperation(-1) {
        if (write(it, BleConstants.SSID_CHAR_UUID, ssid) && write(it, BleConstants.PASSWORD_CHAR_UUID, password)) {
            command(it, command)
        } else {
            -1
        }
    }
}
