/*
 * Reads TCP header fields at the IP header length inside an IpPacket's buffer using absolute gets.
 * getPayload alone moves the buffer position, and it restores that position before returning.
 */
package pelvorix.shadowferret.community.vpn

import java.nio.ByteBuffer
import pelvorix.shadowferret.community.vpn.ProtocolUtils.toUnsignedInt

class TcpPacket(val ipPacket: IpPacket) {
    val buffer: ByteBuffer = ipPacket.buffer
    val offset: Int = ipPacket.headerLength

    /**
     * Ports are masked into 0..65535, while the sequence and acknowledgment numbers stay signed
     * Ints.
     */
    val sourcePort: Int = buffer.getShort(offset).toInt() and 0xFFFF
    val destinationPort: Int = buffer.getShort(offset + 2).toInt() and 0xFFFF
    val sequenceNumber: Int = buffer.getInt(offset + 4)
    val acknowledgmentNumber: Int = buffer.getInt(offset + 8)
    
    /**
     * The high nibble of byte 12 counts 32-bit words, e.g. 0x50 gives 20 bytes and 0x80 gives 32.
     */
    val dataOffset: Int = (buffer.get(offset + 12).toUnsignedInt() shr 4) * 4
    
    // Flags
    val flags: Int = buffer.get(offset + 13).toUnsignedInt()
    val isSyn: Boolean = (flags and 0x02) != 0
    val isAck: Boolean = (flags and 0x10) != 0
    val isFin: Boolean = (flags and 0x01) != 0
    val isRst: Boolean = (flags and 0x04) != 0
    val isPsh: Boolean = (flags and 0x08) != 0
    
    val payloadOffset: Int = offset + dataOffset
    /**
     * The payload length comes from the IP total length, not from the buffer limit, e.g. 60 total
     * minus 20 IP minus 20 TCP leaves 20.
     */
    val payloadLength: Int = ipPacket.totalLength - ipPacket.headerLength - dataOffset
    
    fun getPayload(): ByteArray {
        val payload = ByteArray(payloadLength)
        val currentPos = buffer.position()
        // get(ByteArray) reads from the current position, so the position is moved to the payload
        // and then restored.
        buffer.position(payloadOffset)
        buffer.get(payload)
        buffer.position(currentPos)
        return payload
    }
}
