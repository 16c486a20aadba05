/*
 * Holds the latest spawn-region description in a single volatile reference. apply replaces the
 * whole State, clear drops it and current reads it. Because the object is swapped as one unit, a
 * reader on another thread sees either the old State or the new one, never a mix of fields.
 */
package dev.dorravo.client.xaero

object HfSpawnRegionClient {
    data class State(
        val enabled: Boolean,
        val world: String,
        val centerX: Double,
        val centerZ: Double,
        val radius: Double,
        val edgeMinX: Double? = null,
        val edgeMaxX: Double? = null,
        val edgeMinZ: Double? = null,
        val edgeMaxZ: Double? = null,
    )

    @Volatile
    private var state: State? = null

    fun clear() {
        state = null
    }

    fun apply(
        enabled: Boolean,
        world: String,
        centerX: Double,
        centerZ: Double,
        radius: Double,
        edgeMinX: Double? = null,
        edgeMaxX: Double? = null,
        edgeMinZ: Double? = null,
        edgeMaxZ: Double? = null,
    ) {
        // The world name is trimmed. The radius is floored at 1.0, so 0 or -5 both become 1.0. The
        // nullable edge bounds pass through unchanged.
        state = State(
            enabled = enabled,
            world = world.trim(),
            centerX = centerX,
            centerZ = centerZ,
            radius = radius.coerceAtLeast(1.0),
            edgeMinX = edgeMinX,
            edgeMaxX = edgeMaxX,
            edgeMinZ = edgeMinZ,
            edgeMaxZ = edgeMaxZ,
        )
    }

    fun current(): State? = state
}
