/*
 * Checks the visual module's fire, heat-haze and cinematic-explosion effects on a shared
 * ExampleHost. world reconnects into a small fixed scene and waits for the worker scan that fills
 * HeatAndFogVolumes. spawn and explode then replay the mixin hooks in the order the game would
 * call them, since the mixins are not applied here. Results are read from frame submits by render
 * type, the post chains' pass counters and uniform buffers, the sound manager's played and delayed
 * lists, and ExplosionFx and ExplosionShake. VisualConfig is global, so world sets cinematic
 * explosions on and wind off before each test.
 */
package dev.dorravo.example

import dev.dorravo.visual.ExplosionFx
import dev.dorravo.visual.FireMesh
import dev.dorravo.visual.VisualQuality
import dev.dorravo.visual.ParticleKindAccess
import dev.dorravo.visual.mixin.FlameParticleExtractMixin
import dev.dorravo.visual.mixin.SodiumBlockRendererMixin
import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.client.renderer.state.level.QuadParticleRenderState
import java.lang.reflect.Proxy
import dev.dorravo.visual.ExplosionMath
import dev.dorravo.visual.ExplosionPipeline
import dev.dorravo.visual.ExplosionShake
import dev.dorravo.visual.FirePipeline
import dev.dorravo.visual.SparkPipeline
import dev.dorravo.visual.atmosphere.AtmospherePost
import dev.dorravo.visual.atmosphere.HeatAndFogVolumes
import dev.dorravo.visual.atmosphere.ShockwavePost
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.CameraExplosionShakeMixin
import dev.dorravo.visual.mixin.ClientPacketListenerExplosionMixin263
import dev.dorravo.visual.mixin.ParticleEngineCreateMixin
import net.minecraft.client.particle.Particle
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.SubmitNodeStorage.CustomGeometrySubmit
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.protocol.game.ClientboundExplodePacket
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable
import java.nio.ByteOrder
import kotlin.concurrent.thread

class FireExplosionTest {
    companion object {
        // One host per JVM: the program's handlers are registered once.
        private val host by lazy { ExampleHost().also { it.start() } }
    }

    private val mc = host.mc
    /**
     * The boom event handed to the explosion hooks; booms() filters on its location.
     */
    private val boom = SoundEvent.createVariableRangeEvent(Identifier.parse("entity.generic.explode"))

    /** Joins at the origin looking +z (wind off), loads a lit campfire, an unlit one, a fire block and lava. */
    private fun world() {
        // Leaves the previous test's level, so the join and chunk load start a fresh scan.
        if (mc.level != null) host.disconnect()
        VisualConfig.setCinematicExplosions(true)
        VisualConfig.setWindEnabled(false)
        // Sound and particle records are cleared before joining, so the counts cover only this
        // test.
        mc.soundManager.played.clear()
        mc.soundManager.delayed.clear()
        mc.particleEngine.created.clear()
        host.join()
        host.loadChunk(0, 0, mapOf(
            BlockPos(2, 64, 4) to Blocks.CAMPFIRE.defaultBlockState(),
            BlockPos(9, 64, 4) to Blocks.CAMPFIRE.defaultBlockState().setValue(BlockStateProperties.LIT, false),
            BlockPos(6, 64, 2) to Blocks.FIRE.defaultBlockState(),
            BlockPos(1, 64, 8) to Blocks.LAVA.defaultBlockState(),
        ))
        // The scan runs on a worker and is published on a later tick.
        repeat(100) { if (HeatAndFogVolumes.fireCount == 0) { host.tick(); Thread.sleep(20) } }
    }

    /** Calls the mixin handler [name] on [mixin] as the applied mixin would. */
    private fun call(mixin: Any, name: String, vararg args: Any?) =
        mixin.javaClass.superclass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(mixin, *args)

    /** The engine makes a particle, then ParticleEngineCreateMixin sees it at RETURN. */
    private fun spawn(options: ParticleOptions, x: Double, y: Double, z: Double): Particle {
        // Created with zero velocity; the particle is then handed to the hook as the engine's
        // return value inside the CallbackInfoReturnable.
        val particle = mc.particleEngine.createParticle(options, x, y, z, 0.0, 0.0, 0.0)!!
        call(object : ParticleEngineCreateMixin() {}, "dorravo\$onParticleCreated", options, x, y, z, 0.0, 0.0, 0.0,
            CallbackInfoReturnable<Particle?>("createParticle", false, particle))
        return particle
    }

    /**
     * handleExplosion as ClientPacketListenerExplosionMixin263 wraps it: first HEAD on the network thread, where the
     * handler hands itself to the client thread; there HEAD, the vanilla boom and particle, TAIL, RETURN.
     */
    private fun explode(x: Double, y: Double, z: Double, radius: Float): Particle {
        val packet = ClientboundExplodePacket(Vec3(x, y, z), radius, Holder.direct(boom))
        val mixin = object : ClientPacketListenerExplosionMixin263() {}
        val ci = CallbackInfo("handleExplosion", false)
        // The first call runs on another thread, as the network thread would; join waits for it,
        // so the client-thread call comes after it.
        thread { call(mixin, "dorravoBeginCinematic", packet, ci) }.join()
        call(mixin, "dorravoBeginCinematic", packet, ci)
        // Takes the vanilla boom's local-sound arguments: position, event, block source, volume 4
        // and pitch 1.
        call(mixin, "dorravoSkipVanillaBoom", mc.level, x, y, z, boom, SoundSource.BLOCKS, 4f, 1f, true)
        // The vanilla emitter is returned so tests can check whether the hooks killed it.
        val emitter = spawn(ParticleTypes.EXPLOSION_EMITTER, x, y, z)
        call(mixin, "dorravoQueueBlast", packet, ci)
        call(mixin, "dorravoEndCinematic", packet, ci)
        return emitter
    }

    /**
     * Boom sounds from both lists: those played at once and those queued with a delay.
     */
    private fun booms() = mc.soundManager.played.map { it as SimpleSoundInstance }.filter { it.location == boom.location() } +
        mc.soundManager.delayed.map { it.sound() as SimpleSoundInstance }.filter { it.location == boom.location() }

    /**
     * The first vertex's colour carries the lean in bits 8 to 15 and 0 to 7; 127 in both means no
     * lean, and above 127 in the first means a lean toward +x.
     */
    private fun CustomGeometrySubmit.windBytes() = vertices()[0].color.let { (it ushr 8) and 0xff to (it and 0xff) }

    @Test
    fun `heat haze over fire and lava runs the atmosphere post chain with the emitters`() {
        world()
        // The Low profile of a first start has heat haze off; the player turns it on.
        VisualConfig.setHeatHaze(true)
        val chain = mc.shaderManager.loadPostChain(Identifier.fromNamespaceAndPath("dorravo-visual", "atmosphere"))
        host.frame()
        // frame draws the level; afterLevel then runs every atmosphere pass once.
        AtmospherePost.afterLevel(mc.gameRenderer, mc.deltaTracker)

        assertTrue(HeatAndFogVolumes.heatCount >= 3, "campfire, fire and lava give heat")
        assertTrue(chain.passes.all { it.runs == 1 })
        val ubo = chain.passes[0].customUniforms["AtmosphereConfig"]!!
        assertEquals("hf-atmosphere-ubo", ubo.label)
        // duplicate gives an independent position, so reading does not move the uniform buffer's
        // own.
        val data = ubo.data.duplicate().order(ByteOrder.nativeOrder())
        assertEquals(1f, data.getFloat(320), "haze flag")
        assertTrue(data.getFloat(208) > 0f, "first column's strength")
    }

    @Test
    fun `volumetric flames and embers follow the emitters and the blast push`() {
        world()
        // The lit campfire and the fire block are emitters; the unlit campfire is not.
        assertEquals(2, HeatAndFogVolumes.fireCount)
        // The unlit campfire at x 9 would put an emitter past 8.5, so no emitter may be there.
        assertTrue((0 until 2).none { HeatAndFogVolumes.fireX[it] > 8.5f })
        // A flame just above the lit campfire becomes a watched ember.
        val ember = spawn(ParticleTypes.FLAME, 2.5, 65.0, 4.5)
        val flames = host.frame().submits.filterIsInstance<CustomGeometrySubmit>()
        val fire = flames.filter { it.renderType() == FirePipeline.type }
        assertEquals(2, fire.size)
        assertTrue(fire.all { it.windBytes() == 127 to 127 }, "no wind, no lean")
        // The one ember gives one spark submit.
        assertEquals(1, flames.count { it.renderType() == SparkPipeline.type })
        // In place of vanilla fire: Sodium's meshing skips the fire block, the flame particle's sprite is skipped.
        val meshing = CallbackInfo("renderModel", true)
        // A proxy model that answers every call with null is enough for the hook.
        val model = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BlockStateModel::class.java)) { _, _, _ -> null }
        call(object : SodiumBlockRendererMixin() {}, "dorravoSkipSwaying", model, Blocks.FIRE.defaultBlockState(), BlockPos(6, 64, 2), BlockPos.ZERO, meshing)
        val sprite = CallbackInfo("extract", true)
        call(object : FlameParticleExtractMixin(), ParticleKindAccess by ember as ParticleKindAccess {}, "dorravoHideVanillaFlameSprite",
            QuadParticleRenderState(), mc.gameRenderer.mainCamera(), 0f, sprite)
        assertTrue(meshing.isCancelled && sprite.isCancelled)

        // The Off profile leaves vanilla fire as it is: meshed, the campfire's flame kept, the sprite drawn, no ember watched.
        VisualConfig.applyQuality(VisualQuality.OFF)
        host.tick()
        val sodium = object : SodiumBlockRendererMixin() {}
        val offMeshing = CallbackInfo("renderModel", true)
        call(sodium, "dorravoSkipSwaying", model, Blocks.FIRE.defaultBlockState(), BlockPos(6, 64, 2), BlockPos.ZERO, offMeshing)
        call(sodium, "dorravoSkipSwaying", model, Blocks.CAMPFIRE.defaultBlockState(), BlockPos(2, 64, 4), BlockPos.ZERO, CallbackInfo("renderModel", true))
        // Under Off, the campfire's stick flame is not hidden after its meshing hook runs.
        assertFalse(FireMesh.hidingStickFlame())
        call(sodium, "dorravoEndGrass", model, Blocks.CAMPFIRE.defaultBlockState(), BlockPos(2, 64, 4), BlockPos.ZERO, CallbackInfo("renderModel", false))
        val offSprite = CallbackInfo("extract", true)
        val offEmber = spawn(ParticleTypes.FLAME, 6.5, 65.0, 2.5)
        call(object : FlameParticleExtractMixin(), ParticleKindAccess by offEmber as ParticleKindAccess {}, "dorravoHideVanillaFlameSprite",
            QuadParticleRenderState(), mc.gameRenderer.mainCamera(), 0f, offSprite)
        assertFalse(offMeshing.isCancelled || offSprite.isCancelled)
        // Back on Low the volumetric flames are drawn in their place again; the flame born while Off stays vanilla, no ember.
        VisualConfig.applyQuality(VisualQuality.LOW)
        // The same bounded wait as in world, in case no emitters are published yet after switching
        // back.
        repeat(100) { if (HeatAndFogVolumes.fireCount == 0) { host.tick(); Thread.sleep(20) } }
        val back = host.frame().submits.filterIsInstance<CustomGeometrySubmit>()
        assertEquals(2, back.count { it.renderType() == FirePipeline.type })
        assertEquals(0, back.count { it.renderType() == SparkPipeline.type })
        // Turned off again after the profile change, so the lean checked next comes only from the
        // blast.
        VisualConfig.setWindEnabled(false)

        // A blast west of the flames leans them east (+x).
        explode(0.0, 64.0, 3.0, 8f)
        host.tick()
        val leaning = host.frame().submits.filterIsInstance<CustomGeometrySubmit>().filter { it.renderType() == FirePipeline.type }
        assertTrue(leaning.all { it.windBytes().first > 127 })
        // Removing the ember ends its spark submit on the next frame.
        ember.remove()
        assertTrue(host.frame().submits.none { (it as? CustomGeometrySubmit)?.renderType() == SparkPipeline.type })
        // Every pipeline the program registers has its shaders shipped.
        RenderPipelines.REGISTERED.filter { it.location.namespace == "dorravo-visual" }.forEach { p ->
            listOf(p.vertexShader.path + ".vsh", p.fragmentShader.path + ".fsh").forEach {
                // Each vertex and fragment shader path must resolve as a classpath resource under
                // the mod's assets.
                assertNotNull(javaClass.classLoader.getResource("assets/dorravo-visual/shaders/$it"), it)
            }
        }
    }

    @Test
    fun `cinematic explosions delay the sound, burst, shake, draw and shockwave`() {
        world()
        val shock = mc.shaderManager.loadPostChain(Identifier.fromNamespaceAndPath("dorravo-visual", "shockwave"))
        val level = mc.level!!
        // The near blast is 8 blocks from the origin; the far one is 70 blocks away.
        val emitter = explode(0.0, 64.0, 8.0, 4f)
        explode(0.0, 64.0, 70.0, 6f)
        // The vanilla boom never reaches the level's local sounds, the vanilla emitter is killed,
        // and suppression ends once the handler returns.
        assertTrue(level.localSounds.isEmpty(), "vanilla boom suppressed")
        assertFalse(emitter.isAlive, "vanilla explosion particle hidden")
        assertFalse(ExplosionFx.suppressingVanilla())
        host.tick()
        // The queued blasts go live on the next tick.
        assertEquals(2, ExplosionFx.liveCount())
        // The near crack plays at once; the far one waits for the sound to travel 69.5 blocks: 4 ticks.
        val near = mc.soundManager.played.map { it as SimpleSoundInstance }.single { it.location == boom.location() }
        val far = mc.soundManager.delayed.first { (it.sound() as SimpleSoundInstance).z > 60 }
        assertEquals(4, far.delayTicks())
        // The near crack is louder than the far one.
        assertTrue(near.volume > (far.sound() as SimpleSoundInstance).volume)
        assertEquals(4, booms().size, "a crack and a rumble each")

        // A second tick spawns the burst's flame and large smoke and starts the shake.
        host.tick()
        assertTrue(ParticleTypes.FLAME in mc.particleEngine.created && ParticleTypes.LARGE_SMOKE in mc.particleEngine.created)
        assertTrue(ExplosionShake.active())
        val frame = host.frame()
        assertTrue(frame.submits.any { (it as? CustomGeometrySubmit)?.renderType() == ExplosionPipeline.type })
        val camera = mc.gameRenderer.mainCamera()
        val eye = camera.position()
        // The anonymous mixin forwards each camera accessor it overrides to the real camera, so
        // the shake moves the camera itself.
        call(object : CameraExplosionShakeMixin() {
            override fun setRotation(yRot: Float, xRot: Float) = camera.setRotation(yRot, xRot)
            override fun setPosition(x: Double, y: Double, z: Double) = camera.setPosition(x, y, z)
            override fun xRot() = camera.xRot()
            override fun yRot() = camera.yRot()
            override fun position(): Vec3 = camera.position()
        }, "dorravoBlastShake", mc.deltaTracker, CallbackInfo("update", false))
        assertNotEquals(eye.y, camera.position().y)
        // ShockwavePost runs every pass once and writes a positive strength as the first float of
        // its buffer.
        ShockwavePost.afterLevel(mc.gameRenderer, mc.deltaTracker)
        assertTrue(shock.passes.all { it.runs == 1 })
        val ubo = shock.passes[0].customUniforms["ShockwaveConfig"]!!
        assertTrue(ubo.data.duplicate().order(ByteOrder.nativeOrder()).getFloat(0) > 0f, "shockwave strength")

        // The shake decays within the far kick's delay and duration and leaves no offset.
        host.tick(4 + (ExplosionMath.shakeDurationSec(ExplosionMath.yieldOf(6f)) * 20f).toInt() + 2)
        assertFalse(ExplosionShake.active())
        assertEquals(0f, ExplosionShake.yaw())
    }

    @Test
    fun `with cinematic explosions off the vanilla explosion stays and nothing is queued`() {
        world()
        // Set after world, which turns cinematic explosions on.
        VisualConfig.setCinematicExplosions(false)
        val emitter = explode(0.0, 64.0, 8.0, 4f)
        host.tick(3)
        // The vanilla boom reaches the level once, the emitter survives, no blast is queued, and
        // the sound manager gets no boom.
        assertEquals(1, mc.level!!.localSounds.size)
        assertTrue(emitter.isAlive)
        assertEquals(0, ExplosionFx.liveCount())
        assertTrue(booms().isEmpty())
    }
}
