/*
 * STAND-IN for the on-site BLE device, which these machines lack (test classpath only).
 * Under Robolectric it plays the device: it advertises BleConstants.SERVICE_UUID under its name,
 * accepts the GATT connection, serves the characteristics and answers each command on NOTIFY from
 * its own state. OnsiteDeviceGattShadow (registered in src/test/resources/robolectric.properties) serves the reads
 * and notifications that Robolectric's ShadowBluetoothGatt does not.
 */
package com.evtatro.onsiteapp.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.evtatro.onsiteapp.data.ble.BleConstants
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

@Suppress("DEPRECATION")
class OnsiteDeviceStandIn(
    val name: String = "ONSITE-01",
    val address: String = "00:11:22:33:44:55",
    val deviceId: String = "DEV-0001",
    /** The WiFi network the device has joined. */
    var joinedSsid: String? = "office",
) {
    val storedNetworks = mutableMapOf("office" to "office-pass")
    var wifiUp = true
    var lteUp = false
    /** False plays a device that never answers a connection. */
    var answersConnection = true
    private var writtenSsid = ""
    private var writtenPassword = ""
    lateinit var device: BluetoothDevice
        private set

    companion object {
        const val ERROR_NOT_STORED = 2
        const val ERROR_NO_NETWORK = 3
        const val ERROR_UNKNOWN_COMMAND = 9
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val devices = mutableMapOf<String, OnsiteDeviceStandIn>()
        fun at(address: String) = devices[address]
    }

    /** Turns the phone's Bluetooth on and starts advertising, so that a scan finds the device. */
    fun powerOn(): OnsiteDeviceStandIn {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(name)
        shadowDevice.setGattConnectionInterceptor { gatt -> if (answersConnection) accept(gatt) }
        devices[address] = this
        val record = ScanRecord.parseFromBytes(advertisement())
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -52, 0L))
        return this
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BleConstants.SERVICE_UUID.leastSignificantBits)
            .putLong(BleConstants.SERVICE_UUID.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        fun add(uuid: UUID, properties: Int) = BluetoothGattCharacteristic(uuid, properties, 0).also { service.addCharacteristic(it) }
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        add(BleConstants.SSID_CHAR_UUID, read or write)
        add(BleConstants.PASSWORD_CHAR_UUID, write)
        add(BleConstants.COMMAND_CHAR_UUID, write)
        add(BleConstants.DEVICE_ID_CHAR_UUID, read)
        val notify = add(BleConstants.NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(gatt)
        shadowGatt.addDiscoverableService(service)
        shadowGatt.allowCharacteristicNotification(notify)
        Handler(Looper.getMainLooper()).post { shadowGatt.notifyConnection(address) }
    }

    fun read(uuid: UUID): String = when (uuid) {
        BleConstants.SSID_CHAR_UUID -> if (wifiUp) joinedSsid.orEmpty() else ""
        BleConstants.DEVICE_ID_CHAR_UUID -> deviceId
        else -> ""
    }

    /** Takes a written value; a command gives its result code, anything else null. */
    fun write(uuid: UUID, value: String): Int? {
        when (uuid) {
            BleConstants.SSID_CHAR_UUID -> writtenSsid = value
            BleConstants.PASSWORD_CHAR_UUID -> writtenPassword = value
            BleConstants.COMMAND_CHAR_UUID -> return run(value)
        }
        return null
    }

    private fun run(command: String): Int = when (command) {
        BleConstants.Command.WIFI_CONNECT -> {
            storedNetworks[writtenSsid] = writtenPassword
            joinedSsid = writtenSsid
            wifiUp = true
            0
        }
        BleConstants.Command.WIFI_DELETE -> if (storedNetworks.remove(writtenSsid) != null) 0 else ERROR_NOT_STORED
        BleConstants.Command.WIFI_IF_DOWN -> 0.also { wifiUp = false }
        BleConstants.Command.WIFI_IF_UP -> if (joinedSsid in storedNetworks) 0.also { wifiUp = true } else ERROR_NO_NETWORK
        BleConstants.Command.LTE_IF_UP -> 0.also { lteUp = true }
        BleConstants.Command.LTE_IF_DOWN -> 0.also { lteUp = false }
        else -> ERROR_UNKNOWN_COMMAND
    }
}

/** Serves the stand-in's reads from its state, and answers its commands on NOTIFY. */
@Suppress("DEPRECATION")
@Implements(BluetoothGatt::class)
class OnsiteDeviceGattShadow : ShadowBluetoothGatt() {
    @RealObject private lateinit var realGatt: BluetoothGatt

    private fun standIn() = OnsiteDeviceStandIn.at(realGatt.device.address)

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        // Fills the value at once from the device's state, before returning. The real
        // BluetoothGatt receives the value from the remote device later, with
        // onCharacteristicRead.
        standIn()?.let { characteristic.value = it.read(characteristic.uuid).toByteArray() }
        return super.readCharacteristic(characteristic)
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        if (!super.writeCharacteristic(characteristic)) return false
        val code = standIn()?.write(characteristic.uuid, characteristic.value.toString(Charsets.UTF_8)) ?: return true
        // The result code comes back as a NOTIFY change posted to the main looper. The real
        // BluetoothGatt never raises onCharacteristicChanged from its own write; only the remote
        // device sends notifications.
        Handler(Looper.getMainLooper()).post {
            val notify = realGatt.getService(BleConstants.SERVICE_UUID).getCharacteristic(BleConstants.NOTIFY_CHAR_UUID)
            notify.value = code.toString().toByteArray()
            gattCallback.onCharacteristicChanged(realGatt, notify)
        }
        return true
    }
}
