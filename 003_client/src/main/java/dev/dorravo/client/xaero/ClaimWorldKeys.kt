/*
 * Tests whether a claim's world string refers to the same dimension as a client level. Each
 * dimension key is turned into a string once, through a reflectively found accessor or else its
 * toString. Both that string and its canonical form are cached per key instance. Matching tries
 * canonical forms first, then exact text, then parsed identifiers.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.claim.ClaimWorldCanon
import java.lang.reflect.Method
import java.util.IdentityHashMap
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level

object ClaimWorldKeys {

    fun matches(claimWorld: String, level: ClientLevel): Boolean = matchesDimensionKey(claimWorld, level.dimension())

    fun matchesDimensionKey(claimWorld: String, dimension: ResourceKey<Level>): Boolean {
        // The canonical forms are compared first; the raw-text and identifier comparisons run only
        // when the canonical forms differ.
        val currentCanon = canonicalDimension(dimension)
        if (ClaimWorldCanon.canonical(claimWorld) == currentCanon) return true
        val current = describeDimension(dimension)
        if (claimWorld == current) return true
        // If either side cannot be parsed as an identifier, the two do not match.
        val claimId = parseIdentifier(claimWorld) ?: return false
        val currentId = parseIdentifier(current) ?: return false
        return claimId == currentId
    }

    /**
     * These caches are keyed by reference identity, so separate but equal key instances each get
     * their own entry.
     */
    private val dimensionKeyCache = IdentityHashMap<ResourceKey<*>, String>()
    private val canonicalDimensionCache = IdentityHashMap<ResourceKey<*>, String>()
    private val dimensionKeyMethod: Method? = resolveDimensionKeyMethod()

    fun describeDimension(dimension: ResourceKey<Level>): String = dimensionKeyCache.getOrPut(dimension) { readDimensionKey(dimension) }

    fun canonicalDimension(dimension: ResourceKey<Level>): String = canonicalDimensionCache.getOrPut(dimension) {
        ClaimWorldCanon.canonical(describeDimension(dimension))
    }

    private fun readDimensionKey(dimension: ResourceKey<Level>): String {
        dimensionKeyMethod?.let { method ->
            runCatching { method.invoke(dimension)?.toString() }.getOrNull()?.let { return it }
        }
        return dimension.toString()
    }

    // Picks the first of the candidate no-arg accessors that exists on ResourceKey.
    private fun resolveDimensionKeyMethod(): Method? {
        val type = ResourceKey::class.java
        return listOf("identifier", "location", "value")
            .map { methodName -> runCatching { type.getMethod(methodName) }.getOrNull() }
            .firstOrNull { it != null && it.parameterCount == 0 }
    }

    private fun parseIdentifier(world: String): Identifier? {
        val trimmed = world.trim()
        if (trimmed.isEmpty()) return null
        // If the text does not parse as an identifier, it is retried as a minecraft identifier
        // built from its normalized form.
        return Identifier.tryParse(trimmed) ?: Identifier.tryParse("minecraft:${ClaimWorldCanon.normalize(trimmed)}")
    }
}
