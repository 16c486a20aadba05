package dev.dorravo.example

import dev.dorravo.visual.ParticleKindAccess
import dev.dorravo.visual.mixin.ParticleMotionAccess
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleEngine

/**
 * A particle as the game has it once the mixins are applied: ParticleKindMixin adds the wind kind, spawn point and
 * wind tick, and the ParticleMotionAccess accessor reads and writes the particle's own position, velocity and gravity.
 */
class HostParticle(x: Double, y: Double, z: Double, xd: Double, yd: Double, zd: Double) :
    Particle(x, y, z, xd, yd, zd), ParticleKindAccess, ParticleMotionAccess {
    private var kind = 0
    private var spawnX = 0f
    private var spawnY = 0f
    private var spawnZ = 0f
    private var windTick = -1L

    override fun `dorravo$getParticleKind`() = kind
    override fun `dorravo$setParticleKind`(kind: Int) { this.kind = kind }
    override fun `dorravo$getSpawnX`() = spawnX
    override fun `dorravo$getSpawnY`() = spawnY
    override fun `dorravo$getSpawnZ`() = spawnZ
    override fun `dorravo$setSpawn`(x: Float, y: Float, z: Float) { spawnX = x; spawnY = y; spawnZ = z }
    override fun `dorravo$getWindTick`() = windTick
    override fun `dorravo$setWindTick`(tick: Long) { windTick = tick }

    override fun getParticleX() = x
    override fun getParticleY() = y
    override fun getParticleZ() = z
    override fun getParticleXd() = xd
    override fun getParticleYd() = yd
    override fun getParticleZd() = zd
    override fun setParticleXd(value: Double) { xd = value }
    override fun setParticleYd(value: Double) { yd = value }
    override fun setParticleZd(value: Double) { zd = value }
    override fun setParticleGravity(value: Float) { gravity = value }
}

/** The engine factory that makes [HostParticle]s. */
val HOST_PARTICLES = ParticleEngine.ParticleFactory { _, x, y, z, xd, yd, zd -> HostParticle(x, y, z, xd, yd, zd) }
