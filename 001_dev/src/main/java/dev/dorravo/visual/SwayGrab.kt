/*
 * Tracks at most one grabbed hanging lantern, stored as its block position plus a chain node
 * index, and drives it from two key mappings polled once per client tick. register must run first,
 * because it creates the mappings and the tick listener that reads them. A grab key press either
 * releases the current lantern or grabs the chain node that lookTarget scores highest. The throw
 * key passes the player to SwaySimulation. Other code reads the state through holding, held and
 * node, and resets it with clear, drop or release.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.Player

/**
 * Key bindings for grabbing, releasing and throwing hanging lanterns.
 */
object SwayGrab {

    private var lantern: BlockPos? = null
    /**
     * Node indices are 1-based. In live mode index 0 of the simulation is skipped, and in block
     * mode the loop stores i + 1, so both modes use the same numbering and 1 is the reset value.
     */
    private var node = 1

    private var grabKey: KeyMapping? = null
    private var throwKey: KeyMapping? = null

    fun register() {
        val category = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("dorravo-visual", "main"),
        )
        grabKey = KeyMappingHelper.registerKeyMapping(
            KeyMapping(
                "key.dorravo-visual.grab",
                InputCompat.keyboardType,
                10,
                category,
            ),
        )
        // Throws the currently held lantern.
        throwKey = KeyMappingHelper.registerKeyMapping(
            KeyMapping(
                "key.dorravo-visual.throw",
                InputCompat.keyboardType,
                21,
                category,
            ),
        )

        // Debug
        WindDebug.register(category)

        // This is registered after both mappings exist, although tickKeys still uses safe calls on
        // them.
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick { client -> tickKeys(client) })
    }

    /**
     * Returns false whenever nothing is held, because pos is never null.
     */
    fun holding(pos: BlockPos): Boolean = lantern == pos

    fun held(): BlockPos? = lantern

    fun node(): Int = node

    /**
     * Resets the state without a toast, unlike release.
     */
    fun clear() {
        lantern = null
        node = 1
    }

    /**
     * Only clears when pos is the lantern currently held, so dropping a different lantern leaves
     * the grab intact.
     */
    fun drop(pos: BlockPos) {
        if (lantern == pos) clear()
    }

    /**
     * Put the lantern down. [broken] and [thrown] only pick the HUD toast wording.
     */
    fun release(broken: Boolean = false, thrown: Boolean = false) {
        if (lantern == null) return
        lantern = null
        node = 1
        // thrown takes precedence over broken when both are set.
        notify(if (thrown) "Откинул" else if (broken) "Цепь соскользнула" else "Отпустил")
    }

    private fun tickKeys(client: Minecraft) {
        // Keys are not read at all while any screen is open.
        if (client.gui.screen() != null) return
        val player = client.player ?: return
        if (grabKey?.consumeClick() == true) {
            if (lantern != null) release() else tryGrab(player)
        }
        // consumeClick runs first, so a press is used up even when the config disables grabbing.
        if (throwKey?.consumeClick() == true && VisualConfig.hangingGrab()) {
            SwaySimulation.throwHeld(player)
        }
    }

    private fun tryGrab(player: Player): Boolean {
        if (!VisualConfig.hangingSway() || !VisualConfig.hangingGrab() || player.isSpectator) return false
        val best = lookTarget(player) ?: return false
        lantern = best.first.lantern
        node = best.second
        notify("Взял")
        return true
    }

    /**
     * The lantern chain node scoring highest against this player's look ray. Uses the
     * live simulation nodes when available, otherwise the chain's block positions.
     */
    private fun lookTarget(player: Player): Pair<SwayAssembly, Int>? {
        val eye = player.eyePosition
        val look = player.lookAngle
        var best: Pair<SwayAssembly, Int>? = null
        // Starting at 0 means only positive scores can win. The strict > keeps the earliest of
        // tied nodes, and null means no grab happens.
        var bestScore = 0f
        for (asm in HangingLanternIndex.all()) {
            val sim = SwaySimulation.sim(asm.lantern)
            // Live nodes are used only if the simulation has exactly one more entry than the
            // ordered chain blocks and is not broken. Otherwise the block positions are scored.
            if (sim != null && sim.size == asm.ordered.size + 1 && !ChainPhysics.isBroken(sim)) {
                for (i in 1 until sim.size) {
                    val score = GrabMath.pickScore(
                        sim.x[i], sim.y[i], sim.z[i],
                        eye.x.toFloat(), eye.y.toFloat(), eye.z.toFloat(),
                        look.x.toFloat(), look.y.toFloat(), look.z.toFloat(),
                    )
                    if (score > bestScore) {
                        best = asm to i
                        bestScore = score
                    }
                }
            } else {
                for ((i, anchor) in asm.ordered.withIndex()) {
                    val score = GrabMath.pickScore(
                        anchor.x + 0.5f, anchor.y + 0.40f, anchor.z + 0.5f,
                        eye.x.toFloat(), eye.y.toFloat(), eye.z.toFloat(),
                        look.x.toFloat(), look.y.toFloat(), look.z.toFloat(),
                    )
                    if (score > bestScore) {
                        best = asm to (i + 1)
                        bestScore = score
                    }
                }
            }
        }
        return best
    }

    private fun notify(text: String) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(Component.literal(text), false)
    }
}
