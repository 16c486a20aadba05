/*
 * Turns block, texture and particle paths into fire kinds and decides which vanilla flame quads,
 * sprites and particles to hide. It also gives each kind and attach face a hull size, yaw and
 * flame anchor, then animates flame density and colour with a small value-noise function. Kind,
 * attach face, time and wind are packed into floats and ints for transfer and unpacked again.
 * Visible fires are ranked by view and distance, and a bounded parallel-array table keeps the best
 * ones. Nothing is stored in the object. Every `out` array belongs to the caller and is
 * overwritten.
 */
package dev.dorravo.visual

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Fire visual math with no Minecraft dependencies.
 */
object FireMath {
    /**
     * Hard cap on the fire table in insertFire, applied even when the caller's arrays are larger.
     */
    const val FIRE_MAX = 2048
    /**
     * A scan setting of 0 means follow the view distance in scanChunks. MIN and MAX are the chunk
     * clamp used there and in scanRadiusBlocks.
     */
    const val FIRE_DISTANCE_FOLLOW = 0
    const val FIRE_DISTANCE_MIN = 2
    const val FIRE_DISTANCE_MAX = 32
    const val SPARK_MAX = 48

    /** Custom fire kinds (vanilla fire blocks). */
    const val KIND_NONE = 0
    /**
     * Kind values must stay within 0..15, because packSlot and packFireAttr clamp kind into the
     * low four bits.
     */
    const val KIND_FIRE = 1
    const val KIND_SOUL = 2
    const val KIND_CAMPFIRE = 3
    const val KIND_SOUL_CAMPFIRE = 4
    const val KIND_TORCH = 5
    const val KIND_SOUL_TORCH = 6
    const val KIND_CANDLE = 7
    const val KIND_SOUL_CANDLE = 8

    /** Wall attach faces (packed into slot bits 4–7). */
    const val FACE_FLOOR = 0
    /**
     * Face values share the same four-bit limit and sit in the upper nibble of the packed slot.
     */
    const val FACE_NORTH = 1
    const val FACE_SOUTH = 2
    const val FACE_WEST = 3
    const val FACE_EAST = 4
    const val FACE_UP = 5
    /**
     * This is a kind, not a face. It continues the kind numbering after KIND_SOUL_CANDLE and is
     * tested by isTorch, isCopper, width and height.
     */
    const val KIND_COPPER_TORCH = 9

    /** Flame lean toward wind (whole-block sway). */
    const val WIND_LEAN = 2.4f

    /** Wind packed as 0–255 per axis using this max range. */
    const val WIND_PACK = 8f

    /**
     * Period in ticks at which fireTime wraps, so its result stays in [0, 1638.4) after the 0.20
     * scale.
     */
    const val TIME_WRAP = 8192.0

    /** Merge approximate positions (blocks²). */
    const val CLUSTER = 0.015f

    /** Inset of fire on wall faces. */
    const val SIDE_INSET = 0.02f
    /**
     * Used by hullAxes for fire and soul fire on a wall: a wide, thin slab.
     */
    const val SIDE_ALONG = 0.42f
    const val SIDE_DEPTH = 0.16f
    const val SIDE_Z0 = 0.08f

    /** Fire/soul block hull (floor). */
    const val HULL_Y0 = 0.04f
    /** Ceiling fire (Y axis). */
    const val CEILING_Y = 0.78f
    /**
     * A ceiling fire hull is square in X/Z (0.48) and only 0.20 tall.
     */
    const val CEILING_WIDTH = 0.48f
    const val CEILING_HEIGHT = 0.20f
    const val TORCH_WALL = 0.27f

    /**
     * Branch order matters. "torchflower" contains "torch", so it is rejected first.
     * "soul_campfire" is tested before the generic "campfire", soul torches before copper and
     * plain torches, and "candle_cake" before plain "candle". For example, "block/soul_torch"
     * gives KIND_SOUL_TORCH and "Block/Fire" gives KIND_FIRE after lowercasing.
     */
    fun kindOfPath(path: String): Int {
        val p = path.lowercase()
        return when {
            p.contains("torchflower") -> KIND_NONE
            p == "soul_campfire" || p.endsWith("/soul_campfire") -> KIND_SOUL_CAMPFIRE
            p.contains("campfire") -> KIND_CAMPFIRE
            p == "soul_fire" || p.endsWith("/soul_fire") -> KIND_SOUL
            p == "fire" || p.endsWith("/fire") -> KIND_FIRE
            p.contains("soul") && p.contains("torch") -> KIND_SOUL_TORCH
            p.contains("copper") && p.contains("torch") -> KIND_COPPER_TORCH
            p.contains("torch") -> KIND_TORCH
            p.contains("candle_cake") -> if (p.contains("soul")) KIND_SOUL_CANDLE else KIND_CANDLE
            // The second clause also catches names where "soul" and "candle" are not adjacent.
            p.contains("soul_candle") || p.contains("candle") && p.contains("soul") -> KIND_SOUL_CANDLE
            p.contains("candle") -> KIND_CANDLE
            else -> KIND_NONE
        }
    }

    /** Vanilla flipbook flame frames — hide; our translucent cones replace them. */
    fun hideFireSprite(path: String): Boolean {
        // Case-insensitive match on texture paths for the campfire flame, the two fire animation
        // frames, their soul variants and candle flames.
        val p = path.lowercase()
        return p.contains("campfire_fire") ||
            p.contains("soul_campfire_fire") ||
            p.endsWith("soul_fire_0") ||
            p.endsWith("soul_fire_1") ||
            p.endsWith("/fire_0") ||
            p.endsWith("/fire_1") ||
            p == "fire_0" ||
            p == "fire_1" ||
            p.contains("candle_flame")
    }

    /**
     * Only the plain fire and soul fire blocks are dropped whole. Campfires, torches and candles
     * keep their body, and only their flame parts are filtered.
     */
    fun hideEntireBlock(kind: Int): Boolean =
        kind == KIND_FIRE || kind == KIND_SOUL

    /**
     * The kind groups below are used by width, height, flameLocal, fireWeight and packRgb to pick
     * per-family values.
     */
    fun isCampfire(kind: Int): Boolean =
        kind == KIND_CAMPFIRE || kind == KIND_SOUL_CAMPFIRE

    fun isTorch(kind: Int): Boolean =
        kind == KIND_TORCH || kind == KIND_SOUL_TORCH || kind == KIND_COPPER_TORCH

    fun isCandle(kind: Int): Boolean =
        kind == KIND_CANDLE || kind == KIND_SOUL_CANDLE

    fun isSoul(kind: Int): Boolean =
        kind == KIND_SOUL || kind == KIND_SOUL_CAMPFIRE ||
            kind == KIND_SOUL_TORCH || kind == KIND_SOUL_CANDLE

    fun isCopper(kind: Int): Boolean =
        kind == KIND_COPPER_TORCH

    fun isCeiling(attach: Int): Boolean = attach == FACE_UP

    fun isSide(attach: Int): Boolean =
        attach == FACE_NORTH || attach == FACE_SOUTH ||
            attach == FACE_WEST || attach == FACE_EAST

    /**
     * Hull yaw in radians for a wall face: north 0, south π, west π/2, east −π/2. Floor, ceiling
     * and unknown faces get 0.
     */
    fun hullYaw(attach: Int): Float =
        when (attach) {
            FACE_NORTH -> 0f
            FACE_SOUTH -> PI.toFloat()
            FACE_WEST -> (PI / 2).toFloat()
            FACE_EAST -> (-PI / 2).toFloat()
            else -> 0f
        }

    /**
     * True for every campfire, torch and candle kind. Fire and soul fire return false.
     */
    fun skipStickFlame(kind: Int): Boolean =
        isCampfire(kind) || isTorch(kind) || isCandle(kind)

    /** Whether a campfire model quad belongs to the flame rather than the logs. */
    fun campfireFlameQuad(minY: Float, maxY: Float): Boolean {
        // A quad counts as flame if it is taller than 0.45, or if it starts above 0.20 and reaches
        // past 0.52. For example, a log spanning 0..0.44 fails both tests, while 0.25..0.60 passes
        // the second.
        val height = maxY - minY
        return height > 0.45f || (minY > 0.20f && maxY > 0.52f)
    }

    /** Torch stick cube spans floor-to-mid; flame is a short upper bit. */
    fun stickFlameQuad(minY: Float, maxY: Float): Boolean {
        // The flame is the upper, non-trivial part of the stick. A stick spanning 0..0.625 fails
        // on minY, while 0.5..0.625 (height 0.125) counts as flame.
        val height = maxY - minY
        return minY > 0.22f && height > 0.10f
    }

    /** Block-space Y span variant (floor blocks). */
    fun skipFlameQuad(kind: Int, minY: Float, maxY: Float): Boolean =
        skipFlameQuad(kind, 0f, minY, 0f, 1f, maxY, 1f)

    /**
     * Whether this vanilla block model quad is part of the in-world flame stack
     * (wisp/flame cubes) rather than the solid log/brazier/stick body.
     * Call [skipStickFlame] first to skip entire sticks/candles/campfires.
     */
    fun skipFlameQuad(
        kind: Int,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
    ): Boolean {
        // Campfires are judged on Y alone, so X and Z are ignored for them.
        if (isCampfire(kind)) return campfireFlameQuad(minY, maxY)
        if (isCandle(kind)) {
            val dx = maxX - minX
            val dy = maxY - minY
            val dz = maxZ - minZ
            // A candle wisp is thin on at least one horizontal axis. Wider wax cubes are never
            // flame.
            val slim = dx < 0.08f || dz < 0.08f
            if (!slim) return false
            // Small wisp above the wax tip, in block units.
            val wispLow = minY > 0.30f && dy < 0.16f
            // Same wisp test in 1/16 model units.
            val wispHigh = minY > 5.0f && dy < 2.5f
            // Both unit scales are accepted. A quad at minY 0.4 with height 0.1 passes in block
            // units, and minY 6 with height 2 passes in sixteenths (5/16 is 0.3125 blocks).
            return wispLow || wispHigh
        }
        // Every other kind, including torches and plain fire, keeps all its quads here.
        return false
    }

    /** Whether a vanilla particle path is a flame particle. */
    fun hideVanillaFlameParticle(path: String): Boolean =
        ParticleWindMath.kindOfPath(path) == ParticleWindKind.FLAME

    /** Opposite wall face. */
    fun oppositeFace(face: Int): Int =
        when (face) {
            // Floor, ceiling and unknown faces map to FACE_FLOOR.
            FACE_NORTH -> FACE_SOUTH
            FACE_SOUTH -> FACE_NORTH
            FACE_WEST -> FACE_EAST
            FACE_EAST -> FACE_WEST
            else -> FACE_FLOOR
        }

    /**
     * Case-insensitive. "up", "down" and any other string fall back to FACE_FLOOR.
     */
    fun facingIndex(facing: String): Int =
        when (facing.lowercase()) {
            "north" -> FACE_NORTH
            "south" -> FACE_SOUTH
            "west" -> FACE_WEST
            "east" -> FACE_EAST
            else -> FACE_FLOOR
        }

    /**
     * The candle count is clamped to 1..4, so 0 gives one flame and 7 gives four. Non-candle kinds
     * always have one flame.
     */
    fun flameCount(kind: Int, candles: Int): Int =
        when {
            // One flame per candle.
            isCandle(kind) -> candles.coerceIn(1, 4)
            else -> 1
        }

    /**
     * Flame widths in blocks. Fire, soul fire and KIND_NONE share the 0.42 fallback.
     */
    fun width(kind: Int): Float =
        when (kind) {
            KIND_TORCH, KIND_SOUL_TORCH, KIND_COPPER_TORCH -> 0.16f
            KIND_CAMPFIRE, KIND_SOUL_CAMPFIRE -> 0.50f
            KIND_CANDLE, KIND_SOUL_CANDLE -> 0.055f
            else -> 0.42f
        }

    /**
     * Flame heights in blocks. The fallback 1.35 for fire makes it taller than a block.
     */
    fun height(kind: Int): Float =
        when (kind) {
            KIND_TORCH, KIND_SOUL_TORCH, KIND_COPPER_TORCH -> 0.40f
            KIND_CAMPFIRE, KIND_SOUL_CAMPFIRE -> 1.00f
            KIND_CANDLE, KIND_SOUL_CANDLE -> 0.26f
            else -> 1.35f
        }

    /** Fills [out] with the hull's along / height / depth extents. */
    fun hullAxes(kind: Int, attach: Int, out: FloatArray) {
        // `out` needs at least three slots: [along, height, depth]. Torches, candles and campfires
        // always take the square-footprint branch at the end, whatever the attach face.
        if ((kind == KIND_FIRE || kind == KIND_SOUL) && isSide(attach)) {
            out[0] = SIDE_ALONG
            out[1] = height(kind)
            out[2] = SIDE_DEPTH
            return
        }
        if ((kind == KIND_FIRE || kind == KIND_SOUL) && isCeiling(attach)) {
            out[0] = CEILING_WIDTH
            out[1] = CEILING_HEIGHT
            out[2] = CEILING_WIDTH
            return
        }
        val w = width(kind)
        val h = height(kind)
        out[0] = w
        out[1] = h
        out[2] = w
    }

    /**
     * Kind goes in the low nibble and attach in the next nibble. For example, kind 2 with attach 3
     * gives 2 + 48 = 50.0. Values below 256 are exact as Float, and the unpack functions reverse
     * this once the value is converted back to an Int.
     */
    fun packSlot(kind: Int, attach: Int): Float =
        (kind.coerceIn(0, 15) + attach.coerceIn(0, 15) * 16).toFloat()

    fun unpackSlotKind(slot: Int): Int = slot and 0xf
    fun unpackSlotAttach(slot: Int): Int = (slot ushr 4) and 0xf

    /** Attach faces for floor/fire placement. */
    fun fireAttaches(
        north: Boolean,
        east: Boolean,
        south: Boolean,
        west: Boolean,
        up: Boolean,
        out: IntArray,
    ): Int {
        // With no neighbour flags the fire sits on the floor and the count is 1. Otherwise the
        // faces are written in N, S, W, E, Up order, which differs from the parameter order, so
        // `out` needs five slots. For example, east and up give [EAST, UP] and return 2.
        if (!north && !east && !south && !west && !up) {
            out[0] = FACE_FLOOR
            return 1
        }
        var n = 0
        if (north) out[n++] = FACE_NORTH
        if (south) out[n++] = FACE_SOUTH
        if (west) out[n++] = FACE_WEST
        if (east) out[n++] = FACE_EAST
        if (up) out[n++] = FACE_UP
        return n
    }

    /**
     * Overload for floor-attached flames.
     */
    fun flameLocal(kind: Int, index: Int, candles: Int, facing: Int, out: FloatArray) =
        flameLocal(kind, index, candles, facing, FACE_FLOOR, out)

    /**
     * Writes the flame anchor as block-local x, y, z, starting from the centre (0.5, 0.5) in X/Z.
     * Fire kinds use `attach`, while torches use `facing`.
     */
    fun flameLocal(kind: Int, index: Int, candles: Int, facing: Int, attach: Int, out: FloatArray) {
        out[0] = 0.5f
        out[2] = 0.5f
        when (kind) {
            KIND_FIRE, KIND_SOUL -> when (attach) {
                // A wall fire sits 0.02 in from the face it clings to, at y 0. A ceiling fire sits
                // at 0.78, the same value as CEILING_Y.
                FACE_NORTH -> {
                    out[2] = 0.02f
                    out[1] = 0f
                }
                FACE_SOUTH -> {
                    out[2] = 0.98f
                    out[1] = 0f
                }
                FACE_WEST -> {
                    out[0] = 0.02f
                    out[1] = 0f
                }
                FACE_EAST -> {
                    out[0] = 0.98f
                    out[1] = 0f
                }
                FACE_UP -> out[1] = 0.78f
                else -> out[1] = 0f
            }
            else -> {
                out[1] = when {
                    isCampfire(kind) -> 0.30f
                    // The wall-torch test must come before the plain torch test, or wall torches
                    // would get the floor height 0.50.
                    isTorch(kind) && facing != FACE_FLOOR -> 0.68f
                    isTorch(kind) -> 0.50f
                    else -> 0.03f
                }
                if (isTorch(kind)) {
                    when (facing) {
                        // Wall torches move 0.27 off centre along the facing axis, giving 0.77 or
                        // about 0.23.
                        FACE_NORTH -> out[2] = 0.77f
                        FACE_SOUTH -> out[2] = 0.22999999f
                        FACE_WEST -> out[0] = 0.77f
                        FACE_EAST -> out[0] = 0.22999999f
                        else -> Unit
                    }
                }
                if (isCandle(kind)) {
                    // For candles, candlePose overwrites all three coordinates.
                    candlePose(index, candles.coerceIn(1, 4), out)
                }
            }
        }
    }

    /** Vanilla candle offsets (1/2/3/4 lit), local model space. */
    private fun candlePose(index: Int, candles: Int, out: FloatArray) {
        // The index is clamped into the candle count. A count of 4 or more takes the last branch.
        // Positions are in sixteenths; for example, two candles at index 0 give (6, 5, 8)/16 =
        // (0.375, 0.3125, 0.5).
        val i = index.coerceIn(0, candles - 1)
        when (candles) {
            1 -> {
                out[0] = 0.5f
                out[1] = 6.0f / 16f
                out[2] = 0.5f
            }
            2 -> when (i) {
                0 -> {
                    out[0] = 6.0f / 16f
                    out[1] = 5.0f / 16f
                    out[2] = 0.5f
                }
                else -> {
                    out[0] = 10.0f / 16f
                    out[1] = 6.0f / 16f
                    out[2] = 7.0f / 16f
                }
            }
            3 -> when (i) {
                0 -> {
                    out[0] = 0.5f
                    out[1] = 3.0f / 16f
                    out[2] = 10.0f / 16f
                }
                1 -> {
                    out[0] = 6.0f / 16f
                    out[1] = 5.0f / 16f
                    out[2] = 0.5f
                }
                else -> {
                    out[0] = 9.0f / 16f
                    out[1] = 6.0f / 16f
                    out[2] = 7.0f / 16f
                }
            }
            else -> when (i) {
                0 -> {
                    out[0] = 7.0f / 16f
                    out[1] = 3.0f / 16f
                    out[2] = 9.0f / 16f
                }
                1 -> {
                    out[0] = 10.0f / 16f
                    out[1] = 5.0f / 16f
                    out[2] = 9.0f / 16f
                }
                2 -> {
                    out[0] = 6.0f / 16f
                    out[1] = 5.0f / 16f
                    out[2] = 6.0f / 16f
                }
                else -> {
                    out[0] = 9.0f / 16f
                    out[1] = 6.0f / 16f
                    out[2] = 6.0f / 16f
                }
            }
        }
    }

    /**
     * Adds the partial tick, wraps into [0, 8192) even for negative input, then scales by 0.2 per
     * tick. For example, tick 10000 with partial 0.5 gives 10000.5 mod 8192 = 1808.5, and returns
     * 361.7.
     */
    fun fireTime(gameTime: Long, partial: Float): Float {
        var t = gameTime.toDouble() + partial
        t %= TIME_WRAP
        if (t < 0) t += TIME_WRAP
        return (t * 0.20).toFloat()
    }

    /**
     * Priority multiplier in fireScore: small flames 4.5, campfires 2.2, fire 1.0.
     */
    fun fireWeight(kind: Int): Float =
        when {
            isTorch(kind) || isCandle(kind) -> 4.5f
            isCampfire(kind) -> 2.2f
            else -> 1.0f
        }

    /**
     * The lean grows with the square of height, so the base stays put and the tip leans most.
     * Strength is clamped to 1.4, which caps the lean at 1 × 1.4 × 2.4 = 3.36.
     */
    fun windLean(ny: Float, strength: Float): Float {
        val w = ny.coerceIn(0f, 1f)
        return w * w * strength.coerceIn(0f, 1.4f) * WIND_LEAN
    }

    /** View-weighted priority (higher = keep). Torches beat distant campfires. */
    fun fireScore(
        dx: Float,
        dy: Float,
        dz: Float,
        lookX: Float,
        lookY: Float,
        lookZ: Float,
        strength: Float,
        kind: Int = KIND_NONE,
    ): Float {
        // Distance is floored at 0.3 to keep the falloff finite. With a unit look vector, facing
        // is the cosine to the fire and los lies in 0.55..2.35. For example, a torch 4 blocks
        // ahead at strength 1 gives 4.5 × 2.35 × 18/4.2 ≈ 45.3. A campfire 16 blocks behind gives
        // 2.2 × 0.55 × 18/6.2 ≈ 3.5.
        val dist = sqrt(dx * dx + dy * dy + dz * dz).coerceAtLeast(0.3f)
        val facing = (dx * lookX + dy * lookY + dz * lookZ) / dist
        val los = (1.35f + facing).coerceAtLeast(0.55f)
        return strength * fireWeight(kind) * los * (18f / (sqrt(dist) + 2.2f))
    }

    /** Scan radius in chunks (0 setting → view distance), clamped to 2..32. */
    fun scanChunks(setting: Int, viewChunks: Int): Int =
        if (setting == FIRE_DISTANCE_FOLLOW) {
            // A setting of 0 follows the view distance. For example, view 40 gives 32 chunks and
            // setting 1 gives 2.
            viewChunks.coerceIn(FIRE_DISTANCE_MIN, FIRE_DISTANCE_MAX)
        } else {
            setting.coerceIn(FIRE_DISTANCE_MIN, FIRE_DISTANCE_MAX)
        }

    /**
     * Re-clamps, then converts chunks to blocks; for example, 8 chunks give 128 blocks.
     */
    fun scanRadiusBlocks(chunks: Int): Int =
        chunks.coerceIn(FIRE_DISTANCE_MIN, FIRE_DISTANCE_MAX) * 16

    /**
     * True when the two origins differ by at most one block on every axis.
     */
    fun sameFireScanOrigin(ax: Int, ay: Int, az: Int, bx: Int, by: Int, bz: Int): Boolean =
        abs(ax - bx) <= 1 &&
            abs(ay - by) <= 1 &&
            abs(az - bz) <= 1

    /**
     * `shr 4` is floor division by 16, so x −1 and x 0 land in different chunks.
     */
    fun sameFireScanChunk(ax: Int, az: Int, bx: Int, bz: Int): Boolean =
        (ax shr 4) == (bx shr 4) && (az shr 4) == (bz shr 4)

    /** Taper factor 0..1 at local (px, py) in [-1,1]² cone. */
    fun flameOccupancy(px: Float, py: Float, time: Float, phase: Float = 0f): Float {
        // Only the upper half of the cone is used, since py is clamped to 0..1. The half-width
        // narrows from 0.95 at the base to 0.13 at the top, floored at 0.12. Horizontal falloff is
        // squared. At px 0, py 0 the result is 0.78..1. At px 0.5, py 1 it is 0 because 0.5
        // exceeds 0.13.
        val ny = py.coerceIn(0f, 1f)
        val half = (0.95f - ny * ny * 0.82f).coerceAtLeast(0.12f)
        val nx = abs(px) / half
        val edge = (1f - nx).coerceAtLeast(0f)
        val shape = edge * edge
        val t = time + phase
        // Subtracting time from the y input makes noise features climb as time grows. The two
        // octaves blend into a flicker between 0.78 and 1.0, because noise stays within 0..1.
        val n1 = noise(px * 2.8f + phase, ny * 3.1f - t, phase * 0.37f)
        val n2 = noise(px * 5.6f, ny * 5.2f - t * 1.13f, 2.2f + phase)
        val flick = 0.78f + 0.22f * (n1 * 0.65f + n2 * 0.35f)
        val hot = (1f - ny * 0.18f)
        return (shape * flick * hot).coerceIn(0f, 1f)
    }

    /** Density at a local point in a unit flame cell (0..1), leaning with the wind. */
    fun sampleDensity(lx: Float, ly: Float, lz: Float, time: Float, windX: Float, windZ: Float, phase: Float = 0f): Float {
        // Wind shifts the sample sideways by windX × lean, and both axes add to the lean strength.
        // The result is scaled to a 0.36 half-span and clamped to ±1.6. For example, lx 0.18 at ly
        // 0.5 with no wind gives px 0.5.
        val ny = ly.coerceIn(0f, 1f)
        val lean = windLean(ny, sqrt(windX * windX + windZ * windZ))
        val span = 0.36f
        val px = ((lx - windX * lean) / span).coerceIn(-1.6f, 1.6f)
        return flameOccupancy(px, ny, time, phase)
    }

    /**
     * Heat fades with height. Soul flames run cyan to pale blue, others orange to yellow, and
     * alpha stays within 0.22..0.96. The value is packed as ARGB. For example, dens 1 at ny 0
     * gives A 244, R 255, G 244, B 56, and the Int is negative because the alpha bit is set.
     */
    fun packRgb(kind: Int, ny: Float, dens: Float): Int {
        val heat = (dens * (1.15f - ny * 0.62f)).coerceIn(0f, 1f)
        val soul = isSoul(kind)
        val r: Float
        val g: Float
        val b: Float
        if (soul) {
            r = 0.18f + heat * 0.62f
            g = 0.72f + heat * 0.26f
            b = 1f
        } else {
            r = 1f
            g = 0.28f + heat * 0.68f
            b = 0.04f + 0.18f * heat * heat
        }
        val a = (0.38f + dens * 0.58f * (1f - ny * 0.32f)).coerceIn(0.22f, 0.96f)
        val ai = (a * 255f).toInt()
        val ri = (r * 255f).toInt()
        val gi = (g * 255f).toInt()
        val bi = (b * 255f).toInt()
        return (ai shl 24) or (ri shl 16) or (gi shl 8) or bi
    }

    /** Wind expands hull thickness on wall flames. */
    fun hullPad(windX: Float, windZ: Float): Float {
        // Returns a factor from 1 with no wind up to 2.19 at clamped wind 1.4.
        val w = sqrt(windX * windX + windZ * windZ).coerceIn(0f, 1.4f)
        return 1f + w * 0.85f
    }

    /** Camera in flame local space. */
    fun hullLocalCam(
        posX: Float,
        posY: Float,
        posZ: Float,
        localX: Float,
        localY: Float,
        localZ: Float,
        along: Float,
        height: Float,
        depth: Float,
        yaw: Float,
        out: FloatArray,
    ) {
        // Extents are floored to avoid division by zero. The local point is scaled by the extents
        // and rotated by yaw. The offset from pos to that point is then rotated back and divided
        // by the extents, giving hull units.
        val ax = along.coerceAtLeast(0.0001f)
        val ay = height.coerceAtLeast(0.0001f)
        val ad = depth.coerceAtLeast(0.0001f)
        // Scale local coords by hull size, then yaw, then translate.
        val rx = localX * ax
        val ry = localY * ay
        val rz = localZ * ad
        val c = cos(yaw)
        val s = sin(yaw)
        val wx = c * rx + s * rz
        val wz = -s * rx + c * rz
        val dx = posX - wx
        val dy = posY - ry
        val dz = posZ - wz
        out[0] = (c * -dx - s * -dz) / ax
        out[1] = -dy / ay
        out[2] = (s * -dx + c * -dz) / ad
    }

    /** Eye (camera) position in hull local space, scaled by the hull extents. */
    fun eyeInHullLocal(
        eyeX: Float,
        eyeY: Float,
        eyeZ: Float,
        fireX: Float,
        fireY: Float,
        fireZ: Float,
        along: Float,
        height: Float,
        depth: Float,
        yaw: Float,
        out: FloatArray,
    ) {
        // Uses the same inverse-yaw rotation as hullLocalCam, but on eye minus fire. For example,
        // at yaw 0 with along 0.42, an eye 0.84 blocks east gives out[0] = 2.
        val dx = eyeX - fireX
        val dy = eyeY - fireY
        val dz = eyeZ - fireZ
        val c = cos(yaw)
        val s = sin(yaw)
        out[0] = (c * dx - s * dz) / along.coerceAtLeast(0.0001f)
        out[1] = dy / height.coerceAtLeast(0.0001f)
        out[2] = (s * dx + c * dz) / depth.coerceAtLeast(0.0001f)
    }

    /** Camera-right on the XZ plane (Y-up billboards). */
    fun billboardRight(localCamX: Float, localCamZ: Float, out: FloatArray) {
        // Perpendicular to the camera direction on the XZ plane. A camera at (1, 0) gives (0, −1).
        // Directly above or below, with length near 0, the right vector falls back to (1, 0).
        val len = sqrt(localCamX * localCamX + localCamZ * localCamZ)
        if (len < 0.0001f) {
            out[0] = 1f
            out[1] = 0f
            return
        }
        out[0] = localCamZ / len
        out[1] = -localCamX / len
    }

    /** Pack kind, attach, time and wind into one int. */
    fun packFireAttr(kind: Int, time: Float, windX: Float, windZ: Float, attach: Int = FACE_FLOOR): Int {
        // The top byte matches packSlot. Time is kept in sixteenths modulo 256, with floorMod
        // handling negative time, so the unpacked time repeats every 16 units. Wind maps −8..8
        // onto 0..255. For example, windX 4 gives 191, which unpacks to about 3.98.
        val a = kind.coerceIn(0, 15) + attach.coerceIn(0, 15) * 16
        val r = Math.floorMod((time * 16f).toInt(), 256)
        val g = (((windX / 16f) + 0.5f).coerceIn(0f, 1f) * 255f).toInt().coerceIn(0, 255)
        val b = (((windZ / 16f) + 0.5f).coerceIn(0f, 1f) * 255f).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Kind is the low nibble of the top byte. `ushr` avoids sign extension when the top bit is
     * set.
     */
    fun unpackFireKind(attr: Int): Int = (attr ushr 24) and 0xf

    /**
     * Attach is the high nibble of the top byte.
     */
    fun unpackFireAttach(attr: Int): Int {
        val a = (attr ushr 24) and 0xff
        return a ushr 4
    }

    fun unpackFireTime(attr: Int): Float =
        ((attr ushr 16) and 0xff) / 16f

    /**
     * Inverse of the wind encoding, using WIND_PACK × 2 = 16 as the full range.
     */
    fun unpackFireWindX(attr: Int): Float =
        (((attr ushr 8) and 0xff) / 255f - 0.5f) * WIND_PACK * 2f

    fun unpackFireWindZ(attr: Int): Float =
        ((attr and 0xff) / 255f - 0.5f) * WIND_PACK * 2f

    /**
     * Value noise in 0..1: hashes the eight lattice corners around the point and blends them with
     * smoothstep weights 3f² − 2f³ along each axis in turn. Flooring keeps negative inputs on the
     * correct cell.
     */
    private fun noise(x: Float, y: Float, z: Float): Float {
        val ix = kotlin.math.floor(x).toInt()
        val iy = kotlin.math.floor(y).toInt()
        val iz = kotlin.math.floor(z).toInt()
        val fx = x - ix
        val fy = y - iy
        val fz = z - iz
        val u = fx * fx * (3f - 2f * fx)
        val v = fy * fy * (3f - 2f * fy)
        val w = fz * fz * (3f - 2f * fz)
        fun hash(x: Int, y: Int, z: Int): Float {
            // Int multiplication wraps on overflow. The final step keeps bits 8..31 and divides by
            // 2²⁴ − 1, so each corner value lies in 0..1.
            var h = x * 374761393 + y * 668265263 + z * 1274126177
            h = (h xor (h ushr 13)) * 1274126177
            return (((h ushr 8) and 0xffffff) / 16777215f)
        }
        val n000 = hash(ix, iy, iz)
        val n100 = hash(ix + 1, iy, iz)
        val n010 = hash(ix, iy + 1, iz)
        val n110 = hash(ix + 1, iy + 1, iz)
        val n001 = hash(ix, iy, iz + 1)
        val n101 = hash(ix + 1, iy, iz + 1)
        val n011 = hash(ix, iy + 1, iz + 1)
        val n111 = hash(ix + 1, iy + 1, iz + 1)
        val x00 = n000 + (n100 - n000) * u
        val x10 = n010 + (n110 - n010) * u
        val x01 = n001 + (n101 - n001) * u
        val x11 = n011 + (n111 - n011) * u
        val y0 = x00 + (x10 - x00) * v
        val y1 = x01 + (x11 - x01) * v
        return y0 + (y1 - y0) * w
    }

    /**
     * Insert a world flame into bounded arrays, merging near duplicates and
     * evicting the lowest rank when full. Returns the new count.
     */
    fun insertFire(
        xs: FloatArray,
        ys: FloatArray,
        zs: FloatArray,
        ks: FloatArray,
        ranks: FloatArray,
        count: Int,
        x: Float,
        y: Float,
        z: Float,
        kind: Float,
        score: Float,
    ): Int {
        // Kind arrives as a float, so anything below 0.5 is KIND_NONE. Such entries and near-zero
        // scores leave the count unchanged.
        if (kind < 0.5f || score <= 0.001f) return count
        // Every parallel array must be at least as long as xs, and the table never grows past
        // FIRE_MAX.
        val cap = minOf(xs.size, FIRE_MAX)
        val n = minOf(count, cap)
        for (i in 0 until n) {
            val dx = xs[i] - x
            val dz = zs[i] - z
            // A fire within about 0.122 blocks horizontally (0.015 squared) and 0.45 vertically is
            // treated as the same one. Only a higher score replaces it, and the count never grows.
            if (dx * dx + dz * dz < CLUSTER && abs(ys[i] - y) < 0.45f) {
                if (score > ranks[i]) {
                    xs[i] = x; ys[i] = y; zs[i] = z; ks[i] = kind; ranks[i] = score
                }
                return count
            }
        }
        // Free slot: append and grow the count.
        if (count < cap) {
            xs[count] = x; ys[count] = y; zs[count] = z; ks[count] = kind; ranks[count] = score
            return count + 1
        }
        // Table full: evict the lowest rank only if this fire outranks it.
        var minIdx = 0
        // Full table: find the first entry with the lowest rank.
        var minRank = ranks[0]
        for (i in 1 until cap) {
            if (ranks[i] < minRank) {
                minRank = ranks[i]
                minIdx = i
            }
        }
        // Replacement needs a strictly higher score, so equal scores keep the existing fire. The
        // count stays at the cap.
        if (score > minRank) {
            xs[minIdx] = x
            ys[minIdx] = y
            zs[minIdx] = z
            ks[minIdx] = kind
            ranks[minIdx] = score
        }
        return count
    }
}
