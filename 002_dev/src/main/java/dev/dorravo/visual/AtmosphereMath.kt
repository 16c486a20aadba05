/*
 * Pure helpers for atmosphere effects: throttling of scatter particles, staggered breath timing,
 * spotting and storing heat sources, sampling screen-space heat-haze columns, and sorting time of
 * day and biome names. Heat detection runs heatCandidate, then heatOfPath, and the results are
 * kept by insertHeat in five parallel arrays that the caller owns. For haze, the caller takes the
 * world heights from hazeColumnBottom and hazeColumnTop, maps projected points through
 * hazeClipToUv, fixes the segment with hazeEnsureColumnUv and then calls hazeColumnSample for each
 * pixel. The object holds no mutable state of its own.
 */
package dev.dorravo.visual

import kotlin.math.sqrt

/**
 * 纯大气效果数学，不依赖 Minecraft 类型。
 */
object AtmosphereMath {
    const val SCATTER_SPEED = 0.03F
    const val SCATTER_PERIOD = 3
    const val SCATTER_BLOCK_COOLDOWN = 8
    const val SCATTER_CAP = 80
    const val SCATTER_LIFE = 45
    const val HEAT_MAX = 8
    /** 热源水平扫描半径。 */
    const val HEAT_SCAN = 6
    /** 脚下向下扫描的格数，比向上少。 */
    const val HEAT_SCAN_Y_DOWN = 4
    const val HEAT_SCAN_Y_UP = 6
    const val HEAT_SCAN_STRIDE = 15
    const val HEAT_LOOK = 18
    const val BREATH_TEMP = 0.15F
    const val BREATH_NEAR_RANGE = 12F
    const val BREATH_NEAR_CAP = 6
    /** 热浪柱底部相对热源的抬升高度。 */
    const val HAZE_LIFT = 0.45F
    const val HAZE_HEIGHT = 3.4F

    /** 热源仅由 xyz 坐标判定是否为同一个。 */
    fun sameHeatOrigin(ax: Int, ay: Int, az: Int, bx: Int, by: Int, bz: Int): Boolean =
        ax == bx && ay == by && az == bz

    /**
     * A new scatter is due only after at least SCATTER_PERIOD ticks, e.g. last 10 and now 13 gives
     * true; a negative gap gives false.
     */
    fun scatterDue(lastTick: Long, now: Long): Boolean = (now - lastTick) >= SCATTER_PERIOD

    fun blockReady(lastTick: Long, now: Long): Boolean = (now - lastTick) >= SCATTER_BLOCK_COOLDOWN

    fun canSpawn(live: Int): Boolean = live < SCATTER_CAP

    /**
     * floorMod keeps the period in 25..40 even for negative ids, e.g. id -1 gives 15 and a period
     * of 40.
     */
    fun breathPeriod(entityId: Int): Int = 25 + Math.floorMod(entityId, 16)

    /**
     * Adding the id to now staggers entities that share a period; id 5 has period 30, so it fires
     * when now + 5 is a multiple of 30, e.g. now 25.
     */
    fun breathDue(entityId: Int, now: Long): Boolean =
        Math.floorMod(now + entityId.toLong(), breathPeriod(entityId).toLong()) == 0L

    /**
     * Counts the first filled slots whose age is under SCATTER_LIFE; filled is capped at the array
     * size, and a filled of zero or less gives 0.
     */
    fun liveAfterExpiry(spawnTicks: LongArray, filled: Int, now: Long): Int {
        var keep = 0
        val limit = filled.coerceAtMost(spawnTicks.size)
        for (i in 0 until limit) {
            if (now - spawnTicks[i] < SCATTER_LIFE) keep++
        }
        return keep
    }

    fun movingFastEnough(vx: Double, vy: Double, vz: Double): Boolean {
        // Vertical speed counts half because vy² is scaled by 0.25; vy of 0.05 alone gives 0.025,
        // which is not fast enough.
        val speed = sqrt(vx * vx + (vy * vy) * 0.25 + vz * vz)
        return speed > SCATTER_SPEED
    }

    /**
     * Counts the cells of the scan box; the defaults give 13 × 11 × 13 = 1859.
     */
    fun heatVolumeCells(scan: Int, yDown: Int, yUp: Int): Int {
        val xz = 2 * scan + 1
        val y = yDown + yUp + 1
        return xz * y * xz
    }

    /** 返回当前 section 底部下方一格的 y。 */
    fun heatEmptySectionNextY(y: Int): Int = (y shr 4 shl 4) - 1

    /**
     * Air never emits; any other block qualifies with light above zero or the lava flag.
     */
    fun heatMayEmit(isAir: Boolean, lightEmission: Int, lavaBlock: Boolean): Boolean =
        !isAir && (lightEmission > 0 || lavaBlock)

    /**
     * 是否为热源候选（含路径关键词兜底）。
     * 语义等价：`mayEmit || heatOfPath(path) != null`（非空气）。
     */
    fun heatCandidate(isAir: Boolean, lightEmission: Int, lavaBlock: Boolean, path: String): Boolean {
        // The lowercase string match runs only for non-air blocks that failed the cheaper check.
        if (heatMayEmit(isAir, lightEmission, lavaBlock)) return true
        if (isAir) return false
        return heatOfPath(path) != null
    }

    data class HeatSource(val radius: Float, val strength: Float)

    /** 根据方块注册名（无 namespace）判断可视热源。 */
    fun heatOfPath(path: String): HeatSource? {
        /**
         * The first matching branch wins, so "lava_cauldron" skips the lava branch and ends as
         * null. "soul_campfire" matches campfire, "sea_lantern" is excluded, and fire needs an
         * exact name.
         */
        val id = path.lowercase()
        return when {
            id.contains("lava") && !id.contains("cauldron") -> HeatSource(3.4F, 1.0F)
            id.contains("campfire") -> HeatSource(3.6F, 1.0F)
            id == "fire" || id == "soul_fire" -> HeatSource(2.6F, 0.72F)
            id.contains("torch") -> HeatSource(1.8F, 0.42F)
            id.contains("lantern") && !id.contains("sea") -> HeatSource(2.0F, 0.48F)
            id.contains("magma") -> HeatSource(3.1F, 0.62F)
            else -> null
        }
    }

    /**
     * Quadratic falloff; radius is floored at 0.01 to avoid dividing by zero, e.g. dist 1 and
     * radius 2 give t 0.5 and 0.25.
     */
    fun heatFalloff(dist: Float, radius: Float): Float {
        val r = radius.coerceAtLeast(0.01F)
        if (dist >= r || dist < 0F) return 0F
        val t = 1F - dist / r
        return t * t
    }

    /** 竖向热浪柱底部高度。 */
    fun hazeColumnBottom(heatY: Float): Float = heatY + HAZE_LIFT

    /**
     * The top rises with radius; heatY 64 and radius 3.6 give 64 + 0.45 + 3.4 + 0.792 = 68.642.
     */
    fun hazeColumnTop(heatY: Float, radius: Float): Float =
        heatY + HAZE_LIFT + HAZE_HEIGHT + radius.coerceAtLeast(0F) * 0.22F

    /**
     * Maps normalized device coordinates -1..1 onto 0..1, e.g. 0.5 becomes 0.75.
     */
    fun hazeClipToUv(clipOverW: Float): Float = clipOverW * 0.5F + 0.5F

    /** clip w 过小（相机后方或贴近）时不可见。 */
    fun hazeClipVisible(clipW: Float): Boolean = clipW > 0.02F

    data class HazeColumnUv(val ax: Float, val ay: Float, val bx: Float, val by: Float)

    /** 保证竖向段在 UV 中至少 minLen 长；缺 top 时从 bottom 向上延伸。 */
    fun hazeEnsureColumnUv(
        bottom: Pair<Float, Float>?,
        top: Pair<Float, Float>?,
        minLen: Float = 0.10F,
    ): HazeColumnUv? {
        /**
         * With no top, the segment points straight up by minLen from bottom.
         */
        if (bottom == null) return null
        var tx = top?.first ?: bottom.first
        var ty = top?.second ?: bottom.second + minLen
        val dx = tx - bottom.first
        val dy = ty - bottom.second
        val len = sqrt(dx * dx + dy * dy)
        /**
         * A short segment is stretched to minLen: a zero-length one goes up in y, clamped to
         * 0.01..0.99, and otherwise it is scaled along its own direction, e.g. bottom (0.5, 0.5)
         * and top (0.5, 0.53) give s ≈ 3.33 and ty 0.6.
         */
        if (len < minLen) {
            if (len < 1e-5F) {
                tx = bottom.first
                ty = (bottom.second + minLen).coerceIn(0.01F, 0.99F)
            } else {
                val s = minLen / len
                tx = bottom.first + dx * s
                ty = bottom.second + dy * s
            }
        }
        return HazeColumnUv(bottom.first, bottom.second, tx, ty)
    }

    /** 竖带宽度（UV 单位），按段长缩放并夹紧。 */
    fun hazeColumnWidth(segLen: Float): Float =
        (segLen * 0.17F).coerceIn(0.010F, 0.038F)

    /** 沿标尺读数：根下最浓、标头收尖热尾。 */
    fun hazeAlongColumn(t: Float): Float {
        // Weight is 1.0 at the root, 0.325 at t 0.5, and 0.10 at the tip, never lower.
        val remain = 1F - t.coerceIn(0F, 1F)
        return 0.10F + 0.90F * remain * remain
    }

    /**
     * Same quadratic shape as heatFalloff, with the half width floored at 0.001.
     */
    fun hazeColumnRadial(dist: Float, halfW: Float): Float {
        val w = halfW.coerceAtLeast(0.001F)
        if (dist >= w || dist < 0F) return 0F
        val r = 1F - dist / w
        return r * r
    }

    /** 目前恒为 1，不做淡出。 */
    fun hazeStareFade(uvx: Float, uvy: Float): Float = 1F

    /** 场景深度明显比热源近时视为被遮挡。 */
    fun hazeOccluded(sceneDist: Float, heatDist: Float): Boolean =
        sceneDist > 1.2F && sceneDist + 2.0F < heatDist

    /** 目前不剔除任何采样。 */
    fun hazeOnSource(t: Float, sceneDist: Float, heatDist: Float): Boolean =
        false

    /** 竖向热浪强度标量（UV + 相机深度）。 */
    fun hazeColumnSample(
        uvx: Float,
        uvy: Float,
        ax: Float,
        ay: Float,
        bx: Float,
        by: Float,
        strength: Float,
        sceneDist: Float,
        heatDist: Float,
    ): Float {
        // Projects the pixel onto segment a→b, measures its distance to the nearest point, and
        // multiplies radial, along-column, strength and fade factors, scaled by 0.62.
        if (strength <= 0.001F) return 0F
        if (hazeOccluded(sceneDist, heatDist)) return 0F
        val abx = bx - ax
        val aby = by - ay
        val ab2 = abx * abx + aby * aby
        if (ab2 < 1e-8F) return 0F
        // t is clamped, so pixels past either end are measured to that endpoint.
        val t = (((uvx - ax) * abx + (uvy - ay) * aby) / ab2).coerceIn(0F, 1F)
        if (hazeOnSource(t, sceneDist, heatDist)) return 0F
        val cx = ax + abx * t
        val cy = ay + aby * t
        // The horizontal offset is stretched by 1.15, which makes the column narrower across than
        // along.
        val dx = (uvx - cx) * 1.15F
        val dy = uvy - cy
        val dist = sqrt(dx * dx + dy * dy)
        // Segment length sets the half width, e.g. length 0.2 gives 0.034.
        val d = hazeColumnRadial(dist, hazeColumnWidth(sqrt(ab2)))
        if (d <= 0F) return 0F
        return d * hazeAlongColumn(t) * strength *
            hazeStareFade(ax, ay) * 0.62F
    }

    // Minecraft maps the 24000-tick time-of-day axis to clock time as:
    //   0    = 6:00 (sunrise),  6000 = 12:00 (noon),
    //   12000 = 18:00 (sunset), 18000 = 00:00 (midnight).
    fun isGoldenHour(dayTime: Long, skyDarken: Int): Boolean = isMorning(dayTime) || isDusk(dayTime)

    /** 清晨：tick 23000–5000（约 5:00–11:00）。 */
    fun isMorning(dayTime: Long): Boolean {
        // floorMod wraps negative and multi-day times into 0..23999; morning spans the wrap, so it
        // needs an OR, e.g. 47000 becomes 23000, which is morning.
        val t = Math.floorMod(dayTime, 24000L)
        return t <= 5000L || t >= 23000L
    }

    /** 黄昏：tick 11000–14500（约 17:00–20:30）。 */
    fun isDusk(dayTime: Long): Boolean {
        val t = Math.floorMod(dayTime, 24000L)
        // Both ends are inclusive.
        return t in 11000L..14500L
    }

    fun isDesertPath(path: String): Boolean {
        // Substring match, so any name containing desert or badlands counts.
        val id = path.lowercase()
        return id == "desert" || id.contains("desert") || id.contains("badlands")
    }

    fun isSwampPath(path: String): Boolean {
        val id = path.lowercase()
        return id.contains("swamp") || id.contains("mangrove")
    }

    fun isColdPath(path: String): Boolean {
        // Only the plain taiga matches exactly; the other keywords match as substrings.
        val id = path.lowercase()
        return id.contains("snow") || id.contains("ice") || id.contains("frozen") ||
            id.contains("grove") || id.contains("peaks") || id == "taiga" ||
            id.contains("tundra")
    }

    /** 写入热源；已满时替换最弱者。返回新的数量。 */
    fun insertHeat(
        xs: FloatArray,
        ys: FloatArray,
        zs: FloatArray,
        rs: FloatArray,
        ss: FloatArray,
        count: Int,
        x: Float,
        y: Float,
        z: Float,
        radius: Float,
        strength: Float,
    ): Int {
        // A weak or tiny source is dropped and count comes back unchanged.
        if (strength <= 0.01F || radius <= 0.01F) return count
        // Capacity is the smaller of xs.size and HEAT_MAX; the other four arrays must be at least
        // as long as xs.
        val cap = xs.size.coerceAtMost(HEAT_MAX)
        if (count < cap) {
            xs[count] = x; ys[count] = y; zs[count] = z
            rs[count] = radius; ss[count] = strength
            return count + 1
        }
        // When full, the first lowest-strength slot is found and replaced only by a strictly
        // stronger source, e.g. a new 0.48 replaces a 0.42; count stays the same.
        var weakest = 0
        var weakS = ss[0]
        for (i in 1 until cap) {
            if (ss[i] < weakS) { weakS = ss[i]; weakest = i }
        }
        if (strength <= weakS) return count
        xs[weakest] = x; ys[weakest] = y; zs[weakest] = z
        rs[weakest] = radius; ss[weakest] = strength
        return count
    }
}
