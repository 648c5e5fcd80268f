/*
 * Shows the stored scan queue as a list that the user can filter, search and sort, and lets them
 * edit, delete or clear entries. Each trigger ends in reload: a filter chip change, a search
 * keystroke, a sort press, or a repository write that succeeded. reload reads the full repository
 * list, applies the action filter, then the text search, then the sort. It then copies the result
 * into the shown list, which QueueAdapter holds by reference. The repository is loaded in onCreate
 * before the first reload.
 */
package de.velderia.mobilescan.ui

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.velderia.mobilescan.R
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanEntry
import de.velderia.mobilescan.data.ScanEntryRules
import de.velderia.mobilescan.data.ScanQueueRepository
import de.velderia.mobilescan.databinding.ActivityQueueBinding

class QueueActivity : AppCompatActivity() {

    private enum class Sort { NEWEST, OLDEST, CODE }

    private lateinit var binding: ActivityQueueBinding
    private lateinit var adapter: QueueAdapter
    /**
     * The same list instance is handed to QueueAdapter. reload clears and refills it in place and
     * never reassigns it, so the adapter picks up changes after notifyDataSetChanged.
     */
    private val shown = mutableListOf<ScanEntry>()

    /** Gesamtanzahl aller Einträge (ungefiltert) – für die Zählzeile. */
    private var totalCount = 0
    private var sort = Sort.NEWEST

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQueueBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This must run before reload calls ScanQueueRepository.all().
        ScanQueueRepository.ensureLoaded(this)

        adapter = QueueAdapter(shown, ::removeEntry, ::editEntry)
        binding.queueList.layoutManager = LinearLayoutManager(this)
        binding.queueList.adapter = adapter
        binding.clearQueueButton.setOnClickListener { confirmClear() }
        // Any chip change reruns the whole filter, search and sort pipeline.
        binding.queueFilterGroup.setOnCheckedStateChangeListener { _, _ -> reload() }
        binding.sortButton.setOnClickListener { cycleSort() }
        binding.queueSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // The list rebuilds on every text change, so searching is live.
            override fun afterTextChanged(s: Editable?) { reload() }
        })
        reload()
    }

    /**
     * The sort advances in a fixed cycle: NEWEST to OLDEST to CODE and back to NEWEST. The button
     * text always names the sort that is now active.
     */
    private fun cycleSort() {
        sort = when (sort) {
            Sort.NEWEST -> Sort.OLDEST
            Sort.OLDEST -> Sort.CODE
            Sort.CODE -> Sort.NEWEST
        }
        binding.sortButton.setText(
            when (sort) {
                Sort.NEWEST -> R.string.queue_sort_newest
                Sort.OLDEST -> R.string.queue_sort_oldest
                Sort.CODE -> R.string.queue_sort_code
            }
        )
        reload()
    }

    /** Baut die Liste aus dem Repository neu. */
    private fun reload() {
        var entries = ScanQueueRepository.all()
        // This count is taken before filtering, so the count line can read, for example, 3 shown
        // of 10 total.
        totalCount = entries.size
        // The query is trimmed and lowercased, and a blank query skips the search step entirely.
        val query = binding.queueSearchInput.text?.toString()?.trim().orEmpty().lowercase()
        // When no chip is checked, or the checked id is not one of these, the list stays
        // unfiltered. filterOpen keeps only entries that are not yet exported.
        entries = when (binding.queueFilterGroup.checkedChipId) {
            R.id.filterOpen -> entries.filter { !it.exported }
            R.id.filterAusgabe -> entries.filter { it.action == ScanAction.AUSGABE }
            R.id.filterRuecknahme -> entries.filter { it.action == ScanAction.RUECKNAHME }
            R.id.filterInventur -> entries.filter { it.action == ScanAction.INVENTUR }
            else -> entries
        }
        if (query.isNotEmpty()) {
            // Suche über den Code, das Label, die Person und die Notiz.
            entries = entries.filter { e ->
                listOf(e.code, e.label.orEmpty(), e.person.orEmpty(), e.note.orEmpty())
                    .any { it.lowercase().contains(query) }
            }
        }
        entries = when (sort) {
            // Neueste zuerst durch Umkehren der Repository-Reihenfolge.
            Sort.NEWEST -> entries.reversed()
            Sort.OLDEST -> entries
            // Codes are compared uppercased, so case does not matter. sortedBy is stable, so
            // entries with equal codes keep their repository order.
            Sort.CODE -> entries.sortedBy { it.code.uppercase() }
        }
        shown.clear()
        shown.addAll(entries)
        adapter.notifyDataSetChanged()

        // The first number is the filtered count and the second is the unfiltered total.
        binding.queueCountText.text = getString(R.string.queue_count, shown.size, totalCount)
        val empty = shown.isEmpty()
        // Leerzeile unterscheidet „Warteschlange leer" von „kein Treffer im Filter/Suche".
        binding.queueEmptyText.visibility = if (empty) View.VISIBLE else View.GONE
        // The text is set even while it is hidden. With totalCount 0 it says the queue is empty;
        // otherwise it says nothing matched.
        binding.queueEmptyText.setText(
            if (totalCount == 0) R.string.queue_empty else R.string.queue_no_match,
        )
        binding.queueList.visibility = if (empty) View.GONE else View.VISIBLE
    }

    /**
     * If the repository reports failure, a toast appears and the visible list is left unchanged.
     */
    private fun removeEntry(entry: ScanEntry) {
        if (!ScanQueueRepository.remove(this, entry.id)) {
            showPersistError()
            return
        }
        reload()
    }

    /**
     * Bearbeitet Notiz (RÜCKNAHME/INVENTUR) bzw. Ausgabe-Empfänger einer offenen Zeile.
     * Exportierte Zeilen sind nicht mehr änderbar; ein leeres Feld löscht den Wert.
     * Der Ausgabe-Empfänger bleibt Pflicht.
     */
    private fun editEntry(entry: ScanEntry) {
        // An exported row opens no dialog at all.
        if (entry.exported) return
        val isAusgabe = entry.action == ScanAction.AUSGABE
        val input = EditText(this).apply {
            setText(if (isAusgabe) entry.person.orEmpty() else entry.note.orEmpty())
            setPadding(48, 32, 48, 32)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(
                if (isAusgabe) R.string.queue_edit_person_title else R.string.queue_edit_note_title,
            )
            .setMessage(entry.label ?: entry.code)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()
        // Positiv-Handler erst nach dem Anzeigen setzen, damit der Dialog bei Validierungsfehlern
        // offen bleibt.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val draft = input.text?.toString().orEmpty().trim()
                // Blank input becomes null, which clears person or note.
                val candidate = if (isAusgabe) entry.copy(person = draft.ifBlank { null })
                    else entry.copy(note = draft.ifBlank { null })
                // An empty list is passed, so only checks on the candidate itself matter. Only
                // MISSING_RECIPIENT blocks saving; any other Problem is ignored here.
                if (ScanEntryRules.validateAppend(emptyList(), candidate) ==
                    ScanEntryRules.Problem.MISSING_RECIPIENT
                ) {
                    input.error = getString(R.string.scan_person_required)
                    return@setOnClickListener
                }
                // The lambda copies only the edited field onto the stored entry, so the other
                // fields come from storage rather than from the entry captured when the row was
                // bound.
                val ok = ScanQueueRepository.update(this, entry.id) { stored ->
                    if (isAusgabe) stored.copy(person = candidate.person)
                    else stored.copy(note = candidate.note)
                }
                // On failure the dialog stays open, the field shows the error and a toast is shown
                // as well.
                if (!ok) {
                    input.error = getString(R.string.queue_persist_error)
                    showPersistError()
                    return@setOnClickListener
                }
                dialog.dismiss()
                reload()
            }
        }
        dialog.show()
    }

    private fun confirmClear() {
        // totalCount comes from the last reload, so an empty queue shows no confirmation.
        if (totalCount == 0) return
        AlertDialog.Builder(this)
            .setTitle(R.string.queue_clear_confirm_title)
            .setMessage(getString(R.string.queue_clear_confirm_message, totalCount))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.queue_clear) { _, _ ->
                if (!ScanQueueRepository.clear(this)) {
                    // After a failed clear the list is not reloaded.
                    showPersistError()
                    return@setPositiveButton
                }
                reload()
            }
            .show()
    }

    private fun showPersistError() {
        Toast.makeText(this, R.string.queue_persist_error, Toast.LENGTH_LONG).show()
    }

    /**
     * The when covers all three ScanAction values, so adding a new value makes this fail to
     * compile until it is mapped.
     */
    private fun actionLabel(action: ScanAction): String = when (action) {
        ScanAction.AUSGABE -> getString(R.string.main_action_ausgabe)
        ScanAction.RUECKNAHME -> getString(R.string.main_action_ruecknahme)
        ScanAction.INVENTUR -> getString(R.string.main_action_inventur)
    }

    /**
     * Positions index the shared shown list directly. It is an inner class so it can call
     * getString and actionLabel of the activity.
     */
    private inner class QueueAdapter(
        private val data: List<ScanEntry>,
        private val onDelete: (ScanEntry) -> Unit,
        private val onEdit: (ScanEntry) -> Unit,
    ) : RecyclerView.Adapter<QueueAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val row: View = view
            val text: TextView = view.findViewById(R.id.queueRowText)
            val detail: TextView = view.findViewById(R.id.queueRowDetail)
            val delete: ImageButton = view.findViewById(R.id.queueRowDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_queue_entry, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = data[position]
            // A row with a person gets " – " plus the name after the action label, then " · " plus
            // the exported marker if the entry was exported.
            val person = entry.person?.let { " – $it" }.orEmpty()
            val exported = if (entry.exported) " · " + getString(R.string.queue_row_exported) else ""
            holder.text.text = getString(
                R.string.queue_row_format,
                entry.label ?: entry.code,
                actionLabel(entry.action) + person + exported,
            )
            val extras = mutableListOf<String>()
            // Markers are joined with " · ". An exported entry with no note and no photo has none,
            // so the detail line is hidden.
            if (!entry.note.isNullOrBlank()) extras += getString(R.string.queue_has_note)
            if (entry.photoFileName != null) extras += getString(R.string.queue_has_photo)
            if (!entry.exported) extras += getString(R.string.queue_edit_hint)
            holder.detail.visibility = if (extras.isEmpty()) View.GONE else View.VISIBLE
            holder.detail.text = extras.joinToString(" · ")
            // Bereits Ausgeführtes leicht ausgrauen: read-only.
            holder.text.alpha = if (entry.exported) 0.5f else 1f
            holder.detail.alpha = if (entry.exported) 0.5f else 1f
            // Both listeners are rebound on every bind so they capture the entry now shown.
            // Tapping an exported row still calls onEdit, which returns early.
            holder.delete.setOnClickListener { onDelete(entry) }
            holder.row.setOnClickListener { onEdit(entry) }
        }

        override fun getItemCount() = data.size
    }
}
