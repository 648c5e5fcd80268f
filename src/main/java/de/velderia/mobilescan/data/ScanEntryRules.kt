/*
 * Checks whether a scan may be appended, reporting a full queue (500 entries by default) before a
 * missing recipient; null means the append is allowed.
 */
package de.velderia.mobilescan.data

object ScanEntryRules {
    enum class Problem { QUEUE_FULL, MISSING_RECIPIENT }

    fun validateAppend(
        pending: List<ScanEntry>,
        candidate: ScanEntry,
        maxEntries: Int = ScanQueueRepository.MAX_ENTRIES
    ): Problem? = when {
        pending.size >= maxEntries -> Problem.QUEUE_FULL
        candidate.action.requiresPerson && candidate.person.isNullOrBlank() ->
            Problem.MISSING_RECIPIENT
        else -> null
    }
}
