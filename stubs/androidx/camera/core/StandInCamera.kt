/*
 * STAND-IN for the camera device, test and run class path only: the host (Robolectric) has none.
 * The one back camera looks at a picture file (pointAt). While an ImageAnalysis is bound, CameraX's
 * own analyzer path (ImageAnalysisAbstractAnalyzer.analyzeImage) gets a YUV_420_888 frame of the
 * picture about every 33 ms of the main looper's clock, each after the previous frame was closed;
 * a bound ImageCapture takes the file's bytes as its JPEG, with the rotation of a back sensor that is
 * mounted 90° from the upright device, as on most phones. Zoom and torch are kept as state.
 * ProcessCameraProvider (stubs/androidx/camera/lifecycle) binds use cases to it.
 */
package androidx.camera.core

import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import android.os.Handler
import android.os.Looper
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.internal.ImmutableZoomState
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

object StandInCamera : Camera, CameraControl, CameraInfo {
    @Volatile private var picture: File? = null
    private val analyses = LinkedHashSet<ImageAnalysis>()
    private var frameOpen = false
    /** Bumped when an analysis binds: as with a new capture session, frames of the old one don't hold it up. */
    private var session = 0
    private val main = Handler(Looper.getMainLooper())
    private val zoom = MutableLiveData(ImmutableZoomState.create(1f, 4f, 1f, 0f))
    private val torch = MutableLiveData(TorchState.OFF)

    /** Points the camera at a picture file, or at nothing. */
    fun pointAt(file: File?) {
        picture = file
        main.post(::nextFrame)
    }

    fun bind(useCases: Array<out UseCase>): Camera {
        for (useCase in useCases) {
            if (useCase is ImageAnalysis) {
                analyses += useCase.also { it.onBind() }
                session++
                frameOpen = false
            }
            if (useCase is ImageCapture) useCase.bound = true
        }
        main.post(::nextFrame)
        return this
    }

    fun unbind(useCases: Array<out UseCase>) {
        for (useCase in useCases) {
            if (useCase is ImageAnalysis && analyses.remove(useCase)) useCase.onUnbind()
            if (useCase is ImageCapture) useCase.bound = false
        }
    }

    /** The encoded picture, as a capture takes it, or null when the camera looks at nothing. */
    fun jpeg(): ImageProxy? = picture?.readBytes()?.let { bytes ->
        SettableImageProxy(
            AndroidImageProxy(Frame(0, 0, 256, listOf(ByteBuffer.wrap(bytes) to bytes.size)) {}),
            ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, sensorRotationDegrees, Matrix()),
        )
    }

    private fun nextFrame() {
        val file = picture ?: return
        val analysis = analyses.firstOrNull() ?: return
        if (frameOpen) return
        frameOpen = true
        val current = session
        val frame = AndroidImageProxy(yuv(file) {
            if (current == session) {
                frameOpen = false
                main.postDelayed(::nextFrame, 33)
            }
        })
        val analyzed = analysis.mImageAnalysisAbstractAnalyzer.analyzeImage(frame)
        analyzed.addListener({ runCatching { analyzed.get() }.onFailure { frame.close() } }, Runnable::run)
    }

    /** The picture's luminance as the Y plane; U and V carry no colour. */
    private fun yuv(file: File, onClose: () -> Unit): Image {
        val source = ImageIO.read(file)
        val width = source.width
        val height = source.height
        val luma = ByteArray(width * height)
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = source.getRGB(x, y)
            val gray = (299 * (rgb shr 16 and 255) + 587 * (rgb shr 8 and 255) + 114 * (rgb and 255)) / 1000
            luma[y * width + x] = gray.toByte()
        }
        val chroma = { ByteBuffer.wrap(ByteArray((width / 2) * (height / 2)) { 128.toByte() }) to width / 2 }
        return Frame(width, height, 35, listOf(ByteBuffer.wrap(luma) to width, chroma(), chroma()), onClose)
    }

    private class Frame(
        private val width: Int,
        private val height: Int,
        private val format: Int,
        buffers: List<Pair<ByteBuffer, Int>>,
        private val onClose: () -> Unit,
    ) : Image() {
        private var open = true
        private val planes = buffers.map { (buffer, rowStride) ->
            object : Plane() {
                override fun getRowStride() = rowStride
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = buffer
            }
        }.toTypedArray<Plane>()

        init { mIsImageValid = true }
        override fun getFormat() = format
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun getCropRect() = Rect(0, 0, width, height)
        @Synchronized override fun close() {
            if (open) onClose()
            open = false
        }
    }

    override fun getCameraControl(): CameraControl = this
    override fun getCameraInfo(): CameraInfo = this
    override fun hasFlashUnit() = true
    override fun getZoomState(): LiveData<ZoomState> = zoom
    override fun getTorchState(): LiveData<Int> = torch
    override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
        this.torch.value = if (torch) TorchState.ON else TorchState.OFF
        return Futures.immediateFuture(null)
    }
    override fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
        val state = zoom.value!!
        zoom.value = ImmutableZoomState.create(ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio), state.maxZoomRatio, state.minZoomRatio, 0f)
        return Futures.immediateFuture(null)
    }
    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        Futures.immediateFuture(FocusMeteringResult.create(true))

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the stand-in camera")
    override fun getCameraInternals(): LinkedHashSet<CameraInternal> = unsupported()
    override fun getExtendedConfig(): CameraConfig = unsupported()
    override fun setExtendedConfig(config: CameraConfig?) = unsupported()
    override fun getSensorRotationDegrees() = 90
    override fun getSensorRotationDegrees(relativeRotation: Int) = 90
    override fun getExposureState(): ExposureState = unsupported()
    override fun getCameraState(): LiveData<CameraState> = unsupported()
    override fun getImplementationType(): String = CameraInfo.IMPLEMENTATION_TYPE_FAKE
    override fun getCameraSelector(): CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    override fun cancelFocusAndMetering(): ListenableFuture<Void> = unsupported()
    override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> = unsupported()
    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> = unsupported()
}
