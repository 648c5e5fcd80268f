/*
 * Marks queue entries as exported, prunes the oldest exported entries beyond a retention limit,
 * and reports photo files that lost their last reference. The full next list is built first and
 * passed to persist once. Only a successful write returns that list and the pruned names.
 */
package de.velderia.mobilescan.data

/**
 * Storage-free export-marking state machine. The caller provides the persistence
 * operation.
 */
object QueueExportTransaction {
    data class Result(
        val entries: List<ScanEntry>,
        val committed: Boolean,
        val markedCount: Int,
        val staleSnapshotCount: Int,
        val prunedPhotoNames: Set<String>,
    ) {
        /**
         * True when the write succeeded but some snapshots were not marked. For example, 3
         * snapshots with 2 marked gives 1 stale.
         */
        val isPartial: Boolean
            get() = committed && staleSnapshotCount > 0
    }

    fun commit(
        current: List<ScanEntry>,
        snapshots: Collection<ScanEntry>,
        maxExportedRetained: Int,
        persist: (List<ScanEntry>) -> Boolean,
    ): Result {
        val snapshotById = snapshots.associateBy { it.id }
        var markedCount = 0
        // An entry is marked only if it is still unexported and equals its snapshot field for
        // field, so an entry edited after the snapshot stays unexported.
        val marked = current.map { entry ->
            if (!entry.exported && snapshotById[entry.id] == entry) {
                markedCount += 1
                entry.copy(exported = true)
            } else {
                entry
            }
        }
        // Duplicate snapshot ids collapse in the map before this count.
        val staleSnapshotCount = (snapshotById.size - markedCount).coerceAtLeast(0)
        // Includes entries exported earlier. With 12 exported and a limit of 10, the two earliest
        // timestampIso strings are pruned.
        val exported = marked.filter { it.exported }
        // The oldest exported entries beyond the retention limit are pruned.
        val prunedIds = exported
            .sortedBy { it.timestampIso }
            .take((exported.size - maxExportedRetained).coerceAtLeast(0))
            .mapTo(HashSet()) { it.id }
        val next = marked.filter { it.id !in prunedIds }
        val liveNames = next.mapNotNullTo(HashSet()) { it.photoFileName }
        // Entries can share a file, so a name is dropped if any survivor still uses it.
        val removedPhotoNames = marked
            .filter { it.id in prunedIds }
            .mapNotNullTo(HashSet()) { it.photoFileName }
            .filterTo(HashSet()) { it !in liveNames }

        return if (persist(next)) {
            Result(next, true, markedCount, staleSnapshotCount, removedPhotoNames)
        } else {
            // On failure nothing is marked or deleted, but the stale count is kept.
            Result(current, false, 0, staleSnapshotCount, emptySet())
        }
    }
}
