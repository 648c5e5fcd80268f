package de.velderia.mobilescan

import android.app.Activity
import android.widget.TextView
import de.velderia.stubs.DesktopClientStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (not part of the test run): Robolectric hosts the app as a device would. The stand-in
 * desktop client listens on this machine (-Dclient.port, 8642 unless set), then the launcher
 * activity of the manifest starts and the texts of its screen are printed.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun app() {
        val client = DesktopClientStub("127.0.0.1", Integer.getInteger("client.port", 8642), null, null, null).start()
        try {
            println("Desktop-Client (Stand-in), Verbindungscode: ${client.connectionCode()}")
            AppStart.providers()
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(type, intent).setup().get()
            println("Gestartet: ${type.name}")
            screen.window.decorView.descendants<TextView>().filter { it.isShown }.forEach { println("  ${it.text}") }
        } finally {
            client.stop()
        }
    }
}
