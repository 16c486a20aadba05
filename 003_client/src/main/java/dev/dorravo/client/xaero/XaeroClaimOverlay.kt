/*
 * Writes to the log which Xaero map mods are present and how many claims are cached. register only
 * writes a log line. logIntegrationStatus checks world map and minimap presence, and the branch it
 * picks decides how much detail is logged. When neither mod is found and claims exist, it shows a
 * one-time on-screen prompt to install Xaero.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.claim.ClaimClusterLabeler
import dev.dorravo.client.claim.ClaimMapStore
import dev.dorravo.client.hud.HfClientStatusOverlay
import org.slf4j.LoggerFactory

/**
 * Подсветка чанков клана в Xaero World Map / Minimap.
 */
object XaeroClaimOverlay {
    private val log = LoggerFactory.getLogger("DorraVoClient")

    fun register() {
        log.info("Xaero clan claim highlighters will register with world map / minimap sessions")
    }

    fun logIntegrationStatus(store: ClaimMapStore) {
        // Cluster labels are computed on every call, even in the branches that do not log them.
        val labels = ClaimClusterLabeler.computeLabels(store.all())
        if (XaeroModDetection.isWorldMapLoaded() && XaeroModDetection.isMinimapLoaded()) {
            log.info(
                "Xaero highlighter mode: World Map + Minimap — {} claims cached, {} cluster labels",
                store.all().size,
                labels.size,
            )
        } else if (XaeroModDetection.isWorldMapLoaded()) {
            log.info(
                "Xaero highlighter mode: World Map only — {} claims cached, {} cluster labels",
                store.all().size,
                labels.size,
            )
        } else if (XaeroModDetection.isMinimapLoaded()) {
            log.info(
                "Xaero highlighter mode: Minimap only — {} claims cached",
                store.all().size,
            )
        } else {
            log.info(
                "Xaero map mods not loaded — {} claims cached until Xaero is available",
                store.all().size,
            )
            // The install prompt is shown only when there is at least one cached claim to display.
            if (store.all().isNotEmpty()) {
                HfClientStatusOverlay.showOnce(
                    "Установите Xaero Minimap / World Map для отображения клановых территорий",
                )
                // The pending message is flushed right away instead of waiting for a later flush.
                HfClientStatusOverlay.flushIfPending()
            }
        }
    }
}
