package dev.dorravo.visual

import dev.dorravo.visual.HangingBlocks.hingeAxis
import dev.dorravo.visual.HangingBlocks.hugsHorizontalSolid
import dev.dorravo.visual.HangingBlocks.isHangingLantern
import dev.dorravo.visual.HangingBlocks.isHangingSign
import dev.dorravo.visual.HangingBlocks.isIsolatedHangingPayload
import dev.dorravo.visual.HangingBlocks.isTrackedBlock
import dev.dorravo.visual.HangingBlocks.isVerticalChain
import dev.dorravo.visual.HangingBlocks.isVine
import dev.dorravo.visual.HangingBlocks.isWallHangingSign
import dev.dorravo.visual.HangingBlocks.modelYaw
import dev.dorravo.visual.HangingBlocks.payloadFeel
import dev.dorravo.visual.SwayLodMath.admitVine
import dev.dorravo.visual.SwayLodMath.drawsMoving
import dev.dorravo.visual.SwayLodMath.ignoreFarAssembly
import dev.dorravo.visual.SwayLodMath.keepDraw
import dev.dorravo.visual.SwayLodMath.skipDirtyBudget
import dev.dorravo.visual.SwayLodMath.vineDrawCap
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.config.VisualConfig.classifyLod

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.ArrayDeque
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk

import unnamed.HangingMass
import unnamed.HangingPayloadMath
import unnamed.HangingVineMath

/**
 * Tracks swaying lanterns, signs, chains, vines and chain-hung payloads. Their parts are hidden
 * from the section mesh while they sway near the player. Assemblies are keyed by their id
 * position: the lantern, sign or payload block, or the lowest block of a bare chain or vine
 * column.
 */
object HangingLanternIndex {
    private const val MAX_CHAIN = 32
    private const val MAX_VINE = 64
    private const val REMESH_TICKS = 3

    /**
     * Keys in meshSkip and partOwner are BlockPos.asLong values. Keys in remeshTicks and the
     * pending skip queue are SectionPos.asLong values.
     */
    private val assemblies = ConcurrentHashMap<BlockPos, SwayAssembly>()
    private val lods = ConcurrentHashMap<BlockPos, SwayLod>()
    private val meshSkip = ConcurrentHashMap.newKeySet<Long>()
    private val movingDraw = ConcurrentHashMap.newKeySet<BlockPos>()
    private val tesrSleep = ConcurrentHashMap.newKeySet<BlockPos>()
    private var tesrSleepDirty = false
    private val candidates = ConcurrentHashMap.newKeySet<BlockPos>()
    private val partOwner = ConcurrentHashMap<Long, BlockPos>()
    /**
     * Scratch buffers shared by every pickNearest call, sorted nearest first. Each call overwrites
     * them, so a result is only valid until the next pick. They are not guarded for concurrent
     * callers.
     */
    private val pickD2 = DoubleArray(32)
    private val pickAsm = arrayOfNulls<SwayAssembly>(32)
    private val nextSkip = HashSet<Long>(64)
    private val remeshTicks = ConcurrentHashMap<Long, Int>()
    private val pendingSkipSections = ArrayDeque<Long>()
    private val pendingSkipSet = HashSet<Long>()
    private var lastPickN = 0
    private var lastSwayOn = true
    private var lastDrawMax = -1
    private var lastRangeX = Int.MIN_VALUE
    private var lastRangeY = Int.MIN_VALUE
    private var lastRangeZ = Int.MIN_VALUE
    private var lastRangeTick = Long.MIN_VALUE

    /**
     * Sorted copy of meshSkip, read from other threads. A new array is built and sorted before it
     * is assigned, so readers never see a partial array.
     */
    @Volatile
    private var skipSnap = LongArray(0)

    @JvmField
    @Volatile
    var skipEmpty: Boolean = true

    /**
     * Takes Any so callers without the Minecraft types can pass a position. Anything that is not a
     * BlockPos is never skipped.
     */
    @JvmStatic
    fun shouldSkipMeshPos(pos: Any): Boolean =
        pos is BlockPos && shouldSkipMesh(pos)

    @JvmStatic
    fun onBlockChangedClient(level: Any, pos: Any) {
        if (level !is ClientLevel || pos !is BlockPos) return
        onBlockChanged(level, pos)
    }

    @JvmStatic
    fun preHideIncomingClient(level: Any, pos: Any, incoming: Any) {
        if (level !is ClientLevel || pos !is BlockPos || incoming !is BlockState) return
        preHideIncoming(level, pos, incoming)
    }

    @JvmStatic
    fun tickMesh(level: ClientLevel) {
        if (VisualConfig.hangingSway()) tickVisualRange(level)
        flushSkipDirty(level)
        // Each queued section starts at REMESH_TICKS (3) and is dropped on the call that sees 1,
        // so an entry lasts three ticks.
        if (remeshTicks.isEmpty()) return
        val it = remeshTicks.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.value <= 1) it.remove() else e.setValue(e.value - 1)
        }
    }

    @JvmStatic
    fun shouldSkipMesh(pos: BlockPos): Boolean {
        return shouldSkipMesh(pos.x, pos.y, pos.z)
    }

    @JvmStatic
    fun shouldSkipMesh(x: Int, y: Int, z: Int): Boolean {
        // With sway off nothing is skipped, whatever the snapshot still holds.
        if (!VisualConfig.hangingSway()) return false
        val snap = skipSnap
        if (snap.isEmpty()) return false
        return GrassPhysicsMath.skipContains(snap, BlockPos.asLong(x, y, z))
    }

    @JvmStatic
    fun all(): Collection<SwayAssembly> = assemblies.values

    @JvmStatic
    fun size(): Int = assemblies.size

    fun playerNearPivot(x: Double, y: Double, z: Double): Boolean {
        val p = Minecraft.getInstance().player ?: return false
        val dx = x - p.x
        val dy = y - p.y
        val dz = z - p.z
        // Starts from FAR as the previous level, so the check gets no benefit from an earlier
        // closer classification.
        return drawsMoving(classifyLod(dx * dx + dy * dy + dz * dz, SwayLod.FAR))
    }

    fun lodOf(lantern: BlockPos): SwayLod = lods[lantern] ?: SwayLod.FAR

    fun movingDraw(lantern: BlockPos): Boolean = lantern in movingDraw

    fun tesrAsleep(lantern: BlockPos): Boolean = lantern in tesrSleep

    /**
     * Only a real change marks the set dirty, so repeated calls with the same value don't force a
     * skip diff.
     */
    fun updateTesrSleep(lantern: BlockPos, asleep: Boolean) {
        val changed = if (asleep) tesrSleep.add(lantern) else tesrSleep.remove(lantern)
        if (changed) tesrSleepDirty = true
    }

    fun flushTesrSleep(level: ClientLevel) {
        // Sleep marks for assemblies that are no longer drawn are dropped here.
        if (tesrSleep.removeIf { it !in movingDraw }) tesrSleepDirty = true
        if (!tesrSleepDirty) return
        tesrSleepDirty = false
        applySkipDiff(level)
    }

    fun fillDrawn(into: MutableList<SwayAssembly>) {
        into.clear()
        for (id in movingDraw) {
            val asm = assemblies[id] ?: continue
            into.add(asm)
        }
    }

    /**
     * Grabbed assemblies pass even when nearOnly is set, because the LOD test is skipped for them.
     */
    fun visitDrawn(camX: Double, camY: Double, camZ: Double, max: Int, nearOnly: Boolean, visit: (SwayAssembly) -> Unit) {
        val n = pickNearest(camX, camY, camZ, max, nearOnly, fromMovingDraw = true)
        for (i in 0 until n) {
            pickAsm[i]?.let(visit)
        }
    }

    private fun classifyVisible() {
        val player = Minecraft.getInstance().player
        val mid = VisualConfig.lodMid()
        for (assembly in assemblies.values) {
            val id = assembly.lantern
            val prev = lods[id] ?: SwayLod.FAR
            // With no player, d2 is 0 and every assembly that is not ignored falls to FAR, which
            // clears its LOD and candidacy.
            val d2 = if (player == null) 0.0 else {
                val dx = assembly.pivotX - player.x
                val dy = assembly.pivotY - player.y
                val dz = assembly.pivotZ - player.z
                dx * dx + dy * dy + dz * dz
            }
            if (ignoreFarAssembly(d2, prev, mid)) continue
            val next = if (player == null) SwayLod.FAR else classifyLod(d2, prev)
            rememberLod(id, next)
        }
    }

    /**
     * Only moving LODs are stored. A missing entry reads as FAR in lodOf and the pickers.
     */
    private fun rememberLod(id: BlockPos, lod: SwayLod) {
        if (drawsMoving(lod)) {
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
        return classifyLod(dx * dx + dy * dy + dz * dz, prev)
    }

    /**
     * Bounded insertion sort into pickD2/pickAsm, at most 32 slots. Grabbed assemblies get d2 =
     * -1, so they sort ahead of every real distance.
     */
    private fun pickNearest(originX: Double, originY: Double, originZ: Double, max: Int, nearOnly: Boolean, fromMovingDraw: Boolean): Int {
        // A max above 32 is clamped to the buffer size, and a negative max picks nothing.
        val cap = max.coerceIn(0, pickAsm.size)
        if (cap == 0) return 0
        val sourceCount = if (fromMovingDraw) movingDraw.size else candidates.size
        if (sourceCount == 0) return 0
        for (i in pickAsm.indices) pickAsm[i] = null
        var n = 0
        val vineCap = vineDrawCap(cap)
        val source = if (fromMovingDraw) movingDraw else candidates
        for (id in source) {
            val assembly = assemblies[id] ?: continue
            val lod = lods[assembly.lantern] ?: SwayLod.FAR
            val grabbed = SwayGrab.holding(assembly.lantern)
            if (!grabbed) {
                if (fromMovingDraw) {
                    if (nearOnly && lod != SwayLod.NEAR) continue
                } else if (!drawsMoving(lod)) continue
            }
            // When the vine quota is full, a new vine can only replace the farthest vine already
            // picked, and only if it is strictly closer. If no vine was picked yet, the vine is
            // skipped.
            if (assembly.kind == SwayKind.VINE && !admitVine(countPickedVines(n), vineCap, grabbed)) {
                val far = farthestPickedVine(n)
                if (far < 0) continue
                val dxSkip = assembly.pivotX - originX
                val dySkip = assembly.pivotY - originY
                val dzSkip = assembly.pivotZ - originZ
                val d2Skip = if (grabbed) -1.0 else dxSkip * dxSkip + dySkip * dySkip + dzSkip * dzSkip
                if (d2Skip >= pickD2[far]) continue
                // The evicted slot frees room, so the new vine then goes through the normal insert
                // below.
                removePicked(far, n)
                n--
            }
            val dx = assembly.pivotX - originX
            val dy = assembly.pivotY - originY
            val dz = assembly.pivotZ - originZ
            val d2 = if (grabbed) -1.0 else dx * dx + dy * dy + dz * dz
            if (n < cap) {
                var i = n
                while (i > 0 && d2 < pickD2[i - 1]) {
                    pickD2[i] = pickD2[i - 1]
                    pickAsm[i] = pickAsm[i - 1]
                    i--
                }
                pickD2[i] = d2
                pickAsm[i] = assembly
                n++
            } else {
                // The list is full. An entry no closer than the current last one is dropped;
                // otherwise it shifts into place and the last entry falls off.
                if (d2 >= pickD2[n - 1]) continue
                var i = n - 1
                while (i > 0 && d2 < pickD2[i - 1]) {
                    pickD2[i] = pickD2[i - 1]
                    pickAsm[i] = pickAsm[i - 1]
                    i--
                }
                pickD2[i] = d2
                pickAsm[i] = assembly
            }
        }
        return n
    }

    private fun countPickedVines(n: Int): Int {
        var vines = 0
        for (i in 0 until n) {
            if (pickAsm[i]?.kind == SwayKind.VINE) vines++
        }
        return vines
    }

    private fun farthestPickedVine(n: Int): Int {
        for (i in n - 1 downTo 0) {
            if (pickAsm[i]?.kind == SwayKind.VINE) return i
        }
        return -1
    }

    /**
     * Shifts entries after index down one and clears the old last slot. The caller must decrement
     * its count.
     */
    private fun removePicked(index: Int, n: Int) {
        for (i in index until n - 1) {
            pickD2[i] = pickD2[i + 1]
            pickAsm[i] = pickAsm[i + 1]
        }
        pickAsm[n - 1] = null
    }

    /**
     * Returns true only when the drawn set changed, so callers can skip a skip-mesh diff.
     */
    private fun refreshMovingDraw(): Boolean {
        val player = Minecraft.getInstance().player
        // With no player or sway off, nothing is drawn moving. Clearing an already empty set
        // reports no change.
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
        val vineCap = vineDrawCap(cap)
        val pickN = pickNearest(player.x, player.y, player.z, cap, nearOnly = false, fromMovingDraw = false)
        lastPickN = pickN
        // Distance of the farthest newly picked assembly. It is the reference keepDraw uses for
        // assemblies that were already drawn.
        val nthD2 = if (pickN > 0) pickD2[pickN - 1] else 0.0
        val next = LinkedHashSet<BlockPos>(cap + 4)
        var vines = 0
        for (i in 0 until pickN) {
            if (next.size >= cap) break
            val assembly = pickAsm[i] ?: continue
            val vine = assembly.kind == SwayKind.VINE
            val grabbed = SwayGrab.holding(assembly.lantern)
            if (vine && !admitVine(vines, vineCap, grabbed)) continue
            if (next.add(assembly.lantern) && vine) vines++
        }
        // Second pass: assemblies drawn last time may stay if keepDraw accepts their distance, up
        // to the cap and vine quota.
        for (pos in movingDraw) {
            if (next.size >= cap) break
            if (pos in next) continue
            val assembly = assemblies[pos] ?: continue
            // Falls back to classifying from scratch when no LOD is stored for an assembly that is
            // still drawn.
            val lod = lods[pos] ?: classifyAssembly(assembly)
            val grabbed = SwayGrab.holding(pos)
            if (!grabbed && !drawsMoving(lod)) continue
            val dx = assembly.pivotX - player.x
            val dy = assembly.pivotY - player.y
            val dz = assembly.pivotZ - player.z
            val d2 = if (grabbed) -1.0 else dx * dx + dy * dy + dz * dz
            if (!keepDraw(d2, nthD2)) continue
            val vine = assembly.kind == SwayKind.VINE
            if (vine && !admitVine(vines, vineCap, grabbed)) continue
            if (next.add(pos) && vine) vines++
        }
        // A change of drawMax forces an update even when the set is the same.
        if (next.size == movingDraw.size && lastDrawMax == cap && movingDraw.containsAll(next)) return false
        lastDrawMax = cap
        movingDraw.clear()
        movingDraw.addAll(next)
        return true
    }

    private fun tickVisualRange(level: ClientLevel) {
        val player = Minecraft.getInstance().player
        // With no player the coordinates become Int.MIN_VALUE, which still compares as a block
        // change once a player appears.
        val bx = player?.blockPosition()?.x ?: Int.MIN_VALUE
        val by = player?.blockPosition()?.y ?: Int.MIN_VALUE
        val bz = player?.blockPosition()?.z ?: Int.MIN_VALUE
        val movedBlock = bx != lastRangeX || by != lastRangeY || bz != lastRangeZ
        // Throttle: runs when the player enters another block, or at least 2 game ticks after the
        // last run.
        if (!movedBlock && lastRangeTick != Long.MIN_VALUE && level.gameTime - lastRangeTick < 2L) return
        lastRangeX = bx
        lastRangeY = by
        lastRangeZ = bz
        lastRangeTick = level.gameTime
        classifyVisible()
        val swayOn = VisualConfig.hangingSway()
        val drawChanged = refreshMovingDraw()
        // The skip diff also runs when the sway setting flipped, even if the drawn set did not
        // change.
        if (!drawChanged && swayOn == lastSwayOn) return
        lastSwayOn = swayOn
        applySkipDiff(level)
    }

    @JvmStatic
    fun resyncMesh(level: ClientLevel) {
        refreshMeshSkip(level)
        for (assembly in assemblies.values) {
            for (part in assembly.parts) dirtySection(level, part)
        }
    }

    @JvmStatic
    fun rebuild(level: ClientLevel, center: BlockPos, radiusChunks: Int) {
        // Old parts are collected before clear() so their sections are remeshed and shown again,
        // even if the rescan drops them.
        val oldParts = ArrayList<BlockPos>()
        for (assembly in assemblies.values) oldParts.addAll(assembly.parts)
        clear()
        scanAround(level, center, radiusChunks)
        for (part in oldParts) dirtySection(level, part)
        for (assembly in assemblies.values) {
            for (part in assembly.parts) dirtySection(level, part)
        }
    }

    @JvmStatic
    fun scanAround(level: ClientLevel, center: BlockPos, radiusChunks: Int) {
        val cx = SectionPos.blockToSectionCoord(center.x)
        val cz = SectionPos.blockToSectionCoord(center.z)
        val source = level.chunkSource
        for (x in (cx - radiusChunks)..(cx + radiusChunks)) {
            for (z in (cz - radiusChunks)..(cz + radiusChunks)) {
                // Only chunks already loaded are scanned. Skip data is refreshed once after the
                // whole square instead of per chunk.
                if (source.hasChunk(x, z)) scanChunk(level, level.getChunk(x, z), false)
            }
        }
        refreshMeshSkip(level)
    }

    @JvmStatic
    fun clear() {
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
        lastPickN = 0
        lastDrawMax = -1
        lastSwayOn = true
        lastRangeX = Int.MIN_VALUE
        lastRangeY = Int.MIN_VALUE
        lastRangeZ = Int.MIN_VALUE
        lastRangeTick = Long.MIN_VALUE
        SwaySimulation.clear()
        HangingQuadBake.clear()
    }

    /**
     * Walks each column top down. It jumps over all-air sections and over whole chain or vine
     * columns once they are handled.
     */
    @JvmStatic
    fun scanChunk(level: ClientLevel, chunk: LevelChunk, updateSkip: Boolean = true) {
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
                    if (section.hasOnlyAir()) {
                        // Jumps to the block just below this section. Example: y = 70 is in
                        // section 4, which starts at 64, so y becomes 63.
                        y = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(y)) - 1
                        continue
                    }
                    cursor.set(originX + lx, y, originZ + lz)
                    val state = chunk.getBlockState(cursor)
                    if ((isHangingLantern(state) && VisualConfig.hangingLanterns()) ||
                        (isHangingSign(state) && VisualConfig.hangingSigns())
                    ) {
                        if (isHangingSign(state)) upsertHangingSign(level, cursor.immutable()) else upsertLantern(level, cursor.immutable())
                        y--
                        continue
                    }
                    if (isVerticalChain(state)) {
                        // Column walks use the level rather than the chunk, so they may cross into
                        // a neighbor chunk.
                        val bottom = columnBottom(level, cursor)
                        val below = bottom.below()
                        if (isHangingLantern(level.getBlockState(below))) upsertLantern(level, below.immutable())
                        else if (isHangingSign(level.getBlockState(below))) upsertHangingSign(level, below.immutable())
                        else if (VisualConfig.hangingBlocks() && isIsolatedHangingPayload(level, below))
                            upsertPayload(level, below.immutable())
                        else if (isHangingChainColumn(level, bottom)) upsertChain(level, bottom)
                        // The block below the column is visited next. Upserting an identical
                        // assembly again only refreshes its bookkeeping.
                        y = bottom.y - 1
                        continue
                    }
                    if (isVine(state)) {
                        val bottom = vineColumnBottom(level, cursor)
                        if (VisualConfig.hangingVines() && isHangingVineColumn(level, bottom)) upsertVine(level, bottom)
                        y = bottom.y - 1
                        continue
                    }
                    y--
                }
            }
        }
        if (updateSkip) refreshMeshSkip(level)
    }

    @JvmStatic
    fun removeChunk(level: ClientLevel, chunk: LevelChunk) {
        val chunkPos = chunk.pos
        val toRemove = assemblies.keys.filter {
            // Block-to-chunk coordinate by arithmetic shift, so negative coordinates map correctly
            // (x = -1 gives chunk -1). Parts share their id's x and z, so removing by id covers
            // them.
            it.x shr 4 == chunkPos.x && it.z shr 4 == chunkPos.z
        }
        for (id in toRemove) removeAssembly(level, id)
    }

    /** Skips an incoming hanging block in the section mesh while it sways near the player. */
    fun preHideIncoming(level: ClientLevel, pos: BlockPos, incoming: BlockState) {
        // Checks treat pos as already holding incoming, through the *At helpers. The skip can then
        // be in place when the section is rebuilt with the new block.
        if (!VisualConfig.hangingSway() || incoming.isAir) return
        if ((isHangingLantern(incoming) && VisualConfig.hangingLanterns()) ||
            (isHangingSign(incoming) && VisualConfig.hangingSigns()) ||
            shouldHideIncomingChain(level, pos, incoming) ||
            (VisualConfig.hangingVines() && shouldHideIncomingVine(level, pos, incoming)) ||
            (VisualConfig.hangingBlocks() && wouldBePayload(level, pos, incoming))
        ) {
            // Only near-enough positions are hidden early. Farther ones are only dirtied and left
            // to the normal refresh.
            if (playerNearPivot(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5)) {
                if (meshSkip.add(BlockPos.asLong(pos.x, pos.y, pos.z))) publishSkipSnapshot()
            }
            dirtySection(level, pos)
        }
    }

    fun onBlockChanged(level: ClientLevel, pos: BlockPos) {
        val state = level.getBlockState(pos)
        // Cheap exit for changes that touch nothing tracked, skipped or adjacent to either.
        if (!isTrackedBlock(state) && !meshSkip.contains(BlockPos.asLong(pos.x, pos.y, pos.z)) &&
            !assemblies.containsKey(pos) && !adjacentToTracked(level, pos)
        ) return
        val around = arrayOf(
            pos, pos.above(), pos.below(),
            pos.north(), pos.south(), pos.east(), pos.west(),
        )
        // Every affected assembly is detached before any is rebuilt, so upserts don't meet stale
        // ownership. keepSkip leaves meshSkip alone until refreshMeshSkip reconciles it at the
        // end.
        for (candidate in around) detachAt(level, candidate, keepSkip = true)
        for (candidate in around) upsertFrom(level, candidate)
        refreshMeshSkip(level)
    }

    private fun upsertFrom(level: ClientLevel, pos: BlockPos) {
        if (!level.isLoaded(pos)) return
        val state = level.getBlockState(pos)
        if (isHangingLantern(state)) upsertLantern(level, pos.immutable())
        else if (isHangingSign(state)) upsertHangingSign(level, pos.immutable())
        else if (isVerticalChain(state)) {
            val bottom = columnBottom(level, pos)
            val below = bottom.below()
            when {
                isHangingLantern(level.getBlockState(below)) -> upsertLantern(level, below.immutable())
                isHangingSign(level.getBlockState(below)) -> upsertHangingSign(level, below.immutable())
                VisualConfig.hangingBlocks() && isIsolatedHangingPayload(level, below) -> upsertPayload(level, below.immutable())
                else -> if (isHangingChainColumn(level, bottom)) upsertChain(level, bottom)
            }
        } else if (isVine(state)) {
            val bottom = vineColumnBottom(level, pos)
            if (isHangingVineColumn(level, bottom)) upsertVine(level, bottom)
        } else if (VisualConfig.hangingBlocks() && isIsolatedHangingPayload(level, pos)) {
            upsertPayload(level, pos.immutable())
        }
    }

    private fun adjacentToTracked(level: ClientLevel, pos: BlockPos): Boolean =
        arrayOf(pos.above(), pos.below(), pos.north(), pos.south(), pos.east(), pos.west())
            .any {
                level.isLoaded(it) && (isTrackedBlock(level.getBlockState(it)) ||
                    meshSkip.contains(BlockPos.asLong(it.x, it.y, it.z)))
            }

    private fun detachAt(level: ClientLevel, pos: BlockPos, keepSkip: Boolean = false) {
        val hit = assemblies.values.filter { pos == it.lantern || pos in it.parts }
        for (assembly in hit) removeAssembly(level, assembly.lantern, updateMesh = !keepSkip)
    }

    /**
     * Recomputes LODs and the drawn set, records the sway state tickVisualRange compares against,
     * then reconciles meshSkip.
     */
    private fun refreshMeshSkip(level: ClientLevel) {
        classifyVisible()
        refreshMovingDraw()
        lastSwayOn = VisualConfig.hangingSway()
        applySkipDiff(level)
    }

    private fun applySkipDiff(level: ClientLevel) {
        // An asleep assembly is left out of nextSkip, so the section mesh draws its parts again.
        tesrSleep.removeIf { it !in movingDraw }
        nextSkip.clear()
        if (VisualConfig.hangingSway()) {
            for (id in movingDraw) {
                if (id in tesrSleep) continue
                val assembly = assemblies[id] ?: continue
                SwaySimulation.bind(assembly)
                for (part in assembly.parts) {
                    nextSkip.add(BlockPos.asLong(part.x, part.y, part.z))
                }
            }
            // Simulations are kept only for assemblies in the drawn set.
            SwaySimulation.dropNotDrawn(movingDraw)
        }
        var dirty = false
        val it = meshSkip.iterator()
        while (it.hasNext()) {
            val key = it.next()
            if (key in nextSkip) continue
            it.remove()
            dirty = true
            // Every added or removed skip key queues its section once. The queue is flushed in
            // full here rather than by budget, because the skip set changed.
            enqueueSkipDirty(BlockPos.of(key))
        }
        for (key in nextSkip) {
            if (meshSkip.add(key)) {
                dirty = true
                enqueueSkipDirty(BlockPos.of(key))
            }
        }
        // Also republishes when the snapshot size drifted from meshSkip, for example after
        // preHideIncoming added keys directly.
        if (dirty || skipSnap.size != meshSkip.size) publishSkipSnapshot()
        if (dirty) flushSkipDirtyNow(level)
    }

    private fun publishSkipSnapshot() {
        if (meshSkip.isEmpty()) {
            skipSnap = LongArray(0)
            skipEmpty = true
            return
        }
        val next = LongArray(meshSkip.size)
        var i = 0
        for (key in meshSkip) next[i++] = key
        next.sort()
        skipSnap = next
        skipEmpty = false
    }

    private fun shouldHideIncomingChain(level: ClientLevel, pos: BlockPos, incoming: BlockState): Boolean {
        if (!isVerticalChain(incoming)) return false
        // The incoming state is used at pos while walking the column, so a chain being placed
        // counts as part of it.
        val bottom = columnBottomAt(level, pos, pos, incoming)
        val below = bottom.below()
        if (!level.isLoaded(below)) return false
        val belowState = stateAt(level, below, pos, incoming)
        val hangingTip = when {
            isHangingLantern(belowState) -> VisualConfig.hangingLanterns()
            isHangingSign(belowState) -> VisualConfig.hangingSigns()
            else -> VisualConfig.hangingChains() && !hasSupportAt(level, below, pos, incoming)
        }
        if (!hangingTip) return false
        val top = columnTopAt(level, bottom, pos, incoming)
        val above = top.above()
        return level.isLoaded(above) && hasSupportAt(level, above, pos, incoming)
    }

    private fun shouldHideIncomingVine(level: ClientLevel, pos: BlockPos, incoming: BlockState): Boolean {
        if (!isVine(incoming)) return false
        val bottom = vineColumnBottomAt(level, pos, pos, incoming)
        return isHangingVineColumnAt(level, bottom, pos, incoming)
    }

    private fun wouldBePayload(level: ClientLevel, pos: BlockPos, incoming: BlockState): Boolean {
        // Payload rules: allowed block path, solid itself, a chain directly above, and no support
        // below or on any horizontal side.
        if (!HangingPayloadMath.allowPath(RegistryPathCache.blockPath(incoming.block))) return false
        if (!hasSupportAt(level, pos, pos, incoming)) return false
        if (!isVerticalChain(stateAt(level, pos.above(), pos, incoming))) return false
        for (side in arrayOf(pos.below(), pos.north(), pos.south(), pos.east(), pos.west())) {
            if (hasSupportAt(level, side, pos, incoming)) return false
        }
        return true
    }

    private fun stateAt(level: ClientLevel, at: BlockPos, overridePos: BlockPos, overrideState: BlockState): BlockState =
        if (at == overridePos) overrideState else level.getBlockState(at)

    /**
     * overridePos counts as loaded even if the level says otherwise.
     */
    private fun hasSupportAt(level: ClientLevel, at: BlockPos, overridePos: BlockPos, overrideState: BlockState): Boolean {
        if (!level.isLoaded(at) && at != overridePos) return false
        val state = stateAt(level, at, overridePos, overrideState)
        if (state.isAir || isTrackedBlock(state)) return false
        // A position currently skipped in the mesh counts as support without checking its
        // collision shape.
        if (at != overridePos && shouldSkipMesh(at)) return true
        return !state.getCollisionShape(level, at).isEmpty
    }

    private fun chainAt(level: ClientLevel, at: BlockPos, overridePos: BlockPos, overrideState: BlockState): Boolean =
        isVerticalChain(stateAt(level, at, overridePos, overrideState))

    private fun columnBottomAt(level: ClientLevel, from: BlockPos, overridePos: BlockPos, overrideState: BlockState): BlockPos {
        val cursor = from.mutable()
        // Bounded to MAX_CHAIN (32) steps. A longer column is cut at that length, and an unloaded
        // neighbor ends the walk.
        repeat(MAX_CHAIN) {
            val below = cursor.below()
            if (!level.isLoaded(below) && below != overridePos) return cursor.immutable()
            if (!chainAt(level, below, overridePos, overrideState)) return cursor.immutable()
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun columnTopAt(level: ClientLevel, bottom: BlockPos, overridePos: BlockPos, overrideState: BlockState): BlockPos {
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
            val state = level.getBlockState(below)
            if (!isVerticalChain(state)) return cursor.immutable()
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun columnTop(level: ClientLevel, bottom: BlockPos): BlockPos {
        val cursor = bottom.mutable()
        repeat(MAX_CHAIN) {
            val above = cursor.above()
            if (!level.isLoaded(above)) return cursor.immutable()
            val state = level.getBlockState(above)
            if (!isVerticalChain(state)) return cursor.immutable()
            cursor.move(0, 1, 0)
        }
        return cursor.immutable()
    }

    /**
     * A bare chain column hangs only when nothing supports it from below, its tip is not a
     * lantern, sign or payload (those own the chain), and the block above its top gives support.
     */
    private fun isHangingChainColumn(level: ClientLevel, bottom: BlockPos): Boolean {
        val state = level.getBlockState(bottom)
        if (!isVerticalChain(state)) return false
        val below = bottom.below()
        if (!level.isLoaded(below)) return false
        if (hasSupport(level, below)) return false
        if (isHangingLantern(level.getBlockState(below))) return false
        if (isHangingSign(level.getBlockState(below))) return false
        if (VisualConfig.hangingBlocks() && isIsolatedHangingPayload(level, below)) return false
        val top = columnTop(level, bottom)
        val above = top.above()
        return level.isLoaded(above) && hasSupport(level, above)
    }

    private fun vineColumnBottom(level: ClientLevel, from: BlockPos): BlockPos {
        val cursor = from.mutable()
        repeat(MAX_VINE) {
            val below = cursor.below()
            if (!level.isLoaded(below)) return cursor.immutable()
            if (!isVine(level.getBlockState(below))) return cursor.immutable()
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun vineColumnTop(level: ClientLevel, bottom: BlockPos): BlockPos {
        val cursor = bottom.mutable()
        repeat(MAX_VINE) {
            val above = cursor.above()
            if (!level.isLoaded(above)) return cursor.immutable()
            if (!isVine(level.getBlockState(above))) return cursor.immutable()
            cursor.move(0, 1, 0)
        }
        return cursor.immutable()
    }

    private fun isHangingVineColumn(level: ClientLevel, bottom: BlockPos): Boolean =
        isHangingVineColumnAt(level, bottom, bottom, level.getBlockState(bottom))

    /**
     * The bottom must be the lowest vine. Every block up to the top must be loaded and a vine; any
     * gap rejects the whole strand.
     */
    private fun isHangingVineColumnAt(level: ClientLevel, bottom: BlockPos, overridePos: BlockPos, overrideState: BlockState): Boolean {
        if (!isVineAt(level, bottom, overridePos, overrideState)) return false
        val below = bottom.below()
        if ((level.isLoaded(below) || below == overridePos) && isVineAt(level, below, overridePos, overrideState)) return false
        val top = vineColumnTopAt(level, bottom, overridePos, overrideState)
        var hugging = 0
        var free = 0
        val cursor = bottom.mutable()
        for (i in 0 until MAX_VINE) {
            if (!(level.isLoaded(cursor) || cursor == overridePos)) return false
            if (!isVineAt(level, cursor, overridePos, overrideState)) return false
            // Counts blocks that touch horizontal support against free ones. HangingVineMath
            // weighs both with the anchor.
            if (hugsHorizontalAt(level, cursor, overridePos, overrideState)) hugging++ else free++
            if (cursor.x == top.x && cursor.y == top.y && cursor.z == top.z) break
            cursor.move(0, 1, 0)
        }
        val above = top.above()
        val ceiling = (level.isLoaded(above) || above == overridePos) &&
            vineCeilingAt(level, above, overridePos, overrideState)
        // The strand is anchored either by a ceiling above its top or by side support at its top.
        val sideAnchor = hugsHorizontalAt(level, top, overridePos, overrideState)
        return HangingVineMath.isHangingStrand(ceiling || sideAnchor, hugging, free)
    }

    private fun vineCeilingAt(level: ClientLevel, at: BlockPos, overridePos: BlockPos, overrideState: BlockState): Boolean {
        if (!level.isLoaded(at) && at != overridePos) return false
        val state = stateAt(level, at, overridePos, overrideState)
        return HangingVineMath.vineCeilingAnchor(state.isAir, isTrackedBlock(state))
    }

    private fun isVineAt(level: ClientLevel, at: BlockPos, overridePos: BlockPos, overrideState: BlockState): Boolean =
        isVine(stateAt(level, at, overridePos, overrideState))

    private fun hugsHorizontalAt(level: ClientLevel, at: BlockPos, overridePos: BlockPos, overrideState: BlockState): Boolean {
        for (side in arrayOf(at.north(), at.south(), at.east(), at.west())) {
            if (hasSupportAt(level, side, overridePos, overrideState)) return true
        }
        return false
    }

    private fun vineColumnBottomAt(level: ClientLevel, from: BlockPos, overridePos: BlockPos, overrideState: BlockState): BlockPos {
        val cursor = from.mutable()
        repeat(MAX_VINE) {
            val below = cursor.below()
            if (!level.isLoaded(below) && below != overridePos) return cursor.immutable()
            if (!isVineAt(level, below, overridePos, overrideState)) return cursor.immutable()
            cursor.move(0, -1, 0)
        }
        return cursor.immutable()
    }

    private fun vineColumnTopAt(level: ClientLevel, from: BlockPos, overridePos: BlockPos, overrideState: BlockState): BlockPos {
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
        if (state.isAir || isTrackedBlock(state)) return false
        if (shouldSkipMesh(pos)) return true
        return !state.getCollisionShape(level, pos).isEmpty
    }

    @JvmStatic
    fun assemblyAt(pos: BlockPos): SwayAssembly? {
        assemblies[pos]?.let { return it }
        val owner = partOwner[BlockPos.asLong(pos.x, pos.y, pos.z)] ?: return null
        return assemblies[owner]
    }

    private fun upsertLantern(level: ClientLevel, lantern: BlockPos) {
        if (!VisualConfig.hangingLanterns()) return removeAssembly(level, lantern)
        val state = level.getBlockState(lantern)
        if (!isHangingLantern(state)) return removeAssembly(level, lantern)
        val chains = collectChainsAbove(level, lantern)
        val ordered = ArrayList<BlockPos>()
        ordered.addAll(chains.asReversed())
        ordered.add(lantern)
        putAssembly(level, lantern, ordered, SwayKind.LANTERN, 1f, 1f, 1f)
    }

    private fun upsertHangingSign(level: ClientLevel, sign: BlockPos) {
        if (!VisualConfig.hangingSigns()) return removeAssembly(level, sign)
        val state = level.getBlockState(sign)
        if (!isHangingSign(state)) return removeAssembly(level, sign)
        val hinge = hingeAxis(state)
        val hx = hinge[0]
        val hz = hinge[1]
        // A hinge shorter than 0.1 (squared length 0.01 or less) falls back to the X axis.
        val axis = if (hx * hx + hz * hz > 0.01f) hinge else floatArrayOf(1f, 0f)
        val mass = HangingMass.SIGN
        putAssembly(
            level,
            sign,
            listOf(sign),
            SwayKind.LANTERN,
            mass.mass,
            mass.drive,
            mass.swayMul,
            axis[0],
            axis[1],
            isWallHangingSign(state),
            modelYaw(state),
        )
    }

    /**
     * Parts come from the top of the chain down to the bottom block, which is the id.
     */
    private fun upsertChain(level: ClientLevel, bottom: BlockPos) {
        if (!VisualConfig.hangingChains()) return removeAssembly(level, bottom)
        if (!isHangingChainColumn(level, bottom)) return removeAssembly(level, bottom)
        val ordered = collectColumnTopDown(level, bottom)
        if (ordered.isEmpty()) return removeAssembly(level, bottom)
        // Fixed mass, drive and sway multiplier for bare chains.
        putAssembly(level, bottom, ordered, SwayKind.CHAIN, 0.88f, 0.75f, 0.88f)
    }

    private fun upsertVine(level: ClientLevel, bottom: BlockPos) {
        if (!VisualConfig.hangingVines()) return removeAssembly(level, bottom)
        if (!isHangingVineColumn(level, bottom)) return removeAssembly(level, bottom)
        val ordered = collectVineColumnTopDown(level, bottom)
        if (ordered.isEmpty()) return removeAssembly(level, bottom)
        putAssembly(level, bottom, ordered, SwayKind.VINE, 0.72f, 0.78f, 1.05f)
    }

    private fun upsertPayload(level: ClientLevel, payload: BlockPos) {
        if (!VisualConfig.hangingBlocks()) return removeAssembly(level, payload)
        if (!isIsolatedHangingPayload(level, payload)) return removeAssembly(level, payload)
        val chains = collectChainsAbove(level, payload)
        if (chains.isEmpty()) return removeAssembly(level, payload)
        // Payload mass, drive and sway multiplier come from the block itself through payloadFeel.
        val feel = payloadFeel(level, payload)
        val ordered = ArrayList<BlockPos>()
        ordered.addAll(chains.asReversed())
        ordered.add(payload)
        putAssembly(level, payload, ordered, SwayKind.PAYLOAD, feel.mass, feel.drive, feel.swayMul)
    }

    /**
     * Parts are ordered top down. Any other assembly that owns one of these parts is removed
     * first, without a mesh update; its parts are cleaned up below if nothing else claims them.
     */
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
        val overlapping = LinkedHashSet<BlockPos>()
        for (part in ordered) {
            val owner = partOwner[BlockPos.asLong(part.x, part.y, part.z)] ?: continue
            if (owner != id) overlapping.add(owner)
        }
        val droppedParts = ArrayList<BlockPos>()
        for (owner in overlapping) {
            droppedParts.addAll(assemblies[owner]?.parts ?: emptyList())
        }
        for (owner in overlapping) removeAssembly(level, owner, updateMesh = false)
        val hinged = hingeX * hingeX + hingeZ * hingeZ > 0.01f
        // Hinged signs pivot on the sign block plus the model offset. Everything else pivots on
        // the top face of its highest part. Example: top chain at (10, 70, -3) gives a pivot of
        // (10.5, 71.0, -2.5).
        val anchor = if (hinged) ordered.last() else ordered.first()
        val pivotY = if (hinged) anchor.y.toDouble() + HangingSignHinge.modelPivotY(wallHinge) else (anchor.y + 1.0)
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
        // An equal assembly keeps the stored instance and only refreshes ownership, LOD and
        // binding. Sections and light are left alone.
        if (previous == assembly) {
            rememberParts(assembly.parts, id)
            val lod = classifyAssembly(assembly)
            rememberLod(id, lod)
            if (drawsMoving(lod)) SwaySimulation.bind(assembly)
            return
        }
        // Conditional removal leaves parts that another assembly has since claimed.
        previous?.parts?.forEach { forgetPart(it, id) }
        assemblies[id] = assembly
        rememberParts(assembly.parts, id)
        val lod = classifyAssembly(assembly)
        rememberLod(id, lod)
        var skipDirty = false
        if (previous != null) {
            for (part in previous.parts) {
                // A part no longer owned is unhidden, remeshed and relit so the static block
                // reappears.
                if (!partOwned(part)) {
                    if (meshSkip.remove(BlockPos.asLong(part.x, part.y, part.z))) skipDirty = true
                    dirtySection(level, part)
                    refreshLight(level, part)
                }
            }
        }
        for (part in droppedParts) {
            if (!partOwned(part)) {
                if (meshSkip.remove(BlockPos.asLong(part.x, part.y, part.z))) skipDirty = true
                dirtySection(level, part)
                refreshLight(level, part)
            }
        }
        if (drawsMoving(lod)) SwaySimulation.bind(assembly) else SwaySimulation.drop(id)
        if (previous != assembly) {
            previous?.parts?.forEach { dirtySection(level, it) }
            assembly.parts.forEach { dirtySection(level, it) }
        }
        if (previous == null || previous != assembly) {
            for (part in assembly.parts) refreshLight(level, part)
        }
        if (skipDirty) publishSkipSnapshot()
    }

    /**
     * With updateMesh false, meshSkip and the sections are left for the caller to reconcile.
     */
    private fun removeAssembly(level: ClientLevel, id: BlockPos, updateMesh: Boolean = true) {
        val previous = assemblies.remove(id) ?: return
        lods.remove(id)
        candidates.remove(id)
        movingDraw.remove(id)
        forgetParts(previous.parts, id)
        SwaySimulation.drop(id)
        if (!updateMesh) return
        var skipDirty = false
        for (pos in previous.parts) {
            if (!partOwned(pos) && meshSkip.remove(BlockPos.asLong(pos.x, pos.y, pos.z))) skipDirty = true
            dirtySection(level, pos)
            refreshLight(level, pos)
        }
        if (skipDirty) publishSkipSnapshot()
    }

    private fun rememberParts(parts: List<BlockPos>, owner: BlockPos) {
        for (part in parts) partOwner[BlockPos.asLong(part.x, part.y, part.z)] = owner
    }

    private fun forgetParts(parts: List<BlockPos>, owner: BlockPos) {
        for (part in parts) forgetPart(part, owner)
    }

    /**
     * Removes the mapping only while it still points at this owner, so a newer owner's claim
     * survives.
     */
    private fun forgetPart(part: BlockPos, owner: BlockPos) {
        partOwner.remove(BlockPos.asLong(part.x, part.y, part.z), owner)
    }

    private fun partOwned(part: BlockPos): Boolean =
        partOwner.containsKey(BlockPos.asLong(part.x, part.y, part.z))

    /**
     * Returns chains bottom up, starting just above the block. Callers reverse them to get
     * top-down order.
     */
    private fun collectChainsAbove(level: ClientLevel, lantern: BlockPos): List<BlockPos> {
        val chains = ArrayList<BlockPos>(8)
        val cursor = lantern.mutable().move(0, 1, 0)
        repeat(MAX_CHAIN) {
            if (!level.isLoaded(cursor)) return chains
            val state = level.getBlockState(cursor)
            if (!isVerticalChain(state)) return chains
            chains.add(cursor.immutable())
            cursor.move(0, 1, 0)
        }
        return chains
    }

    private fun collectColumnTopDown(level: ClientLevel, bottom: BlockPos): List<BlockPos> {
        val chains = ArrayList<BlockPos>(8)
        val cursor = bottom.mutable()
        repeat(MAX_CHAIN) {
            // return@repeat only ends this iteration. The cursor stays put, so later iterations
            // fail the same check and add nothing.
            if (!level.isLoaded(cursor)) return@repeat
            val state = level.getBlockState(cursor)
            if (!isVerticalChain(state)) return@repeat
            chains.add(cursor.immutable())
            cursor.move(0, 1, 0)
        }
        return chains.asReversed()
    }

    private fun collectVineColumnTopDown(level: ClientLevel, bottom: BlockPos): List<BlockPos> {
        val top = vineColumnTop(level, bottom)
        val ceiling = level.isLoaded(top.above()) && hasSupport(level, top.above())
        // Without a ceiling above, the upper vines that hug a wall are skipped. The strand starts
        // at the first free vine below them, or at the bottom.
        val from = if (ceiling) top
        else {
            val skip = top.mutable()
            while (skip.y > bottom.y) {
                val state = level.getBlockState(skip)
                if (!isVine(state)) break
                if (!hugsHorizontalSolid(level, skip)) break
                skip.move(0, -1, 0)
            }
            skip.immutable()
        }
        if (!level.isLoaded(from)) return emptyList()
        if (!isVine(level.getBlockState(from))) return emptyList()
        val vines = ArrayList<BlockPos>(16)
        val cursor = from.mutable()
        var stepped = 0
        while (stepped++ < MAX_VINE) {
            if (!level.isLoaded(cursor)) break
            val state = level.getBlockState(cursor)
            if (!isVine(state)) break
            vines.add(cursor.immutable())
            if (cursor.y <= bottom.y) break
            cursor.move(0, -1, 0)
        }
        return vines
    }

    fun relightAll() {
        val level = Minecraft.getInstance().level ?: return
        for (assembly in assemblies.values) {
            refreshLight(level, assembly.lantern)
            for (pos in assembly.parts) refreshLight(level, pos)
        }
    }

    /**
     * blockRadius becomes a section range per axis. Example: x = 15 with radius 2 spans blocks
     * 13..17, sections 0..1. cap limits distinct sections in total, at least 1.
     */
    fun dirtyNearCells(level: ClientLevel, cells: Collection<Long>, blockRadius: Int, cap: Int = Int.MAX_VALUE) {
        if (cells.isEmpty()) return
        val radius = blockRadius.coerceAtLeast(0)
        val seen = HashSet<Long>()
        val limit = cap.coerceAtLeast(1)
        for (cell in cells) {
            val x = BlockPos.getX(cell)
            val y = BlockPos.getY(cell)
            val z = BlockPos.getZ(cell)
            val minX = SectionPos.blockToSectionCoord(x - radius)
            val maxX = SectionPos.blockToSectionCoord(x + radius)
            val minY = SectionPos.blockToSectionCoord(y - radius)
            val maxY = SectionPos.blockToSectionCoord(y + radius)
            val minZ = SectionPos.blockToSectionCoord(z - radius)
            val maxZ = SectionPos.blockToSectionCoord(z + radius)
            for (sx in minX..maxX) for (sy in minY..maxY) for (sz in minZ..maxZ) {
                if (seen.add(SectionPos.asLong(sx, sy, sz))) {
                    dirtySectionCoords(level, sx, sy, sz, queue = true)
                    if (seen.size >= limit) return
                }
            }
        }
    }

    fun dirtyLightCells(level: ClientLevel, cells: Collection<Long>) {
        if (cells.isEmpty()) return
        val seen = HashSet<Long>()
        val neighborRadius = 0
        for (cell in cells) {
            val sx = SectionPos.blockToSectionCoord(BlockPos.getX(cell))
            val sy = SectionPos.blockToSectionCoord(BlockPos.getY(cell))
            val sz = SectionPos.blockToSectionCoord(BlockPos.getZ(cell))
            // With neighborRadius 0 this covers only the cell's own section.
            for (dx in -neighborRadius..0) for (dy in -neighborRadius..0) for (dz in -neighborRadius..0) {
                if (seen.add(SectionPos.asLong(sx + dx, sy + dy, sz + dz))) {
                    dirtySectionCoords(level, sx + dx, sy + dy, sz + dz, important = false, queue = true)
                }
            }
        }
    }

    private fun refreshLight(level: ClientLevel, pos: BlockPos) {
        // Light errors are ignored; light is refreshed again on later changes.
        try {
            level.lightEngine.checkBlock(pos)
        } catch (_: Exception) {
        }
    }

    private fun dirtySection(level: ClientLevel, pos: BlockPos, important: Boolean = true) {
        dirtySectionCoords(
            level,
            SectionPos.blockToSectionCoord(pos.x),
            SectionPos.blockToSectionCoord(pos.y),
            SectionPos.blockToSectionCoord(pos.z),
            important = important,
            queue = true,
        )
    }

    private fun enqueueSkipDirty(pos: BlockPos) {
        val key = SectionPos.asLong(
            SectionPos.blockToSectionCoord(pos.x),
            SectionPos.blockToSectionCoord(pos.y),
            SectionPos.blockToSectionCoord(pos.z),
        )
        if (pendingSkipSet.add(key)) pendingSkipSections.addLast(key)
    }

    private fun flushSkipDirty(level: ClientLevel) {
        val player = Minecraft.getInstance().player
        val speed = if (player == null) 0f else {
            val mx = player.deltaMovement.x
            val mz = player.deltaMovement.z
            sqrt(mx * mx + mz * mz).toFloat()
        }
        val cap = skipDirtyBudget(speed, level.gameTime)
        repeat(cap) {
            if (pendingSkipSections.isEmpty()) return
            flushSkipSection(level, pendingSkipSections.removeFirst())
        }
    }

    private fun flushSkipDirtyNow(level: ClientLevel) {
        while (pendingSkipSections.isNotEmpty()) flushSkipSection(level, pendingSkipSections.removeFirst())
    }

    private fun flushSkipSection(level: ClientLevel, key: Long) {
        pendingSkipSet.remove(key)
        dirtySectionCoords(level, SectionPos.x(key), SectionPos.y(key), SectionPos.z(key), important = false, queue = true)
    }

    private fun dirtySectionCoords(
        level: ClientLevel,
        sx: Int,
        sy: Int,
        sz: Int,
        important: Boolean = true,
        queue: Boolean,
    ) {
        // queue only starts the countdown. The section is marked dirty right away either way.
        if (queue) remeshTicks[SectionPos.asLong(sx, sy, sz)] = REMESH_TICKS
        // Tries the renderer's four-argument setSectionDirty once through reflection and caches
        // it. After any lookup or call failure it always uses the level's neighbor-dirtying call
        // instead, and the important flag is lost.
        if (!importantDirtyFailed) {
            try {
                val renderer = Minecraft.getInstance().levelRenderer
                var method = importantDirty
                if (method == null) {
                    method = findImportantDirty(renderer.javaClass)
                    importantDirty = method
                    if (method == null) importantDirtyFailed = true
                }
                if (method != null) {
                    method.invoke(renderer, sx, sy, sz, important)
                    return
                }
            } catch (_: Exception) {
                importantDirtyFailed = true
            }
        }
        level.setSectionDirtyWithNeighbors(sx, sy, sz)
    }

    @Volatile
    private var importantDirty: Method? = null

    @Volatile
    private var importantDirtyFailed = false

    /**
     * Walks the class and its superclasses, because the method may be declared on a parent or be
     * private.
     */
    private fun findImportantDirty(cls: Class<*>): Method? {
        var c: Class<*>? = cls
        while (c != null) {
            for (m in c.declaredMethods) {
                val params = m.parameterTypes
                if (m.name == "setSectionDirty" && params.size == 4 &&
                    params[0] == Int::class.javaPrimitiveType &&
                    params[1] == Int::class.javaPrimitiveType &&
                    params[2] == Int::class.javaPrimitiveType &&
                    params[3] == Boolean::class.javaPrimitiveType
                ) {
                    m.isAccessible = true
                    return m
                }
            }
            c = c.superclass
        }
        return null
    }
}
