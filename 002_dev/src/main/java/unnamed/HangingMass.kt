/*
 * Maps a block identifier to a Feel triple of mass, drive and sway multiplier for hanging
 * payloads. forPayload reduces the path to a bare lowercase id and tests material predicates in a
 * fixed order. It returns the catalog Feel of the first predicate that matches. Ids that match
 * none fall through to fromDestroySpeed, which derives a Feel from the block's destroy speed. The
 * object holds only constants and has no mutable state, so calls need no particular order.
 */
package unnamed

/**
 * Catalog material-card wind feels for hanging payloads (Minecraft-scale heaviness).
 */
object HangingMass {

    const val LANTERN = 1.0f
    const val CHAIN = 0.88f
    const val CHAIN_DRIVE = 0.75f
    const val CHAIN_SWAY = 0.88f
    const val VINE = 0.72f
    const val VINE_DRIVE = 0.78f
    const val VINE_SWAY = 1.05f

    /**
     * Groups three tuning values per material; across the catalog, mass spans 0.68 to 2.6, drive
     * spans 0.4 to 1.0 and swayMul spans 0.61 to 1.0.
     */
    data class Feel(
        val mass: Float,
        val drive: Float,
        val swayMul: Float,
    )

    val HAY = Feel(0.88f, 0.75f, 0.88f)
    val GOLD = Feel(2.6f, 0.4f, 0.7f)
    val NETHERITE = Feel(2.35f, 0.45f, 0.74f)
    val IRON = Feel(2.15f, 0.55f, 0.82f)
    val COPPER = Feel(1.85f, 0.82f, 0.92f)
    val GEM = Feel(1.7f, 0.88f, 0.95f)
    val OBSIDIAN = Feel(1.95f, 0.8f, 0.9f)
    val STONE = Feel(1.4f, 1.0f, 1.0f)
    val DIRT = Feel(1.12f, 1.0f, 1.0f)
    val WOOD = Feel(1.02f, 0.95f, 0.98f)
    val SIGN = Feel(0.68f, 0.72f, 0.88f)
    val GLASS = Feel(0.98f, 0.9f, 0.92f)
    val WOOL = Feel(0.93f, 0.5f, 0.66f)
    val LEAVES = Feel(0.91f, 0.47f, 0.63f)
    val SNOW = Feel(0.9f, 0.45f, 0.61f)

    fun forPayload(path: String, destroySpeed: Float = 1f): Feel {
        /**
         * Keeps only the text after the last ':' and then after the last '.', so
         * "Minecraft:Block.Minecraft.Gold_Block" becomes "gold_block" and resolves to GOLD.
         */
        val id = path.lowercase().substringAfterLast(':').substringAfterLast('.')
        /**
         * The order matters because predicates overlap: "sandstone" contains both "sand" and
         * "stone", but isDirt excludes it, so it reaches isStone. "redstone_block" is caught by
         * isGem before isStone sees it. An unmatched id with the default destroySpeed of 1 gets
         * mass 1.02 and therefore DIRT.
         */
        return when {
            isHay(id) -> HAY
            isGold(id) -> GOLD
            isNetherite(id) -> NETHERITE
            isIron(id) -> IRON
            isCopper(id) -> COPPER
            isGem(id) -> GEM
            isObsidian(id) -> OBSIDIAN
            isWool(id) -> WOOL
            isLeaves(id) -> LEAVES
            isSnow(id) -> SNOW
            isGlass(id) -> GLASS
            isWood(id) -> WOOD
            isDirt(id) -> DIRT
            isStone(id) -> STONE
            else -> fromDestroySpeed(destroySpeed)
        }
    }

    /**
     * Maps destroy speed linearly to mass as 0.9 plus 0.12 per unit, clamped to 0.9..1.9, then
     * buckets the result. Speed 0.5 gives 0.96 and a light Feel carrying that mass, speed 2 gives
     * 1.14 and DIRT, and speed 5 gives 1.5 and STONE. Speed 50 clamps to 1.9 and gets drive 0.85.
     */
    fun fromDestroySpeed(destroySpeed: Float): Feel {
        // Negative speeds return OBSIDIAN before any arithmetic runs.
        if (destroySpeed < 0f) return OBSIDIAN
        val mass = (0.9f + destroySpeed * 0.12f).coerceIn(0.9f, 1.9f)
        return when {
            mass <= 1.0f -> Feel(mass, 0.83f, 0.96f)
            mass <= 1.25f -> DIRT
            mass <= 1.6f -> STONE
            else -> Feel(mass, 0.85f, 0.92f)
        }
    }

    /**
     * Exact ids, plus any id ending in "_hay_block", share the HAY Feel.
     */
    private fun isHay(id: String): Boolean =
        id == "hay_block" || id.endsWith("_hay_block") ||
            id == "dried_kelp_block" || id == "moss_block" || id == "pale_moss_block" ||
            id == "sponge" || id == "wet_sponge"

    private fun isGold(id: String): Boolean =
        id == "gold_block" || id == "raw_gold_block" || id.endsWith("_gold_block")

    private fun isNetherite(id: String): Boolean =
        id.contains("netherite_block") || id == "ancient_debris"

    private fun isIron(id: String): Boolean =
        id == "iron_block" || id == "raw_iron_block" || id.endsWith("_iron_block")

    /**
     * Requires "copper" and a block-style name and rejects anything containing "ore". So
     * "waxed_copper_block" matches and "copper_ore" does not, while copper ids without a block
     * suffix fall to later checks.
     */
    private fun isCopper(id: String): Boolean =
        id.contains("copper") && (id.endsWith("_block") || id.contains("copper_block")) &&
            !id.contains("ore")

    private fun isGem(id: String): Boolean =
        id == "diamond_block" || id == "emerald_block" || id == "lapis_block" ||
            id == "coal_block" || id == "redstone_block" || id == "quartz_block" ||
            id == "amethyst_block"

    private fun isObsidian(id: String): Boolean =
        id == "obsidian" || id == "crying_obsidian" || id == "respawn_anchor"

    /**
     * Uses substring tests, so any id containing a listed fragment counts; this check runs last,
     * after isDirt and isWood have claimed their fragments.
     */
    private fun isStone(id: String): Boolean =
        id.contains("stone") || id.contains("deepslate") || id.contains("brick") ||
            id.contains("cobble") || id.contains("tuff") || id.contains("basalt") ||
            id.contains("netherrack") || id.contains("blackstone") || id.contains("end_stone") ||
            id.contains("granite") || id.contains("diorite") || id.contains("andesite") ||
            id.contains("calcite") || id.contains("dripstone") || id.contains("concrete") ||
            id.contains("terracotta") || id.contains("prismarine") || id.contains("purpur")

    /**
     * && binds tighter than ||, so the sandstone exclusion applies only to the "sand" test.
     */
    private fun isDirt(id: String): Boolean =
        id.contains("dirt") || id.contains("grass_block") || id.contains("podzol") ||
            id.contains("mycelium") || id.contains("mud") || id.contains("sand") &&
            !id.contains("sandstone") || id.contains("gravel") || id.contains("clay") ||
            id.contains("soul_sand") || id.contains("soul_soil")

    /**
     * Likewise, the redstone exclusion guards only the "stem" test.
     */
    private fun isWood(id: String): Boolean =
        id.contains("planks") || id.contains("log") || id.endsWith("_wood") ||
            id.contains("hyphae") || id.contains("stem") && !id.contains("redstone") ||
            id == "bamboo_block" || id == "stripped_bamboo_block"

    private fun isGlass(id: String): Boolean =
        id.contains("glass") || id == "ice" || id == "packed_ice" || id == "blue_ice" ||
            id.contains("ice")

    private fun isWool(id: String): Boolean = id.contains("wool")

    private fun isLeaves(id: String): Boolean =
        id.contains("leaves") || id.contains("leaf_litter")

    private fun isSnow(id: String): Boolean =
        id == "snow_block" || id == "powder_snow" || id == "snow"
}
