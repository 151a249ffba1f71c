/*
 * Runs MainActivity under Robolectric, with MockWebServer listening at the host and port of
 * BuildConfig.API_DOMAIN so the app's version request gets a queued reply. Each test clears the
 * DataStore, queues one API response, launches the activity and waits for the version label. It
 * then finds the WebView in the view tree and inspects it through its Robolectric shadow. The
 * tests cover a first run, a changed version, API failures falling back to the stored version, and
 * the JavaScript bridge answering before and after a BLE connection.
 */
package com.evtatro.onsiteapp.ui

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtatro.onsiteapp.BuildConfig
import com.evtatro.onsiteapp.MainActivity
import com.evtatro.onsiteapp.R
import com.evtatro.onsiteapp.data.ble.ConnectionState
import com.evtatro.onsiteapp.data.preferences.PreferencesManager
import com.evtatro.onsiteapp.data.preferences.dataStore
import com.evtatro.onsiteapp.stubs.OnsiteDeviceStandIn
import com.evtatro.onsiteapp.ui.ble.BleViewModel
import com.evtatro.onsiteapp.ui.bridge.NativeBleBridge
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** The home screen through MainActivity, with MockWebServer as the API at BuildConfig.API_DOMAIN. */
@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = MockWebServer()

    @Before
    fun setUp() {
        val url = BuildConfig.API_DOMAIN.toHttpUrl()
        // Binds to the exact host and port the app is built to call.
        api.start(InetAddress.getByName(url.host), url.port)
        // Each test starts with no stored version unless it saves one.
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After
    fun tearDown() = api.shutdown()

    /**
     * Example: version(3) gives the body {"data":{"version":3}}.
     */
    private fun version(version: Int) = MockResponse().setBody("""{"data":{"version":$version}}""")

    private fun launchAndWaitFor(text: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            // Waits up to 10 s for any node with the given text, such as "v3", which the top bar
            // shows once the version is known.
            composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        }

    private fun ActivityScenario<MainActivity>.webView(): WebView {
        // Depth-first search from the decor view for the first WebView, which AndroidView places
        // inside the Compose view hierarchy.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var webView: WebView? = null
        // Polls until the WebView is attached; it appears only after the Success state composes
        // it.
        composeRule.waitUntil { onActivity { webView = find(it.window.decorView) }; webView != null }
        return webView!!
    }

    @Test
    fun appStartsIntoHomeScreen() {
        OnsiteDeviceStandIn().powerOn()
        api.enqueue(version(3))
        launchAndWaitFor("v3")
        // Collects the text of all unmerged nodes so both top bar labels can be checked.
        val texts = composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Home screen shows: " + texts.joinToString(" | "))
        assertTrue(texts.containsAll(listOf(app.getString(R.string.app_name), app.getString(R.string.ble_settings_title))))
    }

    @Test
    fun firstRunLoadsWebAppWithBridge() {
        api.enqueue(version(3))
        val web = shadowOf(launchAndWaitFor("v3").webView())
        assertEquals(BuildConfig.ONSITE_APP_DOMAIN, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface(NativeBleBridge.JS_INTERFACE_NAME) is NativeBleBridge)
        // With no stored version, a first run loads without clearing the cache.
        assertFalse(web.wasClearCacheCalled())
        assertEquals("/Prod/webapp-version", api.takeRequest().path)
        // The version is saved after the request, so this waits until the stored value reads 3.
        composeRule.waitUntil { runBlocking { PreferencesManager(app).getWebappVersion() } == 3 }
    }

    @Test
    fun changedVersionClearsCacheBeforeLoading() {
        // Stored 3 against served 4 must clear the cache, including disk files, before the web app
        // loads.
        runBlocking { PreferencesManager(app).saveWebappVersion(3) }
        api.enqueue(version(4))
        val web = shadowOf(launchAndWaitFor("v4").webView())
        assertTrue(web.wasClearCacheCalled() && web.didClearCacheIncludeDiskFiles())
        assertEquals(BuildConfig.ONSITE_APP_DOMAIN, web.lastLoadedUrl)
    }

    @Test
    fun apiFailureShowsStoredVersionAndStillLoads() {
        runBlocking { PreferencesManager(app).saveWebappVersion(3) }
        // A 500 reply leaves the stored 3 in the top bar, and the web app still loads without a
        // cache clear.
        api.enqueue(MockResponse().setResponseCode(500))
        val web = shadowOf(launchAndWaitFor("v3").webView())
        assertEquals(BuildConfig.ONSITE_APP_DOMAIN, web.lastLoadedUrl)
        assertFalse(web.wasClearCacheCalled())
    }

    @Test
    fun replyWithoutVersionCountsAsFailure() {
        runBlocking { PreferencesManager(app).saveWebappVersion(3) }
        // A reply without a version counts as a failed request: the stored 3 stays shown and
        // saved, and the cache is kept.
        api.enqueue(MockResponse().setBody("""{"data":{}}"""))
        assertFalse(shadowOf(launchAndWaitFor("v3").webView()).wasClearCacheCalled())
        assertEquals(3, runBlocking { PreferencesManager(app).getWebappVersion() })
    }

    @Test
    fun bridgeAnswersDeviceIdOrNotConnected() {
        // Grants the Bluetooth permissions used from Android 12 before any BLE call.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val device = OnsiteDeviceStandIn().powerOn()
        api.enqueue(version(3))
        val scenario = launchAndWaitFor("v3")
        val web = shadowOf(scenario.webView())
        val bridge = web.getJavascriptInterface(NativeBleBridge.JS_INTERFACE_NAME) as NativeBleBridge

        // Before any connection, the bridge answers through onDeviceIdError with
        // BLE_NOT_CONNECTED; idling the main looper lets the posted work and the script evaluation
        // run.
        bridge.getDeviceId()
        idleMainLooper()
        assertTrue(web.lastEvaluatedJavascript.contains("onDeviceIdError('BLE_NOT_CONNECTED')"))

        lateinit var ble: BleViewModel
        // Gets the BleViewModel scoped to this activity.
        scenario.onActivity { ble = ViewModelProvider(it)[BleViewModel::class.java] }
        ble.startScan()
        // single() requires exactly one device in the scan results.
        ble.connectDevice(ble.scannedDevices.value.single().device)
        idleMainLooper()
        assertEquals(ConnectionState.CONNECTED, ble.connectionState.value)
        bridge.getDeviceId()
        idleMainLooper()
        // Once connected, the same call delivers the device's ID to onDeviceIdResult.
        assertTrue(web.lastEvaluatedJavascript.contains("onDeviceIdResult('${device.deviceId}')"))
    }
}
