/*
 * Keeps per-tick lists of live entities and arrows around the client player for the visual effects
 * to read. tick fills both lists from a bounding-box scan of the level, or with just the player
 * when no enabled effect needs a scan, and passes the result to SwaySimulation.rememberNearby.
 * Readers use living(), arrows() and livingNear() after tick has run, since both lists are shared
 * state that the next tick clears and refills.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB

object VisualNearby {
    private val living = ArrayList<Entity>(32)
    private val arrows = ArrayList<Entity>(16)

    fun clear() {
        living.clear()
        arrows.clear()
    }

    /**
     * The lists are rebuilt only when the odd-tick skip does not apply. With gameTime 101 and a
     * non-empty list the old lists stay, and at 102 they are rebuilt. An empty list forces a
     * rescan every tick.
     */
    fun tick(level: ClientLevel, player: Entity?, gameTime: Long) {
        if (player == null || !needed()) {
            living.clear(); arrows.clear()
            return
        }
        // scan every other tick and reuse the previous result in between
        if (needsEntityScan() && living.isNotEmpty() && gameTime and 1L != 0L) return
        living.clear(); arrows.clear()
        if (needsEntityScan()) {
            val box = player.boundingBox.inflate(entityScanRange())
            val found = level.getEntities(null, box) { scanTarget(it) }
            for (e in found) if (ArrowSway.isArrow(e)) arrows.add(e) else living.add(e)
            // add the player unless the scan already picked it up
            if (player is LivingEntity && player.isAlive && !player.isSpectator && !containsId(living, player.id)) living.add(player)
            // This gets every scanned entity, arrows included, while the no-scan branch passes
            // only the player.
            SwaySimulation.rememberNearby(found, gameTime)
        } else {
            // without a scan only the player counts
            if (player is LivingEntity && player.isAlive && !player.isSpectator) living.add(player)
            SwaySimulation.rememberNearby(living, gameTime)
        }
    }

    private fun needed() =
        VisualConfig.grassPhysics() || VisualConfig.hangingSway() || VisualConfig.bannerCloth()
                || VisualConfig.particleEntities() || VisualConfig.arrowSway()
                || VisualConfig.ambientScatter() || VisualConfig.fireflyFlee()
                || VisualConfig.breathSteam()

    private fun needsEntityScan() =
        VisualConfig.grassPhysics() || VisualConfig.particleEntities()
                || VisualConfig.arrowSway() || VisualConfig.ambientScatter()
                || VisualConfig.fireflyFlee()
                || (VisualConfig.breathSteam() && VisualConfig.heatHaze())

    private fun entityScanRange(): Double =
        if (VisualConfig.grassPhysics() || VisualConfig.particleEntities() || VisualConfig.ambientScatter()) 24.0 else 12.0

    /**
     * These return the internal lists themselves, so their contents change on the next tick.
     */
    fun living(): List<Entity> = living
    fun arrows(): List<Entity> = arrows

    private fun containsId(entities: ArrayList<Entity>, id: Int): Boolean {
        for (i in 0 until entities.size) if (entities[i].id == id) return true
        return false
    }

    /**
     * This compares squared distances to avoid a square root, so an entity exactly at range
     * counts. It returns a new list.
     */
    fun livingNear(x: Double, y: Double, z: Double, range: Double): List<Entity> {
        val r2 = range * range
        return living.filter { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) + (it.z - z) * (it.z - z) <= r2 }
    }

    private fun scanTarget(entity: Entity): Boolean =
        entity is LivingEntity && entity.isAlive && !entity.isSpectator
                || VisualConfig.arrowSway() && ArrowSway.isArrow(entity) && entity.isAlive
}
