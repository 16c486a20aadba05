package dev.dorravo.visual

/** A local wind reading: direction, strength, heading and mood. */
data class WindSample(
    val dirX: Float,
    val dirY: Float,
    val dirZ: Float,
    val strength: Float,
    val headingRad: Float,
    val mood: WindMood,
) {
    /**
     * Speed is the strength value itself, with no further scaling.
     */
    fun speed(): Float = strength
}
