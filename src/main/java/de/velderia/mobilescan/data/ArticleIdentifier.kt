/*
 * Resolves a scanned identifier to exactly one inventory item. normalize rejects input that is too
 * long, holds control or non-ASCII characters, or carries an EPC prefix but malformed hex. resolve
 * then compares the upper-cased raw and canonical forms of the scan with those of each item's
 * number, serial, barcode and UHF EPC. No match or several matches give a problem instead of an
 * item.
 */
package de.velderia.mobilescan.data

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Normalizes identifier input and matches it against all known article identifier forms. */
object ArticleIdentifier {
    enum class Problem { INVALID, UNKNOWN, AMBIGUOUS }
    data class Resolution(val item: InventoryRepository.Item? = null, val problem: Problem? = null)

    private val epcPrefix = Regex("""^(?:EPC\s*[:=]\s*|0x)""", RegexOption.IGNORE_CASE)
    private val hexText = Regex("""^[0-9A-Fa-f][0-9A-Fa-f\s:\-]*$""")

    fun normalize(raw: String): String? {
        if (raw.length > 128 || raw.any { it < ' ' || it.code >= 0x7f }) return null
        val value = raw.trim().takeIf { it.isNotEmpty() } ?: return null
        /**
         * Only prefixed text must canonicalize; unprefixed text is accepted as trimmed.
         */
        if (epcPrefix.containsMatchIn(value) && canonical(value) == null) return null
        return value
    }

    private fun canonical(value: String): String? {
        if (!epcPrefix.containsMatchIn(value)) return value
        val hex = value.replaceFirst(epcPrefix, "")
        if (!hexText.matches(hex)) return null
        val canonical = hex.replace(Regex("""[\s:\-]"""), "")
        // Example: "EPC: 30-14-AB-CD" strips to 3014ABCD, eight even digits, so it is kept; odd or
        // shorter lengths give null.
        return canonical.takeIf { it.length in 8..128 && it.length % 2 == 0 }?.uppercase()
    }

    private fun forms(value: String): Set<String> {
        val raw = value.trim().takeIf { it.isNotEmpty() } ?: return emptySet()
        // Stored values that are too long or unprintable keep only their upper-cased raw form;
        // blank values match nothing.
        val canonicalValue = if (raw.length <= 128 && raw.all { it >= ' ' && it.code < 0x7f }) {
            canonical(raw)
        } else null
        return listOfNotNull(raw, canonicalValue).map { it.uppercase() }.toSet()
    }

    fun resolve(raw: String, items: List<InventoryRepository.Item>): Resolution {
        val scanned = normalize(raw) ?: return Resolution(problem = Problem.INVALID)
        val scannedForms = forms(scanned)
        val matches = items.filter { item ->
            listOf(item.number, item.serial, item.barcode, item.uhfEpc)
                .any { value -> forms(value).any { it in scannedForms } }
        }
        return when (matches.size) {
            0 -> Resolution(problem = Problem.UNKNOWN)
            1 -> Resolution(matches.single())
            else -> Resolution(problem = Problem.AMBIGUOUS)
        }
    }
}
