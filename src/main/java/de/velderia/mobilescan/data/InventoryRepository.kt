/*
 * Keeps the inventory items in memory and loads them lazily from an encrypted file, migrating a
 * plaintext legacy JSON file into it. replaceFrom validates a new payload, writes it encrypted
 * through a staged file, and only then swaps the in-memory list. Lookups are delegated to
 * ArticleIdentifier. items, createdAt and loaded are shared state guarded by the object's monitor.
 */
package de.velderia.mobilescan.data

import android.content.Context
import de.velderia.mobilescan.crypto.QueueCrypto
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONException

object InventoryRepository {
    data class Item(
        val number: String,
        val barcode: String,
        val serial: String,
        val name: String,
        val category: String,
        val statusGroup: String,
        val inspectionState: String,
        val isPpe: Boolean,
        val isIssued: Boolean,
        /** UHF RFID EPC of the article. */
        val uhfEpc: String = "",
    )

    private const val FILE_NAME = "inventory.bin"
    private const val LEGACY_FILE_NAME = "inventory.json"
    private val items = mutableListOf<Item>()
    private var createdAt = ""
    /**
     * Once set, loaded is never reset, not even by clear, so the disk is read at most once per
     * process.
     */
    private var loaded = false

    @Synchronized
    fun ensureLoaded(context: Context) {
        if (loaded) return
        // The flag is set before reading, so a failed load is not retried and leaves the inventory
        // empty.
        loaded = true
        val filesDir = context.applicationContext.filesDir
        val file = File(filesDir, FILE_NAME)
        val legacyFile = File(filesDir, LEGACY_FILE_NAME)
        try {
            when {
                // The encrypted store is only decrypted and parsed here, never rewritten.
                file.exists() -> applySnapshot(
                    InventoryReplacement.parse(
                        String(QueueCrypto.decrypt(context, file.readBytes()), Charsets.UTF_8)
                    )
                )
                // Legacy migration: the plaintext JSON is parsed, then written encrypted, then
                // applied; the finally block removes the plaintext copy.
                legacyFile.exists() -> {
                    applySnapshot(
                        InventoryReplacement.prepare(legacyFile.readText(Charsets.UTF_8)) { json ->
                            writeEncrypted(context, json)
                        }
                    )
                }
            }
        } catch (_: Exception) {
            // Any failure (decryption, JSON, I/O or the format check) results in an empty
            // inventory.
            items.clear()
            createdAt = ""
        } finally {
            // The cleartext legacy copy must not linger beside the encrypted
            // store, whether or not migration/decryption succeeded.
            try {
                if (legacyFile.exists()) legacyFile.delete()
            } catch (_: Exception) {
            }
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun replaceFrom(context: Context, json: String): Int {
        // If parsing fails, nothing is written; if writing fails, the exception escapes before
        // applySnapshot, so the in-memory items stay as before.
        applySnapshot(
            InventoryReplacement.prepare(json) { body ->
                writeEncrypted(context, body)
            },
        )
        return items.size
    }

    private fun writeEncrypted(context: Context, json: String) {
        val filesDir = context.applicationContext.filesDir
        val destination = File(filesDir, FILE_NAME)
        // The staged and backup files sit in the same directory as the destination.
        val staged = File(filesDir, "$FILE_NAME.tmp")
        val backup = File(filesDir, "$FILE_NAME.bak")
        // A crash in an earlier save may have left a half-written staged
        // file. It is not a valid replacement candidate, so discard it.
        staged.delete()
        // The encrypted bytes are fully written to the staged file before any move touches the
        // destination.
        staged.writeBytes(QueueCrypto.encrypt(context, json.toByteArray(Charsets.UTF_8)))
        try {
            try {
                // Where supported, the atomic move replaces the destination in one step.
                Files.move(
                    staged.toPath(),
                    destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // A plain move with REPLACE_EXISTING can lose data after the
                // destination is deleted. Rotate into a distinct backup slot
                // instead, and only remove that backup after the new commits.
                backup.delete()
                // The destination is copied, not moved, so it stays in place until the new file
                // replaces it.
                if (destination.exists()) {
                    Files.copy(
                        destination.toPath(),
                        backup.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                try {
                    Files.move(
                        staged.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                    // The backup is dropped only after the new file is in place.
                    backup.delete()
                } catch (failure: Exception) {
                    // On failure, the previous contents are copied back from the backup; a failed
                    // restore is attached as suppressed.
                    if (backup.exists()) {
                        try {
                            Files.copy(
                                backup.toPath(),
                                destination.toPath(),
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                            backup.delete()
                        } catch (restoreFailure: Exception) {
                            failure.addSuppressed(restoreFailure)
                        }
                    }
                    // Rethrowing makes replaceFrom or the legacy migration skip applying the
                    // snapshot.
                    throw failure
                }
            }
        } finally {
            // After a successful move the staged file no longer exists, so this delete matters
            // only on failure paths.
            staged.delete()
        }
    }

    /**
     * The list is replaced wholesale, never merged.
     */
    private fun applySnapshot(snapshot: InventorySnapshot) {
        items.clear()
        items.addAll(snapshot.items)
        createdAt = snapshot.createdAt
    }

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun isEmpty(): Boolean = items.isEmpty()

    @Synchronized
    fun createdAt(): String = createdAt

    /**
     * find is resolve without the extra resolution details.
     */
    @Synchronized
    fun find(code: String): Item? = resolve(code).item

    @Synchronized
    fun resolve(code: String): ArticleIdentifier.Resolution =
        ArticleIdentifier.resolve(code, items)

    @Synchronized
    fun clear(context: Context) {
        // Clears memory and deletes both files; because loaded stays true, a later ensureLoaded
        // does not reload anything.
        items.clear(); createdAt = ""
        val appContext = context.applicationContext
        File(appContext.filesDir, FILE_NAME).delete()
        File(appContext.filesDir, LEGACY_FILE_NAME).delete()
    }
}
