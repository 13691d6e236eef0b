/*
 * Drives MainActivity under Robolectric through its settings dialog, its connect flow and its ad
 * banner. Settings are written straight into the activity's DataStore through SettingsRepository.
 * Each step then waits for the screen to show them, because the store and the UI update
 * asynchronously. The connect test answers the VPN permission request by hand and reads the
 * service intents that the activity's shadow records. The banner test gets its HTML from a local
 * HttpServer, reached through an https URL handler that is installed once per JVM.
 */
package pelvorix.shadowferret.community.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pelvorix.shadowferret.community.data.SettingsRepository
import pelvorix.shadowferret.community.data.dataStore
import pelvorix.shadowferret.community.vpn.TunnelVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for every test, so the ad.port property marks that the server
     * and the handler already exist. This matters because URL.setURLStreamHandlerFactory may be
     * set only once per JVM and throws on a second call.
     */
    init {
        // Stand-in for the ad server: the app's fixed https URL is answered by a server on 127.0.0.1.
        if (System.getProperty("ad.port") == null) {
            // Port 0 lets the system pick a free port, which is then published through ad.port for
            // the handler to read.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/myads/banner.php") { exchange ->
                val body = AD_HTML.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            System.setProperty("ad.port", server.address.port.toString())
            // Other protocols get null and keep their default handlers. An https URL for the one
            // expected host becomes plain http on the loopback port, with its path and query kept
            // through url.file. Any other host fails the require.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        require(url.host == "adserver.example") { "only the ad server is answered here" }
                        return URL("http://127.0.0.1:${System.getProperty("ad.port")}${url.file}").openConnection()
                    }
                }
            }
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy because rule.activity exists only after the rule has launched the activity, which is
     * later than this instance is built.
     */
    private val repository by lazy { SettingsRepository(rule.activity.dataStore) }

    private fun save(host: String, user: String) = runBlocking {
        repository.saveSettings(host, "2222", user, "p", "127.0.0.1", "127.0.0.1", true)
    }

    /**
     * Polls the semantics tree for up to 10 seconds and fails the test on timeout, since saved
     * settings reach the screen only after an asynchronous recomposition.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsAreSavedAndShownAgainWhileCancelKeepsThem() {
        save("start.local", "s")
        rule.onNodeWithText("Settings").performClick()
        waitForText("start.local")
        rule.onNodeWithText("Host").performTextReplacement("ssh.local")
        rule.onNodeWithText("Port").performTextReplacement("2200")
        rule.onNodeWithText("Username").performTextReplacement("u")
        rule.onNodeWithText("Password").performTextReplacement("pw")
        rule.onNodeWithText("DNS").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Secondary DNS").performTextReplacement("127.0.0.2")
        // The stored protection flag was true, so this single click turns it off, as the stored
        // false below confirms.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        waitForText("ssh.local:2200")
        runBlocking {
            assertEquals(
                listOf("ssh.local", "2200", "u", "pw", "127.0.0.1", "127.0.0.2", false),
                with(repository) { listOf(hostFlow, portFlow, usernameFlow, passwordFlow, dnsFlow, dnsSecondaryFlow, dnsProtectionFlow).map { it.first() } },
            )
        }

        rule.onNodeWithText("Settings").performClick()
        waitForText("ssh.local")
        rule.onNode(isToggleable()).assertIsOff()
        rule.onNodeWithText("Host").performTextReplacement("other.local")
        // Cancel must drop the edited host: both the main screen and the store keep ssh.local.
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        waitForText("ssh.local:2200")
        assertEquals("ssh.local", runBlocking { repository.hostFlow.first() })
    }

    @Test
    fun connectAsksForSettingsThenPermissionThenStartsAndStopsTheService() {
        save("", "")
        rule.onNodeWithText("Connect").performClick()
        rule.onNodeWithText("Settings incomplete").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Settings incomplete").assertDoesNotExist()

        save("127.0.0.1", "u")
        // Waiting for host and port on screen makes Connect see the complete settings rather than
        // the empty ones.
        waitForText("127.0.0.1:2222")
        val activity = shadowOf(rule.activity)
        rule.onNodeWithText("Connect").performClick()
        // The permission request recorded by the shadow is answered with a cancel, which must end
        // in the Error status.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitForText("Status: Error")

        rule.onNodeWithText("Connect").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitForText("Status: Connecting…")
        // Started services are read in order from the shadow's queue, so START must come from the
        // granted permission and STOP from Disconnect.
        assertEquals(TunnelVpnService.ACTION_START, activity.nextStartedService.action)
        rule.onNodeWithText("Disconnect").performClick()
        assertEquals(TunnelVpnService.ACTION_STOP, activity.nextStartedService.action)
    }

    @Test
    fun adBannerShowsTheRemoteHtmlAndOpensLinksOutside() {
        val webView = findWebView(rule.activity.window.decorView)!!
        // The page loads asynchronously, so the test waits until the shadow records a
        // loadDataWithBaseURL call, then expects exactly the served body.
        rule.waitUntil(10_000) { shadowOf(webView).lastLoadDataWithBaseURL != null }
        assertEquals(AD_HTML, shadowOf(webView).lastLoadDataWithBaseURL.data)

        val client = shadowOf(webView).webViewClient
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/offer"))
        shadowOf(rule.activity.application).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW to "https://shop.example/offer", action to dataString)
        }
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"))
    }

    /**
     * Searches depth-first in child order and returns the first WebView found, or null when the
     * tree has none.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    private companion object {
        const val AD_HTML = "<a href=\"https://shop.example/offer\">Ferret food</a>"
    }
}
