package dev.dorravo.visual

/** Result of [WindFlowMath.flow]. */
data class WindFlow(val dirX: Float, val dirZ: Float, val transmission: Float)
