/*
 * Registers a world-map highlighter and a minimap claim highlighter on registry objects of unknown
 * type by calling each registry's single-argument "register" method through reflection. The result
 * for each surface is kept in a volatile flag. Before it registers, it looks in the registry's
 * getHighlighters list for an instance of the highlighter class, so a repeat call does not add a
 * second copy. Each registry passed in is also stored in a thread-local so that the session hooks
 * can retry on the same thread. Claim and settings changes are forwarded to
 * HfClaimHighlightRefresh.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.DorraVoClientMod
import dev.dorravo.client.claim.ClaimChunk
import org.slf4j.LoggerFactory

/**
 * Registration entry points for clan claim highlights on Xaero’s maps.
 */
object HfClaimHighlights {

    private val log = LoggerFactory.getLogger("DorraVoClient")

    /**
     * Lazy, so the instance is created on first registration and the same instance is passed on
     * every retry.
     */
    private val worldHighlighter: HfWorldMapClaimHighlighter by lazy { HfWorldMapClaimHighlighter() }
    private val minimapHighlighter: HfMinimapClaimHighlighter by lazy { HfMinimapClaimHighlighter() }

    @JvmStatic
    fun ensureWorldMapRegistered(registry: Any) {
        // Stored before the attempt so that a failed registration can be retried later through
        // tryRegisterWorldMapFromSession on this thread.
        pendingWorldMapRegistry.set(registry)
        // On failure the flag is recomputed from the registry's current list rather than forced to
        // false, so an instance already listed still counts as registered.
        registerOnRegistry(
            registry,
            worldHighlighter,
            HfWorldMapClaimHighlighter::class.java,
            "register",
            "world map",
            onSuccess = { worldMapRegistered = true },
            onMissing = {
                worldMapRegistered = registryAlreadyContains(registry, HfWorldMapClaimHighlighter::class.java)
            },
        )
    }

    @JvmStatic
    fun ensureMinimapRegistered(registry: Any) {
        pendingMinimapRegistry.set(registry)
        registerOnRegistry(
            registry,
            minimapHighlighter,
            HfMinimapClaimHighlighter::class.java,
            "register",
            "minimap",
            onSuccess = { minimapRegistered = true },
            onMissing = {
                minimapRegistered = registryAlreadyContains(registry, HfMinimapClaimHighlighter::class.java)
            },
        )
    }

    /** Retries world map registration with the registry last seen on this thread, if any. */
    @JvmStatic
    fun tryRegisterWorldMapFromSession(session: Any) {
        // Returns without doing anything if this thread never passed a registry in, or if
        // onSessionEnded has removed it.
        val registry = pendingWorldMapRegistry.get() ?: return
        ensureWorldMapRegistered(registry)
    }

    /** Retries minimap registration with the registry last seen on this thread, if any. */
    @JvmStatic
    fun tryRegisterMinimapFromSession(session: Any) {
        val registry = pendingMinimapRegistry.get() ?: return
        ensureMinimapRegistered(registry)
    }

    fun registerWorldMap(registry: Any) {
        ensureWorldMapRegistered(registry)
    }

    fun registerMinimap(registry: Any) {
        ensureMinimapRegistered(registry)
    }

    // Last registry passed in on the current thread, kept for later retries.
    private val pendingWorldMapRegistry = ThreadLocal<Any>()
    private val pendingMinimapRegistry = ThreadLocal<Any>()

    /**
     * Volatile, so a flag written by a registration call is seen by the threads that read it in
     * the logging and update methods.
     */
    @Volatile
    private var worldMapRegistered = false

    @Volatile
    private var minimapRegistered = false

    fun onSessionEnded() {
        // ThreadLocal.remove clears only the calling thread's stored registry; entries set on
        // other threads stay.
        pendingWorldMapRegistry.remove()
        pendingMinimapRegistry.remove()
        worldMapRegistered = false
        minimapRegistered = false
        HfSpawnRegionClient.clear()
    }

    fun logRegistrationStatus(context: String) {
        log.info(
            "{} — worldMapHighlighter={}, minimapHighlighter={}, claims={}",
            context,
            worldMapRegistered,
            minimapRegistered,
            DorraVoClientMod.claimStore.all().size,
        )
    }

    fun onClaimsUpdated(affected: Collection<ClaimChunk> = emptyList()) {
        HfClaimHighlightRefresh.scheduleUrgent(affected)
        // The refresh is scheduled even when a highlighter is not registered; the flags only
        // decide whether a warning is logged.
        if (!worldMapRegistered || !minimapRegistered) {
            log.warn(
                "Claims updated but highlighter not ready yet (worldMap={}, minimap={})",
                worldMapRegistered,
                minimapRegistered,
            )
        }
    }

    fun onClaimsUpdatedUrgent(affected: Collection<ClaimChunk>) {
        HfClaimHighlightRefresh.scheduleUrgent(affected)
        if (!worldMapRegistered || !minimapRegistered) {
            log.warn(
                "Urgent claims update but highlighter not ready yet (worldMap={}, minimap={})",
                worldMapRegistered,
                minimapRegistered,
            )
        }
    }

    fun onVisualSettingsChanged() {
        HfClaimHighlightRefresh.scheduleVisualSettingsChanged()
    }

    private fun registerOnRegistry(
        registry: Any,
        highlighter: Any,
        highlighterType: Class<*>,
        registerMethod: String,
        surface: String,
        onSuccess: () -> Unit,
        onMissing: () -> Unit,
    ) {
        // Checking first means that calling this again with the same registry marks success
        // without invoking register a second time.
        if (registryAlreadyContains(registry, highlighterType)) {
            onSuccess()
            return
        }
        runCatching {
            // Takes the first public method named registerMethod with exactly one parameter, in
            // whatever order reflection lists them; the parameter type is not checked against the
            // highlighter.
            val method = registry.javaClass.methods.firstOrNull {
                it.name == registerMethod && it.parameterCount == 1
            } ?: error("No single-argument $registerMethod method on ${registry.javaClass.name}")
            method.invoke(registry, highlighter)
            onSuccess()
            log.info("Registered HF clan claim highlighter on {}", surface)
        }.onFailure { error ->
            onMissing()
            // Method.invoke wraps exceptions thrown by the target in InvocationTargetException, so
            // both the error and its cause are checked for UnsupportedOperationException.
            if (error is UnsupportedOperationException || error.cause is UnsupportedOperationException) {
                log.error("Failed to register HF clan claim highlighter on {} — registry already frozen", surface)
            } else {
                log.error("Failed to register HF clan claim highlighter on {}", surface, error)
            }
        }
    }

    private fun registryAlreadyContains(registry: Any, type: Class<*>): Boolean =
        runCatching {
            val getHighlighters = registry.javaClass.getMethod("getHighlighters")
            // A result that is not Iterable counts as not present. Any exception, such as a
            // missing getHighlighters method, also yields false through getOrDefault.
            val highlighters = getHighlighters.invoke(registry) as? Iterable<*> ?: return false
            highlighters.any { type.isInstance(it) }
        }.getOrDefault(false)
}
