package pelvorix.shadowferret.community.vpn

import android.util.Log
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors

class TcpSession(
    private val srcAddr: Int,
    private val srcPort: Int,
    private val dstAddr: Int,
    private val dstPort: Int,
    private val socksHost: String,
    private val socksPort: Int,
    private val processor: PacketProcessor,
) {
    companion object {
        private const val TAG = "TcpSession"
    }

    enum class State { CLOSED, SYN_SENT, ESTABLISHED, CLOSING }

    private val sessionKey = "$srcAddr:$srcPort -> $dstAddr:$dstPort"

    private var state = State.CLOSED
    private var mySeq = 1000
    private var peerSeq = 0

    // Use a single thread for writing to ensure ordering
    private val writerExecutor = Executors.newSingleThreadExecutor()
    private val seqLock = Any()

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    private val MTU = 1500

    fun handlePacket(packet: TcpPacket) {
        if (packet.isRst) {
            close()
            return
        }

        // A SYN is handled on its own. Any payload or FIN flag on it is ignored.
        if (packet.isSyn) {
            handleSyn(packet)
            return
        }

        // Handle incoming ACKs (peer acknowledging our data)
        if (packet.isAck) {
            handleAck(packet)
        }

        if (packet.payloadLength > 0) {
            handleData(packet)
        }

        if (packet.isFin) {
            handleFin(packet)
        }
    }

    private fun sendRst() {
        val rstData =
            synchronized(seqLock) {
                PacketBuilder.buildTcpPacket(
                    srcAddr = dstAddr,
                    srcPort = dstPort,
                    dstAddr = srcAddr,
                    dstPort = srcPort,
                    seq = mySeq,
                    ack = peerSeq,
                    flags = 0x04, // RST
                )
            }
        processor.sendToTun(rstData)
    }

    private fun handleSyn(packet: TcpPacket) {
        if (state != State.CLOSED) {
            Log.d(TAG, "[$sessionKey] Ignoring duplicate SYN in state $state")
            return
        }

        synchronized(seqLock) {
            peerSeq = packet.sequenceNumber + 1
        }
        state = State.SYN_SENT

        Thread {
            try {
                socket = Socket()
                // The connect times out after 10000 ms. A timeout lands in the catch below.
                socket?.connect(InetSocketAddress(socksHost, socksPort), 10000)
                input = socket?.getInputStream()
                output = socket?.getOutputStream()

                if (performSocks5Handshake()) {
                    Log.i(TAG, "[$sessionKey] SOCKS5 success, completing TCP handshake")
                    val synAck =
                        synchronized(seqLock) {
                            val data =
                                PacketBuilder.buildTcpPacket(
                                    srcAddr = dstAddr,
                                    srcPort = dstPort,
                                    dstAddr = srcAddr,
                                    dstPort = srcPort,
                                    seq = mySeq,
                                    ack = peerSeq,
                                    flags = 0x12, // SYN+ACK
                                )
                            // The SYN takes up one sequence number, so data from the proxy starts
                            // at mySeq + 1 (1001 when the first value is 1000).
                            mySeq++
                            data
                        }
                    processor.sendToTun(synAck)
                    state = State.ESTABLISHED
                    startRelayLoop()
                } else {
                    // Only answer with RST if the session was not already closed (e.g. RST received during handshake)
                    if (state != State.CLOSED) {
                        Log.e(TAG, "[$sessionKey] SOCKS5 handshake failed, sending RST")
                        sendRst()
                    }
                    close()
                }
            } catch (e: Exception) {
                // If connection failed but we were closed (e.g. by a quick RST),
                // this is "normal" from the app's perspective.
                if (state == State.CLOSED) {
                    Log.d(TAG, "[$sessionKey] SOCKS5 connection cancelled (session closed)")
                } else {
                    Log.e(TAG, "[$sessionKey] SOCKS5 connection error: ${e.message}")
                    sendRst()
                }
                close()
            }
        }.start()
    }

    private fun handleAck(packet: TcpPacket) {
        if (state == State.SYN_SENT) {
            state = State.ESTABLISHED
        }
    }

    private fun handleData(packet: TcpPacket) {
        if (state != State.ESTABLISHED) return
        val payload = packet.getPayload()
        val endSeq = packet.sequenceNumber + payload.size

        val data = synchronized(seqLock) {
            // Bytes below peerSeq were already written to the proxy, so a retransmitted segment
            // only adds the bytes past them.
            val seen = (peerSeq - packet.sequenceNumber).coerceIn(0, payload.size)
            // peerSeq only ever moves forward, so a repeated older segment cannot pull the ACK
            // number back.
            if (endSeq > peerSeq) peerSeq = endSeq
            payload.copyOfRange(seen, payload.size)
        }

        // After close() the executor is shut down and execute would throw.
        if (writerExecutor.isShutdown) {
            return
        }

        // A single writer thread keeps payloads in arrival order. The ACK is sent only after the
        // write succeeds.
        writerExecutor.execute {
            try {
                output?.write(data)
                output?.flush()

                val ack =
                    synchronized(seqLock) {
                        // Plain ACK without payload
                        PacketBuilder.buildTcpPacket(
                            dstAddr,
                            dstPort,
                            srcAddr,
                            srcPort,
                            seq = mySeq,
                            ack = peerSeq,
                            flags = 0x10,
                        )
                    }
                processor.sendToTun(ack)
            } catch (e: Exception) {
                if (state != State.CLOSED) {
                    Log.e(TAG, "[$sessionKey] Error writing to SOCKS: ${e.message}")
                }
                close()
            }
        }
    }

    private fun handleFin(packet: TcpPacket) {
        synchronized(seqLock) {
            // The FIN takes up one sequence number after the segment's payload. The reply flags
            // 0x11 are FIN+ACK.
            peerSeq = packet.sequenceNumber + packet.payloadLength + 1
        }
        // Send FIN-ACK back; our FIN takes up one sequence number too.
        val finAck =
            synchronized(seqLock) {
                PacketBuilder.buildTcpPacket(dstAddr, dstPort, srcAddr, srcPort, mySeq, peerSeq, 0x11).also { mySeq++ }
            }
        processor.sendToTun(finAck)

        // CLOSING keeps the relay loop running, so the proxy's remaining data still reaches the
        // app after its FIN.
        if (state == State.ESTABLISHED) {
            state = State.CLOSING
            // Half-close the socket to Proxy, allowing remote to finish sending data. It is queued
            // on the writer, so data still waiting to be written reaches the proxy first.
            try {
                writerExecutor.execute {
                    try {
                        socket?.shutdownOutput()
                    } catch (e: Exception) {
                        close()
                    }
                }
            } catch (e: Exception) {
                close()
            }
        } else {
            close()
        }
    }

    private fun performSocks5Handshake(): Boolean {
        val output = this.output ?: return false
        val input = this.input ?: return false
        output.write(byteArrayOf(0x05, 0x01, 0x00))
        output.flush()
        val methodReply = ByteArray(2)
        // The reply is version plus chosen method. Only method 0, no authentication, is accepted.
        if (input.read(methodReply) != 2 || methodReply[1] != 0.toByte()) return false

        val dstIpBytes = ByteBuffer.allocate(4).putInt(dstAddr).array()
        val connectReq = ByteBuffer.allocate(10)
        // CONNECT request: version 5, command 1 (CONNECT), reserved 0, address type 1 (IPv4), then
        // 4 address bytes and a 2-byte port, 10 bytes in all. ByteBuffer writes both big-endian,
        // and toShort keeps the low 16 bits of the port.
        connectReq.put(5).put(1).put(0).put(1).put(dstIpBytes).putShort(dstPort.toShort())
        output.write(connectReq.array())
        output.flush()
        // The reply is VER, REP, RSV and ATYP, then the bound address and a 2-byte port. Only the
        // REP byte is checked, but the whole reply is read, so none of it reaches the relay.
        val reply = DataInputStream(input)
        val connectReply = ByteArray(4)
        reply.readFully(connectReply)
        if (connectReply[1] != 0.toByte()) {
            // Log the reply code of the rejected connect request
            Log.d(TAG, "[$sessionKey] SOCKS5 Connect Rejected: REP=${connectReply[1]}")
            return false
        }
        // ATYP 1 is an IPv4 address, 4 an IPv6 one, and 3 a name after its length byte.
        val addressLength = when (connectReply[3].toInt()) { 4 -> 16; 3 -> reply.readUnsignedByte(); else -> 4 }
        reply.readFully(ByteArray(addressLength + 2))
        return true
    }

    private fun startRelayLoop() {
        Thread {
            // 1500 minus 20 bytes of IPv4 header and 20 bytes of TCP header without options leaves
            // 1460 payload bytes per segment.
            val buffer = ByteArray(MTU - 40)
            try {
                while (state == State.ESTABLISHED || state == State.CLOSING) {
                    val len = input?.read(buffer) ?: -1
                    // End of stream from the proxy ends the loop, and finally closes the session.
                    if (len <= 0) break
                    val data = buffer.copyOf(len)
                    val tcpData =
                        synchronized(seqLock) {
                            PacketBuilder.buildTcpPacket(
                                dstAddr,
                                dstPort,
                                srcAddr,
                                srcPort,
                                seq = mySeq,
                                ack = peerSeq,
                                flags = 0x18,
                                payload = data,
                            ).also { mySeq += len }
                        }
                    processor.sendToTun(tcpData)
                }
            } catch (e: Exception) {
                if (state != State.CLOSED) {
                    Log.e(TAG, "[$sessionKey] Relay loop error: ${e.message}")
                }
            } finally {
                close()
            }
        }.start()
    }

    /**
     * close() is called from the relay, writer, handshake and packet threads. The lock and the
     * CLOSED check make it run only once.
     */
    @Synchronized
    fun close() {
        if (state == State.CLOSED) return
        state = State.CLOSED

        processor.removeSession(sessionKey)
        // Closing the streams and socket unblocks the relay loop's read, which then ends.
        writerExecutor.shutdownNow()
        try {
            input?.close()
        } catch (e: Exception) {
        }
        try {
            output?.close()
        } catch (e: Exception) {
        }
        try {
            socket?.close()
        } catch (e: Exception) {
        }
    }

    fun start() {
        // Handshake starts on SYN
    }
}
