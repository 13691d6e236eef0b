/*
 * Builds java.nio.file exception objects from plain strings and reads values from a ClassValue
 * cache, all through functions that @JvmStatic exposes as static methods to Java callers. Each
 * factory only constructs and returns its exception; throwing it is left to the caller. The object
 * holds no fields, so its functions share no state and can be called in any order.
 */
package okio

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystemAlreadyExistsException
import java.nio.file.FileSystemNotFoundException
import java.nio.file.InvalidPathException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import java.nio.file.NotLinkException
import java.nio.file.ProviderMismatchException

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCachedValue(cache: ClassValue<*>, type: Class<*>): Any? {
        // ClassValue.get computes the value on the first request for a class and returns that same
        // cached value on later requests for the class.
        return cache.get(type)
    }

    @JvmStatic
    fun newAtomicMoveNotSupportedException(source: String?, target: String?, reason: String?): AtomicMoveNotSupportedException {
        // The exception's message combines source, target and reason, and any of them may be null.
        return AtomicMoveNotSupportedException(source, target, reason)
    }

    @JvmStatic
    fun newDirectoryNotEmptyException(file: String?): DirectoryNotEmptyException {
        return DirectoryNotEmptyException(file)
    }

    @JvmStatic
    fun newFileSystemAlreadyExistsException(uri: String?): FileSystemAlreadyExistsException {
        return FileSystemAlreadyExistsException(uri)
    }

    @JvmStatic
    fun newFileSystemNotFoundException(uri: String?): FileSystemNotFoundException {
        return FileSystemNotFoundException(uri)
    }

    @JvmStatic
    fun newInvalidPathException(input: String?, reason: String?): InvalidPathException {
        // Callers must pass non-null input and reason, because the InvalidPathException
        // constructor throws NullPointerException for null.
        return InvalidPathException(input, reason)
    }

    @JvmStatic
    fun newNoSuchFileException(file: String?): NoSuchFileException {
        // The file string becomes the exception's file name, which getFile returns and getMessage
        // includes.
        return NoSuchFileException(file)
    }

    @JvmStatic
    fun newNotDirectoryException(file: String?): NotDirectoryException {
        return NotDirectoryException(file)
    }

    @JvmStatic
    fun newNotLinkException(file: String?): NotLinkException {
        return NotLinkException(file)
    }

    @JvmStatic
    fun newProviderMismatchException(uri: String?): ProviderMismatchException {
        return ProviderMismatchException(uri)
    }

    // Intentionally empty API model markers.
    @JvmStatic
    fun apiOutlineMarker() {
    }

    @JvmStatic
    fun apiOutlineMarkerSecond() {
    }

    @JvmStatic
    fun apiOutlineMarkerThird() {
    }

    @JvmStatic
    fun apiOutlineMarkerFourth() {
    }

    @JvmStatic
    fun apiOutlineMarkerFifth() {
    }
}
