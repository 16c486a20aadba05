/*
 * Pure numeric and string helpers behind a heat-haze, scatter and breath atmosphere effect. Block
 * paths are screened by heatCandidate and mapped to a radius and strength by heatOfPath, then
 * ranked with heatViewScore and stored by insertHeat in caller-owned parallel arrays that merge
 * nearby sources by XZ cell. For each kept source, the column bottom and top heights are projected
 * to UV, lengthened by hazeEnsureColumnUv, and hazeColumnSample turns a UV point into haze
 * intensity from the width, radial and along-column falloffs. Tick and day-time helpers gate when
 * scatter particles and breath puffs may spawn.
 */
package dev.dorravo.visual

import kotlin.math.floor
import kotlin.math.sqrt

/** Pure helpers (no Minecraft types). */
object AtmosphereMath {
    const val SCATTER_SPEED = 0.03f
    /**
     * Minimum tick gap checked by scatterDue; with 3, a pass last run at tick 100 is due again at
     * tick 103.
     */
    const val SCATTER_PERIOD = 3
    const val SCATTER_BLOCK_COOLDOWN = 8
    const val SCATTER_CAP = 80
    /**
     * Age in ticks below which liveAfterExpiry still counts a spawn as live.
     */
    const val SCATTER_LIFE = 45
    const val HEAT_MAX = 8
    const val HEAT_SCAN = 8
    const val HEAT_SCAN_Y_DOWN = 12
    const val HEAT_SCAN_Y_UP = 4
    const val HEAT_SCAN_STRIDE = 8
    const val HEAT_LOOK = 28
    const val HEAT_CLUSTER = 4
    const val HEAT_LOOK_STEP = 12
    const val BREATH_TEMP = 0.15f
    const val BREATH_NEAR_RANGE = 12f
    const val BREATH_NEAR_CAP = 6
    const val HAZE_LIFT = 0.45f
    const val HAZE_HEIGHT = 3.4f
    /**
     * Modulus used by gpuHazeTime, so the value sent to the shader stays below 1024.
     */
    const val HAZE_TIME_WRAP = 1024.0

    /** Shader stays in [0,1024); wrap before float32 cast. */
    fun gpuHazeTime(gameTime: Long, partial: Float): Float {
        // Wrapping in Double keeps the fractional partial tick, which a large float would lose;
        // gameTime 2050 plus 0.5 gives 2.5.
        var wrapped = (gameTime.toDouble() + partial) % HAZE_TIME_WRAP
        // Kotlin % keeps the dividend's sign, so a negative time is shifted back into [0,1024).
        if (wrapped < 0.0) wrapped += HAZE_TIME_WRAP
        return wrapped.toFloat()
    }

    fun sameHeatOrigin(ax: Int, ay: Int, az: Int, bx: Int, by: Int, bz: Int): Boolean =
        ax == bx && ay == by && az == bz

    /** Coarse look bucket (12° yaw x pitch by default). */
    fun heatLookBucket(yaw: Float, pitch: Float, step: Int = HEAT_LOOK_STEP): Int {
        // With the default step 12 there are 30 yaw buckets.
        val yawSteps = (360 / step).coerceAtLeast(1)
        // floorMod folds wrapped or negative yaw into range: yaw 365 rounds to 30 and folds to 0,
        // the same bucket as yaw 0.
        val yawI = Math.floorMod(kotlin.math.round(yaw / step).toInt(), yawSteps)
        val pitchI = kotlin.math.round(pitch / step).toInt().coerceIn(-8, 8)
        // Pitch index plus 16 lies in 8..24 and fits the low 8 bits, with yaw above them; yaw 100
        // and pitch -45 give 8 shl 8 or 12, which is 2060.
        return (yawI shl 8) or (pitchI + 16)
    }

    fun sameHeatLook(a: Int, b: Int): Boolean = a == b

    /** View-weighted heat score: center > peripheral, near > far. */
    fun heatViewScore(
        dx: Float, dy: Float, dz: Float,
        lookX: Float, lookY: Float, lookZ: Float,
        strength: Float,
    ): Float {
        // The 0.4 floor keeps the division below finite when the source sits at the eye.
        val dist = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(0.4f)
        // When the look vector has unit length, facing is the cosine between view direction and
        // source direction.
        val facing = (dx * lookX + dy * lookY + dz * lookZ) / dist
        // Sources behind the viewer keep a tiny 0.012 weight instead of zero or a negative one.
        val front = (facing + 0.08f).coerceAtLeast(0.012f)
        // A source 5 blocks straight ahead with strength 1 scores 1.08 times 24/12, which is 2.16;
        // the same source directly behind scores 0.024.
        return strength * front * (24f / (dist + 7f))
    }

    /** XZ cluster check: both points fall in the same `cell`-sized grid cell. */
    fun sameHeatCluster(ax: Float, az: Float, bx: Float, bz: Float, cell: Int = HEAT_CLUSTER): Boolean {
        // A zero or negative cell disables clustering entirely.
        if (cell <= 0) return false
        val size = cell.toFloat()
        // floor rather than truncation keeps negative coordinates apart: with cell 4, x -0.5 and
        // 0.5 land in cells -1 and 0.
        return floor(ax / size) == floor(bx / size) && floor(az / size) == floor(bz / size)
    }

    /** Radius growth when a source merges into an existing cluster, capped at 10. */
    fun heatGrowRadius(current: Float): Float = (current + 0.45f).coerceAtMost(10f)

    /** Width scale relative to HAZE_HEIGHT. */
    fun hazeWidthScale(radius: Float): Float = (radius / HAZE_HEIGHT).coerceIn(1f, 4.2f)

    fun scatterDue(lastTick: Long, now: Long): Boolean = now - lastTick >= SCATTER_PERIOD
    fun blockReady(lastTick: Long, now: Long): Boolean = now - lastTick >= SCATTER_BLOCK_COOLDOWN
    fun canSpawn(live: Int): Boolean = live < SCATTER_CAP

    /** Deterministic per-entity breath interval 25..40 ticks. */
    fun breathPeriod(entityId: Int): Int = 25 + Math.floorMod(entityId, 16)

    /**
     * Due once per period, phase-shifted by the id; id 3 has period 28 and fires at ticks 25, 53,
     * 81.
     */
    fun breathDue(entityId: Int, now: Long): Boolean =
        Math.floorMod(now + entityId, breathPeriod(entityId).toLong()) == 0L

    /**
     * Counts the first filled spawn ticks still younger than SCATTER_LIFE; at now 100, ticks 60,
     * 56 and 99 are all live, while 55 would be exactly 45 old and dropped.
     */
    fun liveAfterExpiry(spawnTicks: LongArray, filled: Int, now: Long): Int {
        var keep = 0
        // Clamping filled to the array size keeps the loop in bounds.
        val limit = filled.coerceAtMost(spawnTicks.size)
        for (i in 0 until limit) if (now - spawnTicks[i] < SCATTER_LIFE) keep++
        return keep
    }

    /** Speed check with vertical motion damped. */
    fun movingFastEnough(vx: Double, vy: Double, vz: Double): Boolean {
        // Vertical velocity counts at half weight, so vy 0.05 alone gives 0.025 and is not fast
        // enough.
        val speed = sqrt(vx * vx + vy * vy * 0.25 + vz * vz)
        return speed > 0.03f
    }

    /**
     * The defaults of scan 8, 12 down and 4 up give 17 by 17 by 17, which is 4913 cells.
     */
    fun heatVolumeCells(scan: Int, yDown: Int, yUp: Int): Int {
        val xz = scan * 2 + 1
        val y = yDown + yUp + 1
        return xz * y * xz
    }

    /** Skip-ahead: highest Y of the section below the one containing y. */
    fun heatEmptySectionNextY(y: Int) = ((y shr 4) shl 4) - 1

    fun heatMayEmit(isAir: Boolean, lightEmission: Int, lavaBlock: Boolean): Boolean {
        if (isAir) return false
        return lightEmission > 0 || lavaBlock
    }

    /** Cheap heat pre-filter before full material classification — rejects lantern vanilla light early. */
    fun heatCandidate(isAir: Boolean, lightEmission: Int, lavaBlock: Boolean, path: String): Boolean {
        // Air is rejected first, so the air flag passed on below is always false.
        if (isAir) return false
        // Lanterns are rejected before the light check, so their light emission cannot admit them
        // unless the lava flag is set.
        if (isLanternPath(path) && !lavaBlock) return false
        if (heatMayEmit(false, lightEmission, lavaBlock)) return true
        // Blocks with no light still pass when their path names a heat block in heatOfPath.
        return heatOfPath(path) != null
    }

    data class HeatSource(val radius: Float, val strength: Float)

    /**
     * Case-insensitive substring rules where the first match wins, so soul_campfire takes the
     * campfire values and soul_torch the torch values.
     */
    fun heatOfPath(path: String): HeatSource? {
        val id = path.lowercase()
        if (isLanternPath(id)) return null
        // Lava cauldrons don't count as lava.
        if (id.contains("lava") && !id.contains("cauldron")) return HeatSource(3.4f, 1f)
        if (id.contains("campfire")) return HeatSource(3.6f, 1f)
        /**
         * Exact match, so longer paths that merely contain fire do not count.
         */
        if (id == "fire" || id == "soul_fire") return HeatSource(2.6f, 0.72f)
        if (id.contains("torch")) return HeatSource(1.8f, 0.42f)
        if (id.contains("candle")) return HeatSource(1.4f, 0.35f)
        if (id.contains("magma")) return HeatSource(3.1f, 0.62f)
        return null
    }

    /** Lanterns never produce heat haze. */
    fun isLanternPath(path: String): Boolean = path.lowercase().contains("lantern")

    /** Quadratic falloff from 1 at the center to 0 at radius. */
    fun heatFalloff(dist: Float, radius: Float): Float {
        // The radius floor avoids dividing by zero; at distance 1 inside radius 2, t is 0.5 and
        // the falloff is 0.25.
        val r = radius.coerceAtLeast(0.01f)
        if (dist >= r || dist < 0f) return 0f
        val t = 1f - dist / r
        return t * t
    }

    /** Column base, lifted HAZE_LIFT above the source. */
    fun hazeColumnBottom(heatY: Float): Float = heatY + HAZE_LIFT

    /**
     * Negative radius is treated as 0; at heat Y 64 with radius 3.4 the top is about 68.6.
     */
    fun hazeColumnTop(heatY: Float, radius: Float): Float =
        heatY + HAZE_LIFT + HAZE_HEIGHT + radius.coerceAtLeast(0f) * 0.22f

    /** Clip → UV. */
    fun hazeClipToUv(clipOverW: Float): Float = clipOverW * 0.5f + 0.5f

    /**
     * Points at or behind the near side of the camera have tiny or negative w, and dividing by it
     * would flip or explode the coordinates.
     */
    fun hazeClipVisible(clipW: Float): Boolean = clipW > 0.02f

    /**
     * Endpoints in UV: a is the column bottom, b the top.
     */
    data class HazeColumnUv(val ax: Float, val ay: Float, val bx: Float, val by: Float)

    /** Ensures the column segment is at least minLen long in UV space. */
    fun hazeEnsureColumnUv(
        bottom: Pair<Float, Float>?,
        top: Pair<Float, Float>?,
        minLen: Float = 0.1f,
    ): HazeColumnUv? {
        /**
         * Without a projected bottom there is no column.
         */
        val b = bottom ?: return null
        var tx = top?.first ?: b.first
        /**
         * A missing top becomes a vertical segment exactly minLen above the bottom.
         */
        var ty = top?.second ?: (b.second + minLen)
        var dx = tx - b.first
        var dy = ty - b.second
        var len = sqrt(dx * dx + dy * dy)
        if (len < minLen) {
            // A near-zero segment has no usable direction, so it points straight up and is clamped
            // inside the screen.
            if (len < 1e-5f) {
                tx = b.first
                ty = (b.second + minLen).coerceIn(0.01f, 0.99f)
            } else {
                // Otherwise the direction is kept and the length is stretched to minLen: bottom
                // (0.5,0.5) and top (0.5,0.53) give top (0.5,0.6).
                val s = minLen / len
                tx = b.first + dx * s
                ty = b.second + dy * s
            }
        }
        return HazeColumnUv(b.first, b.second, tx, ty)
    }

    /**
     * A segment of 0.1 gives width 0.017; one of 0.5 is clamped to 0.038.
     */
    fun hazeColumnWidth(segLen: Float): Float =
        (segLen * 0.17f).coerceIn(0.01f, 0.038f)

    /** Strongest at source (t=0), never fully gone at the top. */
    fun hazeAlongColumn(t: Float): Float {
        val remain = 1f - t.coerceIn(0f, 1f)
        // At t 0.5 the value is 0.1 plus 0.9 times 0.25, which is 0.325; at the top it is 0.1.
        return 0.1f + 0.9f * remain * remain
    }

    /** Perpendicular distance → cross-section. */
    fun hazeColumnRadial(dist: Float, halfW: Float): Float {
        // The same quadratic shape as heatFalloff, with the half-width floored to avoid dividing
        // by zero.
        val w = halfW.coerceAtLeast(0.001f)
        if (dist >= w || dist < 0f) return 0f
        val r = 1f - dist / w
        return r * r
    }

    /** Fade multiplier; constant 1. */
    fun hazeStareFade(uvx: Float, uvy: Float): Float = 1f

    /** Scene occlusion: skip samples buried behind geometry. */
    fun hazeOccluded(sceneDist: Float, heatDist: Float): Boolean =
        sceneDist > 1.2f && sceneDist + 2f < heatDist

    /** Never treats a sample as lying on the source. */
    fun hazeOnSource(t: Float, sceneDist: Float, heatDist: Float): Boolean =
        false

    /** Haze column sample at a UV point. */
    fun hazeColumnSample(
        uvx: Float, uvy: Float,
        ax: Float, ay: Float, bx: Float, by: Float,
        strength: Float, sceneDist: Float, heatDist: Float,
    ): Float {
        if (strength <= 0.001f) return 0f
        // With scene depth 5 and heat depth 10, the source lies more than 2 units behind geometry,
        // so no haze is drawn.
        if (hazeOccluded(sceneDist, heatDist)) return 0f
        val abx = bx - ax
        val aby = by - ay
        val ab2 = abx * abx + aby * aby
        if (ab2 < 1e-8f) return 0f
        // Projection onto the segment is clamped, so points beyond either end are measured to that
        // endpoint.
        val t = (((uvx - ax) * abx + (uvy - ay) * aby) / ab2).coerceIn(0f, 1f)
        if (hazeOnSource(t, sceneDist, heatDist)) return 0f
        val cx = ax + abx * t
        val cy = ay + aby * t
        // The horizontal offset is scaled by 1.15, making the column narrower sideways than its
        // length alone would give.
        val dx = (uvx - cx) * 1.15f
        val dy = uvy - cy
        val dist = sqrt(dx * dx + dy * dy)
        val radial = hazeColumnRadial(dist, hazeColumnWidth(sqrt(ab2)))
        if (radial <= 0f) return 0f
        // A sample on the axis at the bottom with strength 1 yields 0.62.
        return radial * hazeAlongColumn(t) * strength * hazeStareFade(ax, ay) * 0.62f
    }

    fun isMorning(dayTime: Long): Boolean {
        // floorMod keeps negative day times in the 0..23999 cycle.
        val t = Math.floorMod(dayTime, 24000L)
        // The morning window wraps across 24000, covering 23000..23999 and 0..5000.
        return t <= 5000L || t >= 23000L
    }

    fun isDusk(dayTime: Long): Boolean {
        val t = Math.floorMod(dayTime, 24000L)
        return t in 11000L..14500L
    }

    /**
     * True inside either window; 12000 counts, 8000 does not.
     */
    fun isGoldenHour(dayTime: Long, skyDarken: Int): Boolean =
        isMorning(dayTime) || isDusk(dayTime)

    fun isDesertPath(path: String): Boolean {
        val id = path.lowercase()
        // Substring match, so any path containing desert or badlands counts.
        return id == "desert" || id.contains("desert") || id.contains("badlands")
    }

    fun isSwampPath(path: String): Boolean {
        val id = path.lowercase()
        return id.contains("swamp") || id.contains("mangrove")
    }

    fun isColdPath(path: String): Boolean {
        val id = path.lowercase()
        // Taiga matches only exactly; snowy variants count through the snow keyword.
        return id.contains("snow")
            || id.contains("ice")
            || id.contains("frozen")
            || id.contains("grove")
            || id.contains("peaks")
            || id == "taiga"
            || id.contains("tundra")
    }

    /**
     * Inserts a heat source; count is capped at HEAT_MAX, and when full the lowest-ranked entry is replaced.
     * `score` ranks entries; `strength` shapes emission.
     * `cluster` > 0 merges sources in the same XZ cell, keeping the higher Y.
     */
    fun insertHeat(
        xs: FloatArray, ys: FloatArray, zs: FloatArray,
        rs: FloatArray, ss: FloatArray, count: Int,
        x: Float, y: Float, z: Float, radius: Float, strength: Float,
        score: Float = strength,
        ranks: FloatArray = ss,
        cluster: Int = 0,
    ): Int {
        // Weak or tiny sources are ignored and the count comes back unchanged.
        if (strength <= 0.01f || radius <= 0.01f) return count
        // Capacity comes from xs alone, so every other array must be at least that long.
        val cap = xs.size.coerceAtMost(HEAT_MAX)
        if (cluster > 0) {
            // Only the first matching cell is merged; the incoming radius is ignored and the
            // stored one grows by 0.45.
            for (i in 0 until count.coerceAtMost(cap)) {
                if (!sameHeatCluster(xs[i], zs[i], x, z, cluster)) continue
                if (y >= ys[i]) {
                    xs[i] = x; ys[i] = y; zs[i] = z
                }
                rs[i] = heatGrowRadius(rs[i])
                // When ranks defaults to ss, both writes hit the same array.
                if (strength > ss[i]) ss[i] = strength
                if (score > ranks[i]) ranks[i] = score
                return count
            }
        }
        // While there is room, the new source is appended at index count.
        if (count < cap) {
            xs[count] = x; ys[count] = y; zs[count] = z
            rs[count] = radius; ss[count] = strength; ranks[count] = score
            return count + 1
        }
        var weakest = 0
        var weakRank = ranks[0]
        for (i in 1 until cap) {
            if (ranks[i] < weakRank) {
                weakRank = ranks[i]; weakest = i
            }
        }
        // A full list replaces its lowest rank only when the new score is strictly higher; with
        // the lowest at 0.3, a score of 0.5 replaces it and the count stays 8.
        if (score <= weakRank) return count
        xs[weakest] = x; ys[weakest] = y; zs[weakest] = z
        rs[weakest] = radius; ss[weakest] = strength; ranks[weakest] = score
        return count
    }
}
