package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.ParticleMotionAccess
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.world.entity.Entity

/** Дыхание на холоде: клуб пара у рта игрока и ближайших живых существ.
 *  Работает только при камере от третьего лица. */
internal object BreathSteam {
    fun clear() {}

    fun tick(level: ClientLevel, player: Entity, now: Long) {
        if (!VisualConfig.breathSteam()) return
        val mc = Minecraft.getInstance()
        val camera = mc.gameRenderer.mainCamera()
        val firstPerson = !camera.isDetached
        // The player's puff uses the camera position for the safe-radius check. It runs before the
        // heatHaze/particleEntities gate, so it ignores those settings.
        if (!firstPerson) puff(level, player, now, camera.position().x, camera.position().y, camera.position().z)
        if (firstPerson) return
        // Остальные существа в радиусе 12 блоков от игрока, не больше 6 клубов за тик.
        if (!VisualConfig.heatHaze() && !VisualConfig.particleEntities()) return
        // 12 blocks squared, compared against squared distance to avoid a square root.
        val range2 = 144.0f
        var used = 0
        val camX = camera.position().x; val camY = camera.position().y; val camZ = camera.position().z
        for (entity in VisualNearby.living()) {
            if (used >= 6) break
            val id = entity.id
            if (id == player.id) continue
            val dx = entity.x - player.x; val dy = entity.y - player.y; val dz = entity.z - player.z
            if (dx * dx + dy * dy + dz * dz > range2) continue
            // Only puffs that return true use the budget of 6. Entities skipped for timing, biome
            // or camera distance cost nothing.
            if (puff(level, entity, now, camX, camY, camZ)) used++
        }
    }

    /** Испускает один клуб пара, если для [entity] подошёл срок, биом холодный и точка вне
     *  безопасного радиуса камеры. Возвращает true, когда клуб засчитан в бюджет. */
    private fun puff(level: ClientLevel, entity: Entity, now: Long, camX: Double, camY: Double, camZ: Double): Boolean {
        // Зрители и существа под водой пар не выдыхают.
        if (entity.isSpectator || entity.isUnderWater) return false
        if (!AtmosphereMath.breathDue(entity.id, now)) return false
        // Пар только в холодных биомах.
        val biome = level.getBiome(entity.blockPosition()).value()
        if (biome.baseTemperature > 0.15f) return false
        val look = entity.getViewVector(1f)
        // Выдыхаем примерно от рта — чуть ниже глаз, чуть по ходу взгляда.
        val bx = entity.x + look.x * 0.22
        val by = entity.eyeY - 0.08
        val bz = entity.z + look.z * 0.22
        // Пропускаем клуб слишком близко к камере.
        val dcx = bx - camX; val dcy = by - camY; val dcz = bz - camZ
        // Squared comparison: 2.8 squared is 7.84.
        if (dcx * dcx + dcy * dcy + dcz * dcz < CAMERA_SAFE * CAMERA_SAFE) return false
        val random = level.random
        // Вверх и слегка вдоль взгляда.
        val vx = look.x * 0.006 + (random.nextDouble() - 0.5) * 0.003
        val vy = 0.022 + random.nextDouble() * 0.01
        val vz = look.z * 0.006 + (random.nextDouble() - 0.5) * 0.003
        // A null particle still returns true and counts against the budget.
        val particle = Minecraft.getInstance().particleEngine
            .createParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, bx, by, bz, vx, vy, vz) ?: return true
        // Уменьшенный клуб без гравитации, помеченный как пар.
        particle.scale(0.55f)
        val motionB = particle as ParticleMotionAccess
        // Keeps the upward speed at least vy even if the particle set a lower one. Zero gravity
        // keeps it from falling back.
        motionB.setParticleYd(Math.max(motionB.getParticleYd(), vy))
        motionB.setParticleGravity(0.0f)
        (particle as ParticleKindAccess).`dorravo$setParticleKind`(ParticleWindKind.STEAM.ordinal)
        return true
    }

    /** Минимальное расстояние от камеры до точки выдоха. */
    private const val CAMERA_SAFE = 2.8
}
