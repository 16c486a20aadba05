package dev.dorravo.visual

import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Pendulum tip sway. The fixed *constants* below define how vegetation moves.
 * [step] is the one-axis integration of the 2-D pivot→tip pendulum, kept as a pure function so
 * it can be unit-tested and reused.
 *
 * `SwayPhysics.step` advances one axis of the 2-D pivot→tip pendulum.
 */
object SwayPhysics {
    // --- Pendulum and wind constants -------------------------------------------------------------
    const val MAX_ANGLE: Float = 0.72f
    const val MAX_VEL: Float = 5.4f
    const val DAMPING: Float = 2.35f
    const val WIND_DRIVE: Float = 5.8f
    const val BUMP_SCALE: Float = 9.5f
    const val MIN_BUMP_SPEED: Float = 0.02f

    // --- Active swing constants ------------------------------------------------------------------
    const val SHOVE_SPEED: Float = 0.42f
    const val TAP_SPEED: Float = 0.58f
    const val ARROW_IMPULSE: Double = 0.58
    const val MIN_ARROW_SPEED: Double = 0.08

    /**
     * Returns the angular stiffness for a pendulum tip of length [length]: `11.5 / length`, with a
     * 0.55 minimum so very short tips stay far away from a division blow-up.
     */
    fun pendulumRate(length: Float): Float {
        // Clamping the length also covers zero and negative lengths. Length 0.3 gives rate 11.5 /
        // 0.55 ≈ 20.9, the highest possible; length 2 gives 5.75.
        val len = length.coerceAtLeast(0.55f)
        return 11.5f / len
    }

    /**
     * Advances one axis of the pendulum by `dt` seconds and clamps it to the safe range:
     * `acceleration = drive - rate*angle - damping*vel; vel += acceleration*dt; angle += vel*dt`,
     * followed by the `[-MAX_ANGLE, MAX_ANGLE]` clamp with velocity flip plus a final
     * velocity clamp. Returns the new `(angle, vel)` pair.
     */
    fun step(angle: Float, vel: Float, dt: Float, rate: Float, drive: Float): Pair<Float, Float> {
        // Semi-implicit Euler: velocity is updated first and the new velocity moves the angle,
        // which keeps the damped swing from gaining energy at larger dt.
        val acceleration = drive - rate * angle - DAMPING * vel
        var nextVel = vel + acceleration * dt
        var nextAngle = angle + nextVel * dt

        // At a bound the angle is pinned and the tip bounces back with 35% of its velocity, e.g.
        // 2.0 becomes -0.7.
        if (nextAngle > MAX_ANGLE) {
            nextAngle = MAX_ANGLE
            nextVel *= -0.35f
        } else if (nextAngle < -MAX_ANGLE) {
            nextAngle = -MAX_ANGLE
            nextVel *= -0.35f
        }
        // Runs after the bounce, so the returned velocity always stays within ±5.4.
        nextVel = nextVel.coerceIn(-MAX_VEL, MAX_VEL)
        return nextAngle to nextVel
    }

    /**
     * Returns the wind driving force on one horizontal axis: the X axis uses
     * `sin(seconds * speed + phase)`, the Z axis uses phase-offset
     * `sin(seconds * speed * 0.73 + phase + 1.17)`. X is scaled by `WIND_DRIVE * windStrength`,
     * Z by `0.62 * WIND_DRIVE * windStrength`.
     */
    fun windDrive(timeSeconds: Float, strength: Float, phase: Float, axisZ: Boolean): Float {
        // Stronger wind also swings faster: strength 1 gives 1.7 rad/s on X.
        val speed = 1.15f + strength * 0.55f
        val rawWave = if (axisZ) {
            // A different frequency (0.73×) and a phase offset let Z drift out of step with X, so
            // the tip does not swing on a fixed diagonal.
            sin(timeSeconds * speed * 0.73f + phase + 1.17f)
        } else {
            sin(timeSeconds * speed + phase)
        }
        val axisWind = if (axisZ) WIND_DRIVE * 0.62f else WIND_DRIVE
        // Strength scales the amplitude too, so zero strength gives zero drive.
        return rawWave * strength * axisWind
    }

    /**
     * Returns the persistent velocity added by a player bump for one axis, including the below-min
     * guard plus edge/interior scaling. Call twice, once per axis; interior collisions are
     * scaled down to 0.22 of the edge response.
     */
    fun bumpDelta(playerVelAlong: Double, length: Float, firstContact: Boolean): Float {
        val speed = playerVelAlong.absoluteValue.toFloat()
        if (speed < MIN_BUMP_SPEED) return 0f
        // Example: velocity 0.1 and length 1 give 0.95 on first contact and 0.209 inside. The sign
        // follows the player's velocity.
        val scale = if (firstContact) BUMP_SCALE else BUMP_SCALE * 0.22f
        return playerVelAlong.toFloat() * scale / length.coerceAtLeast(0.55f)
    }

    /**
     * Picks the shove velocity. If the player's movement is significant it is used as is;
     * otherwise SHOVE_SPEED is synthesized along the normalized away-from-pivot vector.
     */
    fun shoveVelocity(motionX: Double, motionZ: Double, awayX: Double, awayZ: Double): Pair<Double, Double> {
        // Significant motion is returned unscaled and is not rescaled to SHOVE_SPEED.
        if (hypot(motionX, motionZ) >= MIN_BUMP_SPEED) return motionX to motionZ
        val length = hypot(awayX, awayZ)
        // With no usable away direction the result is zero, which avoids dividing by a near-zero
        // length.
        if (length < 0.0001) return 0.0 to 0.0
        // Example: away (3, 4) has length 5, giving (0.252, 0.336) with magnitude 0.42.
        val scale = SHOVE_SPEED / length
        return awayX * scale to awayZ * scale
    }

    /**
     * Picks the tap impulse using the priority chain
     * `motion → last → step → look (scaled to TAP_SPEED) → away from pivot (scaled to TAP_SPEED) → zero`.
     * The first of motion/last/step that passes the `MIN_BUMP_SPEED` filter is returned unchanged.
     */
    fun bumpImpulse(
        motionX: Double, motionZ: Double, lastX: Double, lastZ: Double,
        stepX: Double, stepZ: Double,
        lookX: Double, lookZ: Double,
        awayX: Double, awayZ: Double,
    ): Pair<Double, Double> {
        // Order sets priority, and the first source of at least 0.02 wins unscaled.
        pickSpeed(motionX, motionZ)?.let { return it.first to it.second }
        pickSpeed(lastX, lastZ)?.let { return it.first to it.second }
        pickSpeed(stepX, stepZ)?.let { return it.first to it.second }

        // pickSpeed guarantees a length of at least 0.02, so the division is bounded.
        pickSpeed(lookX, lookZ)?.let { (x, z) ->
            val length = hypot(x, z)
            val scale = TAP_SPEED / length
            return x * scale to z * scale
        }
        val length = hypot(awayX, awayZ)
        if (length < 0.0001) return 0.0 to 0.0
        val scale = TAP_SPEED / length
        return awayX * scale to awayZ * scale
    }

    /**
     * The horizontal speed magnitude (`hypot(dx, dz)`). Named wrapper for [hypot] so threshold
     * decisions read as velocity-magnitude reasoning and can be unit-tested in isolation.
     */
    fun horizSpeed(dx: Double, dz: Double): Double = hypot(dx, dz)

    /**
     * Picks the *collision* (player/projectile bump) velocity for a marker: prefer the per-tick
     * step when significant, then the motion, then the last velocity only if it was recorded
     * within the last 2 ticks (`ticksSinceLast` in `[0, 3)`), else zero.
     */
    fun collisionVelocity(
        stepX: Double, stepZ: Double, motionX: Double, motionZ: Double,
        lastX: Double, lastZ: Double, ticksSinceLast: Long,
    ): Pair<Double, Double> {
        if (hypot(stepX, stepZ) >= MIN_BUMP_SPEED) return stepX to stepZ
        if (hypot(motionX, motionZ) >= MIN_BUMP_SPEED) return motionX to motionZ
        // Last velocity counts only for 0, 1 or 2 ticks. Negative counts are rejected.
        if (ticksSinceLast in 0L..2L && hypot(lastX, lastZ) >= MIN_BUMP_SPEED) return lastX to lastZ
        return 0.0 to 0.0
    }

    /**
     * Picks the *arrow* impulse: projectile motion → per-tick step → last. The chosen source is
     * rescaled to [ARROW_IMPULSE]; if none exists or its speed is below [MIN_ARROW_SPEED],
     * the result is zero.
     */
    fun arrowImpulse(
        stepX: Double, stepZ: Double, motionX: Double, motionZ: Double,
        lastX: Double, lastZ: Double,
    ): Pair<Double, Double> {
        // Here motion is tried before step, unlike in collisionVelocity.
        val source = pickSpeed(motionX, motionZ) ?: pickSpeed(stepX, stepZ) ?: pickSpeed(lastX, lastZ)
        // A source between 0.02 and 0.08 gives zero. It does not fall back to the next source.
        if (source != null && !(hypot(source.first, source.second) < MIN_ARROW_SPEED)) {
            val speed = hypot(source.first, source.second)
            // Example: speed 0.2 gives scale 2.9 and an output magnitude of 0.58.
            val scale = ARROW_IMPULSE / speed
            return source.first * scale to source.second * scale
        }
        return 0.0 to 0.0
    }

    /**
     * Null means the speed is below MIN_BUMP_SPEED. Otherwise the input is returned unchanged.
     */
    private fun pickSpeed(x: Double, z: Double): Pair<Double, Double>? {
        if (hypot(x, z) < MIN_BUMP_SPEED) return null
        return x to z
    }

}
