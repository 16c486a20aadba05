package unnamed

/**
 * Shared response curves for explosions: distance falloff, the impulse given to hanging blocks
 * and the decaying disturbance applied to grass.
 */
object BlastImpulse {
    const val RADIUS = 8.5f
    const val MAX = 1.55f
    const val GRASS_LIFE = 16

    fun falloff(distance: Float, radius: Float = RADIUS): Float {
        // Zero beyond the radius, for negative distance, or when the radius is too small to divide
        // by.
        if (distance >= radius || radius <= 1.0e-4f || distance < 0f) return 0f
        val t = 1f - distance / radius
        // Quadratic: distance 4.25 at radius 8.5 gives t 0.5, result 0.25.
        return t * t
    }

    /**
     * Clamped to 5.5..10; radius 4 gives 9.6.
     */
    fun grassRadius(explosionRadius: Float): Float =
        (explosionRadius * 2.4f).coerceAtLeast(5.5f).coerceAtMost(RADIUS + 1.5f)

    fun hangingBlastRadius(explosionRadius: Float): Float = explosionRadius.coerceIn(0f, RADIUS)

    fun hangingImpulse(explosionRadius: Float): Float =
        if (explosionRadius <= 0.25f) 0f else MAX * (hangingBlastRadius(explosionRadius) / RADIUS)

    fun grassPower(age: Int, life: Int = GRASS_LIFE): Float {
        // Ages outside 0 until life, or any life of zero or less, give zero.
        if (age !in 0 until life) return 0f
        val t = 1f - age.toFloat() / life
        return t * t
    }

    /**
     * Grass power decays every tick while any blast is live, so the uploaded blast data is stale
     * whenever [liveBlasts] is above zero.
     */
    fun gpuDirty(liveBlasts: Int): Boolean = liveBlasts > 0
}
