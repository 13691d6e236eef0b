/*
 * Wraps a received IPv4 packet and reads its fixed header fields by absolute index, ignoring the
 * buffer's position; all fields are read once at construction.
 */
package pelvorix.shadowferret.community.vpn

import java.nio.ByteBuffer
import pelvorix.shadowferret.community.vpn.ProtocolUtils.toUnsignedInt

/**
 * An IPv4 header read from the start of the buffer; addresses are big-endian Ints as ipToInt gives.
 */
class IpPacket(val buffer: ByteBuffer) {
    /**
     * The low nibble of the first byte counts 32-bit words, e.g. 0x45 gives 20 bytes.
     */
    val headerLength: Int = (buffer.get(0).toUnsignedInt() and 0x0F) * 4
    /**
     * Masked to undo sign extension, e.g. bytes 0x05 0xDC give 1500.
     */
    val totalLength: Int = buffer.getShort(2).toInt() and 0xFFFF
    val protocol: Int = buffer.get(9).toUnsignedInt()
    val isTcp: Boolean = protocol == 6
    val sourceAddress: Int = buffer.getInt(12)
    val destinationAddress: Int = buffer.getInt(16)
}
