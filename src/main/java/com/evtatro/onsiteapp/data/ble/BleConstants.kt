/*
 * Shared identifiers for the BLE link: one GATT service UUID, characteristic UUIDs that share its
 * prefix and differ only in the final hex digit, and control command codes.
 */
package com.evtatro.onsiteapp.data.ble

import java.util.UUID

/**
 * BLE通信用のUUID定数
 */
object BleConstants {
    // サービスUUID
    val SERVICE_UUID: UUID = UUID.fromString("CA51EADD-8EB9-4393-AAB5-C721B97F0000")
    
    // Characteristic UUIDs
    val SSID_CHAR_UUID: UUID = UUID.fromString("CA51EADD-8EB9-4393-AAB5-C721B97F0001")
    val PASSWORD_CHAR_UUID: UUID = UUID.fromString("CA51EADD-8EB9-4393-AAB5-C721B97F0002")
    val NOTIFY_CHAR_UUID: UUID = UUID.fromString("CA51EADD-8EB9-4393-AAB5-C721B97F0003")
    val COMMAND_CHAR_UUID: UUID = UUID.fromString("CA51EADD-8EB9-4393-AAB5-C721B97F0004")
    val DEVICE_ID_CHAR_UUID: UUID = UUID.fromString("CA51EADD-8EB9-4393-AAB5-C721B97F0005")

    // 制御コマンド
    object Command {
        // Codes are decimal strings; in the interface codes a final 0 brings the interface up and
        // a final 1 takes it down.
        const val WIFI_CONNECT: String = "100"
        const val WIFI_DELETE: String = "101"
        const val WIFI_IF_DOWN: String = "111"
        const val WIFI_IF_UP: String = "110"
        const val LTE_IF_UP: String = "120"
        const val LTE_IF_DOWN: String = "121"
    }
}
