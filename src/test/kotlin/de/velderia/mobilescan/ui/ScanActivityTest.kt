/*
 * Runs ScanActivity against the camera and NFC support of Robolectric. The camera test reaches
 * ScanActivity through the Ausgabe button of MainActivity and types a person. It points
 * StandInCamera at a barcode image so that the analysis queues PSA-4711, checks which recipient
 * names are kept, and takes a photo that must be stored upright. The NFC test enables an adapter
 * and dispatches three tags. It expects the trimmed text record or the tag id in hex as the code,
 * and the invalid-tag message for a tag without an id.
 */
package de.velderia.mobilescan.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import androidx.camera.core.StandInCamera
import de.velderia.mobilescan.data.PhotoStorage
import de.velderia.mobilescan.data.RecipientStore
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanQueueRepository
import android.widget.TextView
import de.velderia.mobilescan.AppStart
import de.velderia.mobilescan.barcodeImage
import de.velderia.mobilescan.idleUntil
import de.velderia.mobilescan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    @Before fun start() {
        ScanQueueRepository.resetForTest()
        AppStart.providers()
    }

    @Test
    fun cameraScanForAusgabeAddsTheEntryAndAPhotoIsStoredForIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.scanAusgabeButton)!!.performClick()
        // Built from the intent that the Ausgabe button started, so it carries the action that the
        // button chose.
        val activity = Robolectric.buildActivity(ScanActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        activity.findViewById<TextView>(R.id.personInput)!!.setText("Kim Weber")
        val recipients = RecipientStore.forContext(app)
        (1..24).forEach { recipients.remember("Person %02d".format(it)) }
        // Person 01 to 24 plus Anna Berg make 25 remembered names before the scan stores Kim
        // Weber.
        recipients.remember("Anna Berg")

        // The person is typed and the names are stored before the camera looks at the code, so the
        // queued entry takes Kim Weber.
        StandInCamera.pointAt(barcodeImage("PSA-4711"))
        idleUntil({ status(activity) }) { ScanQueueRepository.pending().isNotEmpty() }
        val entry = ScanQueueRepository.pending().single()
        assertEquals("PSA-4711" to "Kim Weber", entry.code to entry.person)
        // The 26th name pushes out the least recent one, not the first in the alphabet.
        assertEquals(listOf("Anna Berg", "Kim Weber"), recipients.load().take(2))
        // load() lists the names alphabetically here, so Person 02 follows the two named ones
        // because Person 01, remembered first, was dropped when Kim Weber became the 26th.
        assertEquals("Person 02", recipients.load()[2])

        activity.findViewById<TextView>(R.id.photoButton)!!.performClick()
        idleUntil({ status(activity) }) { ScanQueueRepository.all().single().photoFileName != null }
        val photo = PhotoStorage.read(app, ScanQueueRepository.all().single().photoFileName!!)!!
        val stored = BitmapFactory.decodeByteArray(photo, 0, photo.size)
        // StandInCamera reports a sensor rotation of 90 degrees for captures, so a wide source
        // image has to come out taller than wide once stored.
        assertTrue("the wide picture is stored upright", stored.height > stored.width)
    }

    @Test
    fun nfcTagGivesItsTextRecordOrElseItsIdAsTheCode() {
        // NFC hardware, the system feature and the enabled state are all set before the activity
        // is built.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(app)
        shadowOf(adapter).setEnabled(true)
        val intent = Intent(app, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_ACTION, ScanAction.INVENTUR.name)
        val activity = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()

        val message = NdefMessage(NdefRecord.createTextRecord("de", " PSA-9 "))
        // Extras for the NDEF technology of the mock tag, carrying the text record as its message.
        val ndef = Bundle().apply {
            putParcelable("ndefmsg", message)
            putInt("ndefmaxlength", 64)
            putInt("ndefcardstate", 1)
            putInt("ndeftype", 2)
        }
        // The first tag's text record " PSA-9 " is trimmed to PSA-9; the second tag has no NDEF
        // data, so its id bytes 04 A1 7F become the upper-case hex code 04A17F.
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.NDEF), arrayOf(ndef), 0))
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(4, 0xA1.toByte(), 0x7F), intArrayOf(TagTechnology.NFC_A), arrayOf(Bundle()), 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("PSA-9", "04A17F"), ScanQueueRepository.all().map { it.code })

        // A tag with a null id and no record yields the scan_nfc_invalid message in the status
        // text.
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(null, intArrayOf(TagTechnology.NFC_A), arrayOf(Bundle()), 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.scan_nfc_invalid), status(activity))
    }

    private fun status(activity: ScanActivity) = activity.findViewById<TextView>(R.id.scanStatusText)!!.text.toString()
}
