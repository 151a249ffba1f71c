/*
 * Route strings used both by navigate calls and NavHost destinations, so the two must match
 * exactly.
 */
package com.evtatro.onsiteapp.ui.navigation

object Routes {
    const val HOME = "home"
    const val BLE_SETTINGS = "ble_settings"
}
