/*
 * Sequences startup work. Photo cleanup and migration run only after a successful load, and the
 * legacy queue is deleted only once encrypted data is persisted.
 */
package de.velderia.mobilescan.data

/** Storage-free startup sequencing for photo maintenance and legacy queue deletion. */
internal object QueueStartupTransaction {
    fun runPhotoMaintenance(
        loadSucceeded: Boolean,
        referencedPhotos: Set<String>,
        cleanup: (Set<String>) -> Unit,
        migrate: (Set<String>) -> Collection<String>,
    ): Boolean {
        if (!loadSucceeded) return false
        return try {
            cleanup(referencedPhotos)
            // Success needs migrate to return no leftover names, and an exception from either step
            // counts as failure.
            migrate(referencedPhotos).isEmpty()
        } catch (_: Exception) {
            false
        }
    }

    fun deleteLegacy(
        encryptedPersisted: Boolean,
        exists: () -> Boolean,
        delete: () -> Boolean,
    ): Boolean {
        if (!encryptedPersisted) return false
        if (!exists()) return true
        // Deletion is attempted twice before giving up.
        repeat(2) {
            // A failed delete still succeeds if the file has since disappeared.
            if (delete() || !exists()) return true
        }
        return false
    }
}
