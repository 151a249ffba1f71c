/*
 * Lets page script ask for the BLE device ID and receive the answer later as a JavaScript callback
 * instead of a return value. getDeviceId rejects the call when disconnected or busy, and otherwise
 * runs readDeviceId on the main dispatcher. Each outcome becomes a string for postResultToJs or
 * postErrorToJs, which wrap it in a guarded call on window.NativeBle. evaluateJs then hands that
 * script to the WebView, or drops it when none is available.
 */
package com.evtatro.onsiteapp.ui.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * WebView JavaScript ⇔ Android BLE 橋接
 *
 * 透過 @JavascriptInterface 暴露方法給 WebView 的 JS 呼叫。
 * BLE 讀取是非同步的，結果透過 evaluateJavascript 回傳給 JS。
 *
 * JS 端使用範例：
 *   window.NativeBleAndroid.getDeviceId();
 *   // 結果透過 window.NativeBle.onDeviceIdResult(data) 回傳
 */
class NativeBleBridge(
    private val webViewProvider: () -> WebView?,
    private val coroutineScope: CoroutineScope,
    private val isConnected: () -> Boolean,
    private val readDeviceId: suspend () -> String?
) {
    companion object {
        private const val TAG = "NativeBleBridge"
        const val JS_INTERFACE_NAME = "NativeBleAndroid"
    }

    @Volatile
    private var isOperationInProgress = false

    /**
     * 從 JavaScript 端呼叫，讀取 BLE 裝置 ID
     */
    @JavascriptInterface
    fun getDeviceId() {
        Log.d(TAG, "getDeviceId() called from JavaScript")

        if (!isConnected()) {
            Log.w(TAG, "BLE device not connected")
            postErrorToJs("BLE_NOT_CONNECTED")
            return
        }

        if (isOperationInProgress) {
            Log.w(TAG, "Operation already in progress, ignoring duplicate call")
            postErrorToJs("BLE_BUSY")
            return
        }

        // Set before launching, so a second call that arrives during the read gets BLE_BUSY.
        isOperationInProgress = true

        coroutineScope.launch(Dispatchers.Main) {
            try {
                val deviceId = readDeviceId()
                if (deviceId != null) {
                    postResultToJs(deviceId)
                } else {
                    postErrorToJs("BLE_READ_FAILED")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error in getDeviceId", e)
                postErrorToJs("BLE_UNEXPECTED_ERROR: ${e.message}")
            } finally {
                // Cleared on a result, a null or an exception, so one failed read does not block
                // every later call.
                isOperationInProgress = false
            }
        }
    }

    private fun postResultToJs(deviceId: String) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a'b becomes a\'b inside the single-quoted literal.
        val escapedId = deviceId.replace("\\", "\\\\").replace("'", "\\'")
        val js = "if(window.NativeBle && typeof window.NativeBle.onDeviceIdResult === 'function')" +
                "{window.NativeBle.onDeviceIdResult('$escapedId');}" +
                "else{console.warn('NativeBle.onDeviceIdResult not defined')}"
        evaluateJs(js)
    }

    private fun postErrorToJs(error: String) {
        val escapedError = error.replace("\\", "\\\\").replace("'", "\\'")
        val js = "if(window.NativeBle && typeof window.NativeBle.onDeviceIdError === 'function')" +
                "{window.NativeBle.onDeviceIdError('$escapedError');}" +
                "else{console.warn('NativeBle.onDeviceIdError not defined')}"
        evaluateJs(js)
    }

    private fun evaluateJs(js: String) {
        val webView = webViewProvider()
        if (webView == null) {
            Log.e(TAG, "WebView is null, cannot evaluate JS")
            return
        }
        // Early errors are raised on the JavaScript interface thread, so evaluateJavascript is
        // posted to run on the WebView's own thread.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }
}
