/*
 * Returns one format id in pairing mode and four ids otherwise.
 */
package de.velderia.mobilescan.data

/**
 * Barcode format ids to enable for the scanner, depending on the mode.
 */
object ScanFormats {
    fun forMode(pairing: Boolean): IntArray =
        if (pairing) intArrayOf(2) else intArrayOf(2, 1, 32, 256)
}
