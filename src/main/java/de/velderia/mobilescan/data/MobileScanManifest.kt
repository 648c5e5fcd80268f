/*
 * Builds a JSON manifest of scan entries and turns it into an encrypted container file.
 * buildEncryptedFile calls buildJson, encodes the resulting text as UTF-8, and protects it with
 * the passphrase through PortableBackupCrypto. The result then passes through
 * ExportLimits.requireContainer. Photos come from a loader supplied by the caller, keyed by each
 * entry's photo file name.
 */
package de.velderia.mobilescan.data

import de.velderia.mobilescan.crypto.PortableBackupCrypto
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID

/**
 * Erzeugt das JSON-Manifest der Mobile Scans und dessen verschlüsselte Containerdatei.
 */
object MobileScanManifest {
    const val FORMAT = "Velderia-MobileScan"

    const val FORMAT_VERSION = 3

    /**
     * The transfer ID is checked before any JSON is built, so an invalid ID stops the call before
     * photoLoader is invoked.
     */
    fun buildJson(
        entries: List<ScanEntry>,
        deviceName: String,
        createdAtIso: String,
        transferId: String = UUID.randomUUID().toString(),
        // Liest die rohen JPEG-Bytes einer Erfassung, oder null.
        photoLoader: (fileName: String) -> ByteArray? = { null },
    ): String {
        // Die Transfer-ID muss eine gültige UUID sein.
        require(runCatching { UUID.fromString(transferId) }.isSuccess) { "Ungültige Transfer-ID." }
        return JSONObject().apply {
            put("Format", FORMAT)
            put("FormatVersion", FORMAT_VERSION)
            put("TransferId", transferId)
            put("CreatedAt", createdAtIso)
            put("Device", deviceName)
            put("Scans", JSONArray().apply {
                // The scans are written in the same order as the entries list. An empty list
                // yields an empty Scans array.
                entries.forEach { entry ->
                    put(JSONObject().apply {
                        put("Code", entry.code)
                        put("Action", entry.action.wireValue)
                        // The Person key is left out entirely when person is null.
                        entry.person?.let { put("Person", it) }
                        put("Timestamp", entry.timestampIso)
                        // Note is omitted when it is null, empty or only whitespace.
                        if (entry.note.orEmpty().isNotBlank()) put("Note", entry.note)
                        // Bild nur, wenn der Loader Bytes liefert; sonst geht der Scan ohne Bild durch.
                        entry.photoFileName?.let { photoLoader(it) }?.let { bytes ->
                            put("PhotoJpegBase64", Base64.getEncoder().encodeToString(ExportLimits.requirePhoto(bytes)))
                        }
                    })
                }
            })
        }.toString()
    }

    /**
     * Each call without an explicit transferId gets a new random UUID, so two exports of the same
     * entries carry different IDs.
     */
    fun buildEncryptedFile(
        entries: List<ScanEntry>,
        deviceName: String,
        createdAtIso: String,
        passphrase: CharArray,
        transferId: String = UUID.randomUUID().toString(),
        photoLoader: (fileName: String) -> ByteArray? = { null },
    ): ByteArray {
        val json = buildJson(entries, deviceName, createdAtIso, transferId, photoLoader)
        return ExportLimits.requireContainer(PortableBackupCrypto.protect(json.toByteArray(StandardCharsets.UTF_8), passphrase))
    }
}
