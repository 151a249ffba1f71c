/*
 * Shows the home screen, whose body follows MainViewModel.uiState. It shows a spinner while
 * loading, clears the WebView cache first when the state asks for it, shows the web app in a
 * WebView on success, or shows an error with a retry button. One WebView is kept for the screen
 * and carries NativeBleBridge, which gets its connection check and device ID reader from the
 * caller. The top bar shows the web app version once known and opens BLE settings.
 */
package com.evtatro.onsiteapp.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtatro.onsiteapp.BuildConfig
import com.evtatro.onsiteapp.R
import com.evtatro.onsiteapp.ui.bridge.NativeBleBridge

/**
 * ホーム画面: webappのバージョン確認の結果に応じてWebViewを表示する。
 * WebViewにはNativeBleBridgeを登録し、webappから接続中デバイスのIDを読めるようにする。
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    mainViewModel: MainViewModel,
    onBleSettingsClick: () -> Unit,
    bleIsConnected: () -> Boolean,
    bleReadDeviceIdFromConnected: suspend () -> String?
) {
    val uiState by mainViewModel.uiState.collectAsState()
    val webappVersion by mainViewModel.currentWebappVersion.collectAsState()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Created once for the screen, so the cache can be cleared before the web app is loaded.
    val webView = remember {
        WebView(context).apply {
            // JavaScript and DOM storage are enabled for the web app; the plain WebViewClient
            // keeps page navigation inside this WebView.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            // Page scripts reach the bridge under NativeBleBridge.JS_INTERFACE_NAME. The bridge
            // gets this WebView through a lambda, the screen's coroutine scope and the two BLE
            // callbacks.
            addJavascriptInterface(
                NativeBleBridge({ this }, coroutineScope, bleIsConnected, bleReadDeviceIdFromConnected),
                NativeBleBridge.JS_INTERFACE_NAME
            )
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    webappVersion?.let { Text("v$it", style = MaterialTheme.typography.labelMedium) }
                    TextButton(onClick = onBleSettingsClick) { Text(stringResource(R.string.ble_settings_title)) }
                }
            )
        }
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
            when (val state = uiState) {
                UiState.Loading -> Loading()
                UiState.LoadingWithCache -> {
                    // Keyed on Unit, so the cache is cleared once per entry into this state. The
                    // view model is told only after clearing, and its next state decides what is
                    // shown.
                    LaunchedEffect(Unit) {
                        // true also removes files cached on disk, so the web app is fetched fresh
                        // for the new version.
                        webView.clearCache(true)
                        mainViewModel.onCacheCleared()
                    }
                    Loading()
                }
                // The factory runs once when the AndroidView enters the composition, so the URL is
                // loaded when Success is first shown, not on every recomposition.
                UiState.Success -> AndroidView(
                    factory = { webView.apply { loadUrl(BuildConfig.ONSITE_APP_DOMAIN) } },
                    modifier = Modifier.fillMaxSize()
                )
                is UiState.Error -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(stringResource(R.string.error_generic), style = MaterialTheme.typography.titleMedium)
                    Text(state.message)
                    // Retry hands control back to the view model, which drives the state again.
                    Button(onClick = { mainViewModel.retry() }) { Text(stringResource(R.string.retry)) }
                }
            }
        }
    }
}

/**
 * Spinner with a loading caption, shared by both loading states.
 */
@Composable
private fun Loading() {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator()
        Text(stringResource(R.string.loading))
    }
}
