/*
 * Serves as the start screen. It opens scanning for each action and the queue, export and license
 * screens, and shows a queue summary and the saved server connection. Pairing runs ScanActivity in
 * pairing mode. The returned host, port and pairing token are used as follows: host and port are
 * saved through ConnectionPreferenceStore, then all three are checked with a status request on a
 * background thread. onResume reloads the queue and key state each time the screen returns, so the
 * summary shows changes made in other screens.
 */
package de.velderia.mobilescan.ui

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import de.velderia.mobilescan.R
import de.velderia.mobilescan.crypto.QueueCrypto
import de.velderia.mobilescan.data.ConnectionPreferenceStore
import de.velderia.mobilescan.data.MobileScanTransfer
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanQueueRepository
import de.velderia.mobilescan.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    private val connectionStore by lazy { ConnectionPreferenceStore.from(this) }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val pairScan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val host = data.getStringExtra(ScanActivity.RESULT_HOST).orEmpty()
        // DEFAULT_PORT is used when the result carries no port.
        val port = data.getIntExtra(ScanActivity.RESULT_PORT, MobileScanTransfer.DEFAULT_PORT)
        val token = data.getStringExtra(ScanActivity.RESULT_PAIRING).orEmpty()

        // Only the Error variant counts as failure; any other save result lets the connection test
        // go ahead.
        val saveFailed = connectionStore.save(host, port) is ConnectionPreferenceStore.LoadResult.Error
        if (saveFailed) {
            binding.connectionStatusText.text = getString(R.string.connection_preferences_error)
            return@registerForActivityResult
        }

        binding.connectionStatusText.text = getString(R.string.main_connect_testing)
        // fetchStatus is called directly and its result used at once, so it runs off the main
        // thread; only the text update goes back through runOnUiThread.
        Thread {
            val test = MobileScanTransfer.fetchStatus(host, port, token)
            runOnUiThread {
                // The activity may have closed while the request ran, so binding is not touched
                // then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                binding.connectionStatusText.text = if (test.success) {
                    getString(R.string.main_connect_ok, host, port)
                } else {
                    // The connection is still saved even when unreachable, so the text shows host,
                    // port and the failure message.
                    getString(R.string.main_connect_saved_unreachable, host, port, test.message)
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, as the splash screen library requires.
        val splashScreen = installSplashScreen()
        val splashStart = SystemClock.uptimeMillis()
        // Polled while the splash is visible. At 500 ms since install it stays up, and from 700 ms
        // on it is released.
        splashScreen.setKeepOnScreenCondition {
            SystemClock.uptimeMillis() - splashStart < 700L
        }

        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(window, binding.root)
        ScanQueueRepository.ensureLoaded(this)

        binding.scanAusgabeButton.setOnClickListener { startScan(ScanAction.AUSGABE) }
        binding.scanRuecknahmeButton.setOnClickListener { startScan(ScanAction.RUECKNAHME) }
        binding.scanInventurButton.setOnClickListener { startScan(ScanAction.INVENTUR) }
        binding.showQueueButton.setOnClickListener { startActivity(Intent(this, QueueActivity::class.java)) }
        binding.licenseButton.setOnClickListener { showLicenseNotices() }
        binding.exportButton.setOnClickListener { startActivity(Intent(this, ExportActivity::class.java)) }
        binding.connectButton.setOnClickListener {
            pairScan.launch(Intent(this, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_PAIRING_MODE, true))
        }
    }

    override fun onResume() {
        super.onResume()
        ScanQueueRepository.ensureLoaded(this)
        QueueCrypto.probeKeySource(this)
        // A load error replaces the pending count. The persist and fallback-key warnings are each
        // appended after a blank line, so up to three paragraphs can appear.
        var summary = if (ScanQueueRepository.hadLoadError()) {
            getString(R.string.queue_load_error)
        } else {
            getString(R.string.main_queue_summary, ScanQueueRepository.pendingCount())
        }
        if (ScanQueueRepository.hadPersistError()) {
            summary += "\n\n" + getString(R.string.main_queue_persist_warning)
        }
        if (QueueCrypto.isFallbackKeyInUse()) {
            summary += "\n\n" + getString(R.string.queue_fallback_key_warning)
        }
        binding.queueSummaryText.text = summary
        showSavedConnection()
    }

    private fun startScan(action: ScanAction) {
        // The action is passed as its enum name in a string extra.
        startActivity(Intent(this, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_ACTION, action.name))
    }

    private fun showLicenseNotices() {
        val licenseText = readLicenseAsset() ?: getString(R.string.license_asset_missing)
        // Converts 16 dp to pixels. For example, density 2.0 gives 32 px horizontal and 16 px
        // vertical padding.
        val horizontalPadding = (16 * resources.displayMetrics.density).toInt()
        val verticalPadding = horizontalPadding / 2
        val textView = TextView(this).apply {
            text = licenseText
            textSize = 12f
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
        // Wrapping the text in a ScrollView lets long license text scroll inside the dialog.
        val scrollView = ScrollView(this).apply {
            addView(textView)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.license_dialog_title)
            .setView(scrollView)
            .setPositiveButton(R.string.license_dialog_close, null)
            .show()
    }

    private fun readLicenseAsset(): String? {
        // Any failure opening or reading the asset yields null, and the caller then shows a
        // fallback string.
        return try {
            assets.open("lizenzhinweise.txt")
                .bufferedReader(Charsets.UTF_8)
                .use { reader -> reader.readText() }
        } catch (e: Exception) {
            null
        }
    }

    private fun showSavedConnection() {
        // Each of the three load outcomes maps to its own message. Error reuses the
        // preferences-error text also shown when saving fails.
        binding.connectionStatusText.text = when (val loaded = connectionStore.load()) {
            is ConnectionPreferenceStore.LoadResult.Empty ->
                getString(R.string.main_connect_none)
            is ConnectionPreferenceStore.LoadResult.Ready ->
                getString(R.string.main_connect_saved_only, loaded.connection.host, loaded.connection.port)
            is ConnectionPreferenceStore.LoadResult.Error ->
                getString(R.string.connection_preferences_error)
        }
    }
}
