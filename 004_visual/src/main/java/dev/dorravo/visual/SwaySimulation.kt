/*
 * Runs a client-side sway simulation for hanging assemblies and advances it once per game tick.
 * Each assembly keeps a working ChainSim in `chains`, keyed by its lantern block, and a copied
 * pose in `renderChains` that drawing reads through `sim`. `tick` drains queued blasts, sorts the
 * drawn assemblies nearest first and calls `tickDrawn` under a busy flag. `tickDrawn` rebuilds
 * missing or mismatched sims, steps a hinge pendulum or ChainPhysics, then applies blasts, entity
 * pushes and grab pulls before resolving blocks and assembly pairs. Only after that does
 * `publishRender` copy each changed sim into its render twin. Scratch lists, the box pool and the
 * per-entity motion maps are shared across calls, and `clear` empties them.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import unnamed.BlastImpulse
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB

/** Client-only hanging sway + entity collision. */
object SwaySimulation {
    private const val CHAIN_RADIUS = 0.08f
    private const val PAYLOAD_RADIUS = 0.5f
    /**
     * Shift length, in blocks, below which a separation result is ignored. Every entity, world and
     * pair extraction step uses it, so contacts shallower than this neither move nodes nor count
     * as movement.
     */
    private const val CONTACT_SLOP = 0.003f
    /**
     * Upper bound on `extractFromWorld` passes in `resolveWorld`. An assembly that is already near
     * its rest pose gets a single pass instead.
     */
    private const val WORLD_ITERS = 3
    /**
     * Upper bound on pair-collision rounds in `resolvePairs`. The loop stops earlier once a round
     * moves nothing.
     */
    private const val PAIR_ITERS = 3
    /**
     * Seconds per game tick. Hinge velocity is always derived against this value, while the chain
     * step uses it multiplied by the LOD stride; for example, a stride of 3 gives a dt of 0.15.
     */
    private const val TICK_DT = 0.05f
    private const val COLLIDE_RANGE2 = 256.0

    /**
     * Working sims keyed by lantern block, mutated by physics. At the end of `tickDrawn`, entries
     * for lanterns that were not drawn that tick are pruned.
     */
    private val chains = ConcurrentHashMap<BlockPos, ChainSim>()
    /**
     * Render copies returned by `sim`. `putSim` and `publishRender` update them only after a step
     * has finished, so readers never see a pose halfway through a tick's steps.
     */
    private val renderChains = ConcurrentHashMap<BlockPos, ChainSim>()

    /**
     * Guards `tick` against overlapping runs. A caller that finds it already set only holds the
     * render poses and returns without stepping anything.
     */
    private val physicsBusy = AtomicBoolean(false)

    /**
     * Game time at which each lantern was last processed. A second pass over the same lantern
     * within the same game time is skipped.
     */
    private val lastTick = ConcurrentHashMap<BlockPos, Long>()
    /**
     * Entity ids that were in contact with each lantern during its last `applyEntityForces`. An id
     * missing from this set marks a first touch, which gets the stronger push amount.
     */
    private val lastContact = ConcurrentHashMap<BlockPos, Set<Int>>()
    /**
     * Last horizontal motion of at least 0.02 blocks recorded for each entity id, with its tick in
     * `lastMotionTick`. These serve as fallback input when an entity is barely moving at the
     * moment it touches an assembly.
     */
    private val lastMotionX = ConcurrentHashMap<Int, Double>()
    private val lastMotionZ = ConcurrentHashMap<Int, Double>()
    private val lastMotionTick = ConcurrentHashMap<Int, Long>()
    /**
     * Each entry holds x, y, z and the raw packet radius. A concurrent queue lets `queueBlast` be
     * called from any thread, and `drainBlasts` empties it at the start of each tick.
     */
    private val pendingBlasts = ConcurrentLinkedQueue<FloatArray>()
    /**
     * Lanterns whose sim was just created by `bind`. `tickDrawn` removes the mark and skips
     * stepping once, so the fresh rest pose is published before it is ever moved.
     */
    private val restThisTick = ConcurrentHashMap.newKeySet<BlockPos>()

    /**
     * Empties every map, scratch list and grab state, and moves pooled world boxes back into the
     * pool. Afterwards the next tick rebuilds each sim from `createSim`.
     */
    fun clear() {
        chains.clear()
        renderChains.clear()
        lastTick.clear()
        lastContact.clear()
        lastMotionX.clear()
        lastMotionZ.clear()
        lastMotionTick.clear()
        pendingBlasts.clear()
        restThisTick.clear()
        dirtyRender.clear()
        cachedEntities.clear()
        liveScratch.clear()
        activeScratch.clear()
        chainActiveScratch.clear()
        pairsScratch.clear()
        livingScratch.clear()
        arrowScratch.clear()
        moverScratch.clear()
        drawnScratch.clear()
        recycleWorldBoxes()
        SwayGrab.clear()
    }

    /**
     * Feeds `rememberVelocity` for each entity so `applyEntityForces` can fall back on recent
     * motion. An entity that barely moved this tick keeps its older entry.
     */
    fun rememberNearby(entities: List<Entity>, gameTime: Long) {
        for (entity in entities) {
            rememberVelocity(entity, gameTime)
        }
    }

    /**
     * Forgets one lantern in every per-lantern map and in the grab state. Per-entity motion memory
     * is left untouched.
     */
    fun drop(lantern: BlockPos) {
        chains.remove(lantern)
        renderChains.remove(lantern)
        lastTick.remove(lantern)
        lastContact.remove(lantern)
        restThisTick.remove(lantern)
        dirtyRender.remove(lantern)
        SwayGrab.drop(lantern)
    }

    /**
     * Drops every simulated lantern that is neither in `keep` nor currently held, so a held
     * assembly survives leaving the drawn set. Keys are collected into `liveScratch` first and
     * dropped afterwards; `tickDrawn` refills that same scratch set at its own start.
     */
    fun dropNotDrawn(keep: Set<BlockPos>) {
        val held = SwayGrab.held()
        val iterator = liveScratch
        iterator.clear()
        for (key in chains.keys) {
            if (key != held && !keep.contains(key)) {
                iterator.add(key)
            }
        }
        for (key in iterator) {
            drop(key)
        }
    }

    private fun nearPlayer(assembly: SwayAssembly, player: Entity?): Boolean {
        if (player == null) return true
        val dx = assembly.pivotX - player.x
        val dy = assembly.pivotY - player.y
        val dz = assembly.pivotZ - player.z
        return dx * dx + dy * dy + dz * dz <= COLLIDE_RANGE2
    }

    /** Queues a blast impulse; drained on the next tick. */
    fun queueBlast(x: Double, y: Double, z: Double, radius: Float = 8.5f) {
        // The raw packet radius is stored unchanged, and 8.5 is the default. `applyBlasts` later
        // converts it into a strength and a reach through BlastImpulse.
        pendingBlasts.add(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), radius))
    }

    /** Explosion: queues the scaled blast for hanging sway, banner cloth, particle wind and fire. */
    fun queueExplode(x: Double, y: Double, z: Double, packetRadius: Float) {
        // The hanging queue receives the raw packet radius because `applyBlasts` scales it itself.
        // Banner cloth, particle wind and fire receive the already scaled radius.
        val blastRadius = BlastImpulse.hangingBlastRadius(packetRadius)
        queueBlast(x, y, z, packetRadius)
        BannerCloth.queueBlast(x, y, z, blastRadius)
        ParticleWind.queueBlast(x, y, z, blastRadius)
        FireDraw.queueBlast(x, y, z, blastRadius)
    }

    fun tick(level: ClientLevel, gameTime: Long) {
        // Blasts are drained and handed to GrassMesh before the config check. Grass therefore
        // still receives them when hanging sway is turned off.
        val blasts = drainBlasts()
        GrassMesh.pushBlasts(blasts)

        // With sway disabled, all sims and the grab are discarded. Once sway is turned back on,
        // each assembly starts again from a freshly created rest pose.
        if (!VisualConfig.hangingSway()) {
            chains.clear()
            renderChains.clear()
            SwayGrab.clear()
            return
        }

        if (!VisualConfig.hangingGrab() && SwayGrab.held() != null) {
            SwayGrab.release()
        }

        // The entity cache and the drawn list are refilled every tick, even when physics is busy.
        // `fillNearbyLiving` and `fillNearbyArrows` read this cache.
        cachedEntities.clear()
        cachedEntities.addAll(VisualNearby.living())
        cachedEntities.addAll(VisualNearby.arrows())
        HangingLanternIndex.fillDrawn(drawnScratch)

        // When another tick is still stepping, this one only calls `ChainPhysics.holdPose` on each
        // render copy and leaves the working sims alone.
        if (!physicsBusy.compareAndSet(false, true)) {
            holdRenderPose()
            return
        }
        // Without a player, the position and look fall back to 0 and `hasPlayer` is false. That
        // disables view culling and the grab pull in `tickDrawn`.
        val player = Minecraft.getInstance().player
        val playerX = player?.x ?: 0.0
        val playerY = player?.y ?: 0.0
        val playerZ = player?.z ?: 0.0
        val hasPlayer = player != null
        val eyeY = (player?.eyeY ?: playerY).toFloat()
        val look = player?.lookAngle
        val lookX = look?.x?.toFloat() ?: 0f
        val lookY = look?.y?.toFloat() ?: 0f
        val lookZ = look?.z?.toFloat() ?: 0f
        val wind = ClientWind.atPlayer()
        val grabLantern = SwayGrab.held()
        // Sorting a copy leaves `drawnScratch` in the order `HangingLanternIndex` produced it.
        drawJob.clear()
        drawJob.addAll(drawnScratch)
        // Nearest assemblies first, so the physics budget goes to them.
        drawJob.sortBy {
            val dx = it.pivotX - playerX
            val dy = it.pivotY - playerY
            val dz = it.pivotZ - playerZ
            dx * dx + dy * dy + dz * dz
        }
        // The `finally` clears the busy flag even if stepping throws. Otherwise every later tick
        // would fail the `compareAndSet` and only hold poses.
        try {
            tickDrawn(
                level,
                gameTime,
                blasts,
                drawJob,
                wind,
                playerX,
                playerY,
                playerZ,
                hasPlayer,
                eyeY,
                lookX,
                lookY,
                lookZ,
                grabLantern,
            )
            // Publishing happens after the world and pair phases, so render copies include those
            // corrections.
            publishRender()
        } finally {
            physicsBusy.set(false)
        }
    }

    /**
     * Steps each drawn assembly in the given order, spending the physics budget on the first
     * admitted ones. Blocks and pairs are resolved afterwards across every assembly that took
     * part, and state for lanterns no longer drawn is pruned. Skipped assemblies keep their sims,
     * but they are not marked dirty.
     */
    private fun tickDrawn(
        level: ClientLevel,
        gameTime: Long,
        blasts: List<FloatArray>,
        drawn: ArrayList<SwayAssembly>,
        wind: dev.dorravo.visual.WindSample,
        playerX: Double,
        playerY: Double,
        playerZ: Double,
        hasPlayer: Boolean,
        eyeY: Float,
        lookX: Float,
        lookY: Float,
        lookZ: Float,
        grabLantern: BlockPos?,
    ) {
        // `live` collects every drawn lantern, including culled or over-budget ones, so pruning at
        // the end keeps their sims alive.
        val live = liveScratch
        live.clear()
        // A held assembly that is not currently drawn is looked up and put at the front, so it
        // gets the first budget slot.
        if (grabLantern != null && drawn.none { it.lantern == grabLantern }) {
            HangingLanternIndex.assemblyAt(grabLantern)?.let { drawn.add(0, it) }
        }
        val active = activeScratch
        active.clear()
        var physicsBudget = 0
        for (assembly in drawn) {
            live.add(assembly.lantern)
            // `put` returns the previous value. If that value equals `gameTime`, this lantern was
            // already handled during this game time.
            val prevTick = lastTick.put(assembly.lantern, gameTime)
            if (prevTick != null && prevTick == gameTime) continue

            val isHeld = assembly.lantern == grabLantern
            val sim = chains[assembly.lantern]
            val lod = HangingLanternIndex.lodOf(assembly.lantern)
            val justSpawned = restThisTick.remove(assembly.lantern)
            // Node 0 is the pivot, so a matching sim has `ordered.size + 1` nodes. A missing,
            // mismatched or broken sim is replaced with a rest pose and not stepped this tick.
            if (sim == null || sim.size != assembly.ordered.size + 1 || ChainPhysics.isBroken(sim)) {
                putSim(assembly.lantern, createSim(assembly))
                continue
            }
            // `remove` returns true only for a sim that `bind` created. That sim is left at rest
            // for exactly one pass.
            if (justSpawned) continue
            // The pivot node is re-pinned before any culling, so even sims that skip stepping
            // follow a moved pivot.
            sim.x[0] = assembly.pivotX.toFloat()
            sim.y[0] = assembly.pivotY.toFloat()
            sim.z[0] = assembly.pivotZ.toFloat()

            // Out-of-view assemblies are skipped unless they are held or there is no player.
            if (!isHeld && hasPlayer && !HangingLanternIndex.inView(assembly.pivotX, assembly.pivotZ)) continue
            // `admitPhysics` sees how many assemblies have already been stepped this tick. Because
            // the list is sorted, the nearest ones claim the budget first.
            if (!SwayLodMath.admitPhysics(physicsBudget, isHeld)) continue
            physicsBudget++

            val stride = if (isHeld) 1 else SwayLodMath.tickStride(lod)
            if (stride > 1) {
                // The salt spreads lanterns across ticks. For example, at (10, 64, 3) the salt is
                // 30 + 21 + 64 = 115; with stride 3, game time 100 gives 215 % 3 = 2 (skip) and
                // 101 gives 216 % 3 = 0 (step). Any blast forces a step regardless of stride.
                val salt = (assembly.lantern.x * 3 + assembly.lantern.z * 7 + assembly.lantern.y) and 0x7fffffff
                if ((gameTime + salt) % stride != 0L && blasts.isEmpty()) continue
            }

            val vine = assembly.leafy()
            // A strided step covers the skipped ticks by using a proportionally larger dt.
            val dt = TICK_DT * stride

            // Each collision kind needs both its config switch and an LOD level that allows it.
            val collideWorld = VisualConfig.solidCollision() && SwayLodMath.collideWorld(lod)
            val collideEnts = VisualConfig.playerBump() && SwayLodMath.collideEntities(lod)
            val living = livingScratch
            living.clear()
            val arrows = arrowScratch
            arrows.clear()
            val movers = moverScratch
            movers.clear()
            // `movers` (living entities plus arrows) drives entity forces. Only the living list is
            // bound as blockers for extraction during the chain step.
            if (collideEnts) {
                fillNearbyLiving(sim, assembly, living)
                fillNearbyArrows(sim, assembly, arrows)
                movers.addAll(living)
                movers.addAll(arrows)
            }

            // Hinged assemblies follow a one-angle pendulum path that also handles blasts, entity
            // forces and the block clamp. Every other kind goes through ChainPhysics.
            if (assembly.hinged()) {
                tickHinge(sim, assembly, wind, gameTime, dt, blasts, movers, level, collideWorld)
            } else {
                // `chainProject` is rebound to this assembly before it is passed into
                // `ChainPhysics.step` as its projection callback. The constraint iteration count
                // there comes from the LOD level.
                chainProject.bind(sim, assembly, living, vine)
                ChainPhysics.step(
                    sim,
                    dt,
                    wind.dirX,
                    wind.dirY,
                    wind.dirZ,
                    wind.strength,
                    assembly.mass,
                    assembly.drive,
                    assembly.swayMul,
                    when {
                        assembly.kind == SwayKind.STALK -> 0.26f
                        vine -> 0f
                        else -> 0.12f
                    },
                    chainProject,
                    SwayLodMath.chainIters(lod),
                    assembly.kind == SwayKind.STALK,
                    if (assembly.kind == SwayKind.STALK) 0f else 18f,
                )
                // A step that leaves the sim broken replaces it with a rest pose. The assembly
                // then skips the remaining work this tick.
                if (ChainPhysics.isBroken(sim)) {
                    putSim(assembly.lantern, createSim(assembly))
                    continue
                }
                // Blasts are applied after the regular step. Entity forces follow them only when
                // entity collision is allowed.
                if (blasts.isNotEmpty()) {
                    applyBlasts(sim, assembly, blasts)
                    pinHinge(sim, assembly)
                }
                if (collideEnts) {
                    applyEntityForces(sim, assembly, movers, gameTime)
                }
                pinHinge(sim, assembly)
            }

            // The grab pull runs after either branch, so it acts on the pose that was already
            // stepped.
            if (isHeld && hasPlayer) {
                applyGrabPull(
                    sim,
                    assembly,
                    playerX.toFloat(),
                    eyeY,
                    playerZ.toFloat(),
                    lookX,
                    lookY,
                    lookZ,
                )
            }

            // Blasts, entity pushes and the grab pull can also leave a sim broken, so it is
            // checked again before clamping.
            if (ChainPhysics.isBroken(sim)) {
                putSim(assembly.lantern, createSim(assembly))
                continue
            }

            // Chains are clamped toward the rest drop of their blocks. Stalks are additionally
            // restored and their lean is limited around the pivot's x and z.
            if (!assembly.hinged()) {
                clampHangRest(sim, assembly)
                if (assembly.kind == SwayKind.STALK) {
                    val px = assembly.pivotX.toFloat()
                    val pz = assembly.pivotZ.toFloat()
                    ChainPhysics.restoreStalk(sim, px, pz)
                    ChainPhysics.clampStalkLean(sim, px, pz)
                }
            }
            // Marking the lantern dirty makes `publishRender` copy this pose.
            dirtyRender.add(assembly.lantern)
            // Vines never join the block or pair phase. Other kinds join when their LOD allows
            // either block collision or pair collision.
            if (!vine && (collideWorld || SwayLodMath.collidePairs(lod))) {
                active.add(assembly)
            }
        }

        // This phase runs only after every assembly has been stepped, so pairs collide against
        // this tick's poses. Pair collision also requires the solid-collision switch.
        if (VisualConfig.solidCollision() && active.isNotEmpty()) {
            val chains = chainActiveScratch
            chains.clear()
            val pairs = pairsScratch
            pairs.clear()
            for (assembly in active) {
                // Hinged assemblies are left out here. They were clamped against blocks in
                // `tickHinge`, and they are clamped against peers below.
                if (assembly.hinged()) continue
                chains.add(assembly)
                // `this.chains` names the sim map, because the local `chains` list declared above
                // shadows it inside this block.
                val sim = this.chains[assembly.lantern] ?: continue
                val wLod = HangingLanternIndex.lodOf(assembly.lantern)
                if (SwayLodMath.collideWorld(wLod)) {
                    resolveWorld(sim, assembly, level)
                    pinHinge(sim, assembly)
                }
                // Pair collision uses only assemblies whose LOD allows it, even though every chain
                // in `active` got the block pass.
                if (SwayLodMath.collidePairs(wLod)) {
                    pairs.add(assembly)
                }
            }
            if (pairs.isNotEmpty()) {
                resolvePairs(pairs, level)
            }
            for (assembly in chains) {
                val sim = this.chains[assembly.lantern] ?: continue
                pinHinge(sim, assembly)
            }
            // Hinged signs are clamped last, against the final poses of nearby active assemblies.
            for (assembly in active) {
                if (assembly.hinged()) {
                    clampHingePeers(assembly, active)
                }
            }
        }

        // Outside the block above, `chains` again means the sim map. `renderChains` is pruned to
        // match in `publishRender`.
        chains.keys.removeIf { it !in live }
        lastTick.keys.removeIf { it !in live }
        lastContact.keys.removeIf { it !in live }
    }

    /**
     * Returns the render copy, not the working sim. It is null until `bind` or a tick has created
     * one for this lantern.
     */
    fun sim(lantern: BlockPos): ChainSim? = renderChains[lantern]

    private fun holdRenderPose() {
        for (vis in renderChains.values) {
            ChainPhysics.holdPose(vis)
        }
    }

    /**
     * Interpolates the pivot and the last node between their previous (px) and current (x)
     * positions by `partial`, then turns that offset into a hinge angle. The result is 0 when
     * there is no assembly or render copy.
     */
    fun hingeAngle(lantern: BlockPos, partial: Float): Float {
        val assembly = HangingLanternIndex.assemblyAt(lantern) ?: return 0f
        val pose = sim(lantern) ?: return 0f
        val last = pose.size - 1
        val ax = ChainPhysics.interpolate(pose.px[0], pose.x[0], partial)
        val ay = ChainPhysics.interpolate(pose.py[0], pose.y[0], partial)
        val az = ChainPhysics.interpolate(pose.pz[0], pose.z[0], partial)
        val bx = ChainPhysics.interpolate(pose.px[last], pose.x[last], partial)
        val by = ChainPhysics.interpolate(pose.py[last], pose.y[last], partial)
        val bz = ChainPhysics.interpolate(pose.pz[last], pose.z[last], partial)
        return HangingSignHinge.angleFromOffset(bx - ax, by - ay, bz - az, assembly.hingeX, assembly.hingeZ)
    }

    /**
     * Reuses a sim whose node count still matches and that is not broken. Otherwise it creates and
     * publishes a rest pose, and marks the lantern so the next `tickDrawn` leaves it unstepped
     * once.
     */
    fun bind(assembly: SwayAssembly): ChainSim {
        val existing = chains[assembly.lantern]
        if (existing != null && existing.size == assembly.ordered.size + 1 && !ChainPhysics.isBroken(existing)) {
            return existing
        }
        val sim = createSim(assembly)
        putSim(assembly.lantern, sim)
        restThisTick.add(assembly.lantern)
        return sim
    }

    /**
     * The render map gets its own copy, so later steps on the working sim stay hidden until
     * `publishRender` copies them over.
     */
    private fun putSim(id: BlockPos, sim: ChainSim) {
        chains[id] = sim
        renderChains[id] = ChainPhysics.copyOf(sim)
        dirtyRender.add(id)
    }

    /**
     * Dirty ids are snapshotted and then removed, so an id added after the snapshot stays dirty
     * for the next publish. A render copy of matching size is overwritten in place; any other is
     * replaced. Render entries without a working sim are dropped either way.
     */
    private fun publishRender() {
        if (dirtyRender.isEmpty()) {
            renderChains.keys.removeIf { !chains.containsKey(it) }
            return
        }
        val ids = ArrayList<BlockPos>(dirtyRender.size)
        ids.addAll(dirtyRender)
        dirtyRender.removeAll(ids)
        for (id in ids) {
            val sim = chains[id] ?: continue
            val vis = renderChains[id]
            if (vis != null && vis.size == sim.size) {
                vis.copyFrom(sim)
            } else {
                renderChains[id] = ChainPhysics.copyOf(sim)
            }
        }
        renderChains.keys.removeIf { !chains.containsKey(it) }
    }

    /**
     * Polls until the queue is empty, then folds together blasts at nearly the same spot.
     */
    private fun drainBlasts(): List<FloatArray> {
        if (pendingBlasts.isEmpty()) return emptyList()
        val raw = ArrayList<FloatArray>(4)
        var blast = pendingBlasts.poll()
        while (blast != null) {
            raw.add(blast)
            blast = pendingBlasts.poll()
        }
        return mergeBlasts(raw)
    }

    /**
     * A blast whose centre lies within squared distance 1.1 of an already kept one raises that
     * entry's radius instead of being added. For example, (0,0,0, r 4) followed by (1,0,0, r 6)
     * has dist² 1, so they become one blast at (0,0,0) with radius 6. A list of zero or one
     * entries is returned unchanged.
     */
    private fun mergeBlasts(raw: List<FloatArray>): List<FloatArray> {
        if (raw.size <= 1) return raw
        val merged = ArrayList<FloatArray>(raw.size)
        for (blast in raw) {
            val radius = if (blast.size > 3) blast[3] else 8.5f
            var duplicate = false
            for (i in merged.indices) {
                val other = merged[i]
                val dx = blast[0] - other[0]
                val dy = blast[1] - other[1]
                val dz = blast[2] - other[2]
                if (dx * dx + dy * dy + dz * dz <= 1.1f) {
                    other[3] = max(other[3], radius)
                    duplicate = true
                    break
                }
            }
            if (!duplicate) {
                // Kept entries are fresh arrays, so raising a radius above never alters the queued
                // arrays.
                merged.add(floatArrayOf(blast[0], blast[1], blast[2], radius))
            }
        }
        return merged
    }

    /**
     * Each blast gets its strength and radius from the packet radius, and a zero strength skips
     * it. Only the last node is range-tested, against the scaled radius plus a slop of 1.1 for
     * hinged signs or 2 otherwise. Hinged signs measure horizontal distance only, so height
     * differences never put them out of reach.
     */
    private fun applyBlasts(sim: ChainSim, assembly: SwayAssembly, blasts: List<FloatArray>) {
        val coneSlop = if (assembly.hinged()) 1.1f else 2f
        for (blast in blasts) {
            val packetRadius = if (blast.size > 3) blast[3] else 8.5f
            val strength = BlastImpulse.hangingImpulse(packetRadius)
            if (strength <= 0f) continue
            val radius = BlastImpulse.hangingBlastRadius(packetRadius)
            val reach = radius + coneSlop
            val tip = sim.size - 1
            val dx = sim.x[tip] - blast[0]
            val dy = sim.y[tip] - blast[1]
            val dz = sim.z[tip] - blast[2]
            val dist2 = when {
                assembly.hinged() -> dx * dx + dz * dz
                else -> dx * dx + dy * dy + dz * dz
            }
            if (dist2 > reach * reach) continue
            ChainPhysics.blast(
                sim,
                blast[0],
                blast[1],
                blast[2],
                radius,
                strength,
                assembly.mass,
                assembly.swayMul,
            )
        }
    }

    /**
     * Does nothing for assemblies that are not hinged.
     */
    private fun pinHinge(sim: ChainSim, assembly: SwayAssembly) {
        if (!assembly.hinged()) return
        HangingSignHinge.pinSim(sim, assembly.hingeX, assembly.hingeZ)
    }

    /**
     * Returns the hinge angle of the last node around the pivot, together with an angular
     * velocity. The velocity is the wrapped difference from the previous position's angle divided
     * by TICK_DT, whatever stride the step used.
     */
    private fun hingePose(sim: ChainSim, assembly: SwayAssembly): Pair<Float, Float> {
        val last = sim.size - 1
        val px = assembly.pivotX.toFloat()
        val py = assembly.pivotY.toFloat()
        val pz = assembly.pivotZ.toFloat()
        val angle =
            HangingSignHinge.angleFromOffset(sim.x[last] - px, sim.y[last] - py, sim.z[last] - pz, assembly.hingeX, assembly.hingeZ)
        val prev =
            HangingSignHinge.angleFromOffset(sim.px[last] - px, sim.py[last] - py, sim.pz[last] - pz, assembly.hingeX, assembly.hingeZ)
        return angle to (HangingSignHinge.wrapAngleDelta(angle, prev) / TICK_DT)
    }

    /**
     * Writes an angle and angular velocity back into the sim's node positions at the pendulum
     * length for this hinge type.
     */
    private fun writeHinge(sim: ChainSim, assembly: SwayAssembly, angle: Float, vel: Float) {
        HangingSignHinge.applyVel(
            sim,
            assembly.pivotX.toFloat(),
            assembly.pivotY.toFloat(),
            assembly.pivotZ.toFloat(),
            assembly.hingeX,
            assembly.hingeZ,
            angle,
            vel,
            TICK_DT,
            HangingSignHinge.pendulumLength(assembly.wallHinge),
        )
    }

    /**
     * Returns false if grabbing is off, nothing is held, or the sim or assembly is missing. The
     * grabbed node is kept within 1 to size−1, so the pivot is never yanked. Walk speed is the
     * player's horizontal displacement over the last tick. Hinged signs use only the impulse's x
     * and z, at full amount 1. The grab is always released with the thrown flag.
     */
    fun throwHeld(player: Entity): Boolean {
        if (!VisualConfig.hangingGrab()) return false
        val lantern = SwayGrab.held() ?: return false
        val sim = chains[lantern] ?: return false
        val assembly = HangingLanternIndex.assemblyAt(lantern) ?: return false
        val node = SwayGrab.node().coerceIn(1, sim.size - 1)
        val look = player.lookAngle
        val walkSpeed =
            hypot(player.x - player.xo, player.z - player.zo).toFloat()
        val imp = GrabMath.throwImpulse(
            look.x.toFloat(),
            look.y.toFloat(),
            look.z.toFloat(),
            walkSpeed,
        )
        if (assembly.hinged()) {
            driveHinge(sim, assembly, imp[0], imp[2], 1f)
        } else {
            ChainPhysics.yank(sim, node, imp[0], imp[1], imp[2])
            pinHinge(sim, assembly)
        }
        SwayGrab.release(thrown = true)
        return true
    }

    /**
     * The node is clamped to at least 1, so even a one-node sim yields index 1. The grab breaks
     * when the player's eye point gets too far from the pivot: the pendulum length for hinges,
     * otherwise the rest length up to the grabbed node. If it holds, the node is pulled toward a
     * point in front of the hand; hinges get only the horizontal offset, at 0.78.
     */
    private fun applyGrabPull(
        sim: ChainSim,
        assembly: SwayAssembly,
        playerX: Float,
        eyeY: Float,
        playerZ: Float,
        lookX: Float,
        lookY: Float,
        lookZ: Float,
    ) {
        val node = SwayGrab.node().coerceIn(1, (sim.size - 1).coerceAtLeast(1))
        val maxDist = if (assembly.hinged()) {
            HangingSignHinge.pendulumLength(assembly.wallHinge)
        } else {
            GrabMath.fragmentRest(sim.rest, node)
        }
        if (GrabMath.shouldBreak(sim.x[0], sim.y[0], sim.z[0], playerX, eyeY, playerZ, maxDist)) {
            SwayGrab.release(broken = true)
            return
        }
        val anchor = GrabMath.handPoint(playerX, eyeY, playerZ, lookX, lookY, lookZ)
        if (assembly.hinged()) {
            driveHinge(sim, assembly, anchor[0] - sim.x[node], anchor[2] - sim.z[node], 0.78f)
        } else {
            ChainPhysics.pullToward(sim, node, anchor[0], anchor[1], anchor[2], assembly.mass)
            pinHinge(sim, assembly)
        }
    }

    /**
     * Advances the sign one pendulum step, with wind projected onto the swing direction and scaled
     * by the assembly's drive. After blasts, `snapToArc` returns the last node to the pendulum
     * arc. Entity forces are always applied; an empty mover list just resets the contact set. The
     * block clamp runs last.
     */
    private fun tickHinge(
        sim: ChainSim,
        assembly: SwayAssembly,
        wind: WindSample,
        gameTime: Long,
        dt: Float,
        blasts: List<FloatArray>,
        movers: List<Entity>,
        level: ClientLevel,
        collideWorld: Boolean,
    ) {
        val length = HangingSignHinge.pendulumLength(assembly.wallHinge)
        val pose = hingePose(sim, assembly)
        val windAlong =
            HangingSignHinge.coupleAlong(wind.dirX, wind.dirZ, assembly.hingeX, assembly.hingeZ)
        // The wind time is gameTime * TICK_DT, and the phase is taken from the block position, so
        // neighbouring signs do not swing in step.
        val windTau =
            HangingSignHinge.windTorque(
                windAlong,
                wind.strength * assembly.drive,
                gameTime * TICK_DT,
                SwayMath.phase(assembly.lantern.x, assembly.lantern.y, assembly.lantern.z),
            )
        // `step` returns the new angle and angular velocity as a pair.
        var hinge = HangingSignHinge.step(pose.first, pose.second, dt, windTau, assembly.mass, length)
        writeHinge(sim, assembly, hinge.first, hinge.second)
        if (blasts.isNotEmpty()) {
            applyBlasts(sim, assembly, blasts)
            HangingSignHinge.snapToArc(
                sim,
                assembly.pivotX.toFloat(),
                assembly.pivotY.toFloat(),
                assembly.pivotZ.toFloat(),
                assembly.hingeX,
                assembly.hingeZ,
                length,
                dt,
            )
        }
        applyEntityForces(sim, assembly, movers, gameTime)
        if (collideWorld && VisualConfig.solidCollision()) {
            clampHingeWorld(sim, assembly, level)
        }
    }

    /**
     * Turns a horizontal push into a new angular velocity, then moves the angle by the velocity
     * change times TICK_DT before `clampStep`. For example, angle 0.2, old velocity 1 and new
     * velocity 3 give 0.2 + 2 × 0.05 = 0.3 before clamping.
     */
    private fun driveHinge(sim: ChainSim, assembly: SwayAssembly, vx: Float, vz: Float, amount: Float) {
        val length = HangingSignHinge.pendulumLength(assembly.wallHinge)
        val pose = hingePose(sim, assembly)
        val along =
            HangingSignHinge.coupleAlong(vx, vz, assembly.hingeX, assembly.hingeZ)
        val vel = HangingSignHinge.couple(pose.second, along, length, assembly.mass, amount, TICK_DT)
        val angle = HangingSignHinge.clampStep(pose.first + (vel - pose.second) * TICK_DT, vel)
        writeHinge(sim, assembly, angle.first, angle.second)
    }

    /**
     * Limits the sign's angle by the collision boxes of the blocks around it. Positions are
     * rewritten only when the limited angle differs by at least 1e-4.
     */
    private fun clampHingeWorld(sim: ChainSim, assembly: SwayAssembly, level: ClientLevel) {
        // The returned list is the shared pooled `worldBoxes`. It stays valid only until the next
        // `beginWorldBoxes`.
        val hulls = collectHingeBoxes(assembly, level)
        if (hulls.isEmpty()) return
        val pose = hingePose(sim, assembly)
        val safe =
            HangingSignHinge.limitAngleByHulls(
                pose.first,
                pose.second,
                assembly.lantern.x.toFloat(),
                assembly.lantern.y.toFloat(),
                assembly.lantern.z.toFloat(),
                HangingSignHinge.modelPivotY(assembly.wallHinge),
                assembly.hingeX,
                assembly.hingeZ,
                hulls,
                !assembly.wallHinge,
                assembly.modelYaw,
            )
        if (kotlin.math.abs(safe.first - pose.first) < 1e-4f) return
        HangingSignHinge.applyVel(
            sim,
            assembly.pivotX.toFloat(),
            assembly.pivotY.toFloat(),
            assembly.pivotZ.toFloat(),
            assembly.hingeX,
            assembly.hingeZ,
            safe.first,
            safe.second,
            TICK_DT,
            HangingSignHinge.pendulumLength(assembly.wallHinge),
        )
    }

    /**
     * Builds hulls from other active assemblies within Manhattan distance 4. A hinged peer
     * contributes its board at its current angle, and any other peer the block box of its last
     * node. The sign's angle is then limited by those hulls. Peers without a sim are ignored.
     */
    private fun clampHingePeers(assembly: SwayAssembly, active: List<SwayAssembly>) {
        val sim = chains[assembly.lantern] ?: return
        val hulls = ArrayList<FloatArray>(4)
        for (other in active) {
            if (other.lantern == assembly.lantern) continue
            if (assembly.lantern.distManhattan(other.lantern) > 4) continue
            val otherSim = chains[other.lantern] ?: continue
            if (other.hinged()) {
                val angle = hingePose(otherSim, other).first
                hulls.add(
                    HangingSignHinge.boardHull(
                        other.lantern.x.toFloat(),
                        other.lantern.y.toFloat(),
                        other.lantern.z.toFloat(),
                        HangingSignHinge.modelPivotY(other.wallHinge),
                        angle,
                        other.hingeX,
                        other.hingeZ,
                        0.002f,
                        other.modelYaw,
                    ),
                )
            } else {
                hulls.add(worldNodeBox(otherSim, other, otherSim.size - 1))
            }
        }
        if (hulls.isEmpty()) return
        val pose = hingePose(sim, assembly)
        val safe =
            HangingSignHinge.limitAngleByHulls(
                pose.first,
                pose.second,
                assembly.lantern.x.toFloat(),
                assembly.lantern.y.toFloat(),
                assembly.lantern.z.toFloat(),
                HangingSignHinge.modelPivotY(assembly.wallHinge),
                assembly.hingeX,
                assembly.hingeZ,
                hulls,
                !assembly.wallHinge,
                assembly.modelYaw,
            )
        if (kotlin.math.abs(safe.first - pose.first) < 1e-4f) return
        HangingSignHinge.applyVel(
            sim,
            assembly.pivotX.toFloat(),
            assembly.pivotY.toFloat(),
            assembly.pivotZ.toFloat(),
            assembly.hingeX,
            assembly.hingeZ,
            safe.first,
            safe.second,
            TICK_DT,
            HangingSignHinge.pendulumLength(assembly.wallHinge),
        )
    }

    /**
     * A hinged assembly gets one joint at the pivot's x and z, at lantern y + 0.3125. Other kinds
     * get one joint per ordered block at its block centre: at the block's top face for stalks and
     * its bottom face otherwise.
     */
    private fun createSim(assembly: SwayAssembly): ChainSim {
        val joints =
            when {
                assembly.hinged() -> {
                    val boardY = assembly.lantern.y + 0.3125f
                    listOf(floatArrayOf(assembly.pivotX.toFloat(), boardY, assembly.pivotZ.toFloat()))
                }
                else ->
                    assembly.ordered.map { pos ->
                        val jointY =
                            when (assembly.kind) {
                                SwayKind.STALK -> pos.y.toFloat() + 1f
                                else -> pos.y.toFloat()
                            }
                        floatArrayOf(pos.x + 0.5f, jointY, pos.z + 0.5f)
                    }
            }
        return ChainPhysics.create(
            assembly.pivotX.toFloat(),
            assembly.pivotY.toFloat(),
            assembly.pivotZ.toFloat(),
            joints,
        )
    }

    /**
     * A growable buffer shared by all assemblies. It is only ever enlarged, so entries past the
     * current sim's size may hold older values.
     */
    private var hangRestY = FloatArray(48)

    /**
     * Slot 0 is the pivot height, and slot i + 1 is the rest height for ordered block i.
     * `clampHangDrop` receives the whole buffer.
     */
    private fun clampHangRest(sim: ChainSim, assembly: SwayAssembly) {
        val n = sim.size
        if (hangRestY.size < n) {
            hangRestY = FloatArray(n)
        }
        hangRestY[0] = assembly.pivotY.toFloat()
        val stalk = assembly.kind == SwayKind.STALK
        for (i in assembly.ordered.indices) {
            val oy = assembly.ordered[i].y
            hangRestY[i + 1] = ChainPhysics.hangRestY(stalk, oy)
        }
        ChainPhysics.clampHangDrop(sim, hangRestY)
    }

    /**
     * Radius of the capsule tested against blocks. Only the final segment varies by kind; for
     * example, a lantern's last segment is 0.2 while the others are 0.16.
     */
    private fun worldLinkRadius(assembly: SwayAssembly, segment: Int): Float {
        if (assembly.hinged()) return 0.38f
        val lastSegment = assembly.ordered.size - 1
        return if (segment != lastSegment) {
            0.16f
        } else {
            when (assembly.kind) {
                SwayKind.CHAIN, SwayKind.VINE, SwayKind.STALK -> 0.16f
                SwayKind.LANTERN -> 0.2f
                SwayKind.PAYLOAD -> 0.45f
            }
        }
    }

    /**
     * The search box is the sim's visual box grown to cover every part block and then inflated by
     * 2.4. Only living entities that are alive and not spectators are kept.
     */
    private fun fillNearbyLiving(sim: ChainSim, assembly: SwayAssembly, out: ArrayList<Entity>) {
        val box = searchBox(sim, assembly)
        for (entity in cachedEntities) {
            if (entity is LivingEntity &&
                entity.isAlive &&
                !entity.isSpectator &&
                box.intersects(entity.boundingBox)
            ) {
                out.add(entity)
            }
        }
    }

    /**
     * Arrow candidates use the visual box inflated by 3.5, with no part-block growth.
     */
    private fun fillNearbyArrows(sim: ChainSim, assembly: SwayAssembly, out: ArrayList<Entity>) {
        val box = visualBox(sim).inflate(3.5)
        for (entity in cachedEntities) {
            if (ArrowSway.isSwayProjectile(entity) &&
                entity.isAlive &&
                box.intersects(entity.boundingBox)
            ) {
                out.add(entity)
            }
        }
    }

    /**
     * For each entity, it finds the touched nodes, chooses a push velocity and drives the sim. The
     * deepest touched node, the one with the highest index, serves as the reference point. A first
     * touch is pushed harder: 0.85 against 0.62 for hinges and 0.5 against 0.28 for chains.
     * Afterwards, the ids that count as touching replace the lantern's contact set.
     */
    private fun applyEntityForces(
        sim: ChainSim,
        assembly: SwayAssembly,
        entities: List<Entity>,
        gameTime: Long,
    ) {
        // With no entities nearby the contact set resets, so the next contact counts as a first
        // touch.
        if (entities.isEmpty()) {
            lastContact[assembly.lantern] = HashSet()
            return
        }
        val prevContacts = lastContact[assembly.lantern] ?: emptySet()
        val currentContacts = HashSet<Int>()
        for (entity in entities) {
            val projectile = ArrowSway.isSwayProjectile(entity)
            // Arrows are tested along their flight path, and hinged signs against their rotated
            // board. Other kinds use the live pose first and fall back to the blocks' rest
            // positions when that finds nothing.
            val hitNodes =
                when {
                    projectile -> arrowHitNodes(sim, assembly, entity)
                    assembly.hinged() -> {
                        val last = sim.size - 1
                        val angle =
                            HangingSignHinge.angleFromOffset(
                                sim.x[last] - assembly.pivotX.toFloat(),
                                sim.y[last] - assembly.pivotY.toFloat(),
                                sim.z[last] - assembly.pivotZ.toFloat(),
                                assembly.hingeX,
                                assembly.hingeZ,
                            )
                        val bb = entity.boundingBox
                        if (HangingSignHinge.entityHitsHangingSign(
                                assembly.lantern.x.toFloat(),
                                assembly.lantern.y.toFloat(),
                                assembly.lantern.z.toFloat(),
                                HangingSignHinge.modelPivotY(assembly.wallHinge),
                                angle,
                                assembly.hingeX,
                                assembly.hingeZ,
                                floatArrayOf(
                                    bb.minX.toFloat(),
                                    bb.minY.toFloat(),
                                    bb.minZ.toFloat(),
                                    bb.maxX.toFloat(),
                                    bb.maxY.toFloat(),
                                    bb.maxZ.toFloat(),
                                ),
                                assembly.modelYaw,
                            )
                        ) {
                            listOf(last)
                        } else {
                            emptyList()
                        }
                    }
                    else -> {
                        val visual = visualHitNodes(sim, assembly, entity.boundingBox)
                        if (visual.isNotEmpty()) visual else restHitNodes(assembly, entity.boundingBox)
                    }
                }
            if (hitNodes.isEmpty()) continue
            // An entity counts as touching for the first time when its id was not in the previous
            // contact set.
            val isTouch = entity.id !in prevContacts
            val node = hitNodes.maxOrNull() ?: continue
            if (projectile) {
                val defX = entity.x - entity.xo
                val defZ = entity.z - entity.zo
                val velX = entity.deltaMovement.x
                val velZ = entity.deltaMovement.z
                val lastX = lastMotionX[entity.id] ?: 0.0
                val lastZ = lastMotionZ[entity.id] ?: 0.0
                // The arrow impulse is mixed from this tick's position change, its velocity and
                // its last remembered motion. It is applied only on a first touch.
                var (velX2, velZ2) = SwayPhysics.arrowImpulse(defX, defZ, velX, velZ, lastX, lastZ)
                val moved = kotlin.math.hypot(velX2, velZ2) >= 1e-5
                if (moved && isTouch) {
                    if (assembly.hinged()) {
                        driveHinge(sim, assembly, velX2.toFloat(), velZ2.toFloat(), 0.9f)
                    } else {
                        ChainPhysics.bump(sim, node, velX2.toFloat(), velZ2.toFloat(), true)
                    }
                }
                // A first touch without a push is not recorded, so it can still punch next tick.
                if (!moved && isTouch) continue
                currentContacts.add(entity.id)
                continue
            }
            currentContacts.add(entity.id)
            // A chain that is already touched by a slow entity (under 0.02) is left alone. This
            // stops a standing entity from pushing the chain again every tick.
            val horiz = entityHorizSpeed(entity)
            if (!assembly.hinged() && horiz < 0.02f && !isTouch) continue

            val defX = entity.x - entity.xo
            val defZ = entity.z - entity.zo
            val velX = entity.deltaMovement.x
            val velZ = entity.deltaMovement.z
            val lastX = lastMotionX[entity.id] ?: 0.0
            val lastZ = lastMotionZ[entity.id] ?: 0.0
            // With no remembered motion, the age becomes `gameTime` + 99, which marks the stored
            // motion as long past.
            val tick = lastMotionTick[entity.id]
            var (velX2, velZ2) = SwayPhysics.collisionVelocity(
                defX,
                defZ,
                velX,
                velZ,
                lastX,
                lastZ,
                gameTime - (tick ?: -99L),
            )
            val moving = kotlin.math.hypot(velX2, velZ2) >= 0.02f
            // A nearly still entity pushes only on hinged signs, or on a first touch while it is
            // blocked horizontally. The push then runs from the entity's centre toward the node.
            if (!moving) {
                if (assembly.hinged() || isTouch && entity.horizontalCollision) {
                    val dx = sim.x[node] - entity.x
                    val dz = sim.z[node] - entity.z
                    val (svx, svz) = SwayPhysics.shoveVelocity(0.0, 0.0, dx, dz)
                    velX2 = svx
                    velZ2 = svz
                } else {
                    continue
                }
            }
            if (kotlin.math.hypot(velX2, velZ2) < 1e-5) continue

            val amount =
                if (assembly.hinged()) {
                    if (isTouch) 0.85f else 0.62f
                } else {
                    if (isTouch) 0.5f else 0.28f
                }
            if (assembly.hinged()) {
                driveHinge(sim, assembly, velX2.toFloat(), velZ2.toFloat(), amount)
            } else {
                // Each touched node is pushed by the amount times a weight that rises toward the
                // tip. With 5 nodes, node 2 gets 0.4 + 0.6 × 2/4 = 0.7 and node 4 gets 1.0, so a
                // first touch applies 0.35 and 0.5.
                for (link in hitNodes) {
                    val weight = 0.4f + 0.6f * (link.toFloat() / (sim.size - 1))
                    ChainPhysics.couple(sim, link, velX2.toFloat(), velZ2.toFloat(), assembly.mass, amount * weight)
                }
            }
        }
        lastContact[assembly.lantern] = currentContacts
    }

    /** Pushes chain links and the end node out of entity hitboxes. */
    private fun extractFromEntities(
        sim: ChainSim,
        assembly: SwayAssembly,
        entities: List<Entity>,
    ): Boolean {
        if (assembly.hinged()) {
            return extractHingeFromEntities(sim, assembly, entities)
        }
        var moved = false
        // `tip` is the index of the last segment. Segment l joins node l to node l + 1.
        val tip = sim.rest.size - 1
        for (entity in entities) {
            val bb = entity.boundingBox
            val minX = bb.minX.toFloat()
            val minY = bb.minY.toFloat()
            val minZ = bb.minZ.toFloat()
            val maxX = bb.maxX.toFloat()
            val maxY = bb.maxY.toFloat()
            val maxZ = bb.maxZ.toFloat()
            for (l in sim.rest.indices) {
                // For non-rope kinds the last segment is skipped here, and the end node is
                // separated by its box below instead.
                if (l == tip && !assembly.rope() && !assembly.hinged()) continue
                val radius = colliderRadius(assembly, l)
                val shift = ChainPhysics.separateCapsuleFromAabb(
                    sim.x[l],
                    sim.y[l],
                    sim.z[l],
                    sim.x[l + 1],
                    sim.y[l + 1],
                    sim.z[l + 1],
                    radius,
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                    l == 0,
                    0.38f,
                    true,
                    true,
                )
                val shA = kotlin.math.hypot(
                    shift[0].toDouble(),
                    kotlin.math.hypot(shift[1].toDouble(), shift[2].toDouble()),
                )
                val shB = kotlin.math.hypot(
                    shift[3].toDouble(),
                    kotlin.math.hypot(shift[4].toDouble(), shift[5].toDouble()),
                )
                if (shA < CONTACT_SLOP && shB < CONTACT_SLOP) continue
                // The pivot, node 0, is never moved. Only the lower node of the first segment
                // takes its shift.
                if (l > 0) {
                    ChainPhysics.project(sim, l, shift[0], shift[1], shift[2])
                    ChainPhysics.rejectInwardVelocity3(sim, l, shift[0], shift[1], shift[2])
                }
                ChainPhysics.project(sim, l + 1, shift[3], shift[4], shift[5])
                ChainPhysics.rejectInwardVelocity3(sim, l + 1, shift[3], shift[4], shift[5])
                moved = true
            }
            // Ropes have no end box, so they stop after the segments.
            if (assembly.rope()) continue
            val last = sim.size - 1
            val node = nodeColliderBox(sim, assembly, last)
            val nodeShift = ChainPhysics.separateAabbFromAabb(
                node[0],
                node[1],
                node[2],
                node[3],
                node[4],
                node[5],
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                true,
            )
            val nodeShiftLen = kotlin.math.hypot(
                nodeShift[0].toDouble(),
                kotlin.math.hypot(nodeShift[1].toDouble(), nodeShift[2].toDouble()),
            )
            if (nodeShiftLen < CONTACT_SLOP) continue
            ChainPhysics.project(sim, last, nodeShift[0], nodeShift[1], nodeShift[2])
            ChainPhysics.rejectInwardVelocity3(sim, last, nodeShift[0], nodeShift[1], nodeShift[2])
            moved = true
        }
        return moved
    }

    /**
     * Builds the board's corners at its current angle with a 0.004 margin. For each overlapping
     * entity, the last node is pushed horizontally by a swing-away delta computed from the board's
     * mean corner position and the entity's box centre.
     */
    private fun extractHingeFromEntities(
        sim: ChainSim,
        assembly: SwayAssembly,
        entities: List<Entity>,
    ): Boolean {
        val last = sim.size - 1
        val px = assembly.pivotX.toFloat()
        val py = assembly.pivotY.toFloat()
        val pz = assembly.pivotZ.toFloat()
        val angle = HangingSignHinge.angleFromOffset(
            sim.x[last] - px,
            sim.y[last] - py,
            sim.z[last] - pz,
            assembly.hingeX,
            assembly.hingeZ,
        )
        var moved = false
        for (entity in entities) {
            val bb = entity.boundingBox
            val minX = bb.minX.toFloat()
            val minY = bb.minY.toFloat()
            val minZ = bb.minZ.toFloat()
            val maxX = bb.maxX.toFloat()
            val maxY = bb.maxY.toFloat()
            val maxZ = bb.maxZ.toFloat()
            val corners = HangingSignHinge.boardCorners(
                assembly.lantern.x.toFloat(),
                assembly.lantern.y.toFloat(),
                assembly.lantern.z.toFloat(),
                HangingSignHinge.modelPivotY(assembly.wallHinge),
                angle,
                assembly.hingeX,
                assembly.hingeZ,
                0.004f,
                assembly.modelYaw,
            )
            if (!HangingSignHinge.obbOverlapsAabb(
                    corners,
                    floatArrayOf(minX, minY, minZ, maxX, maxY, maxZ),
                )
            ) continue
            var cx = 0f
            var cz = 0f
            for (c in corners) {
                cx += c[0]
                cz += c[2]
            }
            cx /= corners.size
            cz /= corners.size
            val ex = (minX + maxX) * 0.5f
            val ez = (minZ + maxZ) * 0.5f
            val shift =
                HangingSignHinge.swingAwayDelta(
                    cx,
                    cz,
                    ex,
                    ez,
                    assembly.hingeX,
                    assembly.hingeZ,
                    angle,
                    0.05f,
                )
            ChainPhysics.project(sim, last, shift[0], 0f, shift[1])
            ChainPhysics.rejectInwardVelocity(sim, last, shift[0], shift[1])
            moved = true
        }
        return moved
    }

    /**
     * Takes the larger of this tick's position change and the current velocity. Movement shows up
     * in either one alone.
     */
    private fun entityHorizSpeed(entity: Entity): Double {
        val defX = entity.x - entity.xo
        val defZ = entity.z - entity.zo
        val defSpeed = kotlin.math.hypot(defX, defZ)
        val velSpeed = kotlin.math.hypot(entity.deltaMovement.x, entity.deltaMovement.z)
        return max(defSpeed, velSpeed)
    }

    /**
     * Capsule radius used against entity boxes. The last segment depends on the kind, and hinged
     * assemblies use 0.16 for every segment.
     */
    private fun colliderRadius(assembly: SwayAssembly, segment: Int): Float {
        if (assembly.hinged()) return 0.16f
        val lastSegment = assembly.ordered.size - 1
        return if (segment != lastSegment) {
            0.125f
        } else {
            when (assembly.kind) {
                SwayKind.CHAIN, SwayKind.VINE, SwayKind.STALK -> 0.125f
                SwayKind.LANTERN -> 0.1875f
                SwayKind.PAYLOAD -> 0.5f
            }
        }
    }

    /**
     * Indexed by node rather than segment, so the last node is `ordered.size`. Only that node gets
     * a kind-specific half width.
     */
    private fun colliderHalf(assembly: SwayAssembly, node: Int): Float {
        if (assembly.hinged()) return 0.2f
        val lastNode = assembly.ordered.size
        return if (node != lastNode) {
            0.125f
        } else {
            when (assembly.kind) {
                SwayKind.CHAIN, SwayKind.VINE, SwayKind.STALK -> 0.125f
                SwayKind.LANTERN -> 0.1875f
                SwayKind.PAYLOAD -> 0.5f
            }
        }
    }

    /** Entity collider box for a node, spanning vertically up to its parent node. */
    private fun nodeColliderBox(sim: ChainSim, assembly: SwayAssembly, node: Int): FloatArray {
        val half = colliderHalf(assembly, node)
        val cx = sim.x[node]
        val cy = sim.y[node]
        val cz = sim.z[node]
        // Node 0 has no parent, so its box extends one block upward. For example, a lantern node
        // at y 63.2 with its parent at 64.0 spans 63.2 to 64.0 vertically and ±0.1875
        // horizontally.
        val parentY = if (node > 0) sim.y[node - 1] else cy + 1f
        val minY = min(cy, parentY)
        val maxY = max(cy, parentY)
        return floatArrayOf(cx - half, minY, cz - half, cx + half, maxY, cz + half)
    }

    /**
     * Same shape as `nodeColliderBox` but with wider half widths used against blocks. Hinged
     * assemblies use 0.48.
     */
    private fun worldNodeBox(sim: ChainSim, assembly: SwayAssembly, node: Int): FloatArray {
        val half = if (assembly.hinged()) {
            0.48f
        } else {
            when (assembly.kind) {
                SwayKind.CHAIN, SwayKind.VINE, SwayKind.STALK -> 0.16f
                SwayKind.LANTERN -> 0.2f
                SwayKind.PAYLOAD -> 0.48f
            }
        }
        val cx = sim.x[node]
        val cy = sim.y[node]
        val cz = sim.z[node]
        val parentY = if (node > 0) sim.y[node - 1] else cy + 1f
        val minY = min(cy, parentY)
        val maxY = max(cy, parentY)
        return floatArrayOf(cx - half, minY, cz - half, cx + half, maxY, cz + half)
    }

    /**
     * For each segment whose capsule meets the box, it adds the segment's start node, unless that
     * is the pivot, and its end node. Non-rope kinds also test their end box. The ordered set
     * drops duplicates, and the final filter keeps indices 1 to size−1.
     */
    private fun visualHitNodes(sim: ChainSim, assembly: SwayAssembly, box: AABB): List<Int> {
        val nodes = LinkedHashSet<Int>()
        val minX = box.minX.toFloat()
        val minY = box.minY.toFloat()
        val minZ = box.minZ.toFloat()
        val maxX = box.maxX.toFloat()
        val maxY = box.maxY.toFloat()
        val maxZ = box.maxZ.toFloat()
        for (l in sim.rest.indices) {
            val radius = colliderRadius(assembly, l)
            if (ChainPhysics.segmentHitsBox(
                    sim.x[l],
                    sim.y[l],
                    sim.z[l],
                    sim.x[l + 1],
                    sim.y[l + 1],
                    sim.z[l + 1],
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                    radius,
                )
            ) {
                if (l > 0) nodes.add(l)
                nodes.add((l + 1).coerceAtMost(sim.size - 1))
            }
        }
        if (!assembly.rope()) {
            val last = sim.size - 1
            val node = nodeColliderBox(sim, assembly, last)
            if (ChainPhysics.aabbOverlapsAabb(
                    node[0],
                    node[1],
                    node[2],
                    node[3],
                    node[4],
                    node[5],
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                )
            ) {
                nodes.add(last)
            }
        }
        return nodes.filter { it in 1 until sim.size }
    }

    /**
     * The arrow's move from its previous to its current position is treated as a segment. A node
     * counts as hit when that segment passes within the radius of a chain segment: 0.38 for
     * hinges, 0.22 for a non-rope last segment, and 0.11 otherwise.
     */
    private fun arrowHitNodes(sim: ChainSim, assembly: SwayAssembly, entity: Entity): List<Int> {
        val nodes = LinkedHashSet<Int>()
        val ax = entity.xo.toFloat()
        val ay = entity.yo.toFloat()
        val az = entity.zo.toFloat()
        val bx = entity.x.toFloat()
        val by = entity.y.toFloat()
        val bz = entity.z.toFloat()
        for (l in sim.rest.indices) {
            val radius = when {
                assembly.hinged() -> 0.38f
                l == sim.rest.size - 1 && !assembly.rope() -> 0.22f
                else -> 0.11f
            }
            if (ChainPhysics.segmentsCloserThan(
                    ax,
                    ay,
                    az,
                    bx,
                    by,
                    bz,
                    sim.x[l],
                    sim.y[l],
                    sim.z[l],
                    sim.x[l + 1],
                    sim.y[l + 1],
                    sim.z[l + 1],
                    radius,
                )
            ) {
                if (l > 0) nodes.add(l)
                nodes.add((l + 1).coerceAtMost(sim.size - 1))
            }
        }
        return nodes.filter { it in 1 until sim.size }
    }

    /**
     * Fallback for when the live pose misses. A hit on ordered block i maps to node i + 1, clamped
     * to 1 through `ordered.size`.
     */
    private fun restHitNodes(assembly: SwayAssembly, box: AABB): List<Int> {
        val hits = ArrayList<Int>(2)
        for (i in assembly.ordered.indices) {
            if (box.intersects(AABB(assembly.ordered[i]))) {
                hits.add((i + 1).coerceAtMost(assembly.ordered.size).coerceAtLeast(1))
            }
        }
        return hits
    }

    /**
     * Repeats block extraction until a pass moves nothing, returning early at that point. An
     * assembly near rest gets one pass; any other gets up to `WORLD_ITERS` passes.
     */
    private fun resolveWorld(sim: ChainSim, assembly: SwayAssembly, level: ClientLevel): Boolean {
        var moved = false
        val iters = if (nearRest(sim, assembly)) 1 else WORLD_ITERS
        repeat(iters) {
            if (extractFromWorld(sim, assembly, level)) {
                moved = true
            } else {
                return moved
            }
        }
        return moved
    }

    /**
     * Collects block boxes around the swept pose, then separates every segment capsule from every
     * box. Non-rope kinds also separate their end box. Hinged signs are handed to the board path
     * instead.
     */
    private fun extractFromWorld(sim: ChainSim, assembly: SwayAssembly, level: ClientLevel): Boolean {
        val boxes = collectWorldBoxes(sim, assembly, level)
        if (boxes.isEmpty()) return false
        if (assembly.hinged()) return extractHingeFromWorld(sim, assembly, boxes)
        var moved = false
        for (l in sim.rest.indices) {
            val radius = worldLinkRadius(assembly, l)
            for (box in boxes) {
                val shift = ChainPhysics.separateCapsuleFromAabb(
                    sim.x[l],
                    sim.y[l],
                    sim.z[l],
                    sim.x[l + 1],
                    sim.y[l + 1],
                    sim.z[l + 1],
                    radius,
                    box[0],
                    box[1],
                    box[2],
                    box[3],
                    box[4],
                    box[5],
                    l == 0,
                    4f,
                    false,
                    false,
                )
                val shA = kotlin.math.hypot(
                    shift[0].toDouble(),
                    kotlin.math.hypot(shift[1].toDouble(), shift[2].toDouble()),
                )
                val shB = kotlin.math.hypot(
                    shift[3].toDouble(),
                    kotlin.math.hypot(shift[4].toDouble(), shift[5].toDouble()),
                )
                if (shA < CONTACT_SLOP && shB < CONTACT_SLOP) continue
                if (l > 0) {
                    ChainPhysics.project(sim, l, shift[0], shift[1], shift[2])
                    ChainPhysics.rejectInwardVelocity3(sim, l, shift[0], shift[1], shift[2])
                }
                ChainPhysics.project(sim, l + 1, shift[3], shift[4], shift[5])
                ChainPhysics.rejectInwardVelocity3(sim, l + 1, shift[3], shift[4], shift[5])
                moved = true
            }
        }
        if (assembly.rope()) return moved

        val last = sim.size - 1
        val node = worldNodeBox(sim, assembly, last)
        for (box in boxes) {
            val nodeShift = ChainPhysics.separateAabbFromAabb(
                node[0],
                node[1],
                node[2],
                node[3],
                node[4],
                node[5],
                box[0],
                box[1],
                box[2],
                box[3],
                box[4],
                box[5],
                false,
                4f,
            )
            val nodeShiftLen = kotlin.math.hypot(
                nodeShift[0].toDouble(),
                kotlin.math.hypot(nodeShift[1].toDouble(), nodeShift[2].toDouble()),
            )
            if (nodeShiftLen < CONTACT_SLOP) continue
            ChainPhysics.project(sim, last, nodeShift[0], nodeShift[1], nodeShift[2])
            ChainPhysics.rejectInwardVelocity3(sim, last, nodeShift[0], nodeShift[1], nodeShift[2])
            moved = true
        }
        return moved
    }

    /**
     * Boxes that `skipsWorldBox` rejects for this height and hinge type are passed over. The board
     * hull is rebuilt for every box because earlier boxes may already have moved the last node.
     * Only the horizontal part of each shift is applied.
     */
    private fun extractHingeFromWorld(
        sim: ChainSim,
        assembly: SwayAssembly,
        boxes: List<FloatArray>,
    ): Boolean {
        val last = sim.size - 1
        val originY = assembly.lantern.y.toFloat()
        var moved = false
        for (box in boxes) {
            if (HangingSignHinge.skipsWorldBox(box[1], box[4], originY, !assembly.wallHinge)) continue
            val board = hingeBoardHull(sim, assembly)
            val nodeShift = ChainPhysics.separateAabbFromAabb(
                board[0],
                board[1],
                board[2],
                board[3],
                board[4],
                board[5],
                box[0],
                box[1],
                box[2],
                box[3],
                box[4],
                box[5],
                true,
                4f,
            )
            val nodeShiftLen = kotlin.math.hypot(
                nodeShift[0].toDouble(),
                nodeShift[2].toDouble(),
            )
            if (nodeShiftLen < CONTACT_SLOP) continue
            ChainPhysics.project(sim, last, nodeShift[0], 0f, nodeShift[2])
            ChainPhysics.rejectInwardVelocity(sim, last, nodeShift[0], nodeShift[2])
            moved = true
        }
        return moved
    }

    /**
     * Board hull for the current angle of the last node around the pivot.
     */
    private fun hingeBoardHull(sim: ChainSim, assembly: SwayAssembly): FloatArray {
        val last = sim.size - 1
        val angle = HangingSignHinge.angleFromOffset(
            sim.x[last] - assembly.pivotX.toFloat(),
            sim.y[last] - assembly.pivotY.toFloat(),
            sim.z[last] - assembly.pivotZ.toFloat(),
            assembly.hingeX,
            assembly.hingeZ,
        )
        return HangingSignHinge.boardHull(
            assembly.lantern.x.toFloat(),
            assembly.lantern.y.toFloat(),
            assembly.lantern.z.toFloat(),
            HangingSignHinge.modelPivotY(assembly.wallHinge),
            angle,
            assembly.hingeX,
            assembly.hingeZ,
            modelYaw = assembly.modelYaw,
        )
    }

    /** Collision boxes of the blocks around a hinged sign (same level and one above). */
    private fun collectHingeBoxes(
        assembly: SwayAssembly,
        level: ClientLevel,
    ): ArrayList<FloatArray> {
        val base = assembly.lantern
        val pos = BlockPos.MutableBlockPos()
        // Starts a fresh pooled list, recycling the previous one. It covers a 3×2×3 block
        // neighbourhood.
        val out = beginWorldBoxes()
        loadPartCells(assembly)
        for (dx in -1..1) {
            for (dy in 0..1) {
                for (dz in -1..1) {
                    addWorldBox(
                        level,
                        assembly,
                        pos,
                        base.x + dx,
                        base.y + dy,
                        base.z + dz,
                        out,
                    )
                }
            }
        }
        return out
    }

    // Pooled world collision boxes, reused between collection passes.
    private val worldBoxes = ArrayList<FloatArray>(32)
    /**
     * Arrays handed back by `recycleWorldBoxes` are stored here and reused by `takeBox`.
     */
    private val boxPool = ArrayList<FloatArray>(48)
    /**
     * Packed positions of the assembly's own part blocks, refilled before each collection so those
     * blocks are ignored.
     */
    private val partCells = HashSet<Long>(32)

    /**
     * The range is the swept motion box padded by 0.85 plus one block on each side, capped at four
     * blocks from the lantern. For example, a motion minX of 10.3 pads to 9.45, which floors to 9,
     * minus 1 gives 8; with the lantern at x 14 the cap raises it to 10.
     */
    private fun collectWorldBoxes(sim: ChainSim, assembly: SwayAssembly, level: ClientLevel): ArrayList<FloatArray> {
        val pad = 0.85
        val motion = motionBox(sim).inflate(pad)
        val ox = assembly.lantern.x
        val oy = assembly.lantern.y
        val oz = assembly.lantern.z
        val x0 = max(floor(motion.minX).toInt() - 1, ox - 4)
        val y0 = max(floor(motion.minY).toInt() - 1, oy - 4)
        val z0 = max(floor(motion.minZ).toInt() - 1, oz - 4)
        val x1 = min(ceil(motion.maxX).toInt() + 1, ox + 4)
        val y1 = min(ceil(motion.maxY).toInt() + 1, oy + 4)
        val z1 = min(ceil(motion.maxZ).toInt() + 1, oz + 4)

        val pos = BlockPos.MutableBlockPos()
        val out = beginWorldBoxes()
        loadPartCells(assembly)
        for (x in x0..x1) {
            for (y in y0..y1) {
                for (z in z0..z1) {
                    addWorldBox(level, assembly, pos, x, y, z, out)
                }
            }
        }
        return out
    }

    /**
     * Any list returned earlier by a collection call is emptied here, and its arrays may be
     * refilled.
     */
    private fun beginWorldBoxes(): ArrayList<FloatArray> {
        recycleWorldBoxes()
        return worldBoxes
    }

    private fun recycleWorldBoxes() {
        for (box in worldBoxes) {
            boxPool.add(box)
        }
        worldBoxes.clear()
    }

    /**
     * Reuses the last pooled array, or allocates a new one when the pool is empty.
     */
    private fun takeBox(): FloatArray {
        val last = boxPool.size - 1
        return if (last < 0) FloatArray(6) else boxPool.removeAt(last)
    }

    private fun loadPartCells(assembly: SwayAssembly) {
        partCells.clear()
        for (part in assembly.parts) {
            partCells.add(BlockPos.asLong(part.x, part.y, part.z))
        }
    }

    /**
     * Air, the assembly's own parts and hanging visuals are skipped. A sign hung from the ceiling
     * also ignores blocks directly above its own column. Each collision box of the block's shape
     * is offset into world coordinates. For non-hinged kinds, boxes touching a 0.12 sphere at the
     * pivot are left out, so the block the pivot sits against never pushes the chain.
     */
    private fun addWorldBox(
        level: ClientLevel,
        assembly: SwayAssembly,
        pos: BlockPos.MutableBlockPos,
        x: Int,
        y: Int,
        z: Int,
        out: ArrayList<FloatArray>,
    ) {
        pos.set(x, y, z)
        val state = level.getBlockState(pos)
        if (state.isAir) return
        if (assembly.hinged() && !assembly.wallHinge && x == assembly.lantern.x && z == assembly.lantern.z && y > assembly.lantern.y) {
            return
        }
        // The assembly's own blocks and hanging visuals never block it.
        val inAssembly = partCells.contains(BlockPos.asLong(x, y, z))
        if (inAssembly || HangingBlocks.isHangingVisual(level, pos, state)) return
        val shape = state.getCollisionShape(level, pos)
        if (shape.isEmpty) return
        val shapeBox = shape
        for (local in shapeBox.toAabbs()) {
            val box = takeBox()
            box[0] = (x + local.minX).toFloat()
            box[1] = (y + local.minY).toFloat()
            box[2] = (z + local.minZ).toFloat()
            box[3] = (x + local.maxX).toFloat()
            box[4] = (y + local.maxY).toFloat()
            box[5] = (z + local.maxZ).toFloat()
            if (!assembly.hinged() &&
                ChainPhysics.sphereHitsAabb(
                    assembly.pivotX.toFloat(),
                    assembly.pivotY.toFloat(),
                    assembly.pivotZ.toFloat(),
                    0.12f,
                    box[0],
                    box[1],
                    box[2],
                    box[3],
                    box[4],
                    box[5],
                )
            ) continue
            out.add(box)
        }
    }

    /**
     * Spans both the current and the previous position of each node, so a fast swing is covered
     * along its whole path.
     */
    private fun motionBox(sim: ChainSim): AABB {
        var minX = sim.x[0]
        var minY = sim.y[0]
        var minZ = sim.z[0]
        var maxX = sim.x[0]
        var maxY = sim.y[0]
        var maxZ = sim.z[0]
        for (i in 0 until sim.size) {
            minX = min(minX, min(sim.x[i], sim.px[i]))
            minY = min(minY, min(sim.y[i], sim.py[i]))
            minZ = min(minZ, min(sim.z[i], sim.pz[i]))
            maxX = max(maxX, max(sim.x[i], sim.px[i]))
            maxY = max(maxY, max(sim.y[i], sim.py[i]))
            maxZ = max(maxZ, max(sim.z[i], sim.pz[i]))
        }
        return AABB(
            minX.toDouble(),
            minY.toDouble(),
            minZ.toDouble(),
            maxX.toDouble(),
            maxY.toDouble(),
            maxZ.toDouble(),
        )
    }

    /**
     * Each round collides every pair once and then relaxes the changed sims 3 times. Rounds end
     * early once nothing moves. Each assembly moved in any round is then extracted from blocks
     * once more, so pair pushes cannot leave it inside a wall.
     */
    private fun resolvePairs(active: List<SwayAssembly>, level: ClientLevel) {
        val dirty = HashSet<BlockPos>()
        for (n in 0 until PAIR_ITERS) {
            val changed = HashSet<BlockPos>()
            collideAssemblies(active, changed)
            if (changed.isEmpty()) break
            dirty.addAll(changed)
            for (id in changed) {
                chains[id]?.let { ChainPhysics.relax(it, 3) }
            }
        }
        for (assembly in active) {
            if (!dirty.contains(assembly.lantern)) continue
            val sim = chains[assembly.lantern] ?: continue
            extractFromWorld(sim, assembly, level)
        }
    }

    /**
     * Each unordered pair is visited once, since j starts after i. Pairs whose visual boxes,
     * inflated by 0.35, do not overlap are skipped, as are two chains that are both near rest.
     * Every segment pair is tested, followed by the swept end nodes. Both lanterns are marked when
     * anything moved.
     */
    private fun collideAssemblies(active: List<SwayAssembly>, dirty: MutableSet<BlockPos>) {
        for (i in active.indices) {
            val a = active[i]
            val simA = chains[a.lantern] ?: continue
            val boxA = visualBox(simA).inflate(0.35)
            for (j in i + 1 until active.size) {
                val b = active[j]
                val simB = chains[b.lantern] ?: continue
                if (!boxA.intersects(visualBox(simB).inflate(0.35))) continue
                if (!a.hinged() && !b.hinged() && nearRest(simA, a) && nearRest(simB, b)) continue
                var pairMoved = false
                for (sa in simA.rest.indices) {
                    for (sb in simB.rest.indices) {
                        if (applyCapsulePair(simA, a, sa, simB, b, sb)) pairMoved = true
                    }
                }
                if (applySweptLast(simA, a, simB, b)) pairMoved = true
                if (pairMoved) {
                    dirty.add(a.lantern)
                    dirty.add(b.lantern)
                }
            }
        }
    }

    private fun applyCapsulePair(
        simA: ChainSim,
        a: SwayAssembly,
        sa: Int,
        simB: ChainSim,
        b: SwayAssembly,
        sb: Int,
    ): Boolean {
        // The result holds A's start and end shifts in indices 0 to 5 and B's in 6 to 11. The two
        // `== 0` flags tell it when a segment starts at a pivot.
        val push = ChainPhysics.separateCapsules(
            simA.x[sa],
            simA.y[sa],
            simA.z[sa],
            simA.x[sa + 1],
            simA.y[sa + 1],
            simA.z[sa + 1],
            pairSegmentRadius(a, sa),
            a.mass,
            simB.x[sb],
            simB.y[sb],
            simB.z[sb],
            simB.x[sb + 1],
            simB.y[sb + 1],
            simB.z[sb + 1],
            pairSegmentRadius(b, sb),
            b.mass,
            sa == 0,
            sb == 0,
            0.38f,
        )
        var moved = applyCapsuleDelta(simA, sa, push, 0)
        moved = applyCapsuleDelta(simB, sb, push, 6) || moved
        return moved
    }

    // Sweeps each last node from its previous to its current position against the other
    // assembly's last segment.
    private fun applySweptLast(
        simA: ChainSim,
        a: SwayAssembly,
        simB: ChainSim,
        b: SwayAssembly,
    ): Boolean {
        val ta = simA.size - 1
        val tb = simB.size - 1
        val sa = ta - 1
        val sb = tb - 1
        // A sim with a single node has no last segment to sweep against.
        if (sa < 0 || sb < 0) return false
        val radiusA = pairSegmentRadius(a, sa)
        val radiusB = pairSegmentRadius(b, sb)

        val push = ChainPhysics.separateCapsules(
            simA.px[ta],
            simA.py[ta],
            simA.pz[ta],
            simA.x[ta],
            simA.y[ta],
            simA.z[ta],
            radiusA,
            a.mass,
            simB.x[sb],
            simB.y[sb],
            simB.z[sb],
            simB.x[tb],
            simB.y[tb],
            simB.z[tb],
            radiusB,
            b.mass,
            false,
            sb == 0,
            0.38f,
        )
        val push2 = ChainPhysics.separateCapsules(
            simB.px[tb],
            simB.py[tb],
            simB.pz[tb],
            simB.x[tb],
            simB.y[tb],
            simB.z[tb],
            radiusB,
            b.mass,
            simA.x[sa],
            simA.y[sa],
            simA.z[sa],
            simA.x[ta],
            simA.y[ta],
            simA.z[ta],
            radiusA,
            a.mass,
            false,
            sa == 0,
            0.38f,
        )
        var moved = false
        // Only the trailing end's shift is applied to the swept node. It is displaced directly,
        // and the other assembly's segment takes its share from indices 6 to 11.
        val trailAX = push[3]
        val trailAY = push[4]
        val trailAZ = push[5]
        if (kotlin.math.hypot(
                trailAX.toDouble(),
                kotlin.math.hypot(trailAY.toDouble(), trailAZ.toDouble()),
            ) >= CONTACT_SLOP
        ) {
            ChainPhysics.displace(simA, ta, trailAX, trailAY, trailAZ)
            ChainPhysics.rejectInwardVelocity3(simA, ta, trailAX, trailAY, trailAZ)
            moved = applyCapsuleDelta(simB, sb, push, 6) || moved
        }
        val trailBX = push2[3]
        val trailBY = push2[4]
        val trailBZ = push2[5]
        if (kotlin.math.hypot(
                trailBX.toDouble(),
                kotlin.math.hypot(trailBY.toDouble(), trailBZ.toDouble()),
            ) >= CONTACT_SLOP
        ) {
            ChainPhysics.displace(simB, tb, trailBX, trailBY, trailBZ)
            ChainPhysics.rejectInwardVelocity3(simB, tb, trailBX, trailBY, trailBZ)
            moved = applyCapsuleDelta(simA, sa, push2, 6) || moved
        }
        return moved
    }

    // Applies the start shift (push[offset..offset+2]) and end shift (push[offset+3..offset+5])
    // to a segment's two nodes; the pivot node 0 is never moved.
    private fun applyCapsuleDelta(
        sim: ChainSim,
        segment: Int,
        push: FloatArray,
        offset: Int,
    ): Boolean {
        val startShift = kotlin.math.hypot(
            push[offset].toDouble(),
            kotlin.math.hypot(push[offset + 1].toDouble(), push[offset + 2].toDouble()),
        )
        val endShift = kotlin.math.hypot(
            push[offset + 3].toDouble(),
            kotlin.math.hypot(push[offset + 4].toDouble(), push[offset + 5].toDouble()),
        )
        if (startShift < CONTACT_SLOP && endShift < CONTACT_SLOP) return false
        if (segment > 0 && startShift >= CONTACT_SLOP) {
            ChainPhysics.displace(sim, segment, push[offset], push[offset + 1], push[offset + 2])
            ChainPhysics.rejectInwardVelocity3(sim, segment, push[offset], push[offset + 1], push[offset + 2])
        }
        if (endShift >= CONTACT_SLOP) {
            ChainPhysics.displace(sim, segment + 1, push[offset + 3], push[offset + 4], push[offset + 5])
            ChainPhysics.rejectInwardVelocity3(sim, segment + 1, push[offset + 3], push[offset + 4], push[offset + 5])
        }
        return true
    }

    /**
     * Radius used between assemblies. The last segment of heavier kinds is wider, for example 0.42
     * for a payload against 0.08 for an inner link.
     */
    private fun pairSegmentRadius(assembly: SwayAssembly, segment: Int): Float {
        if (assembly.hinged()) return 0.24f
        val lastSegment = assembly.ordered.size - 1
        return if (segment != lastSegment) {
            0.08f
        } else {
            when (assembly.kind) {
                SwayKind.CHAIN, SwayKind.VINE, SwayKind.STALK -> 0.096f
                SwayKind.LANTERN -> 0.22f
                SwayKind.PAYLOAD -> 0.42f
            }
        }
    }

    /**
     * True when every non-pivot node lies within 0.2 blocks horizontally of its block centre (0.04
     * squared); height is ignored. A size mismatch is never treated as rest.
     */
    private fun nearRest(sim: ChainSim, assembly: SwayAssembly): Boolean {
        if (sim.size != assembly.ordered.size + 1) return false
        for (i in 1 until sim.size) {
            val pos = assembly.ordered[i - 1]
            val dx = sim.x[i] - (pos.x + 0.5f)
            val dz = sim.z[i] - (pos.z + 0.5f)
            if (dx * dx + dz * dz > 0.04f) return false
        }
        return true
    }

    // Reused scratch lists.
    private val cachedEntities = ArrayList<Entity>(32)
    private val liveScratch = HashSet<BlockPos>(64)
    private val drawnScratch = ArrayList<SwayAssembly>(32)
    private val activeScratch = ArrayList<SwayAssembly>(32)
    private val chainActiveScratch = ArrayList<SwayAssembly>(16)
    private val pairsScratch = ArrayList<SwayAssembly>(16)
    private val livingScratch = ArrayList<Entity>(16)
    private val arrowScratch = ArrayList<Entity>(8)
    private val moverScratch = ArrayList<Entity>(24)
    /**
     * Sorted copy of the drawn assemblies that `tick` hands to `tickDrawn`.
     */
    private val drawJob = ArrayList<SwayAssembly>(64)

    private fun gatherNearby(_level: ClientLevel, _player: Entity, _gameTime: Long) {
        cachedEntities.clear()
        cachedEntities.addAll(VisualNearby.living())
        cachedEntities.addAll(VisualNearby.arrows())
    }

    /** Remembers the entity's last noticeable horizontal motion and when it happened. */
    private fun rememberVelocity(entity: Entity, gameTime: Long) {
        val defX = entity.x - entity.xo
        val defZ = entity.z - entity.zo
        // The position change is preferred. Velocity is stored only when the position barely
        // moved, and neither is stored if both are under 0.02.
        if (kotlin.math.hypot(defX, defZ) >= 0.02f) {
            lastMotionX[entity.id] = defX
            lastMotionZ[entity.id] = defZ
            lastMotionTick[entity.id] = gameTime
            return
        }
        val vel = entity.deltaMovement
        if (kotlin.math.hypot(vel.x, vel.z) >= 0.02f) {
            lastMotionX[entity.id] = vel.x
            lastMotionZ[entity.id] = vel.z
            lastMotionTick[entity.id] = gameTime
        }
    }

    /**
     * Covers the live pose and every part block, then grows by 2.4 blocks to catch entities
     * approaching the assembly.
     */
    private fun searchBox(sim: ChainSim, assembly: SwayAssembly): AABB {
        var box = visualBox(sim)
        for (part in assembly.parts) {
            box = AABB(
                min(box.minX, part.x.toDouble()),
                min(box.minY, part.y.toDouble()),
                min(box.minZ, part.z.toDouble()),
                max(box.maxX, part.x + 1.0),
                max(box.maxY, part.y + 1.0),
                max(box.maxZ, part.z + 1.0),
            )
        }
        return box.inflate(2.4)
    }

    /**
     * Uses only current node positions, unlike `motionBox`, and inflates the result by 0.5.
     */
    private fun visualBox(sim: ChainSim): AABB {
        var minX = sim.x[0]
        var minY = sim.y[0]
        var minZ = sim.z[0]
        var maxX = sim.x[0]
        var maxY = sim.y[0]
        var maxZ = sim.z[0]
        for (i in 1 until sim.size) {
            minX = min(minX, sim.x[i])
            minY = min(minY, sim.y[i])
            minZ = min(minZ, sim.z[i])
            maxX = max(maxX, sim.x[i])
            maxY = max(maxY, sim.y[i])
            maxZ = max(maxZ, sim.z[i])
        }
        return AABB(
            minX.toDouble(),
            minY.toDouble(),
            minZ.toDouble(),
            maxX.toDouble(),
            maxY.toDouble(),
            maxZ.toDouble(),
        ).inflate(0.5)
    }

    /**
     * A single reusable projection callback, rebound per assembly by `bind` before
     * `ChainPhysics.step`. When invoked it pushes non-vine chains out of the bound blocking
     * entities and re-pins the hinge. It does nothing while unbound.
     */
    private class ChainProjectFn : () -> Unit {
        var sim: ChainSim? = null
        var assembly: SwayAssembly? = null
        var blockers: List<Entity> = emptyList()
        var vine: Boolean = false

        fun bind(sim: ChainSim, assembly: SwayAssembly, blockers: List<Entity>, vine: Boolean) {
            this.sim = sim
            this.assembly = assembly
            this.blockers = blockers
            this.vine = vine
        }

        override fun invoke() {
            val sim = this.sim ?: return
            val assembly = this.assembly ?: return
            if (!vine && blockers.isNotEmpty()) {
                SwaySimulation.extractFromEntities(sim, assembly, blockers)
            }
            SwaySimulation.pinHinge(sim, assembly)
        }
    }

    private val chainProject = ChainProjectFn()
    /**
     * Lanterns whose working sim has changed since the last publish. A concurrent set is used
     * because `putSim` and `publishRender` both change it.
     */
    private val dirtyRender = ConcurrentHashMap.newKeySet<BlockPos>()

}
