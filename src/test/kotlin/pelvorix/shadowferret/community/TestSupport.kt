/*
 * Shared fixtures for the JVM tests. They provide an MINA SSH server on loopback with one password
 * user, a loopback echo server, a polling wait, and a Tun that pairs Unix-domain sockets so tests
 * can exchange raw IPv4 with the app's packet loop. ShadowTunBuilder replaces VpnService.Builder:
 * establish() returns a fresh Tun end and publishes the Tun in the companion, where tests pick it
 * up. An optional CyclicBarrier lets a test hold establish() at a chosen moment.
 * ShadowProtectingVpnService makes protect() on datagram sockets succeed.
 */
package pelvorix.shadowferret.community

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import pelvorix.shadowferret.community.vpn.IpPacket
import pelvorix.shadowferret.community.vpn.PacketBuilder
import pelvorix.shadowferret.community.vpn.ProtocolUtils
import pelvorix.shadowferret.community.vpn.TcpPacket

const val USER = "ferret"
const val PASSWORD = "secret"
/**
 * Loopback and the device address in ProtocolUtils' packed form, matching IpPacket's source and
 * destination fields; LOCAL is where the echo and SSH servers listen.
 */
val LOCAL = ProtocolUtils.ipToInt("127.0.0.1")
val DEVICE = ProtocolUtils.ipToInt("10.0.0.1")

/** Stand-in for the SSH host: MINA's SshServer on 127.0.0.1, one user, forwarding allowed. */
fun startSshServer(): SshServer = SshServer.setUpDefaultServer().apply {
    host = "127.0.0.1"
    // Port 0 lets the system pick a free port, read back through SshServer.port after start().
    port = 0
    // The host key is generated in a new temp directory for each call, so each server has its own
    // key.
    keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempDirectory("ssh").resolve("host.key"))
    passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
    forwardingFilter = AcceptAllForwardingFilter.INSTANCE
    start()
}

/**
 * Stand-in for a site reached through the tunnel: echoes each connection until it half-closes,
 * after [first] has run on it.
 */
fun startEchoServer(first: (Socket) -> Unit = {}): ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
    thread(isDaemon = true) {
        while (true) {
            // accept() throws once the ServerSocket is closed, which ends the loop instead of
            // failing the thread.
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            // One daemon thread per connection: first runs, then bytes are copied back until the
            // peer half-closes, and use closes the socket afterwards.
            thread(isDaemon = true) { socket.use { first(it); it.getInputStream().copyTo(it.getOutputStream()) } }
        }
    }
}

fun waitFor(what: String, condition: () -> Boolean) {
    // Polls every 20 ms for up to 20 seconds and fails the test, naming what, on timeout.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * Stand-in for the tun device: a Unix-domain socket pair, one end handed to the app as its
 * interface; the test writes raw IPv4 packets on the other and collects those the app writes back.
 */
class Tun {
    private val path = Files.createTempDirectory("tun").resolve("tun.sock")
    private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
    private val testEnd: SocketChannel = SocketChannel.open(UnixDomainSocketAddress.of(path))
    /**
     * The connect above comes before this accept; that works because the listener queues the
     * pending connection.
     */
    private val appEnd: SocketChannel = server.accept()
    /**
     * Reaches the app side's raw file descriptor through getFD by reflection and wraps it as a
     * ParcelFileDescriptor.
     */
    val app = ParcelFileDescriptor(appEnd.javaClass.getMethod("getFD").apply { isAccessible = true }.invoke(appEnd) as FileDescriptor)
    private val received = LinkedBlockingQueue<ByteBuffer>()

    /** True once the app has closed its end. */
    val closed get() = !app.fileDescriptor.valid()

    init {
        thread(isDaemon = true) {
            val input = DataInputStream(Channels.newInputStream(testEnd))
            // runCatching ends the reader quietly when the app closes its end and readFully hits
            // end of stream.
            runCatching {
                // The socket is a stream: each packet is cut out by its IPv4 total length.
                while (true) {
                    // Reads four bytes to get the total length at offset 2, e.g. 45 00 00 28 gives
                    // 40, then reads the remaining 36 bytes into a copy sized exactly to the
                    // packet.
                    val packet = ByteArray(4).also { input.readFully(it) }
                    val total = ByteBuffer.wrap(packet).getShort(2).toInt() and 0xFFFF
                    received.add(ByteBuffer.wrap(packet.copyOf(total).also { input.readFully(it, 4, total - 4) }))
                }
            }
        }
    }

    /**
     * A tun hands over one packet per read, but this stream socket would join packets written
     * back to back, so each write gives the app time to take its packet first.
     */
    fun write(packet: ByteArray) {
        testEnd.write(ByteBuffer.wrap(packet))
        Thread.sleep(50)
    }

    /**
     * Returns null after the timeout, 15 seconds by default; nextTcp turns that null into an
     * assertion failure.
     */
    fun next(seconds: Long = 15): IpPacket? = received.poll(seconds, TimeUnit.SECONDS)?.let { IpPacket(it) }

    fun nextTcp(): TcpPacket = TcpPacket(next() ?: throw AssertionError("no packet from the tun"))

    /** Opens a connection from 10.0.0.1:port to 127.0.0.1:dstPort and returns the SYN+ACK. */
    fun connect(port: Int, dstPort: Int, isn: Int = 5000): TcpPacket {
        // Flags 0x02 is a bare SYN, with ack 0 and no payload.
        write(PacketBuilder.buildTcpPacket(DEVICE, port, LOCAL, dstPort, isn, 0, 0x02))
        return nextTcp()
    }
}

/** The device's part of VpnService.Builder: establish() hands out a new tun stand-in each time. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @field:RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = builder

    @Implementation
    fun addDnsServer(address: String) = builder

    @Implementation
    fun addDisallowedApplication(packageName: String) = builder

    /** With a gate set, establish() meets the test there twice: once on entry, once to go on. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        // The first await tells the test that establish() was reached and the second releases it,
        // so the test side must match each await with one of its own.
        gate?.run { await(); await() }
        // tun is replaced on every establish(), so a test that reads it after a reconnect gets the
        // newest pair.
        return Tun().also { tun = it }.app
    }

    companion object {
        @Volatile
        var tun: Tun? = null

        @Volatile
        var gate: CyclicBarrier? = null
    }
}

/** protect(DatagramSocket) is the device's part too. */
@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket) = true
}
