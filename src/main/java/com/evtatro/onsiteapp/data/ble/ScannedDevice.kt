package com.evtatro.onsiteapp.data.ble

import android.bluetooth.BluetoothDevice

/**
 * スキャンで検出されたBLEデバイス
 */
data class ScannedDevice(
    val device: BluetoothDevice,
    val name: String?,
    val rssi: Int
)
