/*
 * Changes which photo file a queue entry owns, removes an entry, or clears the queue, and names
 * the photo files the caller should delete. The new list is persisted first, and old photos are
 * reported only after a successful write. A failed replace reports the new photo instead, so the
 * caller can discard it.
 */
package de.velderia.mobilescan.data

/**
 * Storage-free photo ownership transaction. The caller supplies the durable persistence
 * operation.
 */
internal object QueuePhotoTransaction {
    data class Result(
        val entries: List<ScanEntry>,
        val committed: Boolean,
        val photoNamesToDelete: Set<String>,
    )

    fun replace(
        current: List<ScanEntry>,
        id: String,
        newPhotoName: String,
        persist: (List<ScanEntry>) -> Boolean,
    ): Result {
        val index = current.indexOfFirst { it.id == id }
        /**
         * Nothing will reference the new photo here, so it is returned for deletion.
         */
        if (index < 0) return Result(current, false, setOf(newPhotoName))

        val oldPhotoFileName = current[index].photoFileName
        val next = current.toMutableList()
        next[index] = next[index].copy(photoFileName = newPhotoName)
        if (!persist(next)) {
            return Result(current, false, setOf(newPhotoName))
        }

        /**
         * The old file is listed only if it differs from the new name and no other entry still
         * shares it.
         */
        val stale = oldPhotoFileName
            ?.takeIf { it != newPhotoName && next.none { other -> other.photoFileName == it } }
        return Result(next, true, setOf(stale).filterNotNull().toSet())
    }

    fun remove(
        current: List<ScanEntry>,
        id: String,
        persist: (List<ScanEntry>) -> Boolean,
    ): Result {
        val entry = current.firstOrNull { it.id == id }
            ?: return Result(current, false, emptySet())
        val next = current.filterNot { it.id == id }
        if (!persist(next)) return Result(current, false, emptySet())

        val stale = entry.photoFileName?.takeIf { fileName ->
            next.none { it.photoFileName == fileName }
        }
        return Result(next, true, setOf(stale).filterNotNull().toSet())
    }

    fun clear(
        current: List<ScanEntry>,
        persist: (List<ScanEntry>) -> Boolean,
    ): Result {
        if (!persist(emptyList())) return Result(current, false, emptySet())
        // Every referenced photo is returned, and duplicate names collapse in the set.
        return Result(emptyList(), true, current.mapNotNull { it.photoFileName }.toSet())
    }
}
