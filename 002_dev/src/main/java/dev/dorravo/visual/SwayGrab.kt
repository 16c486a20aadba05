package dev.dorravo.visual

import com.mojang.blaze3d.platform.InputConstants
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
 * Client grab interaction: the grab key grabs the lantern under the
 * crosshair or releases the held one; the throw key flings the held one.
 */
object SwayGrab {
    private var lantern: BlockPos? = null
    private var node: Int = 1
    private var grabKey: KeyMapping? = null
    private var throwKey: KeyMapping? = null

    fun register() {
        val category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("dorravo-visual", "main"))
        grabKey = KeyMappingHelper.registerKeyMapping(KeyMapping(
            "key.dorravo-visual.grab", InputConstants.Type.KEYSYM, InputConstants.KEY_G, category))
        throwKey = KeyMappingHelper.registerKeyMapping(KeyMapping(
            "key.dorravo-visual.throw", InputConstants.Type.KEYSYM, InputConstants.KEY_R, category))
        WindDebug.register(category)
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick { client -> tickKeys(client) })
    }

    fun holding(pos: BlockPos): Boolean = lantern == pos
    fun held(): BlockPos? = lantern
    fun node(): Int = node

    /** Drop any hold. */
    fun clear() { lantern = null; node = 1 }

    /** Drop the hold silently if [pos] is the held assembly. */
    fun drop(pos: BlockPos) {
        if (lantern == pos) clear()
    }

    /** "Released" feedback on broken links / manual release / throw. */
    fun release(broken: Boolean = false, thrown: Boolean = false) {
        // With nothing held, release shows no message.
        if (lantern == null) return
        clear()
        val msg = when {
            thrown -> "Откинул"
            broken -> "Цепь соскользнула"
            else -> "Отпустил"
        }
        notify(msg)
    }

    private fun tickKeys(client: Minecraft) {
        // Keys are not read while a screen is open.
        if (client.gui.screen() != null) return
        val player = client.player ?: return
        if (grabKey?.consumeClick() == true) {
            // The grab key toggles, so while holding, it releases instead of grabbing another.
            if (lantern != null) release() else tryGrab(player)
        }
        // Throwing checks only hangingGrab. tryGrab also requires hangingSway.
        if (throwKey?.consumeClick() == true && VisualConfig.hangingGrab()) {
            SwaySimulation.throwHeld(player)
        }
    }

    /** Grab the lantern under the crosshair. Returns whether grabbed. */
    private fun tryGrab(player: Player): Boolean {
        if (!VisualConfig.hangingSway() || !VisualConfig.hangingGrab()) return false
        if (player.isSpectator) return false
        val (asm, n) = lookTarget(player) ?: return false
        lantern = asm.lantern
        node = n
        notify("Взял")
        return true
    }

    /** Pick the assembly node the player is aiming at: best pick score over
     *  every chain particle, or over the block positions when no usable sim exists. */
    private fun lookTarget(player: Player): Pair<SwayAssembly, Int>? {
        val origin = player.eyePosition
        val dir = player.lookAngle
        var bestAsm: SwayAssembly? = null
        var bestN = 1
        // Only scores above 0 count, so aiming at nothing returns null. Strict > keeps the earlier
        // candidate on ties.
        var bestScore = 0f
        for (asm in HangingLanternIndex.all()) {
            val sim = SwaySimulation.sim(asm.lantern)
            // A usable sim holds one particle per part plus index 0, which has no entry in
            // ordered. A missing, mis-sized or broken sim drops to block picking.
            if (sim == null || sim.size != asm.ordered.size + 1 || ChainPhysics.isBroken(sim)) {
                // No usable chain sim — fall back to the block positions
                // so the lantern is still grabbable.
                for ((i, p) in asm.ordered.withIndex()) {
                    val score = GrabMath.pickScore(
                        p.x + 0.5f, p.y + 0.4f, p.z + 0.5f,
                        origin.x.toFloat(), origin.y.toFloat(), origin.z.toFloat(),
                        dir.x.toFloat(), dir.y.toFloat(), dir.z.toFloat(),
                    )
                    // Stores i + 1 so the node index means the same thing as a sim particle index.
                    if (score > bestScore) { bestScore = score; bestAsm = asm; bestN = i + 1 }
                }
                continue
            }
            // Starts at 1: particle 0 is never a grab target.
            for (i in 1 until sim.size) {
                val score = GrabMath.pickScore(
                    sim.x[i], sim.y[i], sim.z[i],
                    origin.x.toFloat(), origin.y.toFloat(), origin.z.toFloat(),
                    dir.x.toFloat(), dir.y.toFloat(), dir.z.toFloat(),
                )
                if (score > bestScore) { bestScore = score; bestAsm = asm; bestN = i }
            }
        }
        return bestAsm?.let { it to bestN }
    }

    private fun notify(text: String) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(Component.literal(text), false)
    }
}
