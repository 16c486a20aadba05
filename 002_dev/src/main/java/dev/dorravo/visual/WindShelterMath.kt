package dev.dorravo.visual

import kotlin.math.hypot
import kotlin.math.pow

import unnamed.HangingSignIds

/**
 * Pure shelter / strength math and block classification helpers.
 */
object WindShelterMath {
    const val OPEN_BOOST = 1.28f
    const val INDOOR_MAX = 0.18f
    /** Wall mask bit for horizontal neighbors (0=E,1=W,2=S,3=N). */
    const val WALL_EAST = 1 shl 0
    const val WALL_WEST = 1 shl 1
    const val WALL_SOUTH = 1 shl 2
    const val WALL_NORTH = 1 shl 3

    /**
     * Exposure from open-sky fraction and how many horizontal sides are blocked.
     *
     * A [ceiling] cell walled on all four sides is fully sealed (0.0); otherwise
     * its open sides count through a softened curve. Sky openness is damped by
     * the surrounding walls, and the larger of the two paths wins.
     */
    fun exposure(openAboveHits: Int, openAboveTotal: Int, blockedDirs: Int, ceiling: Boolean): Float {
        // A zero total is raised to 1, so an empty probe gives sky 0 instead of dividing by zero.
        val sky = openAboveHits.toFloat() / openAboveTotal.coerceAtLeast(1)
        val walls = blockedDirs.coerceIn(0, 4) / 4f
        val openSides = 1f - walls
        if (ceiling && blockedDirs >= 4) return 0f
        val throughSides = if (!ceiling) openSides
            else if (openSides <= 0f) 0f else (openSides.toDouble().pow(0.42).toFloat() * 0.9f)
        // Each blocked side damps the sky path by 8.75%; four walls keep 65%.
        val throughSky = sky * (1f - walls * 0.35f)
        return maxOf(throughSides, throughSky).coerceIn(0f, 1f)
    }

    /**
     * Scales a walled ceiling sample's exposure by how well the wind direction
     * ([dirX], [dirZ]) lines up with its open sides.
     */
    fun align(sample: WindShelterSample, dirX: Float, dirZ: Float): Float {
        val e = sample.exposure
        if (!sample.ceiling || e <= 0.001f || sample.wallMask == 0) return e
        val len = hypot(dirX.toDouble(), dirZ.toDouble()).toFloat()
        if (len < 1e-4f) return e
        val nx = dirX / len
        val nz = dirZ / len
        var gate = 0f
        // An open side admits wind heading in through it: a westward wind (nx < 0) enters an open
        // east side. The best open side wins.
        if ((sample.wallMask and WALL_EAST) == 0) gate = maxOf(gate, maxOf(0f, -nx))
        if ((sample.wallMask and WALL_WEST) == 0) gate = maxOf(gate, maxOf(0f, nx))
        if ((sample.wallMask and WALL_SOUTH) == 0) gate = maxOf(gate, maxOf(0f, -nz))
        if ((sample.wallMask and WALL_NORTH) == 0) gate = maxOf(gate, maxOf(0f, nz))
        // Misaligned wind keeps 40% of the exposure; wind straight through an opening keeps all of
        // it.
        return (e * (0.4f + gate * 0.6f)).coerceIn(0f, 1f)
    }

    /**
     * Piecewise linear and continuous: 0.02–0.18 below 0.28, 0.18–0.9 up to 0.7, then up to
     * OPEN_BOOST at 1. Exposure 0.5 gives about 0.56.
     */
    fun windMul(exposure: Float): Float {
        val e = exposure.coerceIn(0f, 1f)
        return when {
            e <= 0.001f -> 0f
            e < 0.28f -> 0.02f + (e / 0.28f) * (0.18f - 0.02f)
            e < 0.7f -> 0.18f + ((e - 0.28f) / 0.42f) * (0.9f - 0.18f)
            else -> 0.9f + ((e - 0.7f) / 0.3f) * (OPEN_BOOST - 0.9f)
        }
    }

    fun place(exposure: Float): WindPlace {
        val e = exposure.coerceIn(0f, 1f)
        return when {
            e <= 0.001f -> WindPlace.HOUSE
            e < 0.28f -> WindPlace.INDOOR
            e < 0.7f -> WindPlace.SHELTERED
            else -> WindPlace.OPEN
        }
    }

    fun apply(strength: Float, exposure: Float): Float {
        // Capped at 0.95 even though OPEN_BOOST can lift the product above 1.
        return (strength * windMul(exposure)).coerceIn(0f, 0.95f)
    }

    /**
     * Foliage and hanging decorations leak wind; they should not seal a shell.
     */
    fun passThrough(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return isFoliage(id) || isHangingDecoration(id)
    }

    fun isFoliage(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id.contains("leaves") || id.contains("vine") || id.contains("moss") ||
            id.contains("azalea") || id.endsWith("_sapling")
    }

    fun isHangingDecoration(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        // && binds tighter than ||, so the "jack" exclusion only applies to the lantern clause and
        // jack_o_lantern is not a decoration.
        return HangingSignIds.isHangingSign(id) || id.contains("banner") ||
            id == "chain" || id.endsWith("_chain") || (id == "lantern" || id.endsWith("_lantern")) &&
            !id.contains("jack")
    }
}
