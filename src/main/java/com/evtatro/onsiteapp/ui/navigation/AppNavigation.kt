/*
 * Builds the app's two-screen navigation graph, opening on home. Home's BLE settings action pushes
 * the settings route, and the settings screen's back action pops it. Both screens share one
 * BleViewModel, so home's connection check and device-ID read act on the connection managed in
 * settings.
 */
package com.evtatro.onsiteapp.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.evtatro.onsiteapp.ui.HomeScreen
import com.evtatro.onsiteapp.ui.MainViewModel
import com.evtatro.onsiteapp.ui.ble.BleSettingsScreen
import com.evtatro.onsiteapp.ui.ble.BleViewModel

@Composable
fun AppNavigation(
    mainViewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    val navController = rememberNavController()
    // Created outside NavHost, so it is scoped to the enclosing owner rather than to a back stack
    // entry, and both destinations get the same instance.
    val bleViewModel: BleViewModel = viewModel()

    NavHost(
        navController = navController,
        startDestination = Routes.HOME,
        modifier = modifier
    ) {
        composable(Routes.HOME) {
            HomeScreen(
                mainViewModel = mainViewModel,
                onBleSettingsClick = { navController.navigate(Routes.BLE_SETTINGS) },
                bleIsConnected = { bleViewModel.isConnected() },
                bleReadDeviceIdFromConnected = { bleViewModel.readDeviceIdFromConnected() }
            )
        }
        composable(Routes.BLE_SETTINGS) {
            BleSettingsScreen(
                bleViewModel = bleViewModel,
                onNavigateBack = { navController.popBackStack() }
            )
        }
    }
}
