/*
 * Wraps a frame processor in a CameraX analyzer that passes frames on only while the session still
 * returns the token taken at construction, and closes the rest.
 */
package de.velderia.mobilescan.data

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.Executor

class CameraAnalysisStream(
    session: CameraScanSession,
    private val executor: Executor,
    process: (ImageProxy, Long) -> Unit,
) {
    /**
     * A null token here means every frame is closed.
     */
    private val token = session.frameToken()
    val analyzer = ImageAnalysis.Analyzer { image ->
        val active = token
        if (active != null && session.frameToken() == active) process(image, active) else image.close()
    }

    fun attachTo(analysis: ImageAnalysis) = analysis.setAnalyzer(executor, analyzer)
}
