package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Light from live sway lanterns. The sway pose lives in render transforms, so the baked chunk
 * light does not move with it. This object collects the swayed emitter positions each frame and
 * feeds them into Minecraft's own light lookup ([extra], [brightness]) and block-state spoofing
 * ([spoofState]).
 */
object SwayLights {

    /** Immutable emitter table, published by [publish]. The light lookups read these arrays
     *  directly, so the hot path allocates nothing. Empty snapshot = the early-out. */
    private class Snapshot(
        val fx: FloatArray, val fy: FloatArray, val fz: FloatArray,
        val vx: IntArray, val vy: IntArray, val vz: IntArray,
        val ox: IntArray, val oy: IntArray, val oz: IntArray,
        val em: IntArray,
        val states: Array<BlockState?>,
        /** Spatial buckets (16-block cells) → emitter indices: lookups scan 27 cells, not all. */
        val buckets: Map<Long, IntArray>,
        val minX: Int, val minY: Int, val minZ: Int,
        val maxX: Int, val maxY: Int, val maxZ: Int,
    )

    /**
     * The bounds are inverted, with every minimum at Int.MAX_VALUE and every maximum at
     * Int.MIN_VALUE. Any coordinate therefore fails the box test in extra and brightness, even
     * before the emitter count is checked.
     */
    private val emptySnap = Snapshot(
        FloatArray(0), FloatArray(0), FloatArray(0),
        IntArray(0), IntArray(0), IntArray(0),
        IntArray(0), IntArray(0), IntArray(0), IntArray(0), emptyArray(),
        emptyMap(), Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE,
        Int.MIN_VALUE, Int.MIN_VALUE, Int.MIN_VALUE,
    )

    /** True while block-state spoofing is active on the current thread (see [spoofState]). */
    private val spoof: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    /** Thread-local raw-emission read: true only inside [rawEmission]. */
    private val rawRead: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    /**
     * The whole snapshot is swapped in one volatile write. Readers copy it into a local once, so
     * all arrays they read come from the same frame.
     */
    @Volatile private var snap: Snapshot = emptySnap
    /**
     * The vanilla-light gate. It is false with no emitters, with dynamic light off, or when every
     * emitter still sits in its origin cell.
     */
    @JvmField @Volatile var live = false
    /** Set together with [spoof] by [beginSpoof]/[endSpoof]; lets [spoofState] bail out before the
     *  thread-local read. */
    @JvmField @Volatile var spoofingLive = false

    /** The frame's pending emitters, filled via [add] and turned into an immutable [Snapshot] by
     *  [publish]. Stride 8: x,y,z,originX,originY,originZ,light,state. */
    private val pending = ArrayList<Any?>(96)

    /** Reused list of drawn assemblies for [capture]. */
    private val captureDrawn = ArrayList<SwayAssembly>(32)

    /** Emitter positions at the most recent relight dispatch. */
    private var lastRemeshFx = FloatArray(0)
    private var lastRemeshFy = FloatArray(0)
    private var lastRemeshFz = FloatArray(0)
    /** Ticks before another relight may be queued. */
    private var remeshCooldown = 0

    /** Stamp of the last published frame (visual cells, origins, emission). An unchanged stamp
     *  skips rebuilding the [Snapshot]. */
    private var stampN = 0
    private var stampQx = IntArray(0)
    private var stampQy = IntArray(0)
    private var stampQz = IntArray(0)
    private var stampOx = IntArray(0)
    private var stampOy = IntArray(0)
    private var stampOz = IntArray(0)
    private var stampEm = IntArray(0)
    /** Scratch for the current frame's stamp. [ensureWork] grows these and keeps that capacity,
     *  so a steady frame allocates nothing here. */
    private var workQx = IntArray(0)
    private var workQy = IntArray(0)
    private var workQz = IntArray(0)
    private var workOx = IntArray(0)
    private var workOy = IntArray(0)
    private var workOz = IntArray(0)
    private var workEm = IntArray(0)

    /** Visual cell → state of the brightest emitter drawn there. */
    private var visualBlocks: Map<Long, BlockState> = emptyMap()
    /** Origin cells of emitters whose visual position left them; spoofed to air. */
    private var originAir: Set<Long> = emptySet()

    fun needsSpoof(): Boolean = originAir.isNotEmpty() || visualBlocks.isNotEmpty()

    /** True while spoofing is active on the calling thread. */
    @JvmStatic
    fun spoofing(): Boolean = spoof.get()

    /** True only inside [rawEmission]. */
    @JvmStatic
    fun readingRawEmission(): Boolean = rawRead.get()

    /** [state]'s light emission, read with the raw-emission flag set for the duration of the call. */
    fun rawEmission(state: BlockState): Int {
        rawRead.set(true)
        try {
            return state.lightEmission
        } finally {
            // The flag is cleared in finally, so an exception from lightEmission cannot leave it
            // set. It is reset to false rather than to any earlier value.
            rawRead.set(false)
        }
    }

    fun emitterCount(): Int = snap.em.size
    /**
     * Each accessor reads snap again. A publish between emitterCount and this call can shrink the
     * arrays, so out-of-range indices return 0 or null instead of throwing.
     */
    fun emitterX(i: Int): Int = snap.vx.getOrElse(i) { 0 }
    fun emitterY(i: Int): Int = snap.vy.getOrElse(i) { 0 }
    fun emitterZ(i: Int): Int = snap.vz.getOrElse(i) { 0 }
    fun emitterState(i: Int): BlockState? = snap.states.getOrNull(i)

    /** Enables spoofing on the calling thread and raises [spoofingLive]. */
    fun beginSpoof() {
        spoof.set(true)
        spoofingLive = true
    }

    fun endSpoof() {
        spoof.set(false)
        spoofingLive = false
    }

    /** Clears the pending emitters for a new frame. */
    fun beginFrame() {
        pending.clear()
    }

    /** One light dot at [visualX]/[visualY]/[visualZ] (render space), belonging to the carried
     *  block at [originX]/[originY]/[originZ]; [light] is clamped to 1–15. [state] names the
     *  emitter's block state when known. */
    fun add(
        visualX: Double,
        visualY: Double,
        visualZ: Double,
        originX: Int,
        originY: Int,
        originZ: Int,
        light: Int,
        state: BlockState? = null,
    ) {
        // Dark emitters are dropped here, so they never take a stride slot in pending.
        if (light <= 0) return
        pending.add(visualX); pending.add(visualY); pending.add(visualZ)
        pending.add(originX); pending.add(originY); pending.add(originZ)
        // For example, 20 becomes 15. Values of 0 or below were already rejected above.
        pending.add(light.coerceIn(1, 15))
        pending.add(state)
    }

    /** Turn [pending] into an immutable [Snapshot] and rebuild the spoofing lookups. An empty
     *  frame over an empty snapshot does nothing. */
    fun publish() {
        val n = pending.size / 8
        if (n == 0) {
            live = false
            // The stamp count is reset, so the next non-empty frame is compared against zero
            // entries.
            stampN = 0
            // The snapshot and lookups are already empty, so there is nothing to clear.
            if (snap.em.isEmpty()) return
            snap = emptySnap
            // With empty arrays, rebuildLookups clears visualBlocks and originAir and drops live.
            rebuildLookups(snap.vx, snap.vy, snap.vz, snap.ox, snap.oy, snap.oz, snap.em, snap.states)
            return
        }
        ensureWork(n)
        var i = 0
        for (p in pending.indices step 8) {
            // These casts depend on the exact stride order written by add.
            val x = pending[p] as Double; val y = pending[p + 1] as Double; val z = pending[p + 2] as Double
            workQx[i] = SwayLightMath.visualCell(x.toFloat())
            workQy[i] = SwayLightMath.visualCell(y.toFloat())
            workQz[i] = SwayLightMath.visualCell(z.toFloat())
            workOx[i] = pending[p + 3] as Int; workOy[i] = pending[p + 4] as Int; workOz[i] = pending[p + 5] as Int
            workEm[i] = pending[p + 6] as Int; i++
        }
        // While the stamp matches, the snapshot keeps the float positions from the frame it was
        // built in. This frame's finer positions are discarded.
        if (SwayLightMath.sameVisualStamp(n, workQx, workQy, workQz, workOx, workOy, workOz, workEm,
                stampN, stampQx, stampQy, stampQz, stampOx, stampOy, stampOz, stampEm)) {
            // Same stamp ⇒ keep the current snapshot; only the live gate is re-evaluated.
            live = VisualConfig.dynamicLightActive() && snapLeftOrigin()
            return
        }
        rememberStamp(n)
        // A real change: only now materialize the snapshot.
        val nfx = FloatArray(n); val nfy = FloatArray(n); val nfz = FloatArray(n)
        val nvx = IntArray(n); val nvy = IntArray(n); val nvz = IntArray(n)
        val nox = IntArray(n); val noy = IntArray(n); val noz = IntArray(n)
        val ne = IntArray(n); val ns = arrayOfNulls<BlockState>(n)
        i = 0
        for (p in pending.indices step 8) {
            val x = pending[p] as Double; val y = pending[p + 1] as Double; val z = pending[p + 2] as Double
            nfx[i] = x.toFloat(); nfy[i] = y.toFloat(); nfz[i] = z.toFloat()
            // floor rather than toInt so negative coordinates land in the right block. For
            // example, -0.5 floors to -1, while toInt gives 0.
            nvx[i] = Math.floor(x).toInt(); nvy[i] = Math.floor(y).toInt(); nvz[i] = Math.floor(z).toInt()
            nox[i] = pending[p + 3] as Int; noy[i] = pending[p + 4] as Int; noz[i] = pending[p + 5] as Int
            ne[i] = pending[p + 6] as Int; ns[i] = pending[p + 7] as BlockState?; i++
        }
        var minX = Int.MAX_VALUE; var minY = Int.MAX_VALUE; var minZ = Int.MAX_VALUE
        var maxX = Int.MIN_VALUE; var maxY = Int.MIN_VALUE; var maxZ = Int.MIN_VALUE
        val buckets = HashMap<Long, ArrayList<Int>>(n.coerceAtLeast(1) * 2)
        for (j in 0 until n) {
            // Buckets are keyed by visual cell only. An arithmetic shift floors, so -1 shr 4 is -1
            // and 15 shr 4 is 0.
            buckets.getOrPut(BlockPos.asLong(nvx[j] shr 4, nvy[j] shr 4, nvz[j] shr 4)) { ArrayList(4) }.add(j)
            // Bounds cover a fixed 15-block reach around both the visual and the origin position.
            val reach = 15
            minX = min(minX, min(nvx[j] - reach, nox[j] - reach))
            minY = min(minY, min(nvy[j] - reach, noy[j] - reach))
            minZ = min(minZ, min(nvz[j] - reach, noz[j] - reach))
            maxX = max(maxX, max(nvx[j] + reach, nox[j] + reach))
            maxY = max(maxY, max(nvy[j] + reach, noy[j] + reach))
            maxZ = max(maxZ, max(nvz[j] + reach, noz[j] + reach))
        }
        // The lists become IntArrays so the lookup loop iterates primitives without boxed
        // Integers.
        val packed = HashMap<Long, IntArray>(buckets.size * 2)
        for ((k, list) in buckets) packed[k] = list.toIntArray()
        snap = Snapshot(nfx, nfy, nfz, nvx, nvy, nvz, nox, noy, noz, ne, ns, packed,
            minX, minY, minZ, maxX, maxY, maxZ)
        // The vanilla-light gate: some emitter left its block and dynamic light is enabled.
        live = VisualConfig.dynamicLightActive() && snapLeftOrigin()
        rebuildLookups(nvx, nvy, nvz, nox, noy, noz, ne, ns)
    }

    /** True while any emitter in the current [Snapshot] sits outside its origin cell. */
    private fun snapLeftOrigin(): Boolean {
        val s = snap
        val n = s.em.size
        // This compares integer block cells, so motion inside the origin block does not count as
        // leaving it.
        for (j in 0 until n) if (s.ox[j] != s.vx[j] || s.oy[j] != s.vy[j] || s.oz[j] != s.vz[j]) return true
        return false
    }

    /** Grows the work arrays to hold at least [n] entries. */
    private fun ensureWork(n: Int) {
        // These arrays only ever grow. Entries past n are stale, but only the first n are read.
        if (workQx.size >= n) return
        workQx = IntArray(n); workQy = IntArray(n); workQz = IntArray(n)
        workOx = IntArray(n); workOy = IntArray(n); workOz = IntArray(n); workEm = IntArray(n)
    }

    /** Commit the first [n] entries of the work arrays as the new stamp. Grows when needed;
     *  otherwise copies in place. */
    private fun rememberStamp(n: Int) {
        if (stampQx.size < n) {
            stampQx = IntArray(n); stampQy = IntArray(n); stampQz = IntArray(n)
            stampOx = IntArray(n); stampOy = IntArray(n); stampOz = IntArray(n); stampEm = IntArray(n)
        }
        System.arraycopy(workQx, 0, stampQx, 0, n); System.arraycopy(workQy, 0, stampQy, 0, n)
        System.arraycopy(workQz, 0, stampQz, 0, n)
        System.arraycopy(workOx, 0, stampOx, 0, n); System.arraycopy(workOy, 0, stampOy, 0, n)
        System.arraycopy(workOz, 0, stampOz, 0, n); System.arraycopy(workEm, 0, stampEm, 0, n)
        stampN = n
    }

    /** Rebuild [visualBlocks] and [originAir] from the published arrays. */
    private fun rebuildLookups(
        vx: IntArray, vy: IntArray, vz: IntArray,
        ox: IntArray, oy: IntArray, oz: IntArray,
        em: IntArray, states: Array<BlockState?>,
    ) {
        if (em.isEmpty()) { visualBlocks = emptyMap(); originAir = emptySet(); live = false; return }
        val vis = HashMap<Long, BlockState>(em.size * 2)
        val air = HashSet<Long>(em.size * 2)
        val visEm = HashMap<Long, Int>(em.size * 2)
        for (i in em.indices) {
            // The origin turns to air even when the emitter's state is unknown.
            if (ox[i] != vx[i] || oy[i] != vy[i] || oz[i] != vz[i]) air.add(BlockPos.asLong(ox[i], oy[i], oz[i]))
            // An emitter without a state still vacates its origin but paints no visual block.
            val st = states[i] ?: continue
            val k = BlockPos.asLong(vx[i], vy[i], vz[i])
            // The default of -1 lets any emission of 1 or more claim an empty cell. On equal
            // emission the earlier emitter keeps the cell.
            val prev = visEm[k] ?: -1
            if (em[i] > prev) { visEm[k] = em[i]; vis[k] = st }
        }
        visualBlocks = vis
        originAir = air
    }

    /**
     * Marks the light cells touched by swaying emitters dirty when they move to another cell, so
     * the baked light is rebuilt. Skipped while the player moves, and rate-limited by
     * [remeshCooldown].
     */
    fun tickRemesh(level: ClientLevel) {
        // No relighting happens while the photon voxel path is active.
        if (!VisualConfig.dynamicLightActive() || SwayPhotonVoxels.lpvActive()) return
        // Each call while cooling down only counts down. A dispatch sets 8 calls of cooldown.
        if (remeshCooldown > 0) { remeshCooldown--; return }
        val s = snap
        val mc = Minecraft.getInstance()
        mc.player?.let {
            val v = it.deltaMovement
            // Only horizontal speed counts, so falling or jumping alone does not suppress
            // relighting.
            if (SwayLodMath.playerMoving(sqrt(v.x * v.x + v.z * v.z).toFloat())) return
        }
        // This must be read before movedCell and the copies below change lastRemeshFx.
        val first = lastRemeshFx.isEmpty()
        if (!SwayLightMath.movedCell(s.fx, s.fy, s.fz, lastRemeshFx, lastRemeshFy, lastRemeshFz)) return
        // On the first pass only record positions; relight only if an emitter already left its origin.
        if (first) {
            var leftOrigin = false
            for (j in s.fx.indices) {
                if (s.vx[j] != s.ox[j] || s.vy[j] != s.oy[j] || s.vz[j] != s.oz[j]) { leftOrigin = true; break }
            }
            lastRemeshFx = s.fx.copyOf(); lastRemeshFy = s.fy.copyOf(); lastRemeshFz = s.fz.copyOf()
            if (!leftOrigin) return
        }
        // Dirty every cell involved: previous position, current visual position and origin.
        val cells = HashSet<Long>()
        // The previous positions are dirtied so the light left behind there is rebuilt.
        for (j in lastRemeshFx.indices) {
            cells.add(BlockPos.asLong(
                Math.floor(lastRemeshFx[j].toDouble()).toInt(),
                Math.floor(lastRemeshFy[j].toDouble()).toInt(),
                Math.floor(lastRemeshFz[j].toDouble()).toInt()))
        }
        for (j in s.fx.indices) {
            cells.add(BlockPos.asLong(s.vx[j], s.vy[j], s.vz[j]))
            cells.add(BlockPos.asLong(s.ox[j], s.oy[j], s.oz[j]))
        }
        lastRemeshFx = s.fx.copyOf(); lastRemeshFy = s.fy.copyOf(); lastRemeshFz = s.fz.copyOf()
        remeshCooldown = 8
        HangingLanternIndex.dirtyLightCells(level, cells)
    }

    /**
     * Collects one frame's emitters from the drawn near-LOD lanterns and payloads, using their
     * interpolated simulated positions, then publishes them.
     */
    fun capture(level: ClientLevel, partial: Float) {
        beginFrame()
        // Publishing the empty frame clears the sway lights and spoofing when either option is
        // off.
        if (!VisualConfig.hangingSway() || !VisualConfig.dynamicLight()) { publish(); return }
        HangingLanternIndex.fillDrawn(captureDrawn)
        for (assembly in captureDrawn) {
            if (assembly.kind != SwayKind.LANTERN && assembly.kind != SwayKind.PAYLOAD) continue
            if (HangingLanternIndex.lodOf(assembly.lantern) != SwayLod.NEAR) continue
            val sim = SwaySimulation.sim(assembly.lantern) ?: continue
            // Simulation node i + 1 pairs with ordered[i]. If the sizes disagree, the chain is
            // skipped rather than mixing nodes with the wrong blocks.
            if (sim.size != assembly.ordered.size + 1) continue
            for (i in assembly.ordered.indices) {
                val part = assembly.ordered[i]
                val state = level.getBlockState(part)
                // This read goes through rawEmission, so code checking readingRawEmission can tell
                // it apart from other emission reads.
                val light = rawEmission(state)
                if (light <= 0) continue
                val bx = ChainPhysics.interpolate(sim.px[i + 1], sim.x[i + 1], partial)
                val by = ChainPhysics.interpolate(sim.py[i + 1], sim.y[i + 1], partial)
                val bz = ChainPhysics.interpolate(sim.pz[i + 1], sim.z[i + 1], partial)
                // The light dot sits 0.35 blocks above the interpolated node. The origin stays the
                // block's own position.
                add(bx.toDouble(), (by + 0.35f).toDouble(), bz.toDouble(), part.x, part.y, part.z, light, state)
            }
        }
        publish()
    }

    /**
     * Runs [capture] for the client's current level and partial tick, with spoofing disabled on
     * this thread for the duration.
     */
    fun captureFromClient() {
        val mc = Minecraft.getInstance() ?: return
        val level = mc.level ?: return
        val partial = mc.deltaTracker.getGameTimeDeltaPartialTick(false)
        // Capture must read real block states, not spoofed ones.
        val wasSpoofing = spoof.get()
        spoof.set(false)
        try {
            capture(level, partial)
        } finally {
            // The previous value is restored rather than false, so a capture inside an active
            // spoof leaves it active.
            spoof.set(wasSpoofing)
        }
    }

    /** Extra sway light (0–15) at one position: the brightest single emitter, not their sum. */
    @JvmStatic
    fun extra(x: Int, y: Int, z: Int): Int {
        if (!live) return 0
        val s = snap
        val n = s.em.size
        // The snapshot's bounding box rejects most positions before any bucket lookup.
        if (n == 0 || x < s.minX || x > s.maxX || y < s.minY || y > s.maxY || z < s.minZ || z > s.maxZ) return 0
        var best = 0
        visitEmitters(s, x, y, z) { idx ->
            val v = SwayLightMath.extraOne(x, y, z, s.fx[idx], s.fy[idx], s.fz[idx], s.em[idx])
            if (v > best) best = v
        }
        return best
    }

    /** Block brightness at one position: [vanilla] dimmed by emitters that left their origin,
     *  then the brighter of that and the best sway light. */
    @JvmStatic
    fun brightness(x: Int, y: Int, z: Int, vanilla: Int): Int {
        if (!live) return vanilla
        val s = snap
        val n = s.em.size
        if (n == 0 || x < s.minX || x > s.maxX || y < s.minY || y > s.maxY || z < s.minZ || z > s.maxZ) return vanilla
        var v = vanilla
        var extra = 0
        visitEmitters(s, x, y, z) { idx ->
            // Only an emitter that left its origin removes its light from the origin.
            if (s.ox[idx] != s.vx[idx] || s.oy[idx] != s.vy[idx] || s.oz[idx] != s.vz[idx]) {
                val dim = SwayLightMath.dimOne(x, y, z, s.ox[idx], s.oy[idx], s.oz[idx], s.em[idx])
                // v may go below zero here. It is clamped before the return.
                if (dim > 0) v -= dim
            }
            val add = SwayLightMath.extraOne(x, y, z, s.fx[idx], s.fy[idx], s.fz[idx], s.em[idx])
            if (add > extra) extra = add
        }
        // For example, vanilla 14 minus a dim of 10 gives 4. A sway light of 9 then wins, giving
        // 9.
        return Math.max(v.coerceAtLeast(0), extra)
    }

    /** Walks the 3×3×3 spatial buckets around the lookup cell — the hot path touches only nearby
     *  emitters instead of all of them. Lambdas never escape, so the calls inline and allocate
     *  nothing. */
    private inline fun visitEmitters(s: Snapshot, x: Int, y: Int, z: Int, visit: (Int) -> Unit) {
        val buckets = s.buckets
        if (buckets.isEmpty()) return
        // Any position within 15 blocks on each axis lies in the same or an adjacent 16-block
        // bucket. A 3×3×3 scan therefore reaches every emitter within that range of the visual
        // position.
        val sx = x shr 4; val sy = y shr 4; val sz = z shr 4
        for (dx in -1..1) {
            for (dy in -1..1) {
                for (dz in -1..1) {
                    val idxs = buckets[BlockPos.asLong(sx + dx, sy + dy, sz + dz)] ?: continue
                    for (idx in idxs) visit(idx)
                }
            }
        }
    }

    /** Coordinate overload of [spoofState] (no BlockPos needed). */
    @JvmStatic
    fun spoofState(x: Int, y: Int, z: Int, original: BlockState): BlockState? {
        // The volatile check comes first because it is cheaper than the ThreadLocal read below.
        if (!spoofingLive) return null
        // Nothing is spoofed while SwayDraw is active.
        if (!spoofing() || SwayDraw.active() || (originAir.isEmpty() && visualBlocks.isEmpty()))
            return null
        // Dynamic light disabled ⇒ no spoofing.
        if (!VisualConfig.dynamicLightActive()) return null
        val packed = BlockPos.asLong(x, y, z)
        // An origin cell an emitter has left reads as air; an air cell at an emitter's visual
        // position reads as that emitter's state.
        if (originAir.contains(packed)) {
            return Blocks.AIR.defaultBlockState()
        }
        // Only air is replaced. A solid block at the visual position keeps its own state.
        return if (original.isAir) visualBlocks[packed] else null
    }

    @JvmStatic
    fun spoofState(pos: BlockPos, original: BlockState): BlockState? =
        spoofState(pos.x, pos.y, pos.z, original)
}
