package unnamed

/** ID matching and anchor helpers for hanging vines. */
object HangingVineMath {
    fun isHangingVinePath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        // Exclusions run before the suffix tests, so an id such as "twisting_vines" never reaches
        // the "_vines" match.
        if ("pumpkin" in id || "melon" in id) return false
        if ("twisting" in id || "dripleaf" in id) return false
        return id == "vine" ||
            "weeping_vines" in id ||
            "cave_vines" in id ||
            id == "pale_hanging_moss" ||
            id.endsWith("_vines") ||
            id.endsWith("_vines_plant")
    }

    fun isClimbingVinePath(path: String): Boolean = isTwistingPath(path)

    /** Weeping / naturally pendulous hangers (not vanilla vine). */
    fun isLooseHangingPath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return id == "pale_hanging_moss" || "weeping_vines" in id || "cave_vines" in id
    }

    /** Matches twisting vine ids. */
    fun isTwistingPath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        return "twisting" in id
    }

    /**
     * Requires an anchor. Loose hangers count when any segment is free or none hug;
     * others need at least one free segment and no more hugging than free ones.
     */
    fun isHangingStrand(hasAnchor: Boolean, hugging: Int, free: Int, loose: Boolean = false): Boolean {
        if (!hasAnchor) return false
        // Loose hangers pass even with no free segment, provided nothing hugs. For example,
        // hugging 0 with free 0 is true.
        if (loose) return free > 0 || hugging == 0
        if (free <= 0) return false
        return free >= hugging
    }

    fun vineCeilingAnchor(air: Boolean, hangingTracked: Boolean): Boolean =
        !air && !hangingTracked

    /** Midpoint between top and bottom rows, centred in the block. */
    fun windAnchorY(topY: Int, bottomY: Int): Double =
        (topY + bottomY) * 0.5 + 0.5
}
