/*
 * Detects Xaero's world map and minimap first by Fabric mod id, then by whether known Xaero
 * classes can be loaded.
 */
package dev.dorravo.client.xaero

import net.fabricmc.loader.api.FabricLoader

/** Обнаружение Xaero через FabricLoader с запасной проверкой классов. */
object XaeroModDetection {
    private val WORLD_MAP_MOD_IDS = listOf("xaeroworldmap")
    /**
     * Either of these ids counts as the minimap being present.
     */
    private val MINIMAP_MOD_IDS = listOf("xaerominimap", "xaerobetterpvp")

    fun isWorldMapLoaded(): Boolean =
        WORLD_MAP_MOD_IDS.any(FabricLoader.getInstance()::isModLoaded) ||
            hasClass("xaero.map.core.XaeroWorldMapCore")

    fun isMinimapLoaded(): Boolean =
        MINIMAP_MOD_IDS.any(FabricLoader.getInstance()::isModLoaded) ||
            hasClass("xaero.common.HudMod") ||
            hasClass("xaero.hud.HudSession")

    /**
     * Produces "World Map", "Minimap", "World Map + Minimap" or "none".
     */
    fun describeLoaded(): String =
        buildString {
            if (isWorldMapLoaded()) append("World Map")
            if (isMinimapLoaded()) {
                if (isNotEmpty()) append(" + ")
                append("Minimap")
            }
            if (isEmpty()) append("none")
        }

    /**
     * Passing false means the class is located without running its static initialisers. Any
     * failure, missing classes included, becomes null.
     */
    fun loadClass(name: String): Class<*>? =
        try {
            Class.forName(name, false, modClassLoader())
        } catch (_: Throwable) {
            null
        }

    private fun hasClass(name: String): Boolean = loadClass(name) != null

    /**
     * Falls back to this object's own loader when the thread has no context loader.
     */
    private fun modClassLoader(): ClassLoader =
        Thread.currentThread().contextClassLoader
            ?: XaeroModDetection::class.java.classLoader
}
