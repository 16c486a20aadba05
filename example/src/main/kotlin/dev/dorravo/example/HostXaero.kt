package dev.dorravo.example

import dev.dorravo.client.mixin.xaero.GuiMapClaimMixin
import dev.dorravo.client.xaero.HfClaimHighlights
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable
import xaero.hud.minimap.BuiltInHudModules
import xaero.hud.minimap.module.MinimapSession
import xaero.map.WorldMapSession
import xaero.map.gui.IRightClickableElement
import xaero.map.world.MapDimension
import xaero.map.world.MapWorld
import xaero.common.minimap.highlight.HighlighterRegistry as MinimapRegistry
import xaero.map.highlight.HighlighterRegistry as WorldMapRegistry

/**
 * Xaero's Minimap and World Map loaded beside the program, with the program's xaero mixins applied: the mod ids are
 * registered when made (before the client starts), and [openSessions] plays a world's sessions being created.
 */
class HostXaero {
    var worldMap = WorldMapRegistry()
        private set
    var minimap = MinimapRegistry()
        private set
    /** The world map's current dimension, whose highlight handler records the region hashes cleared. */
    val dimension = MapDimension()

    init {
        FabricLoader.getInstance().registerMod("xaerominimap", "1.0.0")
        FabricLoader.getInstance().registerMod("xaeroworldmap", "1.0.0")
    }

    /**
     * New registries (the *HighlighterRegistryMixin hooks run at the end of each constructor), then the sessions,
     * whose *SessionMixin hooks run just before each freezes its registry with end().
     */
    fun openSessions(): HostXaero {
        worldMap = WorldMapRegistry().also { HfClaimHighlights.ensureWorldMapRegistered(it) }
        minimap = MinimapRegistry().also { HfClaimHighlights.ensureMinimapRegistered(it) }
        val session = WorldMapSession()
        session.mapProcessor.setMapWorld(MapWorld().apply { setCurrentDimension(dimension) })
        HfClaimHighlights.tryRegisterWorldMapFromSession(session)
        worldMap.end()
        HfClaimHighlights.tryRegisterMinimapFromSession(MinimapSession(BuiltInHudModules.MINIMAP))
        minimap.end()
        WorldMapSession.setCurrentSession(session)
        return this
    }
}

/** Xaero's world map screen with the mouse over a block, as GuiMapClaimMixin sees it (the map is right-clickable). */
class HostGuiMap(
    @JvmField var mouseBlockPosX: Int,
    @JvmField var mouseBlockPosZ: Int,
    @JvmField var mouseBlockDim: ResourceKey<Level>?,
) : GuiMapClaimMixin(), IRightClickableElement {
    /** The map's right-click menu: its own entries (none here), then what the mixin appends when the method returns. */
    fun getRightClickOptions(): ArrayList<Any?> {
        val options = ArrayList<Any?>()
        GuiMapClaimMixin::class.java.getDeclaredMethod("dorravo\$appendClaimCard", CallbackInfoReturnable::class.java)
            .apply { isAccessible = true }
            .invoke(this, CallbackInfoReturnable<ArrayList<*>>("getRightClickOptions", false, options))
        return options
    }
}
