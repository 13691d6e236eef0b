/*
 * Computes the Internet checksum over a byte range of a buffer and packs a dotted IPv4 string into
 * an Int.
 */
package pelvorix.shadowferret.community.vpn

import java.nio.ByteBuffer

object ProtocolUtils {
    /**
     * Sums big-endian 16-bit words at absolute indexes, so the buffer position is untouched. An
     * odd last byte is padded with a zero low byte. Carries are then folded in and the complement
     * is returned, e.g. a sum of 0x1FFFE folds to 0xFFFF and returns 0.
     */
    fun computeChecksum(buffer: ByteBuffer, offset: Int, length: Int): Short {
        var sum = 0
        var i = offset
        val end = offset + length - 1
        
        while (i < end) {
            sum += (buffer.get(i).toUnsignedInt() shl 8) or buffer.get(i + 1).toUnsignedInt()
            i += 2
        }
        
        if (i == end) {
            sum += buffer.get(i).toUnsignedInt() shl 8
        }
        
        while (sum shr 16 != 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        
        return (sum.inv() and 0xFFFF).toShort()
    }

    fun ipToInt(ip: String): Int {
        val parts = ip.split(".")
        if (parts.size != 4) return 0
        return (parts[0].toInt() shl 24) or (parts[1].toInt() shl 16) or (parts[2].toInt() shl 8) or (parts[3].toInt())
    }

    fun Byte.toUnsignedInt(): Int = this.toInt() and 0xFF
}
