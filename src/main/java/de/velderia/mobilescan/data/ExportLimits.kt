/*
 * Size caps for exports. Each require function throws IllegalArgumentException above its cap and
 * otherwise returns the same array, so it can wrap a value inline.
 */
package de.velderia.mobilescan.data

internal object ExportLimits {
    const val MAX_PHOTO_BYTES = 2 * 1024 * 1024
    const val MAX_CONTAINER_BYTES = 8 * 1024 * 1024

    fun requirePhoto(bytes: ByteArray): ByteArray {
        require(bytes.size <= MAX_PHOTO_BYTES) { "Das Foto überschreitet die Obergrenze von 2 MiB." }
        return bytes
    }

    fun requireContainer(bytes: ByteArray): ByteArray {
        require(bytes.size <= MAX_CONTAINER_BYTES) { "Der Export überschreitet die Obergrenze von 8 MiB. Bitte weniger Vorgänge oder Fotos exportieren." }
        return bytes
    }
}
