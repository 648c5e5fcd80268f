/*
 * Sends a byte payload to a Windows client over plain HTTP and reads status and inventory text
 * back from it. Each request carries the pairing code in a header. GET and POST both try the
 * current path and header first, and retry once with the legacy path and header when the answer is
 * 404 or 405. A send only counts as successful when a 200 body equals an HMAC-SHA256 receipt of
 * the payload under either prefix. Response bodies are capped, and network or HTTP failures come
 * back as German messages in a result object instead of being thrown.
 */
package de.velderia.mobilescan.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MobileScanTransfer {
    const val PATH = "/velderia-scan"
    const val PAIRING_HEADER = "X-Velderia-Pairing"
    /**
     * The trailing space separates the prefix from the Base64 MAC that receipt appends directly
     * after it.
     */
    const val RECEIPT_PREFIX = "PIKINAJAACK1 "

    private const val PATH_STATUS = "/velderia-status"
    private const val PATH_INVENTORY = "/velderia-inventory"

    // ParkSafe-Kompatibilität
    const val LEGACY_PATH = "/parksafe-scan"
    const val LEGACY_PAIRING_HEADER = "X-ParkSafe-Pairing"
    private const val LEGACY_RECEIPT_PREFIX = "PSAFEACK1 "

    private const val PATH_STATUS_LEGACY = "/parksafe-status"
    private const val PATH_INVENTORY_LEGACY = "/parksafe-inventory"

    const val DEFAULT_PORT = 8642
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. send uses it as the cap for outgoing payloads and
     * readResponseBody as the cap for responses, so messages divide by 1024 * 1024 and show "8
     * MiB".
     */
    const val MAX_RESPONSE_BYTES = 8 * 1024 * 1024
    /**
     * A connect or read timeout surfaces as SocketTimeoutException, which fetch and send report
     * with the same message as a refused connection.
     */
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 20_000

    data class Result(val success: Boolean, val message: String)
    /**
     * On failure body is always "", and on success message is "".
     */
    data class FetchResult(val success: Boolean, val message: String, val body: String)

    /**
     * Prüft Adresse und Kopplungscode, noch bevor irgendwo eine Verbindung
     * aufgebaut wird.
     */
    fun validate(host: String, port: Int, pairingCode: String): String? {
        /**
         * Returns the first failing check's message, or null when all pass. Unlike fetch and send,
         * it does not trim, so a code with surrounding spaces fails the six-digit check here.
         */
        if (host.isBlank()) {
            return "Bitte die Adresse des Windows-Rechners eintragen."
        }
        if (port !in 1..65535) {
            return "Der Port muss zwischen 1 und 65535 liegen."
        }
        /**
         * matches needs the whole string to fit, so exactly six characters from [0-9] pass, as
         * Java's \d matches only ASCII digits by default.
         */
        if (!pairingCode.matches(Regex("\\d{6}"))) {
            return "Der Kopplungscode besteht aus sechs Ziffern."
        }
        return null
    }

    fun expectedReceipt(payload: ByteArray, pairingCode: String): String {
        return receipt(RECEIPT_PREFIX, payload, pairingCode)
    }

    /** Quittung mit dem alten ParkSafe-Präfix. */
    internal fun expectedLegacyReceipt(payload: ByteArray, pairingCode: String): String {
        return receipt(LEGACY_RECEIPT_PREFIX, payload, pairingCode)
    }

    /**
     * The pairing code's UTF-8 bytes are the HMAC key. The 32-byte MAC encodes to 44 Base64
     * characters ending in one '=', so a current receipt is 13 + 44 = 57 characters long.
     */
    private fun receipt(prefix: String, payload: ByteArray, pairingCode: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pairingCode.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
        return prefix + Base64.getEncoder().encodeToString(mac.doFinal(payload))
    }

    /**
     * Only surrounding whitespace is removed from the peer's answer. Both expected receipts are
     * built eagerly, and MessageDigest.isEqual compares them without its running time depending on
     * where the first differing byte is.
     */
    internal fun receiptMatches(payload: ByteArray, pairingCode: String, actual: String): Boolean {
        val actualBytes = actual.trim().toByteArray(StandardCharsets.UTF_8)
        return listOf(
            expectedReceipt(payload, pairingCode),
            expectedLegacyReceipt(payload, pairingCode)
        ).any { expected ->
            MessageDigest.isEqual(expected.toByteArray(StandardCharsets.UTF_8), actualBytes)
        }
    }

    /**
     * Only these two codes trigger the legacy retry. A 401 or any other code is returned as it is.
     */
    internal fun shouldFallbackToLegacy(code: Int): Boolean {
        return code == 404 || code == 405
    }

    /**
     * A null stream, which an error response without a body can give, yields "". declaredLength is
     * -1 when the length is unknown, so it passes the first check. The running byte count still
     * enforces the cap in that case.
     */
    internal fun readResponseBody(stream: InputStream?, declaredLength: Long): String {
        if (stream == null) return ""
        if (declaredLength > MAX_RESPONSE_BYTES.toLong()) {
            throw IOException("Die Antwort überschreitet die Obergrenze von ${MAX_RESPONSE_BYTES / (1024 * 1024)} MiB.")
        }
        // The initial capacity is min(8 MiB, 16 KiB) = 16 KiB, and the buffer grows only as data
        // actually arrives.
        val output = ByteArrayOutputStream(minOf(MAX_RESPONSE_BYTES, 16 * 1024))
        val buffer = ByteArray(16 * 1024)
        var total = 0
        stream.use {
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                total += read
                // The check runs before writing, so output never exceeds the cap. A body of
                // exactly 8,388,608 bytes is accepted, and one more byte throws.
                if (total > MAX_RESPONSE_BYTES) {
                    throw IOException("Die Antwort überschreitet die Obergrenze von ${MAX_RESPONSE_BYTES / (1024 * 1024)} MiB.")
                }
                output.write(buffer, 0, read)
            }
        }
        // Invalid UTF-8 sequences are replaced rather than rejected.
        return String(output.toByteArray(), StandardCharsets.UTF_8)
    }

    private fun unreachableMessage(host: String, port: Int): String =
        "Keine Verbindung zu $host:$port. Sind beide Geräte im selben WLAN " +
                "und ist am Windows-Rechner das Fenster „Mobiler Import über WLAN\" geöffnet?"

    private data class HttpResult(val code: Int, val body: String)

    /**
     * Any exception from connecting or from readResponseBody propagates to fetch. The connection
     * is released in finally either way.
     */
    private fun performGet(host: String, port: Int, code: String,
                           path: String, header: String): HttpResult {
        val connection = URL("http://$host:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.useCaches = false
        connection.setRequestProperty(header, code)
        return try {
            // Reading responseCode is what connects and sends the request, so connection and
            // timeout errors are raised here.
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val body = readResponseBody(stream, connection.contentLengthLong)
            HttpResult(responseCode, body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Host and code are trimmed once, so the retry and the messages use the same values.
     */
    private fun fetch(host: String, port: Int, pairingCode: String,
                      path: String, legacyPath: String): FetchResult {
        val trimmedHost = host.trim()
        val trimmedCode = pairingCode.trim()
        return try {
            val result =
                performGet(trimmedHost, port, trimmedCode, path, PAIRING_HEADER).let {
                    if (shouldFallbackToLegacy(it.code)) {
                        performGet(trimmedHost, port, trimmedCode, legacyPath, LEGACY_PAIRING_HEADER)
                    } else {
                        it
                    }
                }
            // Only exactly 200 counts as success. Another 2xx code such as 204 is reported as a
            // refusal.
            when (result.code) {
                200 -> FetchResult(true, "", result.body)
                401 -> FetchResult(false, "Der Kopplungscode stimmt nicht.", "")
                else -> FetchResult(false, "Der Windows-Client hat die Anfrage abgelehnt (Code ${result.code}).", "")
            }
        } catch (_: ConnectException) {
            FetchResult(false, unreachableMessage(trimmedHost, port), "")
        } catch (_: SocketTimeoutException) {
            FetchResult(false, unreachableMessage(trimmedHost, port), "")
        } catch (_: UnknownHostException) {
            FetchResult(false, "Die Adresse „$trimmedHost\" ist unbekannt.", "")
        } catch (error: Exception) {
            FetchResult(false, "Abruf fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}", "")
        }
    }

    /** Fragt den Status beim Windows-Client ab. */
    fun fetchStatus(host: String, port: Int, pairingCode: String): FetchResult =
        fetch(host, port, pairingCode, PATH_STATUS, PATH_STATUS_LEGACY)

    /** Fragt den Bestand beim Windows-Client ab. */
    fun fetchInventory(host: String, port: Int, pairingCode: String): FetchResult =
        fetch(host, port, pairingCode, PATH_INVENTORY, PATH_INVENTORY_LEGACY)

    /**
     * Unlike performGet, a failure while reading the response body gives "" instead of
     * propagating. For a 200 answer, that empty body then fails the receipt check in send.
     */
    private fun performPost(host: String, port: Int, code: String,
                            payload: ByteArray, path: String, header: String): HttpResult {
        val connection = URL("http://$host:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        connection.setRequestProperty(header, code)
        // Fixed-length mode has to be set before outputStream is opened. Exactly payload.size
        // bytes must then be written, which the single write does.
        connection.setFixedLengthStreamingMode(payload.size)
        return try {
            connection.outputStream.use {
                it.write(payload)
                it.flush()
            }
            val responseCode = connection.responseCode
            val body = try {
                val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                readResponseBody(stream, connection.contentLengthLong).trim()
            } catch (_: Exception) {
                ""
            }
            HttpResult(responseCode, body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Sendet den Block. Ein erfolgreiches Ergebnis setzt voraus, dass die
     * Gegenstelle eine gültige Empfangsquittung zurückgibt.
     */
    fun send(host: String, port: Int, pairingCode: String, payload: ByteArray): Result {
        // This rejects the payload before any connection is made, using the same constant as the
        // response cap.
        if (payload.size > MAX_RESPONSE_BYTES) {
            return Result(false, "Die Übertragung überschreitet die Obergrenze von ${MAX_RESPONSE_BYTES / (1024 * 1024)} MiB.")
        }
        val trimmedHost = host.trim()
        val trimmedCode = pairingCode.trim()
        return try {
            val result =
                performPost(trimmedHost, port, trimmedCode, payload, PATH, PAIRING_HEADER).let {
                    if (shouldFallbackToLegacy(it.code)) {
                        performPost(trimmedHost, port, trimmedCode, payload, LEGACY_PATH, LEGACY_PAIRING_HEADER)
                    } else {
                        it
                    }
                }
            when (result.code) {
                // The receipt is keyed with the trimmed code, the same value sent in the header.
                // For example, an input of " 123456 " keys with "123456".
                200 -> if (receiptMatches(payload, trimmedCode, result.body)) {
                    Result(true, "Übertragung angekommen. Der Windows-Client fragt jetzt nach der Passphrase.")
                } else {
                    Result(false,
                        "Die Gegenstelle hat den Empfang nicht gültig bestätigt. Die Vorgänge bleiben offen. " +
                        "Bitte prüfen, ob Adresse und Port wirklich auf den Windows-Rechner zeigen und ob dort dieselbe Programmversion läuft.")
                }
                401 -> Result(false, "Der Kopplungscode stimmt nicht. Bitte den am Windows-Rechner angezeigten Code eintragen.")
                413 -> Result(false, "Die Übertragung ist zu groß für den Windows-Client.")
                else -> Result(false, "Der Windows-Client hat die Übertragung abgelehnt (Code ${result.code})" +
                        if (result.body.isNotEmpty()) ": ${result.body}" else ".")
            }
        } catch (_: ConnectException) {
            Result(false, unreachableMessage(trimmedHost, port))
        } catch (_: SocketTimeoutException) {
            Result(false, unreachableMessage(trimmedHost, port))
        } catch (_: UnknownHostException) {
            Result(false, "Die Adresse „$trimmedHost\" ist unbekannt. Bitte die am Windows-Rechner angezeigte Adresse eintragen.")
        } catch (error: IOException) {
            Result(false, "Die Übertragung ist fehlgeschlagen: ${error.message ?: "Netzwerkfehler"}")
        } catch (error: Exception) {
            Result(false, "Die Übertragung ist fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}")
        }
    }
}
