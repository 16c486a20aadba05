/*
 * Classifies entities by registry path as arrows or light thrown projectiles, and reads or sets
 * their ground flag by reflection. Ground access walks the class chain from the runtime class
 * upward, trying at each level a declared inGround field first and then a public isInGround or
 * setInGround method. entityFromContext resolves a getEntity method handle once under a lock and
 * reuses it through volatile fields. A failed lookup is remembered, so later calls return null at
 * once.
 */
package dev.dorravo.visual

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles

import net.minecraft.world.entity.Entity

/**
 * Projectile helpers — identifies swaying projectiles and reads or writes their
 * ground state reflectively, via an `inGround` field or `isInGround`/`setInGround` methods.
 */
object ArrowSway {

    fun isArrow(entity: Entity): Boolean {
        val path = RegistryPathCache.entityPath(entity.type)
        // Besides the three listed names, any path ending in _arrow counts.
        return path == "arrow" || path == "spectral_arrow" || path == "trident" || path.endsWith("_arrow")
    }

    /** Arrows plus lightweight thrown projectiles (snowballs, eggs, pearls, wind charges). */
    fun isSwayProjectile(entity: Entity): Boolean {
        if (isArrow(entity)) return true
        val path = RegistryPathCache.entityPath(entity.type)
        return path == "snowball" || path == "egg" || path == "ender_pearl"
            || path.contains("wind_charge") || path.endsWith("_snowball")
    }

    fun isInGround(entity: Entity): Boolean {
        var cls: Class<*>? = entity.javaClass
        while (cls != null) {
            try {
                // getDeclaredField sees only this class's own fields, hence the walk to
                // superclasses; any exception, including absence, moves on to the method.
                val field = cls.getDeclaredField("inGround").apply { isAccessible = true }
                return field.getBoolean(entity)
            } catch (_: Exception) {
            }
            try {
                // getMethod also finds inherited public methods, so if any public isInGround
                // exists, the first level reached succeeds.
                val method = cls.getMethod("isInGround")
                return method.invoke(entity) as Boolean
            } catch (_: Exception) {
            }
            cls = cls.superclass
        }
        // When no field or method exists anywhere in the chain, the entity reads as not in ground.
        return false
    }

    /**
     * Writes through the first inGround field or public setInGround(boolean) found; if neither
     * exists, the call does nothing.
     */
    fun setInGround(entity: Entity, value: Boolean) {
        var cls: Class<*>? = entity.javaClass
        while (cls != null) {
            try {
                val field = cls.getDeclaredField("inGround").apply { isAccessible = true }
                field.setBoolean(entity, value)
                return
            } catch (_: Exception) {
            }
            try {
                val method = cls.getMethod("setInGround", Boolean::class.javaPrimitiveType)
                method.invoke(entity, value)
                return
            } catch (_: Exception) {
            }
            cls = cls.superclass
        }
    }

    @Volatile
    private var entityHandle: MethodHandle? = null

    @Volatile
    private var entityHandleFailed = false

    /** Retrieves the [Entity] through the context's no-arg `getEntity` method, cached as a method handle. */
    fun entityFromContext(context: Any): Entity? {
        // Fast path without locking: a remembered failure or a cached handle skips resolution.
        if (entityHandleFailed) return null
        entityHandle?.let { return invokeEntity(it, context) }
        return resolveEntityHandle(context)
    }

    @Synchronized
    private fun resolveEntityHandle(context: Any): Entity? {
        // Checked again under the lock, because another thread may have resolved or failed while
        // this one waited.
        entityHandle?.let { return invokeEntity(it, context) }
        if (entityHandleFailed) return null

        val method = context.javaClass.methods.firstOrNull { it.name == "getEntity" && it.parameterCount == 0 }
        if (method == null) {
            entityHandleFailed = true
            return null
        }
        return try {
            method.isAccessible = true
            entityHandle = MethodHandles.lookup().unreflect(method)
            // The handle comes from the first context's class and is reused for every later
            // context; a context it cannot accept makes invokeEntity return null.
            invokeEntity(entityHandle!!, context)
        } catch (_: Exception) {
            entityHandleFailed = true
            null
        }
    }

    /**
     * Catches Throwable because MethodHandle.invoke declares it; a result that is not an Entity
     * also yields null.
     */
    private fun invokeEntity(handle: MethodHandle, context: Any): Entity? = try {
        handle.invoke(context) as? Entity
    } catch (_: Throwable) {
        null
    }
}
