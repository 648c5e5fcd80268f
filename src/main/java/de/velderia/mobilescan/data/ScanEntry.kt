/*
 * One queued scan record; each instance gets a random UUID string id unless one is given, and
 * exported defaults to false.
 */
package de.velderia.mobilescan.data

import java.util.UUID

data class ScanEntry(
    val id: String = UUID.randomUUID().toString(),
    val code: String,
    val action: ScanAction,
    val person: String? = null,
    val timestampIso: String,
    val exported: Boolean = false,
    val label: String? = null,
    /** Optional free-text note. */
    val note: String? = null,
    /** File name of an attached photo, if any. */
    val photoFileName: String? = null
)
