/*
 * Runs TunnelVpnService end to end against a local SSH server, with ShadowTunBuilder handing out a
 * Tun for each interface the service builds. Tests save settings to the service's DataStore, then
 * send ACTION_START and ACTION_STOP through onStartCommand. They simulate network loss and return
 * through the ConnectivityManager shadow's callbacks. They also watch the companion flows
 * isServiceRunning, totalTraffic and trafficStats, plus the service log. ShadowTunBuilder.tun and
 * gate are shared across tests, so they are reset before use or in tearDown.
 */
package pelvorix.shadowferret.community.vpn

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import java.net.ConnectException
import java.net.Socket
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import pelvorix.shadowferret.community.DEVICE
import pelvorix.shadowferret.community.LOCAL
import pelvorix.shadowferret.community.PASSWORD
import pelvorix.shadowferret.community.R
import pelvorix.shadowferret.community.ShadowProtectingVpnService
import pelvorix.shadowferret.community.ShadowTunBuilder
import pelvorix.shadowferret.community.USER
import pelvorix.shadowferret.community.data.SettingsRepository
import pelvorix.shadowferret.community.data.dataStore
import pelvorix.shadowferret.community.startEchoServer
import pelvorix.shadowferret.community.startSshServer
import pelvorix.shadowferret.community.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class])
class TunnelVpnServiceTest {
    private val sshServer = startSshServer()
    private val service = Robolectric.buildService(TunnelVpnService::class.java).create().get()

    private fun startWithHost(host: String) {
        runBlocking {
            SettingsRepository(service.dataStore)
                .saveSettings(host, sshServer.port.toString(), USER, PASSWORD, "127.0.0.1", "127.0.0.1", true)
        }
        // Cleared so the checks see only an interface built by this start, or null when none was
        // built.
        ShadowTunBuilder.tun = null
        service.onStartCommand(Intent(TunnelVpnService.ACTION_START), 0, 1)
    }

    @After
    fun tearDown() {
        // Clearing the shared gate keeps one test's barrier out of the next. The stop is sent even
        // when the test has already stopped the service.
        ShadowTunBuilder.gate = null
        service.onStartCommand(Intent(TunnelVpnService.ACTION_STOP), 0, 2)
        sshServer.stop(true)
    }

    @Test
    fun bringsTheTunnelUpFollowsTheNetworkAndStops() {
        val echo = startEchoServer()
        startWithHost("127.0.0.1")
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ShadowFerret VPN", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Traffic is tunnelled through SSH", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)

        waitFor("the tunnel") { TunnelVpnService.isServiceRunning.value }
        val tun = ShadowTunBuilder.tun!!
        val synAck = tun.connect(41000, echo.localPort)
        tun.write(PacketBuilder.buildTcpPacket(DEVICE, 41000, LOCAL, echo.localPort, 5001, synAck.sequenceNumber + 1, 0x18, "ping".toByteArray()))
        assertEquals("ping", String(listOf(tun.nextTcp(), tun.nextTcp()).single { it.payloadLength > 0 }.getPayload()))
        // In: SYN+ACK, ACK and the 44-byte echo; out: the SYN and the 44-byte segment.
        waitFor("traffic counted") { TunnelVpnService.totalTraffic.value == (124L to 84L) }
        waitFor("traffic per second") { TunnelVpnService.trafficStats.value.first > 0 }

        val connectivity = service.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        // Every registered callback hears that the active network is lost, which must take the
        // interface down. onAvailable must then bring up a new Tun, which is checked by identity.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        waitFor("the interface down") { !TunnelVpnService.isServiceRunning.value }
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor("the interface back") { TunnelVpnService.isServiceRunning.value && ShadowTunBuilder.tun !== tun }

        service.onStartCommand(Intent(TunnelVpnService.ACTION_STOP), 0, 2)
        assertFalse(TunnelVpnService.isServiceRunning.value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Nothing listens on the SSH proxy port 10808 after the stop, so the connection is
        // refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 10808) }
    }

    @Test
    fun anInterfaceStillBeingBuiltWhenTheNetworkDropsIsClosed() {
        // With two parties, each await here meets the builder at the barrier. The first meets it
        // while the interface is being built; the second releases it after the network loss is
        // logged. The 20-second limits turn a hang into a TimeoutException.
        val gate = CyclicBarrier(2).also { ShadowTunBuilder.gate = it }
        startWithHost("127.0.0.1")
        gate.await(20, TimeUnit.SECONDS)
        val connectivity = service.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        waitFor("the network loss") { ShadowLog.getLogsForTag("TunnelVpnService").any { it.msg == "Network offline" } }
        gate.await(20, TimeUnit.SECONDS)
        // The interface finished after the loss must be closed rather than kept, and the service
        // must not report running.
        waitFor("the late interface closed") { ShadowTunBuilder.tun?.closed == true && !TunnelVpnService.isServiceRunning.value }
    }

    @Test
    fun destroyedWithoutAStopItClosesTheInterfaceAndSsh() {
        startWithHost("127.0.0.1")
        waitFor("the tunnel") { TunnelVpnService.isServiceRunning.value }
        // onDestroy alone, with no ACTION_STOP, must close the Tun and end SSH, leaving port 10808
        // refused.
        service.onDestroy()
        waitFor("the interface closed") { ShadowTunBuilder.tun!!.closed && !TunnelVpnService.isServiceRunning.value }
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 10808) }
    }

    @Test
    fun withoutAHostNoSshIsTried() {
        startWithHost("")
        // The empty host is caught before SSH: the server sees no session, no interface is built
        // and the service never reports running.
        waitFor("the settings check") { ShadowLog.getLogsForTag("TunnelVpnService").any { it.msg == "Host or Username is empty" } }
        assertTrue(sshServer.activeSessions.isEmpty())
        assertNull(ShadowTunBuilder.tun)
        assertFalse(TunnelVpnService.isServiceRunning.value)
    }
}
