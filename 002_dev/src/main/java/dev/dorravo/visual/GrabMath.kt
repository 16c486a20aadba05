package dev.dorravo.visual

import kotlin.math.sqrt

/** Grab kinematics kept free of Minecraft classes. */
object GrabMath {
    const val REACH = 3.6f
    const val SLACK = 1.5f
    const val HAND_AHEAD = 1.2f
    const val PULL = 0.32f
    const val MAX_PULL = 0.42f
    const val THROW = 0.68f
    const val MIN_ALIGN = 0.18f

    fun handPoint(px: Float, py: Float, pz: Float, lookX: Float, lookY: Float, lookZ: Float): FloatArray =
        floatArrayOf(
            px + lookX * HAND_AHEAD,
            py + lookY * HAND_AHEAD,
            pz + lookZ * HAND_AHEAD,
        )

    fun dist(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** Fixed rest length from the anchor to the selected node. */
    fun fragmentRest(rest: FloatArray, grabbedNode: Int): Float {
        // Indices past the end sum every segment and negative ones give 0, so a bad index never
        // throws. Example: rest [1, 1, 0.5] with node 2 gives 2.0.
        val last = grabbedNode.coerceIn(0, rest.size)
        var sum = 0f
        for (i in 0 until last) sum += rest[i]
        return sum
    }

    /**
     * Example: a fragment rest of 2.5 breaks once the player is more than 4.0 from the origin. A
     * negative rest counts as zero.
     */
    fun breakLimit(fragmentRest: Float): Float = fragmentRest.coerceAtLeast(0f) + SLACK

    /** Whether the selected payload has exceeded its finite string. */
    fun shouldBreak(
        originX: Float, originY: Float, originZ: Float,
        playerX: Float, playerY: Float, playerZ: Float,
        fragmentRest: Float,
    ): Boolean = dist(originX, originY, originZ, playerX, playerY, playerZ) > breakLimit(fragmentRest)

    /** Pull toward the hand, scaled by inverse mass and clamped per axis. */
    fun pullOffset(
        nodeX: Float, nodeY: Float, nodeZ: Float,
        handX: Float, handY: Float, handZ: Float,
        mass: Float,
    ): FloatArray {
        val dx = handX - nodeX
        val dy = handY - nodeY
        val dz = handZ - nodeZ
        // Mass is clamped to 0.35..2.6 before dividing. Example: mass 1 gives k 0.32, and any mass
        // below about 0.67 hits the 0.48 cap.
        val k = (PULL / mass.coerceIn(0.35f, 2.6f)).coerceIn(0.08f, 0.48f)
        return floatArrayOf(
            (dx * k).coerceIn(-MAX_PULL, MAX_PULL),
            (dy * k).coerceIn(-MAX_PULL, MAX_PULL),
            (dz * k).coerceIn(-MAX_PULL, MAX_PULL),
        )
    }

    /** Throw impulse along the look direction, boosted by walk speed. */
    fun throwImpulse(lookX: Float, lookY: Float, lookZ: Float, walkSpeed: Float): FloatArray {
        val boost = walkSpeed.coerceIn(0f, 0.45f)
        val s = THROW + boost
        // Vertical speed is damped to 55% and lifted by 0.14. Example: level look with walk speed
        // 0.2 gives s 0.88 and y 0.14.
        return floatArrayOf(lookX * s, lookY * s * 0.55f + 0.14f, lookZ * s)
    }

    /** Alignment divided by distance; negative means the node cannot be grabbed. */
    fun pickScore(
        nodeX: Float, nodeY: Float, nodeZ: Float,
        eyeX: Float, eyeY: Float, eyeZ: Float,
        lookX: Float, lookY: Float, lookZ: Float,
    ): Float {
        val dx = nodeX - eyeX
        val dy = nodeY - eyeY
        val dz = nodeZ - eyeZ
        val dist = sqrt(dx * dx + dy * dy + dz * dz)
        // Nodes closer than 0.08 are rejected so the next division never uses a near-zero
        // distance.
        if (dist < 0.08f || dist > REACH) return -1f
        // This is the cosine of the angle to the look direction only when the look vector has unit
        // length.
        val align = (dx * lookX + dy * lookY + dz * lookZ) / dist
        if (align < MIN_ALIGN) return -1f
        // The 0.35 offset keeps very close nodes from dominating. Example: align 1 at distance 1
        // scores about 0.74.
        return align / (0.35f + dist)
    }
}
