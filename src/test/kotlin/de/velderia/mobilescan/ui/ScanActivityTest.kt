package de.velderia.mobilescan.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.camera.core.StandInCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import de.velderia.mobilescan.data.PhotoStorage
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanQueueRepository
import android.widget.TextView
import de.velderia.mobilescan.AppStart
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
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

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

        StandInCamera.pointAt(barcode("PSA-4711"))
        awaitMain(activity) { ScanQueueRepository.pending().isNotEmpty() }
        val entry = ScanQueueRepository.pending().single()
        assertEquals("PSA-4711" to "Kim Weber", entry.code to entry.person)

        activity.findViewById<TextView>(R.id.photoButton)!!.performClick()
        awaitMain(activity) { ScanQueueRepository.all().single().photoFileName != null }
        assertNotNull(PhotoStorage.read(app, ScanQueueRepository.all().single().photoFileName!!))
    }

    private fun barcode(text: String): File {
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 400, 120)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        return File.createTempFile("barcode", ".png").also { ImageIO.write(image, "png", it) }
    }

    private fun awaitMain(activity: ScanActivity, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError(activity.findViewById<TextView>(R.id.scanStatusText)!!.text)
    }
}
