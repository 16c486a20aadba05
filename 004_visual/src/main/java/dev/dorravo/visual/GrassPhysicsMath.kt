package dev.dorravo.visual

import java.util.Arrays
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt
import unnamed.BlastImpulse
import unnamed.HangingVineMath

object GrassPhysicsMath {
    const val GRASS_BIT = 8
    const val LEAVES_BIT = 16
    const val HANGING_BIT = 24
    const val UPPER_BIT = 32
    const val CRUSH_BIT = 64
    const val PAD_BIT = 128
    const val GPU_CRUSH_MAX = 8
    const val GPU_BLAST_MAX = 4

    const val CRUSH_RADIUS = 2.05f
    /** Maximum entity lean angle. */
    const val MAX_LEAN = 0.52f

    const val PART_PUSH = 0.45f
    const val STEM_FACE = 0.05f
    /** Horizontal sway amplitude for grass in [windOffset]. */
    const val WIND_GRASS = 0.14f
    /** Wind angle caps for single-block and tall/upper plants. */
    const val WIND_ANGLE_SHORT = 0.14f
    const val WIND_ANGLE_TALL = 0.28f
    const val WIND_LEAVES = 0.1f
    /** Block-local height above which [windHeight] snaps to the block top. */
    const val WIND_TOP_SNAP = 0.92f
    const val WIND_MESH_MIN = 0.02f

    const val GPU_WIND_SHEAR = 0.18f
    const val GPU_WIND_ANGLE = 0.58f
    const val GPU_WIND_ANGLE_MAX = 0.22f
    const val GPU_CRUSH_ANGLE = 0.36f
    const val GPU_CRUSH_ANGLE_MAX = 0.7f
    /** Horizontal clearance a crushed stem leans to reach in [crushColumnLean]. */
    const val CRUSH_CLEAR = 0.46f
    /** Radius of the stem disc inside which [crushAway] blends toward the stem bias. */
    const val STEM_INSIDE = 0.18f
    const val CRUSH_BODY = 0.9f
    /** Vertical window around an entity in which plants are crushed. */
    const val CRUSH_Y_BELOW = 0.6f
    const val CRUSH_Y_ABOVE = 2.6f
    /** Maximum blast lean angle. */
    const val BLAST_LEAN = 0.85f
    /** Lily / frogspawn pad tilt. */
    const val PAD_LEAN = 0.28f
    const val PAD_DIP = 0.11f
    /** Push and dip scale for [leavesDeform]. */
    const val LEAVES_PUSH = 0.16f
    const val LEAVES_DIP = 0.04f
    const val LEAVES_Y_SCALE = 0.28f

    const val GPU_CRUSH_RANGE = 40f
    const val GPU_WIND_RANGE = 320f
    /**
     * Squared so they can be compared with squared distances directly.
     */
    const val GPU_CRUSH_RANGE2 = GPU_CRUSH_RANGE * GPU_CRUSH_RANGE
    const val GPU_WIND_RANGE2 = GPU_WIND_RANGE * GPU_WIND_RANGE
    const val GPU_CAM_EPS2 = 1e-4f

    /** Wind phase advance per tick. */
    const val GPU_WIND_PHASE_PER_TICK = 0.09

    /** Quantization steps per unit for root markers. */
    private const val POSITION_SCALE = 32768f
    private const val POSITION_OFFSET = 8f
    private const val ROOT_MARKER_MASK = 15
    /** Mask covering every bit of a stack marker. */
    const val Y_MARKER_MASK = 127

    /** Wind phase for the GPU pass, wrapped to [0, 2π). */
    fun gpuWindPhase(gameTime: Long, partial: Float): Float {
        val tau = 2 * PI
        // Double math keeps precision for large tick counts. Kotlin's % keeps the sign of the
        // dividend, so a negative time yields a negative remainder, which the next line shifts
        // into [0, 2π).
        var w = ((gameTime.toDouble() + partial) * GPU_WIND_PHASE_PER_TICK) % tau
        if (w < 0) w += tau
        return w.toFloat()
    }

    /** Prefers the bound program id, else the queried one. */
    fun pickGlProgram(bound: Int, queried: Int): Int =
        if (bound > 0) bound else queried

    /** Cache is fresh only within the same tick. */
    fun shaderPackCacheFresh(cachedTick: Long, now: Long): Boolean = cachedTick == now

    fun entityLeanWeight(dist: Float, radius: Float): Float {
        // The radius is floored at 1.2 so small entities still bend nearby plants. Example: dist
        // 0.3 with radius 1 gives 1 - 0.3/1.2 = 0.75.
        val r = radius.coerceAtLeast(1.2f)
        if (dist >= r || dist < 0f) return 0f
        return 1f - dist / r
    }

    fun kindOfPath(path: String): FoliageKind {
        val id = path.lowercase()
        // Order matters here. Leaves are matched before the generic _block exclusion so that
        // _wart_block counts as leaves. Hanging vines are checked before twisting ones.
        if (waterFoliagePath(id)) return FoliageKind.NONE
        if (id == "grass_block" || id.endsWith("_grass_block") || id.contains("moss_block")
            || isGroundSheetPath(id)
        ) return FoliageKind.NONE
        if (id.endsWith("_leaves") || id == "leaves" || id.endsWith("_wart_block")
            || id == "azalea" || id == "flowering_azalea"
        ) return FoliageKind.LEAVES
        if (id.contains("potted") || id == "flower_pot" || id == "chorus_flower" || id.endsWith("_block")
            || id.contains("carpet")
        ) return FoliageKind.NONE
        if (HangingVineMath.isHangingVinePath(id)) return FoliageKind.HANGING
        if (HangingVineMath.isTwistingPath(id)) return FoliageKind.NONE
        return when {
            id == "short_grass" || id == "tall_grass"
                || id == "fern" || id == "large_fern"
                || id == "bush" || id == "firefly_bush"
                || id == "dry_grass" || id == "short_dry_grass" || id == "tall_dry_grass"
                || id == "nether_sprouts"
                || (id.endsWith("_roots") && !id.contains("rooted") && !id.contains("mangrove"))
                || id == "hanging_roots"
                || id == "sugar_cane" || id == "bamboo"
                || id == "bamboo_sapling" || id.contains("dripleaf")
                || id.endsWith("_sapling") || id == "mangrove_propagule"
                || isCropPath(id) || id == "sweet_berry_bush"
                || id.contains("flower") || id.endsWith("_tulip")
                || id == "dandelion" || id == "golden_dandelion" || id == "poppy"
                || id == "allium" || id == "azure_bluet" || id == "blue_orchid"
                || id == "oxeye_daisy" || id == "cornflower" || id == "lily_of_the_valley"
                || id == "wither_rose" || id == "torchflower"
                || id == "pink_petals" || id == "wildflowers"
                || id == "sunflower" || id == "lilac" || id == "rose_bush"
                || id == "peony" || id == "pitcher_plant"
                || isPadPath(id)
                || id == "dead_bush" || id == "brown_mushroom" || id == "red_mushroom"
                || (id.contains("fungus") && !id.contains("block"))
                || id == "closed_eyeblossom" || id == "open_eyeblossom"
                || id == "spore_blossom"
            -> FoliageKind.GRASS
            else -> FoliageKind.NONE
        }
    }

    /** Blocks that sway as one bent stack instead of independent side plants. */
    fun stackSwayPath(path: String): Boolean {
        // Strips any namespace and directory prefix before matching.
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id == "sugar_cane" || id == "bamboo" || dripleafStemPath(id)
    }

    fun waterFoliagePath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id == "kelp" || id == "kelp_plant" || id.contains("seagrass")
    }

    /**
     * Wind height for column-root swaying stacks.
     */
    fun stackWindHeight(localY: Float, rootY: Float, upperLift: Float): Float {
        val withinBlock = localY - rootY
        // Lift is added so an upper segment continues the height of the segment below it.
        if (withinBlock >= 0f) return withinBlock + upperLift
        // Below the root: fall back to the height within the block.
        return (localY - floor(localY) + upperLift)
    }

    /** Near root a vertex follows underlying blocks; higher segments decouple and lean. */
    fun stackAttach(heightFromHinge: Float, span: Float): Float {
        // The span floor avoids division by zero. Example: halfway up a stem gives t 0.5 and
        // attach 0.5.
        val t = (heightFromHinge / span.coerceAtLeast(0.001f)).coerceIn(0f, 1f)
        // Smoothstep: embedded at hinge, full lean at the top.
        return t * t * (3f - 2f * t)
    }

    fun stackWindMul(heightFromHinge: Float, span: Float): Float {
        // Taller stacks sway further. Example: height 2 in a span of 4 gives 0.5 × 4 = 2.
        val s = span.coerceAtLeast(1f)
        return stackAttach(heightFromHinge, s) * s
    }

    /** Square-root response curve for GPU wind strength, capped at 1. */
    fun gpuUploadStrength(strength: Float): Float =
        if (strength <= 0.001f) 0f else sqrt(strength).coerceAtMost(1f)

    /** Quadratic attach curve for GPU shear. */
    fun gpuWindAttach(heightFromHinge: Float, span: Float): Float {
        val t = (heightFromHinge / span.coerceAtLeast(0.001f)).coerceIn(0f, 1f)
        return t * t
    }

    /** Whole-stem shear amount for GPU wind. */
    fun gpuWindShear(strength: Float, wave: Float, attach: Float): Float =
        wave * gpuUploadStrength(strength) * GPU_WIND_SHEAR * attach.coerceIn(0f, 1f)

    /** Clamped GPU wind lean angle. */
    fun gpuWindAngle(strength: Float, wave: Float): Float =
        (wave * gpuUploadStrength(strength) * GPU_WIND_ANGLE).coerceIn(-GPU_WIND_ANGLE_MAX, GPU_WIND_ANGLE_MAX)

    /** Crush lean angle from clamped magnitude. */
    fun gpuCrushAngle(mag: Float): Float =
        mag.coerceIn(0f, 1f) * GPU_CRUSH_ANGLE

    /** Y span test for crush vs mesh/entity round-off. */
    fun crushOverlapsY(entityY: Float, plantY: Float): Boolean =
        plantY >= entityY - CRUSH_Y_BELOW && plantY <= entityY + CRUSH_Y_ABOVE

    /**
     * Vertical overlap test between an entity and a plant column from its hinge to its top.
     */
    fun crushOverlapsColumn(
        entityY: Float,
        hingeY: Float,
        span: Float,
    ): Boolean {
        // Span is floored at 1 so a column is at least one block tall.
        val bodyTop = hingeY + span.coerceAtLeast(1f)
        // The plant column overlaps an entity whose Y lies from 2.2 below the hinge to 0.35 above
        // the column top.
        return entityY + 2.2f >= hingeY && entityY - 0.35f <= bodyTop
    }

    /** 0 at root, 1 at tip. */
    fun crushAttach(heightFromHinge: Float, span: Float): Float =
        (heightFromHinge / span.coerceAtLeast(0.001f)).coerceIn(0f, 1f)

    /** Stable free-space axis when an entity center lands on the stem. */
    fun stemBias(x: Float, z: Float, out: FloatArray) {
        // Deterministic pseudo-random value from the stem position, so the same stem always picks
        // the same fallback direction across frames.
        val h = sin(x * 12.9898f + z * 78.233f) * 43758.5453f
        val fract = h - floor(h)
        val a = fract * (2f * PI.toFloat())
        // The result is always a unit vector because it is built from the sine and cosine of one
        // angle.
        out[0] = sin(a)
        out[1] = cos(a)
    }

    /**
     * Sub-block free space — smooth horizontal lean away from entity center.
     * Inside the stem disc, blends toward a per-stem bias direction.
     */
    fun crushAway(dx: Float, dz: Float, stemX: Float, stemZ: Float, out: FloatArray) {
        val lenSq = dx * dx + dz * dz
        val dist = sqrt(lenSq)
        // Outside the stem disc, the result is the plain unit direction away from the entity.
        if (dist >= STEM_INSIDE) {
            val inv = 1f / dist
            out[0] = dx * inv
            out[1] = dz * inv
            return
        }
        stemBias(stemX, stemZ, out)
        // At the exact center the away direction is undefined, so the bias alone is kept and no
        // division by zero occurs.
        if (dist <= 0.0001f) return
        val u = dist / STEM_INSIDE
        val inv = 1f / dist
        // u runs from 0 at the center to 1 at the disc edge. At u = 1 this equals the away
        // direction, so the result stays continuous across the STEM_INSIDE boundary.
        val lx = out[0] + (dx * inv - out[0]) * u
        val lz = out[1] + (dz * inv - out[1]) * u
        // The blend of two nearly opposite unit vectors can be almost zero length, so the divisor
        // is floored before renormalising.
        val len = sqrt(lx * lx + lz * lz).coerceAtLeast(0.0001f)
        out[0] = lx / len
        out[1] = lz / len
    }

    /**
     * Column lean for foliage and escape clearance:
     * 1) the crush magnitude scales the base angle;
     * 2) within [CRUSH_CLEAR] the stem leans at least far enough to clear the body.
     */
    fun crushColumnLean(mag: Float, dist: Float, span: Float, bodyHeight: Float): Float {
        val base = mag.coerceIn(0f, 1f) * GPU_CRUSH_ANGLE
        // Clearance still needed to get the stem out from under the body, and 0 once the entity is
        // CRUSH_CLEAR or farther away.
        val need = (CRUSH_CLEAR - dist.coerceAtLeast(0f)).coerceAtLeast(0f)
        if (need <= 0.0001f) return base.coerceAtMost(GPU_CRUSH_ANGLE_MAX)
        val s = span.coerceAtLeast(1f)
        val h = bodyHeight.coerceIn(0.4f, s)
        // Lean angle that moves a point at height h sideways by need. Example: mag 0.5 gives base
        // 0.18. With dist 0.2 and h 1, need is 0.26, atan gives about 0.254, and that larger value
        // is used.
        val extra = atan(need / h)
        return maxOf(base, extra).coerceAtMost(GPU_CRUSH_ANGLE_MAX)
    }

    /** Hinge Y of a stack: the top of the cell when ceiling-pinned, else the cell floor. */
    fun stackHingeY(cellY: Float, lift: Float, ceilingPinned: Boolean): Float =
        if (ceilingPinned) cellY + 1f + lift else cellY - lift

    /**
     * A column supported both above and below counts as floor-rooted.
     */
    fun ceilingPinnedColumn(ceiling: Boolean, floor: Boolean): Boolean = ceiling && !floor

    fun stackedLift(below: Int, above: Int, ceilingPinned: Boolean): Int =
        if (ceilingPinned) above else below

    /**
     * Capped at 8 so the span fits the three-bit span field of encodeStackMarker.
     */
    fun columnSpan(below: Int, above: Int): Int = (below + 1 + above).coerceIn(1, 8)

    /** Packs lift (bits 0-2), span - 1 (bits 3-5) and the ceiling flag (bit 6). */
    fun encodeStackMarker(lift: Int, span: Int, ceilingPinned: Boolean): Int {
        // Each field is clamped to fit three bits, so the marker never exceeds Y_MARKER_MASK.
        // Example: lift 2, span 3, pinned gives 2 or 16 or 64 = 82.
        val n = lift.coerceIn(0, 7)
        val s = (span.coerceIn(1, 8) - 1) shl 3
        return n or s or (if (ceilingPinned) 64 else 0)
    }

    fun stackFromMarker(marker: Int): Int = marker and 7

    /**
     * Span is stored minus one, so the three bits cover spans 1 to 8. Example: 82 shr 3 is 10, 10
     * and 7 is 2, plus 1 is 3.
     */
    fun spanFromMarker(marker: Int): Int = ((marker shr 3) and 7) + 1

    fun ceilingFromMarker(marker: Int): Boolean = (marker and 0x40) != 0

    /** Hides marker [bits] in the low quantized bits of a position in [-8, 8). */
    fun encodeRootMarker(position: Float, bits: Int, mask: Int = 15): Float {
        // Shifting by 8 and scaling by 32768 turns a position in [-8, 8) into a non-negative
        // fixed-point integer whose low four bits can carry the marker, so the position moves by
        // at most 15/32768 of a block. For example, 0.0 with bits 5 gives 262144, marked as
        // 262149.
        val quantized = ((position + POSITION_OFFSET) * POSITION_SCALE).toInt()
        val marked = (quantized and mask.inv()) or (bits and mask)
        // The +0.25 keeps the result a quarter step above the marked integer, so the +0.5 rounding
        // in decodeRootMarker lands back on it despite float round-off. Dividing by the
        // power-of-two scale is exact.
        return (marked + 0.25f) / POSITION_SCALE - POSITION_OFFSET
    }

    /** Reads the marker bits back from an encoded position. */
    fun decodeRootMarker(position: Float, mask: Int = 15): Int =
        (((position + POSITION_OFFSET) * POSITION_SCALE + 0.5f).toInt() and mask)

    /** Shared far gate for entity/blast crush. */
    fun camRelFar(x: Float, z: Float, range2: Float): Boolean =
        (x * x + z * z) > range2

    fun camMoved(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        eps2: Float = GPU_CAM_EPS2,
    ): Boolean {
        // Non-finite positions always count as moved.
        if (!bx.isFinite() || !by.isFinite() || !bz.isFinite()) return true
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        return (dx * dx + dy * dy + dz * dz) > eps2
    }

    fun xzBounds(
        xs: FloatArray, zs: FloatArray, rs: FloatArray, n: Int,
        extraX: FloatArray, extraZ: FloatArray, extraR: FloatArray, extraN: Int,
        out: FloatArray,
    ) {
        var minX = Float.POSITIVE_INFINITY
        var minZ = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxZ = Float.NEGATIVE_INFINITY
        // Counts are clamped to the array sizes, so a count that is too large never reads out of
        // bounds.
        val a = minOf(n, xs.size, zs.size, rs.size)
        for (i in 0 until a) {
            val r = rs[i].coerceAtLeast(0f)
            minX = minOf(minX, xs[i] - r)
            maxX = maxOf(maxX, xs[i] + r)
            minZ = minOf(minZ, zs[i] - r)
            maxZ = maxOf(maxZ, zs[i] + r)
        }
        val b = minOf(extraN, extraX.size, extraZ.size, extraR.size)
        for (i in 0 until b) {
            val r = extraR[i].coerceAtLeast(0f)
            minX = minOf(minX, extraX[i] - r)
            maxX = maxOf(maxX, extraX[i] + r)
            minZ = minOf(minZ, extraZ[i] - r)
            maxZ = maxOf(maxZ, extraZ[i] + r)
        }
        // When no circles were given, min is still greater than max, and an inverted box (min
        // above max) is written so that no point falls inside it.
        if (minX > maxX) {
            out[0] = 1f; out[1] = 1f; out[2] = -1f; out[3] = -1f
            return
        }
        val pad = 2.5f
        out[0] = minX - pad
        out[1] = minZ - pad
        out[2] = maxX + pad
        out[3] = maxZ + pad
    }

    /** Dripleaf head blocks (not stems). */
    fun dripleafHeadPath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id.endsWith("_dripleaf") && !id.contains("stem")
    }

    /** Dripleaf stem blocks. */
    fun dripleafStemPath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id.contains("dripleaf") && id.contains("stem")
    }

    fun isPadPath(path: String): Boolean {
        val id = path.lowercase()
        return id == "lily_pad" || id == "frogspawn"
    }

    fun isGroundSheetPath(path: String): Boolean {
        val id = path.lowercase()
        return id == "leaf_litter"
    }

    fun isCropPath(path: String): Boolean {
        val id = path.lowercase()
        if (id == "wheat" || id == "carrots" || id == "potatoes" || id == "beetroots"
            || id == "nether_wart" || id == "cocoa" || id == "melon_stem" || id == "pumpkin_stem"
            || id == "attached_melon_stem" || id == "attached_pumpkin_stem"
            || id == "torchflower_crop" || id == "pitcher_crop"
        ) return true
        return id.endsWith("_crop")
    }

    /** Plants treated as waving foliage when a shader pack is active. */
    fun shaderPackWaves(path: String): Boolean {
        val id = path.lowercase()
        // The exclusions run first, so ids like twisting vines are rejected before the _vines
        // suffix match below.
        if (isCropPath(id) || isPadPath(id) || id == "sweet_berry_bush") return false
        if (waterFoliagePath(id) || HangingVineMath.isLooseHangingPath(id)) return false
        if (id == "sugar_cane" || id == "bamboo" || id.contains("twisting") || id.contains("dripleaf"))
            return false
        return id == "short_grass" || id == "tall_grass"
            || id == "fern" || id == "large_fern"
            || id == "dry_grass" || id == "short_dry_grass" || id == "tall_dry_grass"
            || id.endsWith("_leaves") || id == "vine" || id.endsWith("_vines") || id.endsWith("_vines_plant")
    }

    /** Whether a block id bends under entity/blast crush; crops only once grown. */
    fun crushablePath(path: String, age: Int? = null): Boolean {
        val id = path.lowercase()
        if (waterFoliagePath(id)) return false
        if (id.contains("potted") || id == "flower_pot") return false
        // Hanging plants are excluded.
        if (id == "chorus_flower" || id == "vine" || id == "cave_vines" || id == "cave_vines_plant"
            || id == "weeping_vines" || id == "weeping_vines_plant" || id == "pale_hanging_moss"
        ) return false
        if (id.endsWith("_leaves") || id == "leaves" || id.endsWith("_wart_block")
            || id == "azalea" || id == "flowering_azalea"
        ) return true
        if (isPadPath(id)) return true
        // Crops and berry bushes bend only once cropGrown says they are grown.
        if (isCropPath(id) || id == "sweet_berry_bush") return cropGrown(id, age)
        return id == "short_grass" || id == "tall_grass"
            || id == "fern" || id == "large_fern"
            || id == "dry_grass" || id == "short_dry_grass" || id == "tall_dry_grass"
            || id == "nether_sprouts"
            || id == "bush" || id == "firefly_bush"
            || id == "dead_bush"
            || id.endsWith("_sapling") || id == "mangrove_propagule"
            || id == "brown_mushroom" || id == "red_mushroom"
            || (id.contains("fungus") && !id.contains("block"))
            || id == "pink_petals" || id == "wildflowers"
            || id == "leaf_litter" || id == "spore_blossom"
            || id.contains("dripleaf")
            || id == "sugar_cane" || id == "bamboo"
            || id == "hanging_roots" || ((id.endsWith("_roots") && !id.contains("rooted") && !id.contains("mangrove")))
            || id.contains("flower") || id.endsWith("_tulip")
            || id == "dandelion" || id == "golden_dandelion"
            || id == "poppy" || id == "allium"
            || id == "azure_bluet" || id == "blue_orchid" || id == "closed_eyeblossom"
            || id == "open_eyeblossom"
            || id == "oxeye_daisy" || id == "cornflower" || id == "lily_of_the_valley"
            || id == "wither_rose" || id == "torchflower"
            || id == "sunflower" || id == "lilac" || id == "rose_bush"
            || id == "peony" || id == "pitcher_plant"
    }

    /** Scatter category for a block id. */
    fun scatterKind(path: String): ScatterKind {
        val id = path.lowercase()
        return when {
            id == "pink_petals" || id == "wildflowers" -> ScatterKind.PETAL
            id == "leaf_litter" -> ScatterKind.LITTER
            // Leaves are tested before the _block exclusion, and flowers after it.
            id.endsWith("_leaves") || id == "leaves" -> ScatterKind.LEAVES
            id.contains("potted") || id.endsWith("_block") || id.contains("carpet") -> ScatterKind.NONE
            id.contains("flower") || id.endsWith("_tulip")
                || id == "dandelion" || id == "golden_dandelion"
                || id == "poppy" || id == "allium"
                || id == "azure_bluet" || id == "blue_orchid" || id == "oxeye_daisy"
                || id == "cornflower" || id == "lily_of_the_valley"
                || id == "wither_rose" || id == "torchflower" || id == "sunflower"
                || id == "lilac"
                || id == "rose_bush" || id == "peony" || id == "pitcher_plant"
                || id == "closed_eyeblossom" || id == "open_eyeblossom"
            -> ScatterKind.FLOWER
            else -> ScatterKind.NONE
        }
    }

    fun cropGrown(path: String, age: Int?): Boolean {
        // An unknown age counts as grown.
        if (age == null) return true
        return when (path.lowercase()) {
            "beetroots", "nether_wart" -> age >= 2
            "torchflower_crop" -> age >= 1
            "sweet_berry_bush" -> age >= 1
            else -> if (path.lowercase().contains("pitcher")) age >= 2 else age >= 4
        }
    }

    /** Hanging meshes sink only when skipped. */
    fun sinkHangingMesh(skipped: Boolean): Boolean = skipped

    /**
     * Wind material bits for a foliage kind; upper grass halves also get [UPPER_BIT].
     */
    fun materialBits(kind: FoliageKind, wind: Boolean, upper: Boolean = false): Int =
        if (!wind || kind == FoliageKind.NONE) 0 else {
            var b = when (kind) {
                FoliageKind.GRASS -> GRASS_BIT
                FoliageKind.LEAVES -> LEAVES_BIT
                // HANGING_BIT 24 is GRASS_BIT and LEAVES_BIT both set. UPPER_BIT is added only for
                // grass, so upper grass gives 40.
                FoliageKind.HANGING -> HANGING_BIT
                FoliageKind.NONE -> 0
            }
            if (upper && kind == FoliageKind.GRASS) b = b or UPPER_BIT
            b
        }

    fun isUpperHalf(halfValue: String): Boolean = halfValue.lowercase() == "upper"

    /** Height of an upper half above its root block. */
    fun plantLift(upper: Boolean): Float = if (upper) 1f else 0f

    /** Blocks between a plant block and its root: the extra blocks below, plus one for an upper half. */
    fun groundedLift(upper: Boolean, extraBelow: Int = 0): Int =
        extraBelow.coerceAtLeast(0) + if (upper) 1 else 0

    /**
     * Vertical span in blocks a plant's stem occupies above its root block
     * (1 for a single block).
     */
    fun groundedSpan(doublePlant: Boolean, extraBelow: Int = 0): Int =
        extraBelow.coerceAtLeast(0) + if (doublePlant) 2 else 1

    fun windHeight(localYInBlock: Float, upper: Boolean): Float =
        (if (localYInBlock >= 0.92f) 1f else localYInBlock.coerceIn(0f, 1f)) + plantLift(upper)

    /** Smoothstep wind attach near the root. */
    fun windAttach(heightFromRoot: Float): Float {
        // Zero up to 0.04 above the root, rising smoothly to full at 0.18, so the base stays
        // planted.
        val t = ((heightFromRoot - 0.04f) / 0.14f).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
    fun windAngle(heightFromRoot: Float, strength: Float, wave: Float, upper: Boolean): Float {
        val attach = windAttach(heightFromRoot)
        if (attach <= 0.0001f || strength <= 0.001f) return 0f
        // Single-block heights use the short angle; upper halves and taller columns the tall one.
        val maxAngle = if (!upper && !(heightFromRoot > 1.01f)) WIND_GRASS else WIND_ANGLE_TALL
        // Scales the cap from 0.85 at the root to 1.0 at a height of 2.
        val stemHeight = 0.85f + 0.15f * (heightFromRoot * 0.5f).coerceIn(0f, 1f)
        return wave * strength * (maxAngle * stemHeight) * attach
    }

    /** Bend factor from [localY] within a block above its floor. */
    fun heightFactor(localY: Float): Float {
        // Zero below 0.03, and full bend from 0.33 up.
        val t = ((localY - 0.03f) / 0.3f).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Bend direction + angle from a set of entity lean points. Also fills [dirOut]
     * with the unit horizontal direction plants should bend toward.
     *
     * Returns only the scalar angle (radians); callers must read
     * [dirOut] for the direction.
     */
    fun leanFromEntities(
        stemX: Float, stemY: Float, stemZ: Float,
        xs: FloatArray, ys: FloatArray, zs: FloatArray, rs: FloatArray,
        dirOut: FloatArray,
        count: Int = -1,
    ): Float {
        // dirOut is always left as a unit vector, and it defaults to +X when no entity contributes
        // and 0 is returned.
        dirOut[0] = 1f; dirOut[1] = 0f
        var ax = 0f
        var az = 0f
        val n = if (count >= 0) count.coerceIn(0, minOf(xs.size, ys.size, zs.size, rs.size))
        else minOf(xs.size, ys.size, zs.size, rs.size)
        for (i in 0 until n) {
            if (stemY < ys[i] - 0.35f) continue
            if (stemY > ys[i] + CRUSH_Y_ABOVE) continue
            val dx = stemX - xs[i]; val dz = stemZ - zs[i]
            val dist = sqrt(dx * dx + dz * dz)
            val w = entityLeanWeight(dist, rs[i])
            // An entity exactly on the stem gives no direction, so it is skipped rather than
            // dividing by zero.
            if (w <= 1e-4f || dist < 1e-4f) continue
            ax += dx / dist * w; az += dz / dist * w
        }
        val mag = sqrt(ax * ax + az * az)
        if (mag < 1e-4f) return 0f
        dirOut[0] = ax / mag; dirOut[1] = az / mag
        // Summed weights from several entities can exceed 1, so they are capped. Example: one
        // entity 0.6 away with radius 1.2 gives weight 0.5 and angle 0.26.
        return MAX_LEAN * mag.coerceAtMost(1f)
    }

    /** Blast pushes plants harder than entities. */
    fun leanFromBlasts(
        stemX: Float, stemY: Float, stemZ: Float,
        xs: FloatArray, ys: FloatArray, zs: FloatArray, rs: FloatArray, powers: FloatArray,
        dirOut: FloatArray,
    ): Float {
        dirOut[0] = 1f; dirOut[1] = 0f
        var ax = 0f
        var az = 0f
        val n = minOf(xs.size, ys.size, zs.size, rs.size, powers.size)
        for (i in 0 until n) {
            val p = powers[i]
            if (p <= 1e-4f) continue
            val dx = stemX - xs[i]
            val dy = stemY - ys[i]
            val dz = stemZ - zs[i]
            // Falloff uses full 3D distance, while the push direction below uses only the
            // horizontal offset.
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val falloff = BlastImpulse.falloff(dist, rs[i]) * p
            if (falloff <= 1e-4f) continue
            val horizDist = sqrt(dx * dx + dz * dz)
            // Directly above / at wave origin: falloff is real but raw horizontal is ~0.
            if (horizDist < 0.08f) { ax += falloff; continue }
            ax += dx / horizDist * falloff
            az += dz / horizDist * falloff
        }
        val mag = sqrt(ax * ax + az * az)
        if (mag < 1e-4f) return 0f
        dirOut[0] = ax / mag; dirOut[1] = az / mag
        return BLAST_LEAN * mag.coerceAtMost(1f)
    }

    /** Combine entity and blast lean as a vector sum, capped at [BLAST_LEAN]. */
    fun combineLean(
        aAngle: Float, aDirX: Float, aDirZ: Float,
        bAngle: Float, bDirX: Float, bDirZ: Float,
        dirOut: FloatArray,
    ): Float {
        // Each lean is a vector of length angle along its direction. Example: 0.3 along +X plus
        // 0.4 along +Z gives 0.5.
        val x = aDirX * aAngle + bDirX * bAngle
        val z = aDirZ * aAngle + bDirZ * bAngle
        val mag = sqrt(x * x + z * z)
        if (mag < 1e-4f) { dirOut[0] = 1f; dirOut[1] = 0f; return 0f }
        dirOut[0] = x / mag; dirOut[1] = z / mag
        return mag.coerceAtMost(BLAST_LEAN)
    }

    /** Horizontal push along the lean direction. */
    fun partOffset(dirX: Float, dirZ: Float, strength: Float, out: FloatArray) {
        val k = strength.coerceIn(0f, 1f)
        out[0] = dirX * PART_PUSH * k
        // The push is horizontal only.
        out[1] = 0f
        out[2] = dirZ * PART_PUSH * k
    }

    fun leanRotate(
        relX: Float, relY: Float, relZ: Float,
        dirX: Float, dirZ: Float, angle: Float,
        out: FloatArray,
    ) {
        // Writes the displacement of the rotated point from its original position, not the new
        // position, and writes zero for negligible angles. dir is expected to be a unit vector.
        out[0] = 0f; out[1] = 0f; out[2] = 0f
        if (abs(angle) <= 1e-4f) return
        val along = relX * dirX + relZ * dirZ
        val perpX = relX - along * dirX
        val perpZ = relZ - along * dirZ
        val c = cos(angle); val s = sin(angle)
        // Rotates in the vertical plane holding dir, leaving the perpendicular part unchanged.
        // Example: rel (0,1,0), dir (1,0), angle 0.3 gives an offset of about (0.296, -0.045, 0),
        // tipping the top toward dir.
        val na = along * c + relY * s
        val ny = -along * s + relY * c
        out[0] = perpX + na * dirX - relX
        out[1] = ny - relY
        out[2] = perpZ + na * dirZ - relZ
    }

    /**
     * Lily pad / frogspawn deform toward blast — flat surface, not 3D stem rotate.
     */
    fun padDeform(
        relX: Float, relZ: Float,
        dirX: Float, dirZ: Float,
        lean: Float, dip: Float,
        out: FloatArray,
    ) {
        val along = relX * dirX + relZ * dirZ
        out[0] = dirX * lean * 0.22f
        // Points farther along dir sink more, so the pad tilts toward the push while the whole pad
        // also slides and dips.
        out[1] = -dip - along * lean * 0.55f
        out[2] = dirZ * lean * 0.22f
    }

    /** Leaves: push outward from entities and blasts, with a slight y dip. */
    fun leavesDeform(
        px: Float, py: Float, pz: Float,
        xs: FloatArray, ys: FloatArray, zs: FloatArray, rs: FloatArray,
        bx: FloatArray, by: FloatArray, bz: FloatArray, br: FloatArray, bp: FloatArray,
        out: FloatArray,
    ) {
        var ax = 0f
        var ay = 0f
        var az = 0f
        for (i in 0 until minOf(xs.size, ys.size, zs.size, rs.size)) {
            if (py < ys[i] - 0.6f) continue
            if (py > ys[i] + 2.4f) continue
            val dx = px - xs[i]
            val dy = py - ys[i]
            val dz = pz - zs[i]
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val r = rs[i].coerceAtLeast(1.2f)
            if (dist >= r) continue
            // Squared linear falloff, so the push fades faster than the plain linear weight used
            // for stems.
            val w = 1f - dist / r
            val w2 = w * w
            if (dist < 0.08f) { ax += w2; continue }
            val inv = 1f / dist
            ax += dx * inv * w2
            ay += dy * inv * w2 * 0.28f
            az += dz * inv * w2
        }
        for (i in 0 until minOf(bx.size, by.size, bz.size, br.size, bp.size)) {
            val p = bp[i]
            if (p <= 1e-4f) continue
            val dx = px - bx[i]
            val dy = py - by[i]
            val dz = pz - bz[i]
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val falloff = BlastImpulse.falloff(dist, br[i]) * p
            if (falloff <= 1e-4f) continue
            val horiz = sqrt(dx * dx + dz * dz)
            // Above the blast point horiz is ~0; push along +X.
            if (horiz < 0.08f) { ax += falloff; continue }
            ax += dx / horiz * falloff
            ay += dy / dist * falloff * 0.28f
            az += dz / horiz * falloff
        }
        // Horizontal magnitude is taken before the clamp below, so the dip uses the unclamped
        // push, capped at 1.
        val mag = sqrt(ax * ax + az * az)
        val yMag = sqrt(ax * ax + ay * ay + az * az)
        // The combined push is limited to unit length with its direction kept, so a crowd of
        // sources cannot push leaves past LEAVES_PUSH.
        if (yMag > 1f) {
            val inv = 1f / yMag; ax *= inv; ay *= inv; az *= inv
        }
        out[0] = ax * LEAVES_PUSH
        out[1] = ay * LEAVES_PUSH - mag.coerceAtMost(1f) * LEAVES_DIP
        out[2] = az * LEAVES_PUSH
    }

    /**
     * Vertex wind offset: horizontal sway along [WindField.headingRad], plus a small
     * vertical bob for leaves.
     */
    fun windOffset(
        px: Float, pz: Float, height01: Float,
        gameTime: Long, strength: Float, leaves: Boolean,
        out: FloatArray,
    ) {
        out[0] = 0f; out[1] = 0f; out[2] = 0f
        if (strength <= 0.001f) return
        val heading = WindField.headingRad(gameTime)
        val gust = WindField.gust(gameTime)
        // Phase varies with position so neighbouring stems don't sway in lockstep.
        // Time term is wrapped in double math to 20π, a whole period of both sin(phase) and
        // cos(phase * 0.7f).
        val phase = px * 0.55f + pz * 0.37f + ((gameTime * GPU_WIND_PHASE_PER_TICK) % (20 * PI)).toFloat()
        val wave = sin(phase)
        if (leaves) {
            // Leaf vertices in the lowest 0.08 stay fixed. Leaf sway scales with height01, but
            // grass sway does not.
            if (height01 <= 0.08f) return
            val amp = WIND_LEAVES * strength * gust * height01
            val sway = wave * amp
            // Sway runs along (sin heading, -cos heading).
            out[0] = sin(heading) * sway
            out[1] = cos(phase * 0.7f) * amp * 0.18f
            out[2] = -cos(heading) * sway
            return
        }
        val sway = wave * WIND_GRASS * strength * gust
        out[0] = sin(heading) * sway
        out[2] = -cos(heading) * sway
    }

    /**
     * Sorted packed quarter-block cell stamps of entity positions.
     */
    fun motionStamp(
        xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int = -1,
    ): LongArray {
        val n = stampCount(xs, ys, zs, count)
        val out = LongArray(n)
        fillMotionStamp(xs, ys, zs, n, out)
        return out
    }

    /** Fills [dest] with sorted motion stamps; returns the number of valid longs. */
    fun fillMotionStamp(
        xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int,
        dest: LongArray,
    ): Int {
        val n = stampCount(xs, ys, zs, count).coerceAtMost(dest.size)
        for (i in 0 until n) dest[i] = packMotion(xs[i], ys[i], zs[i])
        // Sorting gives a canonical order, so stampsEqual can compare element by element and
        // skipContains can binary search. Duplicates are kept.
        Arrays.sort(dest, 0, n)
        return n
    }

    fun packMotion(x: Float, y: Float, z: Float): Long {
        val xi = floor(x * 4f).toInt() // quarter-block cells
        val yi = floor(y).toInt()
        val zi = floor(z * 4f).toInt()
        // Twenty-one bits of x quarter cells, 22 of y and 21 of z fill all 64 bits. Masking keeps
        // the low bits of negative values, so x and z wrap every 2^21 quarter cells, which is
        // 524288 blocks.
        return (xi.toLong() and 0x1FFFFF) or
            ((yi.toLong() and 0x3FFFFF) shl 21) or
            ((zi.toLong() and 0x1FFFFF) shl 43)
    }

    /**
     * Sorted packed chunk-section (16³) stamps of entity positions.
     */
    fun sectionStamp(
        xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int = -1,
    ): LongArray {
        val n = stampCount(xs, ys, zs, count)
        val out = LongArray(n)
        fillSectionStamp(xs, ys, zs, n, out)
        return out
    }

    fun fillSectionStamp(
        xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int,
        dest: LongArray,
    ): Int {
        val n = stampCount(xs, ys, zs, count).coerceAtMost(dest.size)
        for (i in 0 until n) dest[i] = packSection(xs[i], ys[i], zs[i])
        Arrays.sort(dest, 0, n)
        return n
    }

    fun stampsEqual(a: LongArray, aN: Int, b: LongArray, bN: Int): Boolean {
        if (aN != bN) return false
        // Only the first aN entries are compared, so the arrays may be longer than the valid
        // counts.
        for (i in 0 until aN) if (a[i] != b[i]) return false
        return true
    }

    private fun stampCount(xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int): Int =
        if (count >= 0) count.coerceIn(0, minOf(xs.size, ys.size, zs.size))
        else minOf(xs.size, ys.size, zs.size)

    fun packSection(x: Float, y: Float, z: Float): Long {
        val xi = floor(x / 16f).toInt()
        val yi = floor(y / 16f).toInt()
        val zi = floor(z / 16f).toInt()
        // Twenty-two bits of x sections, 22 of z and 20 of y fill all 64 bits. Note the field
        // order here is x, z, y, unlike packMotion.
        return (xi.toLong() and 0x3FFFFF) or
            ((zi.toLong() and 0x3FFFFF) shl 22) or
            ((yi.toLong() and 0xFFFFF) shl 44)
    }

    /**
     * Membership test against a sorted stamp — binary search only.
     */
    fun skipContains(sorted: LongArray, key: Long): Boolean =
        sorted.binarySearch(key) >= 0

    /**
     * Block-local stem axis at the block center; coordinates within [STEM_FACE]
     * above a block boundary count as the block below.
     */
    fun blockStemAxis(v: Float): Float {
        var fl = floor(v)
        val f = v - fl
        // Within 0.05 above a boundary, the point belongs to the block below. The v >= 0.05 test
        // stops values in [0, 0.05) and all negatives from shifting down. Example: 3.02 gives 2.5,
        // and 0.02 gives 0.5.
        if (f < 0.05f && v >= 0.05f) fl -= 1f
        return fl + 0.5f
    }

    fun blockStemX(localX: Float): Float = blockStemAxis(localX)

    /** Root block Y of the stem column; upper halves root one block lower. */
    fun blockStemY(localY: Float, upper: Boolean): Float {
        val base = floor(localY).let { fl0 ->
            val f = localY - fl0
            if (f < 0.05f && localY >= 0.05f) fl0 - 1f else fl0
        }
        // An upper half's root is the block beneath it.
        return base - if (upper) 1f else 0f
    }

    fun blockStemZ(localZ: Float): Float = blockStemAxis(localZ)
}
