/*
 * Keeps two reused lists of entities around the player, one for arrows and one for everything
 * else. tick rebuilds them, and living(), arrows() and livingNear() read them. tick empties both
 * lists when there is no player or no visual feature is enabled. Otherwise it either scans the
 * level inside the player's box inflated by entityScanRange, or, when no scan is needed, holds
 * just the player. Each rebuild passes its result to SwaySimulation.rememberNearby. The getters
 * return the lists themselves, so what a caller holds changes on the next rebuild.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import java.util.function.Predicate
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

/** Cached living entities and arrows around the player, refreshed from the client tick. */
object VisualNearby {
    private val living = ArrayList<Entity>(32)
    private val arrows = ArrayList<Entity>(16)

    fun clear() {
        living.clear()
        arrows.clear()
    }

    fun tick(level: ClientLevel, player: Entity?, gameTime: Long) {
        if (player == null || !needed()) {
            clear()
            return
        }
        // A full scan is only redone on even ticks once the cache is filled.
        if (needsEntityScan() && living.isNotEmpty() && (gameTime and 1L) != 0L) return

        // Skipped ticks return before this point, so the previous lists stay in place; an empty
        // living list forces a rescan on every tick.
        living.clear()
        arrows.clear()
        if (needsEntityScan()) {
            val choose = Predicate<Entity> { target ->
                isScanTarget(target)
            }
            val found = level.getEntities(
                null as Entity?,
                player.getBoundingBox().inflate(entityScanRange()),
                choose
            )
            for (entity in found) {
                if (ArrowSway.isArrow(entity)) arrows.add(entity) else living.add(entity)
            }
            // getEntities is called with no excluded entity, so the player may already be in
            // found; the id check keeps it from being added twice.
            if (player is LivingEntity && player.isAlive && !player.isSpectator
                && !containsId(living, player.id)
            ) {
                living.add(player)
            }
            SwaySimulation.rememberNearby(found, gameTime)
        } else {
            if (player is LivingEntity && player.isAlive && !player.isSpectator) {
                living.add(player)
            }
            SwaySimulation.rememberNearby(living, gameTime)
        }
    }

    private fun needed(): Boolean {
        return VisualConfig.grassPhysics() || VisualConfig.hangingSway() || VisualConfig.bannerCloth()
            || VisualConfig.particleEntities() || VisualConfig.arrowSway() || VisualConfig.ambientScatter()
            || VisualConfig.fireflyFlee() || VisualConfig.breathSteam()
    }

    /** Banner/chain cloth only needs the player — skip the full level scan. */
    private fun needsEntityScan(): Boolean {
        return VisualConfig.grassPhysics() || VisualConfig.particleEntities()
            || VisualConfig.arrowSway() || VisualConfig.ambientScatter() || VisualConfig.fireflyFlee()
            || (VisualConfig.breathSteam() && VisualConfig.heatHaze())
            || (VisualConfig.playerBump()
            && (VisualConfig.bannerCloth() || VisualConfig.hangingSway()))
    }

    /**
     * The wider 32-block radius applies only to grass physics, particle entities and ambient
     * scatter; the other scanning features use 12.
     */
    private fun entityScanRange(): Double {
        return if (VisualConfig.grassPhysics() || VisualConfig.particleEntities()
            || VisualConfig.ambientScatter()
        ) {
            32.0
        } else 12.0
    }

    fun living(): List<Entity> = living

    fun arrows(): List<Entity> = arrows

    private fun containsId(list: ArrayList<Entity>, id: Int): Boolean {
        for (i in 0 until list.size) {
            if (list[i].id == id) return true
        }
        return false
    }

    /**
     * Compares squared distances and includes the boundary: range 4 gives r2 16, so an entity
     * offset by (3, 0, 0) counts. Builds a new list on each call.
     */
    fun livingNear(x: Double, y: Double, z: Double, range: Double): List<Entity> {
        val r2 = range * range
        val out = ArrayList<Entity>()
        for (e in living) {
            val dx = e.x - x
            val dy = e.y - y
            val dz = e.z - z
            if (dx * dx + dy * dy + dz * dz <= r2) {
                out.add(e)
            }
        }
        return out
    }

    private fun isScanTarget(entity: Entity): Boolean {
        return (entity is LivingEntity && entity.isAlive && !entity.isSpectator)
            || (VisualConfig.arrowSway() && ArrowSway.isArrow(entity) && entity.isAlive)
    }
}
