/*
 * Connects the client-side visual systems to Fabric lifecycle events. At startup it loads the
 * config, forces the draw-pipeline objects to initialize and registers a resource-reload listener.
 * It also registers chunk, entity, connection and tick callbacks. Chunk loads feed the lantern and
 * banner indexes only while effects and the matching toggle are on, but unloads and disconnects
 * always purge state. Every tick begins by ending per-frame spoof, shadow and mesh-compile state,
 * and ends by advancing wind, ambient, sway, cloth and grass systems in a fixed order. The
 * silenced and lastIndexed fields are shared by the disconnect handler and the end-tick path.
 */
package dev.dorravo.visual

import dev.dorravo.visual.atmosphere.AtmospherePost
import dev.dorravo.visual.atmosphere.HeatAndFogVolumes
import dev.dorravo.visual.atmosphere.ShockwavePost
import dev.dorravo.visual.config.VisualConfig

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.resources.Identifier
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.resources.ResourceManagerReloadListener
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Client entry point. Sways vanilla hanging fixtures with wind and reacts to
 * wind-charge bursts.
 */
class DorraVoVisualMod : ClientModInitializer {
    private val log: Logger = LoggerFactory.getLogger("DorraVoVisual")
    /**
     * This is the index size last logged. At -1 the first tick logs whatever size it sees, even 0.
     */
    private var lastIndexed = -1
    /**
     * This is set once the effects-off cleanup has run, so the cleanup is not repeated every tick
     * while effects stay off.
     */
    private var silenced = false

    override fun onInitializeClient() {
        VisualConfig.load()
        ParticleWind.refreshHot()

        val meta = FabricLoader.getInstance().getModContainer("dorravo-visual")
            .map { it.metadata.version.toString() }.orElse("0.0.0")
        log.info(
            "DorraVoVisual {} initializing (swaying hanging lanterns/signs/banners, sodium={})",
            meta,
            FabricLoader.getInstance().isModLoaded("sodium"),
        )

        SwayingLanternRenderer.register()
        // Reading each pipeline object's type property forces that Kotlin object to initialize
        // here at client start, not at its first use.
        FirePipeline.type; SparkPipeline.type; ExplosionPipeline.type; ExplosionSmokePipeline.type
        SwayGrab.register()

        // The baked hanging-quad cache is emptied on every client resource reload.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
            Identifier.fromNamespaceAndPath("dorravo-visual", "hanging_quad_bake"),
            ResourceManagerReloadListener { HangingQuadBake.clear() },
        )

        // Chunks that load while effects are off are not queued by this handler, so they are not
        // indexed later either.
        ClientChunkEvents.CHUNK_LOAD.register { level, chunk ->
            if (!VisualConfig.effectsActive()) return@register
            if (VisualConfig.hangingSway()) HangingLanternIndex.enqueueChunk(level, chunk)
            if (VisualConfig.bannerCloth()) BannerCloth.enqueueChunk(level, chunk)
        }
        // Unloading is not gated by config, so the indexes drop chunks even while effects are off.
        ClientChunkEvents.CHUNK_UNLOAD.register { level, chunk ->
            HangingLanternIndex.removeChunk(level, chunk)
            BannerCloth.removeChunk(chunk)
        }
        // Disconnect resets every system and both fields, so the next world starts with nothing
        // indexed and the off-cleanup can run again.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            HangingLanternIndex.clear()
            HangingQuadBake.clear()
            VineSheet.clear()
            BannerCloth.clear()
            GrassMesh.clear()
            VisualPerf.reset()
            WindTrails.clear()
            SwaySimulation.clear()
            ClientWind.clear()
            VisualNearby.clear()
            ParticleWind.clear()
            AmbientScatter.clear()
            BreathSteam.clear()
            HeatAndFogVolumes.clear()
            AtmospherePost.clear()
            ShockwavePost.clear()
            FireDraw.clear()
            ExplosionFx.clear()
            lastIndexed = -1
            silenced = false
        }
        ClientEntityEvents.ENTITY_UNLOAD.register { entity, _ -> onWindChargeUnloaded(entity) }

        // This runs before anything else in the tick. MeshCompileFrame.clear() resets only the
        // thread-local values of the client thread.
        ClientTickEvents.START_CLIENT_TICK.register {
            SwayLights.endSpoof()
            SwayDraw.endShadow()
            MeshCompileFrame.clear()
        }

        ClientTickEvents.END_CLIENT_TICK.register { onEndTick(it) }
    }

    private fun onEndTick(client: Minecraft) {
        val level = client.level ?: return
        val player = client.player ?: return

        // When effects are off, the mesh, cloth, sway and grass systems are still ticked once. The
        // transient systems are cleared instead, and all of this happens only on the first off
        // tick.
        if (!VisualConfig.effectsActive()) {
            if (!silenced) {
                HangingLanternIndex.tickMesh(level)
                BannerCloth.tick(level, level.gameTime)
                SwaySimulation.tick(level, level.gameTime)
                GrassMesh.tick(level)
                WindTrails.clear()
                ClientWind.clear()
                VisualNearby.clear()
                ParticleWind.clear()
                AmbientScatter.clear()
                HeatAndFogVolumes.clear()
                AtmospherePost.clear()
                ShockwavePost.clear()
                FireDraw.clear()
                ExplosionFx.clear()
                silenced = true
                // Setting lastIndexed to 0 rather than -1 means an empty index after re-enabling
                // is not logged again.
                lastIndexed = 0
                log.info("Visual profile Off — effects silenced")
            }
            return
        }
        // Resetting this lets the next switch to off run the cleanup again.
        silenced = false

        HangingLanternIndex.tickMesh(level)
        val size = HangingLanternIndex.size()
        // The size is logged only when it changes. For example, 5 then 5 stays silent, and 5 then
        // 7 logs 7.
        if (size != lastIndexed) {
            lastIndexed = size
            log.debug("Sway assemblies: {}", size)
        }

        ClientWind.tick(level)
        VisualNearby.tick(level, player, level.gameTime)
        AmbientScatter.tick(level, level.gameTime)
        BreathSteam.tick(level, player, level.gameTime)
        HeatAndFogVolumes.tick(level, player)
        FireDraw.tick()
        ExplosionFx.tick()

        SwaySimulation.tick(level, level.gameTime)
        BannerCloth.tick(level, level.gameTime)
        SwayLights.tickRemesh(level)
        GrassMesh.tick(level)
        // Trails need both toggles on. Otherwise they are cleared every tick, so none linger.
        if (VisualConfig.windTrails() && VisualConfig.windEnabled()) {
            WindTrails.tick(level, level.gameTime)
        } else {
            WindTrails.clear()
        }
        if (!ParticleWind.idle()) ParticleWind.endTick()

        VisualPerf.tick(level.gameTime)
    }

    /**
     * Returns early when effects are off or the entity is not a wind charge. Otherwise a blast of
     * strength 1.2 is queued at its position in four systems, unless it was removed by a chunk
     * unload, a player unload or a dimension change.
     */
    private fun onWindChargeUnloaded(entity: Entity) {
        if (!VisualConfig.effectsActive()) return
        if (entity !is AbstractWindCharge) return
        val reason = entity.removalReason
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK ||
            reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER ||
            reason == Entity.RemovalReason.CHANGED_DIMENSION
        ) return
        SwaySimulation.queueBlast(entity.getX(), entity.getY(), entity.getZ(), 1.2f)
        BannerCloth.queueBlast(entity.getX(), entity.getY(), entity.getZ(), 1.2f)
        ParticleWind.queueBlast(entity.getX(), entity.getY(), entity.getZ(), 1.2f)
        FireDraw.queueBlast(entity.getX(), entity.getY(), entity.getZ(), 1.2f)
    }
}
