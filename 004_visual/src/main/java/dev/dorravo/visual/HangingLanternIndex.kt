package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import org.slf4j.LoggerFactory
import unnamed.HangingMass
import unnamed.HangingPayloadMath
import unnamed.HangingVineMath
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.floor

object HangingLanternIndex {
    @JvmStatic
    @JvmName("shouldSkipMeshPos")
    fun shouldSkipMeshPos(pos: Any): Boolean = pos is BlockPos && shouldSkipMesh(pos)

    @JvmStatic
    @JvmName("onBlockChangedClient")
    fun onBlockChangedClient(level: Any, pos: Any) {
        // Arguments of other types are ignored.
        if (level is ClientLevel && pos is BlockPos) {
            onBlockChanged(level, pos)
        }
    }

    @JvmStatic
    @JvmName("preHideIncomingClient")
    fun preHideIncomingClient(level: Any, pos: Any, incoming: Any) {
        if (level is ClientLevel && pos is BlockPos && incoming is BlockState) {
            preHideIncoming(level, pos, incoming)
        }
    }

    @JvmStatic
    fun tickMesh(level: ClientLevel) {
        if (VisualConfig.hangingSway()) {
            // At most one mesh tick runs on a worker at a time. Calls that arrive while one runs
            // only raise meshTickQueued, and the running loop repeats once for all of them.
            if (!meshTickBusy.compareAndSet(false, true)) {
                meshTickQueued.set(true)
                return
            }
            VisualWorkers.execute {
                try {
                    do {
                        meshTickQueued.set(false)
                        // If the level has changed since this tick was queued, the loop stops and
                        // does not touch the index for the old level.
                        if (Minecraft.getInstance().level != level) {
                            break
                        }
                        synchronized(indexLock) {
                            drainPendingHits(level)
                            refreshNearbyScans(level)
                            tickVisualRange(level)
                        }
                    } while (meshTickQueued.getAndSet(false))
                } finally {
                    meshTickBusy.set(false)
                    // Checks the flag again after clearing busy. A caller may have set it after
                    // the loop's last getAndSet but before busy went false. Without this re-check,
                    // that tick request would be lost.
                    if (meshTickQueued.getAndSet(false)) {
                        tickMesh(level)
                    }
                }
            }
            return
        }
        // With sway off, the reset below runs once and sets lastSwayOn to false. Later ticks
        // return here while nothing has been indexed or drawn since.
        if (!lastSwayOn && skipEmpty && assemblies.isEmpty()) {
            if (movingDraw.isEmpty()) return
        }
        synchronized(indexLock) {
            refreshMeshSkip(level)
            assemblies.clear()
            lods.clear()
            partOwner.clear()
            candidates.clear()
            movingDraw.clear()
            tesrSleep.clear()
            lastPickN = 0
            lastSwayOn = false
            resetScanCache()
        }
    }

    @JvmStatic
    fun shouldSkipMesh(pos: BlockPos): Boolean =
        shouldSkipMesh(pos.x, pos.y, pos.z)

    // Int overload; avoids allocating a BlockPos per block.
    @JvmStatic
    fun shouldSkipMesh(x: Int, y: Int, z: Int): Boolean {
        if (!VisualConfig.hangingSway()) return false
        val key = BlockPos.asLong(x, y, z)
        // Checks the live set first, because preHideIncoming adds a cell here before any snapshot
        // includes it.
        if (meshSkip.contains(key)) return true
        // Reads the volatile snapshot once, so the empty check and the lookup see the same array.
        val snap = skipSnap
        if (snap.isEmpty()) return false
        return GrassPhysicsMath.skipContains(snap, key)
    }

    @JvmStatic
    fun shouldHideForCompile(x: Int, y: Int, z: Int, state: BlockState): Boolean {
        // Air is never hidden.
        if (state.isAir) return false
        return shouldSkipMesh(x, y, z)
    }

    @JvmStatic
    fun touchMeshingChunk(originX: Int, originZ: Int) {
        val level = Minecraft.getInstance().level ?: return
        if (!VisualConfig.hangingSway()) return
        val cx = SectionPos.blockToSectionCoord(originX)
        val cz = SectionPos.blockToSectionCoord(originZ)
        if (!chunkInPhysicsRange(cx, cz)) return
        if (!level.chunkSource.hasChunk(cx, cz)) return
        val chunk = level.getChunk(cx, cz)
        enqueueChunk(level, chunk)
    }

    @JvmStatic
    fun all(): Collection<SwayAssembly> = assemblies.values

    @JvmStatic
    fun size(): Int = assemblies.size

    fun scanHud(): String =
        "hang q=${queuedChunks.size} done=${scannedChunks.size} pend=${pendingHits.size} asm=${assemblies.size}"

    fun playerNearPivot(x: Double, y: Double, z: Double): Boolean {
        val player = Minecraft.getInstance().player ?: return false
        val dx = x - player.x
        val dy = y - player.y
        val dz = z - player.z
        val cam = dx * dx + dy * dy + dz * dz
        return SwayLodMath.drawsMoving(VisualConfig.classifyLod(cam, SwayLod.FAR))
    }

    fun lodOf(lantern: BlockPos): SwayLod = lods[lantern] ?: SwayLod.FAR

    fun movingDraw(lantern: BlockPos): Boolean = lantern in movingDraw

    fun tesrAsleep(lantern: BlockPos): Boolean = lantern in tesrSleep

    fun tesrCoveredByChunkMesh(lantern: BlockPos): Boolean {
        if (lantern !in tesrSleep) return false
        // An asleep lantern counts as covered when it has no assembly or none of its parts is
        // hidden from the mesh.
        val assembly = assemblies[lantern] ?: return true
        for (part in assembly.parts) {
            if (BlockPos.asLong(part.x, part.y, part.z) in meshSkip) return false
        }
        return true
    }

    fun updateTesrSleep(lantern: BlockPos, asleep: Boolean) {
        val changed = if (asleep) {
            tesrSleep.add(lantern)
        } else {
            tesrSleep.remove(lantern)
        }
        // Only an actual change marks sleep dirty for flushTesrSleep.
        if (changed) tesrSleepDirty = true
    }

    fun flushTesrSleep(level: ClientLevel) {
        synchronized(indexLock) {
            tesrSleep.removeIf { it !in movingDraw }
            if (tesrSleepDirty) {
                tesrSleepDirty = false
                applySkipDiff(level)
            }
        }
    }

    fun fillDrawn(into: MutableList<SwayAssembly>) {
        into.clear()
        for (id in movingDraw) {
            val assembly = assemblies[id] ?: continue
            into.add(assembly)
        }
    }

    fun visitDrawn(
        camX: Double,
        camY: Double,
        camZ: Double,
        max: Int,
        nearOnly: Boolean,
        visit: (SwayAssembly) -> Unit,
    ) {
        // Without nearOnly, every drawn assembly is visited and max is ignored.
        if (!nearOnly) {
            for (id in movingDraw) {
                val assembly = assemblies[id] ?: continue
                visit(assembly)
            }
            return
        }
        val n = pickNearest(camX, camY, camZ, max, nearOnly, fromMovingDraw = true)
        for (i in 0 until n) {
            val assembly = pickAsm[i]
            if (assembly != null) {
                visit(assembly)
            }
        }
    }

    private fun classifyVisible() {
        val player = Minecraft.getInstance().player
        val mid = VisualConfig.lodMid()
        for (assembly in assemblies.values) {
            val id = assembly.lantern
            val prev = lods[id] ?: SwayLod.FAR
            // With no player, the distance is 0 but the LOD is forced to FAR below.
            val d = if (player == null) {
                0.0
            } else {
                val dx = assembly.pivotX - player.x
                val dy = assembly.pivotY - player.y
                val dz = assembly.pivotZ - player.z
                dx * dx + dy * dy + dz * dz
            }
            // Assemblies skipped here keep their previous LOD and candidate state.
            if (SwayLodMath.ignoreFarAssembly(
                    d,
                    prev,
                    mid,
                    HangingScanMath.viewRangeBlocks(viewChunks()),
                )
            ) {
                continue
            }
            val next = if (player == null) {
                SwayLod.FAR
            } else {
                VisualConfig.classifyLod(d, prev)
            }
            rememberLod(id, next)
        }
    }

    private fun rememberLod(id: BlockPos, lod: SwayLod) {
        // lods and candidates hold only LODs that draw moving. Everything else reads as FAR.
        if (SwayLodMath.drawsMoving(lod)) {
            lods[id] = lod
            candidates.add(id)
        } else {
            lods.remove(id)
            candidates.remove(id)
        }
    }

    private fun classifyAssembly(assembly: SwayAssembly): SwayLod {
        val player = Minecraft.getInstance().player ?: return SwayLod.FAR
        val dx = assembly.pivotX - player.x
        val dy = assembly.pivotY - player.y
        val dz = assembly.pivotZ - player.z
        val prev = lods[assembly.lantern] ?: SwayLod.FAR
        return VisualConfig.classifyLod(dx * dx + dy * dy + dz * dz, prev)
    }

    private fun pickNearest(
        originX: Double,
        originY: Double,
        originZ: Double,
        max: Int,
        nearOnly: Boolean,
        fromMovingDraw: Boolean,
    ): Int {
        // Clamped to the 256-slot scratch arrays.
        val cap = max.coerceIn(0, 256)
        if (cap == 0) return 0
        val sourceCount = if (fromMovingDraw) movingDraw.size else candidates.size
        if (sourceCount == 0) return 0
        // Clears slots left over from the last pick, so readers of pickAsm past n see null rather
        // than stale assemblies.
        pickAsm.fill(null)
        var n = 0
        val vineCap = SwayLodMath.vineDrawCap(cap)
        if (fromMovingDraw) {
            for (id in movingDraw) {
                val assembly = assemblies[id] ?: continue
                n = considerPick(
                    assembly,
                    originX,
                    originY,
                    originZ,
                    cap,
                    vineCap,
                    n,
                    nearOnly,
                    fromMovingDraw,
                )
            }
        } else {
            for (id in candidates) {
                val assembly = assemblies[id] ?: continue
                n = considerPick(
                    assembly,
                    originX,
                    originY,
                    originZ,
                    cap,
                    vineCap,
                    n,
                    nearOnly,
                    fromMovingDraw,
                )
            }
        }
        return n
    }

    private fun considerPick(
        assembly: SwayAssembly,
        originX: Double,
        originY: Double,
        originZ: Double,
        cap: Int,
        vineCap: Int,
        nIn: Int,
        nearOnly: Boolean,
        fromMovingDraw: Boolean,
    ): Int {
        var n = nIn
        val lod = lods[assembly.lantern] ?: SwayLod.FAR
        val grabbed = SwayGrab.holding(assembly.lantern)
        // A grabbed assembly skips the view and LOD filters. It gets d2 = -1, so it sorts ahead of
        // every real distance.
        if (!grabbed) {
            if (!inView(assembly.pivotX, assembly.pivotZ)) return n
            if (fromMovingDraw) {
                if (nearOnly && lod != SwayLod.NEAR) return n
            } else if (!SwayLodMath.drawsMoving(lod)) {
                return n
            }
        }
        val vine = assembly.leafy()
        // When the vine quota is full, a vine gets in only by replacing the farthest picked vine
        // that is farther than itself. Removing that vine frees one slot, so n drops before the
        // insert below.
        if (vine && !SwayLodMath.admitVine(countPickedVines(n), vineCap, grabbed)) {
            val far = farthestPickedVine(n)
            if (far < 0) return n
            val dx0 = assembly.pivotX - originX
            val dy0 = assembly.pivotY - originY
            val dz0 = assembly.pivotZ - originZ
            val d0 = if (grabbed) -1.0 else dx0 * dx0 + dy0 * dy0 + dz0 * dz0
            if (d0 >= pickD2[far]) return n
            removePicked(far, n)
            n--
        }
        val dx = assembly.pivotX - originX
        val dy = assembly.pivotY - originY
        val dz = assembly.pivotZ - originZ
        val d2 = if (grabbed) -1.0 else dx * dx + dy * dy + dz * dz
        // pickD2[0 until n) stays sorted ascending, and pickAsm is kept in step with it. While
        // there is room, the new entry is inserted in order.
        if (n < cap) {
            var i = n
            while (i > 0 && d2 < pickD2[i - 1]) {
                pickD2[i] = pickD2[i - 1]
                pickAsm[i] = pickAsm[i - 1]
                i--
            }
            pickD2[i] = d2
            pickAsm[i] = assembly
            return n + 1
        }
        // When full, the new entry must beat the current farthest. Shifting starts at n - 1, so
        // that farthest entry is overwritten. Example: cap 3, d2 [1, 4, 9], new 2 gives [1, 2, 4].
        if (d2 >= pickD2[n - 1]) return n
        var i = n - 1
        while (i > 0 && d2 < pickD2[i - 1]) {
            pickD2[i] = pickD2[i - 1]
            pickAsm[i] = pickAsm[i - 1]
            i--
        }
        pickD2[i] = d2
        pickAsm[i] = assembly
        return n
    }

    private fun countPickedVines(n: Int): Int {
        var vines = 0
        for (i in 0 until n) {
            if (pickAsm[i]?.leafy() == true) vines++
        }
        return vines
    }

    private fun farthestPickedVine(n: Int): Int {
        for (i in (n - 1) downTo 0) {
            if (pickAsm[i]?.leafy() == true) return i
        }
        return -1
    }

    /**
     * Shifts the tail left over index and nulls the freed last slot. The caller must decrement n.
     */
    private fun removePicked(index: Int, n: Int) {
        for (i in index until n - 1) {
            pickD2[i] = pickD2[i + 1]
            pickAsm[i] = pickAsm[i + 1]
        }
        pickAsm[n - 1] = null
    }

    fun inView(x: Double, z: Double): Boolean {
        // With no player, everything counts as in view.
        val player = Minecraft.getInstance().player ?: return true
        return HangingScanMath.inPhysicsRange(
            SectionPos.blockToSectionCoord(floor(x).toInt()),
            SectionPos.blockToSectionCoord(floor(z).toInt()),
            SectionPos.blockToSectionCoord(player.blockPosition().x),
            SectionPos.blockToSectionCoord(player.blockPosition().z),
            physicsRadius(),
        )
    }

    private fun refreshMovingDraw(): Boolean {
        val player = Minecraft.getInstance().player
        if (player == null || !VisualConfig.hangingSway()) {
            if (movingDraw.isEmpty()) {
                lastPickN = 0
                return false
            }
            movingDraw.clear()
            lastPickN = 0
            return true
        }
        val cap = VisualConfig.drawMax()
        val vineCap = SwayLodMath.vineDrawCap(cap)
        lastPickN = pickNearest(player.x, player.y, player.z, cap, false, fromMovingDraw = false)
        // Squared distance of the farthest fresh pick, or 0.0 when nothing was picked. Current
        // members are kept against this by keepDraw, so the drawn set does not swap entries on
        // every small move.
        val nthD2 = if (lastPickN > 0) pickD2[lastPickN - 1] else 0.0
        val next = LinkedHashSet<BlockPos>(cap + 4)
        var vines = 0
        // Current members are added first and fresh picks after. Both passes count toward one vine
        // quota, and the insertion order is what movingDraw will iterate.
        for (pos in movingDraw) {
            val assembly = assemblies[pos] ?: continue
            val lod = lods[pos] ?: classifyAssembly(assembly)
            val grabbed = SwayGrab.holding(pos)
            if (!grabbed && !SwayLodMath.drawsMoving(lod)) continue
            if (!grabbed && !inView(assembly.pivotX, assembly.pivotZ)) continue
            val dx = assembly.pivotX - player.x
            val dy = assembly.pivotY - player.y
            val dz = assembly.pivotZ - player.z
            val d2 = if (grabbed) -1.0 else dx * dx + dy * dy + dz * dz
            if (!SwayLodMath.keepDraw(d2, nthD2)) continue
            val vine = assembly.leafy()
            if (vine && !SwayLodMath.admitVine(vines, vineCap, grabbed)) continue
            if (!next.add(pos)) continue
            if (vine) vines++
        }
        for (i in 0 until lastPickN) {
            val assembly = pickAsm[i] ?: continue
            val vine = assembly.leafy()
            val grabbed = SwayGrab.holding(assembly.lantern)
            if (vine && !SwayLodMath.admitVine(vines, vineCap, grabbed)) continue
            if (!next.add(assembly.lantern)) continue
            if (vine) vines++
        }
        trimMovingDraw(next, player.x, player.y, player.z, cap)
        // Reports no change only when the set is the same and the cap is unchanged. A changed
        // drawMax always counts as a change, even when the set is the same.
        if (next.size == movingDraw.size && lastDrawMax == cap && movingDraw.containsAll(next)) {
            return false
        }
        lastDrawMax = cap
        movingDraw.clear()
        movingDraw.addAll(next)
        return true
    }

    private fun trimMovingDraw(
        next: LinkedHashSet<BlockPos>,
        originX: Double,
        originY: Double,
        originZ: Double,
        cap: Int,
    ) {
        if (next.size <= cap) return
        val ranked = ArrayList<Pair<Double, BlockPos>>(next.size)
        for (pos in next) {
            val assembly = assemblies[pos] ?: continue
            val grabbed = SwayGrab.holding(pos)
            val dx = assembly.pivotX - originX
            val dy = assembly.pivotY - originY
            val dz = assembly.pivotZ - originZ
            val d2 = if (grabbed) -1.0 else dx * dx + dy * dy + dz * dz
            ranked.add(d2 to pos)
        }
        // Drops the farthest entries first. Grabbed entries (d2 < 0) are never dropped, so the
        // result can exceed cap when more than cap are grabbed.
        ranked.sortByDescending { it.first }
        var extra = next.size - cap
        for (pair in ranked) {
            val d2 = pair.first
            if (extra <= 0) break
            if (d2 < 0.0) continue
            if (next.remove(pair.second)) extra--
        }
    }

    private fun tickVisualRange(level: ClientLevel) {
        val player = Minecraft.getInstance().player
        val pos = player?.blockPosition()
        val bx = pos?.x ?: Int.MIN_VALUE
        val by = pos?.y ?: Int.MIN_VALUE
        val bz = pos?.z ?: Int.MIN_VALUE
        val movedBlock = bx != lastRangeX || by != lastRangeY || bz != lastRangeZ
        // Reclassifies at most every 2 game ticks while the player stays in the same block. A
        // block move or a cleared tick sentinel forces a run.
        if (!movedBlock && lastRangeTick != Long.MIN_VALUE &&
            level.gameTime - lastRangeTick < 2L
        ) {
            return
        }
        lastRangeX = bx
        lastRangeY = by
        lastRangeZ = bz
        lastRangeTick = level.gameTime
        classifyVisible()
        val swayOn = VisualConfig.hangingSway()
        val drawChanged = refreshMovingDraw()
        // Mesh skips are recomputed only when the drawn set changed or sway was toggled.
        if (!drawChanged && swayOn == lastSwayOn) return
        lastSwayOn = swayOn
        applySkipDiff(level)
    }

    @JvmStatic
    fun resyncMesh(level: ClientLevel) {
        synchronized(indexLock) {
            refreshMeshSkip(level, true)
            for (assembly in assemblies.values) {
                for (part in assembly.parts) {
                    dirtySection(level, part)
                }
            }
        }
    }

    @JvmStatic
    fun rebuild(level: ClientLevel, center: BlockPos, radiusChunks: Int) {
        // Parts are collected before clear empties assemblies, so their sections still get
        // remeshed.
        val oldParts = assemblies.values.flatMap { it.parts }
        clear()
        enqueueRadius(level, center, radiusChunks)
        for (part in oldParts) {
            dirtySection(level, part)
        }
    }

    @JvmStatic
    fun scanAround(level: ClientLevel, center: BlockPos, radiusChunks: Int) =
        enqueueRadius(level, center, radiusChunks)

    @JvmStatic
    fun clear() {
        synchronized(indexLock) {
            assemblies.clear()
            lods.clear()
            meshSkip.clear()
            movingDraw.clear()
            tesrSleep.clear()
            tesrSleepDirty = false
            candidates.clear()
            partOwner.clear()
            skipSnap = LongArray(0)
            skipEmpty = true
            remeshTicks.clear()
            pendingSkipSections.clear()
            pendingSkipSet.clear()
            urgentSkip.clear()
            lastPickN = 0
            lastDrawMax = -1
            // These values make the next tick treat sway and the drawn set as changed. They also
            // make range and scan throttling run on the next call.
            lastSwayOn = true
            lastRangeX = Int.MIN_VALUE
            lastRangeY = Int.MIN_VALUE
            lastRangeZ = Int.MIN_VALUE
            lastRangeTick = Long.MIN_VALUE
            resetScanCache()
        }
        // Cleared after the lock is released.
        SwaySimulation.clear()
        HangingQuadBake.clear()
    }

    private val log = LoggerFactory.getLogger("DorraVoVisual")
    /**
     * Upper bound on chain cells walked from one start.
     */
    private const val MAX_CHAIN = 32
    /**
     * Upper bound on vine cells walked from one start.
     */
    private const val MAX_VINE = 64
    private const val REMESH_TICKS = 0

    private val scannedChunks = ConcurrentHashMap.newKeySet<Long>()
    private val queuedChunks = ConcurrentHashMap.newKeySet<Long>()
    private val pendingHits = ConcurrentLinkedQueue<ChunkHits>()
    private val chunkStamp = ConcurrentHashMap<Long, Int>()

    @Volatile
    private var scanEpoch = 0
    private var nearbyScanTick = Long.MIN_VALUE

    private val assemblies = ConcurrentHashMap<BlockPos, SwayAssembly>()
    private val lods = ConcurrentHashMap<BlockPos, SwayLod>()
    private val meshSkip = ConcurrentHashMap.newKeySet<Long>()
    private val movingDraw = ConcurrentHashMap.newKeySet<BlockPos>()
    private val tesrSleep = ConcurrentHashMap.newKeySet<BlockPos>()
    private var tesrSleepDirty = false
    private val candidates = ConcurrentHashMap.newKeySet<BlockPos>()
    private val partOwner = ConcurrentHashMap<Long, BlockPos>()

    // Flat SoA scratch for nearest-lantern picking; 256 cap.
    private val pickD2 = DoubleArray(256)
    private val pickAsm = arrayOfNulls<SwayAssembly>(256)

    // Reusable diff scratch for applySkipDiff.
    private val nextSkip = HashSet<Long>(64)
    private val remeshTicks = ConcurrentHashMap<Long, Int>()
    private val pendingSkipSections = ConcurrentLinkedQueue<Long>()
    private val pendingSkipSet = ConcurrentHashMap.newKeySet<Long>()
    private val urgentSkip = ConcurrentHashMap.newKeySet<Long>()
    private val indexLock = Any()
    private val meshTickBusy = AtomicBoolean(false)
    private val meshTickQueued = AtomicBoolean(false)
    private val blockChangeBusy = ConcurrentHashMap.newKeySet<Long>()
    private var lastPickN = 0
    private var lastSwayOn = true
    private var lastDrawMax = -1
    private var lastRangeX = Int.MIN_VALUE
    private var lastRangeY = Int.MIN_VALUE
    private var lastRangeZ = Int.MIN_VALUE
    private var lastRangeTick = Long.MIN_VALUE

    @Volatile
    private var skipSnap = LongArray(0)

    @JvmField
    @Volatile
    var skipEmpty: Boolean = true

    @Volatile
    private var importantDirty: Method? = null

    @Volatile
    private var importantDirtyFailed = false

    private fun resetScanCache() {
        // Results from before this epoch are rejected.
        scanEpoch++
        scannedChunks.clear()
        queuedChunks.clear()
        pendingHits.clear()
        chunkStamp.clear()
        nearbyScanTick = Long.MIN_VALUE
    }

    private fun physicsRadius(): Int =
        HangingScanMath.physicsRadiusChunks(VisualConfig.lodFar(), viewChunks())

    // Reads the render distance reflectively; falls back to 12 chunks.
    private fun viewChunks(): Int {
        val options = Minecraft.getInstance().options
        val raw = try {
            val effective = options.javaClass.methods
                .firstOrNull {
                    it.parameterCount == 0 &&
                        (it.name == "getEffectiveRenderDistance" ||
                            it.name == "effectiveRenderDistance")
                }
            if (effective != null) {
                (effective.invoke(options) as Number).toInt()
            } else {
                val rd = options.javaClass.methods
                    .firstOrNull { it.name == "renderDistance" && it.parameterCount == 0 }
                    ?.invoke(options)
                when (rd) {
                    is Number -> rd.toInt()
                    else -> rd?.javaClass?.methods
                        ?.firstOrNull { it.name == "get" && it.parameterCount == 0 }
                        ?.invoke(rd)
                        ?.let { (it as? Number)?.toInt() }
                }
            }
        } catch (e: Throwable) {
            null
        }
        // Clamped to 2..64 chunks.
        return (raw ?: 12).coerceIn(2, 64)
    }

    private fun chunkInPhysicsRange(chunkX: Int, chunkZ: Int): Boolean {
        val player = Minecraft.getInstance().player ?: return true
        return HangingScanMath.inPhysicsRange(
            chunkX,
            chunkZ,
            SectionPos.blockToSectionCoord(player.blockPosition().x),
            SectionPos.blockToSectionCoord(player.blockPosition().z),
            physicsRadius(),
        )
    }

    private fun refreshNearbyScans(level: ClientLevel) {
        val now = level.gameTime
        // Nearby chunks are enqueued at most once per 10 game ticks.
        if (nearbyScanTick != Long.MIN_VALUE && now - nearbyScanTick < 10L) return
        nearbyScanTick = now
        val player = Minecraft.getInstance().player ?: return
        val pos = player.blockPosition()
        enqueueRadius(level, pos, physicsRadius())
    }

    private fun enqueueRadius(level: ClientLevel, center: BlockPos, radiusChunks: Int) {
        if (!VisualConfig.hangingSway()) return
        val cx = SectionPos.blockToSectionCoord(center.x)
        val cz = SectionPos.blockToSectionCoord(center.z)
        val source = level.chunkSource
        // Covers a (2r+1)² square of chunks, for example 49 when r is 3. Unloaded chunks are
        // skipped.
        for (x in cx - radiusChunks..cx + radiusChunks) {
            for (z in cz - radiusChunks..cz + radiusChunks) {
                if (!source.hasChunk(x, z)) continue
                val chunk = level.getChunk(x, z)
                enqueueChunk(level, chunk)
            }
        }
    }

    private fun drainPendingHits(level: ClientLevel) {
        var applied = 0
        var polled = 0
        var dirty = false
        // Per tick, at most 4 results are applied and 64 polled. Stale results are discarded
        // without counting toward the 4. The rest stay queued for later ticks.
        while (applied < 4 && polled < 64) {
            val hits = pendingHits.poll() ?: break
            polled++
            val liveStamp = chunkStamp.getOrDefault(hits.key, 0)
            if (!HangingScanMath.acceptResult(hits.stamp, liveStamp, hits.epoch, scanEpoch)) {
                continue
            }
            val cx = HangingScanMath.chunkX(hits.key)
            val cz = HangingScanMath.chunkZ(hits.key)
            // A result for a chunk that has since unloaded is dropped.
            if (!level.chunkSource.hasChunk(cx, cz)) continue
            applyHits(level, hits.positions)
            scannedChunks.add(hits.key)
            dirty = true
            applied++
        }
        if (dirty) {
            refreshMeshSkip(level, true)
        }
    }

    private fun applyHits(level: ClientLevel, positions: List<BlockPos>) {
        for (pos in positions) {
            upsertFrom(level, pos)
        }
    }

    @JvmStatic
    fun enqueueChunk(level: ClientLevel, chunk: LevelChunk, force: Boolean = false) {
        if (!VisualConfig.hangingSway()) return
        val key = HangingScanMath.chunkKey(chunk.pos.x, chunk.pos.z)
        if (!chunkInPhysicsRange(chunk.pos.x, chunk.pos.z)) return
        if (!HangingScanMath.shouldEnqueue(
                scannedChunks.contains(key),
                queuedChunks.contains(key),
                force,
            )
        ) {
            return
        }
        // A second guard for two callers that both pass shouldEnqueue. Only the one that adds the
        // key starts a job.
        if (!queuedChunks.add(key)) return

        // Stamp and epoch are captured now. The result is accepted only if neither has changed by
        // the time it is applied.
        val stamp = chunkStamp.getOrDefault(key, 0)
        val epoch = scanEpoch
        val chunkX = chunk.pos.x
        val chunkZ = chunk.pos.z
        VisualWorkers.execute {
            scanJob(level, chunkX, chunkZ, key, stamp, epoch)
        }
    }

    @JvmStatic
    fun scanChunk(level: ClientLevel, chunk: LevelChunk, updateSkip: Boolean = true) {
        if (!VisualConfig.hangingSway()) return
        val key = HangingScanMath.chunkKey(chunk.pos.x, chunk.pos.z)
        queuedChunks.remove(key)
        applyHits(level, gatherScanTargets(level, chunk))
        scannedChunks.add(key)
        if (updateSkip) refreshMeshSkip(level)
    }

    @JvmStatic
    fun removeChunk(level: ClientLevel, chunk: LevelChunk) {
        val key = HangingScanMath.chunkKey(chunk.pos.x, chunk.pos.z)
        scannedChunks.remove(key)
        queuedChunks.remove(key)
        // Bumping the stamp invalidates every queued or running scan of this chunk.
        chunkStamp.merge(key, 1) { a, _ -> a + 1 }

        synchronized(indexLock) {
            // Uses the chunk of the assembly id only. shr 4 floors for negative coordinates too,
            // so x = -1 maps to chunk -1.
            val toRemove = assemblies.keys.filter { pos ->
                (pos.x shr 4) == chunk.pos.x && (pos.z shr 4) == chunk.pos.z
            }
            for (id in toRemove) removeAssembly(level, id)
        }
    }

    private fun scanJob(level: ClientLevel, chunkX: Int, chunkZ: Int, key: Long, stamp: Int, epoch: Int) {
        try {
            // Checked before and after gathering, because the chunk can unload or the cache can
            // reset while the scan runs. A bumped stamp or epoch discards the result.
            if (!HangingScanMath.acceptResult(
                    stamp,
                    chunkStamp.getOrDefault(key, 0),
                    epoch,
                    scanEpoch,
                )
            ) return
            if (Minecraft.getInstance().level != level) return
            if (!level.chunkSource.hasChunk(chunkX, chunkZ)) return
            val chunk = level.getChunk(chunkX, chunkZ)
            val hits = gatherScanTargets(level, chunk)
            if (!HangingScanMath.acceptResult(
                    stamp,
                    chunkStamp.getOrDefault(key, 0),
                    epoch,
                    scanEpoch,
                )
            ) return
            pendingHits.add(ChunkHits(key, stamp, epoch, hits))
        } catch (t: Throwable) {
            log.warn("Hanging scan failed at {},{}", chunkX, chunkZ, t)
        } finally {
            // Always frees the queue slot, so the chunk can be queued again. scannedChunks is set
            // only when the result is applied in drainPendingHits.
            queuedChunks.remove(key)
        }
    }

    private fun gatherScanTargets(level: ClientLevel, chunk: LevelChunk): List<BlockPos> {
        // Keeps discovery order and drops duplicates.
        val hits = LinkedHashSet<BlockPos>()
        val originX = chunk.pos.minBlockX
        val originZ = chunk.pos.minBlockZ
        val minY = level.minY
        val maxY = minY + level.height
        val cursor = BlockPos.MutableBlockPos()

        for (lx in 0 until 16) {
            for (lz in 0 until 16) {
                var y = maxY - 1
                while (y >= minY) {
                    val section = chunk.getSection(chunk.getSectionIndex(y))
                    // Jumps to one below the base of an all-air section. Example: y = 70 lies in
                    // section 4 (64..79), so y becomes 63.
                    if (section.hasOnlyAir()) {
                        y = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(y)) - 1
                        continue
                    }

                    cursor.set(originX + lx, y, originZ + lz)
                    val state = chunk.getBlockState(cursor)
                    if (HangingBlocks.isHangingLantern(state) && VisualConfig.hangingLanterns() ||
                        (HangingBlocks.isHangingSign(state) && VisualConfig.hangingSigns())
                    ) {
                        hits.add(cursor.immutable())
                        y -= 1
                    } else if (HangingBlocks.isVerticalChain(state)) {
                        // A column is recorded once, at its lowest block, and the walk resumes
                        // below it. Chains are collected regardless of the chain toggle, and
                        // upsertFrom decides what they become.
                        val bottom = columnBottom(level, cursor)
                        hits.add(bottom.immutable())
                        y = bottom.y - 1
                    } else if (HangingBlocks.isVine(state)) {
                        val bottom = vineColumnBottom(level, cursor)
                        hits.add(bottom.immutable())
                        y = bottom.y - 1
                    } else if (HangingBlocks.isClimbingVine(state)) {
                        val bottom = climbingColumnBottom(level, cursor)
                        hits.add(bottom.immutable())
                        y = bottom.y - 1
                    } else {
                        y -= 1
                    }
                }
            }
        }
        return hits.toList()
    }

    fun preHideIncoming(level: ClientLevel, pos: BlockPos, incoming: BlockState) {
        if (!VisualConfig.hangingSway() || incoming.isAir) return
        if (
            (
                HangingBlocks.isHangingLantern(incoming) && VisualConfig.hangingLanterns() ||
                    (HangingBlocks.isHangingSign(incoming) && VisualConfig.hangingSigns()) ||
                    shouldHideIncomingChain(level, pos, incoming) ||
                    (VisualConfig.hangingVines() && shouldHideIncomingVine(level, pos, incoming)) ||
                    (VisualConfig.hangingBlocks() && wouldBePayload(level, pos, incoming))
                )
        ) {
            // Hides the cell before the level holds the incoming state and republishes the
            // snapshot, so the next compile of the section already leaves it out.
            if (meshSkip.add(BlockPos.asLong(pos.x, pos.y, pos.z))) {
                publishSkipSnapshot()
            }
            dirtySection(level, pos, true)
        }
    }

    fun onBlockChanged(level: ClientLevel, pos: BlockPos) {
        if (!VisualConfig.hangingSway()) return
        val frozen = pos.immutable()
        val key = BlockPos.asLong(frozen.x, frozen.y, frozen.z)
        // Only one job per position may be pending. Further changes at that position are not
        // queued until it finishes. The position is frozen because the caller may pass a mutable
        // one.
        if (!blockChangeBusy.add(key)) return
        VisualWorkers.execute {
            try {
                applyBlockChanged(level, frozen)
            } finally {
                blockChangeBusy.remove(key)
            }
        }
    }

    private fun applyBlockChanged(level: ClientLevel, pos: BlockPos) {
        if (Minecraft.getInstance().level != level) return
        if (!level.isLoaded(pos)) return
        synchronized(indexLock) {
            val hadSkip = meshSkip.contains(BlockPos.asLong(pos.x, pos.y, pos.z))
            val hadLive = assemblies.containsKey(pos)
            val nowSupport = HangingBlocks.isTrackedBlock(level.getBlockState(pos))
            // Skips changes that touch no tracked block, no hidden cell, no assembly id and no
            // neighbour of either.
            if (!nowSupport && !hadSkip && !hadLive && !adjacentToTracked(level, pos)) {
                return
            }
            val around = arrayOf(
                pos,
                pos.above(),
                pos.below(),
                pos.north(),
                pos.south(),
                pos.east(),
                pos.west(),
            )
            // Detaches all seven positions before re-adding any. That way no upsert meets an
            // assembly that a neighbour's detach is about to remove. keepSkip turns off
            // per-removal remeshing, and refreshMeshSkip reconciles the skip set once afterwards.
            for (candidate in around) detachAt(level, candidate, true)
            for (candidate in around) upsertFrom(level, candidate)
            refreshMeshSkip(level, true)
            dirtySection(level, pos, true)
        }
        if (level.isLoaded(pos)) {
            val chunk = level.getChunk(
                SectionPos.blockToSectionCoord(pos.x),
                SectionPos.blockToSectionCoord(pos.z),
            )
            // Forces a chunk rescan outside the lock, so columns that reach beyond the seven
            // positions are picked up.
            enqueueChunk(level, chunk, force = true)
        }
    }

    private fun upsertFrom(level: ClientLevel, pos: BlockPos) {
        if (!level.isLoaded(pos)) return
        val state = level.getBlockState(pos)
        if (HangingBlocks.isHangingLantern(state)) {
            upsertLantern(level, pos.immutable())
            return
        }
        if (HangingBlocks.isHangingSign(state)) {
            upsertHangingSign(level, pos.immutable())
            return
        }
        // A chain column becomes part of whatever hangs below its bottom: a lantern, a sign, or a
        // payload. Otherwise it may form a free chain assembly.
        if (HangingBlocks.isVerticalChain(state)) {
            val bottom = columnBottom(level, pos)
            val below = bottom.below()
            if (HangingBlocks.isHangingLantern(level.getBlockState(below))) {
                upsertLantern(level, below.immutable())
            } else if (HangingBlocks.isHangingSign(level.getBlockState(below))) {
                upsertHangingSign(level, below.immutable())
            } else if (VisualConfig.hangingBlocks() &&
                HangingBlocks.isIsolatedHangingPayload(level, below)
            ) {
                upsertPayload(level, below.immutable())
            } else if (isHangingChainColumn(level, bottom)) {
                upsertChain(level, bottom)
            }
            return
        }
        if (HangingBlocks.isVine(state)) {
            val bottom = vineColumnBottom(level, pos)
            if (isHangingVineColumn(level, bottom)) {
                upsertVine(level, bottom)
            }
            return
        }
        if (HangingBlocks.isClimbingVine(state)) {
            val bottom = climbingColumnBottom(level, pos)
            upsertStalk(level, bottom)
            return
        }
        if (VisualConfig.hangingBlocks() &&
            HangingBlocks.isIsolatedHangingPayload(level, pos)
        ) {
            upsertPayload(level, pos.immutable())
        }
    }

    private fun adjacentToTracked(level: ClientLevel, pos: BlockPos): Boolean {
        for (neighbor in arrayOf(
            pos.above(),
            pos.below(),
            pos.north(),
            pos.south(),
            pos.east(),
            pos.west(),
        )) {
            if (!level.isLoaded(neighbor)) continue
            if (
                HangingBlocks.isTrackedBlock(level.getBlockState(neighbor)) ||
                BlockPos.asLong(neighbor.x, neighbor.y, neighbor.z) in meshSkip
            ) {
                return true
            }
        }
        return false
    }

    private fun detachAt(level: ClientLevel, pos: BlockPos, keepSkip: Boolean = false) {
        val hit = assemblies.values.filter { it.lantern == pos || pos in it.parts }
        for (assembly in hit) {
            removeAssembly(level, assembly.lantern, !keepSkip)
        }
    }

    private fun refreshMeshSkip(level: ClientLevel, urgent: Boolean = false) {
        classifyVisible()
        refreshMovingDraw()
        lastSwayOn = VisualConfig.hangingSway()
        applySkipDiff(level, urgent)
    }

    private fun applySkipDiff(level: ClientLevel, urgent: Boolean = false) {
        // Sleep only applies to drawn assemblies. Entries for undrawn ones are dropped before
        // skips are computed.
        tesrSleep.removeIf { it !in movingDraw }

        // Shared scratch. The callers shown run under indexLock, so passes do not interleave on
        // it.
        nextSkip.clear()
        if (VisualConfig.hangingSway()) {
            for (id in movingDraw) {
                val assembly = assemblies[id] ?: continue
                SwaySimulation.bind(assembly)
                for (part in assembly.parts) {
                    nextSkip.add(BlockPos.asLong(part.x, part.y, part.z))
                }
            }
        }

        // Brings meshSkip to exactly the parts of drawn assemblies, or to empty with sway off.
        // Each cell that leaves or enters it queues its section for remeshing.
        var dirty = false
        val gone = meshSkip.iterator()
        while (gone.hasNext()) {
            val long = gone.next()
            if (long in nextSkip) continue
            gone.remove()
            dirty = true
            enqueueSkipDirty(BlockPos.of(long), urgent)
        }
        for (long in nextSkip) {
            if (meshSkip.add(long)) {
                dirty = true
                enqueueSkipDirty(BlockPos.of(long), urgent)
            }
        }
        // putAssembly removes cells from meshSkip without publishing, so a size mismatch also
        // triggers a new snapshot.
        if (dirty || skipSnap.size != meshSkip.size) {
            publishSkipSnapshot()
        }
        if (dirty) {
            flushSkipDirtyNow(level)
        }
    }

    private fun publishSkipSnapshot() {
        if (meshSkip.isEmpty()) {
            skipSnap = LongArray(0)
            skipEmpty = true
            return
        }
        // A fresh sorted array replaces the old one. Readers holding the previous array keep a
        // consistent view.
        val next = LongArray(meshSkip.size)
        var i = 0
        for (long in meshSkip) next[i++] = long
        next.sort()
        skipSnap = next
        skipEmpty = false
    }

    private fun shouldHideIncomingChain(
        level: ClientLevel,
        pos: BlockPos,
        incoming: BlockState,
    ): Boolean {
        if (!HangingBlocks.isVerticalChain(incoming)) return false
        // The *At helpers read incoming at pos, because the level may not yet hold it there.
        val bottom = columnBottomAt(level, pos, pos, incoming)
        val below = bottom.below()
        if (!level.isLoaded(below)) return false
        val belowState = stateAt(level, below, pos, incoming)
        // The chain is hidden only if it ends in an enabled lantern or sign, or ends free with
        // chains enabled, and its top hangs from support.
        val hangingTip = when {
            HangingBlocks.isHangingLantern(belowState) -> VisualConfig.hangingLanterns()
            HangingBlocks.isHangingSign(belowState) -> VisualConfig.hangingSigns()
            else -> VisualConfig.hangingChains() &&
                !hasSupportAt(level, below, pos, incoming)
        }
        if (!hangingTip) return false
        val top = columnTopAt(level, bottom, pos, incoming)
        val above = top.above()
        return level.isLoaded(above) &&
            hasSupportAt(level, above, pos, incoming)
    }

    private fun shouldHideIncomingVine(
        level: ClientLevel,
        pos: BlockPos,
        incoming: BlockState,
    ): Boolean {
        if (!HangingBlocks.isVine(incoming) && !HangingBlocks.isClimbingVine(incoming)) return false
        // Climbing vines are always hidden here, since they need no hanging-column check.
        if (HangingBlocks.isClimbingVine(incoming)) return true
        val bottom = vineColumnBottomAt(level, pos, pos, incoming)
        return isHangingVineColumnAt(level, bottom, pos, incoming)
    }

    private fun wouldBePayload(
        level: ClientLevel,
        pos: BlockPos,
        incoming: BlockState,
    ): Boolean {
        // A payload must be an allowed block that would itself give support, hang under a chain,
        // and have no support below or on its four sides.
        if (!HangingPayloadMath.allowPath(RegistryPathCache.blockPath(incoming.block))) return false
        if (!hasSupportAt(level, pos, pos, incoming)) return false
        val above = pos.above()
        if (!HangingBlocks.isVerticalChain(stateAt(level, above, pos, incoming))) return false
        for (side in arrayOf(
            pos.below(),
            pos.north(),
            pos.south(),
            pos.east(),
            pos.west(),
        )) {
            if (hasSupportAt(level, side, pos, incoming)) return false
        }
        return true
    }

    private fun stateAt(
        level: ClientLevel,
        at: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): BlockState = if (at == overridePos) overrideState else level.getBlockState(at)

    private fun hasSupportAt(
        level: ClientLevel,
        at: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): Boolean {
        // Unloaded cells never count as support, except the override position.
        if (!level.isLoaded(at) && at != overridePos) return false
        val state = stateAt(level, at, overridePos, overrideState)
        // Air and tracked blocks never give support. A cell hidden from the mesh still counts,
        // because its block is present but drawn by the sway renderer.
        if (state.isAir || HangingBlocks.isTrackedBlock(state)) return false
        if (at != overridePos && shouldSkipMesh(at)) return true
        return !state.getCollisionShape(level, at).isEmpty
    }

    private fun chainAt(
        level: ClientLevel,
        at: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): Boolean = HangingBlocks.isVerticalChain(stateAt(level, at, overridePos, overrideState))

    private fun columnBottomAt(
        level: ClientLevel,
        from: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): BlockPos {
        val cursor = from.mutable()
        // Walks are bounded by MAX_CHAIN and stop at unloaded cells. A longer column yields a
        // bottom at most 32 below the start.
        repeat(MAX_CHAIN) {
            val below = cursor.below()
            if (!level.isLoaded(below) && below != overridePos) return cursor.immutable()
            if (!chainAt(level, below, overridePos, overrideState)) return cursor.immutable()
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun columnTopAt(
        level: ClientLevel,
        bottom: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): BlockPos {
        val cursor = bottom.mutable()
        repeat(MAX_CHAIN) {
            val above = cursor.above()
            if (!level.isLoaded(above) && above != overridePos) return cursor.immutable()
            if (!chainAt(level, above, overridePos, overrideState)) return cursor.immutable()
            cursor.move(0, 1, 0)
        }
        return cursor.immutable()
    }

    private fun columnBottom(level: ClientLevel, from: BlockPos): BlockPos {
        val cursor = from.mutable()
        repeat(MAX_CHAIN) {
            val below = cursor.below()
            if (!level.isLoaded(below)) return cursor.immutable()
            if (!HangingBlocks.isVerticalChain(level.getBlockState(below))) {
                return cursor.immutable()
            }
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun columnTop(level: ClientLevel, bottom: BlockPos): BlockPos {
        val cursor = bottom.mutable()
        repeat(MAX_CHAIN) {
            val above = cursor.above()
            if (!level.isLoaded(above)) return cursor.immutable()
            if (!HangingBlocks.isVerticalChain(level.getBlockState(above))) {
                return cursor.immutable()
            }
            cursor.move(0, 1, 0)
        }
        return cursor.immutable()
    }

    /**
     * A free chain must have nothing supporting it below and no lantern, sign or payload below,
     * since those own the chain. Its top must also hang from support.
     */
    private fun isHangingChainColumn(level: ClientLevel, bottom: BlockPos): Boolean {
        if (!HangingBlocks.isVerticalChain(level.getBlockState(bottom))) return false
        val below = bottom.below()
        if (!level.isLoaded(below)) return false
        if (hasSupport(level, below)) return false
        if (HangingBlocks.isHangingLantern(level.getBlockState(below))) return false
        if (HangingBlocks.isHangingSign(level.getBlockState(below))) return false
        if (VisualConfig.hangingBlocks() &&
            HangingBlocks.isIsolatedHangingPayload(level, below)
        ) {
            return false
        }
        val top = columnTop(level, bottom)
        val above = top.above()
        return level.isLoaded(above) && hasSupport(level, above)
    }

    private fun vineColumnBottom(level: ClientLevel, from: BlockPos): BlockPos {
        val cursor = from.mutable()
        repeat(MAX_VINE) {
            val below = cursor.below()
            if (!level.isLoaded(below)) return cursor.immutable()
            if (!HangingBlocks.isVine(level.getBlockState(below))) return cursor.immutable()
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun vineColumnTop(level: ClientLevel, bottom: BlockPos): BlockPos {
        val cursor = bottom.mutable()
        repeat(MAX_VINE) {
            val above = cursor.above()
            if (!level.isLoaded(above)) return cursor.immutable()
            if (!HangingBlocks.isVine(level.getBlockState(above))) return cursor.immutable()
            cursor.move(0, 1, 0)
        }
        return cursor.immutable()
    }

    private fun isHangingVineColumn(level: ClientLevel, bottom: BlockPos): Boolean =
        isHangingVineColumnAt(
            level,
            bottom,
            bottom,
            level.getBlockState(bottom),
        )

    private fun isHangingVineColumnAt(
        level: ClientLevel,
        bottom: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): Boolean {
        if (!isVineAt(level, bottom, overridePos, overrideState)) return false
        val below = bottom.below()
        // Only the lowest vine of a column qualifies as bottom.
        if ((level.isLoaded(below) || below == overridePos) &&
            isVineAt(level, below, overridePos, overrideState)
        ) {
            return false
        }

        val top = vineColumnTopAt(level, bottom, overridePos, overrideState)
        var hugging = 0
        var free = 0
        val cursor = bottom.mutable()
        for (i in 0 until MAX_VINE) {
            // Every cell from bottom to top must be a loaded vine. Each is counted as hugging a
            // side support or hanging free.
            if (!level.isLoaded(cursor) && cursor != overridePos) return false
            if (!isVineAt(level, cursor, overridePos, overrideState)) return false
            if (hugsHorizontalAt(level, cursor, overridePos, overrideState)) hugging++ else free++
            if (cursor.x == top.x && cursor.y == top.y && cursor.z == top.z) {
                break
            }
            cursor.move(0, 1, 0)
        }

        val above = top.above()
        val ceiling = (level.isLoaded(above) || above == overridePos) &&
            vineCeilingAt(level, above, overridePos, overrideState)
        val sideAnchor = hugsHorizontalAt(level, top, overridePos, overrideState)
        val regId = RegistryPathCache.blockPath(stateAt(level, bottom, overridePos, overrideState).block)
        return HangingVineMath.isHangingStrand(
            ceiling || sideAnchor,
            hugging,
            free,
            HangingVineMath.isLooseHangingPath(regId),
        )
    }

    private fun vineCeilingAt(
        level: ClientLevel,
        at: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): Boolean {
        if (!level.isLoaded(at) && at != overridePos) return false
        val state = stateAt(level, at, overridePos, overrideState)
        return HangingVineMath.vineCeilingAnchor(
            state.isAir,
            HangingBlocks.isTrackedBlock(state),
        )
    }

    private fun isVineAt(
        level: ClientLevel,
        at: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): Boolean = HangingBlocks.isVine(stateAt(level, at, overridePos, overrideState))

    private fun hugsHorizontalAt(
        level: ClientLevel,
        at: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): Boolean {
        for (side in arrayOf(at.north(), at.south(), at.east(), at.west())) {
            if (hasSupportAt(level, side, overridePos, overrideState)) return true
        }
        return false
    }

    private fun vineColumnBottomAt(
        level: ClientLevel,
        from: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): BlockPos {
        val cursor = from.mutable()
        repeat(MAX_VINE) {
            val below = cursor.below()
            if (!level.isLoaded(below) && below != overridePos) return cursor.immutable()
            if (!isVineAt(level, below, overridePos, overrideState)) return cursor.immutable()
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun vineColumnTopAt(
        level: ClientLevel,
        from: BlockPos,
        overridePos: BlockPos,
        overrideState: BlockState,
    ): BlockPos {
        val cursor = from.mutable()
        repeat(MAX_VINE) {
            val above = cursor.above()
            if (!level.isLoaded(above) && above != overridePos) return cursor.immutable()
            if (!isVineAt(level, above, overridePos, overrideState)) return cursor.immutable()
            cursor.move(0, 1, 0)
        }
        return cursor.immutable()
    }

    private fun hasSupport(level: ClientLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        if (state.isAir || HangingBlocks.isTrackedBlock(state)) return false
        if (shouldSkipMesh(pos)) return true
        return !state.getCollisionShape(level, pos).isEmpty
    }

    @JvmStatic
    fun assemblyAt(pos: BlockPos): SwayAssembly? {
        // Lookup tries the assembly id first, then the owner of a part.
        assemblies[pos]?.let { return it }
        val owner = partOwner[BlockPos.asLong(pos.x, pos.y, pos.z)] ?: return null
        return assemblies[owner]
    }

    private fun upsertLantern(level: ClientLevel, lantern: BlockPos) {
        if (!VisualConfig.hangingLanterns()) {
            removeAssembly(level, lantern)
            return
        }
        val state = level.getBlockState(lantern)
        if (!HangingBlocks.isHangingLantern(state)) {
            removeAssembly(level, lantern)
            return
        }

        val chains = collectChainsAbove(level, lantern)
        val ordered = ArrayList<BlockPos>()
        // Parts are ordered top-down. Chains are collected upward, reversed, and the lantern comes
        // last. Example: lantern at y 60 with chains at 61..63 gives [63, 62, 61, 60].
        ordered.addAll(chains.asReversed())
        ordered.add(lantern)

        putAssembly(level, lantern, ordered, SwayKind.LANTERN, 1f, 1f, 1f)
    }

    private fun upsertHangingSign(level: ClientLevel, sign: BlockPos) {
        if (!VisualConfig.hangingSigns()) {
            removeAssembly(level, sign)
            return
        }
        val state = level.getBlockState(sign)
        if (!HangingBlocks.isHangingSign(state)) {
            removeAssembly(level, sign)
            return
        }

        val hinge = HangingBlocks.hingeAxis(state)
        val hx = hinge[0]
        val hz = hinge[1]
        val len2 = hx * hx + hz * hz
        // A hinge with squared length of 0.01 or less (length 0.1 or less) falls back to the x
        // axis.
        val h = if (len2 > 0.01f) hinge else floatArrayOf(1f, 0f)
        putAssembly(
            level,
            sign,
            ordered = listOf(sign),
            kind = SwayKind.LANTERN,
            mass = HangingMass.SIGN.mass,
            drive = HangingMass.SIGN.drive,
            swayMul = HangingMass.SIGN.swayMul,
            hingeX = h[0],
            hingeZ = h[1],
            wallHinge = HangingBlocks.isWallHangingSign(state),
            modelYaw = HangingBlocks.modelYaw(state),
        )
    }

    private fun upsertChain(level: ClientLevel, bottom: BlockPos) {
        if (!VisualConfig.hangingChains()) {
            removeAssembly(level, bottom)
            return
        }
        if (!isHangingChainColumn(level, bottom)) {
            removeAssembly(level, bottom)
            return
        }

        // The walk goes up from bottom over at most MAX_CHAIN chains and returns the list top
        // first.
        val ordered = collectColumnTopDown(level, bottom)
        if (ordered.isEmpty()) {
            removeAssembly(level, bottom)
            return
        }
        putAssembly(level, bottom, ordered, SwayKind.CHAIN, 0.88f, 0.75f, 0.88f)
    }

    private fun upsertVine(level: ClientLevel, bottom: BlockPos) {
        if (!VisualConfig.hangingVines()) {
            removeAssembly(level, bottom)
            return
        }
        if (!isHangingVineColumn(level, bottom)) {
            removeAssembly(level, bottom)
            return
        }
        val ordered = collectVineColumnTopDown(level, bottom)
        if (ordered.isEmpty()) {
            removeAssembly(level, bottom)
            return
        }
        putAssembly(level, bottom, ordered, SwayKind.VINE, 0.72f, 0.78f, 1.05f)
    }

    private fun upsertStalk(level: ClientLevel, bottom: BlockPos) {
        if (!VisualConfig.hangingVines()) {
            removeAssembly(level, bottom)
            return
        }
        if (!isClimbingColumn(level, bottom)) {
            removeAssembly(level, bottom)
            return
        }
        val ordered = collectClimbingBottomUp(level, bottom)
        if (ordered.isEmpty()) {
            removeAssembly(level, bottom)
            return
        }
        // Heavier than hanging vines.
        putAssembly(level, bottom, ordered, SwayKind.STALK, 1.12f, 0.28f, 0.7f)
    }

    private fun isClimbingColumn(level: ClientLevel, bottom: BlockPos): Boolean {
        if (!HangingBlocks.isClimbingVine(level.getBlockState(bottom))) return false
        val below = bottom.below()
        return level.isLoaded(below) && hasSupport(level, below)
    }

    private fun climbingColumnBottom(level: ClientLevel, from: BlockPos): BlockPos {
        val cursor = from.mutable()
        repeat(MAX_VINE) {
            val below = cursor.below()
            if (!level.isLoaded(below)) return cursor.immutable()
            if (!HangingBlocks.isClimbingVine(level.getBlockState(below))) {
                return cursor.immutable()
            }
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun collectClimbingBottomUp(level: ClientLevel, bottom: BlockPos): List<BlockPos> {
        val parts = ArrayList<BlockPos>(16)
        val cursor = bottom.mutable()
        repeat(MAX_VINE) {
            if (!level.isLoaded(cursor)) return parts
            if (!HangingBlocks.isClimbingVine(level.getBlockState(cursor))) return parts
            parts.add(cursor.immutable())
            cursor.move(0, 1, 0)
        }
        return parts
    }

    private fun upsertPayload(level: ClientLevel, payload: BlockPos) {
        if (!VisualConfig.hangingBlocks() || !HangingBlocks.isIsolatedHangingPayload(level, payload)) {
            removeAssembly(level, payload)
            return
        }

        val chains = collectChainsAbove(level, payload)
        if (chains.isEmpty()) {
            removeAssembly(level, payload)
            return
        }
        val feel = HangingBlocks.payloadFeel(level, payload)

        val ordered = ArrayList<BlockPos>()
        ordered.addAll(chains.asReversed())
        ordered.add(payload)
        putAssembly(
            level,
            payload,
            ordered,
            SwayKind.PAYLOAD,
            feel.mass,
            feel.drive,
            feel.swayMul,
        )
    }

    private fun putAssembly(
        level: ClientLevel,
        id: BlockPos,
        ordered: List<BlockPos>,
        kind: SwayKind,
        mass: Float,
        drive: Float,
        swayMul: Float,
        hingeX: Float = 0f,
        hingeZ: Float = 0f,
        wallHinge: Boolean = false,
        modelYaw: Float = 0f,
    ) {
        val previous = assemblies[id]
        // A cell has one owner. Other assemblies that share a part are removed without remeshing,
        // and their parts are saved first so their hidden cells can be released.
        val overlapping = LinkedHashSet<BlockPos>()
        for (part in ordered) {
            val owner = partOwner[BlockPos.asLong(part.x, part.y, part.z)] ?: continue
            if (owner != id) overlapping.add(owner)
        }
        val droppedParts = ArrayList<BlockPos>()
        for (other in overlapping) {
            droppedParts.addAll(assemblies[other]?.parts ?: emptyList())
        }
        for (other in overlapping) {
            removeAssembly(level, other, updateMesh = false)
        }

        val hinged = hingeX * hingeX + hingeZ * hingeZ > 0.01f
        // Hinged signs pivot on the sign itself, the last part. Everything else pivots on the
        // first part, the top.
        val anchor = if (hinged) ordered.last() else ordered.first()
        // Stalks pivot at the base of their bottom block. Hinged signs pivot at their model
        // offset. Others pivot at the top face of the anchor, so the lantern example gives pivot y
        // = 64.
        val pivotY = if (kind == SwayKind.STALK) {
            anchor.y.toDouble()
        } else if (hinged) {
            anchor.y.toDouble() + HangingSignHinge.modelPivotY(wallHinge)
        } else {
            anchor.y + 1.0
        }
        val assembly = SwayAssembly(
            id,
            ordered,
            ordered,
            anchor.x + 0.5,
            pivotY,
            anchor.z + 0.5,
            kind,
            mass,
            drive,
            swayMul,
            hingeX,
            hingeZ,
            wallHinge,
            modelYaw,
        )
        // An equal rebuild only refreshes ownership, LOD and the simulation binding.
        if (previous == assembly) {
            rememberParts(assembly.parts, id)
            val lod = classifyAssembly(assembly)
            rememberLod(id, lod)
            if (SwayLodMath.drawsMoving(lod)) SwaySimulation.bind(assembly)
            return
        }
        // Old claims are released before new ones are recorded. forgetPart removes a claim only
        // while it still names this owner.
        previous?.parts?.forEach { forgetPart(it, id) }
        assemblies[id] = assembly
        rememberParts(assembly.parts, id)
        // Cells no one owns any more leave meshSkip. No snapshot is published here.
        previous?.parts?.forEach { part ->
            if (!partOwned(part)) {
                meshSkip.remove(BlockPos.asLong(part.x, part.y, part.z))
            }
        }
        for (part in droppedParts) {
            if (!partOwned(part)) {
                meshSkip.remove(BlockPos.asLong(part.x, part.y, part.z))
            }
        }
        val lod = classifyAssembly(assembly)
        rememberLod(id, lod)
        if (SwayLodMath.drawsMoving(lod)) SwaySimulation.bind(assembly)
    }

    private fun removeAssembly(level: ClientLevel, id: BlockPos, updateMesh: Boolean = true) {
        val previous = assemblies.remove(id) ?: return
        lods.remove(id)
        candidates.remove(id)
        movingDraw.remove(id)
        forgetParts(previous.parts, id)
        SwaySimulation.drop(id)
        if (!updateMesh) return
        var skipDirty = false
        // A hidden cell is released only when no other assembly still owns it. Every part's
        // section is remeshed and relit either way, and the snapshot is published once at the end.
        for (pos in previous.parts) {
            if (!partOwned(pos)) {
                if (meshSkip.remove(BlockPos.asLong(pos.x, pos.y, pos.z))) {
                    skipDirty = true
                }
            }
            dirtySection(level, pos)
            refreshLight(level, pos)
        }
        if (skipDirty) publishSkipSnapshot()
    }

    private fun rememberParts(parts: List<BlockPos>, owner: BlockPos) {
        for (part in parts) {
            partOwner[BlockPos.asLong(part.x, part.y, part.z)] = owner
        }
    }

    private fun forgetParts(parts: List<BlockPos>, owner: BlockPos) {
        for (part in parts) forgetPart(part, owner)
    }

    private fun forgetPart(part: BlockPos, owner: BlockPos) {
        partOwner.remove(BlockPos.asLong(part.x, part.y, part.z), owner)
    }

    private fun partOwned(part: BlockPos): Boolean =
        partOwner.containsKey(BlockPos.asLong(part.x, part.y, part.z))

    private fun collectChainsAbove(level: ClientLevel, lantern: BlockPos): List<BlockPos> {
        val chains = ArrayList<BlockPos>(8)
        val cursor = lantern.mutable().move(0, 1, 0)
        repeat(MAX_CHAIN) {
            if (!level.isLoaded(cursor)) return chains
            val state = level.getBlockState(cursor)
            if (!HangingBlocks.isVerticalChain(state)) return chains
            chains.add(cursor.immutable())
            cursor.move(0, 1, 0)
        }
        return chains
    }

    private fun collectColumnTopDown(level: ClientLevel, bottom: BlockPos): List<BlockPos> {
        val chains = ArrayList<BlockPos>(8)
        val cursor = bottom.mutable()
        repeat(MAX_CHAIN) {
            if (!level.isLoaded(cursor)) return@repeat
            if (!HangingBlocks.isVerticalChain(level.getBlockState(cursor))) return@repeat
            chains.add(cursor.immutable())
            cursor.move(0, 1, 0)
        }
        return chains.asReversed()
    }

    private fun collectVineColumnTopDown(level: ClientLevel, bottom: BlockPos): List<BlockPos> {
        val top = vineColumnTop(level, bottom)
        val ceiling = level.isLoaded(top.above()) && hasSupport(level, top.above())
        // With support above the top, the whole column moves. Otherwise the descent passes vines
        // that hug a solid side and starts at the first one that does not. Example: vines at
        // 60..66 with 64..66 hugging, so parts are [63, 62, 61, 60].
        val from = if (ceiling) {
            top
        } else {
            var cursor = top.mutable()
            while (cursor.y > bottom.y) {
                val state = level.getBlockState(cursor)
                if (!HangingBlocks.isVine(state)) break
                if (!HangingBlocks.hugsHorizontalSolid(level, cursor)) break
                cursor.move(0, -1, 0)
            }
            cursor.immutable()
        }
        if (!level.isLoaded(from) || !HangingBlocks.isVine(level.getBlockState(from))) {
            return emptyList()
        }
        val parts = ArrayList<BlockPos>(16)
        val cursor = from.mutable()
        repeat(MAX_VINE) {
            if (!level.isLoaded(cursor)) return parts
            if (!HangingBlocks.isVine(level.getBlockState(cursor))) return parts
            parts.add(cursor.immutable())
            if (cursor.y <= bottom.y) return parts
            cursor.move(0, -1, 0)
        }
        return parts
    }

    fun relightAll() {
        val level = Minecraft.getInstance().level ?: return
        for (assembly in assemblies.values) {
            refreshLight(level, assembly.lantern)
            for (pos in assembly.parts) {
                refreshLight(level, pos)
            }
        }
    }

    /** Dirties every section within blockRadius of each cell, stopping after cap sections. */
    fun dirtyNearCells(level: ClientLevel, cells: Collection<Long>, blockRadius: Int, cap: Int = Int.MAX_VALUE) {
        if (cells.isEmpty()) return
        val r = blockRadius.coerceAtLeast(0)
        val seen = HashSet<Long>()
        // cap counts distinct sections and is at least 1. Example: r = 1 at x = 15 spans sections
        // 0 and 1 on x.
        val limit = cap.coerceAtLeast(1)
        for (cell in cells) {
            val x = BlockPos.getX(cell)
            val y = BlockPos.getY(cell)
            val z = BlockPos.getZ(cell)
            val minSx = SectionPos.blockToSectionCoord(x - r)
            val maxSx = SectionPos.blockToSectionCoord(x + r)
            val minSy = SectionPos.blockToSectionCoord(y - r)
            val maxSy = SectionPos.blockToSectionCoord(y + r)
            val minSz = SectionPos.blockToSectionCoord(z - r)
            val maxSz = SectionPos.blockToSectionCoord(z + r)
            for (sx in minSx..maxSx) {
                for (sy in minSy..maxSy) {
                    for (sz in minSz..maxSz) {
                        val key = SectionPos.asLong(sx, sy, sz)
                        if (seen.add(key)) {
                            dirtySectionCoords(level, sx, sy, sz, queue = true)
                            if (seen.size >= limit) return
                        }
                    }
                }
            }
        }
    }

    /** Dirties the section holding each cell. */
    fun dirtyLightCells(level: ClientLevel, cells: Collection<Long>) {
        if (cells.isEmpty()) return
        val seen = HashSet<Long>()
        // Radius 0 dirties only the section holding the cell, and marks it not important.
        val radius = 0
        for (cell in cells) {
            val sx = SectionPos.blockToSectionCoord(BlockPos.getX(cell))
            val sy = SectionPos.blockToSectionCoord(BlockPos.getY(cell))
            val sz = SectionPos.blockToSectionCoord(BlockPos.getZ(cell))
            for (dx in -radius..radius) {
                for (dy in -radius..radius) {
                    for (dz in -radius..radius) {
                        val key = SectionPos.asLong(sx + dx, sy + dy, sz + dz)
                        if (seen.add(key)) {
                            dirtySectionCoords(level, sx + dx, sy + dy, sz + dz, queue = true, important = false)
                        }
                    }
                }
            }
        }
    }

    private fun refreshLight(level: ClientLevel, pos: BlockPos) {
        // Light checks run on the client thread. Failures are ignored.
        VisualWorkers.runOnClient {
            try {
                level.lightEngine.checkBlock(pos)
            } catch (e: Exception) {
            }
        }
    }

    private fun dirtySection(level: ClientLevel, pos: BlockPos, important: Boolean = true) {
        dirtySectionCoords(
            level,
            SectionPos.blockToSectionCoord(pos.x),
            SectionPos.blockToSectionCoord(pos.y),
            SectionPos.blockToSectionCoord(pos.z),
            queue = true,
            important = important,
        )
    }

    private fun enqueueSkipDirty(pos: BlockPos, urgent: Boolean = false) {
        val key = SectionPos.asLong(
            SectionPos.blockToSectionCoord(pos.x),
            SectionPos.blockToSectionCoord(pos.y),
            SectionPos.blockToSectionCoord(pos.z),
        )
        if (urgent) urgentSkip.add(key)
        // A section is queued once until it is flushed. The urgent mark stays set until that
        // flush.
        if (pendingSkipSet.add(key)) {
            pendingSkipSections.offer(key)
        }
    }

    private fun flushSkipDirtyNow(level: ClientLevel) {
        val flush = {
            while (true) {
                val key = pendingSkipSections.poll() ?: break
                flushSkipSection(level, key)
            }
        }
        // Runs inline on the client thread and is posted otherwise.
        if (Minecraft.getInstance().isSameThread) {
            flush()
        } else {
            VisualWorkers.runOnClient(flush)
        }
    }

    private fun flushSkipSection(level: ClientLevel, key: Long) {
        // Cleared before dirtying, so a section queued again during the flush is accepted.
        pendingSkipSet.remove(key)
        val important = urgentSkip.remove(key)
        dirtySectionCoords(level, SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), queue = false, important = important)
    }

    private fun dirtySectionCoords(
        level: ClientLevel,
        sx: Int,
        sy: Int,
        sz: Int,
        queue: Boolean,
        important: Boolean = true,
    ) {
        // Remesh calls must run on the client thread, so calls from other threads are reposted
        // there.
        if (!Minecraft.getInstance().isSameThread) {
            VisualWorkers.runOnClient { dirtySectionCoords(level, sx, sy, sz, queue, important) }
            return
        }
        if (queue) remeshTicks[SectionPos.asLong(sx, sy, sz)] = REMESH_TICKS
        // The reflective method is looked up once and cached. A failed lookup or call turns it off
        // for good, and the plain neighbour dirtying below still runs.
        if (!importantDirtyFailed) {
            try {
                val renderer = Minecraft.getInstance().levelRenderer
                val method = importantDirty ?: run {
                    val found = findImportantDirty(renderer.javaClass)
                    importantDirty = found
                    if (found == null) importantDirtyFailed = true
                    found
                }
                if (method != null) {
                    method.invoke(renderer, sx, sy, sz, important)
                }
            } catch (e: Exception) {
                importantDirtyFailed = true
            }
        }
        level.setSectionDirtyWithNeighbors(sx, sy, sz)
    }

    /**
     * Walks up the superclass chain for setSectionDirty(int, int, int, boolean).
     */
    private fun findImportantDirty(cls: Class<*>): Method? {
        var cur: Class<*>? = cls
        while (cur != null) {
            for (m in cur.declaredMethods) {
                val p = m.parameterTypes
                if (m.name == "setSectionDirty" &&
                    p.size == 4 &&
                    p[0] == Int::class.javaPrimitiveType &&
                    p[1] == Int::class.javaPrimitiveType &&
                    p[2] == Int::class.javaPrimitiveType &&
                    p[3] == Boolean::class.javaPrimitiveType
                ) {
                    m.isAccessible = true
                    return m
                }
            }
            cur = cur.superclass
        }
        return null
    }
}
