/*
 * Caches block and entity-type registry paths in concurrent maps so repeated lookups skip the
 * registry.
 */
package dev.dorravo.visual

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.block.Block
import java.util.concurrent.ConcurrentHashMap

object RegistryPathCache {
    private val blocks = ConcurrentHashMap<Block, String>(64)
    private val entities = ConcurrentHashMap<EntityType<*>, String>(32)

    fun blockPath(block: Block): String {
        // Two threads missing at once may both look up the key, but each stores the same path.
        blocks[block]?.let { return it }
        val path = BuiltInRegistries.BLOCK.getKey(block).path
        blocks[block] = path
        return path
    }

    fun entityPath(type: EntityType<*>): String {
        entities[type]?.let { return it }
        val path = BuiltInRegistries.ENTITY_TYPE.getKey(type).path
        entities[type] = path
        return path
    }
}
