/*
 * Keeps client-side lists of heat-haze sources and flame points near the player, refilled by
 * background scans. tick runs on the client thread. It clears everything when shaders are in use
 * or both effects are off, and it publishes any finished scan. It then checks whether the camera
 * position, the look bucket or the fire chunk radius changed; if so, it starts one worker job,
 * guarded by scanBusy. The job fills fresh arrays from a box around the player, from whole chunks
 * for fire and from a 28-step view ray, then hands them over as a HeatSnap through pending. The
 * scanEpoch counter lets clear() and newer scans discard stale snapshots before publishPending
 * copies them into the public arrays.
 */
package dev.dorravo.visual.atmosphere

import dev.dorravo.visual.AtmosphereMath
import dev.dorravo.visual.FireMath
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.RegistryPathCache
import dev.dorravo.visual.VisualWorkers
import dev.dorravo.visual.config.VisualConfig
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.floor
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.block.state.properties.BooleanProperty
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.phys.Vec3
import net.minecraft.tags.FluidTags

/**
 * Throttled off-thread scans for heat-haze emitters and lit fire blocks.
 * Results are published on the next tick when the scan epoch still matches.
 */
object HeatAndFogVolumes {
    /**
     * Parallel heat arrays, indexed together; only the first heatCount entries are valid, with
     * heatR and heatS holding each source's radius and strength.
     */
    val heatX = FloatArray(8)
    val heatY = FloatArray(8)
    val heatZ = FloatArray(8)
    val heatR = FloatArray(8)
    val heatS = FloatArray(8)
    /**
     * Parallel flame arrays; fireK holds the value from FireMath.packSlot, and only the first
     * fireCount entries are valid.
     */
    val fireX = FloatArray(2048)
    val fireY = FloatArray(2048)
    val fireZ = FloatArray(2048)
    val fireK = FloatArray(2048)

    /**
     * Written only in publishPending after the arrays are copied, and in clear; volatile so other
     * threads see the latest count.
     */
    @Volatile
    var heatCount = 0
        private set

    @Volatile
    var fireCount = 0
        private set

    /**
     * Camera state of the last accepted scan; lastScan of -1 makes the next tick treat both heat
     * and fire as moved and rescan.
     */
    private var lastScan = -1L
    private var lastOriginX = Int.MIN_VALUE
    private var lastOriginY = Int.MIN_VALUE
    private var lastOriginZ = Int.MIN_VALUE
    private var lastLook = Int.MIN_VALUE
    private var lastFireChunks = -1
    /**
     * Epoch of the last published snapshot; -1 lets the first snapshot of a session through.
     */
    private var appliedEpoch = -1
    /**
     * Incremented when each scan starts and on clear, so a job or snapshot from an older epoch is
     * dropped.
     */
    private val scanEpoch = AtomicInteger()
    /**
     * Set while a worker job runs, so at most one scan is in flight; tick skips starting another
     * while it is set.
     */
    private val scanBusy = AtomicBoolean()
    /**
     * Latest finished snapshot; a newer job overwrites an unconsumed one, and publishPending takes
     * it with getAndSet.
     */
    private val pending = AtomicReference<HeatSnap?>(null)

    /**
     * Arrays built by one worker job; after it is set into pending, only the client thread reads
     * them.
     */
    private class HeatSnap(
        val x: FloatArray,
        val y: FloatArray,
        val z: FloatArray,
        val r: FloatArray,
        val s: FloatArray,
        val count: Int,
        val fx: FloatArray,
        val fy: FloatArray,
        val fz: FloatArray,
        val fk: FloatArray,
        val fireCount: Int,
        val epoch: Int,
    )

    /**
     * Bumping the epoch first makes any running job skip publishing and makes publishPending
     * reject a snapshot already queued. The sentinels force a full rescan on the next tick.
     */
    fun clear() {
        scanEpoch.incrementAndGet()
        pending.set(null)
        heatCount = 0
        fireCount = 0
        lastScan = -1L
        lastOriginX = Int.MIN_VALUE
        lastOriginY = Int.MIN_VALUE
        lastOriginZ = Int.MIN_VALUE
        lastLook = Int.MIN_VALUE
        lastFireChunks = -1
        appliedEpoch = -1
    }

    /**
     * Resetting lastScan makes heatMoved and fireMoved both true next tick. The epoch is not
     * bumped, so a job already running may still publish.
     */
    fun onBlockChanged() {
        lastOriginX = Int.MIN_VALUE
        lastScan = -1L
    }

    fun active(): Boolean = heatCount > 0 || fireCount > 0

    /**
     * Called each client tick; it cheaply decides whether a new scan is needed and does the block
     * reads off-thread.
     */
    fun tick(level: ClientLevel, player: Entity) {
        if (GrassMesh.shadersInUse() || (!VisualConfig.heatHaze() && !VisualConfig.volumetricFire())) {
            clear()
            return
        }
        // Publishing before the change checks means the keepFire copy below reads the newest
        // finished fire results.
        publishPending()
        val now = level.gameTime

        val cam = player.blockPosition()
        val look = AtmosphereMath.heatLookBucket(player.yRot, player.xRot)
        val viewChunks = viewChunks()
        val fireChunks = VisualConfig.fireScanChunks(viewChunks)
        val fireOn = VisualConfig.volumetricFire()
        // Heat rescans on any origin or look-bucket change; fire rescans only on a chunk change or
        // radius change, because its scan is far larger.
        val heatMoved = lastScan < 0L || look != lastLook ||
            !FireMath.sameFireScanOrigin(lastOriginX, lastOriginY, lastOriginZ, cam.x, cam.y, cam.z)
        val fireMoved = lastScan < 0L || !FireMath.sameFireScanChunk(lastOriginX, lastOriginZ, cam.x, cam.z) ||
            fireChunks != lastFireChunks
        // Nothing moved: the timestamp is refreshed and no job is queued.
        if (!heatMoved && !fireMoved) {
            lastScan = now
            lastLook = look
            return
        }
        // If a job is busy, the last* fields stay untouched, so the same movement is detected
        // again next tick and retried.
        if (!scanBusy.compareAndSet(false, true)) {
            return
        }
        lastScan = now
        lastOriginX = cam.x
        lastOriginY = cam.y
        lastOriginZ = cam.z
        lastLook = look
        lastFireChunks = fireChunks
        // Everything the worker needs is captured here so it does not read player state
        // off-thread.
        val originSnap = cam.immutable()
        val eye = player.eyePosition
        val view = player.getViewVector(1.0f)
        val epoch = scanEpoch.incrementAndGet()

        // When fire is on and its origin is unchanged, the job skips the chunk fire scan, so the
        // current flames are copied in to be kept. Copies are needed because publishPending later
        // overwrites these arrays. With fire off, keepFire is 0 and the published fire list ends
        // up empty.
        val keepFire = if (fireOn && !fireMoved) fireCount else 0
        val keepFx = if (keepFire > 0) fireX.copyOf(keepFire) else null
        val keepFy = if (keepFire > 0) fireY.copyOf(keepFire) else null
        val keepFz = if (keepFire > 0) fireZ.copyOf(keepFire) else null
        val keepFk = if (keepFire > 0) fireK.copyOf(keepFire) else null

        // The finally releases scanBusy even when the scan throws, otherwise no later scan could
        // start.
        VisualWorkers.execute {
            try {
                scanJob(level, originSnap, eye, view, epoch, fireChunks, fireMoved && fireOn, keepFx, keepFy, keepFz, keepFk)
            } finally {
                scanBusy.set(false)
            }
        }
    }

    /**
     * Render distance in chunks, falling back to 12 if reading the option throws, then clamped to
     * 2..32.
     */
    private fun viewChunks(): Int {
        val mc = Minecraft.getInstance()
        return try {
            mc.options.renderDistance().get()
        } catch (_: Throwable) {
            12
        }.coerceIn(2, 32)
    }

    /**
     * Consumes the pending snapshot and accepts it only if its epoch is still the current one. For
     * example, if a job from epoch 5 finishes after clear() raised the epoch to 6, the snapshot is
     * dropped. Only count entries are copied; slots past the count keep old values but are ignored
     * by readers.
     */
    private fun publishPending() {
        val snap = pending.getAndSet(null) ?: return
        if (snap.epoch < appliedEpoch || snap.epoch != scanEpoch.get()) {
            return
        }
        appliedEpoch = snap.epoch
        System.arraycopy(snap.x, 0, heatX, 0, snap.count)
        System.arraycopy(snap.y, 0, heatY, 0, snap.count)
        System.arraycopy(snap.z, 0, heatZ, 0, snap.count)
        System.arraycopy(snap.r, 0, heatR, 0, snap.count)
        System.arraycopy(snap.s, 0, heatS, 0, snap.count)
        heatCount = snap.count
        System.arraycopy(snap.fx, 0, fireX, 0, snap.fireCount)
        System.arraycopy(snap.fy, 0, fireY, 0, snap.fireCount)
        System.arraycopy(snap.fz, 0, fireZ, 0, snap.fireCount)
        System.arraycopy(snap.fk, 0, fireK, 0, snap.fireCount)
        fireCount = snap.fireCount
    }

    /**
     * Runs on a worker thread and builds its own arrays, so the live public arrays are never
     * written here.
     */
    private fun scanJob(
        level: ClientLevel,
        origin: BlockPos,
        eye: Vec3,
        look: Vec3,
        epoch: Int,
        fireChunks: Int,
        scanFire: Boolean,
        keepFx: FloatArray?,
        keepFy: FloatArray?,
        keepFz: FloatArray?,
        keepFk: FloatArray?,
    ) {
        // If the client has switched level since the job was queued, nothing is published;
        // scanBusy is still released by the caller's finally.
        if (Minecraft.getInstance().level != level) return
        val hx = FloatArray(8)
        val hy = FloatArray(8)
        val hz = FloatArray(8)
        val hr = FloatArray(8)
        val hs = FloatArray(8)
        // Scores kept alongside the heat entries and the flame entries, passed to the insert
        // functions with the entries.
        val rank = FloatArray(8)
        val fx = FloatArray(2048)
        val fy = FloatArray(2048)
        val fz = FloatArray(2048)
        val fk = FloatArray(2048)
        val frank = FloatArray(2048)
        // One-element array so the nested calls can update the flame count in place.
        val fireN = intArrayOf(0)
        if (keepFx != null && keepFy != null && keepFz != null && keepFk != null) {
            // Kept flames seed the list, capped at the array size of 2048.
            val n = keepFx.size.coerceAtMost(2048)
            System.arraycopy(keepFx, 0, fx, 0, n)
            System.arraycopy(keepFy, 0, fy, 0, n)
            System.arraycopy(keepFz, 0, fz, 0, n)
            System.arraycopy(keepFk, 0, fk, 0, n)
            fireN[0] = n
        }
        val cursor = BlockPos.MutableBlockPos()
        var count = 0

        // Ambient heat in the box around the origin.
        count = scanVolume(level, origin, eye, look, cursor, hx, hy, hz, hr, hs, rank, fx, fy, fz, fk, frank, fireN, count)
        if (scanFire) {
            scanFireVolume(level, origin, eye, look, cursor, fx, fy, fz, fk, frank, fireN, fireChunks)
        }

        // Heat along the view ray, up to 28 blocks out.
        for (i in 1 until 29) {
            val px = eye.x + look.x * i
            val py = eye.y + look.y * i
            val pz = eye.z + look.z * i
            count = consider(
                level, floor(px).toInt(), floor(py).toInt(), floor(pz).toInt(),
                eye, look, cursor, hx, hy, hz, hr, hs, rank, fx, fy, fz, fk, frank, fireN, count,
            )
        }

        // A newer scan or clear() started while this ran, so the results are stale.
        if (epoch != scanEpoch.get()) return
        pending.set(HeatSnap(hx, hy, hz, hr, hs, count, fx, fy, fz, fk, fireN[0], epoch))
    }

    /**
     * Visits 17 x 17 columns around the origin, from 12 blocks below it to 4 above, clamped to the
     * world height. For example, origin y 64 gives y 68 down to 52. Returns the updated heat
     * count.
     */
    private fun scanVolume(
        level: ClientLevel,
        origin: BlockPos,
        eye: Vec3,
        look: Vec3,
        cursor: BlockPos.MutableBlockPos,
        hx: FloatArray, hy: FloatArray, hz: FloatArray, hr: FloatArray, hs: FloatArray, rank: FloatArray,
        fx: FloatArray, fy: FloatArray, fz: FloatArray, fk: FloatArray, frank: FloatArray, fireN: IntArray,
        countIn: Int,
    ): Int {
        var count = countIn
        val near = 8
        val worldMin = level.minY
        val worldMax = worldMin + level.height - 1
        val span = 12
        val up = 4
        val minY = (origin.y - span).coerceAtLeast(worldMin)
        val maxY = (origin.y + up).coerceAtMost(worldMax)
        // Can happen when the origin lies far outside the world height.
        if (maxY < minY) return count
        var lastCx = Int.MIN_VALUE
        var lastCz = Int.MIN_VALUE
        var chunk: LevelChunk? = null
        for (dx in -near..near) {
            for (dz in -near..near) {
                val wx = origin.x + dx
                val wz = origin.z + dz
                val cx = wx shr 4
                val cz = wz shr 4
                // Neighbouring columns usually share a chunk, so the chunk is looked up only when
                // cx or cz changes. A missing chunk is remembered as null, and its columns are
                // skipped.
                if (cx != lastCx || cz != lastCz) {
                    if (!level.chunkSource.hasChunk(cx, cz)) {
                        chunk = null
                        lastCx = cx
                        lastCz = cz
                        continue
                    }
                    chunk = level.getChunk(cx, cz)
                    lastCx = cx
                    lastCz = cz
                }
                val held = chunk ?: continue
                var y = maxY
                while (y >= minY) {
                    val section = held.getSection(held.getSectionIndex(y))
                    // All-air sections hold nothing to find; AtmosphereMath picks the next y to
                    // test.
                    if (section.hasOnlyAir()) {
                        y = AtmosphereMath.heatEmptySectionNextY(y)
                        continue
                    }
                    count = consider(
                        level, wx, y, wz, eye, look, cursor, hx, hy, hz, hr, hs, rank,
                        fx, fy, fz, fk, frank, fireN, count,
                    )
                    y--
                }
            }
        }
        return count
    }

    /**
     * Scans every loaded chunk in a square of (2 * chunks + 1)^2 chunks, for example 49 when
     * chunks is 3. It runs over the full world height, top down, one section at a time.
     */
    private fun scanFireVolume(
        level: ClientLevel,
        origin: BlockPos,
        eye: Vec3,
        look: Vec3,
        cursor: BlockPos.MutableBlockPos,
        fx: FloatArray, fy: FloatArray, fz: FloatArray, fk: FloatArray, frank: FloatArray, fireN: IntArray,
        chunks: Int,
    ) {
        val originCx = origin.x shr 4
        val originCz = origin.z shr 4
        val worldMin = level.minY
        val worldMax = worldMin + level.height - 1
        // Scratch buffers reused across all blocks to avoid allocation per block.
        val loc = FloatArray(3)
        val faces = IntArray(5)
        for (dcx in -chunks..chunks) {
            for (dcz in -chunks..chunks) {
                val cx = originCx + dcx
                val cz = originCz + dcz
                if (!level.chunkSource.hasChunk(cx, cz)) continue
                val chunk = level.getChunk(cx, cz)
                val minX = cx shl 4
                val minZ = cz shl 4
                var y = worldMax
                while (y >= worldMin) {
                    val section = chunk.getSection(chunk.getSectionIndex(y))
                    // Sections whose palette shows no fire-kind block are skipped.
                    if (!sectionMayHaveFire(section)) {
                        y = AtmosphereMath.heatEmptySectionNextY(y)
                        continue
                    }
                    // Floors y to its section base; the arithmetic shift also floors negatives, so
                    // y = -1 gives -16. The loop then covers the rest of that section.
                    val yLo = ((y shr 4) shl 4).coerceAtLeast(worldMin)
                    for (ly in y downTo yLo) {
                        for (lx in 0 until 16) {
                            for (lz in 0 until 16) {
                                collectFire(level, minX + lx, ly, minZ + lz, eye, look, cursor, loc, faces, fx, fy, fz, fk, frank, fireN)
                            }
                        }
                    }
                    // Moves to the top block of the section below.
                    y = yLo - 1
                }
            }
        }
    }

    /**
     * maybeHas tests the section palette, which can report a block that no longer appears, so
     * collectFire still checks each block.
     */
    private fun sectionMayHaveFire(section: LevelChunkSection): Boolean {
        if (section.hasOnlyAir()) return false
        return section.maybeHas { state -> FireMath.kindOfPath(RegistryPathCache.blockPath(state.block)) != 0 }
    }

    /**
     * Turns one block into zero or more flame points. Each point is the block corner plus a local
     * offset from FireMath, scored against the eye and look direction, then inserted through
     * insertFire.
     */
    private fun collectFire(
        level: ClientLevel,
        x: Int,
        y: Int,
        z: Int,
        eye: Vec3,
        look: Vec3,
        cursor: BlockPos.MutableBlockPos,
        loc: FloatArray,
        faces: IntArray,
        fx: FloatArray,
        fy: FloatArray,
        fz: FloatArray,
        fk: FloatArray,
        frank: FloatArray,
        fireN: IntArray,
    ) {
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        if (state.isAir) return
        val path = RegistryPathCache.blockPath(state.block)
        val kind = FireMath.kindOfPath(path)
        if (kind == 0) return
        // Blocks without a LIT property count as lit.
        val lit = !state.hasProperty(BlockStateProperties.LIT) || state.getValue(BlockStateProperties.LIT)
        if (!lit) return
        // FACING takes priority over HORIZONTAL_FACING; blocks with neither use facing index 0.
        val facing = when {
            state.hasProperty(BlockStateProperties.FACING) ->
                FireMath.facingIndex(state.getValue(BlockStateProperties.FACING).name)
            state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ->
                FireMath.facingIndex(state.getValue(BlockStateProperties.HORIZONTAL_FACING).name)
            else -> 0
        }
        val candles = if (state.hasProperty(BlockStateProperties.CANDLES)) {
            state.getValue(BlockStateProperties.CANDLES)
        } else {
            1
        }
        val strength = 0.55f
        // For kinds where hideEntireBlock is true, the flame count comes from the block's north,
        // east, south, west and up properties through fireAttaches, instead of from flameCount.
        if (FireMath.hideEntireBlock(kind)) {
            val nFaces = FireMath.fireAttaches(
                boolFace(state, BlockStateProperties.NORTH),
                boolFace(state, BlockStateProperties.EAST),
                boolFace(state, BlockStateProperties.SOUTH),
                boolFace(state, BlockStateProperties.WEST),
                boolFace(state, BlockStateProperties.UP),
                faces,
            )
            for (i in 0 until nFaces) {
                val attach = faces[i]
                FireMath.flameLocal(kind, 0, 1, 0, attach, loc)
                val fScore = FireMath.fireScore(
                    x + loc[0] - eye.x.toFloat(), y + loc[1] - eye.y.toFloat(), z + loc[2] - eye.z.toFloat(),
                    look.x.toFloat(), look.y.toFloat(), look.z.toFloat(), strength, kind,
                )
                fireN[0] = FireMath.insertFire(
                    fx, fy, fz, fk, frank, fireN[0],
                    x + loc[0], y + loc[1], z + loc[2],
                    FireMath.packSlot(kind, attach), fScore,
                )
            }
        } else {
            val flames = FireMath.flameCount(kind, candles)
            for (i in 0 until flames) {
                FireMath.flameLocal(kind, i, candles, facing, loc)
                val fScore = FireMath.fireScore(
                    x + loc[0] - eye.x.toFloat(), y + loc[1] - eye.y.toFloat(), z + loc[2] - eye.z.toFloat(),
                    look.x.toFloat(), look.y.toFloat(), look.z.toFloat(), strength, kind,
                )
                fireN[0] = FireMath.insertFire(
                    fx, fy, fz, fk, frank, fireN[0],
                    x + loc[0], y + loc[1], z + loc[2],
                    FireMath.packSlot(kind, 0), fScore,
                )
            }
        }
    }

    /**
     * Reads one block and, if it gives heat, inserts it into the heat arrays, returning the new
     * count. Otherwise it returns count unchanged.
     */
    private fun consider(
        level: ClientLevel,
        x: Int, y: Int, z: Int,
        eye: Vec3, look: Vec3,
        cursor: BlockPos.MutableBlockPos,
        hx: FloatArray, hy: FloatArray, hz: FloatArray, hr: FloatArray, hs: FloatArray, rank: FloatArray,
        fx: FloatArray, fy: FloatArray, fz: FloatArray, fk: FloatArray, frank: FloatArray, fireN: IntArray,
        count: Int,
    ): Int {
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        if (state.isAir) return count
        val lava = state.`is`(Blocks.LAVA) || level.getFluidState(cursor).`is`(FluidTags.LAVA)
        val path = RegistryPathCache.blockPath(state.block)
        val kind = FireMath.kindOfPath(path)
        // The lava and fire-kind checks keep blocks in play even when heatCandidate rejects them.
        if (!AtmosphereMath.heatCandidate(false, state.lightEmission, lava, path) && !lava && kind == 0) {
            return count
        }
        val lit = !state.hasProperty(BlockStateProperties.LIT) || state.getValue(BlockStateProperties.LIT)
        val source = heatOf(level, state, cursor)
        // Blocks without a heat source are dropped here unless they are a lit fire kind; those
        // return at the src check below.
        if (source == null && (kind == 0 || !lit)) {
            return count
        }

        // Heat is placed at the block centre, for example block x 10 gives 10.5.
        val px = x + 0.5f
        val py = y + 0.5f
        val pz = z + 0.5f
        val score = AtmosphereMath.heatViewScore(
            px - eye.x.toFloat(),
            py - eye.y.toFloat(),
            pz - eye.z.toFloat(),
            look.x.toFloat(),
            look.y.toFloat(),
            look.z.toFloat(),
            source?.strength ?: 0.55f,
        )
        val src = source ?: return count
        return AtmosphereMath.insertHeat(
            hx, hy, hz, hr, hs, count,
            px, py, pz, src.radius, src.strength, score, rank, 4,
        )
    }

    /**
     * Lava is matched by its fluid state as well as the block, so any block holding lava fluid
     * uses the lava heat source.
     */
    private fun heatOf(level: ClientLevel, state: BlockState, cursor: BlockPos.MutableBlockPos): AtmosphereMath.HeatSource? {
        if (level.getFluidState(cursor).`is`(FluidTags.LAVA) || state.`is`(Blocks.LAVA)) {
            return AtmosphereMath.heatOfPath("lava")
        }
        val path = RegistryPathCache.blockPath(state.block)
        // Paths are matched by substring, so any block id containing these words is covered.
        if (path.contains("campfire") || path.contains("candle") || path.contains("torch")) {
            // Unlit campfires, candles and torches give no heat.
            if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) {
                return null
            }
        }
        return AtmosphereMath.heatOfPath(path)
    }

    /**
     * Reads a side flag; a block without that property counts as not attached on that side.
     */
    private fun boolFace(
        state: BlockState,
        prop: BooleanProperty,
    ): Boolean = state.hasProperty(prop) && state.getValue(prop)
}
