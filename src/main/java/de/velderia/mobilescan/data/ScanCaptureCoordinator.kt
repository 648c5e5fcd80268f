/*
 * Wraps one append attempt so that an ineligible, rejected or failed camera capture clears the
 * camera debounce, letting the same code be accepted again.
 */
package de.velderia.mobilescan.data

/**
 * Runs one scan append. A camera capture that is not accepted resets the camera debounce.
 */
class ScanCaptureCoordinator(
    private val camera: ScanDebounce
) {
    enum class Source {
        CAMERA,
        NFC,
        MANUAL
    }

    fun capture(
        source: Source,
        eligible: Boolean,
        append: () -> Boolean,
        onError: (Exception) -> Unit
    ): Boolean {
        // append runs only when eligible; an exception is passed to onError and counts as a
        // rejection.
        val accepted = eligible && try {
            append()
        } catch (error: Exception) {
            onError(error)
            false
        }

        if (!accepted && source == Source.CAMERA) camera.release()
        return accepted
    }
}
