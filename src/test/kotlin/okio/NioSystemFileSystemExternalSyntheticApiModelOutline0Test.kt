/*
 * Checks the helper object in okio. getCachedValue must return the same instance on repeated
 * lookups of one class through a ClassValue, and the two exception factories must put their
 * arguments into the matching fields.
 */
package okio

import java.nio.file.AtomicMoveNotSupportedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class NioSystemFileSystemExternalSyntheticApiModelOutline0Test {
    @Test
    fun readsTheCachedClassValueAndBuildsTheNamedExceptions() {
        // computeValue returns a new Any on every call, so assertSame passes only if the second
        // lookup reuses the cached value.
        val cache = object : ClassValue<Any>() {
            override fun computeValue(type: Class<*>) = Any()
        }
        val first = NioSystemFileSystemExternalSyntheticApiModelOutline0.getCachedValue(cache, String::class.java)
        assertSame(first, NioSystemFileSystemExternalSyntheticApiModelOutline0.getCachedValue(cache, String::class.java))

        val moved: AtomicMoveNotSupportedException = NioSystemFileSystemExternalSyntheticApiModelOutline0.newAtomicMoveNotSupportedException("a", "b", "why")
        assertEquals(listOf("a", "b", "why"), listOf(moved.file, moved.otherFile, moved.reason))
        assertEquals("f", NioSystemFileSystemExternalSyntheticApiModelOutline0.newNoSuchFileException("f").file)
    }
}
