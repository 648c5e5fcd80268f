/*
 * Runs the export screen: it encrypts the pending scan queue with a passphrase and then either
 * writes it to a document the user picks or sends it to a host and port on the local network. It
 * can also fetch an inventory extract and the last import result from that host. Work that must
 * survive a configuration change is kept in ExportSessionViewModel. prepareEncryptedPayload builds
 * the file on a worker thread, stores it in the session and notifies; continuePreparedExport then
 * picks it up on the UI thread and routes it to the document picker or to sendPreparedWifi. Scans
 * are marked exported only after the write or delivery succeeded, and only the snapshots captured
 * for that payload.
 */
package de.velderia.mobilescan.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import de.velderia.mobilescan.R
import de.velderia.mobilescan.data.ConnectionPreferenceStore
import de.velderia.mobilescan.data.ExportLimits
import de.velderia.mobilescan.data.ExportSessionState
import de.velderia.mobilescan.data.InventoryRepository
import de.velderia.mobilescan.data.MobileScanManifest
import de.velderia.mobilescan.data.MobileScanTransfer
import de.velderia.mobilescan.data.MobileTransferIdentity
import de.velderia.mobilescan.data.PhotoStorage
import de.velderia.mobilescan.data.ScanQueueRepository
import de.velderia.mobilescan.databinding.ActivityExportBinding
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Creates an encrypted payload of the pending scans. The payload is either saved via SAF or
 * sent to a LAN target; markExported occurs only after successful delivery/write.
 */
class ExportActivity : AppCompatActivity() {
    private lateinit var binding: ActivityExportBinding
    /**
     * Obtained through viewModels(), so the session, status and Wi-Fi target outlive a rotation of
     * this activity but not a process restart.
     */
    private val exportModel: ExportSessionViewModel by viewModels()
    private val connectionStore: ConnectionPreferenceStore by lazy {
        ConnectionPreferenceStore.from(this)
    }
    /**
     * Worker threads call exportModel.notifyPrepared, so this listener posts
     * continuePreparedExport to the UI thread before it touches any view.
     */
    private val preparedListener: () -> Unit = { runOnUiThread { continuePreparedExport() } }

    /**
     * Result of the document picker that continuePreparedExport opens for FILE exports. The flag
     * is reset first so a later prepared file can open the picker again. A null uri means the user
     * cancelled and the session is dropped. A uri without a prepared file shows the lost-payload
     * text.
     */
    private val createDocument = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        exportModel.documentLaunchRequested = false
        val prepared = exportModel.session.takePreparedFile()
        when {
            uri != null && prepared != null -> writeToUri(uri, prepared)
            else -> {
                exportModel.session.cancelCurrent()
                setButtonsEnabled(true)
                if (uri != null) binding.exportStatusText.setText(R.string.export_lost_payload)
            }
        }
    }

    /**
     * Result of ScanActivity started in pairing mode. A missing port extra falls back to the default port, the
     * same default the form uses. The host and port are persisted before the fields are filled, so
     * a failed save leaves the form unchanged and shows an error instead. The pairing code is only
     * put into the form and is not persisted.
     */
    private val pairScan: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val host = data.getStringExtra(ScanActivity.RESULT_HOST) ?: ""
        val port = data.getIntExtra(ScanActivity.RESULT_PORT, MobileScanTransfer.DEFAULT_PORT)
        val pairing = data.getStringExtra(ScanActivity.RESULT_PAIRING) ?: ""
        if (connectionStore.save(host, port) is ConnectionPreferenceStore.LoadResult.Error) {
            showError(getString(R.string.connection_preferences_error))
            return@registerForActivityResult
        }
        binding.wifiHostInput.setText(host)
        binding.wifiPortInput.setText(port.toString())
        binding.wifiCodeInput.setText(pairing)
        binding.exportStatusText.setTextColor(getColor(R.color.velderia_success))
        binding.exportStatusText.setText(getString(R.string.pair_done, host, port))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The queue must be loaded before pendingCount is read for the intro text.
        ScanQueueRepository.ensureLoaded(this)
        binding.exportIntroText.text = getString(R.string.export_intro, ScanQueueRepository.pendingCount())
        binding.deviceNameInput.setText(Build.MODEL ?: "")
        // Empty and Error both reset the form to an empty host and DEFAULT_PORT; only Error also
        // shows a message.
        when (val stored = connectionStore.load()) {
            ConnectionPreferenceStore.LoadResult.Empty -> {
                binding.wifiHostInput.setText("")
                binding.wifiPortInput.setText(MobileScanTransfer.DEFAULT_PORT.toString())
            }
            is ConnectionPreferenceStore.LoadResult.Ready -> {
                binding.wifiHostInput.setText(stored.connection.host)
                binding.wifiPortInput.setText(stored.connection.port.toString())
            }
            is ConnectionPreferenceStore.LoadResult.Error -> {
                binding.wifiHostInput.setText("")
                binding.wifiPortInput.setText(MobileScanTransfer.DEFAULT_PORT.toString())
                showError(getString(R.string.connection_preferences_error))
            }
        }
        binding.saveFileButton.setOnClickListener { onSaveClicked() }
        binding.sendWifiButton.setOnClickListener { onSendWifiClicked() }
        binding.pairButton.setOnClickListener {
            pairScan.launch(
                Intent(this, ScanActivity::class.java)
                    .putExtra(ScanActivity.EXTRA_PAIRING_MODE, true)
            )
        }
        binding.fetchInventoryButton.setOnClickListener { onFetchInventoryClicked() }
        binding.fetchResultButton.setOnClickListener { onFetchResultClicked() }
        // Loaded here so that updateInventoryState can read its size right away.
        InventoryRepository.ensureLoaded(this)
        updateInventoryState()

        // The saved state said an export was running, but the view model has none. This happens
        // when the process was recreated, because the view model is new and the prepared payload
        // is gone.
        if (savedInstanceState?.getBoolean(STATE_EXPORT_BUSY) == true && !exportModel.isBusy) {
            binding.exportStatusText.setTextColor(getColor(R.color.velderia_warning))
            binding.exportStatusText.setText(R.string.export_lost_payload)
        }
        setButtonsEnabled(!exportModel.isBusy)
    }

    override fun onStart() {
        super.onStart()
        // The prepared payload may have been finished while the activity was stopped, so the
        // listener is installed and then any waiting result is handled at once.
        exportModel.preparedListener = preparedListener
        continuePreparedExport()
    }

    override fun onStop() {
        // The listener is cleared only if it is still this instance's. A newer instance created
        // after a rotation may already have installed its own listener on the shared view model.
        if (exportModel.preparedListener === preparedListener) {
            exportModel.preparedListener = null
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_EXPORT_BUSY, exportModel.isBusy)
        super.onSaveInstanceState(outState)
    }

    private fun updateInventoryState() {
        binding.inventoryStateText.text = if (InventoryRepository.isEmpty()) {
            getString(R.string.inventory_missing)
        } else {
            getString(R.string.inventory_state, InventoryRepository.size())
        }
    }

    /**
     * Reads the host, port and pairing code from the form and returns them only when
     * MobileScanTransfer.validate reports no failure; otherwise the failure text is shown. A port
     * that is empty or not a number is passed on as -1.
     */
    private fun connectionOrNull(): Triple<String, Int, String>? {
        val host = binding.wifiHostInput.text?.toString()?.trim().orEmpty()
        val port = binding.wifiPortInput.text?.toString()?.trim()?.toIntOrNull() ?: -1
        val code = binding.wifiCodeInput.text?.toString()?.trim().orEmpty()
        val failure = MobileScanTransfer.validate(host, port, code)
        if (failure != null) { showError(failure); return null }
        return Triple(host, port, code)
    }

    private fun onFetchInventoryClicked() {
        val connection = connectionOrNull() ?: return
        setButtonsEnabled(false)
        binding.exportStatusText.setTextColor(getColor(R.color.velderia_text_muted))
        binding.exportStatusText.setText(R.string.wifi_sending)
        // The network call runs off the UI thread. The buttons stay disabled until the result is
        // posted back.
        Thread {
            val result = MobileScanTransfer.fetchInventory(
                connection.first, connection.second, connection.third
            )
            val imported = if (result.success) {
                // A reply body that replaceFrom cannot take in becomes the sentinel -1, which the
                // UI branch below reports as an unreadable extract.
                try { InventoryRepository.replaceFrom(this, result.body) } catch (_: Exception) { -1 }
            } else -1
            runOnUiThread {
                // The activity may have finished while the request ran, so its views are left
                // alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                setButtonsEnabled(true); updateInventoryState()
                if (!result.success) showError(result.message)
                else if (imported < 0) showError("Der Bestandsauszug konnte nicht gelesen werden.")
                else {
                    binding.exportStatusText.setTextColor(getColor(R.color.velderia_success))
                    binding.exportStatusText.setText(getString(R.string.inventory_fetched, imported))
                }
            }
        }.start()
    }

    /**
     * Asks the host for the outcome of the last import. The reply is parsed as JSON on the UI
     * thread.
     */
    private fun onFetchResultClicked() {
        val connection = connectionOrNull() ?: return
        setButtonsEnabled(false)
        binding.exportStatusText.setTextColor(getColor(R.color.velderia_text_muted))
        binding.exportStatusText.setText(R.string.wifi_sending)
        Thread {
            val result = MobileScanTransfer.fetchStatus(
                connection.first, connection.second, connection.third
            )
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                setButtonsEnabled(true)
                if (!result.success) { showError(result.message); return@runOnUiThread }
                try {
                    val outcome = JSONObject(result.body)
                    // optBoolean and optInt yield false and 0 for missing keys, so a reply without
                    // "Vorhanden" counts as no result.
                    if (!outcome.optBoolean("Vorhanden")) {
                        binding.exportStatusText.setTextColor(getColor(R.color.velderia_warning))
                        binding.exportStatusText.setText(R.string.result_none)
                        return@runOnUiThread
                    }
                    val skipped = outcome.optInt("Uebersprungen")
                    val failed = outcome.optInt("Fehlgeschlagen")
                    // Any skipped or failed entry turns the summary into a warning. For example,
                    // skipped 2 and failed 0 gives the warning color; 0 and 0 gives success.
                    val color = if (skipped > 0 || failed > 0) R.color.velderia_warning else R.color.velderia_success
                    binding.exportStatusText.setTextColor(getColor(color))
                    binding.exportStatusText.setText(getString(
                        R.string.result_summary,
                        outcome.optInt("Uebernommen"), outcome.optInt("Gesamt"), skipped, failed
                    ))
                } catch (_: Exception) { showError("Das Ergebnis konnte nicht gelesen werden.") }
            }
        }.start()
    }

    /**
     * The checks run in this order: an empty queue, a passphrase shorter than 12 characters (11 is
     * rejected, 12 passes), then a mismatch with the repeat field. begin returning null stops the
     * export silently with buttons still enabled.
     */
    private fun prepareEncryptedPayload(destination: ExportSessionState.Destination) {
        binding.exportStatusText.text = ""
        // The snapshot list is captured once. The same list is encrypted, stored with the payload
        // and later passed to markExported, so scans added meanwhile stay pending.
        val snapshots = ScanQueueRepository.pending()
        if (snapshots.isEmpty()) { binding.exportStatusText.setText(R.string.export_empty_queue); return }
        val passphrase = binding.passphraseInput.text?.toString().orEmpty()
        val repeat = binding.passphraseRepeatInput.text?.toString().orEmpty()
        if (passphrase.length < 12) { binding.exportStatusText.setText(R.string.export_passphrase_too_short); return }
        if (passphrase != repeat) { binding.exportStatusText.setText(R.string.export_passphrase_mismatch); return }
        val operationId = exportModel.session.begin(destination) ?: return
        val deviceName = binding.deviceNameInput.text?.toString()?.trim().orEmpty()
        setButtonsEnabled(false)
        binding.exportStatusText.setTextColor(getColor(R.color.velderia_text_muted))
        binding.exportStatusText.setText(R.string.export_working)
        // The timestamp is taken on the UI thread when the user starts the export, not when
        // encryption finishes.
        val exportedAt = isoNow()
        Thread {
            try {
                // The snapshot id is derived from this installation's id together with the exact
                // snapshots exported.
                val snapshotId = MobileTransferIdentity.forSnapshot(
                    MobileTransferIdentity.installationId(applicationContext), snapshots
                )
                // Photos are read lazily by file name through PhotoStorage while the manifest is
                // built.
                val file = MobileScanManifest.buildEncryptedFile(
                    snapshots, deviceName, exportedAt, passphrase.toCharArray(), snapshotId
                ) { fileName -> PhotoStorage.read(applicationContext, fileName) }
                exportModel.session.complete(operationId, file, snapshots)
                exportModel.notifyPrepared()
            } catch (error: Exception) {
                // On failure the operation is cancelled and the message is stored in the view
                // model rather than shown, because this activity instance may no longer exist.
                exportModel.session.cancel(operationId)
                exportModel.statusKind = ExportSessionViewModel.StatusKind.ERROR
                exportModel.statusMessage = getString(R.string.export_failure, error.message ?: "")
                exportModel.notifyPrepared()
            }
        }.start()
    }

    private fun onSaveClicked() {
        prepareEncryptedPayload(ExportSessionState.Destination.FILE)
    }

    /**
     * The validated target is kept in the view model, because sendPreparedWifi reads it there,
     * possibly from a recreated activity.
     */
    private fun onSendWifiClicked() {
        val host = binding.wifiHostInput.text?.toString()?.trim().orEmpty()
        val port = binding.wifiPortInput.text?.toString()?.trim()?.toIntOrNull() ?: -1
        val code = binding.wifiCodeInput.text?.toString()?.trim().orEmpty()
        val failure = MobileScanTransfer.validate(host, port, code)
        if (failure != null) { showError(failure); return }
        exportModel.wifiHost = host
        exportModel.wifiPort = port
        exportModel.wifiCode = code
        prepareEncryptedPayload(ExportSessionState.Destination.WIFI)
    }

    /**
     * Routes by the session's prepared destination. With nothing prepared it only re-renders the
     * stored status.
     */
    private fun continuePreparedExport() {
        when (exportModel.session.preparedDestination) {
            null -> renderStoredExportStatus()
            ExportSessionState.Destination.FILE -> {
                // The flag keeps repeated onStart calls or notifications from opening a second
                // picker for the same payload.
                if (!exportModel.documentLaunchRequested) {
                    exportModel.documentLaunchRequested = true
                    createDocument.launch("Velderia-Scan-${fileTimestamp()}.velderia-scan")
                }
            }
            ExportSessionState.Destination.WIFI -> {
                // takePreparedWifi hands over the payload; null means there is nothing to send
                // yet, so nothing is done.
                val prepared = exportModel.session.takePreparedWifi() ?: return
                sendPreparedWifi(prepared)
            }
        }
    }

    private fun sendPreparedWifi(prepared: ExportSessionState.Prepared) {
        // While this flag is set, renderStoredExportStatus keeps the sending text instead of
        // replacing it with an older status.
        exportModel.wifiSending = true
        setButtonsEnabled(false)
        binding.exportStatusText.setTextColor(getColor(R.color.velderia_text_muted))
        binding.exportStatusText.setText(R.string.wifi_sending)
        Thread {
            val delivery = MobileScanTransfer.send(
                exportModel.wifiHost, exportModel.wifiPort, exportModel.wifiCode, prepared.bytes
            )
            // Scans are committed only after the host accepted the delivery. A failed send leaves
            // them all pending.
            val commit = if (delivery.success) {
                ScanQueueRepository.markExported(applicationContext, prepared.snapshots)
            } else null
            exportModel.wifiSending = false
            // Order matters: a failed delivery is an error, a committed but partial mark is a
            // warning with marked and stale counts, a full commit is success, and a delivery whose
            // commit did not happen is an error.
            when {
                !delivery.success -> {
                    exportModel.statusKind = ExportSessionViewModel.StatusKind.ERROR
                    exportModel.statusMessage = delivery.message
                }
                commit?.committed == true && commit.isPartial -> {
                    exportModel.statusKind = ExportSessionViewModel.StatusKind.WARNING
                    exportModel.statusMessage = getString(
                        R.string.export_partial, commit.markedCount, commit.staleSnapshotCount
                    )
                }
                commit?.committed == true -> {
                    exportModel.statusKind = ExportSessionViewModel.StatusKind.SUCCESS
                    exportModel.statusMessage = delivery.message
                }
                else -> {
                    exportModel.statusKind = ExportSessionViewModel.StatusKind.ERROR
                    exportModel.statusMessage = getString(R.string.export_commit_failure)
                }
            }
            exportModel.notifyPrepared()
        }.start()
    }

    /**
     * Shows the last status the worker threads stored. It returns early while a send is running or
     * when no status was ever set; otherwise it refreshes the pending count, since a commit may
     * have changed it.
     */
    private fun renderStoredExportStatus() {
        setButtonsEnabled(!exportModel.isBusy)
        if (exportModel.wifiSending) return
        val kind = exportModel.statusKind ?: return
        binding.exportIntroText.text = getString(R.string.export_intro, ScanQueueRepository.pendingCount())
        val colorRes = when (kind) {
            ExportSessionViewModel.StatusKind.SUCCESS -> R.color.velderia_success
            ExportSessionViewModel.StatusKind.WARNING -> R.color.velderia_warning
            ExportSessionViewModel.StatusKind.ERROR -> R.color.velderia_error
        }
        binding.exportStatusText.setTextColor(getColor(colorRes))
        binding.exportStatusText.text = exportModel.statusMessage
    }

    /**
     * All five actions are switched together, so no second transfer or pairing can start during
     * one in flight.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        binding.saveFileButton.isEnabled = enabled
        binding.sendWifiButton.isEnabled = enabled
        binding.pairButton.isEnabled = enabled
        binding.fetchInventoryButton.isEnabled = enabled
        binding.fetchResultButton.isEnabled = enabled
    }

    private fun showError(message: String) {
        binding.exportStatusText.setTextColor(getColor(R.color.velderia_error))
        binding.exportStatusText.text = message
    }

    /** Writes the already-built payload, then only this payload's snapshots are marked exported. */
    private fun writeToUri(uri: Uri, prepared: ExportSessionState.Prepared) {
        try {
            // The bytes go through ExportLimits.requireContainer before writing. Anything it
            // throws ends in the catch below, with nothing written.
            val outgoing = ExportLimits.requireContainer(prepared.bytes)
            val stream = contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("Kein Schreibzugriff auf die gewählte Datei.")
            stream.use {
                it.write(outgoing)
                it.flush()
            }
            // The scans are marked only after the stream was written, flushed and closed. A write
            // failure leaves the queue untouched. Each outcome is also stored in the view model, so
            // a recreated screen renders it and not an older status.
            val commit = ScanQueueRepository.markExported(applicationContext, prepared.snapshots)
            binding.exportIntroText.text = getString(R.string.export_intro, ScanQueueRepository.pendingCount())
            when {
                !commit.committed -> {
                    exportModel.statusKind = ExportSessionViewModel.StatusKind.ERROR
                    exportModel.statusMessage = getString(R.string.export_commit_failure)
                    showError(exportModel.statusMessage)
                }
                commit.isPartial -> {
                    exportModel.statusKind = ExportSessionViewModel.StatusKind.WARNING
                    exportModel.statusMessage = getString(
                        R.string.export_partial, commit.markedCount, commit.staleSnapshotCount
                    )
                    binding.exportStatusText.setTextColor(getColor(R.color.velderia_warning))
                    binding.exportStatusText.text = exportModel.statusMessage
                }
                else -> {
                    exportModel.statusKind = ExportSessionViewModel.StatusKind.SUCCESS
                    exportModel.statusMessage = getString(R.string.export_success)
                    binding.exportStatusText.setTextColor(getColor(R.color.velderia_success))
                    binding.exportStatusText.text = exportModel.statusMessage
                }
            }
        } catch (error: Exception) {
            exportModel.statusKind = ExportSessionViewModel.StatusKind.ERROR
            exportModel.statusMessage = getString(R.string.export_failure, error.message ?: "")
            showError(exportModel.statusMessage)
        } finally {
            // Buttons are re-enabled on every path, success or exception.
            setButtonsEnabled(true)
        }
    }

    /**
     * Returns the current instant in UTC with a literal Z suffix; Locale.US keeps the digits ASCII
     * regardless of device language.
     */
    private fun isoNow(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /**
     * Unlike isoNow, this uses the device's default time zone and serves only to name the
     * suggested file.
     */
    private fun fileTimestamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    companion object {
        // Bundle key recording whether an export was busy when state was saved, read back in
        // onCreate.
        private const val STATE_EXPORT_BUSY = "export_busy"
    }
}
