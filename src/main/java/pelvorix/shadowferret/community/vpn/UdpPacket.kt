/*
 * Reads the UDP header from the IP packet's buffer, just past the IP header, and copies the
 * payload out on each access.
 */
package pelvorix.shadowferret.community.vpn

import java.nio.ByteBuffer

class UdpPacket(val ipPacket: IpPacket) {
    val buffer: ByteBuffer = ipPacket.buffer
    val offset = ipPacket.headerLength

    val sourcePort = buffer.getShort(offset).toInt() and 0xFFFF
    val destinationPort = buffer.getShort(offset + 2).toInt() and 0xFFFF
    val length = buffer.getShort(offset + 4).toInt() and 0xFFFF

    val payloadOffset = offset + 8
    /**
     * The length field counts the 8-byte header too, so a length of 20 gives 12 payload bytes.
     */
    val payloadLength = length - 8

    val payload: ByteArray
        get() {
            if (payloadLength <= 0) return ByteArray(0)
            val result = ByteArray(payloadLength)
            // The position is restored so other readers of this buffer see no change.
            val originalPos = buffer.position()
            buffer.position(payloadOffset)
            buffer.get(result)
            buffer.position(originalPos)
            return result
        }
}
