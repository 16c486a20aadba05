package dev.dorravo.visual

/**
 * Shared transmission model for wind sheltering.
 *
 * 1.0 = air / fully passable; 0.0 = opaque solid; fractional values are
 * blocks that let wind through a little or a lot. Partial-volume solids
 * (slabs, stairs, snow layers, etc.) derive permeability from their filled
 * volume — the more of the cell a shape fills, the lower its permeability.
 */
object WindPermeability {
    const val AIR = 1f
    const val FOLIAGE = 0.75f
    const val OPEN_DOOR = 0.9f
    const val CLOSED_DOOR = 0.05f
    const val FENCE = 0.4f
    const val PANE = 0.38f
    const val SOLID = 0f
    /**
     * A threshold, not a block value: anything below it counts as opaque, including CLOSED_DOOR
     * and graded shapes clamped to 0.15.
     */
    const val OPAQUE = 0.2f

    /**
     * [path] is a `minecraft:…` block id or short path; [open] is door/trapdoor
     * open state (null when unknown). [volume] is 0 (air/open) … 1 (full solid)
     * for non-special blocks.
     */
    fun of(path: String, open: Boolean? = null, volume: Float = 1f): Float {
        // Strips the namespace and any path prefix, so "minecraft:oak_door" becomes "oak_door"; an
        // empty id is treated as air.
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        if (id.isEmpty() || id == "air" || id == "cave_air" || id == "void_air") return AIR

        // Hanging signs, chains, banners, lanterns — let wind flow through.
        if (WindShelterMath.isHangingDecoration(id)) return AIR

        // Foliage (leaves, vines, moss, …).
        if (WindShelterMath.isFoliage(id)) return FOLIAGE

        // Doors & gates & trapdoors: only a known-open one passes most wind.
        if (isDoorLike(id)) {
            // An unknown (null) open state is treated as closed.
            return if (open == true) OPEN_DOOR else CLOSED_DOOR
        }

        // Fences / bars / grates: thin posts & rails — substantial wind passes.
        if (isFenceLike(id)) return FENCE
        if (isPaneLike(id)) return PANE

        // Anything else is graded by how much of the cell its shape fills.
        if (volume <= 0.02f) return AIR
        if (volume >= 0.95f) return SOLID
        // A half slab at volume 0.5 gives 0.5; a thin layer at 0.125 clamps to 0.6; volume 0.9
        // clamps to 0.15, which is opaque.
        return (1f - volume).coerceIn(0.15f, 0.6f)
    }

    /**
     * Strict comparison: exactly 0.2 still counts as passable.
     */
    fun isOpaque(permeability: Float): Boolean = permeability < OPAQUE

    fun marchFactor(permeability: Float): Float =
        if (isOpaque(permeability)) 0f else permeability

    /** True when this cell is passable but the one above it is opaque. */
    fun isCover(here: Float, above: Float): Boolean =
        isOpaque(above) && !isOpaque(here)

    /** Horizontal passage through a below/here/above column; an opaque cover above is left out. */
    fun horizontal(below: Float, here: Float, above: Float, openPassage: Boolean): Float {
        // A roof directly above must not count against sideways flow, or every covered cell would
        // read as blocked.
        return if (isCover(here, above)) stack(openPassage, below, here)
        else stack(openPassage, below, here, above)
    }

    fun stack(lower: Float, upper: Float, openPassage: Boolean): Float =
        stack(openPassage, lower, upper)

    /**
     * Serial transmission for wind passing through successive cells.
     * Open-sky / open-side tests use [openPassage] (best gap); anything
     * else uses the strict weakest-link chain.
     */
    fun stack(openPassage: Boolean, vararg layers: Float): Float {
        if (layers.isEmpty()) return AIR
        // Layers 0.4, 0.75, 0 give 0.75 as an open passage but 0 as a strict chain.
        return if (openPassage) layers.reduce { a, b -> maxOf(a, b) }
        else layers.reduce { a, b -> minOf(a, b) }
    }

    /** Filled volume fraction of a normalized collision AABB inside one cell. */
    fun volumeFraction(minX: Double, minY: Double, minZ: Double, maxX: Double, maxY: Double, maxZ: Double): Float {
        // Each extent is clamped, so an inverted box gives 0; a bottom slab of 1×0.5×1 gives 0.5.
        val vx = (maxX - minX).coerceIn(0.0, 1.0)
        val vy = (maxY - minY).coerceIn(0.0, 1.0)
        val vz = (maxZ - minZ).coerceIn(0.0, 1.0)
        return (vx * vy * vz).toFloat().coerceIn(0f, 1f)
    }

    fun isDoorLike(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id.endsWith("_door") || id == "door" ||
            id.endsWith("_fence_gate") || id.endsWith("_gate") || id == "fence_gate" ||
            id.endsWith("_trapdoor") || id == "trapdoor"
    }

    fun isFenceLike(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        if (id.contains("fence_gate") || id.contains("hanging") || id.contains("sign") || id.contains("banner")) {
            return false
        }
        return id.endsWith("_fence") || id == "fence" || id.endsWith("_wall") ||
            id == "iron_bars" || id.endsWith("_bars") || id.contains("grate")
    }

    fun isPaneLike(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id.endsWith("_pane") || id.contains("pane")
    }
}
