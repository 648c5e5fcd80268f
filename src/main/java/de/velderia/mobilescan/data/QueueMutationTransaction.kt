/*
 * Applies one change to the queue, either replacing the entry with a given id or appending an
 * entry, and commits it only when persist returns true. An unknown id or a failed write returns
 * the untouched current list with committed false.
 */
package de.velderia.mobilescan.data

/**
 * Storage-free state transitions for queue mutations. The repository supplies the
 * persistence operation; on failure the current entries are kept.
 */
internal object QueueMutationTransaction {
    data class Result(
        val entries: List<ScanEntry>,
        val committed: Boolean,
    )

    fun update(
        current: List<ScanEntry>,
        id: String,
        transform: (ScanEntry) -> ScanEntry,
        persist: (List<ScanEntry>) -> Boolean,
    ): Result {
        val index = current.indexOfFirst { it.id == id }
        if (index < 0) return Result(current, false)
        /**
         * Works on a copy so current stays intact if persist fails.
         */
        val next = current.toMutableList()
        next[index] = transform(next[index])
        return if (persist(next)) Result(next, true) else Result(current, false)
    }

    fun append(
        current: List<ScanEntry>,
        entry: ScanEntry,
        persist: (List<ScanEntry>) -> Boolean,
    ): Result {
        val next = current + entry
        return if (persist(next)) Result(next, true) else Result(current, false)
    }
}
