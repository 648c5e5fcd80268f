/*
 * STAND-IN for CameraX's ImageCapture, test and run class path only: the real one needs a camera
 * pipeline that the host (Robolectric) lacks. Bound by ProcessCameraProvider to StandInCamera, a
 * capture takes the picture that the camera looks at; unbound or looking at nothing, it fails.
 */
package androidx.camera.core

import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase(ImageCaptureConfig(OptionsBundle.emptyBundle())) {
    @Volatile internal var bound = false

    class Builder {
        fun setCaptureMode(mode: Int): Builder = this
        fun build() = ImageCapture()
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val image = if (bound) StandInCamera.jpeg() else null
        executor.execute {
            if (image != null) callback.onCaptureSuccess(image)
            else callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Keine Kamera oder kein Bild.", null))
        }
    }

    override fun getDefaultConfig(applyDefaultConfig: Boolean, factory: UseCaseConfigFactory): UseCaseConfig<*>? = null
    override fun getUseCaseConfigBuilder(config: Config): UseCaseConfig.Builder<*, *, *> =
        throw UnsupportedOperationException("not part of the stand-in")

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_INVALID_CAMERA = 4
    }
}
