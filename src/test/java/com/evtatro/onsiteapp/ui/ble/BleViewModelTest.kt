/*
 * Tests BleViewModel against OnsiteDeviceStandIn, using the instance that MainActivity's
 * ViewModelProvider holds, so it is built as the app builds it. setUp grants permissions and
 * powers the device on before launching the activity. Connection callbacks and command answers are
 * posted to the main looper, so every step that expects them idles that looper before reading the
 * state flows. The connect and send helpers wrap this pattern. The tests cover scan and connect,
 * WiFi connect and delete, switching between LTE and WiFi, a command sent without a connection,
 * and retries against a device that never answers.
 */
package com.evtatro.onsiteapp.ui.ble

import android.Manifest
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtatro.onsiteapp.MainActivity
import com.evtatro.onsiteapp.data.ble.ConnectionState
import com.evtatro.onsiteapp.stubs.OnsiteDeviceStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** BleViewModel as MainActivity creates it, against the device stand-in. */
@RunWith(AndroidJUnit4::class)
class BleViewModelTest {
    private val device = OnsiteDeviceStandIn()
    private lateinit var ble: BleViewModel

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        device.powerOn()
        // onActivity runs before launch returns, so ble is set before any test body runs.
        ActivityScenario.launch(MainActivity::class.java).onActivity { ble = ViewModelProvider(it)[BleViewModel::class.java] }
    }

    private fun connect() {
        ble.startScan()
        // single() fails the test unless the scan found exactly one device.
        ble.connectDevice(ble.scannedDevices.value.single().device)
        idleMainLooper()
    }

    /**
     * Runs a command as an extension on the view model, lets its posted NOTIFY answer arrive, and
     * returns the latest CommandResult, or null if none was set.
     */
    private fun send(command: BleViewModel.() -> Unit): CommandResult? {
        ble.command()
        idleMainLooper()
        return ble.commandResult.value
    }

    @Test
    fun scanListsDeviceAndConnectReadsItsSsid() {
        ble.startScan()
        assertTrue(ble.isScanning.value)
        val scanned = ble.scannedDevices.value.single()
        assertEquals(device.name, scanned.name)
        assertEquals(device.address, scanned.device.address)

        ble.connectDevice(scanned.device)
        // Scanning stops as soon as a connection is requested, before the looper runs.
        assertFalse(ble.isScanning.value)
        idleMainLooper()
        // CONNECTED is expected only after the posted connection notification has run.
        assertEquals(ConnectionState.CONNECTED, ble.connectionState.value)
        assertEquals(device.name, ble.connectedDeviceName.value)
        assertEquals("office", ble.currentDeviceSsid.value)

        ble.disconnect()
        idleMainLooper()
        assertEquals(ConnectionState.DISCONNECTED, ble.connectionState.value)
        assertEquals(null, ble.currentDeviceSsid.value)
    }

    @Test
    fun wifiConfigJoinsTheNetworkAndStopsLte() {
        device.lteUp = true
        connect()
        // The padded input is stored on the device as "site-ap", so the view model must trim the
        // SSID before writing it.
        ble.updateSsid(" site-ap ")
        ble.updatePassword("secret")
        assertEquals(CommandResult(true, "WiFi接続に成功しました"), send { sendWifiConnect() })
        assertEquals("secret", device.storedNetworks["site-ap"])
        assertEquals("site-ap", device.joinedSsid)
        // The device's WIFI_CONNECT leaves lteUp unchanged, so lteUp being false shows the view
        // model also sent LTE_IF_DOWN.
        assertFalse(device.lteUp)
        assertEquals("site-ap", ble.currentDeviceSsid.value)
    }

    @Test
    fun wifiDeleteForgetsTheNetworkAndReportsDeviceErrors() {
        connect()
        ble.updateSsid("office")
        assertEquals(CommandResult(true, "WiFi設定を削除しました"), send { sendWifiDelete() })
        assertFalse("office" in device.storedNetworks)
        // A second delete of the same SSID finds nothing stored, so the device answers
        // ERROR_NOT_STORED, which appears in the message.
        assertEquals(
            CommandResult(false, "WiFi設定の削除に失敗しました (code: ${OnsiteDeviceStandIn.ERROR_NOT_STORED})"),
            send { sendWifiDelete() }
        )
    }

    @Test
    fun switchToLteThenReconnectWifi() {
        connect()
        // The device reads an empty SSID while WiFi is down, so the current SSID is expected to
        // become null.
        assertEquals(CommandResult(true, "LTEに切り替えました"), send { sendSwitchToLte() })
        assertTrue(device.lteUp && !device.wifiUp)
        assertTrue(ble.wifiConfigRetained.value)
        assertEquals(null, ble.currentDeviceSsid.value)

        // WIFI_IF_UP succeeds because "office" is still joined and stored.
        assertEquals(CommandResult(true, "WiFiに再接続しました"), send { sendWifiReconnect() })
        assertTrue(device.wifiUp && !device.lteUp)
        assertFalse(ble.wifiConfigRetained.value)
        assertEquals("office", ble.currentDeviceSsid.value)
    }

    @Test
    fun commandFailsWithoutConnection() {
        ble.updateSsid("office")
        // No connect() call here, so the command must fail before reaching the device.
        assertEquals(CommandResult(false, "BLE通信エラー"), send { sendWifiDelete() })
    }

    @Test
    fun silentDeviceFailsAfterFiveAttempts() {
        // The connection interceptor then never accepts, so the view model stays in CONNECTING.
        device.answersConnection = false
        connect()
        assertEquals(ConnectionState.CONNECTING, ble.connectionState.value)
        // Running 100 seconds of main-looper time lets every retry scheduled in that span fire;
        // the test expects exactly five attempts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        assertEquals(ConnectionState.DISCONNECTED, ble.connectionState.value)
        assertEquals(5, ble.connectionRetryCount.value)
        assertEquals(CommandResult(false, "デバイスへの接続に失敗しました"), ble.commandResult.value)
    }
}
