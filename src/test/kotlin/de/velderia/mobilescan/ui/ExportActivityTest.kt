/*
 * Drives ExportActivity under Robolectric against a DesktopClientStub that is started on the
 * loopback address with a temporary inventory JSON and the test passphrase. Each test starts from
 * a reset and reloaded ScanQueueRepository and queues scans through scans(). It then clicks
 * buttons with press(), which waits until the status text reaches an expected message. The file
 * export test walks through the validation messages before it reaches the document picker. The
 * Wi-Fi test sends the queue and then fetches the import result, and the inventory test checks
 * that a fetched inventory feeds the barcode lookup of ScanActivity.
 */
package de.velderia.mobilescan.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import de.velderia.mobilescan.R
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanEntry
import de.velderia.mobilescan.data.ScanQueueRepository
import de.velderia.mobilescan.idleUntil
import de.velderia.stubs.DesktopClientStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Sixteen characters long, so take(11) below falls short of the 12-character minimum, and
     * uppercase() gives a string of the same length that differs.
     */
    private val passphrase = "Lager Nord 2026!"
    /**
     * Holds two articles with barcodes 4001 and 4002, which the inventory test expects to be taken
     * over; scanning 4002 must then give the label of PSA-8.
     */
    private val inventory = File.createTempFile("inventory", ".json").apply {
        writeText("""{"Format":"Velderia-MobileInventory","CreatedAt":"2026-12-01","Artikel":[
            {"Nummer":"PSA-7","Barcode":"4001","Name":"Helm","Statusgruppe":"Einsatzbereit"},
            {"Nummer":"PSA-8","Barcode":"4002","Name":"Jacke","Statusgruppe":"Einsatzbereit"}]}""")
    }
    /**
     * JUnit creates a new instance for each test, so every test gets its own client, and stop()
     * shuts it down; port 0 is passed and the real port is read back through port() in connect().
     */
    private val client = DesktopClientStub("127.0.0.1", 0, inventory.toPath(), passphrase, null).start()

    /**
     * The repository is called on its type, so its state outlives a single test; resetting and
     * loading it here keeps queued scans from leaking between tests.
     */
    @Before fun start() {
        ScanQueueRepository.resetForTest()
        ScanQueueRepository.ensureLoaded(app)
    }

    @After fun stop() = client.stop()

    private fun scans(vararg codes: String) = codes.forEach {
        ScanQueueRepository.add(app, ScanEntry(code = it, action = ScanAction.INVENTUR, timestampIso = "2026-12-24T10:00:00Z"))
    }

    private fun open(): ExportActivity =
        Robolectric.buildActivity(ExportActivity::class.java, Intent(app, ExportActivity::class.java)).setup().get()

    private fun ExportActivity.type(id: Int, text: String) = findViewById<TextView>(id)!!.setText(text)
    private fun ExportActivity.status() = findViewById<TextView>(R.id.exportStatusText)!!.text.toString()
    /**
     * Clicks the view, then waits until the status text equals then; the first lambda hands
     * idleUntil the current status text.
     */
    private fun ExportActivity.press(id: Int, then: String) {
        findViewById<TextView>(id)!!.performClick()
        idleUntil({ status() }) { status() == then }
    }

    /**
     * Fills in host, port and pairing code from the running client, so the fields hold nothing
     * until this is called.
     */
    private fun ExportActivity.connect() {
        type(R.id.wifiHostInput, "127.0.0.1")
        type(R.id.wifiPortInput, client.port().toString())
        type(R.id.wifiCodeInput, client.pairingCode())
    }

    @Test
    fun fileExportChecksThePassphraseThenWritesTheContainerAndMarksTheScans() {
        val export = open()
        // With an empty queue the save button stops before any passphrase check.
        export.press(R.id.saveFileButton, "Die Warteschlange enthält keine offenen Einträge.")
        scans("PSA-7")
        export.type(R.id.passphraseInput, passphrase.take(11))
        export.press(R.id.saveFileButton, "Die Passphrase muss mindestens 12 Zeichen lang sein.")
        export.type(R.id.passphraseInput, passphrase)
        // Same length but upper-cased, so only the equality check can fail.
        export.type(R.id.passphraseRepeatInput, passphrase.uppercase())
        export.press(R.id.saveFileButton, "Die Passphrasen stimmen nicht überein.")

        export.type(R.id.passphraseRepeatInput, passphrase)
        // Clicked without press() because on success the activity starts a document picker for a
        // result instead of showing a fixed status text.
        export.findViewById<TextView>(R.id.saveFileButton)!!.performClick()
        idleUntil({ export.status() }) { shadowOf(export).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(export).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val file = File.createTempFile("export", ".velderia-scan")
        // Hands back a file URI as the picker's result, so the container is written into the temp
        // file.
        shadowOf(export).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idleUntil({ export.status() }) { export.status() == "Export abgeschlossen." }
        // The container must begin with the four ASCII bytes VPB1; copyOf(4) pads a shorter file
        // with zeros, which then fails the comparison.
        assertArrayEquals("VPB1".toByteArray(), file.readBytes().copyOf(4))
        assertEquals(0, ScanQueueRepository.pendingCount())
    }

    @Test
    fun wifiSendIsCountedInTheClientsLastImportResult() {
        scans("PSA-7", "PSA-8")
        val export = open()
        // Before connect() the host field is empty, so fetching asks for the address first.
        export.press(R.id.fetchResultButton, "Bitte die Adresse des Windows-Rechners eintragen.")
        export.connect()
        // The client has received nothing yet, so there is no import result to report.
        export.press(R.id.fetchResultButton, "Noch kein Importergebnis vorhanden.")
        export.type(R.id.passphraseInput, passphrase)
        export.type(R.id.passphraseRepeatInput, passphrase)
        export.press(R.id.sendWifiButton, "Übertragung angekommen. Der Windows-Client fragt jetzt nach der Passphrase.")
        // Sending over Wi-Fi also leaves no pending entries, as the file export does.
        assertEquals(0, ScanQueueRepository.pendingCount())
        // Both queued scans, PSA-7 and PSA-8, are reported as taken over.
        export.press(R.id.fetchResultButton, "2 von 2 übernommen, 0 übersprungen, 0 fehlgeschlagen.")
    }

    @Test
    fun fetchedInventoryIsUsedByTheScanLookup() {
        val export = open()
        export.connect()
        export.press(R.id.fetchInventoryButton, "2 Artikel übernommen.")
        // The count of 2 matches the two articles in the inventory JSON.
        assertEquals("Bestandsauszug mit 2 Artikeln vorhanden.", export.findViewById<TextView>(R.id.inventoryStateText)!!.text.toString())

        val intent = Intent(app, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_ACTION, ScanAction.INVENTUR.name)
        val scan = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        // Barcode 4002 maps to article PSA-8 in the fetched inventory, and the entry's label is
        // expected to begin with that number, followed by a space.
        scan.findViewById<TextView>(R.id.manualCodeInput)!!.setText("4002")
        scan.findViewById<TextView>(R.id.manualAddButton)!!.performClick()
        // Waits until the manually added code reaches the repository.
        idleUntil({ scan.findViewById<TextView>(R.id.scanStatusText)!!.text }) { ScanQueueRepository.size() == 1 }
        assertEquals("PSA-8", ScanQueueRepository.all().single().label?.substringBefore(" "))
    }
}
