package dev.dorravo.example

import dev.dorravo.client.mixin.LivingEntityAnimAccess
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level

/**
 * The client mannequin as the game has it once the mixins are applied: the LivingEntityAnimAccess invoker (mixed into
 * every LivingEntity) calls the entity's own updateSwingTime.
 */
class HostMannequin(level: Level) : LivingEntity(MANNEQUIN, level), LivingEntityAnimAccess {
    override fun `dorravo$updateSwingTime`() = updateSwingTime()
}

private val MANNEQUIN = EntityType<HostMannequin>("mannequin", 0.6f, 1.8f)
