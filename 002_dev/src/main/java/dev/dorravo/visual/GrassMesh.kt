/*
 * Turns foliage and hanging blocks into deforming geometry. During chunk meshing, begin records a
 * per-thread context for one block, materialBits hands its vertex flags to the encoder,
 * crushVertices displaces its vertices, and end resets the context. Once per client tick, tick
 * gathers nearby living entities and explosion impulses into volatile snapshot arrays and marks
 * cells for remeshing when they move. uploadWindUniform copies wind, crush, blast and camera
 * values into shader uniforms and skips any upload whose inputs have not changed. Once a shader
 * program exposes the crush, count and camera uniforms, gpuCrush is latched, and CPU displacement
 * and tick-driven remeshing stop.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import java.util.concurrent.ConcurrentHashMap
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform
import net.fabricmc.loader.api.FabricLoader
import net.irisshaders.iris.api.v0.IrisApi
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.ChainBlock
import net.minecraft.world.level.block.HangingSignBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.block.state.properties.IntegerProperty
import org.lwjgl.opengl.GL20C
import org.lwjgl.opengl.GL46C
import unnamed.BlastImpulse

/**
 * Per-thread description of the block currently being meshed:
 * - which foliage kind it is
 * - where it sits in world space
 * - which material bits its vertices carry
 *
 * Vertices arrive in Sodium's build-local coordinates; deformation maps them
 * back to world space through the block position and the section origin.
 */
object GrassMesh {

    /**
     * At most this many nearest entities are kept per tick; it also sizes every per-entity
     * scratch, key and stamp buffer.
     */
    private const val MAX_ENTITIES = 24
    /**
     * Horizontal scan radius in blocks around the player, compared squared (576) against each
     * entity's XZ distance.
     */
    private const val SCAN_RANGE = 24.0
    /**
     * Base cell radius for CPU-path remesh requests; blasts may raise it to one more than this,
     * never further.
     */
    private const val CPU_REMESH_RADIUS = 4
    /**
     * Cap passed with each CPU-path remesh request.
     */
    private const val CPU_REMESH_CAP = 12
    /**
     * CPU-path remeshing is considered only on every third tick unless a blast changed state.
     */
    private const val CPU_REMESH_STRIDE = 3

    /**
     * Each meshing thread gets its own context, so begin, crushVertices, materialBits and end must
     * be called on the same thread for one block.
     */
    private val ctxTls: ThreadLocal<MeshCtx> = ThreadLocal.withInitial { MeshCtx() }

    /**
     * Foliage classification per block, derived once from the registry path.
     */
    private val infoByBlock = ConcurrentHashMap<Block, FoliageInfo>(64)

    /**
     * Crushability per state; entries are added only while below 4096, after which misses are
     * recomputed on every call.
     */
    private val crushByState = ConcurrentHashMap<BlockState, Boolean>(128)

    /**
     * Refreshed by tick through shadersInUse and read while computing material bits.
     */
    @Volatile private var shaders = false
    /**
     * Latched true by uploadWindUniform once a program exposes crush, count and camera uniforms,
     * and only clear resets it. While true, CPU lean, vertex displacement and stride remeshing are
     * skipped.
     */
    @Volatile private var gpuCrush = false

    /**
     * Wind direction, amplitude and time, written by tick and sent as one vec4 by
     * uploadWindUniform.
     */
    @Volatile var windDirX = 0f; private set
    @Volatile var windDirZ = 0f; private set
    @Volatile var windAmp = 0f; private set
    @Volatile var windTime = 0f; private set

    /**
     * True when grass wind or grass physics is on; lets shouldBegin accept foliage without further
     * checks.
     */
    @Volatile
    @JvmField
    var foliageHot = true

    fun refreshFoliageHot() {
        foliageHot = (VisualConfig.grassWind() && VisualConfig.windEnabled()) || VisualConfig.grassPhysics()
    }

    /**
     * Whether the calling thread is between a successful begin and end.
     */
    fun begun(): Boolean = ctxTls.get().begun

    /**
     * Pre-check before begin. Foliage passes whenever foliageHot is set, otherwise only a vine
     * with both hanging toggles on. Other blocks pass only with hanging sway on and a
     * hanging-looking state. begin still applies its own checks.
     */
    fun shouldBegin(state: BlockState): Boolean {
        val info = infoOf(state.block)
        if (info.kind != FoliageKind.NONE) {
            return if (foliageHot) true
            else VisualConfig.hangingSway() && VisualConfig.hangingVines() && HangingBlocks.isVine(state)
        }
        return VisualConfig.hangingSway() && maybeHanging(state)
    }

    /**
     * Mutable per-thread state for the block being meshed. end resets what begin sets, except
     * position and origin, which the next begin overwrites, and crush direction, which is read
     * only right after a lean was computed.
     */
    private class MeshCtx {
        var kind: FoliageKind = FoliageKind.NONE
        var x: Int = 0
        var y: Int = 0
        var z: Int = 0
        /**
         * Section origin as floats; vertex coordinates minus these, plus the block position, give
         * the positions used by the deformation math.
         */
        var ox: Float = 0f
        var oy: Float = 0f
        var oz: Float = 0f
        var begun: Boolean = false

        var crush: Boolean = false
        var hanging: Boolean = false

        /**
         * Result of plantLift for this block. Values above 0.5 select the upper-half material
         * bits, and the value lowers the lean sample point.
         */
        var lift: Float = 0f

        /**
         * False for free-hanging vines, which then get no foliage wind bits.
         */
        var localWind: Boolean = true

        /**
         * Lean angle and dip, precomputed by cacheCrushLean so that crushVertices need not repeat
         * the entity and blast search for each vertex.
         */
        var crushAngle: Float = 0f
        var crushDip: Float = 0f
        var crushDirX: Float = 1f
        var crushDirZ: Float = 0f

        /**
         * Material flags returned by materialBits while this block is begun.
         */
        var bits: Int = 0
        var pad: Boolean = false

        /**
         * Reusable output buffers for the deformation math, so no allocation happens per vertex.
         */
        val tmp = FloatArray(3)
        val dir = FloatArray(2)
    }

    /**
     * Per-block classification: foliage kind, pad deformation, and whether shaderPackWaves holds
     * for the path; such blocks lose their wind bits while shaders are active.
     */
    private class FoliageInfo(
        val kind: FoliageKind,
        val pad: Boolean,
        val shaderWaves: Boolean,
    )

    /**
     * Uniform locations of one GL program; a -1 entry means the program lacks that uniform.
     */
    private class GpuLocs(val wind: Int, val crush: Int, val blast: Int, val blastP: Int, val counts: Int, val box: Int, val cam: Int)
    /**
     * Locations cached per program id and cleared only by clear.
     */
    private val gpuLoc = HashMap<Int, GpuLocs>(8)

    /**
     * Up to 8 crushers, four floats each (x, y, z, radius).
     */
    private val crushPacked = FloatArray(32)
    /**
     * Up to 4 blasts, four floats each (x, y, z, radius); their powers go separately into
     * blastPower.
     */
    private val blastPacked = FloatArray(16)
    private val blastPower = FloatArray(4)
    /**
     * XZ bounds filled by xzBounds and uploaded as one vec4.
     */
    private val crushBox = FloatArray(4)

    /**
     * History of the last upload. NaN never compares equal and -1 matches no program, so the first
     * upload after startup or clear sends every group.
     */
    private var lastUploadProgram = -1
    private var lastUploadWindX = Float.NaN
    private var lastUploadWindZ = Float.NaN
    private var lastUploadWindAmp = Float.NaN
    private var lastUploadWindTime = Float.NaN
    private var lastUploadCrushN = -1
    private var lastUploadBlastN = -1
    private var lastCrushGen = -1
    private var lastCamX = Float.NaN
    private var lastCamY = Float.NaN
    private var lastCamZ = Float.NaN
    private var lastUploadRenderStamp = Double.NaN
    /**
     * Advanced by tick whenever the GPU motion stamp or the blast set changes; a new value forces
     * a crush re-upload.
     */
    private var crushGen = 0
    /**
     * Counts CPU-path ticks for the remesh stride.
     */
    private var cpuRemeshTick = 0

    /**
     * Program set through bindChunkProgram; while positive, the GL_CURRENT_PROGRAM query is
     * skipped.
     */
    private var chunkProgram = 0
    /**
     * Game tick of the last shader-pack query and its cached answer.
     */
    private var shadersTick = Long.MIN_VALUE
    private var shadersCached = false
    private val irisLoaded = FabricLoader.getInstance().isModLoaded("iris")

    fun bindChunkProgram(program: Int) {
        chunkProgram = program
    }

    /**
     * Pushes wind, crush, blast and camera uniforms to the chunk program, sending each group only
     * when its inputs differ from the last upload to the same program.
     */
    fun uploadWindUniform(camera: CameraTransform) {
        val physicsOn = VisualConfig.grassPhysics()
        val windOn = VisualConfig.grassWind() && VisualConfig.windEnabled()
        // Everything is disabled and the last upload already sent zero counts and zero wind, so
        // there is nothing to clear on the GPU. Before the first upload lastUploadWindAmp is NaN,
        // so this early return never fires then.
        if (!physicsOn && !windOn && lastUploadCrushN == 0 && lastUploadBlastN == 0 && lastUploadWindAmp == 0f) return

        // The GL query is skipped when a program is already bound; pickGlProgram chooses between
        // the two.
        val current = if (chunkProgram > 0) 0 else GL20C.glGetInteger(GL20C.GL_CURRENT_PROGRAM)
        val program = GrassPhysicsMath.pickGlProgram(chunkProgram, current)
        // Without a usable program no uniforms can be set.
        if (program <= 0) return

        val loc = gpuLoc.getOrPut(program) { GpuLocs(
            GL46C.glGetUniformLocation(program, "u_HfWind"),
            GL46C.glGetUniformLocation(program, "u_HfCrush"),
            GL46C.glGetUniformLocation(program, "u_HfBlast"),
            GL46C.glGetUniformLocation(program, "u_HfBlastP"),
            GL46C.glGetUniformLocation(program, "u_HfCounts"),
            GL46C.glGetUniformLocation(program, "u_HfBox"),
            GL46C.glGetUniformLocation(program, "u_HfCam")
        ) }
        // Missing blast, power or box uniforms are skipped individually below.
        if (loc.crush >= 0 && loc.counts >= 0 && loc.cam >= 0) {
            gpuCrush = true
        }

        // The shader arrays hold at most 8 crushers and 4 blasts. Both counts are 0 when physics
        // is off, and the shader receives them through u_HfCounts.
        val cn = if (physicsOn) minOf(crushCount, 8) else 0
        val bn = if (physicsOn) minOf(blastX.size, 4) else 0
        val pt = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        val gameTime = Minecraft.getInstance().level?.gameTime ?: 0L
        // Game time plus partial tick: for example, tick 100 at pt 0.25 gives 100.25. Crush data
        // is resent whenever either value advances, which keeps interpolated entity positions
        // current.
        val renderStamp = gameTime.toDouble() + pt
        val camX = camera.x.toFloat()
        val camY = camera.y.toFloat()
        val camZ = camera.z.toFloat()

        // Each group compares against the last upload and also requires the same program, since
        // uniform values belong to a program.
        val windSame = program == lastUploadProgram
            && windDirX == lastUploadWindX
            && windDirZ == lastUploadWindZ
            && windAmp == lastUploadWindAmp
            && windTime == lastUploadWindTime
        val crushSame = program == lastUploadProgram
            && cn == lastUploadCrushN
            && bn == lastUploadBlastN
            && crushGen == lastCrushGen
            && renderStamp == lastUploadRenderStamp
        val camSame = program == lastUploadProgram
            && camX == lastCamX
            && camY == lastCamY
            && camZ == lastCamZ

        if (windSame && crushSame && camSame) return

        // Wind is sent only where the program has u_HfWind, independently of the crush group.
        if (loc.wind >= 0 && !windSame) GL46C.glUniform4f(loc.wind, windDirX, windDirZ, windAmp, windTime)
        if (loc.crush >= 0 && loc.counts >= 0) {
            if (!crushSame) {
                // Packing, bounds and every crush-group uniform are refreshed together, so counts,
                // positions and box stay consistent with each other.
                packCrush(cn, pt)
                packBlast(bn)
                GrassPhysicsMath.xzBounds(crushX, crushZ, crushR, cn, blastX, blastZ, blastR, bn, crushBox)
                GL46C.glUniform4fv(loc.crush, crushPacked)
                if (loc.blast >= 0) GL46C.glUniform4fv(loc.blast, blastPacked)
                if (loc.blastP >= 0) GL46C.glUniform4f(loc.blastP, blastPower[0], blastPower[1], blastPower[2], blastPower[3])
                if (loc.box >= 0) GL46C.glUniform4f(loc.box, crushBox[0], crushBox[1], crushBox[2], crushBox[3])
                // Counts are sent as floats in a vec2 (crushers, blasts).
                GL46C.glUniform2f(loc.counts, cn.toFloat(), bn.toFloat())
            }
            if (loc.cam >= 0 && !camSame) {
                GL46C.glUniform3f(loc.cam, camX, camY, camZ)
            }
        }

        // History is recorded even for groups the program cannot receive, so unchanged inputs skip
        // them next frame as well.
        lastUploadProgram = program
        lastUploadWindX = windDirX
        lastUploadWindZ = windDirZ
        lastUploadWindAmp = windAmp
        lastUploadWindTime = windTime
        lastUploadCrushN = cn
        lastUploadBlastN = bn
        lastCrushGen = crushGen
        lastUploadRenderStamp = renderStamp
        lastCamX = camX
        lastCamY = camY
        lastCamZ = camZ
    }

    /**
     * Writes n crushers into crushPacked as vec4s and zeroes the rest. Where entity i exists in
     * crushEntities, its position is interpolated between the previous and current tick by pt;
     * otherwise the tick snapshot is used. The radius always comes from crushR.
     */
    private fun packCrush(n: Int, pt: Float) {
        crushPacked.fill(0f)
        val cx = crushX
        val cy = crushY
        val cz = crushZ
        val cr = crushR
        val ents = crushEntities
        val len = intArrayOf(cx.size, cy.size, cz.size, cr.size)
        // m is bounded by every array length, so a snapshot shorter than n cannot overrun; for
        // example, n 8 with 5-element arrays writes 5 slots.
        val m = minOf(n, *len)
        var p = 0
        for (i in 0 until m) {
            val e = ents.getOrNull(i)
            crushPacked[p] = if (e == null) cx[i] else Mth.lerp(pt.toDouble(), e.xo, e.x).toFloat()
            crushPacked[p + 1] = if (e == null) cy[i] else Mth.lerp(pt.toDouble(), e.yo, e.y).toFloat()
            crushPacked[p + 2] = if (e == null) cz[i] else Mth.lerp(pt.toDouble(), e.zo, e.z).toFloat()
            crushPacked[p + 3] = cr[i]
            p += 4
        }
    }

    /**
     * Copies up to 4 blasts into blastPacked and their powers into blastPower, zeroing unused
     * slots.
     */
    private fun packBlast(n: Int) {
        blastPacked.fill(0f)
        blastPower.fill(0f)
        val bx = blastX
        val by = blastY
        val bz = blastZ
        val br = blastR
        val bp = blastP
        val m = minOf(n, bx.size, by.size, bz.size, br.size, bp.size, 4)
        var p = 0
        for (i in 0 until m) {
            blastPacked[p] = bx[i]
            blastPacked[p + 1] = by[i]
            blastPacked[p + 2] = bz[i]
            blastPacked[p + 3] = br[i]
            blastPower[i] = bp[i]
            p += 4
        }
    }

    /**
     * Prepares the thread context for one block and returns whether the block takes part. Every
     * false return happens before the context is touched.
     */
    fun begin(state: BlockState, pos: BlockPos, origin: BlockPos): Boolean {
        val info = infoOf(state.block)
        // Hanging detection applies only to non-foliage blocks.
        val hanging = info.kind == FoliageKind.NONE && maybeHanging(state)
        if (info.kind == FoliageKind.NONE && !hanging) return false

        val wind = VisualConfig.grassWind() && VisualConfig.windEnabled()
        val physics = VisualConfig.grassPhysics()
        // Foliage needs grass wind or physics. Vines are the exception: they still pass with
        // hanging sway and hanging vines enabled.
        if (info.kind != FoliageKind.NONE) {
            if (!wind && !physics) {
                val vineFallback =
                    VisualConfig.hangingSway() && VisualConfig.hangingVines() && HangingBlocks.isVine(state)
                if (!vineFallback) return false
            }
        } else if (!VisualConfig.hangingSway()) {
            // Non-foliage hanging blocks need hanging sway.
            return false
        }
        // Crush applies only with physics on, and only to foliage for which crushablePath accepts
        // the block path and age.
        val c = physics && info.kind != FoliageKind.NONE && crushOf(state)

        // Every field the helpers below read is set before the bits are computed.
        val ctx = ctxTls.get()
        ctx.x = pos.x
        ctx.y = pos.y
        ctx.z = pos.z
        ctx.ox = origin.x.toFloat()
        ctx.oy = origin.y.toFloat()
        ctx.oz = origin.z.toFloat()
        ctx.kind = info.kind
        ctx.pad = info.pad
        // A hanging block sways only if HangingLanternIndex does not skip its position and the
        // toggle for its type is on. Vertical chains accept any of four hanging toggles; other
        // hanging states get nothing.
        ctx.hanging = hanging && !HangingLanternIndex.shouldSkipMesh(pos) && when {
            HangingBlocks.isHangingLantern(state) ->
                VisualConfig.hangingSway() && VisualConfig.hangingLanterns()
            HangingBlocks.isHangingSign(state) ->
                VisualConfig.hangingSway() && VisualConfig.hangingSigns()
            HangingBlocks.isVerticalChain(state) ->
                VisualConfig.hangingSway() && (
                    VisualConfig.hangingLanterns() ||
                    VisualConfig.hangingChains() ||
                    VisualConfig.hangingSigns() ||
                    VisualConfig.hangingBlocks()
                )
            else -> false
        }
        ctx.crush = c

        val camWorld = Minecraft.getInstance().level
        // A vine that isFreeHangingVine reports as free gets localWind false and so loses the
        // foliage wind bits; this check needs a loaded level.
        val freeVine =
            info.kind != FoliageKind.NONE &&
            VisualConfig.hangingSway() &&
            VisualConfig.hangingVines() &&
            camWorld != null &&
            HangingBlocks.isVine(state) &&
            HangingBlocks.isFreeHangingVine(camWorld, pos, state)
        ctx.lift = GrassPhysicsMath.plantLift(isUpperDoublePlant(state))
        ctx.localWind = !freeVine
        // computeBits must run after hanging, localWind, lift, crush and pad are set, because it
        // reads them; cacheCrushLean then reads the same fields.
        ctx.begun = true

        ctx.bits = computeBits(ctx, info)
        cacheCrushLean(ctx)
        return true
    }

    /**
     * States with a HANGING property report its value. Without that property, only chains and
     * hanging signs count, whatever their orientation.
     */
    private fun maybeHanging(state: BlockState): Boolean {
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            return state.getValue(BlockStateProperties.HANGING)
        }
        val block = state.block
        return block is ChainBlock || block is HangingSignBlock
    }

    /**
     * Builds the vertex flags: a hanging value or the foliage wind bits form the base, then crush
     * flags are ORed on. For example, crushable plain grass with no wind, pad or lift starts at 0,
     * gains 0x40, then gains 8 because bits 3 and 4 are clear, giving 0x48.
     */
    private fun computeBits(ctx: MeshCtx, info: FoliageInfo): Int {
        var b = 0
        // Hanging flags are set only while no shader pack is active; otherwise hanging blocks get
        // no base bits.
        if (ctx.hanging && VisualConfig.hangingSway() && VisualConfig.windEnabled() && !shaders) {
            b = 24
        } else if (
            VisualConfig.grassWind() &&
            VisualConfig.windEnabled() &&
            ctx.localWind &&
            ctx.kind != FoliageKind.NONE &&
            (!shaders || !info.shaderWaves)
        ) {
            // Foliage wind bits need local wind. Under a shader pack, only blocks without the
            // shaderPackWaves flag keep them.
            b = GrassPhysicsMath.materialBits(ctx.kind, true, ctx.lift > 0.5f)
        }
        if (ctx.crush && VisualConfig.grassPhysics()) {
            // Only grass and leaves get crush flags; other crushable kinds get none.
            if (ctx.kind == FoliageKind.GRASS || ctx.kind == FoliageKind.LEAVES) {
                b = b or 0x40
                if (ctx.kind == FoliageKind.LEAVES) {
                    b = b or 0x10
                } else {
                    if (ctx.pad) b = b or 0x80
                    if (ctx.lift > 0.5f) b = b or 0x20
                    // If the wind path left both bit 3 and bit 4 clear, bit 3 is set, so crushed
                    // grass always carries a nonzero value in that two-bit field.
                    if (((b shr 3) and 3) == 0) {
                        b = b or 8
                    }
                }
            }
        }
        return b
    }

    /**
     * Resets the per-block state after meshing; calling it without a successful begin does
     * nothing.
     */
    fun end() {
        val ctx = ctxTls.get()
        if (!ctx.begun) return
        ctx.begun = false
        ctx.crush = false
        ctx.hanging = false
        ctx.lift = 0f
        ctx.localWind = true
        ctx.crushAngle = 0f
        ctx.crushDip = 0f
        ctx.pad = false
        ctx.bits = 0
        ctx.kind = FoliageKind.NONE
    }

    /**
     * Returns the flags computed in begin, or 0 after end.
     */
    fun materialBits(): Int = ctxTls.get().bits

    /**
     * Precomputes the block's lean once per begin. The lean is zeroed when the GPU handles crush,
     * when physics is off, or when the block is not crushable, is hanging, or is leaves, which
     * deform per vertex instead.
     */
    private fun cacheCrushLean(ctx: MeshCtx) {
        if (gpuCrush) {
            ctx.crushAngle = 0f
            ctx.crushDip = 0f
            return
        }
        if (!VisualConfig.grassPhysics() || !ctx.crush || ctx.hanging || ctx.kind == FoliageKind.LEAVES) {
            ctx.crushAngle = 0f
            ctx.crushDip = 0f
            return
        }
        val lift = ctx.lift
        // The sample point is the block centre in XZ, lowered by lift on y.
        val sx = ctx.x + 0.5f
        val sy = ctx.y - lift
        val sz = ctx.z + 0.5f
        val ex = crushX
        val ey = crushY
        val ez = crushZ
        val er = crushR
        // The count is bounded by every array length, so it cannot exceed the published snapshot.
        val cn = minOf(crushCount, ex.size, ey.size, ez.size, er.size)
        val angEnt = if (cn == 0) 0f else GrassPhysicsMath.leanFromEntities(
            sx, sy, sz,
            ex, ey, ez, er,
            ctx.dir, cn
        )
        // The entity lean direction is copied out before leanFromBlasts reuses ctx.dir;
        // combineLean then writes the merged direction back into ctx.dir.
        val dirX = ctx.dir[0]
        val dirZ = ctx.dir[1]
        val bx = blastX
        val by = blastY
        val bz = blastZ
        val br = blastR
        val bp = blastP
        val bm = minOf(bx.size, by.size, bz.size, br.size, bp.size)
        val angBl = if (bm == 0) 0f else GrassPhysicsMath.leanFromBlasts(
            sx, sy, sz,
            bx, by, bz, br, bp,
            ctx.dir
        )
        val ang = GrassPhysicsMath.combineLean(angEnt, dirX, dirZ, angBl, ctx.dir[0], ctx.dir[1], ctx.dir)
        // Pads scale the lean down and derive a dip from it. An angle of 0.26 becomes about 0.14,
        // and the dip is 0.14 / 0.28 * 0.11 = 0.055.
        if (ctx.pad) {
            val ratio = 0.53846157f
            ctx.crushAngle = ang * ratio
            ctx.crushDip = (ctx.crushAngle / 0.28f.coerceAtLeast(1e-4f)) * 0.11f
        } else {
            // Other grass keeps the full angle and gets no dip.
            ctx.crushAngle = ang
            ctx.crushDip = 0f
        }
        ctx.crushDirX = ctx.dir[0]
        ctx.crushDirZ = ctx.dir[1]
    }

    /**
     * Deforms the vertices passed in for the begun block. Top snapping and root markers run even
     * when the GPU handles crush. CPU crush runs only when gpuCrush is off, physics is on, and the
     * block is crushable and not hanging.
     */
    fun crushVertices(vertices: Array<ChunkVertexEncoder.Vertex>) {
        val ctx = ctxTls.get()
        if (!ctx.begun) return
        snapWindTops(vertices, ctx)
        stampRootMarker(vertices, ctx)
        if (gpuCrush) return
        if (!VisualConfig.grassPhysics()) return
        if (!ctx.crush || ctx.hanging) return
        if (ctx.kind == FoliageKind.LEAVES) {
            crushLeafVertices(vertices, ctx)
            return
        }

        val ang = ctx.crushAngle
        val dip = ctx.crushDip
        val pad = ctx.pad
        // Leans below these thresholds leave the vertices untouched.
        if (!pad && ang < 0.02f) return
        if (pad && ang < 0.01f && dip < 0.004f) return

        val sx = ctx.x + 0.5f
        val sz = ctx.z + 0.5f
        val out = ctx.tmp
        if (!pad) {
            // Non-pad grass shifts rigidly. The angle maps to a weight that saturates at 0.52
            // (0.26 gives 0.5), and partOffset turns that weight into one X/Z offset added to
            // every vertex; y is left alone.
            val w = (ang / 0.52f).coerceIn(0f, 1f)
            GrassPhysicsMath.partOffset(ctx.crushDirX, ctx.crushDirZ, w, out)
            for (v in vertices) {
                v.x += out[0]
                v.z += out[2]
            }
            return
        }
        // Pads deform each vertex from its offset to the block centre and move it on all three
        // axes.
        for (v in vertices) {
            // Block position plus the vertex's offset from the section origin; subtracting sx and
            // sz below gives the offset from the block centre.
            val px = ctx.x + (v.x - ctx.ox)
            val pz = ctx.z + (v.z - ctx.oz)
            GrassPhysicsMath.padDeform(
                px - sx,
                pz - sz,
                ctx.crushDirX,
                ctx.crushDirZ,
                ang,
                dip,
                out,
            )
            v.x += out[0]
            v.y += out[1]
            v.z += out[2]
        }
    }

    /**
     * Leaves deform each vertex from every published entity and blast at the vertex's world
     * position. Offsets whose absolute components sum to less than 0.004 are dropped.
     */
    private fun crushLeafVertices(vertices: Array<ChunkVertexEncoder.Vertex>, ctx: MeshCtx) {
        val ex = crushX
        val ey = crushY
        val ez = crushZ
        val er = crushR
        val bx = blastX
        val by = blastY
        val bz = blastZ
        val br = blastR
        val bp = blastP
        // With no entities and no blasts there is nothing to react to.
        if (ex.isEmpty() && bx.isEmpty()) return
        val out = ctx.tmp
        for (v in vertices) {
            val wx = ctx.x + (v.x - ctx.ox)
            val wy = ctx.y + (v.y - ctx.oy)
            val wz = ctx.z + (v.z - ctx.oz)
            GrassPhysicsMath.leavesDeform(
                wx, wy, wz,
                ex, ey, ez, er, bx, by, bz, br, bp,
                out,
            )
            if (kotlin.math.abs(out[0]) + kotlin.math.abs(out[1]) + kotlin.math.abs(out[2]) < 0.004f) continue
            v.x += out[0]
            v.y += out[1]
            v.z += out[2]
        }
    }

    /**
     * Whenever wind or physics is on, grass vertices more than 0.92 above the section origin's y
     * are lowered by 0.004.
     */
    private fun snapWindTops(vertices: Array<ChunkVertexEncoder.Vertex>, ctx: MeshCtx) {
        if (ctx.kind != FoliageKind.GRASS) return
        if (!VisualConfig.grassPhysics() && (!(VisualConfig.grassWind() && VisualConfig.windEnabled()))) return
        val eps = 0.004f
        for (v in vertices) {
            if (v.y - ctx.oy > 0.92f) v.y -= eps
        }
    }

    /**
     * Encodes the low four bits of the section origin's X and Z into every grass vertex; origin X
     * 35, for example, gives 3. It runs whatever the settings, after snapWindTops.
     */
    private fun stampRootMarker(vertices: Array<ChunkVertexEncoder.Vertex>, ctx: MeshCtx) {
        if (ctx.kind != FoliageKind.GRASS) return
        val rx = ctx.ox.toInt() and 15
        val rz = ctx.oz.toInt() and 15
        for (v in vertices) {
            v.x = GrassPhysicsMath.encodeRootMarker(v.x, rx)
            v.z = GrassPhysicsMath.encodeRootMarker(v.z, rz)
        }
    }

    /**
     * Passes the string form of the half to isUpperHalf; states without the property are never
     * upper halves.
     */
    private fun isUpperDoublePlant(state: BlockState): Boolean {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) return false
        return GrassPhysicsMath.isUpperHalf(state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF).toString())
    }

    /**
     * Per-tick snapshots sized to the crusher count. They are replaced whole, so threads reading
     * these volatile references see fully written arrays.
     */
    @Volatile private var crushX = FloatArray(0)
    @Volatile private var crushY = FloatArray(0)
    @Volatile private var crushZ = FloatArray(0)
    @Volatile private var crushR = FloatArray(0)

    /**
     * Entities in the same order as the crush arrays, used by packCrush for interpolation; it
     * refers to the foundScratch list itself.
     */
    @Volatile private var crushEntities: List<Entity> = emptyList()
    /**
     * Scan results, reused each tick.
     */
    private val foundScratch = ArrayList<Entity>(MAX_ENTITIES)

    /**
     * Reused backing buffers, overwritten in place each tick. crushX..crushR receive copies of the
     * live entries.
     */
    private val crushXs = FloatArray(MAX_ENTITIES)
    private val crushYs = FloatArray(MAX_ENTITIES)
    private val crushZs = FloatArray(MAX_ENTITIES)
    private val crushRs = FloatArray(MAX_ENTITIES)
    private val crushKeys = LongArray(MAX_ENTITIES)
    /**
     * Number of valid entries in the backing buffers.
     */
    private var crushCount = 0

    /**
     * Blast snapshots rebuilt by tickBlasts; blastP holds the power for each blast's current age.
     */
    @Volatile private var blastX = FloatArray(0)
    @Volatile private var blastY = FloatArray(0)
    @Volatile private var blastZ = FloatArray(0)
    @Volatile private var blastR = FloatArray(0)
    @Volatile private var blastP = FloatArray(0)

    /**
     * Blasts queued by pushBlasts; they become live blasts on the next physics tick.
     */
    private val pendingBlasts = ArrayList<FloatArray>(4)

    // Each live blast is [x, y, z, radius, age in ticks].
    private val liveBlasts = ArrayList<FloatArray>(8)

    /**
     * Cells of the blasts seen by the latest tickBlasts. They are included in the next CPU remesh,
     * so areas around expired blasts are rebuilt too.
     */
    private val lastBlastCells = HashSet<Long>()
    /**
     * Cell keys and stamps from the last stored pass; comparing against them decides whether cells
     * need remeshing.
     */
    private val lastKeys = LongArray(MAX_ENTITIES)
    private var lastKeyN = 0
    private val lastStamp = LongArray(MAX_ENTITIES)
    private var lastStampN = 0
    /**
     * Stamp for CPU remeshing: a section stamp while gpuCrush is on, a motion stamp otherwise.
     */
    private val stampBuf = LongArray(MAX_ENTITIES)
    /**
     * Motion stamp compared each tick to decide whether crushGen advances.
     */
    private val gpuStampBuf = LongArray(MAX_ENTITIES)
    private val lastGpuStamp = LongArray(MAX_ENTITIES)
    private var lastGpuStampN = 0

    /**
     * Per-tick update. When wind and physics are both off, or only physics is off, crushers and
     * blasts are cleared and their old cells remeshed; without Sodium they are cleared silently.
     * Otherwise it rebuilds the crusher snapshot, ages blasts, advances crushGen for uniform
     * uploads and, on the CPU path, requests remeshing near cells that changed.
     */
    fun tick(level: ClientLevel) {
        refreshFoliageHot()
        val windOn = VisualConfig.grassWind() && VisualConfig.windEnabled()
        val physicsOn = VisualConfig.grassPhysics()
        // Refreshed before the early returns, so computeBits sees the current shader state even
        // while effects are off.
        shaders = shadersInUse()
        windTime = level.gameTime.toFloat()
        if (!windOn && !physicsOn) {
            windAmp = 0f
            // Cells of previous crushers and live blasts are collected before clearCrush drops
            // them. They are then remeshed with radius 2, so deformed geometry is rebuilt at rest.
            if (lastKeyN > 0 || liveBlasts.isNotEmpty()) {
                val touched = HashSet<Long>(lastKeyN + liveBlasts.size)
                for (i in 0 until lastKeyN) touched.add(lastKeys[i])
                for (e in liveBlasts) {
                    val cx = Math.floor(e[0].toDouble()).toInt()
                    val cy = Math.floor(e[1].toDouble()).toInt()
                    val cz = Math.floor(e[2].toDouble()).toInt()
                    touched.add(BlockPos.asLong(cx, cy, cz))
                }
                clearCrush()
                HangingLanternIndex.dirtyNearCells(level, touched, 2)
            }
            return
        }
        // Wind direction is tracked whenever wind or physics is on, but the amplitude stays zero
        // unless wind itself is enabled.
        val w = ClientWind.atPlayer()
        windDirX = w.dirX
        windDirZ = w.dirZ
        windAmp = if (windOn) w.strength else 0f

        // Without Sodium, crush state is dropped without any remeshing.
        if (!FabricLoader.getInstance().isModLoaded("sodium")) {
            if (lastKeyN > 0 || liveBlasts.isNotEmpty()) clearCrush()
            return
        }
        if (!physicsOn) {
            if (lastKeyN > 0 || liveBlasts.isNotEmpty()) {
                val touched = HashSet<Long>(lastKeyN + liveBlasts.size)
                for (i in 0 until lastKeyN) touched.add(lastKeys[i])
                for (e in liveBlasts) {
                    val cx = Math.floor(e[0].toDouble()).toInt()
                    val cy = Math.floor(e[1].toDouble()).toInt()
                    val cz = Math.floor(e[2].toDouble()).toInt()
                    touched.add(BlockPos.asLong(cx, cy, cz))
                }
                clearCrush()
                HangingLanternIndex.dirtyNearCells(level, touched, 2)
            }
            return
        }

        // With no player there is no scan, and the previous snapshot stays published.
        val player = Minecraft.getInstance().player ?: return
        foundScratch.clear()
        val rangeSq = SCAN_RANGE * SCAN_RANGE
        // Keeps living entities within 24 blocks horizontally and 10 blocks vertically of the
        // player.
        for (e in VisualNearby.living()) {
            val dx = e.x - player.x
            val dz = e.z - player.z
            if (dx * dx + dz * dz > rangeSq) continue
            if (kotlin.math.abs(e.y - player.y) > 10.0) continue
            foundScratch.add(e)
        }
        // Nearest first, so the cap below keeps the entities closest to the player.
        foundScratch.sortBy { e ->
            val dx = e.x - player.x
            val dz = e.z - player.z
            dx * dx + dz * dz
        }
        // Only the 24 nearest are kept.
        val n = minOf(foundScratch.size, MAX_ENTITIES)
        for (i in 0 until n) {
            val e = foundScratch[i]
            crushXs[i] = e.x.toFloat()
            crushYs[i] = e.y.toFloat()
            crushZs[i] = e.z.toFloat()
            // Influence radius grows with entity width and is clamped to 1.8..4.8; a width of 0.6
            // gives 0.33 + 2.05 = 2.38.
            crushRs[i] = (e.bbWidth * 0.55f + 2.05f).coerceIn(1.8f, 4.8f)
            // Key of the block cell containing the entity, used for remesh requests.
            crushKeys[i] = BlockPos.asLong(
                Math.floor(e.x).toInt(),
                Math.floor(e.y).toInt(),
                Math.floor(e.z).toInt(),
            )
        }
        // Copies of the first n entries are published, so the backing buffers can be overwritten
        // on the next tick.
        crushX = crushXs.copyOf(n); crushY = crushYs.copyOf(n); crushZ = crushZs.copyOf(n); crushR = crushRs.copyOf(n)
        crushCount = n
        crushEntities = foundScratch
        val sn = if (gpuCrush) GrassPhysicsMath.fillSectionStamp(crushXs, crushYs, crushZs, n, stampBuf)
        else GrassPhysicsMath.fillMotionStamp(crushXs, crushYs, crushZs, n, stampBuf)

        // Runs on every physics tick so that blasts age and expire.
        val blastDirty = tickBlasts()

        // A separate motion stamp drives crushGen. When it or the blast set changes, the stamp is
        // saved and crushGen advances, so the next upload resends the crush data.
        val gn = GrassPhysicsMath.fillMotionStamp(crushXs, crushYs, crushZs, n, gpuStampBuf)
        val uniformDirty = blastDirty || !GrassPhysicsMath.stampsEqual(gpuStampBuf, gn, lastGpuStamp, lastGpuStampN)
        if (uniformDirty) {
            crushGen++
            System.arraycopy(gpuStampBuf, 0, lastGpuStamp, 0, gn)
            lastGpuStampN = gn
        }

        // GPU path: keys and stamps are recorded and CPU remeshing is skipped.
        if (gpuCrush) {
            storeLastKeys(n)
            storeLastStamp(sn)
            return
        }

        // On the CPU path, remeshing is considered only every third tick, or immediately when
        // blasts changed.
        cpuRemeshTick++
        if (cpuRemeshTick % CPU_REMESH_STRIDE != 0 && !blastDirty) {
            return
        }

        // Remeshes when the stamp differs from the stored one or blasts changed. The set holds
        // previous and current crusher cells plus the last blast cells, so both vacated and newly
        // occupied areas are rebuilt.
        val dirty = !GrassPhysicsMath.stampsEqual(stampBuf, sn, lastStamp, lastStampN) || blastDirty
        if (dirty) {
            val moved = HashSet<Long>(lastKeyN + n + liveBlasts.size)
            for (i in 0 until lastKeyN) moved.add(lastKeys[i])
            for (i in 0 until n) moved.add(crushKeys[i])
            for (k in lastBlastCells) moved.add(k)
            storeLastKeys(n)
            storeLastStamp(sn)
            // Reach is the largest blast radius rounded up, at least 4, then capped at 5; a blast
            // radius of 7.2, for example, gives 8, which is capped to 5.
            var blastReach = CPU_REMESH_RADIUS
            for (e in liveBlasts) blastReach = maxOf(blastReach, Math.ceil(e[3].toDouble()).toInt())
            HangingLanternIndex.dirtyNearCells(
                level,
                moved,
                blastReach.coerceAtMost(CPU_REMESH_RADIUS + 1),
                CPU_REMESH_CAP,
            )
        }
    }

    /**
     * Keys and stamps are stored only when a pass consumes them, so skipped ticks compare against
     * the last stored state.
     */
    private fun storeLastKeys(n: Int) {
        if (n > 0) System.arraycopy(crushKeys, 0, lastKeys, 0, n)
        lastKeyN = n
    }

    private fun storeLastStamp(n: Int) {
        if (n > 0) System.arraycopy(stampBuf, 0, lastStamp, 0, n)
        lastStampN = n
    }

    /**
     * Full reset of crushers, blasts, block caches, wind, uniform locations and upload history.
     * Setting lastUploadProgram to -1 makes the next upload send every group, and gpuCrush and the
     * shader cache are derived again later.
     */
    fun clear() {
        clearCrush()
        infoByBlock.clear()
        crushByState.clear()
        windDirX = 0f
        windDirZ = 0f
        windAmp = 0f
        windTime = 0f
        gpuLoc.clear()
        lastUploadProgram = -1
        lastUploadCrushN = -1
        lastUploadBlastN = -1
        lastUploadWindAmp = Float.NaN
        lastCamX = Float.NaN
        lastCamY = Float.NaN
        lastCamZ = Float.NaN
        lastUploadRenderStamp = Double.NaN
        gpuCrush = false
        chunkProgram = 0
        shadersTick = Long.MIN_VALUE
        shadersCached = false
    }

    /**
     * Drops crushers, blasts and the history used for remesh comparisons; blast snapshots become
     * empty arrays.
     */
    private fun clearCrush() {
        crushCount = 0
        crushEntities = emptyList()
        lastKeyN = 0
        lastStampN = 0
        lastGpuStampN = 0
        pendingBlasts.clear()
        liveBlasts.clear()
        lastBlastCells.clear()
        blastX = FloatArray(0); blastY = FloatArray(0); blastZ = FloatArray(0)
        blastR = FloatArray(0); blastP = FloatArray(0)
    }

    /**
     * Queues blast entries as [x, y, z, optional radius]. They take effect on the next tick that
     * runs with physics on.
     */
    fun pushBlasts(incoming: List<FloatArray>) {
        if (incoming.isEmpty()) return
        pendingBlasts.addAll(incoming)
    }

    /**
     * Promotes pending blasts, ages live ones and republishes the snapshots. Returns true when new
     * blasts arrived, a blast reached age 8, or a blast expired.
     */
    private fun tickBlasts(): Boolean {
        var dirty = pendingBlasts.isNotEmpty()
        for (e in pendingBlasts) {
            // Without a radius entry, 8.5 is used; grassRadius converts the value.
            val rr = if (e.size > 3) e[3] else 8.5f
            liveBlasts.add(floatArrayOf(e[0], e[1], e[2], BlastImpulse.grassRadius(rr), 0f))
        }
        pendingBlasts.clear()
        val now = HashSet<Long>(liveBlasts.size)
        val next = ArrayList<FloatArray>(liveBlasts.size)
        // Cells are recorded before the age check, so an expiring blast's cell is still in
        // lastBlastCells for the following remesh.
        for (e in liveBlasts) {
            now.add(BlockPos.asLong(
                Math.floor(e[0].toDouble()).toInt(),
                Math.floor(e[1].toDouble()).toInt(),
                Math.floor(e[2].toDouble()).toInt(),
            ))
            val age = e[4].toInt()
            // Blasts expire at age 16: a blast receives powers for ages 0 through 15 and is
            // dropped on its next tick.
            if (age >= 16) {
                dirty = true
                continue
            }
            if (age == 8) dirty = true
            next.add(e)
        }
        liveBlasts.clear(); liveBlasts.addAll(next)
        lastBlastCells.clear(); lastBlastCells.addAll(now)
        val n = liveBlasts.size
        val bx = FloatArray(n); val by = FloatArray(n); val bz = FloatArray(n)
        val br = FloatArray(n); val bp = FloatArray(n)
        for (i in 0 until n) {
            val e = liveBlasts[i]
            bx[i] = e[0]; by[i] = e[1]; bz[i] = e[2]; br[i] = e[3]
            // Power is taken for the current age before the age advances, so a new blast starts at
            // grassPower(0).
            bp[i] = BlastImpulse.grassPower(e[4].toInt())
            e[4] += 1f
        }
        blastX = bx; blastY = by; blastZ = bz; blastR = br; blastP = bp
        return dirty
    }

    /**
     * Foliage kind of a state's block, from the same cache that begin uses.
     */
    fun kindOf(state: BlockState): FoliageKind = infoOf(state.block).kind

    /**
     * getOrPut on a concurrent map may compute the value more than once under contention; the
     * result depends only on the block's path.
     */
    private fun infoOf(block: Block): FoliageInfo =
        infoByBlock.getOrPut(block) {
            val path = RegistryPathCache.blockPath(block)
            FoliageInfo(
                GrassPhysicsMath.kindOfPath(path),
                GrassPhysicsMath.isPadPath(path),
                GrassPhysicsMath.shaderPackWaves(path),
            )
        }

    /**
     * Crushability comes from the block path and the age property.
     */
    private fun crushOf(state: BlockState): Boolean {
        crushByState[state]?.let { return it }
        val crush = GrassPhysicsMath.crushablePath(RegistryPathCache.blockPath(state.block), ageOf(state))
        if (crushByState.size < 4096) crushByState[state] = crush
        return crush
    }

    /**
     * Returns the value of the first integer property named age, or null.
     */
    private fun ageOf(state: BlockState): Int? {
        for (prop in state.properties) {
            if (prop.name == "age" && prop is IntegerProperty) return state.getValue(prop)
        }
        return null
    }

    /**
     * Reports whether an Iris shader pack is active. Without Iris the answer is always false.
     * Otherwise the cached answer is reused while shaderPackCacheFresh accepts the stored tick,
     * but never when no level is loaded, and any exception from the Iris API counts as false.
     */
    fun shadersInUse(): Boolean {
        if (!irisLoaded) return false
        val gt = Minecraft.getInstance().level?.gameTime ?: Long.MIN_VALUE
        if (GrassPhysicsMath.shaderPackCacheFresh(shadersTick, gt) && gt != Long.MIN_VALUE) return shadersCached
        shadersTick = gt
        shadersCached = try { IrisApi.getInstance().isShaderPackInUse } catch (_: Throwable) { false }
        return shadersCached
    }

    /**
     * Requests remeshing around the player: a 17 by 9 by 17 lattice of points 16 blocks apart
     * (2601 cells) is passed with radius 0.
     */
    fun reloadChunks() {
        val level = Minecraft.getInstance().level ?: return
        val plyr = Minecraft.getInstance().player ?: return
        val p = plyr.blockPosition()
        val cells = HashSet<Long>(512)
        for (dx in -8..8) for (dy in -4..4) for (dz in -8..8) {
            cells.add(BlockPos.asLong(p.x + dx * 16, p.y + dy * 16, p.z + dz * 16))
        }
        HangingLanternIndex.dirtyNearCells(level, cells, 0)
    }
}
