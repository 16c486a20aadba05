/*
 * Checks the visual mod's wind effects on one shared headless host: banner cloth, terrain wind
 * uniforms, particle drift, leaf shaking, breath steam, wind trails, the debug key and the pure
 * math helpers. The companion writes a config with every effect on and dynamic light off,
 * registers a sodium mod entry and starts the host once. Most tests join a thundering world
 * through world(), and the AfterEach hook disconnects. Mixin handlers are reached by reflection on
 * anonymous subclasses and called in the order the game would call them. drainWorkers waits for
 * background work on the visual worker pool.
 */
package dev.dorravo.example

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import dev.dorravo.visual.*
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.*
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.`object`.banner.BannerFlagModel
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.feature.ModelFeatureRenderer
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.*
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BannerBlockEntity
import net.minecraft.world.level.block.state.BlockBehaviour.Properties
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit

class WindEffectsTest {
    companion object {
        /**
         * One host for every test; start() runs once, and each test joins and leaves its own
         * world.
         */
        val host = ExampleHost()
        private val OAK_LEAVES = Block("oak_leaves", Properties.of())
        private val WALKER = EntityType<LivingEntity>("zombie", 0.6f, 1.95f)
        private val CHARGE = EntityType<AbstractWindCharge>("wind_charge", 0.3f, 0.3f)

        @JvmStatic
        @BeforeAll
        fun start() {
            Files.createDirectories(Paths.get("config"))
            // Wind intensity 100 and banner wind 100 with every wind toggle on, so effects show at
            // full strength, while dynamic light is off.
            Files.writeString(Paths.get("config/dorravo-visual.json"), """{"windIntensity": 100, "bannerWind": 100,
                "grassPhysics": true, "grassWind": true, "particleWind": true, "particleEntities": true, "dynamicLight": false}""")
            // Registered before host.start(), so startup already sees a sodium mod at that
            // version.
            FabricLoader.getInstance().registerMod("sodium", "0.8.0")
            host.start()
        }
    }

    private val engine get() = host.mc.particleEngine

    /** Joins a stormy world (strong wind) with an empty particle engine. */
    private fun world() = host.join().also { it.setThundering(true); engine.particles.particles.clear(); engine.created.clear() }

    @AfterEach
    fun leave() = host.disconnect()

    /** Calls a mixin's private handler the way the game calls it once the mixin is applied. */
    private fun Any.handler(name: String, vararg args: Any?): Any? =
        javaClass.superclass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

    /** Waits until the visual workers have run what was queued (all three meet at this barrier). */
    private fun drainWorkers() = CyclicBarrier(4).let { all ->
        repeat(3) { VisualWorkers.execute { all.await() } }
        all.await(5, TimeUnit.SECONDS)
    }

    /** Adds a particle to the level; the engine's creation hook (ParticleEngineCreateMixin) sees it. */
    private fun addParticle(options: ParticleOptions): HostParticle {
        // Adds at (0.5, 66, 3.5) with zero velocity; the new particle is taken as the last one in
        // the engine's list.
        host.mc.level!!.addParticle(options, 0.5, 66.0, 3.5, 0.0, 0.0, 0.0)
        val particle = engine.particles.particles.last() as HostParticle
        // The handler gets the same arguments the level got, plus a returnable info holding the
        // created particle, so the hook can tag that particle with a wind kind.
        object : ParticleEngineCreateMixin() {}.handler("dorravo\$onParticleCreated", options, 0.5, 66.0, 3.5, 0.0, 0.0, 0.0,
            CallbackInfoReturnable("createParticle", false, particle))
        return particle
    }

    /** Ticks the client and the particle engine, ParticleTickMixin at the head of each particle's tick. */
    private fun tickWithParticles(count: Int) = repeat(count) {
        // Each round runs the client tick, then the wind hook on every live particle, then the
        // engine tick that moves them.
        host.tick()
        val tickHook = object : ParticleTickMixin() {}
        engine.particles.particles.forEach { tickHook.handler("dorravo\$applyWind", it, CallbackInfo("tickParticle", false)) }
        engine.tick()
    }

    private fun walker(x: Double, z: Double, vx: Double) = LivingEntity(WALKER, host.mc.level).apply {
        // setOldPosAndRot copies the new position into the previous one, so the walker does not
        // seem to move from the origin.
        setPos(x, 64.0, z); setOldPosAndRot()
        // Velocity is along +x only; tests read it as walking speed.
        deltaMovement = Vec3(vx, 0.0, 0.0)
        host.mc.level!!.addEntity(this)
    }

    private fun bannerPose(pos: BlockPos) = PoseStack().apply {
        // Translates to the banner block's centre relative to the camera, then scales by 2/3 with
        // y and z flipped; drawFlag and drawn() both use this pose.
        val cam = host.mc.gameRenderer.mainCamera().position()
        translate(pos.x + 0.5 - cam.x, pos.y + 0.5 - cam.y, pos.z + 0.5 - cam.z)
        scale(2f / 3, -2f / 3, -2f / 3)
    }.last()

    /** The flag box (-10, 0, -1)..(10, 40, 0) in model pixels, with its front face. */
    private val flag = ModelPart.Cube(-10f, 0f, -1f, 10f, 40f, 0f, arrayOf(ModelPart.Polygon(arrayOf(
        ModelPart.Vertex(-10f, 0f, -1f, 0f, 0f), ModelPart.Vertex(10f, 0f, -1f, 1f, 0f),
        ModelPart.Vertex(10f, 40f, -1f, 1f, 1f), ModelPart.Vertex(-10f, 40f, -1f, 0f, 1f)), Vector3f(0f, 0f, -1f))))

    /** Draws the flag as ModelFeatureRenderer.prepareModel does with the banner mixins applied. */
    private fun drawFlag(pos: BlockPos): List<Vector3f> {
        val pose = bannerPose(pos)
        val submit = ModelFeatureRenderer.Submit(BannerFlagModel(ModelPart()), pose, 0f)
        val renderer = object : ModelFeatureRendererBannerMixin() {}
        val out = SubmitNodeStorage.VertexRecorder()
        // Begin must run before renderCube and end after it; renderCube only runs while begin has
        // left the cloth active.
        renderer.handler("dorravo\$beginBannerCloth", submit, CallbackInfo("prepareModel", false))
        // ModelPartCubeClothMixin: while the cloth is active, it draws the cube in place of vanilla.
        if (BannerCloth.active()) BannerCloth.renderCube(flag, pose, out, 0xF000F0, 0, -1)
        renderer.handler("dorravo\$endBannerCloth", submit, CallbackInfo("prepareModel", false))
        // Keeps only the vertex positions, which drawn() compares.
        return out.vertices.map { Vector3f(it.x, it.y, it.z) }
    }

    @Test
    fun `a banner on a loaded chunk is drawn as cloth blown by the wind`() {
        world()
        val pos = BlockPos(3, 64, 2)
        val banner = Blocks.WHITE_BANNER.defaultBlockState()
        // The chunk carries the banner's block entity; draining workers and ticking 30 times gives
        // the cloth time to blow out under the storm.
        host.loadChunk(0, 0, mapOf(pos to banner), listOf(BannerBlockEntity(pos, banner)))
        drainWorkers()
        host.tick(30)
        val first = drawFlag(pos)
        // The pinned top corners stay where the flat flag has them; the free bottom edge has blown away.
        fun drawn(x: Float, y: Float) = bannerPose(pos).pose().transformPosition(x / 16, y / 16, -1f / 16, Vector3f())
            .let { c -> first.any { it.distance(c) < 1e-3f } }
        assertTrue(drawn(-10f, 0f) && drawn(10f, 0f))
        // At least one bottom corner (y = 40) has left its flat position.
        assertFalse(drawn(-10f, 40f) && drawn(10f, 40f))
    }

    @Test
    fun `the terrain wind block follows a walking entity and a blast, then recovers`() {
        val level = world()
        // A row of tall grass from x = 2 to 8 at z = 4, which the walker stands in.
        host.loadChunk(0, 0, (2..8).associate { BlockPos(it, 64, 4) to Blocks.TALL_GRASS.defaultBlockState() })
        val zombie = walker(4.5, 4.5, 0.2)
        // Runs the renderer hook that computes the wind, then the Sodium uniform hook on a fresh
        // pass, and reads u_HfBlock as 72 floats spaced 4 bytes apart.
        fun upload(): FloatArray {
            object : GameRendererAtmosphereMixin263() {}.handler("dorravoTerrainWind", CallbackInfo("renderLevel", false))
            val pass = RenderPass()
            object : SodiumTerrainUboMixin263() {}.handler("dorravoTerrainWind", pass, null, CallbackInfo("setContext", false))
            val data = pass.uniforms.getValue("u_HfBlock").data
            return FloatArray(72) { data.getFloat(it * 4) }
        }
        host.tick(2)
        host.frame(0f)
        // The buffer is read in rows of four floats: index 2 holds wind amplitude, rows 1 and 2
        // hold crusher positions, row 9 x the blast x, row 13 x blast power, and row 14 the
        // crusher count in x and the blast count in y.
        val near = upload()
        assertTrue(near[2] > 0f, "wind amplitude")
        // Two crushers: the player at (0.5, 64, 0.5) and the walker at x = z = 4.5.
        assertEquals(2f, near[14 * 4], "the player and the walker crush the grass")
        assertTrue((1..2).any { near[it * 4] == 4.5f && near[it * 4 + 2] == 4.5f })
        assertTrue((1..2).any { near.copyOfRange(it * 4, it * 4 + 3).contentEquals(floatArrayOf(0.5f, 64f, 0.5f)) }, "the player's crush at its feet")
        // Resetting the old position makes the jump to x = 7.5 instant, so two ticks later a
        // crusher row holds 7.5.
        zombie.setPos(7.5, 64.0, 4.5); zombie.setOldPosAndRot()
        host.tick(2)
        assertTrue((1..2).any { upload()[it * 4] == 7.5f }, "the crush follows the walker")

        // A removed wind charge passed to the unload event yields one blast at x = 5.5.
        val charge = AbstractWindCharge(CHARGE, level).apply { setPos(5.5, 64.5, 4.5); setRemoved(Entity.RemovalReason.DISCARDED) }
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(charge, level)
        host.tick()
        val blast = upload()
        assertEquals(listOf(1f, 5.5f), listOf(blast[14 * 4 + 1], blast[9 * 4]))
        assertTrue(blast[13 * 4] > 0f, "blast power")
        // After 20 more ticks the blast count in row 14 y is back to 0.
        host.tick(20)
        assertEquals(0f, upload()[14 * 4 + 1], "the blast has died away")

        // Sodium's opaque terrain pipeline is given the wind vertex shader, which declares what GrassMesh writes.
        val opaque = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque")
        // The Operation just calls withVertexShader with its arguments, so the built pipeline's
        // vertex shader is the id the mixin passes for the opaque layer.
        val shader = (object : SodiumShaderChunkRendererMixin263() {}.handler("dorravoGrassWindShader", RenderPipeline.builder()
            .withLocation(opaque), opaque, Operation { (it[0] as RenderPipeline.Builder).withVertexShader(it[1] as Identifier) })
            as RenderPipeline.Builder).build().vertexShader
        // Loads that shader from the classpath by the id's namespace and path with a .vsh suffix.
        val source = javaClass.getResource("/assets/${shader.namespace}/shaders/${shader.path}.vsh")!!.readText()
        // Every listed name must appear with the u_Hf prefix in the shader source.
        assertTrue("Wind Crush Blast BlastP Counts Box Cam Enable Block".split(" ").all { "u_Hf$it" in source })
    }

    @Test
    fun `a leaf particle added to the level drifts with the wind`() {
        world()
        // Two ticks before adding the leaf give the client wind state to push with.
        host.tick(2)
        val leaf = addParticle(ParticleTypes.CHERRY_LEAVES)
        assertEquals(ParticleWindKind.LEAF.ordinal, leaf.`dorravo$getParticleKind`())
        tickWithParticles(6)
        val wind = ClientWind.atPlayer()
        // The dot product of the leaf's horizontal velocity with the wind direction must exceed
        // 0.001, meaning it moves with the wind.
        assertTrue(leaf.particleXd * wind.dirX + leaf.particleZd * wind.dirZ > 0.001, "pushed downwind")
    }

    @Test
    fun `an entity running through leaves shakes leaf particles out`() {
        world()
        // Leaves at (5, 64, 5); the walker starts inside that block moving +x at 0.25 per tick.
        host.loadChunk(0, 0, mapOf(BlockPos(5, 64, 5) to OAK_LEAVES.defaultBlockState()))
        walker(5.5, 5.5, 0.25)
        host.tick(4)
        assertTrue(engine.created.any { it is ColorParticleOption && it.type == ParticleTypes.TINTED_LEAVES })
    }

    @Test
    fun `breath steam puffs in a cold biome and not in a warm one`() {
        val level = world()
        val camera = host.mc.gameRenderer.mainCamera()
        // Detaches the camera and moves it to (0.5, 66, -4); the finally block reattaches it
        // because the host is shared.
        camera.detached = true
        camera.setPosition(0.5, 66.0, -4.0)
        try {
            // A biome built with -0.5 is the cold case and one built with 0.8 the warm case.
            level.setBiome(Biome(-0.5f))
            host.tick(45)
            val steam = engine.particles.particles.map { it as HostParticle }
            assertTrue(steam.isNotEmpty() && steam.all { it.`dorravo$getParticleKind`() == ParticleWindKind.STEAM.ordinal })
            assertTrue(engine.created.all { it == ParticleTypes.CAMPFIRE_COSY_SMOKE })
            // Clearing created makes the warm phase check only particles spawned after the biome
            // change.
            engine.created.clear()
            level.setBiome(Biome(0.8f))
            host.tick(45)
            assertTrue(engine.created.isEmpty())
        } finally {
            camera.detached = false
        }
    }

    /**
     * Masks off alpha so only outline submits whose RGB equals that trail color count.
     */
    private fun trailLines() = host.frame().submits
        .filter { it is SubmitNodeStorage.ShapeOutlineSubmit && it.color() and 0xFFFFFF == 0xD8E4EE }

    @Test
    fun `wind trails are drawn while the wind blows and cleared when it is switched off`() {
        world()
        // Ticks up to 300 times and stops at the first frame that draws a trail.
        assertTrue((1..300).any { host.tick(); trailLines().isNotEmpty() })
        // The finally block turns wind back on, since the config outlives this test.
        VisualConfig.setWindEnabled(false)
        try {
            host.tick()
            assertTrue(trailLines().isEmpty())
        } finally {
            VisualConfig.setWindEnabled(true)
        }
    }

    @Test
    fun `key P shows the wind debug panel and arrow and saves the setting`() {
        world()
        val key = KeyMappingHelper.REGISTERED.single { it.name == "key.dorravo-visual.wind_debug" }
        // A tick after the click and another after the release let the key toggle the setting once
        // per press.
        fun press() { key.click(); host.tick(); key.release(); host.tick() }
        press()
        // The toggle is written straight to the config file.
        assertTrue(Files.readString(Paths.get("config/dorravo-visual.json")).contains("\"windDebug\": true"))
        assertTrue(host.hud().texts.any { it.text().startsWith("ветер") })
        // The debug arrow is recognised as at least three outlines with line width 2.4.
        assertTrue(host.frame().submits.count { it is SubmitNodeStorage.ShapeOutlineSubmit && it.lineWidth() == 2.4f } >= 3)
        press()
        // A second press turns the setting off and removes the panel text.
        assertFalse(VisualConfig.windDebug())
        assertTrue(host.hud().texts.none { it.text().startsWith("ветер") })
    }

    @Test
    fun `particle kinds come from particle names and untagged particles keep still`() {
        assertEquals(
            listOf(ParticleWindKind.LEAF, ParticleWindKind.FLAME, ParticleWindKind.SMOKE, ParticleWindKind.STEAM, ParticleWindKind.NONE),
            listOf("cherry_leaves", "soul_fire_flame", "campfire_cosy_smoke", "cloud", "cloudy").map(ParticleWindMath::kindOfPath),
        )
        world()
        host.tick(2)
        val dust = addParticle(BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.STONE.defaultBlockState()))
        tickWithParticles(4)
        // Falling dust gets no kind, so four wind ticks leave its horizontal velocity exactly
        // zero.
        assertEquals(listOf(0.0, 0.0), listOf(dust.particleXd, dust.particleZd))
    }

    @Test
    fun `cloth step blows the free edge downwind and keeps the top pinned`() {
        val sim = BannerClothMath.create()
        val frame = BannerClothMath.frameFromBlock(0, 64, 0, true, 0f)
        // The first cols entries of x are the top row, which the step must leave pinned.
        val top = sim.x.copyOfRange(0, sim.cols)
        // Converts the last node, a bottom corner, to world space and returns its x.
        fun bottom() = FloatArray(3).also { frame.toWorld(sim.x[sim.size - 1], sim.y[sim.size - 1], sim.z[sim.size - 1], it) }[0]
        val rest = bottom()
        // Twenty steps with the arguments shown; the assertions expect the free edge to move
        // toward +x.
        repeat(20) { BannerClothMath.step(sim, 0.05f, 1f, 0f, 0f, 0.8f, frame) }
        assertTrue(bottom() > rest + 0.05f, "moved toward +x")
        // The top row's x values must match the copy exactly.
        assertTrue(top.contentEquals(sim.x.copyOfRange(0, sim.cols)))
    }

    @Test
    fun `grass leans away from entities within reach and blast power dies away`() {
        val dir = FloatArray(2)
        // One entity at (0, 64, 0) with the value 2 in the last array; grass sits at (x, 64, 0),
        // and dir gets the lean direction.
        fun lean(x: Float) = GrassPhysicsMath.leanFromEntities(x, 64f, 0f, floatArrayOf(0f), floatArrayOf(64f), floatArrayOf(0f), floatArrayOf(2f), dir)
        val close = lean(1f)
        // At x = 1 the lean points +x, away from the entity, and x = 0.5 leans more than x = 1.
        assertTrue(close > 0f && dir[0] == 1f && lean(0.5f) > close)
        // At x = 3 the lean is 0, so 2 marks the reach in this case.
        assertEquals(0f, lean(3f))
        // Power for ticks 0 to 16 starts at 1, ends at 0 and falls at every step.
        val power = (0..16).map { unnamed.BlastImpulse.grassPower(it) }
        assertTrue(power.first() == 1f && power.last() == 0f && power.zipWithNext().all { (a, b) -> b < a })
    }

    @Test
    fun `wind field sampling and shelter under a roof`() {
        val storm = WindField.sample(100, true, true, 1.5f, true).strength
        // The first sample must be stronger than the calmer one but no more than 0.85; with the
        // last flag false the strength is 0.
        assertTrue(storm > WindField.sample(100, false, false, 1f, true).strength && storm <= 0.85f)
        assertEquals(0f, WindField.sample(100, true, true, 1f, false).strength, "wind off")
        world()
        // A stone roof at y = 70 covers the whole chunk from x and z 0 to 15.
        host.loadChunk(0, 0, (0..15).flatMap { x -> (0..15).map { z -> BlockPos(x, 70, z) } }.associateWith { Blocks.STONE.defaultBlockState() })
        host.tick()
        fun probes() = listOf(ClientWind.probe(8.0, 65.0, 8.0).ceiling, ClientWind.probe(30.0, 65.0, 30.0).ceiling)
        // The first probe's result is discarded; after the workers drain, the second call must
        // show shelter only at (8, 65, 8).
        probes()
        drainWorkers()
        assertEquals(listOf(true, false), probes(), "only the cell under the roof is sheltered")
    }
}
