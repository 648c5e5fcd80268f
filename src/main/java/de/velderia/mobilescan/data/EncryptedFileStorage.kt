/*
 * Stores named byte blobs in one root directory, encrypted by caller-supplied functions that
 * detect, encrypt and decrypt content. Each write goes to a temporary file that is then moved over
 * the target, atomically where the file system supports it. Reading a file still stored in plain
 * form rewrites it encrypted.
 */
package de.velderia.mobilescan.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class EncryptedFileStorage(
    private val root: File,
    private val maxPlainBytes: Int,
    private val isEncrypted: (ByteArray) -> Boolean,
    private val encrypt: (ByteArray) -> ByteArray,
    private val decrypt: (ByteArray) -> ByteArray,
) {
    fun read(name: String): ByteArray? {
        val file = file(name)
        if (!file.exists()) return null
        val stored = file.readBytes()
        return if (isEncrypted(stored)) {
            decrypt(stored).also {
                // The limit is checked on the decrypted plaintext, not on the stored size.
                require(it.size <= maxPlainBytes) { "Datei überschreitet die zulässige Größe." }
            }
        } else {
            // Plain files are re-encrypted in place on first read.
            writeEncrypted(name, stored)
            require(stored.size <= maxPlainBytes) { "Datei überschreitet die zulässige Größe." }
            stored
        }
    }

    fun write(name: String, plain: ByteArray) {
        require(plain.size <= maxPlainBytes) { "Datei überschreitet die zulässige Größe." }
        writeEncrypted(name, plain)
    }

    private fun writeEncrypted(name: String, plain: ByteArray) {
        root.mkdirs()
        val target = file(name)
        // The temporary file sits next to the target in root, so the move stays inside one
        // directory.
        val temporary = file("$name.tmp")
        try {
            temporary.writeBytes(encrypt(plain))
            moveReplacing(temporary, target)
        } catch (exception: Exception) {
            // The target is left as it was; the temporary file is removed and the exception is
            // rethrown.
            runCatching { temporary.delete() }
            throw exception
        }
    }

    fun delete(name: String): Boolean = file(name).delete()

    fun cleanup(referencedNames: Set<String>) {
        root.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            // Files ending in ".tmp" are deleted even when their name is in referencedNames.
            if (file.name.endsWith(".tmp") || file.name !in referencedNames) {
                runCatching { file.delete() }
            }
        }
    }

    private fun file(name: String): File {
        // The name must equal its own last path component, so "a/b" is rejected.
        require(name.isNotBlank() && name == File(name).name) { "Ungültiger Dateiname." }
        return File(root, name)
    }

    private fun moveReplacing(source: File, target: File) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (exception: AtomicMoveNotSupportedException) {
            // Falls back to a plain replacing move.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
