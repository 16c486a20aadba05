/*
 * Caches registry path strings for blocks and entity types, with keys compared by object identity.
 * The first lookup for an instance queries BuiltInRegistries and stores the path. Later calls for
 * the same instance return the stored string.
 */
package dev.dorravo.visual

import java.util.IdentityHashMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.level.block.Block

object RegistryPathCache {
    private val blocks = IdentityHashMap<Block, String>()
    private val entities = IdentityHashMap<EntityType<*>, String>()

    fun blockPath(block: Block): String {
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
