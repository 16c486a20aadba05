/*
 * Spawns leaf, petal and litter particles at the block under or just ahead of each nearby living
 * entity that is moving fast enough. tick first prunes the rolling spawn log and then passes each
 * entity to scatterEntity, which tries the feet block and then a point ahead through tryFeet.
 * Three pieces of shared state limit output: a per-entity last-scatter time, a per-block
 * last-spawn time, and a log of recent spawn times whose count goes to AtmosphereMath.canSpawn.
 * clear resets all three.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ColorParticleOption
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.entity.Entity

import kotlin.math.abs

/**
 * Ambient friction debris — petals, leaves, grass litter when an entity rubs a block.
 *
 * Event-driven: only moving entities produce particles. Budget-capped in
 * [AtmosphereMath]. No per-frame world scans.
 */
object AmbientScatter {

    /**
     * Both maps return -1 for unseen keys, which callers read as never scattered, so real times
     * are only compared when they are >= 0.
     */
    private val lastEntity = Int2LongOpenHashMap().apply { defaultReturnValue(-1L) }
    private val lastBlock = Long2LongOpenHashMap().apply { defaultReturnValue(-1L) }
    /**
     * Timestamps of recent spawns, with spawnN as the live count; it holds at most 80, so spawns
     * made while it is full go unrecorded.
     */
    private val spawns = LongArray(80)
    private var spawnN = 0
    /**
     * Reused probe position; tryFeet copies it with immutable() before keeping it as a map key.
     */
    private val mutable = BlockPos.MutableBlockPos()

    fun clear() {
        lastEntity.clear()
        lastBlock.clear()
        spawnN = 0
    }

    fun tick(level: ClientLevel, now: Long) {
        if (!VisualConfig.ambientScatter()) return
        prune(now)
        val entities = VisualNearby.living()
        for (i in entities.indices) {
            scatterEntity(level, entities[i], now)
        }
    }

    /**
     * Compacts the log in place, keeping only entries younger than 45: with now = 100, a spawn at
     * 60 stays (40) and one at 50 is dropped (50).
     */
    private fun prune(now: Long) {
        var write = 0
        for (i in 0 until spawnN) {
            if (now - spawns[i] < 45L) spawns[write++] = spawns[i]
        }
        spawnN = write
    }

    private fun scatterEntity(level: ClientLevel, entity: Entity, now: Long) {
        val vel = entity.deltaMovement
        if (!AtmosphereMath.movingFastEnough(vel.x, vel.y, vel.z)) return

        val lastTick = lastEntity.get(entity.id)
        if (lastTick >= 0L && !AtmosphereMath.scatterDue(lastTick, now)) return
        if (!AtmosphereMath.canSpawn(spawnN)) return

        val footY = entity.y + 0.08
        // The entity's time is stamped only when a particle actually spawns, so a failed attempt
        // can retry on the next tick.
        if (tryFeet(level, entity.x, footY, entity.z, vel.x, vel.z, now)) {
            lastEntity.put(entity.id, now)
            return
        }

        // Fallback probes 0.55 blocks ahead along each moving axis; signum gives 0 on a still
        // axis, so motion only along x offsets only x.
        if (abs(vel.x) + abs(vel.z) > 0.02) {
            val aheadX = entity.x + Math.signum(vel.x) * 0.55
            val aheadZ = entity.z + Math.signum(vel.z) * 0.55
            if (tryFeet(level, aheadX, footY, aheadZ, vel.x, vel.z, now)) {
                lastEntity.put(entity.id, now)
            }
        }
    }

    private fun tryFeet(level: ClientLevel, x: Double, y: Double, z: Double, vx: Double, vz: Double, now: Long): Boolean {
        mutable.set(x, y, z)
        var state = level.getBlockState(mutable)
        var pos = mutable.immutable()
        var kind = GrassPhysicsMath.scatterKind(RegistryPathCache.blockPath(state.block))

        // If the block at foot height has no kind, the block 0.35 lower is tried instead, and that
        // lower position becomes the one keyed and used.
        if (kind == ScatterKind.NONE) {
            mutable.set(x, y - 0.35, z)
            state = level.getBlockState(mutable)
            pos = mutable.immutable()
            kind = GrassPhysicsMath.scatterKind(RegistryPathCache.blockPath(state.block))
        }
        if (kind == ScatterKind.NONE) return false

        val key = pos.asLong()
        val blockLast = lastBlock.get(key)
        // The cooldown is per block, so several entities on one block share it.
        if (blockLast >= 0L && !AtmosphereMath.blockReady(blockLast, now)) return false
        if (!AtmosphereMath.canSpawn(spawnN)) return false

        val particle = particleFor(kind) ?: return false
        val rand = level.random
        // The spawn point stays inside the block's middle: x and z in 0.30–0.70, y in 0.15–0.40
        // above its base.
        val px = pos.x + 0.30 + rand.nextDouble() * 0.40
        val py = pos.y + 0.15 + rand.nextDouble() * 0.25
        val pz = pos.z + 0.30 + rand.nextDouble() * 0.40

        // Particles carry 12–20% of the entity's horizontal velocity plus ±0.025 jitter, and rise
        // at 0.04–0.10.
        val drift = 0.12 + rand.nextDouble() * 0.08
        level.addParticle(
            particle,
            px, py, pz,
            vx * drift + (rand.nextDouble() - 0.5) * 0.05,
            0.04 + rand.nextDouble() * 0.06,
            vz * drift + (rand.nextDouble() - 0.5) * 0.05,
        )
        lastBlock.put(key, now)
        if (spawnN < spawns.size) {
            spawns[spawnN] = now
            spawnN++
        }
        return true
    }

    /**
     * PETAL and FLOWER share cherry-leaf particles, and LEAVES uses tinted leaves with a fixed
     * green colour; NONE yields null, which tryFeet treats as failure.
     */
    private fun particleFor(kind: ScatterKind): ParticleOptions? = when (kind) {
        ScatterKind.PETAL, ScatterKind.FLOWER -> ParticleTypes.CHERRY_LEAVES
        ScatterKind.LEAVES -> ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, 0.35f, 0.52f, 0.22f)
        ScatterKind.LITTER -> ParticleTypes.PALE_OAK_LEAVES
        ScatterKind.NONE -> null
    }
}
