/*
 * Drives the example host through sway scenarios for hanging fixtures. Each test builds a chunk
 * with scene and ticks until HangingLanternIndex holds assemblies that have a SwaySimulation. It
 * then reads the simulated chain points, or calls mixin handler methods directly by reflection
 * with hand-built callback objects. The host is a lazily started ExampleHost in the companion, so
 * all tests share one client. leave disconnects after each test that loaded a level, so the next
 * scene starts from a fresh join.
 */
package dev.dorravo.example

import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.SwayGrab
import dev.dorravo.visual.SwayLod
import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.SwaySimulation
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.BlockEntityRenderDispatcherSwayMixin
import dev.dorravo.visual.mixin.BlockStateBaseCollisionMixin
import dev.dorravo.visual.mixin.BlockStateBaseRenderShapeMixin
import dev.dorravo.visual.mixin.ChunkBuilderTaskAccess
import dev.dorravo.visual.mixin.IrisShadowRendererMixin
import dev.dorravo.visual.mixin.LevelBlockLightMixin
import dev.dorravo.visual.mixin.SodiumLevelSliceMixin
import dev.dorravo.visual.mixin.SodiumMeshingTaskMixin
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper
import net.minecraft.client.Camera
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.SubmitNodeStorage.MovingBlockSubmit
import net.minecraft.client.renderer.state.level.LevelRenderState
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.server.MinecraftServer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.entity.SignBlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape
import org.joml.Matrix4f
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.hypot

class HangingFixturesTest {
    private val stone = Blocks.STONE.defaultBlockState()
    private val chain = Blocks.IRON_CHAIN.defaultBlockState()
    /**
     * Setting HANGING matters: the assembly test places a default-state lantern standing on stone
     * and expects it not to be indexed.
     */
    private val lantern = Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true)
    private val sign = Blocks.OAK_HANGING_SIGN.defaultBlockState()
    private val vine = Blocks.VINE.defaultBlockState()

    // First layout: a lantern on a two-link chain, a hanging sign and a two-block vine, each under stone.
    private val lanternAt = BlockPos(4, 67, 8)
    /**
     * The sign hangs directly under stone at y70. The vine fills y69 and y68, and it is looked up
     * by its lower block.
     */
    private val signAt = BlockPos(8, 69, 8)
    private val vineAt = BlockPos(12, 68, 8)
    /**
     * Every position has x between 4 and 12 and z = 8, so all of them fall inside chunk (0, 0),
     * the only chunk scene loads. The lantern hangs from stone at y70 through chains at y69 and
     * y68.
     */
    private val layout = mapOf(
        BlockPos(4, 70, 8) to stone, BlockPos(4, 69, 8) to chain, BlockPos(4, 68, 8) to chain, lanternAt to lantern,
        BlockPos(8, 70, 8) to stone, signAt to sign,
        BlockPos(12, 70, 8) to stone, BlockPos(12, 69, 8) to vine, vineAt to vine,
    )

    /**
     * The player joins at (4, 66, 6), two blocks south of and just below the lantern. The sign
     * block entity is placed at signAt whatever map is passed.
     */
    private fun scene(blocks: Map<BlockPos, BlockState> = layout) {
        host.join(at = BlockPos(4, 66, 6))
        host.loadChunk(0, 0, blocks).setBlockEntity(SignBlockEntity(signAt, sign))
    }

    /**
     * The deadline is wall-clock time, 15 s from the call, and is checked before every tick. A
     * condition that never comes true ends in an IllegalStateException naming what, not in an
     * endless loop.
     */
    private fun tickUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            host.tick()
            Thread.sleep(5)
        }
    }

    /**
     * Keeps ticking while any position has no assembly yet, or has an assembly whose lantern has
     * no simulation yet.
     */
    private fun simulated(vararg at: BlockPos) =
        tickUntil("simulation") { at.all { p -> HangingLanternIndex.assemblyAt(p)?.let { SwaySimulation.sim(it.lantern) } != null } }

    /** Horizontal distance of the chain's tip from its pivot. */
    private fun swing(at: BlockPos): Float =
        SwaySimulation.sim(HangingLanternIndex.assemblyAt(at)!!.lantern)!!.let { hypot(it.x[it.size - 1] - it.x[0], it.z[it.size - 1] - it.z[0]) }

    /**
     * Index 0 of the simulation arrays is the pivot and size - 1 is the tip, so this returns the
     * tip in world coordinates. It throws a NullPointerException unless simulated has already
     * succeeded for this position.
     */
    private fun tipOf(at: BlockPos): Vec3 {
        val sim = SwaySimulation.sim(HangingLanternIndex.assemblyAt(at)!!.lantern)!!
        return Vec3(sim.x[sim.size - 1].toDouble(), sim.y[sim.size - 1].toDouble(), sim.z[sim.size - 1].toDouble())
    }

    /**
     * Yaw is atan2(-dx, dz) and pitch is -asin(dy / length), both in degrees. A target straight
     * along +z gives yaw 0, and a target straight above gives pitch -90, which is looking up in
     * Minecraft's convention.
     */
    private fun lookAt(target: Vec3) {
        val player = host.mc.player!!
        val eye = player.eyePosition
        val (dx, dy, dz) = listOf(target.x - eye.x, target.y - eye.y, target.z - eye.z)
        player.setYRot(Math.toDegrees(atan2(-dx, dz)).toFloat())
        player.setXRot(Math.toDegrees(-asin(dy / Math.sqrt(dx * dx + dy * dy + dz * dz))).toFloat())
    }

    /** The model's up axis is tilted off the vertical. */
    private fun rotated(pose: Matrix4f) = hypot(pose.m10(), pose.m12()) > 1e-6f

    /**
     * single throws if no declared method has this name or if more than one does. Making it
     * accessible lets the tests call private injector methods outside the mixin pipeline.
     */
    private fun handler(type: Class<*>, name: String) = type.declaredMethods.single { it.name == name }.apply { isAccessible = true }

    /** A Sodium meshing task for [section] as the host sees it once the mixins apply: its section is read by accessor. */
    private fun meshingTask(section: RenderSection) =
        object : SodiumMeshingTaskMixin(), ChunkBuilderTaskAccess { override fun `dorravo$render`() = section }

    /**
     * Only disconnects when a level is loaded, because the falloff and LOD test never joins.
     */
    @AfterEach
    fun leave() {
        host.mc.level?.let { host.disconnect() }
    }

    @Test
    fun `fixtures of a loaded chunk are indexed, sway in the wind and are drawn as turned moving blocks`() {
        scene()
        simulated(lanternAt, signAt, vineAt)
        // Three assemblies: the chained lantern, the sign, and the two vine blocks counted as one.
        assertEquals(3, HangingLanternIndex.size())
        val first = swing(lanternAt)
        // Twenty ticks of wind must move the tip, so the horizontal offset differs from the first
        // reading.
        host.tick(20)
        assertTrue(swing(lanternAt) != first)

        val frame = host.frame()
        val moving = frame.submits.filterIsInstance<MovingBlockSubmit>()
        // The lantern must be submitted as a moving block whose model up axis is tilted, not as an
        // upright copy.
        assertTrue(rotated(moving.first { it.blockPos == lanternAt }.pose()))
        assertTrue(moving.any { it.blockPos == signAt } && moving.any { it.blockPos == vineAt })
        // The sign's text rides the hinge; vanilla's own text submit for that sign is hidden.
        assertTrue(host.mc.blockEntityRenderDispatcher.submitted.any { it.state().blockPos == signAt })
        // The second argument makes the callback cancellable, which the handler needs in order to
        // cancel vanilla's text submit.
        val vanillaText = CallbackInfo("submit", true)
        // The receiver is a fresh anonymous subclass instance, and the block-entity state only
        // carries the sign's position.
        handler(BlockEntityRenderDispatcherSwayMixin::class.java, "dorravoSwayBlockEntity").invoke(
            object : BlockEntityRenderDispatcherSwayMixin() {},
            BlockEntityRenderState().apply { blockPos = signAt }, PoseStack(), frame, CameraRenderState(), vanillaText,
        )
        assertTrue(vanillaText.isCancelled)

        // A Sodium build of the section leaves the static copy out of the chunk mesh.
        val task = meshingTask(RenderSection(0, 64, 0))
        val slice = object : SodiumLevelSliceMixin() {}
        // beginMesh with a null callback opens the meshing window. The slice and render-shape
        // checks below only hold between it and the endMesh call at the end.
        handler(SodiumMeshingTaskMixin::class.java, "beginMesh").invoke(task, null)
        assertSame(Blocks.AIR.defaultBlockState(), handler(SodiumLevelSliceMixin::class.java, "airHanging")
            .invoke(slice, lantern, lanternAt.x, lanternAt.y, lanternAt.z))
        val shape = CallbackInfoReturnable<RenderShape>("getRenderShape", true)
        // The render-shape handler writes its answer into the callback's return value, which is
        // read next.
        handler(BlockStateBaseRenderShapeMixin::class.java, "dorravoHideSwaying").invoke(object : BlockStateBaseRenderShapeMixin() {}, shape)
        assertEquals(RenderShape.INVISIBLE, shape.returnValue)
        handler(SodiumMeshingTaskMixin::class.java, "endMesh").invoke(task, null)
    }

    @Test
    fun `a section Sodium meshes queues the scan of its chunk`() {
        // Sway is off while the chunk loads, so no scan runs on load. Turning it back on starts
        // the queue counters from zero.
        VisualConfig.setHangingSway(false)
        scene()
        VisualConfig.setHangingSway(true)
        assertTrue(HangingLanternIndex.scanHud().startsWith("hang q=0 done=0 pend=0"))
        val task = meshingTask(RenderSection(0, 64, 0))
        // Starting a mesh of the section covering the lantern's chunk is what queues the scan
        // here.
        handler(SodiumMeshingTaskMixin::class.java, "beginMesh").invoke(task, null)
        val end = System.currentTimeMillis() + 15_000
        // Polls the HUD line without ticking the host, so the pending count has to rise without a
        // tick. check throws once 15 s have passed.
        while (!HangingLanternIndex.scanHud().contains("pend=1")) check(System.currentTimeMillis() < end)
    }

    @Test
    fun `a wind charge bursting beside the lantern swings it harder`() {
        scene()
        simulated(lanternAt)
        // Forty ticks let the chain settle. calm is then the largest swing over the next ten
        // ticks.
        host.tick(40)
        val calm = (0 until 10).maxOf { host.tick(); swing(lanternAt) }
        val tip = tipOf(lanternAt)
        // The charge sits 0.6 east of the tip. It is marked removed and handed to the client
        // unload event, which is the path that delivers its burst.
        val charge = AbstractWindCharge(WIND_CHARGE, host.mc.level!!)
        charge.setPos(tip.x + 0.6, tip.y, tip.z)
        charge.setRemoved(Entity.RemovalReason.DISCARDED)
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(charge, host.mc.level!!)
        val burst = (0 until 10).maxOf { host.tick(); swing(lanternAt) }
        // The burst must raise the peak swing by more than 0.1 blocks over the calm peak, not just
        // match it.
        assertTrue(burst > calm + 0.1f, "burst $burst calm $calm")
    }

    @Test
    fun `the grab key takes the lantern under the crosshair and the throw key flings it`() {
        scene()
        simulated(lanternAt)
        host.tick(5)
        // Aims the crosshair at the tip, so the lantern is the thing under it when the grab key is
        // pressed.
        lookAt(tipOf(lanternAt))
        // Destructures the first two of the mod's registered key mappings in registration order,
        // taking grab first and throw second.
        val (grab, throwKey) = KeyMappingHelper.REGISTERED.filter { it.name.startsWith("key.dorravo-visual.") }
        grab.click()
        host.tick()
        assertEquals(HangingLanternIndex.assemblyAt(lanternAt)!!.lantern, SwayGrab.held())
        assertEquals("Взял", host.mc.gui.hud.overlayMessage.string)
        throwKey.click()
        host.tick()
        assertNull(SwayGrab.held())
        assertEquals("Откинул", host.mc.gui.hud.overlayMessage.string)
        // After the throw the peak swing over ten ticks must exceed 0.3 blocks.
        val flung = (0 until 10).maxOf { host.tick(); swing(lanternAt) }
        assertTrue(flung > 0.3f, "flung $flung")
    }

    @Test
    fun `block light follows the swung lantern, and the Iris shadow pass submits it too`() {
        VisualConfig.setDynamicLight(true)
        scene()
        simulated(lanternAt)
        host.tick(5)
        val tip = tipOf(lanternAt)
        // The blast is one block west of the tip, which pushes the lantern east. That is why the
        // emitter is expected at a greater x than the lantern's own column.
        SwaySimulation.queueBlast(tip.x - 1.0, tip.y, tip.z)
        host.tick(2)
        host.frame()
        assertTrue(SwayLights.live)
        val lit = BlockPos(SwayLights.emitterX(0), SwayLights.emitterY(0), SwayLights.emitterZ(0))
        // The return value starts at 0 and stays 0 unless the handler overrides the brightness.
        val light = CallbackInfoReturnable<Int>("getBrightness", true, 0)
        handler(LevelBlockLightMixin::class.java, "dorravoSwayBlockLight")
            .invoke(object : LevelBlockLightMixin() {}, LightLayer.BLOCK, lit, light)
        // The emitter cell must receive block light of at least 13.
        assertTrue(lit.x > lanternAt.x && light.returnValue >= 13, "light ${light.returnValue} at $lit")

        // A separate SubmitNodeStorage collects what the shadow-pass handler submits, apart from
        // the main frame.
        val shadow = SubmitNodeStorage()
        handler(IrisShadowRendererMixin::class.java, "dorravoSubmitSwayShadow").invoke(
            object : IrisShadowRendererMixin() {}, null, PoseStack(), shadow, LevelRenderState(), Camera(), null,
        )
        assertTrue(shadow.submits.any { it is MovingBlockSubmit && it.blockPos == lanternAt })
    }

    @Test
    fun `an arrow that hits the chain pushes it`() {
        scene()
        simulated(lanternAt)
        // Lets the chain settle before reading the tip, so the push is measured against a resting
        // position.
        host.tick(40)
        val before = tipOf(lanternAt)
        // The arrow's own tick: where it was is kept, then it flies on by its motion.
        val arrow = object : Projectile(ARROW, host.mc.level!!) {
            override fun setOldPosAndRot() = super.setOldPosAndRot().also { setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z) }
        }
        // The arrow starts in the lantern's column at x = 4.5 and just above the lantern block's
        // floor. At +2 z per tick it runs 3, 5, 7, 9 and so crosses z = 8 within the four ticks.
        arrow.setPos(4.5, 67.3, 3.0)
        arrow.setDeltaMovement(Vec3(0.0, 0.0, 2.0))
        host.mc.level!!.addEntity(arrow)
        host.tick(4)
        // The tip must end more than 0.05 blocks further along +z than before the shot.
        assertTrue(tipOf(lanternAt).z - before.z > 0.05, "pushed ${tipOf(lanternAt).z - before.z}")
    }

    @Test
    fun `which blocks form an assembly`() {
        // A lantern at y68 under a single chain link at y69, which hangs from stone at y70.
        val single = BlockPos(4, 68, 8)
        // The sign hangs under the middle of a three-block stone beam at y69.
        val underBeam = BlockPos(8, 68, 8)
        // A lantern standing on stone without HANGING, which must form no assembly.
        val standing = BlockPos(12, 65, 8)
        scene(mapOf(
            BlockPos(4, 70, 8) to stone, BlockPos(4, 69, 8) to chain, single to lantern,
            BlockPos(7, 69, 8) to stone, BlockPos(8, 69, 8) to stone, BlockPos(9, 69, 8) to stone, underBeam to sign,
            BlockPos(12, 64, 8) to stone, standing to Blocks.LANTERN.defaultBlockState(),
        ))
        simulated(single, underBeam)
        host.tick(20)
        assertEquals(2, HangingLanternIndex.size())
        // ordered runs from the chain link at the top down to the lantern.
        assertEquals(listOf(BlockPos(4, 69, 8), single), HangingLanternIndex.assemblyAt(single)!!.ordered)
        assertTrue(HangingLanternIndex.assemblyAt(underBeam)!!.hinged())
        assertNull(HangingLanternIndex.assemblyAt(standing))
        // A non-hanging lantern stays in the chunk mesh.
        assertFalse(HangingLanternIndex.shouldSkipMesh(standing))
    }

    @Test
    fun `blast falloff and LOD choice`() {
        // Touching host.mc forces the lazy host to start, which these static calls need.
        host.mc
        assertEquals(1f, unnamed.BlastImpulse.falloff(0f))
        // Half the 8.5 radius gives 0.25. The radius itself gives 0, and distance 0 with the
        // default radius gives 1.
        assertEquals(0.25f, unnamed.BlastImpulse.falloff(4.25f, 8.5f))
        assertEquals(0f, unnamed.BlastImpulse.falloff(8.5f, 8.5f))
        assertEquals(0f, unnamed.BlastImpulse.hangingImpulse(0.25f))
        // At distance squared 0 the result is NEAR, even when the previous level was FAR.
        assertEquals(SwayLod.NEAR, VisualConfig.classifyLod(0.0, SwayLod.FAR))
        // One block past lodMid, squared. At that same distance the answer depends on the previous
        // level: FAR stays FAR and MID stays MID.
        val far = VisualConfig.lodMid() + 1.0
        assertEquals(SwayLod.FAR, VisualConfig.classifyLod(far * far, SwayLod.FAR))
        assertEquals(SwayLod.MID, VisualConfig.classifyLod(far * far, SwayLod.MID))
    }

    @Test
    fun `projectiles pass through a swaying cell, other entities only on an integrated server`() {
        scene()
        simulated(lanternAt)
        host.tick(20)
        val mixin = object : BlockStateBaseCollisionMixin() {}
        val pass = handler(BlockStateBaseCollisionMixin::class.java, "dorravoPassThroughHanging")
        // Runs the collision handler for one position and entity. It returns what the handler set,
        // or null when the handler left the vanilla shape alone.
        fun shape(pos: BlockPos, who: Entity): VoxelShape? {
            val cir = CallbackInfoReturnable<VoxelShape>("getCollisionShape", true)
            pass.invoke(mixin, host.mc.level, pos, CollisionContext.of(who), cir)
            return cir.returnValue
        }
        val arrow = object : Projectile(ARROW, host.mc.level!!) {}
        assertSame(Shapes.empty(), shape(lanternAt, arrow))
        // The stone above the chain is not a swaying cell, so the handler leaves it unchanged.
        assertNull(shape(BlockPos(4, 70, 8), arrow))
        // Without an integrated server, the player still collides with the lantern cell.
        assertNull(shape(lanternAt, host.mc.player!!))
        // Setting singleplayerServer makes the client look integrated. The finally block clears it
        // again so later tests do not see a server.
        host.mc.singleplayerServer = MinecraftServer()
        try {
            assertSame(Shapes.empty(), shape(lanternAt, host.mc.player!!))
        } finally {
            host.mc.singleplayerServer = null
        }
    }

    companion object {
        /**
         * Lazy, so the client starts on first use and is shared by every test in this class.
         */
        private val host by lazy { ExampleHost().also { it.start() } }
        /**
         * Entity types built from a name and width and height, used to construct the test arrow
         * and wind charge.
         */
        private val ARROW = EntityType<Projectile>("arrow", 0.5f, 0.5f)
        private val WIND_CHARGE = EntityType<AbstractWindCharge>("wind_charge", 0.3125f, 0.3125f)
    }
}
