/*
 * Checks the list of queued scans in QueueActivity: filters, search, the sort cycle, editing,
 * deleting and clearing. Before each test the repository is reset, loaded and given three entries
 * one minute apart. These are an Ausgabe to Kim, a Rücknahme with a lower-case code and a note,
 * and an Inventur. rows() idles the main looper and lays the RecyclerView out at a fixed size so
 * that its rows exist as child views. The tests read the row texts or click rows and buttons, then
 * compare the visible text or the repository contents.
 */
package de.velderia.mobilescan.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.velderia.mobilescan.R
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanEntry
import de.velderia.mobilescan.data.ScanQueueRepository
import de.velderia.mobilescan.descendants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class QueueActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The timestamps one minute apart fix the order of the newest-first and oldest-first sorts.
     */
    private val issued = ScanEntry(code = "PSA-2", action = ScanAction.AUSGABE, person = "Kim", timestampIso = "2026-12-24T10:00:00Z")
    /**
     * The lower-case code and the note with an umlaut let the tests check case-insensitive sorting
     * and searching.
     */
    private val returned = ScanEntry(code = "psa-1", action = ScanAction.RUECKNAHME, note = "Riss am Ärmel", timestampIso = "2026-12-24T10:01:00Z")
    private val counted = ScanEntry(code = "PSA-3", action = ScanAction.INVENTUR, timestampIso = "2026-12-24T10:02:00Z")

    @Before fun start() {
        ScanQueueRepository.resetForTest()
        ScanQueueRepository.ensureLoaded(app)
        listOf(issued, returned, counted).forEach { ScanQueueRepository.add(app, it) }
    }

    private fun open(): QueueActivity =
        Robolectric.buildActivity(QueueActivity::class.java, Intent(app, QueueActivity::class.java)).setup().get()

    private fun QueueActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Idles first so pending list updates reach the adapter, then lays the list out at 1080 by
     * 4000 pixels, enough for all three rows, because RecyclerView creates child views only during
     * layout.
     */
    private fun QueueActivity.rows(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = findViewById<RecyclerView>(R.id.queueList)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun QueueActivity.rowTexts() = rows().map { it.findViewById<TextView>(R.id.queueRowText)!!.text.toString() }

    private fun QueueActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun filtersSearchAndSortCycleNarrowAndOrderTheList() {
        // Marking issued as exported leaves two open entries, which gives the 2 of 3 count of the
        // open filter below.
        ScanQueueRepository.markExported(app, listOf(issued))
        val queue = open()
        // The default is newest first: PSA-3 at 10:02, psa-1 at 10:01, then PSA-2 at 10:00 with
        // its exportiert suffix.
        assertEquals(listOf("PSA-3 · Inventur", "psa-1 · Rücknahme", "PSA-2 · Ausgabe – Kim · exportiert"), queue.rowTexts())
        // Each press moves the sort one step, from oldest to by code, and a third press returns it
        // to newest.
        queue.click(R.id.sortButton)
        assertEquals("Sortierung: Älteste", queue.text(R.id.sortButton))
        assertEquals(listOf("PSA-2", "psa-1", "PSA-3"), queue.rowTexts().map { it.substringBefore(" ") })
        queue.click(R.id.sortButton)
        // By code, psa-1 comes first, so case is ignored; a plain string order would put the
        // lower-case code last.
        assertEquals(listOf("psa-1", "PSA-2", "PSA-3"), queue.rowTexts().map { it.substringBefore(" ") })
        queue.click(R.id.sortButton)
        assertEquals("Sortierung: Neueste", queue.text(R.id.sortButton))

        queue.click(R.id.filterOpen)
        assertEquals("2 von 3 Einträgen", queue.text(R.id.queueCountText))
        // Gives 1 of 3 even though issued is exported, so choosing Ausgabe replaces the open
        // filter instead of adding to it.
        queue.click(R.id.filterAusgabe)
        assertEquals("1 von 3 Einträgen", queue.text(R.id.queueCountText))
        queue.click(R.id.filterAll)
        // An upper-case search still finds the note Riss am Ärmel, so matching ignores case and
        // covers notes.
        queue.findViewById<EditText>(R.id.queueSearchInput)!!.setText(" ÄRMEL")
        assertEquals(listOf("psa-1 · Rücknahme"), queue.rowTexts())
        // No entry mentions Lea, so the list is empty and the filter message appears instead of
        // the empty-queue text.
        queue.findViewById<EditText>(R.id.queueSearchInput)!!.setText("Lea")
        assertEquals("Kein Eintrag passt zu Filter oder Suche.", queue.text(R.id.queueEmptyText))
        assertEquals(View.VISIBLE, queue.findViewById<View>(R.id.queueEmptyText)!!.visibility)
    }

    @Test
    fun editKeepsTheRecipientRequiredThenDeleteAndConfirmedClearEmptyTheQueue() {
        val queue = open()
        // In newest-first order the last row is the Ausgabe entry, so its dialog has exactly one
        // text field, for the person.
        queue.rows().last().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = dialog.window!!.decorView.descendants<EditText>().single()
        // A blank name is refused: the error is set on the field and the dialog stays open.
        input.setText(" ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Für die Ausgabe ist eine Person nötig.", input.error)
        assertTrue(dialog.isShowing)
        input.setText("Lea")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Lea", ScanQueueRepository.all().first { it.id == issued.id }.person)

        // The first row is counted (PSA-3, the newest), so after it is deleted the repository
        // keeps issued and returned in insertion order.
        queue.rows().first().findViewById<View>(R.id.queueRowDelete)!!.performClick()
        assertEquals(listOf(issued.id, returned.id), ScanQueueRepository.all().map { it.id })
        queue.click(R.id.clearQueueButton)
        // Clearing happens only after the confirming dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ScanQueueRepository.size())
        assertEquals("Die Warteschlange ist leer.", queue.text(R.id.queueEmptyText))
    }
}
