/*
 * Padding of a view's four edges in pixels, as ContentInsets adds base padding and insets.
 */
package de.velderia.mobilescan.data

internal data class ContentPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)
