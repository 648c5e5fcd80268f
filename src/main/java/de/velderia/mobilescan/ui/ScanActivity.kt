/*
 * Runs a scan screen that takes codes from the back camera through ML Kit barcode detection, from
 * NFC tags in reader mode, or from typed input, and sends each one through onCodeScanned to
 * handleScannedCode. In pairing mode a parsed connection code is returned as the activity result
 * and the screen closes. Otherwise each code is normalized, resolved against InventoryRepository,
 * validated, appended to ScanQueueRepository and put at the top of the session list; a note and a
 * photo can then be attached to that latest entry. startCamera binds the camera and stopCamera
 * unbinds it, and the cameraRequest counter makes provider callbacks from an earlier start do
 * nothing. onResume starts the camera and NFC, onPause stops both and saves the note, and
 * onSaveInstanceState stores the scanning flag, session entry ids and current entry so onCreate
 * can rebuild them.
 */
package de.velderia.mobilescan.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.nfc.NfcAdapter
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import de.velderia.mobilescan.R
import de.velderia.mobilescan.data.ArticleIdentifier
import de.velderia.mobilescan.data.CameraAnalysisStream
import de.velderia.mobilescan.data.CameraScanSession
import de.velderia.mobilescan.data.CameraZoom
import de.velderia.mobilescan.data.ConnectionCode
import de.velderia.mobilescan.data.ExportLimits
import de.velderia.mobilescan.data.InventoryRepository
import de.velderia.mobilescan.data.NfcIdentifier
import de.velderia.mobilescan.data.NfcScanSession
import de.velderia.mobilescan.data.PhotoStorage
import de.velderia.mobilescan.data.RecipientStore
import de.velderia.mobilescan.data.ScanAction
import de.velderia.mobilescan.data.ScanCaptureCoordinator
import de.velderia.mobilescan.data.ScanDebounce
import de.velderia.mobilescan.data.ScanEntry
import de.velderia.mobilescan.data.ScanEntryRules
import de.velderia.mobilescan.data.ScanFormats
import de.velderia.mobilescan.data.ScanQueueRepository
import de.velderia.mobilescan.data.ScanSessionState
import de.velderia.mobilescan.databinding.ActivityScanBinding

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScanActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScanBinding
    /**
     * Single worker thread created in onCreate, handed to CameraAnalysisStream for frame analysis,
     * and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var cameraPreview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Generation counter for camera binding. stopCamera increments it and startCamera copies it,
     * so a provider listener that arrives after a later start or stop sees a mismatch and returns.
     * Example: the first start makes it 1 and captures 1; if onPause runs before the provider is
     * ready, it becomes 2 and the pending listener exits.
     */
    private var cameraRequest = 0L
    private var barcodeScanner: BarcodeScanner? = null
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Holds the last torch state sent to enableTorch. stopCamera resets it to false together with
     * the button label, so the next toggle after a rebind always asks for torch on.
     */
    private var torchOn = false
    private lateinit var action: ScanAction
    /**
     * Read once from the intent. It selects the barcode formats and leaves out ImageCapture, NFC
     * reading and note saving.
     */
    private var pairingMode = false
    private lateinit var cameraSession: CameraScanSession
    /**
     * Used only to choose between the continue and start labels of the toggle button.
     */
    private var cameraStartedOnce = false
    /**
     * Newest entry first. The same list instance is shared with SessionAdapter, so every change
     * must be followed by the matching adapter notify call.
     */
    private val sessionEntries = mutableListOf<ScanEntry>()
    private val scanDebounce = ScanDebounce()
    /**
     * Shares the scanDebounce instance above, so resetting or discarding candidates here affects
     * what the coordinator sees.
     */
    private val captureCoordinator = ScanCaptureCoordinator(scanDebounce)
    private val nfcSession = NfcScanSession()
    /**
     * Id of the entry that the note field and the photo button attach to; it is always the most
     * recently added entry of this session.
     */
    private var currentEntryId: String? = null
    private lateinit var sessionAdapter: SessionAdapter

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. If the user denies, only a status message is shown and the
     * camera stays unbound.
     */
    private val requestCameraPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startCamera() else binding.scanStatusText.text = getString(R.string.scan_camera_permission_denied)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(window, binding.root)
        // Both repositories must be loaded before ScanSessionState.restore reads the queue and
        // before setUpScanMode checks whether the inventory is empty.
        ScanQueueRepository.ensureLoaded(this)
        InventoryRepository.ensureLoaded(this)

        pairingMode = intent.getBooleanExtra(EXTRA_PAIRING_MODE, false)
        // The saved scanning flag is passed only when the bundle actually contains it; on a first
        // start null is passed and CameraScanSession picks the initial state itself.
        cameraSession = CameraScanSession(
            pairingMode,
            if (savedInstanceState?.containsKey(STATE_CAMERA_SCANNING) == true) {
                savedInstanceState.getBoolean(STATE_CAMERA_SCANNING)
            } else {
                null
            },
        )
        // Without saved state, normal mode counts as already started and pairing mode does not,
        // which affects only the toggle label.
        cameraStartedOnce = savedInstanceState?.getBoolean(STATE_CAMERA_STARTED) ?: !pairingMode
        // A missing extra falls back to INVENTUR, and an unknown name makes valueOf throw
        // IllegalArgumentException, which is also mapped to INVENTUR instead of crashing.
        action = try {
            ScanAction.valueOf(intent.getStringExtra(EXTRA_ACTION) ?: ScanAction.INVENTUR.name)
        } catch (_: IllegalArgumentException) {
            ScanAction.INVENTUR
        }
        // Rebuilds the session from the saved entry ids against the current queue contents; on a
        // first start both the id list and the current id are empty or null.
        val state = ScanSessionState.restore(
            ScanQueueRepository.all(),
            savedInstanceState?.getStringArrayList(STATE_SESSION_ENTRY_IDS) ?: emptyList(),
            savedInstanceState?.getString(STATE_CURRENT_ENTRY_ID),
        )
        sessionEntries += state.entries
        currentEntryId = state.currentEntry?.id
        sessionAdapter = SessionAdapter(sessionEntries)
        binding.sessionList.layoutManager = LinearLayoutManager(this)
        binding.sessionList.adapter = sessionAdapter
        if (pairingMode) setUpPairingMode() else setUpScanMode()

        binding.doneButton.setOnClickListener { finish() }
        binding.torchButton.setOnClickListener { toggleTorch() }
        // Marks the camera as started, flips the requested scanning state and drops any
        // half-confirmed debounce candidate, so a code seen before a pause is not accepted after
        // it. startCamera then rebinds with the new state.
        binding.scanToggleButton.setOnClickListener {
            cameraStartedOnce = true
            cameraSession.setScanning(!cameraSession.scanningRequested)
            scanDebounce.discardCandidate()
            startCamera()
            updateCameraState()
        }
        updateCameraState()
        // Created before any path can reach startCamera's provider listener, which hands this
        // executor to CameraAnalysisStream.
        cameraExecutor = Executors.newSingleThreadExecutor()
        setUpZoomGesture()
        binding.zoomInButton.setOnClickListener { stepZoom(1) }
        binding.zoomOutButton.setOnClickListener { stepZoom(-1) }

        // When the permission is missing, onResume's startCamera returns early, and the camera
        // starts later from the permission callback if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Pairing only reads a connection code, so the session list, counter, photo button, manual
     * input and NFC hint are hidden.
     */
    private fun setUpPairingMode() {
        binding.nfcHintText.visibility = View.GONE
        binding.scanTitleText.text = getString(R.string.pair_title)
        binding.scanStatusText.text = getString(R.string.pair_hint)
        binding.sessionList.visibility = View.GONE
        binding.scanCountText.visibility = View.GONE
        binding.photoButton.visibility = View.GONE
        binding.manualCodeInput.setText("")
        binding.manualAddButton.visibility = View.GONE
        binding.manualCodeInput.visibility = View.GONE
    }

    private fun setUpScanMode() {
        binding.scanTitleText.text = titleFor(action)
        // Only actions that require a recipient show the person field, and it is filled with
        // recent recipients as suggestions.
        if (action.requiresPerson) {
            binding.personInputLayout.visibility = View.VISIBLE
            val recipients = recentRecipients()
            binding.personInput.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, recipients))
        }
        binding.scanStatusText.text = getString(
            if (InventoryRepository.isEmpty()) R.string.scan_no_inventory else R.string.scan_start_hint,
        )
        updateSessionCount()
        binding.manualAddButton.setOnClickListener { addManualCode() }
        binding.manualCodeInput.setOnEditorActionListener { _, _, _ ->
            addManualCode()
            true
        }
        binding.photoButton.setOnClickListener { capturePhoto() }
        // The note is written to the current entry when the field loses focus. It is also written
        // before each new scan, in onPause and in onSaveInstanceState.
        binding.noteInput.setOnFocusChangeListener { _, focused ->
            if (!focused) saveNote()
        }
        // After a restore the note panel reappears only if the current entry still exists in the
        // queue.
        currentEntryId?.let { id ->
            ScanQueueRepository.all().find { it.id == id }?.let { entry ->
                binding.currentEntryPanel.visibility = View.VISIBLE
                binding.noteInput.setText(entry.note.orEmpty())
            }
        }
    }

    private fun titleFor(action: ScanAction): String {
        return when (action) {
            ScanAction.AUSGABE -> getString(R.string.scan_title_ausgabe)
            ScanAction.RUECKNAHME -> getString(R.string.scan_title_ruecknahme)
            ScanAction.INVENTUR -> getString(R.string.scan_title_inventur)
        }
    }

    /**
     * Label priority: pause while scanning is requested, otherwise continue if the camera was
     * started before, otherwise start.
     */
    private fun updateCameraState() {
        binding.scanToggleButton.setText(
            when {
                cameraSession.scanningRequested -> R.string.camera_pause
                cameraStartedOnce -> R.string.camera_continue
                else -> R.string.camera_start
            },
        )
        binding.cameraStateText.setText(if (cameraSession.scanningRequested) R.string.camera_scanning else R.string.camera_paused)
    }

    /**
     * Always unbinds first so two bindings never coexist. The permission check comes after that,
     * so a missing permission leaves the camera fully unbound.
     */
    private fun startCamera() {
        stopCamera()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return

        val request = cameraRequest
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                // Drops this callback if another start or stop happened meanwhile, or if the
                // activity is closing, so stale use cases are never bound.
                if (request != cameraRequest || isFinishing || isDestroyed) return@addListener
                val provider = providerFuture.get()
                cameraProvider = provider
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(binding.cameraPreview.surfaceProvider)
                cameraPreview = preview

                // setBarcodeFormats takes one format plus varargs, so the first format is passed
                // alone and the rest are spread. An empty list would make first() throw, which the
                // outer catch turns into the camera error status.
                val formats = ScanFormats.forMode(pairingMode)
                val options = BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(formats.first(), *formats.drop(1).toIntArray())
                    .build()
                val scanner = BarcodeScanning.getClient(options)
                barcodeScanner = scanner

                // Asks for about 1600×1200, trying the closest larger size first and then smaller
                // ones. Keep-only-latest drops frames while detection is busy, so frames do not
                // queue up.
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(
                        ResolutionSelector.Builder()
                            .setResolutionStrategy(
                                ResolutionStrategy(
                                    Size(1600, 1200),
                                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                ),
                            )
                            .build(),
                    )
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // The analysis stream runs on cameraExecutor and passes each frame with its
                // request value to processImage.
                CameraAnalysisStream(cameraSession, cameraExecutor) { image, frameRequest ->
                    processImage(scanner, image, frameRequest)
                }.attachTo(analysis)
                imageAnalysis = analysis
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // Pairing binds only preview and analysis. Normal mode tries to add ImageCapture;
                // if that combination is rejected with IllegalArgumentException, it retries
                // without capture and hides the photo button, and capturePhoto then returns early
                // because imageCapture is null.
                val boundCamera = if (pairingMode) {
                    imageCapture = null
                    provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } else {
                    try {
                        imageCapture = capture
                        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis, capture)
                    } catch (_: IllegalArgumentException) {
                        imageCapture = null
                        binding.photoButton.visibility = View.GONE
                        // The failed use cases are unbound before retrying so the second bind
                        // starts from a clean state.
                        provider.unbind(preview, analysis, capture)
                        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                    }
                }
                camera = boundCamera
                cameraProvider = provider

                // Keeps the zoom label and buttons in line with the camera: zoom in is disabled at
                // the maximum ratio and zoom out at the minimum. stopCamera removes this observer.
                boundCamera.cameraInfo?.zoomState?.observe(this) { zoom ->
                    binding.zoomText.text = String.format(Locale.GERMANY, "%.1f×", zoom.zoomRatio)
                    binding.zoomInButton.isEnabled = zoom.zoomRatio < zoom.maxZoomRatio
                    binding.zoomOutButton.isEnabled = zoom.zoomRatio > zoom.minZoomRatio
                }
                // The torch button is shown only when the bound camera reports a flash unit.
                binding.torchButton.visibility = if (boundCamera.cameraInfo?.hasFlashUnit() == true) View.VISIBLE else View.GONE
            } catch (_: Exception) {
                stopCamera()
                binding.photoButton.visibility = View.GONE
                binding.zoomInButton.isEnabled = false
                binding.zoomOutButton.isEnabled = false
                binding.torchButton.visibility = View.GONE
                binding.scanStatusText.text = getString(R.string.scan_camera_error)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Increments the counter first so pending provider listeners become stale, then detaches the
     * observer and analyzer, unbinds whatever use cases exist and closes the barcode scanner.
     */
    private fun stopCamera() {
        cameraRequest++
        camera?.cameraInfo?.zoomState?.removeObservers(this)
        imageAnalysis?.clearAnalyzer()
        // Only non-null use cases are unbound, and the unbind call is skipped entirely when none
        // exist or no provider has been obtained yet.
        listOfNotNull(cameraPreview, imageAnalysis, imageCapture)
            .takeIf { it.isNotEmpty() }
            ?.let { cameraProvider?.unbind(*it.toTypedArray()) }
        cameraPreview = null
        imageAnalysis = null
        imageCapture = null
        camera = null
        barcodeScanner?.close()
        barcodeScanner = null
        torchOn = false
        binding.torchButton.setText(R.string.scan_torch_on)
    }

    /**
     * Does nothing when no camera is bound. Otherwise it flips the stored state, sends it to the
     * camera and updates the button label.
     */
    private fun toggleTorch() {
        val currentCamera = camera ?: return
        val control = currentCamera.cameraControl ?: return
        torchOn = !torchOn
        control.enableTorch(torchOn)
        binding.torchButton.text = getString(if (torchOn) R.string.scan_torch_off else R.string.scan_torch_on)
    }

    /**
     * A single tap starts focus and metering at the touched point; a pinch scales the current zoom
     * ratio.
     */
    private fun setUpZoomGesture() {
        val tapGesture = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector keep receiving the rest of the
                // gesture, which it needs to report onSingleTapUp.
                override fun onDown(event: MotionEvent): Boolean = true

                override fun onSingleTapUp(event: MotionEvent): Boolean {
                    val point = binding.cameraPreview.meteringPointFactory
                        .createPoint(event.x, event.y)
                    camera?.cameraControl?.startFocusAndMetering(
                        FocusMeteringAction.Builder(point).build(),
                    )
                    return true
                }
            },
        )
        val scaleGesture = ScaleGestureDetector(
            this,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    val info = camera?.cameraInfo ?: return true
                    // Without a zoom state all three values become 1, so the target is clamped to
                    // 1.
                    val current = info.zoomState.value?.zoomRatio ?: 1f
                    val maximum = info.zoomState.value?.maxZoomRatio ?: 1f
                    val minimum = info.zoomState.value?.minZoomRatio ?: 1f
                    // Example: ratio 2.0 with a pinch factor of 1.5 gives 3.0; if the maximum is
                    // 2.5, coerceIn lowers it to 2.5.
                    val target = (current * detector.scaleFactor).coerceIn(minimum, maximum)
                    camera?.cameraControl?.setZoomRatio(target)
                    binding.zoomText.visibility = View.VISIBLE
                    binding.zoomText.text = String.format(Locale.GERMANY, "%.1f×", target)
                    return true
                }
            },
        )
        // Every event goes to both detectors. performClick on ACTION_UP keeps accessibility click
        // handling, and returning true consumes the touch.
        binding.cameraPreview.setOnTouchListener { view, event ->
            scaleGesture.onTouchEvent(event)
            tapGesture.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP) view.performClick()
            true
        }
    }

    /**
     * Direction is +1 from the zoom in button and -1 from zoom out. CameraZoom.step receives the
     * current, minimum and maximum ratios; nothing happens without a zoom state.
     */
    private fun stepZoom(direction: Int) {
        val state = camera?.cameraInfo?.zoomState?.value ?: return
        camera?.cameraControl?.setZoomRatio(
            CameraZoom.step(state.zoomRatio, direction, state.minZoomRatio, state.maxZoomRatio),
        )
    }

    /**
     * Runs on the analysis executor. The ImageProxy is closed exactly once on every path: a
     * missing image, an exception, or the completion listener. ImageAnalysis delivers no further
     * frame until it is closed.
     */
    private fun processImage(scanner: BarcodeScanner, imageProxy: ImageProxy, request: Long) {
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        try {
            val input = InputImage.fromMediaImage(
                mediaImage,
                imageProxy.imageInfo.rotationDegrees,
            )
            // Only successful results reach handleBarcodes; failed detections are dropped, and the
            // image is closed either way.
            scanner.process(input)
                .addOnSuccessListener { barcodes ->
                    handleBarcodes(barcodes, request)
                }
                .addOnCompleteListener { imageProxy.close() }
        } catch (_: Exception) {
            imageProxy.close()
        }
    }

    private fun handleBarcodes(barcodes: List<Barcode>, request: Long) {
        // Moves to the main thread, and cameraSession.deliver receives the frame's request value
        // together with the work to run.
        runOnUiThread {
            cameraSession.deliver(request) {
                // Largest barcode on screen first.
                val ordered = barcodes
                    .sortedByDescending { barcode ->
                        barcode.boundingBox?.let { it.width().toLong() * it.height() } ?: 0L
                    }
                // Null and blank raw values are dropped; the largest-first order is kept.
                val codes = ordered.mapNotNull { barcode ->
                    barcode.rawValue?.takeIf { it.isNotBlank() }
                }
                // ScanDebounce decides from the ordered codes and the current time whether a code
                // is accepted now; only a non-null result is forwarded as a camera scan.
                scanDebounce.accept(codes, System.currentTimeMillis())?.let { code ->
                    onCodeScanned(code, ScanCaptureCoordinator.Source.CAMERA)
                }
            }
        }
    }

    /**
     * Blank input is ignored. The field is cleared and the debounce state reset before the code is
     * handled, so the field is empty even if the code is then rejected.
     */
    private fun addManualCode() {
        val code = binding.manualCodeInput.text?.toString().orEmpty()
        if (code.isBlank()) return
        binding.manualCodeInput.setText("")
        scanDebounce.reset()
        onCodeScanned(code, ScanCaptureCoordinator.Source.MANUAL)
    }

    /**
     * Input counts as accepted only while the activity is resumed and not finishing or destroyed.
     * The coordinator gets the source, that flag, the handler and an error callback that shows a
     * generic error status.
     */
    private fun onCodeScanned(
        code: String,
        source: ScanCaptureCoordinator.Source,
    ): Boolean {
        val acceptsInput = !isFinishing &&
            !isDestroyed &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        return captureCoordinator.capture(
            source,
            acceptsInput,
            { handleScannedCode(code) },
            { _ ->
                showStatus(
                    getString(R.string.scan_unexpected_error),
                    R.color.velderia_error,
                )
            },
        )
    }

    /**
     * Returns true only when the code was accepted: a valid pairing code, or an entry added to the
     * queue.
     */
    private fun handleScannedCode(raw: String): Boolean {
        // An invalid pairing code keeps the screen open with a hint. A valid one returns host,
        // port and pairing code to the caller and finishes.
        if (pairingMode) {
            val pairing = ConnectionCode.parse(raw)
            if (pairing == null) {
                binding.scanStatusText.text = getString(R.string.pair_invalid_safe)
                return false
            }
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra(RESULT_HOST, pairing.host)
                    .putExtra(RESULT_PORT, pairing.port)
                    .putExtra(RESULT_PAIRING, pairing.pairingCode),
            )
            finish()
            return true
        }
        // The person is trimmed here but stored only for actions that require one; validateAppend
        // then reports a missing recipient.
        val person = binding.personInput.text?.toString()?.trim()
        val code = ArticleIdentifier.normalize(raw)
        if (code == null) {
            showStatus(getString(R.string.scan_invalid_identifier), R.color.velderia_error)
            return false
        }

        // An ambiguous identifier stops the scan. An unknown one (no item) still goes on and is
        // added with a warning.
        val item = InventoryRepository.resolve(code)
        if (item.problem == ArticleIdentifier.Problem.AMBIGUOUS) {
            showStatus(getString(R.string.scan_ambiguous_identifier, code), R.color.velderia_error)
            return false
        }
        val knownItem = item.item
        val label = knownItem?.let {
            getString(R.string.scan_known_item, it.number, it.name)
        }
        // The warning is computed before the append but shown only after the entry was stored, and
        // only when no persist warning takes priority.
        val warning = warningFor(knownItem, code)
        val entry = ScanEntry(
            code = code,
            action = action,
            person = person.takeIf { action.requiresPerson },
            timestampIso = isoNow(),
            label = label,
        )
        // The entry is checked against the pending queue before it is added.
        when (ScanEntryRules.validateAppend(ScanQueueRepository.pending(), entry)) {
            ScanEntryRules.Problem.QUEUE_FULL -> {
                showStatus(
                    getString(R.string.scan_queue_full, ScanQueueRepository.MAX_ENTRIES),
                    R.color.velderia_error,
                )
                return false
            }
            ScanEntryRules.Problem.MISSING_RECIPIENT -> {
                showStatus(getString(R.string.scan_person_required), R.color.velderia_error)
                return false
            }
            null -> Unit
        }

        // The UI is updated only after the entry has been added to the queue.
        if (!ScanQueueRepository.add(this, entry)) {
            // A failed add shows the append error if persisting failed, otherwise the queue load
            // error.
            showStatus(
                getString(
                    if (ScanQueueRepository.hadPersistError()) {
                        R.string.scan_append_failed
                    } else {
                        R.string.queue_load_error
                    },
                ),
                R.color.velderia_error,
            )
            return false
        }

        // These steps run only after a successful add, so the list, counter and current entry
        // never show an entry that is missing from the queue.
        val recipientKept = rememberRecipient(person)
        sessionEntries.add(0, entry)
        sessionAdapter.notifyItemInserted(0)
        binding.sessionList.scrollToPosition(0)
        updateSessionCount()
        // Must run before currentEntryId changes and before the note field is cleared, so the text
        // typed for the previous entry is saved to that entry.
        saveNote()
        currentEntryId = entry.id
        binding.currentEntryPanel.visibility = View.VISIBLE
        binding.noteInput.setText("")

        // Status priority: a persist warning for an entry added only in memory, then the item
        // warning, then the recipient warning that rememberRecipient showed, then a success message
        // with number, name and status group, or just the code for unknown items.
        if (ScanQueueRepository.hadPersistError()) {
            showStatus(getString(R.string.scan_persist_warning, code), R.color.velderia_error)
        } else if (warning != null) {
            showStatus(warning, R.color.velderia_error)
        } else if (recipientKept) {
            knownItem?.let {
                showStatus(
                    getString(
                        R.string.scan_added,
                        "${it.number} · ${it.name} · ${it.statusGroup}",
                    ),
                    R.color.velderia_success,
                )
            } ?: run {
                showStatus(getString(R.string.scan_added, code), R.color.velderia_success)
            }
        }
        return true
    }

    /**
     * Checks in order: unknown item; for AUSGABE, already issued, then a status group other than
     * the literal "Einsatzbereit"; for RUECKNAHME, not issued. INVENTUR only ever gets the
     * unknown-item warning.
     */
    private fun warningFor(known: InventoryRepository.Item?, code: String): String? {
        if (known == null) return getString(R.string.scan_unknown_item, code)
        if (action == ScanAction.AUSGABE && known.isIssued) {
            return getString(R.string.scan_warn_issued, known.number)
        }
        if (action == ScanAction.AUSGABE && known.statusGroup != "Einsatzbereit") {
            return getString(
                R.string.scan_warn_not_ready,
                known.number,
                known.statusGroup,
                known.inspectionState,
            )
        }
        if (action == ScanAction.RUECKNAHME && !known.isIssued) {
            return getString(R.string.scan_warn_not_issued, known.number)
        }
        return null
    }

    /**
     * Writes the trimmed note to the current entry. A blank note is stored as null. Without a
     * current entry nothing is written.
     */
    private fun saveNote() {
        currentEntryId?.let { id ->
            val note = binding.noteInput.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            if (!ScanQueueRepository.update(this, id) { it.copy(note = note) }) {
                showStatus(getString(R.string.queue_persist_error), R.color.velderia_error)
            }
        }
    }

    /**
     * entryId is taken when the photo button is pressed, so a scan that happens before the
     * callback does not move the photo to another entry. Nothing happens when no capture use case
     * is bound.
     */
    private fun capturePhoto() {
        val entryId = currentEntryId ?: run {
            showStatus(getString(R.string.scan_photo_needs_entry), R.color.velderia_warning)
            return
        }
        val capture = imageCapture ?: return
        capture.takePicture(
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    try {
                        val compressed = compress(image)
                        // The limit is MAX_PHOTO_BYTES, 2 MiB. require throws
                        // IllegalArgumentException, which the catch below shows as the failure
                        // message.
                        require(compressed.size <= ExportLimits.MAX_PHOTO_BYTES) {
                            "Das Foto ist größer als 2 MiB."
                        }
                        // A random UUID name means a new photo never overwrites an existing file.
                        val newFile = "foto-${UUID.randomUUID()}.jpg"
                        // The photo file is written before the queue entry is updated.
                        PhotoStorage.write(this@ScanActivity, newFile, compressed)
                        // The previous file name is read before replacePhoto so the status can
                        // tell a replaced photo from a first one.
                        val oldFile = ScanQueueRepository.all()
                            .find { it.id == entryId }
                            ?.photoFileName
                        val changed = ScanQueueRepository.replacePhoto(
                            this@ScanActivity,
                            entryId,
                            newFile,
                        )
                        // check throws IllegalStateException when the queue update was not stored,
                        // and that lands in the same failure status.
                        check(changed) { "Die Fotozuordnung konnte nicht dauerhaft gespeichert werden." }
                        val replaced = oldFile != null
                        val code = sessionEntries.find { it.id == entryId }?.code.orEmpty()
                        showStatus(
                            getString(
                                if (replaced) R.string.scan_photo_replaced else R.string.scan_photo_saved,
                                code,
                            ),
                            R.color.velderia_success,
                        )
                    } catch (error: Exception) {
                        showStatus(getString(R.string.scan_photo_failed, error.message.orEmpty()), R.color.velderia_error)
                    } finally {
                        // The captured image is closed whether saving succeeded or failed.
                        image.close()
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    showStatus(getString(R.string.scan_photo_failed, exception.message.orEmpty()), R.color.velderia_error)
                }
            },
        )
    }

    /** Resizes and JPEG-compresses a photo before storing it locally. */
    private fun compress(image: ImageProxy): ByteArray {
        // With OnImageCapturedCallback the first plane holds the encoded image, so its bytes are
        // decoded directly; it is turned upright by the capture's rotation, since the re-encoded
        // JPEG carries no orientation tag. If decoding fails, the raw bytes are returned unchanged
        // and still face the size check.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val maxSide = 1280f
        // Scales the longer side down to at most 1280 and never enlarges. Example: 4000×3000 gives
        // scale 0.32, so 1280×960; a 1000×800 image keeps scale 1.
        val scale = minOf(1f, maxSide / maxOf(decoded.width, decoded.height))
        val rotation = image.imageInfo.rotationDegrees
        val bitmap = if (scale < 1f || rotation != 0) {
            Bitmap.createBitmap(
                decoded,
                0,
                0,
                decoded.width,
                decoded.height,
                Matrix().apply { postScale(scale, scale); postRotate(rotation.toFloat()) },
                true,
            )
        } else {
            decoded
        }
        val output = ByteArrayOutputStream()
        // Re-encodes as JPEG at quality 70.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output)
        // The scaled or turned copy is recycled only when it is a separate bitmap, and the decoded
        // bitmap is recycled in both cases.
        if (bitmap !== decoded) bitmap.recycle()
        decoded.recycle()
        return output.toByteArray()
    }

    /**
     * Sets the color and then the text of the status line; every message replaces the previous
     * one.
     */
    private fun showStatus(text: String, colorRes: Int) {
        binding.scanStatusText.setTextColor(getColor(colorRes))
        binding.scanStatusText.text = text
    }

    private fun updateSessionCount() {
        binding.scanCountText.text = getString(R.string.scan_session_count, sessionEntries.size)
    }

    /**
     * Any failure in the recipient store gives an empty suggestion list instead of breaking the
     * screen.
     */
    private fun recentRecipients(): List<String> {
        return try {
            RecipientStore.forContext(this).load()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Blank names are not stored. A failure is reported as a warning, returns false and does not
     * undo the scan.
     */
    private fun rememberRecipient(person: String?): Boolean {
        if (person.isNullOrBlank()) return true
        try {
            RecipientStore.forContext(this).remember(person)
        } catch (_: Exception) {
            showStatus(
                "Der Empfängervorschlag konnte nicht verschlüsselt gespeichert werden.",
                R.color.velderia_warning,
            )
            return false
        }
        return true
    }

    /**
     * UTC with second precision and a literal Z suffix. A new formatter is built on each call
     * because SimpleDateFormat is not thread-safe.
     */
    private fun isoNow(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /**
     * The camera session resumes before the camera is bound. Pairing mode returns before any NFC
     * setup.
     */
    override fun onResume() {
        super.onResume()
        cameraSession.resume()
        startCamera()
        if (pairingMode) return

        nfcSession.resume()
        // The generation captured here lets tag callbacks from an earlier reader session be
        // ignored after a pause and resume.
        val readerGeneration = nfcSession.generation
        nfcAdapter = try {
            NfcAdapter.getDefaultAdapter(this)
        } catch (_: RuntimeException) {
            null
        }
        val adapter = nfcAdapter
        // The hint says unavailable when there is no adapter, disabled when NFC is off, and
        // otherwise shows the normal prompt.
        binding.nfcHintText.text = getString(
            when {
                adapter == null -> R.string.scan_nfc_unavailable
                !adapter.isEnabled -> R.string.scan_nfc_disabled
                else -> R.string.scan_nfc_hint
            },
        )
        if (adapter?.isEnabled == true) {
            try {
                adapter.enableReaderMode(
                    this,
                    { tag ->
                        val captured = runCatching {
                            // NDEF records are read only from the tag's cached message and only if
                            // the tag lists Ndef. Other tags pass null records, and
                            // NfcIdentifier.read works from the tag id and records. runCatching
                            // keeps any failure for the main thread.
                            val records = if (tag.techList.contains(Ndef::class.java.name)) {
                                val ndef = Ndef.get(tag)
                                    ?: throw IllegalArgumentException("NDEF nicht lesbar.")
                                val message = ndef.cachedNdefMessage
                                    ?: throw IllegalArgumentException("NDEF leer oder nicht lesbar.")
                                message.records.map { record ->
                                    NfcIdentifier.Record(
                                        record.tnf,
                                        record.type,
                                        record.payload,
                                    )
                                }
                            } else {
                                null
                            }
                            NfcIdentifier.read(tag.id, records)
                        }
                        // The reader callback runs off the main thread. Results are dropped when
                        // the activity is no longer resumed, the reader generation has changed, or
                        // the activity is closing.
                        runOnUiThread {
                            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
                                readerGeneration != nfcSession.generation ||
                                isFinishing ||
                                isDestroyed
                            ) {
                                return@runOnUiThread
                            }
                            captured.fold(
                                onSuccess = { identifier ->
                                    nfcSession.capture(
                                        readerGeneration,
                                        identifier,
                                        SystemClock.elapsedRealtime(),
                                    ) {
                                        onCodeScanned(identifier, ScanCaptureCoordinator.Source.NFC)
                                    }
                                },
                                onFailure = {
                                    showStatus(getString(R.string.scan_nfc_invalid), R.color.velderia_error)
                                },
                            )
                        }
                    },
                    NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NFC_F or
                        NfcAdapter.FLAG_READER_NFC_V or
                        NfcAdapter.FLAG_READER_NFC_BARCODE,
                    null,
                )
            } catch (_: RuntimeException) {
                // If enabling reader mode throws, the hint falls back to unavailable and camera
                // scanning keeps working.
                binding.nfcHintText.text = getString(R.string.scan_nfc_unavailable)
            }
        }
    }

    /**
     * Suspends the session and drops any debounce candidate before unbinding, so no late frame
     * completes a scan. The NFC generation is paused before reader mode is turned off. The note is
     * saved last, outside pairing mode.
     */
    override fun onPause() {
        cameraSession.suspend()
        scanDebounce.discardCandidate()
        stopCamera()
        nfcSession.pause()
        try {
            // Errors while disabling reader mode are ignored so the rest of onPause still runs.
            nfcAdapter?.disableReaderMode(this)
        } catch (_: RuntimeException) {
        }
        super.onPause()
        if (!pairingMode) saveNote()
    }

    /**
     * The note is saved into the queue first, because only entry ids, the current id and the
     * camera flags go into the bundle; onCreate reads the entries back from the queue.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_CAMERA_SCANNING, cameraSession.scanningRequested)
        outState.putBoolean(STATE_CAMERA_STARTED, cameraStartedOnce)
        if (!pairingMode) saveNote()
        outState.putStringArrayList(
            STATE_SESSION_ENTRY_IDS,
            ArrayList(sessionEntries.map { it.id }),
        )
        currentEntryId?.let { outState.putString(STATE_CURRENT_ENTRY_ID, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        cameraSession.suspend()
        stopCamera()
        super.onDestroy()
        // shutdown stops new tasks without interrupting one that is already running; the camera
        // was unbound just before.
        cameraExecutor.shutdown()
        cameraProvider = null
        camera = null
    }

    /**
     * Shows each entry's label, or its code when there is no label. It reads the activity's shared
     * session list directly.
     */
    private inner class SessionAdapter(
        private val data: List<ScanEntry>,
    ) : RecyclerView.Adapter<SessionAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById(R.id.sessionRowText)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_session_scan, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = data[position]
            holder.text.text = entry.label ?: entry.code
        }

        override fun getItemCount(): Int = data.size
    }

    /**
     * The extra and result keys are public for callers; the state keys are used only for this
     * activity's saved bundle.
     */
    companion object {
        const val EXTRA_ACTION = "extra_action"
        const val EXTRA_PAIRING_MODE = "extra_pairing_mode"
        const val RESULT_HOST = "result_host"
        const val RESULT_PORT = "result_port"
        const val RESULT_PAIRING = "result_pairing"
        private const val STATE_CAMERA_SCANNING = "camera_scanning"
        private const val STATE_CAMERA_STARTED = "camera_started"
        private const val STATE_SESSION_ENTRY_IDS = "scan_session_entry_ids"
        private const val STATE_CURRENT_ENTRY_ID = "scan_current_entry_id"
    }
}
