/*
 * Lets the user scan for BLE devices, connect to one and then send network settings to it, all
 * through BleViewModel. Every value shown is collected from the view model's StateFlows and every
 * control only calls a view model method, so the screen keeps no state of its own apart from
 * scrolling. A scan first checks the runtime permissions for the SDK and requests any that are
 * missing, starting the scan once all are granted. The network section appears only while
 * connected, and its send buttons are disabled while a send is in progress.
 */
package com.evtatro.onsiteapp.ui.ble

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evtatro.onsiteapp.R
import com.evtatro.onsiteapp.data.ble.ConnectionState

/** The runtime permissions that the manifest declares for BLE on this SDK. */
private val blePermissions =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * BLE設定画面: デバイスのスキャン・接続と、デバイスのネットワーク(WiFi/LTE)設定。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BleSettingsScreen(
    bleViewModel: BleViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val scannedDevices by bleViewModel.scannedDevices.collectAsState()
    val isScanning by bleViewModel.isScanning.collectAsState()
    val connectionState by bleViewModel.connectionState.collectAsState()
    val connectedDeviceName by bleViewModel.connectedDeviceName.collectAsState()
    val connectionMessage by bleViewModel.connectionMessage.collectAsState()
    val currentDeviceSsid by bleViewModel.currentDeviceSsid.collectAsState()
    val wifiConfigRetained by bleViewModel.wifiConfigRetained.collectAsState()
    val ssid by bleViewModel.ssid.collectAsState()
    val password by bleViewModel.password.collectAsState()
    val isSending by bleViewModel.isSending.collectAsState()
    val commandResult by bleViewModel.commandResult.collectAsState()

    // Starts scanning only if every requested permission was granted; after a denial nothing
    // happens, and the next click launches the request again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> if (granted.values.all { it }) bleViewModel.startScan() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ble_settings_title)) },
                navigationIcon = { TextButton(onClick = onNavigateBack) { Text(stringResource(R.string.back)) } }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Checked directly rather than collected from a flow, so it is re-evaluated whenever
            // the screen recomposes.
            if (!bleViewModel.isBluetoothEnabled()) {
                Text(stringResource(R.string.ble_bluetooth_disabled), color = MaterialTheme.colorScheme.error)
            }

            // スキャン
            Text(stringResource(R.string.ble_scan_title), style = MaterialTheme.typography.titleMedium)
            // One button toggles. It stops a running scan; otherwise it starts one if every
            // permission in blePermissions is already granted, or requests them and lets the
            // launcher callback start the scan.
            Button(onClick = {
                when {
                    isScanning -> bleViewModel.stopScan()
                    blePermissions.all {
                        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                    } -> bleViewModel.startScan()
                    else -> permissionLauncher.launch(blePermissions)
                }
            }) {
                Text(stringResource(if (isScanning) R.string.ble_stop_scan else R.string.ble_start_scan))
            }
            if (isScanning) Text(stringResource(R.string.ble_scanning))
            // Tapping a card connects to that device; a device without a name shows the
            // unknown-device label.
            scannedDevices.forEach { scanned ->
                Card(modifier = Modifier.fillMaxWidth().clickable { bleViewModel.connectDevice(scanned.device) }) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(scanned.name ?: stringResource(R.string.ble_unknown_device))
                        Text("${scanned.rssi} dBm")
                    }
                }
            }

            // 接続
            when (connectionState) {
                ConnectionState.CONNECTING -> Text(stringResource(R.string.ble_connecting))
                ConnectionState.CONNECTED -> Text(stringResource(R.string.ble_connected, connectedDeviceName ?: ""))
                ConnectionState.DISCONNECTING -> Text(stringResource(R.string.ble_disconnecting))
                ConnectionState.DISCONNECTED -> Unit
            }
            connectionMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Disconnect and all network controls exist only while connected, so this screen
            // offers no command without a link.
            if (connectionState == ConnectionState.CONNECTED) {
                OutlinedButton(onClick = { bleViewModel.disconnect() }) { Text(stringResource(R.string.ble_disconnect)) }

                // ネットワーク設定
                HorizontalDivider()
                Text(stringResource(R.string.ble_network_title), style = MaterialTheme.typography.titleMedium)
                // Shows "-" while the device's current SSID is unknown.
                Text(stringResource(R.string.ble_current_wifi, currentDeviceSsid ?: "-"))

                Text(stringResource(R.string.ble_wifi_config_title), style = MaterialTheme.typography.titleSmall)
                // Both fields write straight to the view model, which holds the values; the
                // password field masks its text on screen.
                OutlinedTextField(
                    value = ssid,
                    onValueChange = bleViewModel::updateSsid,
                    label = { Text(stringResource(R.string.ble_wifi_ssid)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = bleViewModel::updatePassword,
                    label = { Text(stringResource(R.string.ble_wifi_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All send buttons share isSending, so only one send can be started from here
                    // at a time.
                    Button(onClick = { bleViewModel.sendWifiConnect() }, enabled = !isSending) {
                        Text(stringResource(R.string.ble_wifi_connect))
                    }
                    OutlinedButton(onClick = { bleViewModel.sendWifiDelete() }, enabled = !isSending) {
                        Text(stringResource(R.string.ble_wifi_delete))
                    }
                }
                Button(onClick = { bleViewModel.sendSwitchToLte() }, enabled = !isSending) {
                    Text(stringResource(R.string.ble_switch_to_lte))
                }

                // The reconnect option appears only when the view model reports that the WiFi
                // config is retained.
                if (wifiConfigRetained) {
                    Text(stringResource(R.string.ble_wifi_reconnect_title), style = MaterialTheme.typography.titleSmall)
                    Text(stringResource(R.string.ble_wifi_reconnect_description), style = MaterialTheme.typography.bodySmall)
                    Button(onClick = { bleViewModel.sendWifiReconnect() }, enabled = !isSending) {
                        Text(stringResource(R.string.ble_wifi_reconnect))
                    }
                }
            }

            // Outside the connected section, so the last result stays visible whatever the
            // connection state; primary color marks success, error color failure.
            commandResult?.let {
                Text(
                    it.message,
                    color = if (it.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
