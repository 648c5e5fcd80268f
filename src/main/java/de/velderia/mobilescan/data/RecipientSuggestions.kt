/*
 * Keeps an encrypted list of at most 25 recent recipients and migrates any plaintext set from the
 * legacy reader on load. load either decodes the stored file or, if there is none, writes the
 * legacy entries encrypted and then clears them; it returns the names sorted. remember calls load,
 * takes the stored order (least recent first), moves the name to the end and writes the list back.
 * Both methods are synchronized, so one call's read-modify-write cannot interleave with another
 * call on the same instance.
 */
package de.velderia.mobilescan.data

import org.json.JSONArray
import org.json.JSONException

/**
 * Stores recipient suggestions in encrypted storage.
 * Existing plaintext suggestions are migrated once and removed only after encrypted storage succeeds.
 */
class RecipientSuggestions(
    private val storage: EncryptedFileStorage,
    private val legacyReader: () -> Set<String>,
    private val legacyClearer: () -> Boolean
) {

    @Synchronized
    @Throws(JSONException::class)
    fun load(): List<String> {
        val legacyRecipients = legacyReader()
            .filter { it.isNotBlank() }
            .toSet()
        val encrypted = storage.read(FILE_NAME)
        if (encrypted != null) {
            // Even when an encrypted file exists, leftover plaintext entries are cleared rather
            // than merged, and a failed clear throws IllegalStateException.
            if (legacyRecipients.isNotEmpty() && !legacyClearer()) {
                error("Klartextvorschläge konnten nicht entfernt werden.")
            }
            return decode(encrypted).sorted()
        }

        if (legacyRecipients.isEmpty()) return emptyList()
        storage.write(FILE_NAME, encode(legacyRecipients))
        // The plaintext copy is removed only after the encrypted write returned, so a throwing
        // write leaves the legacy entries in place for the next load.
        if (!legacyClearer()) error("Klartextvorschläge konnten nicht entfernt werden.")
        return legacyRecipients.sorted()
    }

    @Synchronized
    @Throws(JSONException::class)
    fun remember(person: String) {
        val trimmed = person.trim()
        if (trimmed.isEmpty()) return
        load()
        val recipients = (storage.read(FILE_NAME)?.let(::decode) ?: emptyList())
            .toMutableList()
            .apply {
                // Removing before adding moves an existing name to the end, so it is kept by
                // takeLast even when the list holds 26 names.
                remove(trimmed)
                add(trimmed)
            }
            .takeLast(MAX_RECIPIENTS)
        storage.write(FILE_NAME, encode(recipients))
    }

    private fun encode(recipients: Collection<String>): ByteArray {
        val values = JSONArray()
        recipients.forEach(values::put)
        return values.toString().toByteArray(Charsets.UTF_8)
    }

    @Throws(JSONException::class)
    private fun decode(bytes: ByteArray): List<String> {
        val values = JSONArray(bytes.toString(Charsets.UTF_8))
        return buildList {
            for (index in 0 until values.length()) {
                // Non-string elements become their string form through optString; blank ones are
                // dropped, then duplicates are removed and the last 25 are kept, in stored order.
                val value = values.optString(index).trim()
                if (value.isNotBlank()) add(value)
            }
        }
            .distinct()
            .takeLast(MAX_RECIPIENTS)
    }

    companion object {
        private const val FILE_NAME = "recent-recipients.bin"
        private const val MAX_RECIPIENTS = 25
    }
}
