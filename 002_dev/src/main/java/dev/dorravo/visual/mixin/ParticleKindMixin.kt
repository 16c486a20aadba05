package dev.dorravo.visual.mixin

import dev.dorravo.visual.ParticleKindAccess

import net.minecraft.client.particle.Particle

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Unique

/**
 * Gives every particle a settable kind, spawn position and wind tick. The kind
 * is zero by default.
 */
@Mixin(Particle::class)
abstract class ParticleKindMixin : ParticleKindAccess {

    /**
     * Kind 0 is the default. ParticleTickMixin leaves such particles to vanilla and applies wind
     * only to non-zero kinds.
     */
    @Unique private var particleKind: Int = 0

    /** Position the particle was spawned at. */
    @Unique private var spawnX: Float = 0.0f

    @Unique private var spawnY: Float = 0.0f

    @Unique private var spawnZ: Float = 0.0f

    /**
     * Starts at -1 until setWindTick is called.
     */
    @Unique private var windTick: Long = -1L

    override fun `dorravo$getParticleKind`(): Int = particleKind
    override fun `dorravo$setParticleKind`(kind: Int) { particleKind = kind }

    override fun `dorravo$getSpawnX`(): Float = spawnX
    override fun `dorravo$getSpawnY`(): Float = spawnY
    override fun `dorravo$getSpawnZ`(): Float = spawnZ
    /**
     * The only setter for the spawn point writes all three coordinates together, so they always
     * come from one call.
     */
    override fun `dorravo$setSpawn`(x: Float, y: Float, z: Float) { spawnX = x; spawnY = y; spawnZ = z }

    override fun `dorravo$getWindTick`(): Long = windTick
    override fun `dorravo$setWindTick`(tick: Long) { windTick = tick }
}
