/*
 * Reads raw IP packets from a VPN TUN descriptor on one pooled thread and sends each one on by
 * protocol. TCP packets go to TcpSession objects keyed by a four-tuple string. UDP aimed at DNS
 * ports is relayed either directly over a protected UDP socket or over TCP through the SOCKS5
 * proxy. Everything else is dropped. DNS replies come back through sendToTun, which is also handed
 * to each session as this processor; it writes to the TUN and counts bytes under the same monitor
 * the read loop and getAndResetStats use. start must run before packets flow, and stop tears down
 * sessions, the pool and both streams only once.
 */
package pelvorix.shadowferret.community.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The vpnInterface descriptor is not kept as a field; only the two streams opened on it at
 * construction are.
 */
class PacketProcessor(
    vpnInterface: ParcelFileDescriptor,
    private val socksHost: String,
    private val socksPort: Int,
    private val dnsServers: List<String>,
    private val dnsProtection: Boolean,
    private val vpnService: VpnService
) {
    /**
     * Both streams wrap the same TUN descriptor: reading yields packets leaving the device, and
     * writing injects packets toward it.
     */
    private val inputStream = FileInputStream(vpnInterface.fileDescriptor)
    private val outputStream = FileOutputStream(vpnInterface.fileDescriptor)
    
    /**
     * Keys have the form "src:port -> dst:port" as built in processPacket, so removeSession must
     * be given a string in exactly that form.
     */
    private val sessions = ConcurrentHashMap<String, TcpSession>()
    /**
     * A cached pool gives the read loop and each DNS relay task their own thread, so a relay
     * blocked on the network does not hold up reading.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val running = AtomicBoolean(false)

    /**
     * bytesIn and bytesOut count one interval and are zeroed by getAndResetStats, while the totals
     * are never reset. Out means read from the TUN, and in means written to it.
     */
    private var bytesIn: Long = 0
    private var bytesOut: Long = 0
    private var totalBytesIn: Long = 0
    private var totalBytesOut: Long = 0

    companion object {
        private const val TAG = "PacketProcessor"
        /**
         * Size of the reused read buffer and of the UDP reply buffer, so at most 1500 bytes are
         * taken per read.
         */
        private const val MTU = 1500
    }

    fun start() {
        // compareAndSet makes a second start a no-op while the loop is already running.
        if (!running.compareAndSet(false, true)) return
        executor.execute {
            // One buffer is reused for every read, so each packet's parsed views share it with the
            // next read.
            val buffer = ByteBuffer.allocate(MTU)
            try {
                while (running.get()) {
                    buffer.clear()
                    val len = inputStream.read(buffer.array())
                    if (len > 0) {
                        // The counters share the lock of sendToTun and getAndResetStats.
                        synchronized(this@PacketProcessor) {
                            bytesOut += len
                            totalBytesOut += len
                        }
                        // limit marks where this packet ends inside the larger buffer.
                        buffer.limit(len)
                        processPacket(buffer)
                    }
                }
            } catch (e: Exception) {
                // Once stop has cleared running, an exception from the closed stream is expected
                // and not logged. Any exception ends the loop.
                if (running.get()) Log.e(TAG, "Error in packet loop", e)
            }
        }
    }

    fun stop() {
        if (running.compareAndSet(true, false)) {
            // Sessions are closed before the map is cleared, so none stays open without a
            // reference.
            sessions.values.forEach { it.close() }
            sessions.clear()
            // shutdownNow interrupts the read loop thread and any DNS relay tasks still running.
            executor.shutdownNow()
            try {
                inputStream.close()
            } catch (e: Exception) {}
            try {
                outputStream.close()
            } catch (e: Exception) {}
        }
    }

    private fun processPacket(buffer: ByteBuffer) {
        val ipPacket = IpPacket(buffer)
        if (ipPacket.isTcp) {
            val tcpPacket = TcpPacket(ipPacket)
            val sessionKey = "${ipPacket.sourceAddress}:${tcpPacket.sourcePort} -> ${ipPacket.destinationAddress}:${tcpPacket.destinationPort}"
            
            var session = sessions[sessionKey]
            // Only a SYN opens a session, so other packets for an unknown key are dropped without
            // a log line.
            if (session == null && tcpPacket.isSyn) {
                Log.d(TAG, "New TCP Session Request: $sessionKey")
                session = TcpSession(
                    ipPacket.sourceAddress,
                    tcpPacket.sourcePort,
                    ipPacket.destinationAddress,
                    tcpPacket.destinationPort,
                    socksHost,
                    socksPort,
                    this
                )
                sessions[sessionKey] = session
                // The session is registered before start, so packets that arrive right afterward
                // already find it.
                session.start()
            }
            if (session != null) {
                // The opening SYN is also handed to the new session.
                session.handlePacket(tcpPacket)
            }
        } else if (ipPacket.protocol == 17) {
            val udpPacket = UdpPacket(ipPacket)
            handleUdpPacket(udpPacket)
        } else {
            Log.v(TAG, "Packet dropped. Protocol: ${ipPacket.protocol}")
        }
    }

    private fun handleUdpPacket(udpPacket: UdpPacket) {
        val dstPort = udpPacket.destinationPort
        val srcPort = udpPacket.sourcePort
        val srcAddr = udpPacket.ipPacket.sourceAddress

        // Only ports 53 and 5353 pass. The destination port is reused as the upstream server port,
        // so a query to 5353 goes to port 5353 of the chosen server.
        if (dstPort != 53 && dstPort != 5353) {
            Log.d(TAG, "UDP packet dropped (Non-DNS). Port: $dstPort")
            return
        }

        val query = udpPacket.payload
        // Only the first configured server is used, and an empty list falls back to a fixed
        // address.
        val dnsServer = dnsServers.firstOrNull() ?: "1.1.1.1"

        // With protection on, the query travels through the SOCKS proxy over TCP instead of
        // leaving as plain UDP.
        if (dnsProtection) {
            relayDnsOverTcp(query, dnsServer, dstPort, srcAddr, srcPort)
        } else {
            relayDnsOverUdp(query, dnsServer, dstPort, srcAddr, srcPort)
        }
    }

    private fun relayDnsOverUdp(query: ByteArray, dnsServer: String, dnsPort: Int, srcAddr: Int, srcPort: Int) {
        executor.execute {
            var udpSocket: DatagramSocket? = null
            try {
                udpSocket = DatagramSocket().apply {
                    // VpnService.protect keeps this socket's traffic out of the VPN, so the query
                    // is not routed back into this TUN.
                    vpnService.protect(this)
                    // Receive waits at most five seconds. A timeout throws and is only logged, so
                    // the client gets no reply.
                    soTimeout = 5000
                }
                val serverAddr = InetAddress.getByName(dnsServer)
                udpSocket.send(DatagramPacket(query, query.size, serverAddr, dnsPort))
                val responseBuffer = ByteArray(MTU)
                val response = DatagramPacket(responseBuffer, responseBuffer.size)
                udpSocket.receive(response)
                val dnsResponseData = response.data.copyOf(response.length)
                // The reply's source is the configured server and port, and its destination is the
                // querying client's address and port. ipToInt gives 0 if the server is a hostname.
                sendToTun(PacketBuilder.buildUdpPacket(ProtocolUtils.ipToInt(dnsServer), dnsPort, srcAddr, srcPort, dnsResponseData))
            } catch (e: Exception) {
                Log.e(TAG, "Direct UDP DNS Relay error: ${e.message}")
            } finally {
                udpSocket?.close()
            }
        }
    }

    private fun relayDnsOverTcp(query: ByteArray, dnsServer: String, dnsPort: Int, srcAddr: Int, srcPort: Int) {
        executor.execute {
            var socket: Socket? = null
            try {
                socket = Socket()
                socket.connect(InetSocketAddress(socksHost, socksPort), 5000)
                socket.soTimeout = 5000
                val out = socket.getOutputStream()
                val `in` = socket.getInputStream()
                
                // SOCKS5 Handshake
                out.write(byteArrayOf(0x05, 0x01, 0x00))
                out.flush()
                val handshakeResponse = ByteArray(2)
                // The greeting offered one method with no authentication. A short read or any
                // other selected method ends the task with no reply.
                if (`in`.read(handshakeResponse) != 2 || handshakeResponse[1].toInt() != 0) return@execute

                // SOCKS5 CONNECT
                val dnsIpBytes = InetAddress.getByName(dnsServer).address
                // Request layout: version 5, CONNECT, reserved 0, address type 1, the address
                // bytes, then a big-endian port, which is 6 bytes plus 4 for IPv4.
                val connectCmd = ByteBuffer.allocate(6 + dnsIpBytes.size)
                connectCmd.put(0x05.toByte())
                connectCmd.put(0x01.toByte())
                connectCmd.put(0x00.toByte())
                connectCmd.put(0x01.toByte())
                connectCmd.put(dnsIpBytes)
                // toShort keeps the low 16 bits, e.g. 53 becomes 0x0035.
                connectCmd.putShort(dnsPort.toShort())
                out.write(connectCmd.array())
                out.flush()
                // The CONNECT reply is 4 bytes, then the bound address (4 bytes for IPv4, 16 for
                // IPv6, or a name after its length byte) and a 2-byte port. All of it is read, so
                // none of it is taken for the DNS reply.
                val reply = DataInputStream(`in`)
                val connectResponse = ByteArray(4)
                reply.readFully(connectResponse)
                if (connectResponse[1].toInt() != 0) return@execute
                // For a name of length 11, this reads 11 + 2 = 13 more bytes after the length
                // byte.
                reply.readFully(ByteArray(when (connectResponse[3].toInt()) { 4 -> 16; 3 -> reply.readUnsignedByte(); else -> 4 } + 2))

                // DNS Request over TCP
                val dnsTcpQuery = ByteBuffer.allocate(query.size + 2)
                // DNS over TCP prefixes each message with its big-endian two-byte length, e.g. a
                // 40-byte query is sent as 00 28 followed by the query.
                dnsTcpQuery.putShort(query.size.toShort())
                dnsTcpQuery.put(query)
                out.write(dnsTcpQuery.array())
                out.flush()

                val lenBuf = ByteArray(2)
                // If a single read returns fewer than two bytes, no reply is sent.
                if (`in`.read(lenBuf) == 2) {
                    // Unsigned big-endian length, e.g. bytes 0x01 0x2C give 300.
                    val respLen = ((lenBuf[0].toInt() and 0xFF) shl 8) or (lenBuf[1].toInt() and 0xFF)
                    val respData = ByteArray(respLen)
                    var totalRead = 0
                    while (totalRead < respLen) {
                        val read = `in`.read(respData, totalRead, respLen - totalRead)
                        if (read == -1) break
                        totalRead += read
                    }
                    // A reply cut short by end of stream is dropped instead of being forwarded in
                    // part.
                    if (totalRead == respLen) {
                        sendToTun(PacketBuilder.buildUdpPacket(ProtocolUtils.ipToInt(dnsServer), dnsPort, srcAddr, srcPort, respData))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "DNS over TCP Relay error: ${e.message}")
            } finally {
                try {
                    socket?.close()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * Synchronized so writes from different relay threads never interleave on the TUN and the
     * counters stay consistent with getAndResetStats. A failed write is logged and not counted.
     */
    @Synchronized
    fun sendToTun(packet: ByteArray) {
        try {
            outputStream.write(packet)
            outputStream.flush()
            bytesIn += packet.size
            totalBytesIn += packet.size
        } catch (e: IOException) {
            Log.e(TAG, "Error writing to TUN", e)
        }
    }

    @Synchronized
    fun getAndResetStats(): Triple<Long, Long, Pair<Long, Long>> {
        val stats = Triple(bytesIn, bytesOut, Pair(totalBytesIn, totalBytesOut))
        bytesIn = 0
        bytesOut = 0
        return stats
    }

    /**
     * Only drops the map entry; the session is not closed here.
     */
    fun removeSession(sessionKey: String) {
        sessions.remove(sessionKey)
    }
}
