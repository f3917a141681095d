/*
 * Carries the overlay settings: style, color, size, stroke, opacity and offsets.
 */
package app.overlay

data class OverlayConfig(
    val style: String,
    val colorValue: Int,
    val size: Double,
    val stroke: Double,
    val opacity: Double,
    val xOffset: Double,
    val yOffset: Double,
)
