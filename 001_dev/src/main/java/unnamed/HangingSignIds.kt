package unnamed

/** Resource-key matching for hanging sign blocks and item models (wall vs ceiling, IDs, etc.). */
object HangingSignIds {
    /** Item/block id ends with `hanging_sign` (standard + suffixed variants). */
    fun isHangingSign(path: String): Boolean {
        // Keeps text after the last ':' and '.', so "ns:oak_hanging_sign" gives
        // "oak_hanging_sign"; wall variants also match.
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('.')
        return id.endsWith("_hanging_sign") || id == "hanging_sign"
    }

    /** Wall hanging sign IDs. */
    fun isWallHangingSign(path: String): Boolean =
        "wall_hanging_sign" in path.lowercase()
}
