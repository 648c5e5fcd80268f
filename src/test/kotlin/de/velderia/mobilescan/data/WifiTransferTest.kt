package de.velderia.mobilescan.data

import com.sun.net.httpserver.HttpServer
import de.velderia.stubs.DesktopClientStub
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiTransferTest {
    private val client = DesktopClientStub("127.0.0.1", 0, null, "geheime Passphrase", null).start()

    @After fun stop() = client.stop()

    @Test
    fun pairedSendIsReceiptCheckedAndCountedByTheClient() {
        val code = ConnectionCode.parse(client.connectionCode())!!
        assertTrue(MobileScanTransfer.fetchStatus(code.host, code.port, code.pairingCode).success)
        val entries = listOf(
            ScanEntry(code = "PSA-7", action = ScanAction.AUSGABE, person = "Kim", timestampIso = "2026-12-24T10:00:00Z"),
            ScanEntry(code = "PSA-8", action = ScanAction.INVENTUR, timestampIso = "2026-12-24T10:01:00Z"),
        )
        val id = MobileTransferIdentity.forSnapshot("installation", entries)
        assertEquals(id, MobileTransferIdentity.forSnapshot("installation", entries))
        val file = MobileScanManifest.buildEncryptedFile(entries, "Gerät", "2026-12-24T10:02:00Z", "geheime Passphrase".toCharArray(), id)

        val sent = MobileScanTransfer.send(code.host, code.port, code.pairingCode, file)
        assertTrue(sent.message, sent.success)
        val result = JSONObject(MobileScanTransfer.fetchStatus(code.host, code.port, code.pairingCode).body)
        assertTrue(result.getBoolean("Vorhanden"))
        assertEquals(2, result.getInt("Gesamt"))
    }

    @Test
    fun wrongPairingCodeIsRefused() {
        val code = ConnectionCode.parse(client.connectionCode())!!
        val wrong = if (code.pairingCode == "000000") "111111" else "000000"
        val sent = MobileScanTransfer.send(code.host, code.port, wrong, byteArrayOf(1))
        assertFalse(sent.success)
        assertEquals("Der Kopplungscode stimmt nicht. Bitte den am Windows-Rechner angezeigten Code eintragen.", sent.message)
        assertFalse(MobileScanTransfer.fetchInventory(code.host, code.port, wrong).success)
    }

    @Test
    fun sendSucceedsOnlyOnAReceiptOfThisPayloadAndFallsBackToTheLegacyPath() {
        val payload = "container".toByteArray()
        val answers = mutableMapOf<String, Pair<Int, String>>()
        val peer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        peer.createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            val (status, body) = answers[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        peer.start()
        val port = peer.address.port
        try {
            answers[MobileScanTransfer.PATH] = 413 to ""
            assertEquals("Die Übertragung ist zu groß für den Windows-Client.", MobileScanTransfer.send("127.0.0.1", port, "123456", payload).message)
            answers[MobileScanTransfer.PATH] = 200 to MobileScanTransfer.expectedReceipt(payload, "654321")
            assertTrue(MobileScanTransfer.send("127.0.0.1", port, "123456", payload).message.startsWith("Die Gegenstelle hat den Empfang nicht gültig bestätigt."))
            answers.remove(MobileScanTransfer.PATH)
            answers[MobileScanTransfer.LEGACY_PATH] = 200 to MobileScanTransfer.expectedLegacyReceipt(payload, "123456")
            assertTrue(MobileScanTransfer.send("127.0.0.1", port, " 123456 ", payload).success)
            assertFalse(MobileScanTransfer.send("127.0.0.1", port, "123456", ByteArray(MobileScanTransfer.MAX_RESPONSE_BYTES + 1)).success)
        } finally {
            peer.stop(0)
        }
    }
}
