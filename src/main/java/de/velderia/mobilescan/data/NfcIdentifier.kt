/*
 * Turns what an NFC tag holds into an article identifier: the content of the first NDEF text
 * record (NFC Forum "T": status byte, language code, then UTF-8 or UTF-16 text), or, where the tag
 * gives no such record, its id as upper-case hex. What can't be read throws
 * IllegalArgumentException.
 */
package de.velderia.mobilescan.data

object NfcIdentifier {
    /** One NDEF record as the tag reports it. */
    class Record(val tnf: Short, val type: ByteArray, val payload: ByteArray)

    private const val TNF_WELL_KNOWN: Short = 1

    fun read(tagId: ByteArray?, records: List<Record>?): String {
        val text = records?.firstOrNull { it.tnf == TNF_WELL_KNOWN && it.type.contentEquals(byteArrayOf('T'.code.toByte())) }
        if (text != null) {
            val payload = text.payload
            require(payload.isNotEmpty()) { "Leerer NDEF-Texteintrag." }
            val status = payload[0].toInt()
            val languageLength = status and 0x3F
            require(1 + languageLength <= payload.size) { "Ungültiger NDEF-Texteintrag." }
            val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
            val value = String(payload, 1 + languageLength, payload.size - 1 - languageLength, charset).trim()
            require(value.isNotEmpty()) { "Leerer NDEF-Texteintrag." }
            return value
        }
        require(tagId != null && tagId.isNotEmpty()) { "Tag ohne Kennung." }
        return tagId.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    }
}
