/*
 * Pure helpers for hanging vines: a name test for vine block paths, a strand test comparing free
 * and hugging counts, a ceiling anchor test and a wind anchor height.
 */
package unnamed

/** Path and strand checks for hanging vines. */
object HangingVineMath {

    fun isHangingVinePath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('/')
        // Exclusions come first, so "twisting_vines" is rejected even though it ends with
        // "_vines"; unlike the payload helpers, this trim does not strip '.'.
        return when {
            "twisting" in id || "pumpkin" in id || "melon" in id -> false
            id == "vine" -> true
            "weeping_vines" in id -> true
            "cave_vines" in id -> true
            id == "pale_hanging_moss" -> true
            id.endsWith("_vines") -> true
            id.endsWith("_vines_plant") -> true
            else -> false
        }
    }

    /**
     * Needs an anchor and at least one free segment, then free must reach hugging: 3 free against
     * 3 hugging passes, 2 against 3 fails.
     */
    fun isHangingStrand(hasAnchor: Boolean, hugging: Int, free: Int): Boolean {
        if (!hasAnchor || free <= 0) return false
        return free >= hugging
    }

    fun vineCeilingAnchor(air: Boolean, hangingTracked: Boolean): Boolean =
        !air && !hangingTracked

    /**
     * Takes the midpoint of the two block rows plus half a block, so top 70 and bottom 64 give
     * 67.5.
     */
    fun windAnchorY(topY: Int, bottomY: Int): Double =
        (topY + bottomY) * 0.5 + 0.5
}
