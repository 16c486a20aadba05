/*
 * Client entry point that ties game lifecycle events to the visual subsystems. At startup it loads
 * the config, registers the renderers and registers a resource reload listener. Chunk load and
 * unload events keep the lantern index and banner cloth in step with the loaded world, and a
 * disconnect clears every subsystem's cached state. Each client tick begins by ending light
 * spoofing and shadow drawing and resetting the meshing stamp. It ends by ticking the subsystems
 * in a fixed order, but only while both a level and a player exist.
 */
package dev.dorravo.visual

import dev.dorravo.visual.atmosphere.AtmospherePost
import dev.dorravo.visual.atmosphere.HeatAndFogVolumes
import dev.dorravo.visual.config.VisualConfig
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.minecraft.client.Minecraft
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge
import org.slf4j.LoggerFactory

/**
 * DorraVo Visual — client-only. Keeps hanging lanterns, signs and banners swaying
 * and drives the wind and atmosphere visuals from client events.
 */
class DorraVoVisualMod : ClientModInitializer {
    private val log = LoggerFactory.getLogger("DorraVoVisual")
    /**
     * Counts only end ticks that had a level and player, so the 40-tick rescan pauses in menus;
     * disconnect does not reset it.
     */
    private var ticks = 0

    override fun onInitializeClient() {
        VisualConfig.load()
        ParticleWind.refreshHot()
        // Falls back to "0.0.0" when no container with this id is loaded.
        val version = FabricLoader.getInstance().getModContainer("dorravo-visual")
            .map { versionOf(it) }
            .orElse("0.0.0")
        log.info(
            "DorraVoVisual {} initializing (swaying hanging lanterns/signs/banners, sodium={})",
            version,
            FabricLoader.getInstance().isModLoaded("sodium"),
        )

        SwayingLanternRenderer.register()
        SwayGrab.register()

        // Baked quads depend on the active resource packs, so drop them on every reload.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
            Identifier.fromNamespaceAndPath("dorravo-visual", "hanging_quad_bake"),
            ResourceManagerReloadListener { _ -> HangingQuadBake.clear() },
        )

        ClientChunkEvents.CHUNK_LOAD.register { level, chunk ->
            HangingLanternIndex.scanChunk(level, chunk)
            BannerCloth.scanChunk(level, chunk)
        }
        ClientChunkEvents.CHUNK_UNLOAD.register { level, chunk ->
            HangingLanternIndex.removeChunk(level, chunk)
            BannerCloth.removeChunk(chunk)
        }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            HangingLanternIndex.clear()
            HangingQuadBake.clear()
            VineSheet.clear()
            BannerCloth.clear()
            GrassMesh.clear()
            WindTrails.clear()
            SwaySimulation.clear()
            ClientWind.clear()
            VisualNearby.clear()
            ParticleWind.clear()
            AmbientScatter.clear()
            BreathSteam.clear()
            HeatAndFogVolumes.clear()
            AtmospherePost.clear()
            // No index size can equal -1, so the first tick after reconnecting always logs the
            // assembly count.
            lastIndexed = -1
        }

        // A wind charge that truly despawns (not merely unloads) queues a blast.
        ClientEntityEvents.ENTITY_UNLOAD.register { entity, _ -> onWindChargeUnloaded(entity) }

        ClientTickEvents.START_CLIENT_TICK.register { _ ->
            SwayLights.endSpoof()
            SwayDraw.endShadow()
            // Reset the meshing stamp every tick; unset means "not meshing a block".
            MeshCompileFrame.clear()
        }

        ClientTickEvents.END_CLIENT_TICK.register { client -> onEndTick(client) }
    }

    /**
     * The assembly count that was last logged, so the debug line appears only when the count
     * changes.
     */
    private var lastIndexed = -1

    private fun onEndTick(client: Minecraft) {
        // Without a level or player the whole tick is skipped, including the tick counter.
        val level = client.level ?: return
        val player = client.player ?: return
        ticks++

        HangingLanternIndex.tickMesh(level)

        // Safety-net rescan every 40 ticks; unload/load keeps it accurate.
        if (ticks % 40 == 0) {
            // Passes the player's block position with a radius argument of 1.
            HangingLanternIndex.scanAround(level, player.blockPosition(), 1)
            val origin = player.blockPosition()
            // An arithmetic shift by 4 turns block coordinates into chunk coordinates and floors
            // negatives: x = -17 gives chunk -2, where division would give -1.
            BannerCloth.scanChunk(level, level.getChunk(origin.x shr 4, origin.z shr 4))
        }

        val real = HangingLanternIndex.size()
        // Logging only on change keeps the debug output from repeating every tick.
        if (real != lastIndexed) {
            lastIndexed = real
            log.debug("Sway assemblies: {}", real)
        }

        ClientWind.tick(level)

        VisualNearby.tick(level, player, level.gameTime)

        AmbientScatter.tick(level, level.gameTime)

        BreathSteam.tick(level, player, level.gameTime)

        HeatAndFogVolumes.tick(level, player)

        SwaySimulation.tick(level, level.gameTime)

        BannerCloth.tick(level, level.gameTime)

        SwayLights.tickRemesh(level)

        GrassMesh.tick(level)

        // Wind trails only run while both trails and wind are enabled.
        if (VisualConfig.windTrails() && VisualConfig.windEnabled()) {
            WindTrails.tick(level, level.gameTime)
        } else {
            // Clearing on each disabled tick stops old trails from lingering after either setting
            // is turned off.
            WindTrails.clear()
        }

        // When particle wind is idle, its end-of-tick work is skipped.
        if (!ParticleWind.idle()) ParticleWind.endTick()
    }

    private fun onWindChargeUnloaded(entity: Entity) {
        if (entity !is AbstractWindCharge) return
        // Removal by unloading or by changing dimension returns early. Any other reason, such as
        // being killed or discarded, falls through to the blast.
        when (entity.getRemovalReason()) {
            Entity.RemovalReason.UNLOADED_TO_CHUNK, Entity.RemovalReason.UNLOADED_WITH_PLAYER, Entity.RemovalReason.CHANGED_DIMENSION -> return
            else -> { /* died/despawned */
            }
        }
        // The blast is queued at the charge's last position, once each for sway, banners and
        // particle wind.
        SwaySimulation.queueBlast(entity.x, entity.y, entity.z)
        BannerCloth.queueBlast(entity.x, entity.y, entity.z)
        ParticleWind.queueBlast(entity.x, entity.y, entity.z)
    }

    /**
     * Reads the version string from the mod's metadata.
     */
    private fun versionOf(c: ModContainer): String =
        c.getMetadata().getVersion().toString()
}
