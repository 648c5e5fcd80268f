/*
 * Moves zoom half a unit per direction step, clamped to limits.
 */
package de.velderia.mobilescan.data

object CameraZoom {
    fun step(current: Float, direction: Int, minimum: Float, maximum: Float): Float =
        (current + 0.5f * direction).coerceIn(minimum, maximum)
}
