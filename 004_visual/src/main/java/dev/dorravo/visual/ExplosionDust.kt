package dev.dorravo.visual

import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.BlockParticleOption
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.level.block.state.BlockState

/**
 * Falling dust from the block above the client player when a blast goes off while they are under a roof.
 * The amount follows [ExplosionMath.overpressure] via [ExplosionMath.dustCount].
 */
object ExplosionDust {

    /**
     * One mutable position is reused for the scan instead of allocating per block.
     */
    private val cursor = BlockPos.MutableBlockPos()

    /** Spawns the dust only when a solid ceiling is found and [ExplosionMath.enclosed] accepts its height. */
    fun burst(yield: Float, distance: Float, px: Float, py: Float, pz: Float) {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val player = mc.player ?: return
        if (player.isSpectator) return

        // Scan up the player's column (2 to 16 blocks) for the first solid block.
        var roof: BlockState? = null
        var roofY = 0
        // Starting at 2 skips the two blocks the player stands in; the scan reaches at most 16
        // above the feet.
        for (dy in 2..16) {
            cursor.set(player.blockPosition().x, player.blockPosition().y + dy, player.blockPosition().z)
            val state = level.getBlockState(cursor)
            // Air and blocks without a collision shape do not count as a ceiling.
            if (!state.isAir && !state.getCollisionShape(level, cursor).isEmpty) {
                roof = state
                roofY = cursor.y
                break
            }
        }
        if (roof == null || !ExplosionMath.enclosed(roofY - player.blockPosition().y)) return

        val count = ExplosionMath.dustCount(ExplosionMath.overpressure(yield, distance))
        if (count <= 0) return
        // Dust takes the roof's block state, so particles match the ceiling block.
        val dust = BlockParticleOption(ParticleTypes.FALLING_DUST, roof)
        val rand = level.random
        // Start just under the ceiling, but never below the player's eyes.
        val cy = (roofY - 0.12).coerceAtLeast(player.eyeY + 0.4)
        repeat(count) {
            // Scatters within 1.5 blocks of px/pz on each horizontal axis.
            val ox = px + (rand.nextDouble() - 0.5) * 3.0
            val oz = pz + (rand.nextDouble() - 0.5) * 3.0
            level.addParticle(dust, ox, cy, oz, (rand.nextDouble() - 0.5) * 0.04, -0.04 - rand.nextDouble() * 0.05, (rand.nextDouble() - 0.5) * 0.04)
        }
    }
}
