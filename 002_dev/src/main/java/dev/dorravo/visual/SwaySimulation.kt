/*
 * Runs a per-tick sway simulation for each drawn hanging assembly, keyed by its lantern BlockPos,
 * and hands the resulting ChainSim nodes to rendering through sim and hingeAngle. tick drains
 * queued blasts and gathers nearby entities. It then rebuilds or advances each assembly's
 * ChainSim: hinged assemblies take a single-angle pendulum path (tickHinge, driveHinge,
 * writeHinge), and the rest go through ChainPhysics.step with entity and world extraction in its
 * callback, followed by blasts, entity coupling and grab pull. A second pass resolves world
 * contacts and assembly-against-assembly contacts for the active set and clamps hinged boards
 * against their neighbours. The scratch lists and the world-box pool are shared object fields
 * reused by every call, so a list returned by one collect call is only valid until the next one.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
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
import unnamed.BlastImpulse

/**
 * Client-side sway physics for hanging lanterns, chains, vines, payloads and hanging signs.
 */
object SwaySimulation {

    /**
     * Base link radius. It is doubled for world link radii and world node half-widths of chains
     * and vines, and used as-is for non-last segments in pair collisions.
     */
    private const val CHAIN_RADIUS = 0.08f
    private const val PAYLOAD_RADIUS = 0.50f
    /**
     * Any push shorter than 0.003 blocks is ignored, so grazing contacts neither move nodes nor
     * mark a pair as moved.
     */
    private const val CONTACT_SLOP = 0.003f
    /**
     * Upper bound on extractFromWorld passes in resolveWorld. An assembly that is near rest gets a
     * single pass.
     */
    private const val WORLD_ITERS = 3
    /**
     * Maximum rounds of collideAssemblies in resolvePairs. The loop stops early once a round moves
     * nothing.
     */
    private const val PAIR_ITERS = 3
    /**
     * Seconds per game tick. A stride of n steps with dt = 0.05 * n, while hinge velocities from
     * hingePose always divide by this single-tick value.
     */
    private const val TICK_DT = 0.05f
    private const val COLLIDE_RANGE2 = 16.0 * 16.0
    /**
     * Only the first four NEAR-LOD assemblies visited in a tick sample wind at their own position.
     * Every other assembly uses the wind at the player.
     */
    private const val NEAR_WIND_SAMPLES = 4

    /**
     * Live simulation per lantern. An entry is replaced when its node count stops matching
     * assembly.ordered.size + 1 or when ChainPhysics.isBroken reports it.
     */
    private val chains = ConcurrentHashMap<BlockPos, ChainSim>()
    /**
     * Game time at which tick last visited each lantern. tick compares the value returned by put
     * against the current time, so a lantern is stepped at most once per game time.
     */
    private val lastTick = ConcurrentHashMap<BlockPos, Long>()
    /**
     * Entity ids that touched each assembly on its last entity pass. An id missing from the set
     * counts as a first contact, and first contacts get stronger coupling.
     */
    private val lastContact = ConcurrentHashMap<BlockPos, Set<Int>>()
    /**
     * lastMotionX, lastMotionZ and lastMotionTick are keyed by entity id. They hold the last
     * horizontal motion of at least 0.02 that rememberVelocity saw and when it saw it, and they
     * serve as fallbacks for the impulse and collision velocity helpers.
     */
    private val lastMotionX = ConcurrentHashMap<Int, Double>()
    private val lastMotionZ = ConcurrentHashMap<Int, Double>()
    private val lastMotionTick = ConcurrentHashMap<Int, Long>()
    /**
     * Each entry is x, y, z, radius as floats. queueBlast fills the queue and drainBlasts empties
     * it once per tick.
     */
    private val pendingBlasts = ConcurrentLinkedQueue<FloatArray>()
    /**
     * Refilled each tick by gatherNearby. fillNearbyLiving and fillNearbyArrows filter this list
     * instead of querying the level per assembly.
     */
    private val nearbyCache = ArrayList<Entity>(32)
    /**
     * Serves two purposes: tick uses it as the set of lanterns seen this tick, and dropNotDrawn
     * uses it as the set of positions to drop.
     */
    private val liveScratch = HashSet<BlockPos>(64)
    private val drawnScratch = ArrayList<SwayAssembly>(32)
    private val activeScratch = ArrayList<SwayAssembly>(32)
    private val hangingScratch = ArrayList<SwayAssembly>(16)
    private val pairsScratch = ArrayList<SwayAssembly>(16)
    private val livingScratch = ArrayList<Entity>(16)
    private val arrowsScratch = ArrayList<Entity>(8)
    private val moversScratch = ArrayList<Entity>(24)
    /**
     * worldBoxes holds the boxes from the latest collection. recycleWorldBoxes moves them into
     * boxPool and takeBox hands them out again, so earlier box arrays get overwritten by later
     * collections.
     */
    private val worldBoxes = ArrayList<FloatArray>(32)
    private val boxPool = ArrayList<FloatArray>(48)
    /**
     * Packed BlockPos longs of the current assembly's parts. loadPartCells fills it before box
     * collection so that addWorldBox skips the assembly's own blocks.
     */
    private val partCells = HashSet<Long>(32)

    /** Lanterns whose sim was just (re)bound; they skip physics on their next tick. */
    private val restThisTick = java.util.concurrent.ConcurrentHashMap.newKeySet<BlockPos>()

    /**
     * Resets every per-lantern and per-entity map, the blast queue and the scratch lists, and
     * releases any grab. Current world boxes go back into the pool rather than being discarded.
     */
    fun clear() {
        chains.clear()
        lastTick.clear()
        lastContact.clear()
        lastMotionX.clear()
        lastMotionZ.clear()
        lastMotionTick.clear()
        pendingBlasts.clear()
        restThisTick.clear()
        nearbyCache.clear()
        liveScratch.clear()
        activeScratch.clear()
        hangingScratch.clear()
        pairsScratch.clear()
        livingScratch.clear()
        arrowsScratch.clear()
        moversScratch.clear()
        drawnScratch.clear()
        recycleWorldBoxes()
        SwayGrab.clear()
    }

    /**
     * Records motion for each entity. rememberVelocity writes only when an entity moves at least
     * 0.02 horizontally, so an entity standing still keeps its older record.
     */
    fun rememberNearby(entities: List<Entity>, gameTime: Long) {
        for (entity in entities) rememberVelocity(entity, gameTime)
    }

    /**
     * Forgets one lantern across the sim, tick, contact and rest state, and tells SwayGrab to drop
     * it as well.
     */
    fun drop(lantern: BlockPos) {
        chains.remove(lantern)
        lastTick.remove(lantern)
        lastContact.remove(lantern)
        restThisTick.remove(lantern)
        SwayGrab.drop(lantern)
    }

    /**
     * Drops every sim whose lantern is not in keep, except the held lantern, so a grabbed assembly
     * survives leaving the drawn set. Positions are collected first and dropped afterwards so that
     * iterating chains.keys and removing from chains happen separately.
     */
    fun dropNotDrawn(keep: Set<BlockPos>) {
        val held = SwayGrab.held()
        val gone = liveScratch
        gone.clear()
        for (pos in chains.keys) {
            if (pos != held && pos !in keep) gone += pos
        }
        for (pos in gone) drop(pos)
    }

    /**
     * True when there is no player, or when the pivot lies within 16 blocks (squared distance up
     * to 256). Example: offsets of 10, 0, 12 give 100 + 144 = 244, which is within range.
     */
    private fun nearPlayer(assembly: SwayAssembly, player: Entity?): Boolean {
        if (player == null) return true
        val dx = assembly.pivotX - player.x
        val dy = assembly.pivotY - player.y
        val dz = assembly.pivotZ - player.z
        return dx * dx + dy * dy + dz * dz <= 16.0 * 16.0
    }

    /**
     * Stores the blast as four floats, with radius defaulting to 8.5. Blasts that land close
     * together are merged when the next tick drains the queue.
     */
    fun queueBlast(x: Double, y: Double, z: Double, radius: Float = 8.5f) {
        pendingBlasts.add(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), radius))
    }

    fun tick(level: ClientLevel, gameTime: Long) {
        // Blasts are drained before the sway switch is checked, so GrassMesh still receives them
        // and the queue is emptied even when hanging sway is off.
        val blasts = drainBlasts()
        GrassMesh.pushBlasts(blasts)

        // With sway disabled, all sims and any grab are discarded, so turning sway back on builds
        // fresh sims from the assemblies.
        if (!VisualConfig.hangingSway()) {
            chains.clear()
            SwayGrab.clear()
            return
        }
        if (!VisualConfig.hangingGrab() && SwayGrab.held() != null) {
            SwayGrab.release()
        }

        val player = Minecraft.getInstance().player
        // Entities are gathered once, before the loop, so every assembly filters the same snapshot
        // for this tick.
        gatherNearby(level, player, gameTime)
        val live = liveScratch.apply { clear() }
        val drawn = drawnScratch
        // drawn comes from HangingLanternIndex. A held lantern that is not drawn is appended, so a
        // grabbed assembly keeps simulating while off screen.
        HangingLanternIndex.fillDrawn(drawn)
        SwayGrab.held()?.let { held ->
            if (drawn.none { it.lantern == held }) {
                HangingLanternIndex.assemblyAt(held)?.let { drawn.add(it) }
            }
        }
        val active = activeScratch.apply { clear() }
        // Counts how many per-position wind samples have been taken this tick, capped by
        // NEAR_WIND_SAMPLES.
        var nearWind = 0

        for (assembly in drawn) {
            // The lantern is marked live before any skip, so assemblies skipped by LOD or stride
            // still survive the pruning at the end of tick.
            live += assembly.lantern
            // put returns the previous time. If it equals gameTime, this lantern was already
            // handled in this game time, for example because it appears twice in drawn.
            if (lastTick.put(assembly.lantern, gameTime) == gameTime) continue

            val grabbed = SwayGrab.holding(assembly.lantern)
            val sim = chains[assembly.lantern]
            val lod = HangingLanternIndex.lodOf(assembly.lantern)
            // The rest flag set by bind is consumed here whether or not the sim ends up being
            // stepped.
            val wantRest = assembly.lantern in restThisTick
            restThisTick.remove(assembly.lantern)
            // A sim is rebuilt when it is missing, broken, or has a node count other than one
            // pivot node plus one per ordered block. A freshly built sim is not stepped this tick.
            if (sim == null || sim.size != assembly.ordered.size + 1 || ChainPhysics.isBroken(sim)) {
                chains[assembly.lantern] = createSim(assembly)
                continue
            }
            // A sim just bound elsewhere skips this tick entirely, including the pivot update
            // below.
            if (wantRest) continue

            // Node 0 follows the assembly pivot before the LOD and stride skips, so even sims that
            // are not stepped stay attached.
            sim.x[0] = assembly.pivotX.toFloat()
            sim.y[0] = assembly.pivotY.toFloat()
            sim.z[0] = assembly.pivotZ.toFloat()

            // Unheld assemblies stop here if their LOD has no full physics, or if the config skips
            // the squared distance from the lantern block centre to the player. A held assembly
            // bypasses both checks.
            if (!grabbed && !SwayLodMath.fullPhysics(lod)) continue
            if (!grabbed && player != null) {
                val dx = assembly.lantern.x + 0.5 - player.x
                val dy = assembly.lantern.y + 0.5 - player.y
                val dz = assembly.lantern.z + 0.5 - player.z
                if (VisualConfig.skipLodTick(dx * dx + dy * dy + dz * dz)) continue
            }

            // A stride of n means a step every n ticks with dt scaled by n. The salt staggers
            // lanterns: at (2, 64, 5), salt = 6 + 35 + 64 = 105, so with stride 3 the step happens
            // when (gameTime + 105) % 3 == 0. The sign-bit mask keeps salt non-negative at
            // negative coordinates, and any blast forces a step.
            val stride = if (grabbed) 1 else SwayLodMath.tickStride(lod)
            if (stride > 1) {
                val salt = (assembly.lantern.x * 3 + assembly.lantern.z * 7 + assembly.lantern.y) and 0x7FFFFFFF
                if ((gameTime + salt) % stride != 0L && blasts.isEmpty()) continue
            }

            // Vines skip world collision and the entity extraction in the step callback, and pass
            // 0 instead of 0.12 as the last step argument.
            val vine = assembly.kind == SwayKind.VINE
            val dt = TICK_DT * stride
            val collideWorld = !vine && SwayLodMath.collideWorld(lod)
            val collideEntities = SwayLodMath.collideEntities(lod)
            // Nearby living entities are gathered only for hinged assemblies or when player bump
            // is on. The live, non-spectating player is then added whenever entity collision
            // applies, even with player bump off.
            val living = livingScratch.apply { clear() }
            if (collideEntities && (assembly.hinged() || VisualConfig.playerBump())) {
                fillNearbyLiving(sim, assembly, living)
            }
            if (collideEntities && player != null && !player.isSpectator && player.isAlive && living.none { it.id == player.id }) {
                living.add(player)
            }
            val arrows = arrowsScratch.apply { clear() }
            if (collideEntities && VisualConfig.arrowSway()) {
                fillNearbyArrows(sim, assembly, arrows)
            }
            // movers is living followed by arrows and feeds applyEntityForces. Only living is used
            // for positional extraction inside the step callback.
            val movers = moversScratch.apply {
                clear()
                addAll(living)
                addAll(arrows)
            }
            // nearWind is incremented only inside this branch, so the cap counts actual
            // per-position samples rather than visited assemblies.
            val wind = when {
                lod == SwayLod.NEAR && nearWind < NEAR_WIND_SAMPLES -> {
                    nearWind++
                    ClientWind.at(assembly.windX(), assembly.windY(), assembly.windZ())
                }
                else -> ClientWind.atPlayer()
            }

            // Hinged assemblies advance as a single angle in tickHinge. Every other assembly is a
            // node chain stepped by ChainPhysics.
            if (assembly.hinged()) {
                tickHinge(
                    sim,
                    assembly,
                    wind,
                    gameTime,
                    dt,
                    blasts,
                    movers,
                    level,
                    collideWorld,
                )
            } else {
                // The trailing lambda runs entity extraction (not for vines), then world
                // extraction when this LOD and the config allow it, then re-pins a hinged end.
                // pinHinge does nothing for chains here.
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
                    if (vine) 0f else 0.12f,
                ) {
                    if (!vine && living.isNotEmpty()) {
                        extractFromEntities(sim, assembly, living)
                    }
                    if (collideWorld && VisualConfig.solidCollision()) {
                        extractFromWorld(sim, assembly, level)
                    }
                    pinHinge(sim, assembly)
                }
                // A sim that breaks during the step is rebuilt at once, and blasts, entity forces
                // and grab pull are skipped for this tick.
                if (ChainPhysics.isBroken(sim)) {
                    chains[assembly.lantern] = createSim(assembly)
                    continue
                }
                // Blasts and entity coupling each move nodes freely, so the hinge is re-pinned
                // after each of them.
                if (blasts.isNotEmpty()) {
                    applyBlasts(sim, assembly, blasts)
                    pinHinge(sim, assembly)
                }
                if (collideEntities) applyEntityForces(sim, assembly, movers, gameTime)
                pinHinge(sim, assembly)
            }
            // The grab pull runs after either physics path, so the player's hand has the last word
            // over the grabbed node within the per-assembly pass.
            if (grabbed) {
                player?.let { applyGrabPull(sim, assembly, it) }
            }
            // This second break check covers the hinge path and the grab pull, which the earlier
            // check inside the chain branch does not see.
            if (ChainPhysics.isBroken(sim)) {
                chains[assembly.lantern] = createSim(assembly)
                continue
            }
            // Non-vine assemblies that collide with the world or with other assemblies at this LOD
            // join the second-phase pass below.
            if (!vine && (collideWorld || SwayLodMath.collidePairs(lod))) {
                active += assembly
            }
        }

        // The second phase runs only with solid collision enabled. Hinged assemblies take part
        // only as peers and through the final clampHingePeers loop.
        if (VisualConfig.solidCollision() && active.isNotEmpty()) {
            val hanging = hangingScratch.apply { clear() }
            val pairs = pairsScratch.apply { clear() }
            for (assembly in active) {
                if (assembly.hinged()) continue
                hanging += assembly
                val sim = chains[assembly.lantern] ?: continue
                if (SwayLodMath.collideWorld(HangingLanternIndex.lodOf(assembly.lantern))) {
                    // This is extra world resolution beyond the single extraction inside the step
                    // callback, and it is re-pinned right away.
                    resolveWorld(sim, assembly, level)
                    pinHinge(sim, assembly)
                }
                if (SwayLodMath.collidePairs(HangingLanternIndex.lodOf(assembly.lantern))) {
                    pairs += assembly
                }
            }
            if (pairs.isNotEmpty()) {
                resolvePairs(pairs, level)
            }
            // resolvePairs moves nodes of several assemblies, so every non-hinged participant is
            // re-pinned afterwards.
            for (assembly in hanging) {
                val sim = chains[assembly.lantern] ?: continue
                pinHinge(sim, assembly)
            }
            // Hinged boards are clamped last so that they see neighbour positions after pair
            // resolution.
            for (assembly in active) {
                if (assembly.hinged()) clampHingePeers(assembly, active)
            }
        }

        // Forgets sims, tick times and contact sets for lanterns not visited this tick, including
        // the held lantern appended above.
        chains.keys.removeIf { it !in live }
        lastTick.keys.removeIf { it !in live }
        lastContact.keys.removeIf { it !in live }
    }

    /**
     * Returns the live sim for rendering, or null before a lantern's first tick or after it is
     * dropped.
     */
    fun sim(lantern: BlockPos): ChainSim? = chains[lantern]

    /**
     * Interpolates the pivot node and the last node between their previous and current positions
     * by partial, then converts the offset between them into an angle about the hinge axis.
     * Returns 0 when there is no assembly or sim.
     */
    fun hingeAngle(lantern: BlockPos, partial: Float): Float {
        val assembly = HangingLanternIndex.assemblyAt(lantern) ?: return 0f
        val sim = chains[lantern] ?: return 0f
        val last = sim.size - 1
        val ax = ChainPhysics.interpolate(sim.px[0], sim.x[0], partial)
        val ay = ChainPhysics.interpolate(sim.py[0], sim.y[0], partial)
        val az = ChainPhysics.interpolate(sim.pz[0], sim.z[0], partial)
        val bx = ChainPhysics.interpolate(sim.px[last], sim.x[last], partial)
        val by = ChainPhysics.interpolate(sim.py[last], sim.y[last], partial)
        val bz = ChainPhysics.interpolate(sim.pz[last], sim.z[last], partial)
        return HangingSignHinge.angleFromOffset(bx - ax, by - ay, bz - az, assembly.hingeX, assembly.hingeZ)
    }

    /**
     * Reuses the existing sim when its node count matches and it is not broken. Otherwise it
     * stores a fresh sim and flags it in restThisTick, so the next tick leaves it untouched
     * instead of stepping it.
     */
    fun bind(assembly: SwayAssembly): ChainSim {
        chains[assembly.lantern]?.let { existing ->
            if (existing.size == assembly.ordered.size + 1 && !ChainPhysics.isBroken(existing)) {
                return existing
            }
        }
        return createSim(assembly).also {
            chains[assembly.lantern] = it
            restThisTick += assembly.lantern
        }
    }

    /** Drains the queued blasts and merges ones that land close together. */
    private fun drainBlasts(): List<FloatArray> {
        if (pendingBlasts.isEmpty()) return emptyList()
        val raw = ArrayList<FloatArray>(4)
        while (true) {
            raw.add(pendingBlasts.poll() ?: break)
        }
        return mergeBlasts(raw)
    }

    /**
     * Each blast folds into the first merged blast within squared distance 1.1, which keeps the
     * first position and the larger radius. Example: (0,0,0, r4) and (1,0,0, r6) have d² = 1,
     * giving one blast at the origin with radius 6. The negated comparison also folds a NaN
     * distance. Merged entries are copies, but a single blast is returned as-is.
     */
    private fun mergeBlasts(raw: List<FloatArray>): List<FloatArray> {
        if (raw.size <= 1) return raw
        val merged = ArrayList<FloatArray>(raw.size)
        for (blast in raw) {
            val radius = if (blast.size > 3) blast[3] else 8.5f
            var folded = false
            for (i in merged.indices) {
                val held = merged[i]
                val dx = blast[0] - held[0]
                val dy = blast[1] - held[1]
                val dz = blast[2] - held[2]
                if (!(dx * dx + dy * dy + dz * dz > 1.1f)) {
                    held[3] = max(held[3], radius)
                    folded = true
                    break
                }
            }
            if (!folded) {
                merged += floatArrayOf(blast[0], blast[1], blast[2], radius)
            }
        }
        return merged
    }

    private fun applyBlasts(sim: ChainSim, assembly: SwayAssembly, blasts: List<FloatArray>) {
        // A reach margin is added to the blast's hanging radius: 1.1 for hinged assemblies and 2.0
        // for others.
        val extra = if (assembly.hinged()) 1.1f else 2.0f
        // A blast is applied only if the last node lies within reach. Hinged assemblies measure
        // horizontal distance only. Example: a hanging radius of 3 gives a reach of 5 for a chain,
        // so a last node 4 blocks away (16 ≤ 25) gets the blast.
        for (blast in blasts) {
            val explosionRadius = if (blast.size > 3) blast[3] else 8.5f
            val impulse = BlastImpulse.hangingImpulse(explosionRadius)
            if (impulse <= 0f) continue
            val radius = BlastImpulse.hangingRadius(explosionRadius)
            val reach = radius + extra
            val last = sim.size - 1
            val dx = sim.x[last] - blast[0]
            val dy = sim.y[last] - blast[1]
            val dz = sim.z[last] - blast[2]
            val dist2 = if (assembly.hinged()) {
                dx * dx + dz * dz
            } else {
                dx * dx + dy * dy + dz * dz
            }
            if (dist2 > reach * reach) continue
            ChainPhysics.blast(sim, blast[0], blast[1], blast[2], radius, impulse, assembly.mass, assembly.swayMul)
        }
    }

    /**
     * Does nothing for non-hinged assemblies. For hinged ones, HangingSignHinge.pinSim is called
     * on the sim with the hinge axis.
     */
    private fun pinHinge(sim: ChainSim, assembly: SwayAssembly) {
        if (assembly.hinged()) {
            HangingSignHinge.pinSim(sim, assembly.hingeX, assembly.hingeZ)
        }
    }

    /**
     * Returns the current angle and a per-second angular velocity, both read from the last node
     * relative to the pivot. Example: angle 0.12 and previous angle 0.10 give 0.02 / 0.05 = 0.4.
     * The delta is wrapped before dividing, and TICK_DT is used even when the step used a larger
     * dt.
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
     * Writes an angle and velocity back into the sim nodes using the single-tick TICK_DT and the
     * pendulum length for this hinge type.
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

    /** Throws the held assembly along the player's look direction and releases the grab. */
    fun throwHeld(player: Entity): Boolean {
        if (!VisualConfig.hangingGrab()) return false
        val pos = SwayGrab.held() ?: return false
        val sim = chains[pos] ?: return false
        val assembly = HangingLanternIndex.assemblyAt(pos) ?: return false
        val node = SwayGrab.node().coerceIn(1, sim.size - 1)
        val look = player.lookAngle
        val walk = hypot(player.x - player.xo, player.z - player.zo).toFloat()
        val imp = GrabMath.throwImpulse(look.x.toFloat(), look.y.toFloat(), look.z.toFloat(), walk)
        if (assembly.hinged()) {
            driveHinge(sim, assembly, imp[0], imp[2], 1f)
        } else {
            ChainPhysics.yank(sim, node, imp[0], imp[1], imp[2])
            pinHinge(sim, assembly)
        }
        SwayGrab.release(cooldown = true)
        return true
    }

    /**
     * The clamp has a lower bound of 1 even for a one-node sim, which keeps the coerceIn range
     * valid. fragment is the length between the pivot and the grabbed point: the pendulum length
     * for hinges, otherwise the rest length up to the node.
     */
    private fun applyGrabPull(sim: ChainSim, assembly: SwayAssembly, player: Entity) {
        val node = SwayGrab.node().coerceIn(1, (sim.size - 1).coerceAtLeast(1))
        val fragment = if (assembly.hinged()) {
            HangingSignHinge.pendulumLength(assembly.wallHinge)
        } else {
            GrabMath.fragmentRest(sim.rest, node)
        }
        // When shouldBreak reports that the player's eye is too far from the pivot for this
        // fragment, the grab is released with a snap and no pull is applied.
        if (GrabMath.shouldBreak(
                sim.x[0],
                sim.y[0],
                sim.z[0],
                player.x.toFloat(),
                player.eyeY.toFloat(),
                player.z.toFloat(),
                fragment,
            )
        ) {
            SwayGrab.release(snap = true)
            return
        }
        val look = player.lookAngle
        val hand =
            GrabMath.handPoint(player.x.toFloat(), player.eyeY.toFloat(), player.z.toFloat(), look.x.toFloat(), look.y.toFloat(), look.z.toFloat())
        // Hinged boards are driven by the horizontal vector from the grabbed node to the hand
        // point at strength 0.78. Chains pull the node toward the hand in 3D.
        if (assembly.hinged()) {
            val vx = hand[0] - sim.x[node]
            val vz = hand[2] - sim.z[node]
            driveHinge(sim, assembly, vx, vz, strength = 0.78f)
        } else {
            ChainPhysics.pullToward(sim, node, hand[0], hand[1], hand[2], assembly.mass)
            pinHinge(sim, assembly)
        }
    }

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
        // The order is: read the pose, compute the wind torque, step the angle, write it back,
        // apply blasts and snap back onto the arc, couple entities, and clamp against blocks.
        val length = HangingSignHinge.pendulumLength(assembly.wallHinge)
        val pose = hingePose(sim, assembly)
        // The wind is projected onto the hinge axis and scaled by drive. Time is in seconds
        // (gameTime * 0.05), and SwayMath.phase supplies a value per block position.
        val accel =
            HangingSignHinge.windTorque(
                HangingSignHinge.coupleAlong(wind.dirX, wind.dirZ, assembly.hingeX, assembly.hingeZ),
                wind.strength * assembly.drive,
                gameTime * TICK_DT,
                SwayMath.phase(assembly.lantern.x, assembly.lantern.y, assembly.lantern.z),
            )
        val stepped = HangingSignHinge.step(pose.first, pose.second, dt, accel, assembly.mass, length)
        writeHinge(sim, assembly, stepped.first, stepped.second)
        // applyBlasts moves the last node freely, so snapToArc puts it back on the circle of this
        // pendulum length around the pivot.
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
     * Couples a horizontal velocity onto the hinge and advances the angle only by the velocity
     * change. Example: angle 0.3, velocity 1.0 and newVel 1.4 give 0.3 + 0.4 * 0.05 = 0.32, which
     * is then passed through clampStep before writing.
     */
    private fun driveHinge(sim: ChainSim, assembly: SwayAssembly, vx: Float, vz: Float, strength: Float) {
        val length = HangingSignHinge.pendulumLength(assembly.wallHinge)
        val pose = hingePose(sim, assembly)
        val along = HangingSignHinge.coupleAlong(vx, vz, assembly.hingeX, assembly.hingeZ)
        val newVel = HangingSignHinge.couple(pose.second, along, length, assembly.mass, strength, TICK_DT)
        val extra = pose.first + (newVel - pose.second) * TICK_DT
        val clamped = HangingSignHinge.clampStep(extra, newVel)
        writeHinge(sim, assembly, clamped.first, clamped.second)
    }

    /**
     * Collects blocks around the sign and limits the current angle by their hulls. The sim is
     * rewritten only when the limited angle differs by at least 1e-4.
     */
    private fun clampHingeWorld(sim: ChainSim, assembly: SwayAssembly, level: ClientLevel) {
        val boxes = collectHingeBoxes(assembly, level)
        if (boxes.isEmpty()) return
        val pose = hingePose(sim, assembly)
        val limited =
            HangingSignHinge.limitAngleByHulls(
                pose.first,
                pose.second,
                assembly.lantern.x,
                assembly.lantern.y,
                assembly.lantern.z,
                HangingSignHinge.modelPivotY(assembly.wallHinge),
                assembly.hingeX,
                assembly.hingeZ,
                boxes,
                axialTangent = !assembly.wallHinge,
                modelYaw = assembly.modelYaw,
            )
        if (abs(limited.first - pose.first) < 1e-4f) return
        HangingSignHinge.applyVel(
            sim,
            assembly.pivotX.toFloat(),
            assembly.pivotY.toFloat(),
            assembly.pivotZ.toFloat(),
            assembly.hingeX,
            assembly.hingeZ,
            limited.first,
            limited.second,
            TICK_DT,
            HangingSignHinge.pendulumLength(assembly.wallHinge),
        )
    }

    /**
     * Only other active assemblies within Manhattan distance 4 are considered. A hinged neighbour
     * contributes its board hull at its current angle, and any other neighbour contributes the
     * world box of its last node. The limited angle is written back only if it moved by at least
     * 1e-4.
     */
    private fun clampHingePeers(assembly: SwayAssembly, active: List<SwayAssembly>) {
        val sim = chains[assembly.lantern] ?: return
        val boxes = ArrayList<FloatArray>(4)
        for (other in active) {
            if (other.lantern == assembly.lantern || assembly.lantern.distManhattan(other.lantern) > 4) continue
            val otherSim = chains[other.lantern] ?: continue
            if (other.hinged()) {
                boxes +=
                    HangingSignHinge.boardHull(
                        other.lantern.x,
                        other.lantern.y,
                        other.lantern.z,
                        HangingSignHinge.modelPivotY(other.wallHinge),
                        hingePose(otherSim, other).first,
                        other.hingeX,
                        other.hingeZ,
                        pad = 0.002f,
                        modelYaw = other.modelYaw,
                    )
            } else {
                boxes += worldNodeBox(otherSim, other, otherSim.size - 1)
            }
        }
        if (boxes.isEmpty()) return
        val pose = hingePose(sim, assembly)
        val limited =
            HangingSignHinge.limitAngleByHulls(
                pose.first,
                pose.second,
                assembly.lantern.x,
                assembly.lantern.y,
                assembly.lantern.z,
                HangingSignHinge.modelPivotY(assembly.wallHinge),
                assembly.hingeX,
                assembly.hingeZ,
                boxes,
                axialTangent = !assembly.wallHinge,
                modelYaw = assembly.modelYaw,
            )
        if (abs(limited.first - pose.first) < 1e-4f) return
        HangingSignHinge.applyVel(
            sim,
            assembly.pivotX.toFloat(),
            assembly.pivotY.toFloat(),
            assembly.pivotZ.toFloat(),
            assembly.hingeX,
            assembly.hingeZ,
            limited.first,
            limited.second,
            TICK_DT,
            HangingSignHinge.pendulumLength(assembly.wallHinge),
        )
    }

    /**
     * A hinged assembly gets one joint under the pivot at lantern.y + 0.3125, which makes a
     * two-node sim. Any other assembly gets one joint per ordered block at its horizontal centre
     * and bottom face: blocks (3,70,4) and (3,69,4) give joints (3.5,70,4.5) and (3.5,69,4.5) and
     * a three-node sim.
     */
    private fun createSim(assembly: SwayAssembly): ChainSim {
        val joints: List<FloatArray> =
            when {
                assembly.hinged() -> {
                    val boardY = assembly.lantern.y + 0.3125f
                    listOf(floatArrayOf(assembly.pivotX.toFloat(), boardY, assembly.pivotZ.toFloat()))
                }
                else ->
                    assembly.ordered.map { pos ->
                        floatArrayOf(pos.x + 0.5f, pos.y.toFloat(), pos.z + 0.5f)
                    }
            }
        return ChainPhysics.create(assembly.pivotX.toFloat(), assembly.pivotY.toFloat(), assembly.pivotZ.toFloat(), joints)
    }

    /**
     * Segment i joins node i and node i + 1. The last segment, index ordered.size - 1, carries the
     * end item, so only that segment takes a kind-specific radius.
     */
    private fun worldLinkRadius(assembly: SwayAssembly, segment: Int): Float {
        if (assembly.hinged()) return 0.38f
        val lastSeg = assembly.ordered.size - 1
        return when {
            segment != lastSeg -> CHAIN_RADIUS * 2f
            else ->
                when (assembly.kind) {
                    SwayKind.CHAIN, SwayKind.VINE -> CHAIN_RADIUS * 2f
                    SwayKind.LANTERN -> 0.20f
                    SwayKind.PAYLOAD -> 0.45f
                }
        }
    }

    /**
     * Keeps alive, non-spectating living entities whose boxes touch the search box, which covers
     * the nodes and every part block.
     */
    private fun fillNearbyLiving(sim: ChainSim, assembly: SwayAssembly, out: ArrayList<Entity>) {
        val box = searchBox(sim, assembly)
        for (entity in nearbyCache) {
            if (entity !is LivingEntity || !entity.isAlive || entity.isSpectator) continue
            if (box.intersects(entity.boundingBox)) out.add(entity)
        }
    }

    /**
     * Arrows are matched against the node bounds grown by 3.5 on top of the 0.5 that visualBox
     * already adds.
     */
    private fun fillNearbyArrows(sim: ChainSim, assembly: SwayAssembly, out: ArrayList<Entity>) {
        val box = visualBox(sim).inflate(3.5)
        for (entity in nearbyCache) {
            if (!ArrowSway.isSwayProjectile(entity) || !entity.isAlive) continue
            if (box.intersects(entity.boundingBox)) out.add(entity)
        }
    }

    private fun applyEntityForces(sim: ChainSim, assembly: SwayAssembly, entities: List<Entity>, gameTime: Long) {
        // With nobody near, the contact set is emptied, so the next entity to arrive counts as a
        // first contact.
        if (entities.isEmpty()) {
            lastContact[assembly.lantern] = HashSet<Int>()
            return
        }
        val prev = lastContact[assembly.lantern] ?: emptySet()
        val now = HashSet<Int>()

        for (entity in entities) {
            val arrow = ArrowSway.isSwayProjectile(entity)
            // Arrows test their swept path against the segments. Hinged boards test the entity box
            // against the rotated board and report only the last node. Chains test the simulated
            // shape and fall back to the rest-position blocks when that finds nothing.
            val nodes =
                when {
                    arrow -> arrowHitNodes(sim, assembly, entity)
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
                        val body =
                            floatArrayOf(
                                bb.minX.toFloat(),
                                bb.minY.toFloat(),
                                bb.minZ.toFloat(),
                                bb.maxX.toFloat(),
                                bb.maxY.toFloat(),
                                bb.maxZ.toFloat(),
                            )
                        if (
                            HangingSignHinge.entityHitsHangingSign(
                                assembly.lantern.x,
                                assembly.lantern.y,
                                assembly.lantern.z,
                                HangingSignHinge.modelPivotY(assembly.wallHinge),
                                angle,
                                assembly.hingeX,
                                assembly.hingeZ,
                                body,
                                assembly.modelYaw,
                            )
                        ) listOf(last) else emptyList()
                    }
                    else -> {
                        val visual = visualHitNodes(sim, assembly, entity.boundingBox)
                        visual.ifEmpty { restHitNodes(assembly, entity.boundingBox) }
                    }
                }
            if (nodes.isEmpty()) continue

            // hit is the highest node index touched, the one furthest down the chain from the
            // pivot.
            val first = entity.id !in prev
            val hit = nodes.max()

            // An arrow pushes only on its first contact. A first-contact arrow with no impulse is
            // not recorded, so it can still push on a later tick, while a recorded arrow cannot
            // push again while it stays in contact.
            if (arrow) {
                val (vx, vz) =
                    SwayPhysics.arrowImpulse(
                        entity.x - entity.xo,
                        entity.z - entity.zo,
                        entity.deltaMovement.x,
                        entity.deltaMovement.z,
                        lastMotionX[entity.id] ?: 0.0,
                        lastMotionZ[entity.id] ?: 0.0,
                    )
                val punch = hypot(vx, vz) >= 1e-5
                if (punch && first) {
                    if (assembly.hinged()) {
                        driveHinge(sim, assembly, vx.toFloat(), vz.toFloat(), strength = 0.9f)
                    } else {
                        ChainPhysics.bump(sim, hit, vx.toFloat(), vz.toFloat(), arrow = true)
                    }
                }
                if (!punch && first) continue
                now.add(entity.id)
                continue
            }

            // Non-arrow entities are always recorded. A chain ignores a repeat contact from an
            // entity moving slower than 0.02 horizontally.
            now.add(entity.id)
            val speed = entityHorizSpeed(entity)
            if (!assembly.hinged() && speed < 0.02f && !first) continue

            // If the entity has never been recorded, the tick gap is gameTime + 99.
            val (vx, vz) =
                SwayPhysics.collisionVelocity(
                    entity.x - entity.xo,
                    entity.z - entity.zo,
                    entity.deltaMovement.x,
                    entity.deltaMovement.z,
                    lastMotionX[entity.id] ?: 0.0,
                    lastMotionZ[entity.id] ?: 0.0,
                    gameTime - (lastMotionTick[entity.id] ?: -99L),
                )
            // A velocity of at least 0.02 is used directly. Otherwise, a hinged board, or a chain
            // on first contact with an entity blocked horizontally, gets a shove along the line
            // from the entity to the hit node. Anything else is skipped.
            val (couplVx, couplVz) =
                if (hypot(vx, vz) >= 0.02f) {
                    vx to vz
                } else if (assembly.hinged() || first && entity.horizontalCollision) {
                    SwayPhysics.shoveVelocity(0.0, 0.0, sim.x[hit] - entity.x, sim.z[hit] - entity.z)
                } else {
                    continue
                }
            if (hypot(couplVx, couplVz) < 1e-5) continue

            // First contacts couple harder than continuing ones: 0.85 versus 0.62 for hinges, 0.5
            // versus 0.28 for chains.
            val amount =
                when {
                    assembly.hinged() -> if (first) 0.85f else 0.62f
                    else -> if (first) 0.5f else 0.28f
                }

            if (assembly.hinged()) {
                driveHinge(sim, assembly, couplVx.toFloat(), couplVz.toFloat(), amount)
                continue
            }

            // Strength grows toward the end of the chain. Example: five nodes, first contact, node
            // 2 gives along = 0.5 and strength 0.5 * (0.4 + 0.3) = 0.35, while node 4 gets the
            // full 0.5.
            for (node in nodes) {
                val along = node.toFloat() / (sim.size - 1)
                ChainPhysics.couple(
                    sim,
                    node,
                    couplVx.toFloat(),
                    couplVz.toFloat(),
                    mass = assembly.mass,
                    strength = amount * (0.4f + 0.6f * along),
                )
            }
        }

        // The set is replaced rather than merged, so entities that stopped touching count as first
        // contacts again next time.
        lastContact[assembly.lantern] = now
    }

    /**
     * Pushes each segment capsule out of every entity box. The last segment is skipped unless the
     * assembly is a rope, and non-rope assemblies instead separate the last node's box. Node 0 is
     * never displaced by these pushes, because of the i > 0 check and pinTop.
     */
    private fun extractFromEntities(sim: ChainSim, assembly: SwayAssembly, entities: List<Entity>): Boolean {
        if (assembly.hinged()) return extractHingeFromEntities(sim, assembly, entities)

        var moved = false
        val lastSeg = sim.rest.size - 1
        for (entity in entities) {
            val aabb = entity.boundingBox
            val minX = aabb.minX.toFloat()
            val minY = aabb.minY.toFloat()
            val minZ = aabb.minZ.toFloat()
            val maxX = aabb.maxX.toFloat()
            val maxY = aabb.maxY.toFloat()
            val maxZ = aabb.maxZ.toFloat()
            for (i in sim.rest.indices) {
                if (i == lastSeg && !assembly.rope() && !assembly.hinged()) continue
                val radius = colliderRadius(assembly, i)
                val push =
                    ChainPhysics.separateCapsuleFromAabb(
                        sim.x[i],
                        sim.y[i],
                        sim.z[i],
                        sim.x[i + 1],
                        sim.y[i + 1],
                        sim.z[i + 1],
                        radius,
                        minX,
                        minY,
                        minZ,
                        maxX,
                        maxY,
                        maxZ,
                        pinTop = i == 0,
                        horizontalRatio = 0.38f,
                        keepTopUp = true,
                        guardOverlap = true,
                    )
                // push holds the start-node delta in 0..2 and the end-node delta in 3..5. Both
                // must be below CONTACT_SLOP for the pair to be ignored.
                val magA = hypot(push[0].toDouble(), hypot(push[1].toDouble(), push[2].toDouble()))
                val magB = hypot(push[3].toDouble(), hypot(push[4].toDouble(), push[5].toDouble()))
                if (magA < CONTACT_SLOP && magB < CONTACT_SLOP) {
                    continue
                }
                if (i > 0) {
                    ChainPhysics.project(sim, i, push[0], push[1], push[2])
                    ChainPhysics.rejectInwardVelocity3(sim, i, push[0], push[1], push[2])
                }
                ChainPhysics.project(sim, i + 1, push[3], push[4], push[5])
                ChainPhysics.rejectInwardVelocity3(sim, i + 1, push[3], push[4], push[5])
                moved = true
            }
            if (assembly.rope()) continue

            val last = sim.size - 1
            val nodeBox = nodeColliderBox(sim, assembly, last)
            val push =
                ChainPhysics.separateAabbFromAabb(
                    nodeBox[0],
                    nodeBox[1],
                    nodeBox[2],
                    nodeBox[3],
                    nodeBox[4],
                    nodeBox[5],
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                    keepTopUp = true,
                )
            if (hypot(push[0].toDouble(), hypot(push[1].toDouble(), push[2].toDouble())) < CONTACT_SLOP) continue
            ChainPhysics.project(sim, last, push[0], push[1], push[2])
            ChainPhysics.rejectInwardVelocity3(sim, last, push[0], push[1], push[2])
            moved = true
        }
        return moved
    }

    /**
     * Skips entities whose box misses the rotated board. For the others it computes the board's
     * horizontal centroid from its corners, gets a swing-away delta from the entity centre, and
     * moves the last node horizontally only. The angle is read once before the loop, so later
     * entities see the pre-push angle.
     */
    private fun extractHingeFromEntities(sim: ChainSim, assembly: SwayAssembly, entities: List<Entity>): Boolean {
        val last = sim.size - 1
        val px = assembly.pivotX.toFloat()
        val py = assembly.pivotY.toFloat()
        val pz = assembly.pivotZ.toFloat()
        val angle = HangingSignHinge.angleFromOffset(sim.x[last] - px, sim.y[last] - py, sim.z[last] - pz, assembly.hingeX, assembly.hingeZ)
        var moved = false
        for (entity in entities) {
            val bb = entity.boundingBox
            val minX = bb.minX.toFloat()
            val minY = bb.minY.toFloat()
            val minZ = bb.minZ.toFloat()
            val maxX = bb.maxX.toFloat()
            val maxY = bb.maxY.toFloat()
            val maxZ = bb.maxZ.toFloat()
            val corners =
                HangingSignHinge.boardCorners(
                    assembly.lantern.x,
                    assembly.lantern.y,
                    assembly.lantern.z,
                    HangingSignHinge.modelPivotY(assembly.wallHinge),
                    angle,
                    assembly.hingeX,
                    assembly.hingeZ,
                    0.004f,
                    assembly.modelYaw,
                )
            val body = floatArrayOf(minX, minY, minZ, maxX, maxY, maxZ)
            if (!HangingSignHinge.obbOverlapsAabb(corners, body)) continue

            var cx = 0f
            var cz = 0f
            for (corner in corners) {
                cx += corner[0]
                cz += corner[2]
            }
            cx /= corners.size
            cz /= corners.size
            val delta =
                HangingSignHinge.swingAwayDelta(
                    cx,
                    cz,
                    (minX + maxX) * 0.5f,
                    (minZ + maxZ) * 0.5f,
                    assembly.hingeX,
                    assembly.hingeZ,
                    angle,
                    0.05f,
                )
            ChainPhysics.project(sim, last, delta[0], 0f, delta[1])
            ChainPhysics.rejectInwardVelocity(sim, last, delta[0], delta[1])
            moved = true
        }
        return moved
    }

    /**
     * Takes the larger of the positional change since the last tick and the current horizontal
     * deltaMovement, so an entity that is pushing but not moving still reads as moving.
     */
    private fun entityHorizSpeed(entity: Entity): Double {
        val coupl = hypot(entity.x - entity.xo, entity.z - entity.zo)
        val motion = hypot(entity.deltaMovement.x, entity.deltaMovement.z)
        return max(coupl, motion)
    }

    /**
     * Capsule radius used against entities for a segment. Hinged assemblies use 0.16, non-last
     * segments use 0.125, and the last segment depends on kind.
     */
    private fun colliderRadius(assembly: SwayAssembly, segment: Int): Float {
        if (assembly.hinged()) return 0.16f
        val lastSeg = assembly.ordered.size - 1
        return when {
            segment != lastSeg -> 0.125f
            else ->
                when (assembly.kind) {
                    SwayKind.CHAIN, SwayKind.VINE -> 0.125f
                    SwayKind.LANTERN -> 0.1875f
                    SwayKind.PAYLOAD -> 0.5f
                }
        }
    }

    /**
     * Indexed by node rather than segment, so the end node is ordered.size, one past the last
     * segment index.
     */
    private fun colliderHalf(assembly: SwayAssembly, node: Int): Float {
        if (assembly.hinged()) return 0.20f
        val last = assembly.ordered.size
        return when {
            node != last -> 0.125f
            else ->
                when (assembly.kind) {
                    SwayKind.CHAIN, SwayKind.VINE -> 0.125f
                    SwayKind.LANTERN -> 0.1875f
                    SwayKind.PAYLOAD -> 0.5f
                }
        }
    }

    /**
     * The box is horizontally centred on the node and vertically spans from the node to its parent
     * node, or one block up for node 0. Example: node y 68.2, parent y 69.0, half 0.1875 give a y
     * range of 68.2..69.0 and an x range of x ± 0.1875.
     */
    private fun nodeColliderBox(sim: ChainSim, assembly: SwayAssembly, node: Int): FloatArray {
        val half = colliderHalf(assembly, node)
        val x = sim.x[node]
        val y = sim.y[node]
        val z = sim.z[node]
        val parentY = if (node > 0) sim.y[node - 1] else y + 1f
        return floatArrayOf(x - half, min(y, parentY), z - half, x + half, max(y, parentY), z + half)
    }

    /**
     * Same shape as nodeColliderBox but with the wider half-widths used against blocks and against
     * peer hinges.
     */
    private fun worldNodeBox(sim: ChainSim, assembly: SwayAssembly, node: Int): FloatArray {
        val half =
            when {
                assembly.hinged() -> 0.48f
                else ->
                    when (assembly.kind) {
                        SwayKind.CHAIN, SwayKind.VINE -> CHAIN_RADIUS * 2f
                        SwayKind.LANTERN -> 0.20f
                        SwayKind.PAYLOAD -> 0.48f
                    }
            }
        val x = sim.x[node]
        val y = sim.y[node]
        val z = sim.z[node]
        val parentY = if (node > 0) sim.y[node - 1] else y + 1f
        return floatArrayOf(x - half, min(y, parentY), z - half, x + half, max(y, parentY), z + half)
    }

    /**
     * A segment that hits the box adds both of its end nodes except the pivot. Non-rope assemblies
     * also test the end-node box. The LinkedHashSet removes duplicates, and the final filter keeps
     * indices 1..size-1.
     */
    private fun visualHitNodes(sim: ChainSim, assembly: SwayAssembly, box: AABB): List<Int> {
        val hits = LinkedHashSet<Int>()
        val minX = box.minX.toFloat()
        val minY = box.minY.toFloat()
        val minZ = box.minZ.toFloat()
        val maxX = box.maxX.toFloat()
        val maxY = box.maxY.toFloat()
        val maxZ = box.maxZ.toFloat()
        for (i in sim.rest.indices) {
            val radius = colliderRadius(assembly, i)
            if (ChainPhysics.segmentHitsBox(sim.x[i], sim.y[i], sim.z[i], sim.x[i + 1], sim.y[i + 1], sim.z[i + 1], minX, minY, minZ, maxX, maxY, maxZ, radius)) {
                if (i > 0) hits += i
                hits += (i + 1).coerceAtMost(sim.size - 1)
            }
        }
        if (!assembly.rope()) {
            val last = sim.size - 1
            val nodeBox = nodeColliderBox(sim, assembly, last)
            if (
                ChainPhysics.aabbOverlapsAabb(
                    nodeBox[0],
                    nodeBox[1],
                    nodeBox[2],
                    nodeBox[3],
                    nodeBox[4],
                    nodeBox[5],
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ,
                )
            ) {
                hits += last
            }
        }
        return hits.filter { it in 1 until sim.size }
    }

    /**
     * The arrow's path this tick runs from its previous to its current position and is tested
     * against each segment. The radius is 0.38 for hinges, 0.22 for a non-rope end segment, and
     * 0.11 otherwise.
     */
    private fun arrowHitNodes(sim: ChainSim, assembly: SwayAssembly, entity: Entity): List<Int> {
        val hits = LinkedHashSet<Int>()
        val ax = entity.xo.toFloat()
        val ay = entity.yo.toFloat()
        val az = entity.zo.toFloat()
        val bx = entity.x.toFloat()
        val by = entity.y.toFloat()
        val bz = entity.z.toFloat()
        for (i in sim.rest.indices) {
            val radius =
                when {
                    assembly.hinged() -> 0.38f
                    i == sim.rest.size - 1 && !assembly.rope() -> 0.22f
                    else -> 0.11f
                }
            if (
                ChainPhysics.segmentsCloserThan(
                    ax,
                    ay,
                    az,
                    bx,
                    by,
                    bz,
                    sim.x[i],
                    sim.y[i],
                    sim.z[i],
                    sim.x[i + 1],
                    sim.y[i + 1],
                    sim.z[i + 1],
                    radius,
                )
            ) {
                if (i > 0) hits += i
                hits += (i + 1).coerceAtMost(sim.size - 1)
            }
        }
        return hits.filter { it in 1 until sim.size }
    }

    /**
     * Tests the entity box against the unit cube of each ordered block and reports node i + 1 for
     * block i, clamped to 1..ordered.size.
     */
    private fun restHitNodes(assembly: SwayAssembly, box: AABB): List<Int> {
        val hits = ArrayList<Int>(2)
        for (i in assembly.ordered.indices) {
            if (box.intersects(AABB(assembly.ordered[i]))) {
                hits += (i + 1).coerceAtMost(assembly.ordered.size).coerceAtLeast(1)
            }
        }
        return hits
    }

    private fun resolveWorld(sim: ChainSim, assembly: SwayAssembly, level: ClientLevel): Boolean {
        var moved = false
        // An assembly near rest gets one pass, otherwise up to three. The loop returns as soon as
        // a pass moves nothing.
        val iters = if (nearRest(sim, assembly)) 1 else WORLD_ITERS
        repeat(iters) {
            if (!extractFromWorld(sim, assembly, level)) return moved
            moved = true
        }
        return moved
    }

    private fun extractFromWorld(
        sim: ChainSim,
        assembly: SwayAssembly,
        level: ClientLevel,
    ): Boolean {
        // Hinged assemblies take only horizontal board pushes. Chains separate every segment
        // capsule from every block box and then, unless they are a rope, the end node box, using
        // horizontalRatio 4 and keepTopUp false where entity extraction uses 0.38 and true.
        val boxes = collectWorldBoxes(sim, assembly, level)
        if (boxes.isEmpty()) return false
        if (assembly.hinged()) return extractHingeFromWorld(sim, assembly, boxes)

        var moved = false
        for (i in sim.rest.indices) {
            val radius = worldLinkRadius(assembly, i)
            for (box in boxes) {
                val push =
                    ChainPhysics.separateCapsuleFromAabb(
                        sim.x[i],
                        sim.y[i],
                        sim.z[i],
                        sim.x[i + 1],
                        sim.y[i + 1],
                        sim.z[i + 1],
                        radius,
                        box[0],
                        box[1],
                        box[2],
                        box[3],
                        box[4],
                        box[5],
                        pinTop = i == 0,
                        horizontalRatio = 4f,
                        keepTopUp = false,
                        guardOverlap = false,
                    )
                val magA = hypot(push[0].toDouble(), hypot(push[1].toDouble(), push[2].toDouble()))
                val magB = hypot(push[3].toDouble(), hypot(push[4].toDouble(), push[5].toDouble()))
                if (magA < CONTACT_SLOP && magB < CONTACT_SLOP) {
                    continue
                }
                if (i > 0) {
                    ChainPhysics.project(sim, i, push[0], push[1], push[2])
                    ChainPhysics.rejectInwardVelocity3(sim, i, push[0], push[1], push[2])
                }
                ChainPhysics.project(sim, i + 1, push[3], push[4], push[5])
                ChainPhysics.rejectInwardVelocity3(sim, i + 1, push[3], push[4], push[5])
                moved = true
            }
        }
        if (assembly.rope()) return moved

        val last = sim.size - 1
        val nodeBox = worldNodeBox(sim, assembly, last)
        for (box in boxes) {
            val push =
                ChainPhysics.separateAabbFromAabb(
                    nodeBox[0],
                    nodeBox[1],
                    nodeBox[2],
                    nodeBox[3],
                    nodeBox[4],
                    nodeBox[5],
                    box[0],
                    box[1],
                    box[2],
                    box[3],
                    box[4],
                    box[5],
                    keepTopUp = false,
                    horizontalRatio = 4f,
                )
            if (hypot(push[0].toDouble(), hypot(push[1].toDouble(), push[2].toDouble())) < CONTACT_SLOP) continue
            ChainPhysics.project(sim, last, push[0], push[1], push[2])
            ChainPhysics.rejectInwardVelocity3(sim, last, push[0], push[1], push[2])
            moved = true
        }
        return moved
    }

    /**
     * Boxes that skipsWorldBox rejects for this board's origin height are ignored. The hull is
     * recomputed for each box because an earlier box may already have moved the last node.
     */
    private fun extractHingeFromWorld(sim: ChainSim, assembly: SwayAssembly, boxes: List<FloatArray>): Boolean {
        val last = sim.size - 1
        val originY = assembly.lantern.y.toFloat()
        var moved = false
        for (box in boxes) {
            if (HangingSignHinge.skipsWorldBox(box[1], box[4], originY, axialTangent = !assembly.wallHinge)) {
                continue
            }
            val hull = hingeBoardHull(sim, assembly)
            val push =
                ChainPhysics.separateAabbFromAabb(
                    hull[0],
                    hull[1],
                    hull[2],
                    hull[3],
                    hull[4],
                    hull[5],
                    box[0],
                    box[1],
                    box[2],
                    box[3],
                    box[4],
                    box[5],
                    keepTopUp = true,
                    horizontalRatio = 4f,
                )
            // Only the horizontal components are applied, so the last node never gains height from
            // a block push.
            if (hypot(push[0].toDouble(), push[2].toDouble()) < CONTACT_SLOP) continue
            ChainPhysics.project(sim, last, push[0], 0f, push[2])
            ChainPhysics.rejectInwardVelocity(sim, last, push[0], push[2])
            moved = true
        }
        return moved
    }

    /**
     * Derives the current board angle from the last node's offset from the pivot and returns the
     * board's hull at that angle.
     */
    private fun hingeBoardHull(sim: ChainSim, assembly: SwayAssembly): FloatArray {
        val last = sim.size - 1
        val angle =
            HangingSignHinge.angleFromOffset(
                sim.x[last] - assembly.pivotX.toFloat(),
                sim.y[last] - assembly.pivotY.toFloat(),
                sim.z[last] - assembly.pivotZ.toFloat(),
                assembly.hingeX,
                assembly.hingeZ,
            )
        return HangingSignHinge.boardHull(
            assembly.lantern.x,
            assembly.lantern.y,
            assembly.lantern.z,
            HangingSignHinge.modelPivotY(assembly.wallHinge),
            angle,
            assembly.hingeX,
            assembly.hingeZ,
            modelYaw = assembly.modelYaw,
        )
    }

    /**
     * Scans 18 cells: x and z within one block of the sign and y at the sign and one above. The
     * result is the shared worldBoxes list.
     */
    private fun collectHingeBoxes(assembly: SwayAssembly, level: ClientLevel): ArrayList<FloatArray> {
        val origin = assembly.lantern
        val cursor = BlockPos.MutableBlockPos()
        val boxes = beginWorldBoxes()
        loadPartCells(assembly)
        val xs = (origin.x - 1)..(origin.x + 1)
        val ys = origin.y..(origin.y + 1)
        val zs = (origin.z - 1)..(origin.z + 1)
        for (x in xs) {
            for (y in ys) {
                for (z in zs) {
                    addWorldBox(level, assembly, cursor, x, y, z, boxes)
                }
            }
        }
        return boxes
    }

    /**
     * The scan covers the swept node bounds plus 0.85, widened by one cell on each side and
     * clamped to four blocks around the lantern. Example: lantern x = 10 and box minX 8.3 give
     * floor 8 - 1 = 7, and max(7, 6) = 7.
     */
    private fun collectWorldBoxes(
        sim: ChainSim,
        assembly: SwayAssembly,
        level: ClientLevel,
    ): ArrayList<FloatArray> {
        val pad = 0.85
        val box = motionBox(sim).inflate(pad)
        val lx = assembly.lantern.x
        val ly = assembly.lantern.y
        val lz = assembly.lantern.z
        val minX = max(floor(box.minX).toInt() - 1, lx - 4)
        val minY = max(floor(box.minY).toInt() - 1, ly - 4)
        val minZ = max(floor(box.minZ).toInt() - 1, lz - 4)
        val maxX = min(ceil(box.maxX).toInt() + 1, lx + 4)
        val maxY = min(ceil(box.maxY).toInt() + 1, ly + 4)
        val maxZ = min(ceil(box.maxZ).toInt() + 1, lz + 4)
        val cursor = BlockPos.MutableBlockPos()
        val boxes = beginWorldBoxes()
        loadPartCells(assembly)
        for (x in minX..maxX) {
            for (y in minY..maxY) {
                for (z in minZ..maxZ) {
                    addWorldBox(level, assembly, cursor, x, y, z, boxes)
                }
            }
        }
        return boxes
    }

    /**
     * Returns the shared list after emptying it into the pool. Callers must finish with the boxes
     * before the next collection.
     */
    private fun beginWorldBoxes(): ArrayList<FloatArray> {
        recycleWorldBoxes()
        return worldBoxes
    }

    private fun recycleWorldBoxes() {
        for (box in worldBoxes) boxPool.add(box)
        worldBoxes.clear()
    }

    /**
     * Reuses a pooled array when one is available. Otherwise it allocates a fresh six-float array.
     */
    private fun takeBox(): FloatArray {
        if (boxPool.isEmpty()) return FloatArray(6)
        return boxPool.removeAt(boxPool.lastIndex)
    }

    private fun loadPartCells(assembly: SwayAssembly) {
        partCells.clear()
        for (part in assembly.parts) partCells.add(BlockPos.asLong(part.x, part.y, part.z))
    }

    /**
     * Skips air, the assembly's own parts, other hanging visuals and blocks with no collision. For
     * a ceiling-hung sign it also skips blocks straight above the sign's column. The remaining
     * shape boxes are translated into world coordinates.
     */
    private fun addWorldBox(
        level: ClientLevel,
        assembly: SwayAssembly,
        cursor: BlockPos.MutableBlockPos,
        x: Int,
        y: Int,
        z: Int,
        boxes: ArrayList<FloatArray>,
    ) {
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        if (state.isAir) return
        if (assembly.hinged() && !assembly.wallHinge && x == assembly.lantern.x && z == assembly.lantern.z && y > assembly.lantern.y) return
        val cellKey = BlockPos.asLong(x, y, z)
        if (cellKey in partCells) return
        if (HangingBlocks.isHangingVisual(level, cursor, state)) return
        val shape = state.getCollisionShape(level, cursor)
        if (shape.isEmpty) return
        shape.forAllBoxes { minX, minY, minZ, maxX, maxY, maxZ ->
            val world = takeBox()
            world[0] = (x + minX).toFloat()
            world[1] = (y + minY).toFloat()
            world[2] = (z + minZ).toFloat()
            world[3] = (x + maxX).toFloat()
            world[4] = (y + maxY).toFloat()
            world[5] = (z + maxZ).toFloat()
            // For non-hinged assemblies, boxes touching a 0.12 sphere at the pivot are dropped, so
            // the block the chain hangs from does not push the top.
            if (!assembly.hinged()) {
                if (
                    ChainPhysics.sphereHitsAabb(
                        assembly.pivotX.toFloat(),
                        assembly.pivotY.toFloat(),
                        assembly.pivotZ.toFloat(),
                        0.12f,
                        world[0],
                        world[1],
                        world[2],
                        world[3],
                        world[4],
                        world[5],
                    )
                ) {
                    return@forAllBoxes
                }
            }
            boxes.add(world)
        }
    }

    /**
     * Covers both current and previous node positions, so block collection spans everything the
     * chain passed through in its last step.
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
        return AABB(minX.toDouble(), minY.toDouble(), minZ.toDouble(), maxX.toDouble(), maxY.toDouble(), maxZ.toDouble())
    }

    /**
     * Runs up to three collision rounds, calling ChainPhysics.relax with 3 on each sim moved in a
     * round. Sims moved in any round then get one world extraction so that pair pushes do not
     * leave them inside blocks.
     */
    private fun resolvePairs(active: List<SwayAssembly>, level: ClientLevel) {
        val dirty = HashSet<BlockPos>()
        for (n in 0 until PAIR_ITERS) {
            val step = HashSet<BlockPos>()
            collideAssemblies(active, step)
            if (step.isEmpty()) break
            dirty += step
            for (id in step) {
                val sim = chains[id] ?: continue
                ChainPhysics.relax(sim, 3)
            }
        }
        for (assembly in active) {
            if (assembly.lantern !in dirty) continue
            val sim = chains[assembly.lantern] ?: continue
            extractFromWorld(sim, assembly, level)
        }
    }

    /**
     * Visits each unordered pair once. The broad phase uses node bounds grown by a further 0.35. A
     * pair is skipped when neither side is hinged and both are near rest. Otherwise every segment
     * pair is separated, followed by the swept end test.
     */
    private fun collideAssemblies(active: List<SwayAssembly>, dirty: MutableSet<BlockPos>) {
        for (i in 0 until active.size) {
            val a = active[i]
            val simA = chains[a.lantern] ?: continue
            val boxA = visualBox(simA).inflate(0.35)
            for (j in i + 1 until active.size) {
                val b = active[j]
                val simB = chains[b.lantern] ?: continue
                if (!boxA.intersects(visualBox(simB).inflate(0.35))) continue
                val hot = a.hinged() || b.hinged() || !nearRest(simA, a) || !nearRest(simB, b)
                if (!hot) continue

                var pairMoved = false
                for (sa in simA.rest.indices) {
                    for (sb in simB.rest.indices) {
                        if (applyCapsulePair(simA, a, sa, simB, b, sb)) pairMoved = true
                    }
                }
                if (applySweptLast(simA, a, simB, b)) pairMoved = true
                if (pairMoved) {
                    dirty += a.lantern
                    dirty += b.lantern
                }
            }
        }
    }

    /**
     * push holds 12 floats: A's start and end deltas in 0..5 and B's in 6..11. Masses split the
     * correction between the two, and the two booleans mark segments that start at a pivot.
     */
    private fun applyCapsulePair(
        simA: ChainSim,
        a: SwayAssembly,
        sa: Int,
        simB: ChainSim,
        b: SwayAssembly,
        sb: Int,
    ): Boolean {
        val radA = pairSegmentRadius(a, sa)
        val radB = pairSegmentRadius(b, sb)
        val push =
            ChainPhysics.separateCapsules(
                simA.x[sa],
                simA.y[sa],
                simA.z[sa],
                simA.x[sa + 1],
                simA.y[sa + 1],
                simA.z[sa + 1],
                radA,
                a.mass,
                simB.x[sb],
                simB.y[sb],
                simB.z[sb],
                simB.x[sb + 1],
                simB.y[sb + 1],
                simB.z[sb + 1],
                radB,
                b.mass,
                sa == 0,
                sb == 0,
                0.38f,
            )
        val movedA = applyCapsuleDelta(simA, sa, push, 0)
        val movedB = applyCapsuleDelta(simB, sb, push, 6)
        return movedA or movedB
    }

    /**
     * Treats each end node's motion this tick, from previous to current position, as a capsule
     * against the other assembly's last segment, to catch ends that passed through each other
     * within a step. It returns false when either sim has fewer than two nodes.
     */
    private fun applySweptLast(simA: ChainSim, a: SwayAssembly, simB: ChainSim, b: SwayAssembly): Boolean {
        val lastA = simA.size - 1
        val lastB = simB.size - 1
        val sa = lastA - 1
        val sb = lastB - 1
        if (sa < 0 || sb < 0) return false
        val rA = pairSegmentRadius(a, sa)
        val rB = pairSegmentRadius(b, sb)

        val trailA =
            ChainPhysics.separateCapsules(
                simA.px[lastA],
                simA.py[lastA],
                simA.pz[lastA],
                simA.x[lastA],
                simA.y[lastA],
                simA.z[lastA],
                rA,
                a.mass,
                simB.x[sb],
                simB.y[sb],
                simB.z[sb],
                simB.x[lastB],
                simB.y[lastB],
                simB.z[lastB],
                rB,
                b.mass,
                false,
                sb == 0,
                0.38f,
            )
        val trailB =
            ChainPhysics.separateCapsules(
                simB.px[lastB],
                simB.py[lastB],
                simB.pz[lastB],
                simB.x[lastB],
                simB.y[lastB],
                simB.z[lastB],
                rB,
                b.mass,
                simA.x[sa],
                simA.y[sa],
                simA.z[sa],
                simA.x[lastA],
                simA.y[lastA],
                simA.z[lastA],
                rA,
                a.mass,
                false,
                sa == 0,
                0.38f,
            )
        var moved = false
        val ax = trailA[3]
        val ay = trailA[4]
        val az = trailA[5]
        // The moving end takes the end delta from indices 3..5 directly, and the other assembly's
        // last segment takes the deltas in 6..11.
        if (hypot(ax.toDouble(), hypot(ay.toDouble(), az.toDouble())) >= CONTACT_SLOP) {
            ChainPhysics.displace(simA, lastA, ax, ay, az)
            ChainPhysics.rejectInwardVelocity3(simA, lastA, ax, ay, az)
            moved = applyCapsuleDelta(simB, sb, trailA, 6) || moved
        }
        val bx = trailB[3]
        val by = trailB[4]
        val bz = trailB[5]
        if (hypot(bx.toDouble(), hypot(by.toDouble(), bz.toDouble())) >= CONTACT_SLOP) {
            ChainPhysics.displace(simB, lastB, bx, by, bz)
            ChainPhysics.rejectInwardVelocity3(simB, lastB, bx, by, bz)
            moved = applyCapsuleDelta(simA, sa, trailB, 6) || moved
        }
        return moved
    }

    /**
     * The start node is left alone for segment 0, so the pivot is never displaced. Returns true
     * whenever either delta reaches CONTACT_SLOP, even if the only large delta was a start delta
     * that was skipped at the pivot.
     */
    private fun applyCapsuleDelta(sim: ChainSim, segment: Int, push: FloatArray, offset: Int): Boolean {
        val sx = push[offset]
        val sy = push[offset + 1]
        val sz = push[offset + 2]
        val ex = push[offset + 3]
        val ey = push[offset + 4]
        val ez = push[offset + 5]
        val magS = hypot(sx.toDouble(), hypot(sy.toDouble(), sz.toDouble()))
        val magE = hypot(ex.toDouble(), hypot(ey.toDouble(), ez.toDouble()))
        if (magS < CONTACT_SLOP && magE < CONTACT_SLOP) return false
        if (segment > 0 && magS >= CONTACT_SLOP) {
            ChainPhysics.displace(sim, segment, sx, sy, sz)
            ChainPhysics.rejectInwardVelocity3(sim, segment, sx, sy, sz)
        }
        if (magE >= CONTACT_SLOP) {
            ChainPhysics.displace(sim, segment + 1, ex, ey, ez)
            ChainPhysics.rejectInwardVelocity3(sim, segment + 1, ex, ey, ez)
        }
        return true
    }

    /**
     * Radii used for assembly-against-assembly contacts: 0.24 for hinges, CHAIN_RADIUS for
     * non-last segments, and a kind-specific value for the end segment.
     */
    private fun pairSegmentRadius(assembly: SwayAssembly, segment: Int): Float {
        if (assembly.hinged()) return 0.24f
        val lastSeg = assembly.ordered.size - 1
        return when {
            segment != lastSeg -> CHAIN_RADIUS
            else ->
                when (assembly.kind) {
                    SwayKind.CHAIN, SwayKind.VINE -> 0.096f
                    SwayKind.LANTERN -> 0.22f
                    SwayKind.PAYLOAD -> 0.42f
                }
        }
    }

    /**
     * True when every non-pivot node is within 0.2 horizontally of its block centre (0.04 = 0.2²).
     * Height is ignored. Example: dx = dz = 0.15 gives 0.045, so the assembly is not near rest.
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

    /**
     * Fills nearbyCache from VisualNearby's living entities and arrows, in that order.
     */
    private fun gatherNearby(level: ClientLevel, player: Entity?, gameTime: Long) {
        nearbyCache.clear()
        nearbyCache.addAll(VisualNearby.living())
        nearbyCache.addAll(VisualNearby.arrows())
    }

    /**
     * Prefers the positional change since the last tick and falls back to deltaMovement. When
     * neither reaches 0.02 horizontally, the previous record is kept.
     */
    private fun rememberVelocity(entity: Entity, gameTime: Long) {
        val coupled = hypot(entity.x - entity.xo, entity.z - entity.zo)
        if (coupled >= 0.02f) {
            lastMotionX[entity.id] = entity.x - entity.xo
            lastMotionZ[entity.id] = entity.z - entity.zo
            lastMotionTick[entity.id] = gameTime
            return
        }
        val motion = entity.deltaMovement
        if (hypot(motion.x, motion.z) >= 0.02f) {
            lastMotionX[entity.id] = motion.x
            lastMotionZ[entity.id] = motion.z
            lastMotionTick[entity.id] = gameTime
        }
    }

    /**
     * Starts from the node bounds, merges in the unit cube of every part, and grows the result by
     * 2.4.
     */
    private fun searchBox(sim: ChainSim, assembly: SwayAssembly): AABB {
        var box = visualBox(sim)
        for (part in assembly.parts) {
            box =
                AABB(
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
     * Bounds of the current node positions only, unlike motionBox which also includes previous
     * positions, grown by 0.5.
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
        return AABB(minX.toDouble(), minY.toDouble(), minZ.toDouble(), maxX.toDouble(), maxY.toDouble(), maxZ.toDouble()).inflate(0.5)
    }
}
