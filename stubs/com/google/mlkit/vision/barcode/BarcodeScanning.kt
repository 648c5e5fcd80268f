/*
 * STAND-IN for ML Kit's BarcodeScanning, test and run class path only: ML Kit's native decoder does
 * not load on the host (Robolectric). The scanner decodes the luminance (Y) plane of a YUV_420_888
 * InputImage with zxing, limited to the formats that the options enable.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer

object BarcodeScanning {
    private val formats = listOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
        Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
        Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
        Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
    )

    /** The options keep their format bits behind an obfuscated accessor, zza(). */
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingScanner(
        formats.filter { (bit, _) -> options.zza() and bit != 0 || options.zza() == Barcode.FORMAT_ALL_FORMATS }
            .map { it.second },
    )

    private class ZxingScanner(enabled: List<BarcodeFormat>) : BarcodeScanner {
        private val reader = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to enabled, DecodeHintType.TRY_HARDER to true))
        }

        override fun process(image: InputImage): Task<List<Barcode>> {
            // Only an InputImage made from a media Image in YUV_420_888 is read here; ML Kit also
            // processes images built from bitmaps or byte buffers, which fail in this stub.
            val media = checkNotNull(image.mediaImage) { "Der Stand-in liest nur Kamerabilder." }
            check(media.format == 35) { "Der Stand-in liest nur YUV_420_888." }
            val luma = media.planes[0]
            val data = ByteArray(luma.buffer.remaining()).also { luma.buffer.duplicate().get(it) }
            val source = PlanarYUVLuminanceSource(
                data, luma.rowStride, media.height, 0, 0, media.width, media.height, false,
            )
            // At most one barcode comes back for each image, from a single zxing decode, whereas
            // ML Kit can report several codes found in one image.
            val found = try {
                listOf(Barcode(Decoded(synchronized(reader) { reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))) })))
            } catch (_: NotFoundException) {
                emptyList()
            }
            return Tasks.forResult(found)
        }

        override fun close() {}
        override fun getDetectorType() = Detector.TYPE_BARCODE_SCANNING
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        override fun process(image: MlImage): Task<List<Barcode>> = unsupported()
        override fun process(bitmap: Bitmap, rotation: Int): Task<List<Barcode>> = unsupported()
        override fun process(image: Image, rotation: Int): Task<List<Barcode>> = unsupported()
        override fun process(image: Image, rotation: Int, matrix: Matrix): Task<List<Barcode>> = unsupported()
        override fun process(buffer: ByteBuffer, width: Int, height: Int, rotation: Int, format: Int): Task<List<Barcode>> =
            unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the stand-in scanner")
    }

    private class Decoded(private val result: Result) : BarcodeSource {
        override fun getFormat() = formats.first { it.second == result.barcodeFormat }.first
        /**
         * Every code is reported as TYPE_TEXT, and the typed getters below stay null, whereas ML
         * Kit classifies contents such as URLs or Wi-Fi settings and fills the matching getter.
         */
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getRawValue(): String = result.text
        override fun getDisplayValue(): String = result.text
        override fun getRawBytes(): ByteArray? = result.rawBytes
        override fun getCornerPoints(): Array<Point> =
            result.resultPoints.map { Point(it.x.toInt(), it.y.toInt()) }.toTypedArray()
        override fun getBoundingBox(): Rect = cornerPoints.let { points ->
            Rect(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
        }
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }
}
