package dev.dorravo.visual

import java.util.IdentityHashMap

import net.minecraft.client.particle.Particle
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.registries.BuiltInRegistries

/**
 * Tracks live vanilla fire/soul-fire/copper-fire particles so they can be visited while alive.
 */
object FireSparks {
    // Identity-keyed: particle -> fire kind (1 = fire, 2 = soul, 9 = copper).
    private val live = IdentityHashMap<Particle, Int>(64)

    /**
     * Drops every tracked particle, live or dead.
     */
    fun clear() {
        live.clear()
    }

    /**
     * Register a particle that was just added to a level, if vanilla flames are hidden and its
     * particle type is one of the hidden flame particles.
     */
    fun watch(particle: Particle, options: ParticleOptions) {
        if (!FireMesh.hideVanilla()) return
        val path = BuiltInRegistries.PARTICLE_TYPE.getKey(options.type)?.path ?: return
        if (!FireMath.hideVanillaFlameParticle(path)) return
        live[particle] = when {
            "soul" in path -> 2
            "copper" in path -> 9
            else -> 1
        }
    }

    fun forEachAlive(max: Int, body: (Particle, Int) -> Unit) {
        // Skips building an iterator when nothing is tracked.
        if (live.isEmpty()) return
        val it = live.iterator()
        var n = 0
        while (it.hasNext()) {
            val e = it.next()
            // Dead particles are removed through the iterator so the map can be changed mid-walk.
            if (!e.key.isAlive) {
                it.remove()
                continue
            }
            // Only the first max live particles reach body, but the walk goes on so later dead
            // entries are still pruned.
            if (n++ >= max) continue
            body(e.key, e.value)
        }
    }
}
