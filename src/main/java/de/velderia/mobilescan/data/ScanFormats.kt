/*
 * Returns Code 39 alone in pairing mode, and Code 39, Code 128, EAN-13 and QR otherwise.
 */
package de.velderia.mobilescan.data

import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Barcode format ids to enable for the scanner, depending on the mode.
 */
object ScanFormats {
    fun forMode(pairing: Boolean): IntArray =
        if (pairing) {
            intArrayOf(Barcode.FORMAT_CODE_39)
        } else {
            intArrayOf(Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_128, Barcode.FORMAT_EAN_13, Barcode.FORMAT_QR_CODE)
        }
}
