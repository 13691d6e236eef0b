/*
 * Feeds hand-built IPv4 packets into PacketProcessor through a Tun and checks the packets it
 * writes back. It covers TCP relaying with sequence numbers, FIN and RST; DNS relaying over TCP or
 * UDP depending on DNS protection; and a SOCKS5 CONNECT reply carrying an IPv6 address. Each test
 * instance starts its own SSH server. startProcessor either opens an SSH client whose proxy
 * listens on 10808, or points the processor at a proxy the test supplies. tearDown stops the
 * processor, the client and the server in that order.
 */
package pelvorix.shadowferret.community.vpn

import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pelvorix.shadowferret.community.DEVICE
import pelvorix.shadowferret.community.LOCAL
import pelvorix.shadowferret.community.PASSWORD
import pelvorix.shadowferret.community.ShadowProtectingVpnService
import pelvorix.shadowferret.community.Tun
import pelvorix.shadowferret.community.USER
import pelvorix.shadowferret.community.ssh.SshClientManager
import pelvorix.shadowferret.community.startEchoServer
import pelvorix.shadowferret.community.startSshServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProtectingVpnService::class])
class PacketProcessorTest {
    private val sshServer = startSshServer()
    private val ssh = SshClientManager(ApplicationProvider.getApplicationContext())
    private val tun = Tun()
    private var processor: PacketProcessor? = null

    /** Relays through the SSH tunnel's proxy on 10808, or through the proxy on the given port. */
    private fun startProcessor(dnsProtection: Boolean, proxyPort: Int = 10808) {
        // Only the default port starts the SSH client, whose last argument is the local proxy
        // port; a proxy supplied by the test needs no SSH.
        if (proxyPort == 10808) ssh.start("127.0.0.1", sshServer.port, USER, PASSWORD, 10808)
        val service = Robolectric.buildService(TunnelVpnService::class.java).get()
        processor = PacketProcessor(tun.app, "127.0.0.1", proxyPort, listOf("127.0.0.1"), dnsProtection, service).apply { start() }
    }

    @After
    fun tearDown() {
        // Null when a test never started the processor.
        processor?.stop()
        ssh.stop()
        sshServer.stop(true)
    }

    @Test
    fun relaysTcpWithSequenceNumbersFinAndRst() {
        val echo = startEchoServer()
        startProcessor(dnsProtection = true)

        // SYN+ACK is 0x12 and must acknowledge the ISN plus one, 5001; mySeq is the processor's
        // ISN plus one, the next sequence number it will use.
        val synAck = tun.connect(40000, echo.localPort, isn = 5000)
        assertEquals(0x12, synAck.flags)
        assertEquals(5001, synAck.acknowledgmentNumber)
        val mySeq = synAck.sequenceNumber + 1

        tun.write(PacketBuilder.buildTcpPacket(DEVICE, 40000, LOCAL, echo.localPort, 5001, mySeq, 0x18, "hello".toByteArray()))
        val replies = listOf(tun.nextTcp(), tun.nextTcp())
        // Both the ACK for hello and its echo carry ack 5006, which is 5001 plus five bytes, and
        // sequence mySeq, since the ACK carries no data; their order is not assumed.
        assertTrue(replies.all { it.acknowledgmentNumber == 5006 && it.sequenceNumber == mySeq })
        assertEquals("hello", String(replies.single { it.payloadLength > 0 }.getPayload()))
        // The echo has an odd payload length, which the checksum pads.
        replies.forEach { assertChecksums(it.ipPacket) }

        // A retransmitted segment is acknowledged again but not passed on twice.
        tun.write(PacketBuilder.buildTcpPacket(DEVICE, 40000, LOCAL, echo.localPort, 5001, mySeq + 5, 0x18, "hello".toByteArray()))
        tun.write(PacketBuilder.buildTcpPacket(DEVICE, 40000, LOCAL, echo.localPort, 5006, mySeq + 5, 0x18, "!".toByteArray()))
        // Three replies are read: two ACKs and one echo. Their joined payloads must be only the
        // exclamation mark, so the resent hello produced no data.
        assertEquals("!", List(3) { tun.nextTcp() }.joinToString("") { String(it.getPayload()) })

        // After an RST the session is gone: its next segment is dropped without a reply.
        val other = tun.connect(40001, echo.localPort, isn = 9000)
        tun.write(PacketBuilder.buildTcpPacket(DEVICE, 40001, LOCAL, echo.localPort, 9001, 0, 0x04))
        tun.write(PacketBuilder.buildTcpPacket(DEVICE, 40001, LOCAL, echo.localPort, 9001, other.sequenceNumber + 1, 0x18, "x".toByteArray()))
        assertNull(tun.next(2))

        // Last, as the proxy may still echo "bye" after the FIN: the FIN+ACK acknowledges the data
        // that comes with the FIN too.
        tun.write(PacketBuilder.buildTcpPacket(DEVICE, 40000, LOCAL, echo.localPort, 5007, mySeq + 6, 0x19, "bye".toByteArray()))
        // Flags 0x19 are FIN, PSH and ACK at 5007, one past the exclamation mark. The FIN+ACK then
        // acknowledges 5007 plus three bytes plus one for the FIN, giving 5011.
        val finAck = List(2) { tun.nextTcp() }.single { it.isFin }
        assertEquals(0x11, finAck.flags)
        assertEquals(5011, finAck.acknowledgmentNumber)
    }

    @Test
    fun relaysDnsOverTcpWhenProtectedAndDropsOtherUdp() {
        // The server reads the two-byte length prefix that frames DNS over TCP, answers one query
        // with the same framing, and accepts no further connection.
        val dnsServer = ServerSocket(5353, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            dnsServer.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                val query = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
                socket.getOutputStream().write(ByteBuffer.allocate(2 + query.size).putShort(query.size.toShort()).put(answer(query)).array())
            }
        }
        startProcessor(dnsProtection = true)
        dnsServer.use { assertDnsAnswered() }

        // Port 1234 is not a DNS port in these tests, so this datagram must go unanswered.
        tun.write(PacketBuilder.buildUdpPacket(DEVICE, 33333, LOCAL, 1234, query))
        assertNull(tun.next(2))
    }

    @Test
    fun relaysDnsOverUdpWithoutProtection() {
        val dnsServer = DatagramSocket(InetSocketAddress("127.0.0.1", 5353))
        thread(isDaemon = true) {
            // A 512-byte buffer takes the query; only the received length is answered, back to the
            // sender's address.
            val packet = DatagramPacket(ByteArray(512), 512)
            dnsServer.receive(packet)
            dnsServer.send(DatagramPacket(answer(packet.data.copyOf(packet.length)), packet.length, packet.socketAddress))
        }
        startProcessor(dnsProtection = false)
        dnsServer.use { assertDnsAnswered() }
    }

    @Test
    fun readsTheWholeConnectReplyOfAProxyThatBindsAnIpv6Address() {
        // A SOCKS5 stand-in whose 22-byte CONNECT reply carries an IPv6 address; then it echoes.
        val proxy = startEchoServer {
            val input = DataInputStream(it.getInputStream())
            // In SOCKS5 order, the exchange is: a three-byte greeting; a reply choosing no
            // authentication; a ten-byte CONNECT request for an IPv4 address and port; then a
            // reply whose address type 4 is followed by 16 address bytes and 2 port bytes.
            input.readFully(ByteArray(3))
            it.getOutputStream().write(byteArrayOf(5, 0))
            input.readFully(ByteArray(10))
            it.getOutputStream().write(byteArrayOf(5, 0, 0, 4) + ByteArray(18))
        }
        startProcessor(dnsProtection = true, proxyPort = proxy.localPort)
        proxy.use {
            val synAck = tun.connect(40002, 80)
            tun.write(PacketBuilder.buildTcpPacket(DEVICE, 40002, LOCAL, 80, 5001, synAck.sequenceNumber + 1, 0x18, "hi".toByteArray()))
            // Had only ten bytes of that reply been read, the twelve left over would reach the
            // device ahead of the echoed hi.
            assertEquals("hi", String(listOf(tun.nextTcp(), tun.nextTcp()).single { it.payloadLength > 0 }.getPayload()))

            // Over TCP the DNS query comes back as its own answer.
            tun.write(PacketBuilder.buildUdpPacket(DEVICE, 33333, LOCAL, 53, query))
            assertArrayEquals(query, UdpPacket(tun.next() ?: throw AssertionError("no DNS answer")).payload)
        }
    }

    /**
     * answer works on a copy, so this array stays the original query for both sending and
     * comparing.
     */
    private val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a'.code.toByte(), 0, 0, 1, 0, 1)

    /** The DNS stand-ins answer a query with its header's QR bit set. */
    private fun answer(query: ByteArray) = query.copyOf().also { it[2] = (it[2].toInt() or 0x80).toByte() }

    private fun assertDnsAnswered() {
        tun.write(PacketBuilder.buildUdpPacket(DEVICE, 33333, LOCAL, 5353, query))
        val reply = tun.next() ?: throw AssertionError("no DNS answer")
        UdpPacket(reply).run {
            // Ports come from the UDP view and addresses from the IP packet. The reply must run
            // from LOCAL:5353 to DEVICE:33333, which is the query's endpoints swapped.
            assertEquals(listOf(LOCAL, 5353, DEVICE, 33333), listOf(reply.sourceAddress, sourcePort, reply.destinationAddress, destinationPort))
            assertArrayEquals(answer(query), payload)
        }
        // The 19-byte answer has an odd length too.
        assertChecksums(reply)
    }

    /** A packet whose checksums are right sums to zero over the IP header and over pseudo-header plus segment. */
    private fun assertChecksums(packet: IpPacket) {
        val bytes = packet.buffer.array()
        // A 20-byte IP header is assumed, so the pseudo-header takes the source and destination
        // addresses from bytes 12 to 19, then a zero, the protocol and the segment length. For
        // example, a 45-byte packet gives a 25-byte segment and 12 + 25 = 37 bytes to sum.
        assertEquals(0, ProtocolUtils.computeChecksum(packet.buffer, 0, 20).toInt())
        val length = packet.totalLength - 20
        val pseudo = ByteBuffer.allocate(12 + length).put(bytes, 12, 8).put(0).put(packet.protocol.toByte())
            .putShort(length.toShort()).put(bytes, 20, length)
        assertEquals(0, ProtocolUtils.computeChecksum(pseudo, 0, pseudo.capacity()).toInt())
    }
}
