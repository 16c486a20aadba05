package dev.dorravo.visual

/**
 * Pure helpers for the hanging scan: chunk keys, enqueue rules, result stamps and ranges.
 */
object HangingScanMath {
    const val APPLY_CHUNKS_PER_TICK = 4

    /**
     * chunkX is masked into the low 32 bits so a negative x cannot set the high half. For example,
     * (-1, 2) packs to 0x2_FFFFFFFF.
     */
    fun chunkKey(chunkX: Int, chunkZ: Int): Long =
        (chunkX.toLong() and 0xFFFFFFFFL) or (chunkZ.toLong() shl 32)

    fun chunkX(key: Long): Int = key.toInt()

    fun chunkZ(key: Long): Int = (key ushr 32).toInt()

    /** A queued chunk is never enqueued again; [force] enqueues it even if already done. */
    fun shouldEnqueue(done: Boolean, queued: Boolean, force: Boolean = false): Boolean =
        if (queued) false else force || !done

    /**
     * A result is applied only if both stamp and epoch still match. Jobs from any older stamp or
     * epoch are dropped.
     */
    fun acceptResult(jobStamp: Int, liveStamp: Int, jobEpoch: Int, liveEpoch: Int): Boolean =
        jobStamp == liveStamp && jobEpoch == liveEpoch

    /**
     * The radius is the view distance clamped to 2..64 chunks, so 80 gives 64. lodFarBlocks does
     * not affect it.
     */
    fun physicsRadiusChunks(lodFarBlocks: Int, viewChunks: Int = 12): Int =
        viewChunks.coerceIn(2, 64)

    fun viewRangeBlocks(viewChunks: Int): Int = SwayLodMath.viewRangeBlocks(viewChunks)

    /**
     * d2 is a squared distance, so it is compared with the squared range and no sqrt is taken.
     */
    fun inViewRange(d2: Double, viewChunks: Int): Boolean {
        val r = viewRangeBlocks(viewChunks).toDouble()
        return d2 <= r * r
    }

    fun inPhysicsRange(chunkX: Int, chunkZ: Int, playerChunkX: Int, playerChunkZ: Int, radiusChunks: Int): Boolean {
        val dx = chunkX - playerChunkX
        val dz = chunkZ - playerChunkZ
        // A negative radius acts as 0, so only the player's own chunk is in range.
        val r = radiusChunks.coerceAtLeast(0)
        return dx * dx + dz * dz <= r * r
    }
}
