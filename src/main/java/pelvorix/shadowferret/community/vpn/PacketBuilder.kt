/*
 * Builds complete IPv4 packets for the tun side. ipHeader allocates one buffer sized for the whole
 * packet and fills in the 20-byte IP header and its checksum. The TCP or UDP builder then appends
 * its header and payload at the buffer's position, and transportChecksum patches the transport
 * checksum in place. Addresses and ports arrive as Ints and are written big-endian, with ports cut
 * to 16 bits.
 */
package pelvorix.shadowferret.community.vpn

import java.nio.ByteBuffer

/**
 * Builds whole IPv4 packets, with 20-byte IP and TCP headers, to be written into the tun interface.
 */
object PacketBuilder {
    private const val TCP = 6
    private const val UDP = 17

    fun buildTcpPacket(
        srcAddr: Int,
        srcPort: Int,
        dstAddr: Int,
        dstPort: Int,
        seq: Int,
        ack: Int,
        flags: Int,
        payload: ByteArray = ByteArray(0),
    ): ByteArray {
        // E.g. a 100-byte payload gives a tcpLength of 120 and a 140-byte packet.
        val tcpLength = 20 + payload.size
        val buffer = ipHeader(srcAddr, dstAddr, TCP, tcpLength)
        // Data offset 0x50 is five words, no options; the window is the largest without scaling.
        buffer.putShort(srcPort.toShort()).putShort(dstPort.toShort()).putInt(seq).putInt(ack)
            .put(0x50).put(flags.toByte()).putShort(0xFFFF.toShort()).putShort(0).putShort(0).put(payload)
        // Written last because the sum covers the payload; offset 36 is the TCP checksum field, 16
        // bytes into the header that starts at 20.
        buffer.putShort(20 + 16, transportChecksum(buffer, TCP, tcpLength))
        return buffer.array()
    }

    fun buildUdpPacket(srcAddr: Int, srcPort: Int, dstAddr: Int, dstPort: Int, payload: ByteArray): ByteArray {
        val udpLength = 8 + payload.size
        val buffer = ipHeader(srcAddr, dstAddr, UDP, udpLength)
        buffer.putShort(srcPort.toShort()).putShort(dstPort.toShort()).putShort(udpLength.toShort()).putShort(0).put(payload)
        // The UDP checksum field is 6 bytes into the header; the length field above already holds
        // udpLength, e.g. 8 + 32 = 40 for a 32-byte payload.
        buffer.putShort(20 + 6, transportChecksum(buffer, UDP, udpLength))
        return buffer.array()
    }

    private fun ipHeader(srcAddr: Int, dstAddr: Int, protocol: Int, dataLength: Int): ByteBuffer {
        val buffer = ByteBuffer.allocate(20 + dataLength)
        // Version 4 with 5 header words, total length, id 0, Don't Fragment, TTL 64, protocol.
        buffer.put(0x45).put(0).putShort((20 + dataLength).toShort()).putShort(0).putShort(0x4000)
            .put(64).put(protocol.toByte()).putShort(0).putInt(srcAddr).putInt(dstAddr)
        // The checksum field is still zero when the sum is taken, as the IP header checksum
        // requires.
        buffer.putShort(10, ProtocolUtils.computeChecksum(buffer, 0, 20))
        return buffer
    }

    /**
     * The TCP and UDP checksums cover a pseudo-header (addresses, protocol, length) and the segment.
     */
    private fun transportChecksum(packet: ByteBuffer, protocol: Int, length: Int): Short {
        // Copies the source and destination addresses (bytes 12 to 19) into a 12-byte
        // pseudo-header followed by the segment, whose own checksum field is still zero at this
        // point.
        val sum = ByteBuffer.allocate(12 + length)
        sum.put(packet.array(), 12, 8).put(0).put(protocol.toByte()).putShort(length.toShort())
            .put(packet.array(), 20, length)
        return ProtocolUtils.computeChecksum(sum, 0, sum.capacity())
    }
}
