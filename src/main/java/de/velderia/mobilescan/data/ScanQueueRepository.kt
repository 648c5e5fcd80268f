/*
 * Holds the scan queue as an in-memory list mirrored to one encrypted file in app storage, loaded
 * once per process; on first load it also moves plaintext or legacy JSON content into the
 * encrypted form. Each mutation hands a copy of the list to a transaction helper whose persist
 * callback writes the candidate list to disk. The in-memory list is replaced only when that write
 * commits, and photo files are deleted afterwards. ensureLoaded has to run first, since a mutation
 * against the still-empty list would persist that empty state over the stored file. A load failure
 * blocks every write and hides pending entries, while a persist failure is only flagged.
 */
package de.velderia.mobilescan.data

import android.content.Context
import de.velderia.mobilescan.crypto.QueueCrypto
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ScanQueueRepository {
    /**
     * Limits only unexported entries through isFull; exported ones do not count, so size() can
     * exceed it.
     */
    const val MAX_ENTRIES = 500
    /**
     * Retention bound passed to the export transaction; photos of entries it prunes are deleted in
     * markExported.
     */
    private const val MAX_EXPORTED_RETAINED = 1_000
    private const val FILE_NAME = "scan-queue.bin"
    private const val LEGACY_FILE_NAME = "scan-queue.json"
    private val entries = mutableListOf<ScanEntry>()
    /**
     * Stays true after a failed load, so a failure is not retried until resetForTest clears it.
     */
    private var loaded = false
    private var loadError = false
    @Volatile private var persistError = false

    @Synchronized fun ensureLoaded(context: Context) {
        if (loaded) return
        loaded = true; loadError = false; persistError = false
        val directory = context.applicationContext.filesDir
        val encryptedFile = File(directory, FILE_NAME)
        val legacyFile = File(directory, LEGACY_FILE_NAME)
        try {
            when {
                encryptedFile.exists() -> {
                    val stored = encryptedFile.readBytes()
                    if (QueueCrypto.isEncrypted(stored)) {
                        val json = String(QueueCrypto.decrypt(context, stored), Charsets.UTF_8)
                        // Returning here keeps loadError set and skips photo maintenance, which
                        // would otherwise run against an incomplete set of referenced photo names.
                        if (!parseInto(json)) { loadError = true; return }
                        if (!QueueStartupTransaction.deleteLegacy(true, legacyFile::exists, legacyFile::delete)) persistError = true
                    } else {
                        // Plaintext content in the main file: re-persist it encrypted before dropping the legacy file.
                        val json = String(stored, Charsets.UTF_8)
                        if (!parseInto(json)) { loadError = true; return }
                        // The legacy file is only considered for deletion after the encrypted
                        // re-write succeeds; a failed write has already set persistError inside
                        // persist.
                        if (persist(context, entries.toList()) && !QueueStartupTransaction.deleteLegacy(true, legacyFile::exists, legacyFile::delete)) persistError = true
                    }
                }
                legacyFile.exists() -> {
                    if (!parseInto(legacyFile.readText(Charsets.UTF_8))) { loadError = true; return }
                    // The first argument to deleteLegacy is whether the encrypted copy was
                    // written, unlike the other branches, which pass true.
                    val migrated = persist(context, entries.toList())
                    if (!QueueStartupTransaction.deleteLegacy(migrated, legacyFile::exists, legacyFile::delete)) persistError = true
                }
            }
        } catch (_: Exception) { entries.clear(); loadError = true; return }
        // Reached after a clean parse, or with an empty list when neither file exists; the catch
        // above clears entries so no partly parsed list survives.
        val referenced = entries.mapNotNull { it.photoFileName }.toSet()
        // Photo cleanup and migration both go through runPhotoMaintenance, and a false result is
        // recorded only as a persist error.
        val maintained = QueueStartupTransaction.runPhotoMaintenance(true, referenced, { PhotoStorage.cleanup(context, it) }, { PhotoMigration.migrateAll(it) { name -> PhotoStorage.read(context, name) } })
        if (!maintained) persistError = true
    }

    /**
     * Replaces entries with every object that parses and returns false if any failed; a text that
     * is not a JSON array throws instead, and the caller catches that. Example: three objects, one
     * with an unknown Action, leave two entries and return false, which ensureLoaded turns into a
     * load error.
     */
    private fun parseInto(json: String): Boolean {
        val array = JSONArray(json)
        entries.clear()
        var valid = true
        for (index in 0 until array.length()) {
            try {
                val obj = array.getJSONObject(index)
                val action = ScanAction.entries.firstOrNull { it.wireValue == obj.optString("Action") } ?: throw IllegalArgumentException("Ungültige Aktion.")
                entries.add(ScanEntry(
                    id = obj.optString("Id", UUID.randomUUID().toString()),
                    code = obj.getString("Code"),
                    action = action,
                    person = obj.optString("Person", "").ifBlank { null },
                    timestampIso = obj.optString("Timestamp", ""),
                    exported = obj.optBoolean("Exported", false),
                    label = obj.optString("Label", "").ifBlank { null },
                    note = obj.optString("Note", "").ifBlank { null },
                    photoFileName = obj.optString("Photo", "").ifBlank { null }
                ))
            } catch (_: Exception) { valid = false }
        }
        return valid
    }

    @Synchronized fun hadLoadError(): Boolean = loadError
    /**
     * Unsynchronized read of the volatile flag.
     */
    fun hadPersistError(): Boolean = persistError
    @Synchronized fun all(): List<ScanEntry> = entries.toList()
    /**
     * Returns nothing after a load error, so entries from a partly failed parse are never offered
     * for export.
     */
    @Synchronized fun pending(): List<ScanEntry> = if (loadError) emptyList() else entries.filter { !it.exported }
    @Synchronized fun pendingCount(): Int = if (loadError) 0 else entries.count { !it.exported }
    @Synchronized fun size(): Int = entries.size
    /**
     * Ignores loadError, unlike pendingCount.
     */
    @Synchronized fun isFull(): Boolean = entries.count { !it.exported } >= MAX_ENTRIES

    @Synchronized fun add(context: Context, entry: ScanEntry): Boolean {
        if (loadError) return false
        // Hands the transaction a copy and lets its callback persist the candidate list; memory
        // only changes on commit, so a failed write leaves memory matching the file.
        val result = QueueMutationTransaction.append(entries.toList(), entry) { persist(context, it) }
        if (!result.committed) return false
        entries.clear(); entries.addAll(result.entries)
        return true
    }

    @Synchronized fun update(context: Context, id: String, transform: (ScanEntry) -> ScanEntry): Boolean {
        if (loadError) return false
        val result = QueueMutationTransaction.update(entries.toList(), id, transform) { persist(context, it) }
        if (!result.committed) return false
        entries.clear(); entries.addAll(result.entries)
        return true
    }

    @Synchronized fun markExported(context: Context, snapshots: Collection<ScanEntry>): QueueExportTransaction.Result {
        // Returns an uncommitted result built from the current list and never calls persist.
        if (loadError) return QueueExportTransaction.Result(entries.toList(), false, 0, snapshots.size, emptySet())
        val result = QueueExportTransaction.commit(entries.toList(), snapshots, MAX_EXPORTED_RETAINED) { persist(context, it) }
        if (!result.committed) return result
        entries.clear(); entries.addAll(result.entries)
        // Photo deletion happens after the commit, and its failures are swallowed, so a leftover
        // file never undoes a committed change.
        result.prunedPhotoNames.forEach { runCatching { PhotoStorage.delete(context, it) } }
        return result
    }

    @Synchronized fun replacePhoto(context: Context, id: String, newPhotoName: String): Boolean {
        // The already-saved new photo is removed so it is not left behind when the queue cannot be
        // written.
        if (loadError) { runCatching { PhotoStorage.delete(context, newPhotoName) }; return false }
        val result = QueuePhotoTransaction.replace(entries.toList(), id, newPhotoName) { persist(context, it) }
        if (result.committed) { entries.clear(); entries.addAll(result.entries) }
        // Runs whether or not the transaction committed, using the deletion list the transaction
        // chose for that outcome.
        result.photoNamesToDelete.forEach { runCatching { PhotoStorage.delete(context, it) } }
        return result.committed
    }

    @Synchronized fun remove(context: Context, id: String): Boolean {
        if (loadError) return false
        val result = QueuePhotoTransaction.remove(entries.toList(), id) { persist(context, it) }
        if (!result.committed) return false
        entries.clear(); entries.addAll(result.entries)
        result.photoNamesToDelete.forEach { runCatching { PhotoStorage.delete(context, it) } }
        return true
    }

    @Synchronized fun clear(context: Context): Boolean {
        if (loadError) return false
        val result = QueuePhotoTransaction.clear(entries.toList()) { persist(context, it) }
        if (!result.committed) return false
        entries.clear()
        result.photoNamesToDelete.forEach { runCatching { PhotoStorage.delete(context, it) } }
        return true
    }

    /**
     * Uses the same keys that parseInto reads; null optional fields are left out, and parseInto
     * turns missing or blank values back into null.
     */
    fun toJson(list: List<ScanEntry>): String = JSONArray().also { array -> list.forEach { entry -> array.put(JSONObject().apply {
        put("Id", entry.id); put("Code", entry.code); put("Action", entry.action.wireValue)
        if (entry.person != null) put("Person", entry.person)
        put("Timestamp", entry.timestampIso); put("Exported", entry.exported)
        if (entry.label != null) put("Label", entry.label); if (entry.note != null) put("Note", entry.note)
        if (entry.photoFileName != null) put("Photo", entry.photoFileName)
    }) } }.toString()

    // Writes the encrypted snapshot to a temp file, then moves it over the queue file (atomically when supported).
    private fun persist(context: Context, snapshot: List<ScanEntry> = entries): Boolean {
        val directory = context.applicationContext.filesDir
        // The temp file has a fixed name; concurrent writes are avoided only because every caller
        // of persist holds the object lock.
        val temporary = File(directory, "$FILE_NAME.tmp")
        return try {
            val target = File(directory, FILE_NAME)
            temporary.writeBytes(QueueCrypto.encrypt(context, toJson(snapshot).toByteArray(Charsets.UTF_8)))
            // Falls back to a plain replacing move when the file system cannot move atomically.
            try { Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
            catch (_: AtomicMoveNotSupportedException) { Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // A successful write clears any earlier persist error, including one recorded during
            // loading.
            persistError = false
            true
        } catch (_: Exception) { persistError = true; runCatching { temporary.delete() }; false }
    }

    /**
     * Clears all state so the next ensureLoaded reads from disk again.
     */
    internal fun resetForTest() { synchronized(this) { entries.clear(); loaded = false; loadError = false; persistError = false } }
}
