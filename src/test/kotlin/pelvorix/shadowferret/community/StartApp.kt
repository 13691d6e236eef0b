/*
 * One Robolectric test that launches MainActivity with native graphics and the tun and protect
 * shadows, optionally drives a real connection, and always saves a PNG of the window. Without
 * ssh.host it only checks that the ShadowFerret text exists and captures the screen.
 */
package pelvorix.shadowferret.community

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pelvorix.shadowferret.community.data.SettingsRepository
import pelvorix.shadowferret.community.data.dataStore
import pelvorix.shadowferret.community.ui.MainActivity
import pelvorix.shadowferret.community.vpn.TunnelVpnService

/**
 * Starts the app under Robolectric, Android's stand-in here, and saves its screen to
 * target/main-screen.png. With -Dssh.host (and ssh.port, ssh.user, ssh.password) it first stores that
 * server as the settings screen does, presses Connect, grants the VPN permission and runs the service.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class])
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val host = System.getProperty("ssh.host")
        if (host != null) {
            runBlocking {
                SettingsRepository(rule.activity.dataStore).saveSettings(
                    host, System.getProperty("ssh.port", "22"), System.getProperty("ssh.user", ""),
                    System.getProperty("ssh.password", ""), "127.0.0.1", "127.0.0.1", true,
                )
            }
            // Waits for the main screen's host:port line, which shows that the stored values have
            // reached MainScreen, before pressing Connect.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("$host:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Connect").performClick()
            val activity = shadowOf(rule.activity)
            // The press launched the permission activity; answering it with RESULT_OK runs
            // startTunnel() through the vpnPermission callback.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            // The foreground start is only recorded, so the service is built from that intent by
            // hand; startCommand(0, 1) delivers it with flags 0 and start id 1.
            Robolectric.buildService(TunnelVpnService::class.java, activity.nextStartedService).create().startCommand(0, 1)
            // Allows up to 30 seconds for the service to set isServiceRunning.
            rule.waitUntil(30_000) { TunnelVpnService.isServiceRunning.value }
        }
        rule.onNodeWithText("ShadowFerret").assertExists()
        val screen = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
