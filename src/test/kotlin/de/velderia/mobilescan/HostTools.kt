package de.velderia.mobilescan

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** A picture of [text] as a barcode, for the stand-in camera to look at. */
fun barcodeImage(text: String, format: BarcodeFormat = BarcodeFormat.CODE_128): File {
    val matrix = MultiFormatWriter().encode(text, format, 600, 120)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
    }
    return File.createTempFile("barcode", ".png").also { ImageIO.write(image, "png", it) }
}

/** Runs the main looper (and the worker threads beside it) until [done], or fails with [state]. */
fun idleUntil(state: () -> CharSequence?, done: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError(state())
}

/** The views of type [T] in this view's tree, itself included. */
inline fun <reified T : View> View.descendants(): List<T> = allViews(this).filterIsInstance<T>()

fun allViews(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())
