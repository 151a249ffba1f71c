package com.evtatro.onsiteapp.data.ble

/**
 * BLE接続状態
 */
enum class ConnectionState {
    /**
     * Order matters if code compares ordinals or iterates entries.
     */
    DISCONNECTED,    // 未接続
    CONNECTING,      // 接続中
    CONNECTED,       // 接続済み
    DISCONNECTING    // 切断中
}
