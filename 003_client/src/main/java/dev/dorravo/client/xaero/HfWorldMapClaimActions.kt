/*
 * Adds a claim-card entry to the Xaero world map right-click menu and opens that card when it is
 * chosen. appendRightClickOptionsRaw takes untyped arguments and returns silently if any cast
 * fails or the chunk has no visible claim. @JvmStatic lets Java callers invoke it as a static
 * method. openClaimCard requests claim info from the server and then queues the card screen.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.config.HfClaimCardScreen
import dev.dorravo.client.network.HfClientChannel
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import xaero.map.gui.IRightClickableElement
import xaero.map.gui.dropdown.rightclick.RightClickOption

object HfWorldMapClaimActions {
    /** Добавляет в контекстное меню карты пункт карточки клана, чей чанк под курсором. */
    @JvmStatic
    fun appendRightClickOptionsRaw(
        target: Any,
        options: ArrayList<*>?,
        blockX: Int,
        blockZ: Int,
        dimensionObj: Any?,
    ) {
        // The as? casts check only the raw ArrayList and ResourceKey types, not their generic
        // parameters.
        @Suppress("UNCHECKED_CAST")
        val list = options as? ArrayList<Any?> ?: return
        @Suppress("UNCHECKED_CAST")
        val dimension = dimensionObj as? ResourceKey<Level> ?: return
        val rightClickTarget = target as? IRightClickableElement ?: return
        val chunkX = Math.floorDiv(blockX, 16)
        val chunkZ = Math.floorDiv(blockZ, 16)
        val claim = HfClaimHighlightSupport.findClaim(dimension, chunkX, chunkZ) ?: return
        // Claims rejected by the filter get no menu entry, which matches the minimap highlighter.
        if (!HfClaimFilter.passes(claim)) {
            return
        }
        // Uses the current list size as the index, so the option's index equals its position in
        // the list.
        val index = list.size
        list.add(
            object : RightClickOption("HF: карточка [${claim.clanTag}]", index, rightClickTarget) {
                override fun onAction(screen: Screen) {
                    openClaimCard(screen, claim.clanId, claim.clanTag, claim.clanName, claim.color)
                }
            },
        )
    }

    fun openClaimCard(parent: Screen?, clanId: Long, clanTag: String, clanName: String, color: String) {
        // The info request is sent first. The screen opens with the tag, name and colour already
        // known from the claim.
        HfClientChannel.requestClaimInfo(clanId)
        val client = Minecraft.getInstance()
        // execute queues the screen change on the client thread instead of switching screens
        // directly from the caller.
        client.execute {
            client.gui.setScreen(HfClaimCardScreen(parent, clanId, clanTag, clanName, color))
        }
    }
}
