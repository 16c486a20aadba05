/*
 * Makes sure the NPC voice resource pack folder exists and is switched on, then reloads client
 * resources so its sounds are used. registerIfNeeded runs the cache's legacy-migration and
 * pack.mcmeta steps and logs the folder once. reloadResources repeats the mcmeta step on the
 * client thread, rescans the pack repository, finds the folder's pack id, selects and saves it if
 * needed, and then reloads resource packs.
 */
package dev.dorravo.client.audio

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import org.slf4j.LoggerFactory

object HfVoiceResourcePack {
    private val log = LoggerFactory.getLogger("DorraVoClient")
    private var registered = false

    fun registerIfNeeded() {
        // These two cache steps run on every call; only the log line below is guarded by the
        // registered flag.
        HfVoicePackCache.migrateLegacyCacheIfNeeded()
        HfVoicePackCache.ensurePackMcmeta()
        if (registered) return
        registered = true
        log.info("NPC voice pack folder: {}", HfVoicePackCache.root)
    }

    /**
     * Auto-select the HF voice pack and reload resources.
     */
    fun reloadResources() {
        val mc = Minecraft.getInstance()
        // The work is queued onto the client main thread, where the pack repository, the options
        // and the resource reload are touched.
        mc.execute {
            try {
                HfVoicePackCache.ensurePackMcmeta()
                val repo = mc.resourcePackRepository
                // Rescanning first lets a folder created since startup appear in availableIds
                // before the lookup.
                repo.reload()
                val packId = findPackId(repo.availableIds)
                if (packId == null) {
                    log.warn(
                        "Voice pack folder not discovered under resourcepacks/ (looked for {}). Available: {}",
                        "DorraVoNpcVoices",
                        repo.availableIds.take(12),
                    )
                    return@execute
                }

                // The selection is added and written to the options file only when it is missing;
                // otherwise nothing is saved.
                if (!repo.selectedIds.contains(packId)) {
                    val added = repo.addPack(packId)
                    log.info("Enabled voice resource pack {} (added={})", packId, added)
                    mc.options.updateResourcePacks(repo)
                    mc.options.save()
                } else {
                    log.debug("Voice resource pack already selected: {}", packId)
                }

                // Resources are reloaded in both cases so newly cached sound files are picked up.
                mc.reloadResourcePacks().thenRun {
                    log.info("Resource reload finished after voice sync ({})", packId)
                }
            } catch (e: Throwable) {
                log.warn("Voice pack enable/reload failed: {}", e.message, e)
            }
        }
    }

    /** Pack id of the voice folder (e.g. "file/DorraVoNpcVoices"). */
    private fun findPackId(available: Collection<String>): String? {
        val folder = "DorraVoNpcVoices"
        // The matches are tried in order of strictness: an exact "file/DorraVoNpcVoices" in any
        // case wins, then an id ending in "/DorraVoNpcVoices", then any id containing the name,
        // such as "file/DorraVoNpcVoices_old". The result is null if none match.
        return available.firstOrNull { it.equals("file/$folder", ignoreCase = true) }
            ?: available.firstOrNull { it.endsWith("/$folder", ignoreCase = true) }
            ?: available.firstOrNull { it.contains(folder, ignoreCase = true) }
    }

    fun statusLine(): Component =
        Component.literal("Voice pack: ${HfVoicePackCache.root.fileName}")
}
