package de.velderia.mobilescan.ui

import android.Manifest
import android.content.Intent
import androidx.camera.core.StandInCamera
import de.velderia.mobilescan.data.PhotoStorage
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanQueueRepository
import android.widget.TextView
import de.velderia.mobilescan.AppStart
import de.velderia.mobilescan.barcodeImage
import de.velderia.mobilescan.idleUntil
import de.velderia.mobilescan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        val intent = Intent(app, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_ACTION, ScanAction.AUSGABE.name)
        val activity = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        activity.findViewById<TextView>(R.id.personInput)!!.setText("Kim Weber")

        StandInCamera.pointAt(barcodeImage("PSA-4711"))
        idleUntil({ status(activity) }) { ScanQueueRepository.pending().isNotEmpty() }
        val entry = ScanQueueRepository.pending().single()
        assertEquals("PSA-4711" to "Kim Weber", entry.code to entry.person)

        activity.findViewById<TextView>(R.id.photoButton)!!.performClick()
        idleUntil({ status(activity) }) { ScanQueueRepository.all().single().photoFileName != null }
        assertNotNull(PhotoStorage.read(app, ScanQueueRepository.all().single().photoFileName!!))
    }

    private fun status(activity: ScanActivity) = activity.findViewById<TextView>(R.id.scanStatusText)!!.text
}
