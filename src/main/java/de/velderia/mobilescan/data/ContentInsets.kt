/*
 * Adds system bar insets to the base padding; at the bottom, a larger keyboard inset takes the
 * place of the bar inset.
 */
package de.velderia.mobilescan.data

internal object ContentInsets {
    fun padding(base: ContentPadding, bars: ContentPadding, imeBottom: Int) = ContentPadding(
        left = base.left + bars.left,
        top = base.top + bars.top,
        right = base.right + bars.right,
        bottom = base.bottom + maxOf(bars.bottom, imeBottom),
    )
}
