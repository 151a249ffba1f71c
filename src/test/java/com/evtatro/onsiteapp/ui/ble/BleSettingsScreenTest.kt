/*
 * Drives MainActivity's Compose UI under Robolectric against OnsiteDeviceStandIn. setUp grants the
 * Bluetooth scan and connect permissions and powers the device on, so a scan can find it; each
 * test then starts by opening the BLE settings screen from home. The helpers resolve string
 * resources through the activity, so expected texts match what the screen renders. They also
 * scroll each node into view before clicking or asserting on it.
 */
package com.evtatro.onsiteapp.ui.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtatro.onsiteapp.MainActivity
import com.evtatro.onsiteapp.R
import com.evtatro.onsiteapp.stubs.OnsiteDeviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The BLE settings screen as a user reaches it from home, with the device stand-in. */
@RunWith(AndroidJUnit4::class)
class BleSettingsScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val device = OnsiteDeviceStandIn()

    @Before
    fun setUp() {
        // Granted on the shadow application before any screen opens, so the app's BLE calls run
        // without permission checks failing.
        shadowOf(composeRule.activity.application)
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        device.powerOn()
    }

    private fun text(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)

    private fun click(id: Int) = composeRule.onNodeWithText(text(id)).performScrollTo().performClick()

    private fun shows(text: String) = composeRule.onNodeWithText(text).performScrollTo().assertIsDisplayed()

    @Test
    fun scanConnectAndSendWifiConfigThenGoBack() {
        composeRule.onNodeWithText(text(R.string.ble_settings_title)).performClick()
        click(R.string.ble_start_scan)
        shows(text(R.string.ble_scanning))
        // The scan list shows the device under its advertised name, so clicking that text starts
        // the connection.
        composeRule.onNodeWithText(device.name).performClick()
        shows(text(R.string.ble_connected, device.name))
        // "office" is the SSID the device starts joined to, read over GATT once connected.
        shows(text(R.string.ble_current_wifi, "office"))

        // With both fields still empty, pressing connect is expected to show the input prompt
        // below.
        click(R.string.ble_wifi_connect)
        shows("SSIDとパスワードを入力してください")

        composeRule.onNodeWithText(text(R.string.ble_wifi_ssid)).performTextInput("site-ap")
        composeRule.onNodeWithText(text(R.string.ble_wifi_password)).performTextInput("secret")
        click(R.string.ble_wifi_connect)
        shows("WiFi接続に成功しました")
        // Checks that the write reached the device, not just that the UI reported success.
        assertEquals("secret", device.storedNetworks["site-ap"])

        composeRule.onNodeWithText(text(R.string.back)).performClick()
        composeRule.onNodeWithText(text(R.string.ble_settings_title)).assertIsDisplayed()
        // Back returns to home, where no back button is shown.
        composeRule.onNodeWithText(text(R.string.back)).assertDoesNotExist()
    }

    @Test
    fun bluetoothOffShowsNotice() {
        // Turns the adapter off after powerOn enabled it in setUp, so the screen opens with
        // Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        composeRule.onNodeWithText(text(R.string.ble_settings_title)).performClick()
        shows(text(R.string.ble_bluetooth_disabled))
    }
}
