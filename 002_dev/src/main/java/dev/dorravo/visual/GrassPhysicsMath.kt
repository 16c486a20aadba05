/*
 * Sorts block paths into foliage, crush, scatter and wave categories, then computes per-vertex
 * offsets for wind sway, entity and blast lean, pad dips and canopy pushes. Every function is a
 * pure computation over primitives: callers pass parallel FloatArrays of positions, radii or
 * powers, and small out arrays receive directions or offsets, so no state carries between calls. A
 * typical path is kindOfPath and materialBits to tag geometry, leanFromEntities and leanFromBlasts
 * for two leans, combineLean to merge them, and leanRotate or padDeform to turn the result into a
 * vertex displacement. Motion and section stamps pack positions into sorted Long arrays, so two
 * frames can be compared with stampsEqual and single keys tested with skipContains.
 */
package dev.dorravo.visual

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

import unnamed.BlastImpulse

/**
 * Math-only core of the grass physics: foliage classification, wind sway,
 * entity and blast lean, pad and canopy deformation, and motion/section stamps.
 */
object GrassPhysicsMath {

    // ── Material / instance bits ────────────────────────────────────────────────────────────
    const val GRASS_BIT = 8
    /**
     * materialBits maps each kind to one of these values, and only grass also gets UPPER_BIT ORed
     * in.
     */
    const val LEAVES_BIT = 16
    /** Hanging foliage. */
    const val HANGING_BIT = 24
    /** Upper half of two-tall grass-like foliage. */
    const val UPPER_BIT = 32
    /**
     * These two values sit above UPPER_BIT, so ORing them with the kind and upper bits never
     * collides with 8, 16, 24 or 32.
     */
    const val CRUSH_BIT = 64
    const val PAD_BIT = 128

    /** GPU buffer sizes for crush and blast inputs. */
    const val GPU_CRUSH_MAX = 8
    const val GPU_BLAST_MAX = 4

    // ── Crush tunables ─────────────────────────────────────────────────────────────────────────
    const val CRUSH_RADIUS = 2.05f
    /**
     * MAX_LEAN is the angle in radians that leanFromEntities returns once the summed entity weight
     * reaches 1.
     */
    const val MAX_LEAN = 0.52f
    /**
     * partOffset moves a part this many blocks at full strength.
     */
    const val PART_PUSH = 0.45f
    /**
     * blockStemAxis and blockStemY use this distance: a coordinate less than this far above a
     * block face still picks the cell below.
     */
    const val STEM_FACE = 0.05f

    // ── Wind ─────────────────────────────────────────────────────────────────────────────────
    const val WIND_GRASS = 0.14f

    /** Max sway angle for low plants; two-tall uses 2×. */
    const val WIND_ANGLE_SHORT = WIND_GRASS
    /** Max sway angle for tall plants and upper halves. */
    const val WIND_ANGLE_TALL = 0.28f

    /**
     * In windOffset, leaves amplitude is this times strength, gust and height01, while grass uses
     * WIND_GRASS with no height term.
     */
    const val WIND_LEAVES = 0.10f
    /** Heights in the top ~8% of a block snap to full height. */
    const val WIND_TOP_SNAP = 0.92f
    /** Minimum mesh wind motion. */
    const val WIND_MESH_MIN = 0.02f

    /** Maximum lean from blasts; also caps combined lean. */
    const val BLAST_LEAN = 0.85f

    /** Lean for pad foliage. */
    const val PAD_LEAN = 0.28f

    /** Vertical dip under pads. */
    const val PAD_DIP = 0.110f

    /** Canopy (leaves meshes) push, dip and vertical push scale. */
    const val LEAVES_PUSH = 0.16f
    /**
     * leavesDeform lowers a vertex by LEAVES_DIP times the clamped horizontal push, so a full
     * sideways push drops it 0.04 blocks.
     */
    const val LEAVES_DIP = 0.04f
    const val LEAVES_Y_SCALE = 0.28f

    // ── GPU ranges ───────────────────────────────────────────────────────────────────────────
    /** Ranges in blocks and their squares. */
    const val GPU_CRUSH_RANGE = 24f
    const val GPU_WIND_RANGE = 24f
    /**
     * The squared forms let range tests such as camRelFar skip a square root, and 24 squared gives
     * 576.
     */
    const val GPU_CRUSH_RANGE2 = GPU_CRUSH_RANGE * GPU_CRUSH_RANGE
    const val GPU_WIND_RANGE2 = GPU_WIND_RANGE * GPU_WIND_RANGE

    /** Squared camera drift (blocks) that counts as moved. */
    const val GPU_CAM_EPS2 = 0.0001f

    /**
     * encodeRootMarker quantizes position plus POSITION_OFFSET in steps of 1/32768. The offset
     * makes positions from -8 upward non-negative before truncation.
     */
    private const val POSITION_SCALE = 32768f
    private const val POSITION_OFFSET = 8f
    /**
     * The marker uses the low four bits of the quantized value, so block indices 0 to 15
     * round-trip and any higher bits of blockInSection are dropped.
     */
    private const val ROOT_MARKER_MASK = 0xF

    /**
     * A positive bound program id wins, and zero or a negative value falls back to the queried id.
     */
    fun pickGlProgram(bound: Int, queried: Int): Int = if (bound > 0) bound else queried

    /**
     * The cache is fresh only when the cached tick equals now exactly, so any other tick, earlier
     * or later, counts as stale.
     */
    fun shaderPackCacheFresh(cachedTick: Long, now: Long): Boolean = cachedTick == now

    /** Linear per-entity lean falloff. */
    fun entityLeanWeight(dist: Float, radius: Float): Float {
        // The radius is floored at 1.2 so small radii still produce a lean. For example, dist 0.6
        // and radius 0.5 become r 1.2 and weight 0.5. A negative distance gives 0.
        val r = radius.coerceAtLeast(1.2f)
        if (dist >= r || dist < 0f) return 0f
        return 1f - dist / r
    }

    /**
     * The first matching branch wins, so ground blocks, pots, carpets and full blocks are ruled
     * out before the broad suffix and contains tests. For example, azalea_leaves returns LEAVES at
     * the _leaves check, and flower_pot returns NONE before the flower test. The id is lowercased,
     * so matching ignores case, and no branch returns HANGING.
     */
    fun kindOfPath(path: String): FoliageKind {
        val id = path.lowercase()
        return when {
            id == "grass_block" || id.endsWith("_grass_block") || id.contains("moss_block") -> FoliageKind.NONE
            isGroundSheetPath(id) -> FoliageKind.NONE
            id.endsWith("_leaves") || id == "leaves" -> FoliageKind.LEAVES
            id.endsWith("_wart_block") -> FoliageKind.LEAVES
            id == "azalea" || id == "flowering_azalea" -> FoliageKind.LEAVES
            id.contains("potted") || id == "flower_pot" || id == "chorus_flower" -> FoliageKind.NONE
            // This generic *_block exclusion comes after the _wart_block line, which would
            // otherwise end up here as NONE.
            id.endsWith("_block") || id.contains("carpet") -> FoliageKind.NONE
            id == "short_grass" || id == "tall_grass" -> FoliageKind.GRASS
            id == "fern" || id == "large_fern" -> FoliageKind.GRASS
            id == "bush" || id == "firefly_bush" -> FoliageKind.GRASS
            id == "dry_grass" || id == "short_dry_grass" || id == "tall_dry_grass" -> FoliageKind.GRASS
            id == "nether_sprouts" -> FoliageKind.GRASS
            (id.endsWith("_roots") && !id.contains("rooted") && !id.contains("mangrove")) ||
                id == "hanging_roots" -> FoliageKind.GRASS
            id.contains("seagrass") -> FoliageKind.GRASS
            id == "kelp" || id == "kelp_plant" -> FoliageKind.GRASS
            id == "sugar_cane" || id == "bamboo" || id == "bamboo_sapling" -> FoliageKind.GRASS
            id.endsWith("_sapling") || id == "mangrove_propagule" -> FoliageKind.GRASS
            isCropPath(id) -> FoliageKind.GRASS
            id == "sweet_berry_bush" -> FoliageKind.GRASS
            // contains("flower") would also match chorus_flower and flower_pot, which is why both
            // are returned as NONE earlier.
            id.contains("flower") || id.endsWith("_tulip") ||
                id == "dandelion" || id == "golden_dandelion" || id == "poppy" ||
                id == "allium" || id == "azure_bluet" || id == "blue_orchid" ||
                id == "oxeye_daisy" || id == "cornflower" || id == "lily_of_the_valley" ||
                id == "wither_rose" || id == "torchflower" ||
                id == "pink_petals" || id == "wildflowers" -> FoliageKind.GRASS
            id == "sunflower" || id == "lilac" || id == "rose_bush" || id == "peony" ||
                id == "pitcher_plant" -> FoliageKind.GRASS
            isPadPath(id) -> FoliageKind.GRASS
            id == "vine" || id == "pale_hanging_moss" -> FoliageKind.GRASS
            id == "dead_bush" -> FoliageKind.GRASS
            // A fungus counts only when its id lacks block, so crimson_fungus is GRASS.
            id == "brown_mushroom" || id == "red_mushroom" ||
                (id.contains("fungus") && !id.contains("block")) -> FoliageKind.GRASS
            id == "closed_eyeblossom" || id == "open_eyeblossom" -> FoliageKind.GRASS
            id == "spore_blossom" -> FoliageKind.GRASS
            id.endsWith("_dripleaf") || id == "big_dripleaf_stem" -> FoliageKind.GRASS
            id == "cave_vines" || id == "cave_vines_plant" -> FoliageKind.GRASS
            id == "twisting_vines" || id == "twisting_vines_plant" -> FoliageKind.GRASS
            id == "weeping_vines" || id == "weeping_vines_plant" -> FoliageKind.GRASS
            else -> FoliageKind.NONE
        }
    }

    /** Lily pads and frogspawn. */
    fun isPadPath(path: String): Boolean {
        val id = path.lowercase()
        return id == "lily_pad" || id == "frogspawn"
    }

    /** Flat ground litter. */
    fun isGroundSheetPath(path: String): Boolean =
        path.lowercase() == "leaf_litter"

    /**
     * The endsWith("_crop") test admits any id ending in _crop, beyond the two listed by name.
     */
    fun isCropPath(path: String): Boolean {
        val id = path.lowercase()
        return id == "wheat" || id == "carrots" || id == "potatoes" ||
            id == "beetroots" || id == "nether_wart" || id == "cocoa" ||
            id == "melon_stem" || id == "pumpkin_stem" ||
            id == "attached_melon_stem" || id == "attached_pumpkin_stem" ||
            id == "torchflower_crop" || id == "pitcher_crop" ||
            id.endsWith("_crop")
    }

    /** Foliage that shader packs wave on their own; crops, pads and berry bushes never count. */
    fun shaderPackWaves(path: String): Boolean {
        val id = path.lowercase()
        // These exclusions run before the list, so they return false even if a later test would
        // match them.
        if (isCropPath(id) || isPadPath(id) || id == "sweet_berry_bush") return false
        return id == "short_grass" || id == "tall_grass" ||
            id == "fern" || id == "large_fern" ||
            id == "dry_grass" || id == "short_dry_grass" || id == "tall_dry_grass" ||
            id.contains("seagrass") || id == "kelp" || id == "kelp_plant" ||
            id.endsWith("_leaves") || id == "vine" || id.endsWith("_vines") || id.endsWith("_vines_plant") ||
            id == "pale_hanging_moss"
    }

    /**
     * Whether foliage at [path] can be crushed.
     * [age] null skips the crop growth gate.
     */
    fun crushablePath(path: String, age: Int? = null): Boolean {
        // Order matters here. chorus_flower contains flower and would reach true at the final
        // return without the early false list. Likewise, leaves return true before the crop gate
        // is ever consulted.
        val id = path.lowercase()
        if (id.contains("potted") || id == "flower_pot") return false
        if (id == "chorus_flower" || id == "vine" || id == "big_dripleaf_stem" ||
            id == "sugar_cane" || id == "bamboo" ||
            id == "kelp" || id == "kelp_plant" ||
            id == "cave_vines" || id == "cave_vines_plant" ||
            id == "twisting_vines" || id == "twisting_vines_plant" ||
            id == "weeping_vines" || id == "weeping_vines_plant" ||
            id == "pale_hanging_moss"
        ) return false
        if (id.endsWith("_leaves") || id == "leaves" || id.endsWith("_wart_block") ||
            id == "azalea" || id == "flowering_azalea"
        ) return true
        if (isPadPath(id)) return true
        // Crops and berry bushes defer to cropGrown. Wheat at age 3 is not crushable but at age 4
        // it is, and a null age makes any of them crushable.
        if (isCropPath(id) || id == "sweet_berry_bush") return cropGrown(id, age)
        if (id == "short_grass" || id == "tall_grass" || id == "fern" || id == "large_fern" ||
            id == "dry_grass" || id == "short_dry_grass" || id == "tall_dry_grass" ||
            id == "nether_sprouts" || id == "bush" || id == "firefly_bush" ||
            id.contains("seagrass")
        ) return true
        if (id == "dead_bush" || id.endsWith("_sapling") || id == "mangrove_propagule") return true
        if (id == "brown_mushroom" || id == "red_mushroom" ||
            (id.contains("fungus") && !id.contains("block"))
        ) return true
        // leaf_litter is crushable here even though kindOfPath gives it NONE.
        if (id == "pink_petals" || id == "wildflowers" || id == "leaf_litter") return true
        if (id == "spore_blossom") return true
        if (id.endsWith("_dripleaf")) return true
        if (id == "hanging_roots" || (id.endsWith("_roots") && !id.contains("rooted") && !id.contains("mangrove"))) return true
        return id.contains("flower") || id.endsWith("_tulip") ||
            id == "dandelion" || id == "golden_dandelion" || id == "poppy" || id == "allium" ||
            id == "azure_bluet" || id == "blue_orchid" || id == "closed_eyeblossom" ||
            id == "open_eyeblossom" || id == "oxeye_daisy" || id == "cornflower" ||
            id == "lily_of_the_valley" || id == "wither_rose" || id == "torchflower" ||
            id == "sunflower" || id == "lilac" || id == "rose_bush" || id == "peony" ||
            id == "pitcher_plant"
    }

    /**
     * The first match wins: petals and litter are checked before leaves, and pots and full blocks
     * before the flower list. So potted_poppy returns NONE at the potted branch.
     */
    fun scatterKind(path: String): ScatterKind {
        val id = path.lowercase()
        return when {
            id == "pink_petals" || id == "wildflowers" -> ScatterKind.PETAL
            id == "leaf_litter" -> ScatterKind.LITTER
            id.endsWith("_leaves") || id == "leaves" -> ScatterKind.LEAVES
            id.contains("potted") -> ScatterKind.NONE
            id.endsWith("_block") || id.contains("carpet") -> ScatterKind.NONE
            id.contains("flower") || id.endsWith("_tulip") ||
                id == "dandelion" || id == "golden_dandelion" || id == "poppy" ||
                id == "allium" || id == "azure_bluet" || id == "blue_orchid" ||
                id == "oxeye_daisy" || id == "cornflower" || id == "lily_of_the_valley" ||
                id == "wither_rose" || id == "torchflower" || id == "sunflower" ||
                id == "lilac" || id == "rose_bush" || id == "peony" || id == "pitcher_plant" ||
                id == "closed_eyeblossom" || id == "open_eyeblossom" -> ScatterKind.FLOWER
            else -> ScatterKind.NONE
        }
    }

    /** Whether a crop has grown enough to be crushed; a null age counts as grown. */
    fun cropGrown(path: String, age: Int?): Boolean {
        // The thresholds are 2 for beetroots and nether wart, 1 for the berry bush and torchflower
        // crop, 2 for any id containing pitcher, and 4 otherwise. For example, wheat at age 3
        // gives false and beetroots at age 2 give true.
        val a = age ?: return true
        val id = path.lowercase()
        return when {
            id == "beetroots" || id == "nether_wart" -> a >= 2
            id == "sweet_berry_bush" || id == "torchflower_crop" -> a >= 1
            id.contains("pitcher") -> a >= 2
            else -> a >= 4
        }
    }

    /** Wind material bits for a foliage kind; upper halves of grass also get [UPPER_BIT]. */
    fun materialBits(kind: FoliageKind, wind: Boolean, upper: Boolean = false): Int {
        // When wind is off or the kind is NONE the result is 0, so such geometry carries no wind
        // bits.
        if (!wind || kind == FoliageKind.NONE) return 0
        val base = when (kind) {
            FoliageKind.GRASS -> GRASS_BIT
            FoliageKind.LEAVES -> LEAVES_BIT
            FoliageKind.HANGING -> HANGING_BIT
            FoliageKind.NONE -> 0
        }
        // UPPER_BIT is added only for GRASS, so an upper LEAVES or HANGING piece keeps just its
        // base bit.
        return if (upper && kind == FoliageKind.GRASS) base or UPPER_BIT else base
    }

    /**
     * The comparison ignores case, and any other value, including lower, gives false.
     */
    fun isUpperHalf(halfValue: String): Boolean = halfValue.lowercase() == "upper"

    /**
     * An upper half sits one block above its root, so windHeight adds this value and blockStemY
     * subtracts it.
     */
    fun plantLift(upper: Boolean): Float = if (upper) 1f else 0f

    /** Height from the plant root: 0…1 within the block (snapped to 1 near the top), plus one block for upper halves. */
    fun windHeight(localYInBlock: Float, upper: Boolean): Float =
        (if (localYInBlock >= WIND_TOP_SNAP) 1f else localYInBlock.coerceIn(0f, 1f)) + plantLift(upper)

    /** Smoothstep sway ramp from the root after a small dead zone. */
    fun windAttach(heightFromRoot: Float): Float {
        // There is a dead zone below 0.04 and full attachment from 0.18 up. For example, height
        // 0.11 gives t 0.5, and smoothstep gives 0.5.
        val t = ((heightFromRoot - 0.04f) / 0.14f).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Foliage sway angle (radians). [heightFromRoot] is physical 0→2 for plants.
     * Tall plants and upper halves use [WIND_ANGLE_TALL]; the angle grows slightly with height.
     */
    fun windAngle(heightFromRoot: Float, strength: Float, wave: Float, upper: Boolean): Float {
        val attach = windAttach(heightFromRoot)
        // Vertices near the root and near-still wind return 0 before any angle math.
        if (attach <= 0.0001f || strength <= 0.001f) return 0f
        // Example: a lower half at height 1 with strength 1 and wave 1 has attach 1, and since 1 ≤
        // 1.01 the max is 0.14. That is scaled by 0.85+0.15·0.5=0.925, giving 0.1295 rad. An upper
        // top at height 2 gets 0.28·1.0.
        var maxAngle = if (upper || heightFromRoot > 1.01f) WIND_ANGLE_TALL else WIND_ANGLE_SHORT
        maxAngle *= 0.85f + 0.15f * (heightFromRoot * 0.5f).coerceIn(0f, 1f)
        return wave * strength * maxAngle * attach
    }

    /** Vertex multiplier for plant sway on mesh paths — rooted at stem base, full height on blade tips. */
    fun heightFactor(localY: Float): Float {
        // There is a dead zone below 0.03 of the block and full factor from 0.33. For example,
        // localY 0.18 gives t 0.5 and factor 0.5.
        val t = ((localY - 0.03f) / 0.30f).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Horizontal lean away from nearby entities; writes the direction to [dirOut] and returns the angle. */
    fun leanFromEntities(
        stemX: Float,
        stemY: Float,
        stemZ: Float,
        xs: FloatArray,
        ys: FloatArray,
        zs: FloatArray,
        rs: FloatArray,
        dirOut: FloatArray,
        count: Int = -1,
    ): Float {
        // dirOut is set to +X first and stays that way whenever 0 is returned, so callers always
        // read a unit direction.
        dirOut[0] = 1f
        dirOut[1] = 0f
        var ax = 0f
        var az = 0f
        // A non-negative count is clamped to the shortest array, while the default -1 uses every
        // entry up to that length.
        val n = if (count >= 0) count.coerceIn(0, minOf(xs.size, ys.size, zs.size, rs.size))
        else minOf(xs.size, ys.size, zs.size, rs.size)
        for (i in 0 until n) {
            // A stem is affected only if its Y lies between 0.35 below and 2.6 above the entity's
            // Y.
            if (stemY < ys[i] - 0.35f || stemY > ys[i] + 2.6f) continue
            val dx = stemX - xs[i]
            val dz = stemZ - zs[i]
            val dist = sqrt(dx * dx + dz * dz)
            val w = entityLeanWeight(dist, rs[i])
            // A stem exactly at an entity's centre has no direction, so it is skipped instead of
            // dividing by zero.
            if (w <= 0.0001f || dist < 0.0001f) continue
            // Weighted unit vectors pointing away from each entity are summed, so two equal
            // entities on opposite sides cancel out.
            ax += (dx / dist) * w
            az += (dz / dist) * w
        }
        val mag = sqrt(ax * ax + az * az)
        if (mag < 0.0001f) return 0f
        dirOut[0] = ax / mag
        dirOut[1] = az / mag
        // The summed magnitude is capped at 1 before scaling. For example, aligned weights of 0.4
        // and 0.8 give 1.2, then 1, then 0.52 rad.
        return MAX_LEAN * mag.coerceAtMost(1f)
    }

    /** Blast lean at crop stem sample (horizontal away from center). */
    fun leanFromBlasts(
        stemX: Float,
        stemY: Float,
        stemZ: Float,
        xs: FloatArray,
        ys: FloatArray,
        zs: FloatArray,
        rs: FloatArray,
        powers: FloatArray,
        dirOut: FloatArray,
    ): Float {
        dirOut[0] = 1f
        dirOut[1] = 0f
        var ax = 0f
        var az = 0f
        // There is no count parameter, so every slot up to the shortest array is read, and slots
        // with near-zero power contribute nothing.
        val n = minOf(xs.size, ys.size, zs.size, rs.size, powers.size)
        for (i in 0 until n) {
            if (powers[i] <= 0.0001f) continue
            val dx = stemX - xs[i]
            val dy = stemY - ys[i]
            val dz = stemZ - zs[i]
            // Falloff uses the 3D distance, but the push direction below is horizontal only.
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val w = BlastImpulse.falloff(dist, rs[i]) * powers[i]
            if (w <= 0.0001f) continue
            val horiz = sqrt(dx * dx + dz * dz)
            // Directly above or below the blast: push along +X.
            if (horiz < 0.08f) {
                ax += w
                continue
            }
            ax += (dx / horiz) * w
            az += (dz / horiz) * w
        }
        val mag = sqrt(ax * ax + az * az)
        if (mag < 0.0001f) return 0f
        dirOut[0] = ax / mag
        dirOut[1] = az / mag
        // The summed weight is capped at 1, so the result tops out at BLAST_LEAN, 0.85 rad.
        return BLAST_LEAN * mag.coerceAtMost(1f)
    }

    /** Vector sum of two leans, capped at [BLAST_LEAN]. */
    fun combineLean(
        aAngle: Float,
        aDirX: Float,
        aDirZ: Float,
        bAngle: Float,
        bDirX: Float,
        bDirZ: Float,
        dirOut: FloatArray,
    ): Float {
        // Each lean is treated as a vector of angle times direction. For example, 0.5 along +X
        // plus 0.5 along +Z gives 0.707 in direction (0.707, 0.707), and two 0.52 leans in one
        // direction give 1.04, capped to 0.85.
        val ax = aDirX * aAngle + bDirX * bAngle
        val az = aDirZ * aAngle + bDirZ * bAngle
        val mag = sqrt(ax * ax + az * az)
        if (mag < 0.0001f) {
            dirOut[0] = 1f
            dirOut[1] = 0f
            return 0f
        }
        dirOut[0] = ax / mag
        dirOut[1] = az / mag
        return mag.coerceAtMost(BLAST_LEAN)
    }

    /** Horizontal part displacement. */
    fun partOffset(dirX: Float, dirZ: Float, strength: Float, out: FloatArray) {
        // Strength is clamped to 0..1, so the push never exceeds PART_PUSH, and Y stays 0.
        val k = strength.coerceIn(0f, 1f)
        out[0] = dirX * PART_PUSH * k
        out[1] = 0f
        out[2] = dirZ * PART_PUSH * k
    }

    /**
     * The vertex's component along the lean direction and its Y rotate together in that vertical
     * plane, the perpendicular part is kept, and out receives the displacement rather than the new
     * position. For example, rel (0,1,0), dir +X and angle 0.52 give newAlong ≈0.497 and newY
     * ≈0.868, so the offset is (0.497, -0.132, 0).
     */
    fun leanRotate(
        relX: Float,
        relY: Float,
        relZ: Float,
        dirX: Float,
        dirZ: Float,
        angle: Float,
        out: FloatArray,
    ) {
        out[0] = 0f
        out[1] = 0f
        out[2] = 0f
        // Because out is zeroed first, a near-zero angle returns a zero offset.
        if (angle <= 0.0001f) return
        val along = relX * dirX + relZ * dirZ
        val perpX = relX - along * dirX
        val perpZ = relZ - along * dirZ
        val c = kotlin.math.cos(angle)
        val s = kotlin.math.sin(angle)
        val newAlong = along * c + relY * s
        val newY = -along * s + relY * c
        val nx = perpX + newAlong * dirX
        val nz = perpZ + newAlong * dirZ
        out[0] = nx - relX
        out[1] = newY - relY
        out[2] = nz - relZ
    }

    /** Flat pad deform: slide along the lean, dip, and tilt scaled by lean. */
    fun padDeform(relX: Float, relZ: Float, dirX: Float, dirZ: Float, lean: Float, dip: Float, out: FloatArray) {
        // The horizontal slide is 0.22·lean along dir for every vertex. Vertically, the pad dips
        // by dip and tilts by 0.55·lean per block along dir. For example, lean 0.28, dip 0.11 and
        // a vertex 0.5 ahead give y = -0.11 - 0.077 = -0.187, while 0.5 behind gives -0.033.
        val along = relX * dirX + relZ * dirZ
        out[0] = dirX * lean * 0.22f
        out[1] = -dip - along * lean * 0.55f
        out[2] = dirZ * lean * 0.22f
    }

    /** Pressure-weighted canopy push + dip (leaves stamp). */
    fun leavesDeform(
        px: Float,
        py: Float,
        pz: Float,
        xs: FloatArray,
        ys: FloatArray,
        zs: FloatArray,
        rs: FloatArray,
        bx: FloatArray,
        by: FloatArray,
        bz: FloatArray,
        br: FloatArray,
        bp: FloatArray,
        out: FloatArray,
    ) {
        // Two passes build one push vector: entities use squared linear falloff over 3D distance,
        // and blasts use BlastImpulse.falloff times power. Both passes scale their vertical share
        // by 0.28.
        var ax = 0f
        var ay = 0f
        var az = 0f
        val n = minOf(xs.size, ys.size, zs.size, rs.size)
        for (i in 0 until n) {
            // Entities affect canopy vertices from 0.6 below to 2.4 above their Y.
            if (py < ys[i] - 0.6f || py > ys[i] + 2.4f) continue
            val dx = px - xs[i]; val dy = py - ys[i]; val dz = pz - zs[i]
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val r = rs[i].coerceAtLeast(1.2f)
            if (dist >= r) continue
            // Falloff is squared. For example, dist 0.6 with the radius floored at 1.2 gives fall
            // 0.5 and w 0.25.
            val fall = 1f - dist / r
            val w = fall * fall
            // A vertex almost at an entity's centre is pushed along +X instead of using a
            // near-zero-length direction.
            if (dist < 0.08f) { ax += w; continue }
            val inv = 1f / dist
            ax += dx * inv * w; ay += dy * inv * w * 0.28f; az += dz * inv * w
        }
        val bn = minOf(bx.size, by.size, bz.size, br.size, bp.size)
        for (i in 0 until bn) {
            if (bp[i] <= 0.0001f) continue
            val dx = px - bx[i]; val dy = py - by[i]; val dz = pz - bz[i]
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val w = BlastImpulse.falloff(dist, br[i]) * bp[i]
            if (w <= 0.0001f) continue
            val horiz = sqrt(dx * dx + dz * dz)
            if (horiz < 0.08f) { ax += w; continue }
            // The horizontal push uses the horizontal unit vector, while the vertical part uses dy
            // over the full 3D distance.
            ax += dx / horiz * w; ay += dy / dist * w * 0.28f; az += dz / horiz * w
        }
        // horiz is measured before normalisation, so the dip follows the raw sideways sum clamped
        // to 1.
        val horiz = sqrt(ax * ax + az * az)
        val len = sqrt(ax * ax + ay * ay + az * az)
        // Only sums longer than 1 are rescaled to unit length, so the total push never exceeds
        // LEAVES_PUSH, and weaker sums keep their size.
        if (len > 1f) {
            val s = 1f / len
            ax *= s; ay *= s; az *= s
        }
        out[0] = LEAVES_PUSH * ax
        // The dip adds to the vertical push. For example, a unit sideways push with ay 0 gives
        // -0.04.
        out[1] = LEAVES_PUSH * ay - LEAVES_DIP * horiz.coerceAtMost(1f)
        out[2] = LEAVES_PUSH * az
    }

    /**
     * Ambient wind offsets. **Leaves** scale with `height01` and add a small vertical bob;
     * **grass** sways along the wind heading without height scaling.
     */
    fun windOffset(
        px: Float,
        pz: Float,
        height01: Float,
        gameTime: Long,
        strength: Float,
        leaves: Boolean,
        out: FloatArray,
    ) {
        out[0] = 0f
        out[1] = 0f
        out[2] = 0f
        // Near-zero strength leaves all three offsets at zero and skips the WindField calls.
        if (strength <= 0.001f) return
        val heading = WindField.headingRad(gameTime)
        val gust = WindField.gust(gameTime)
        // The phase depends on position, so neighbouring plants sway out of step. Grass leaves
        // out[1] at 0.
        // Time term is wrapped in double math to 20π, a whole period of both sin(phase) and
        // cos(phase * 0.7f).
        val phase = px * 0.55f + pz * 0.37f + ((gameTime * 0.09) % (20 * PI)).toFloat()
        val wave = sin(phase)
        if (leaves) {
            // Leaves at or below height01 0.08 stay still.
            if (height01 <= 0.08f) return
            // For example, strength 1, gust 1 and height 0.5 give amp 0.05. The bob is then at
            // most 0.009, cycling at 0.7 times the sway rate.
            val amp = WIND_LEAVES * strength * gust * height01
            val sway = wave * amp
            // In both branches, sin(heading) and -cos(heading) give the horizontal wind direction
            // on X and Z.
            out[0] = sin(heading) * sway
            out[1] = cos(phase * 0.7f) * amp * 0.18f
            out[2] = -cos(heading) * sway
        } else {
            // At full strength and gust 1, grass sway peaks at 0.14 blocks.
            val sway = wave * WIND_GRASS * strength * gust
            // Forward along the wind heading.
            out[0] = sin(heading) * sway
            out[2] = -cos(heading) * sway
        }
    }

    /** Sorted stamp of quantized positions. */
    fun motionStamp(xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int = -1): LongArray {
        // This allocates an array of exactly the resolved count and delegates, so its contents
        // match fillMotionStamp called with the same count.
        val n = stampCount(xs, ys, zs, count)
        val out = LongArray(n)
        fillMotionStamp(xs, ys, zs, n, out)
        return out
    }

    fun fillMotionStamp(xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int, dest: LongArray): Int {
        // The count is clamped to dest's size. The returned n counts the valid sorted entries, and
        // it is the value to pass to stampsEqual.
        val n = stampCount(xs, ys, zs, count).coerceAtMost(dest.size)
        for (i in 0 until n) dest[i] = packMotion(xs[i], ys[i], zs[i])
        // Sorting makes a stamp independent of input order, so the same positions in a different
        // order compare equal and skipContains can binary search.
        dest.sort(0, n)
        return n
    }

    /**
     * X and Z are quantized to quarter blocks and Y to whole blocks, and the masks keep 21, 22 and
     * 21 bits, so values wrap modulo each field width. For example, x 1.3 gives 5, y 64.9 gives
     * 64, and z -0.1 gives -1, masked to 0x1FFFFF.
     */
    fun packMotion(x: Float, y: Float, z: Float): Long {
        val qx = kotlin.math.floor(x * 4f).toInt()
        val qy = kotlin.math.floor(y).toInt()
        val qz = kotlin.math.floor(z * 4f).toInt()
        return (qx.toLong() and 0x1FFFFFL) or
            ((qy.toLong() and 0x3FFFFFL) shl 21) or
            ((qz.toLong() and 0x1FFFFFL) shl 43)
    }

    /** Sorted stamp of the 16³ sections containing the given positions. */
    fun sectionStamp(xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int = -1): LongArray {
        // Like motionStamp, this allocates an array of exactly the resolved count and delegates to
        // the fill form.
        val n = stampCount(xs, ys, zs, count)
        val out = LongArray(n)
        fillSectionStamp(xs, ys, zs, n, out)
        return out
    }

    fun fillSectionStamp(xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int, dest: LongArray): Int {
        // As with fillMotionStamp, only the first n slots of dest are written and sorted, and n is
        // returned.
        val n = stampCount(xs, ys, zs, count).coerceAtMost(dest.size)
        for (i in 0 until n) dest[i] = packSection(xs[i], ys[i], zs[i])
        dest.sort(0, n)
        return n
    }

    /**
     * Only the first aN and bN entries are compared, so stamps filled into reused, larger buffers
     * compare by their valid prefix alone.
     */
    fun stampsEqual(a: LongArray, aN: Int, b: LongArray, bN: Int): Boolean {
        if (aN != bN) return false
        for (i in 0 until aN) if (a[i] != b[i]) return false
        return true
    }

    /**
     * A non-negative count is capped to the shortest array, and a negative count means all
     * entries.
     */
    private fun stampCount(xs: FloatArray, ys: FloatArray, zs: FloatArray, count: Int): Int =
        if (count >= 0) count.coerceIn(0, minOf(xs.size, ys.size, zs.size))
        else minOf(xs.size, ys.size, zs.size)

    /**
     * Sections are floor(v/16), so -1 lands in section -1 and 15.9 in section 0. X and Z take 22
     * bits and Y takes 20, with X lowest, Z in the middle and Y on top.
     */
    fun packSection(x: Float, y: Float, z: Float): Long {
        val sx = kotlin.math.floor(x / 16f).toInt()
        val sy = kotlin.math.floor(y / 16f).toInt()
        val sz = kotlin.math.floor(z / 16f).toInt()
        return (sx.toLong() and 0x3FFFFFL) or
            ((sz.toLong() and 0x3FFFFFL) shl 22) or
            ((sy.toLong() and 0xFFFFFL) shl 44)
    }

    /** Binary search in a sorted stamp. */
    fun skipContains(sorted: LongArray, key: Long): Boolean =
        java.util.Arrays.binarySearch(sorted, key) >= 0

    /** Plant block center on an axis; a coordinate just past a block face counts toward the lower cell. */
    fun blockStemAxis(v: Float): Float {
        // For example, v 3.02 has fraction 0.02 < 0.05, so it counts as cell 2 and returns 2.5. v
        // 3.2 returns 3.5, and v 0.02 is itself below STEM_FACE, so it stays in cell 0.
        var fl = kotlin.math.floor(v)
        if ((v - fl) < STEM_FACE && v >= STEM_FACE) fl -= 1f
        return fl + 0.5f
    }

    fun blockStemX(localX: Float): Float = blockStemAxis(localX)

    /** Y of the plant's base cell; upper halves step down one block to the lower half. */
    fun blockStemY(localY: Float, upper: Boolean): Float {
        // Unlike the X and Z form, this returns the cell's floor rather than its centre. For
        // example, an upper half at 65.01 is nudged to 64, minus 1, giving 63.
        var fl = kotlin.math.floor(localY)
        if ((localY - fl) < STEM_FACE && localY >= STEM_FACE) fl -= 1f
        return fl - plantLift(upper)
    }

    fun blockStemZ(localZ: Float): Float = blockStemAxis(localZ)

    /** Stores the block index within a section in the low bits of the quantized [position]. */
    fun encodeRootMarker(position: Float, blockInSection: Int): Float {
        // Example: position 0.5 and index 5 give 8.5·32768 = 278528, and replacing its low four
        // bits with 5 gives 278533. The extra quarter step keeps the stored value inside that
        // quantum when decoded.
        val q = ((position + POSITION_OFFSET) * POSITION_SCALE).toInt()
        val masked = (q and ROOT_MARKER_MASK.inv()) or (blockInSection and ROOT_MARKER_MASK)
        return (masked + 0.25f) / POSITION_SCALE - POSITION_OFFSET
    }

    fun decodeRootMarker(position: Float): Int {
        // Decoding adds half a step and truncates. For 278533.25 that gives 278533.75, then
        // 278533, and the low bits give 5.
        val q = ((position + POSITION_OFFSET) * POSITION_SCALE + 0.5f).toInt()
        return q and ROOT_MARKER_MASK
    }

    /** Whether a camera-relative XZ point lies beyond the squared range. */
    fun camRelFar(x: Float, z: Float, range2: Float): Boolean =
        x * x + z * z > range2

    /** Absolute observer moved this tick (eye x/y/z)? Non-finite always true. */
    fun camMoved(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float, eps2: Float = GPU_CAM_EPS2): Boolean {
        // Only the previous eye b is tested for non-finite values, so a NaN previous position
        // forces true. The default eps2 means more than 0.01 blocks of 3D drift.
        if (!bx.isFinite() || !by.isFinite() || !bz.isFinite()) return true
        val dx = ax - bx; val dy = ay - by; val dz = az - bz
        return dx * dx + dy * dy + dz * dz > eps2
    }

    /**
     * XZ bounds of all circles plus a margin, written as [minX, minZ, maxX, maxZ].
     * Empty input gives min > max.
     */
    fun xzBounds(
        xs: FloatArray, zs: FloatArray, rs: FloatArray, n: Int,
        extraX: FloatArray, extraZ: FloatArray, extraR: FloatArray, extraN: Int,
        out: FloatArray,
    ) {
        // Two sets of circles grow a single box. Negative radii count as 0, and n and extraN are
        // capped to their array sizes.
        var minX = Float.POSITIVE_INFINITY
        var minZ = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxZ = Float.NEGATIVE_INFINITY
        val a = minOf(n, xs.size, zs.size, rs.size)
        for (i in 0 until a) {
            val r = rs[i].coerceAtLeast(0f)
            minX = min(minX, xs[i] - r); maxX = max(maxX, xs[i] + r)
            minZ = min(minZ, zs[i] - r); maxZ = max(maxZ, zs[i] + r)
        }
        val b = minOf(extraN, extraX.size, extraZ.size, extraR.size)
        for (i in 0 until b) {
            val r = extraR[i].coerceAtLeast(0f)
            minX = min(minX, extraX[i] - r); maxX = max(maxX, extraX[i] + r)
            minZ = min(minZ, extraZ[i] - r); maxZ = max(maxZ, extraZ[i] + r)
        }
        // With no circles, minX stays infinite, and the fixed [1, 1, -1, -1] marks an empty box
        // whose min exceeds its max.
        if (minX > maxX) {
            out[0] = 1f; out[1] = 1f; out[2] = -1f; out[3] = -1f
            return
        }
        // Each side is widened by 2.5 blocks. For example, a single circle at x 10 with radius 2
        // gives x bounds 5.5 to 14.5.
        val pad = 2.5f
        out[0] = minX - pad; out[1] = minZ - pad; out[2] = maxX + pad; out[3] = maxZ + pad
    }
}
