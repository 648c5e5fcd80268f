/*
 * Rebuilds a scan session from stored ids by looking each one up among all known entries.
 */
package de.velderia.mobilescan.data

data class ScanSessionState(
    val entries: List<ScanEntry>,
    val currentEntry: ScanEntry?,
) {
    companion object {
        fun restore(
            allEntries: List<ScanEntry>,
            sessionEntryIds: List<String>,
            currentEntryId: String?,
        ): ScanSessionState {
            val byId = allEntries.associateBy { it.id }
            // Ids without a matching entry are dropped, so the list may shrink but keeps its
            // order.
            val restored = sessionEntryIds.mapNotNull { id -> byId[id] }
            val current = currentEntryId?.let { byId[it] }
            return ScanSessionState(restored, current)
        }
    }
}
