/*
 * Filters block paths by name, rejecting ids whose text suggests a partial shape or a fixture
 * rather than a plain block. allowPath lowercases the path and trims it to the text after the last
 * ':', '.' and '/'. It then returns the negation of isBuildingShape, which tests a list of
 * substrings and a wall pattern.
 */
package unnamed

object HangingPayloadMath {

    /**
     * For "minecraft:oak_stairs" the id is "oak_stairs", which contains "stair", so the result is
     * false; an empty id matches nothing and is allowed.
     */
    fun allowPath(path: String): Boolean {
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('.').substringAfterLast('/')
        return !isBuildingShape(id)
    }

    /**
     * Matching is by plain substring, so "smooth_stone_slab" is rejected through "slab" whatever
     * material precedes it.
     */
    fun isBuildingShape(id: String): Boolean = when {
        "stair" in id -> true
        "slab" in id -> true
        "fence" in id -> true
        "pane" in id -> true
        "door" in id -> true
        "trapdoor" in id -> true
        "gate" in id -> true
        "carpet" in id -> true
        "pressure_plate" in id -> true
        "button" in id -> true
        "torch" in id -> true
        "ladder" in id -> true
        "bars" in id -> true
        "chain" in id -> true
        "lantern" in id -> true
        "sign" in id -> true
        "banner" in id -> true
        "vine" in id -> true
        "candle" in id -> true
        "flower" in id -> true
        "sapling" in id -> true
        "potted" in id -> true
        "chest" in id -> true
        "anvil" in id -> true
        "hopper" in id -> true
        "cauldron" in id -> true
        "bell" in id -> true
        "bed" in id -> true
        "piston" in id -> true
        "lectern" in id -> true
        "enchant" in id -> true
        "brewing" in id -> true
        "composter" in id -> true
        "grindstone" in id -> true
        "stonecutter" in id -> true
        "loom" in id -> true
        "campfire" in id -> true
        "lightning_rod" in id -> true
        "end_rod" in id -> true
        "pointed" in id -> true
        "dripstone" in id -> true
        "amethyst_cluster" in id -> true
        "bud" in id -> true
        "head" in id -> true
        "skull" in id -> true
        "rail" in id -> true
        "carpet" in id -> true
        // The wall test is positional: it matches "cobblestone_wall", "wall_" prefixes and
        // "_wall_" infixes, but not other ids that merely contain "wall".
        id.endsWith("_wall") || id.startsWith("wall_") || "_wall_" in id -> true
        else -> false
    }
}
