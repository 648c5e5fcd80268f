/*
 * Launches MainActivity the way the home screen does, then checks the queue summary, the saved
 * connection, the licence dialog and pairing by camera. Before each test, ScanQueueRepository is
 * reset and AppStart.providers() is called. The pairing test links three steps by hand.
 * MainActivity starts ScanActivity for a result, and StandInCamera is pointed at a Code 39 image
 * of the client's connection code. The scan activity's result intent is then passed back to
 * MainActivity, which tests the connection and saves it in ConnectionPreferenceStore.
 */
package de.velderia.mobilescan.ui

import android.Manifest
import android.app.Activity
import android.widget.TextView
import androidx.camera.core.StandInCamera
import com.google.zxing.BarcodeFormat
import de.velderia.mobilescan.AppStart
import de.velderia.mobilescan.R
import de.velderia.mobilescan.barcodeImage
import de.velderia.mobilescan.descendants
import de.velderia.mobilescan.data.ConnectionPreferenceStore
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanEntry
import de.velderia.mobilescan.data.ScanQueueRepository
import de.velderia.mobilescan.idleUntil
import de.velderia.stubs.DesktopClientStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() {
        ScanQueueRepository.resetForTest()
        AppStart.providers()
    }

    /** The launcher activity of the merged manifest, as the home screen starts it. */
    private fun launch(): MainActivity {
        // The launcher intent comes from the package manager, so the test fails if the merged
        // manifest names no launcher; the class in its component is loaded by name.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun startShowsQueueSummaryAndSavedConnection() {
        ScanQueueRepository.ensureLoaded(app)
        ScanQueueRepository.add(app, ScanEntry(code = "PSA-1", action = ScanAction.INVENTUR, timestampIso = "2026-12-24T10:00:00Z"))
        // Saved before launch, so the start screen can read it during setup.
        ConnectionPreferenceStore.from(app).save("192.168.178.20", 8642)
        val main = launch()
        // The summary is passed as the assertion message so that a failure shows it; only its
        // opening sentence is fixed.
        assertTrue(main.text(R.id.queueSummaryText), main.text(R.id.queueSummaryText).startsWith("1 offene Einträge in der Warteschlange."))
        assertEquals("Gespeicherte Verbindung: 192.168.178.20:8642", main.text(R.id.connectionStatusText))
    }

    @Test
    fun licenceDialogShowsTheNoticesAsset() {
        launch().findViewById<TextView>(R.id.licenseButton)!!.performClick()
        val shown = ShadowDialog.getLatestDialog().window!!.decorView.descendants<TextView>().map { it.text.toString() }
        // The dialog is searched for any text view whose text starts with the heading line and
        // names the Material Components library somewhere in its notices.
        assertTrue(shown.toString(), shown.any { it.startsWith("Lizenzhinweise\n") && "Material Components for Android" in it })
    }

    @Test
    fun pairingReadsTheConnectionCodeWithTheCameraAndTestsItAgainstTheClient() {
        // Started with null for its last three arguments; this test only uses its port and
        // connection code.
        val client = DesktopClientStub("127.0.0.1", 0, null, null, null).start()
        try {
            val main = launch()
            main.findViewById<TextView>(R.id.connectButton)!!.performClick()
            // The connect button must have started an activity for a result; its intent is reused
            // to build ScanActivity and later to route the result back.
            val started = shadowOf(main).nextStartedActivityForResult
            // Granted before ScanActivity is built, so its setup already finds the camera
            // permission.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val scan = Robolectric.buildActivity(ScanActivity::class.java, started.intent).setup().get()
            scan.findViewById<TextView>(R.id.scanToggleButton)!!.performClick()
            // The connection code is encoded as Code 39, so the scanner has to accept that format.
            StandInCamera.pointAt(barcodeImage(client.connectionCode(), BarcodeFormat.CODE_39))
            // The scan activity is expected to finish itself once it has read the code.
            idleUntil({ scan.findViewById<TextView>(R.id.scanStatusText)!!.text }) { scan.isFinishing }

            assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
            // The two activities are built separately, so the result is handed to MainActivity
            // through receiveResult.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).resultIntent)
            val connected = "Verbunden mit 127.0.0.1:${client.port()}."
            idleUntil({ main.text(R.id.connectionStatusText) }) { main.text(R.id.connectionStatusText) == connected }
            // After the connection test, the stored connection must be Ready with the client's
            // host and port and false as its second value.
            assertEquals(
                ConnectionPreferenceStore.LoadResult.Ready(ConnectionPreferenceStore.Connection("127.0.0.1", client.port()), false),
                ConnectionPreferenceStore.from(app).load(),
            )
        } finally {
            // Stops the client even when an assertion fails.
            client.stop()
        }
    }
}
