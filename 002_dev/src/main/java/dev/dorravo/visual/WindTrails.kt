package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.config.VisualConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Short, blurry wind streaks — thin translucent box outlines drawn a few blocks long, drifting
 * along the wind direction. Cheap (no particles) and reads as airborne motion caught in motion.
 * Only spawns when the local wind is noticeably present; density scales with storm strength.
 */
object WindTrails {
    /**
     * Positions are world coordinates. Age counts ticks from 0, and the streak is dropped once age
     * passes life.
     */
    private class Streak(var x: Double, var y: Double, var z: Double, var age: Int, val life: Int, val length: Float)

    private val streaks = ArrayList<Streak>(16)

    /** A thin line-ish box: long and paper-thin on +Z, drawn as outlines for a streaky look. */
    private val line: VoxelShape = Shapes.box(0.0, 0.0, 0.0, 0.01, 0.01, 1.0)
    private val tmpDir = Vector3f()
    private val tmpQuat = Quaternionf()

    fun clear() {
        streaks.clear()
    }

    fun tick(level: ClientLevel, gameTime: Long) {
        if (!VisualConfig.windTrails() || !VisualConfig.windEnabled()) {
            streaks.clear()
            return
        }
        val player = Minecraft.getInstance().player ?: return
        val wind = ClientWind.atPlayer()

        // Age and cull.
        streaks.removeAll {
            // Ageing happens inside the removal predicate, so every surviving streak is aged
            // exactly once per tick before it drifts.
            it.age += 1
            it.age > it.life
        }

        // Spawn a few streaks around the player so they drift across the view.
        val chance = WindField.trailSpawnChance(wind.strength)
        // At most one streak spawns per tick, and the list never grows past 14.
        if (streaks.size < 14 && level.random.nextFloat() < chance) {
            val rng = level.random
            // This is the same 0.08 threshold below which submit draws nothing, so weak wind
            // spawns no streaks that would stay invisible.
            if (wind.strength >= 0.08f) {
                val ox = (rng.nextDouble() - 0.5) * 22.0
                val oy = 1.4 + rng.nextDouble() * 8.0
                val oz = (rng.nextDouble() - 0.5) * 22.0
                // Offsets reach ±11 blocks horizontally and 1.4–9.4 blocks above the feet. Life is
                // 14–29 ticks and length is 1.1–2.7 blocks.
                streaks.add(Streak(player.x + ox, player.y + oy, player.z + oz, 0, 14 + rng.nextInt(16), 1.1f + rng.nextFloat() * 1.6f))
            }
        }

        // Drift each streak along the wind.
        val speed = 0.18 + 0.55 * wind.strength
        // Speed grows with strength: at strength 0.5 a streak moves 0.18 + 0.275 = 0.455 blocks
        // per tick.
        for (s in streaks) {
            s.x += wind.dirX * speed
            // Vertical drift is damped to 35% so streaks stay mostly level.
            s.y += wind.dirY * speed * 0.35
            s.z += wind.dirZ * speed
        }
    }

    fun submit(poseStack: PoseStack, collector: SubmitNodeCollector, cam: Vec3, partial: Float) {
        if (streaks.isEmpty() || !VisualConfig.windTrails()) return
        val wind = ClientWind.atPlayer()
        if (wind.strength < 0.08f) return
        tmpDir.set(wind.dirX, wind.dirY, wind.dirZ)
        // A near-zero direction cannot be normalized, so nothing is drawn.
        if (tmpDir.lengthSquared() < 1.0e-8f) return
        tmpDir.normalize()
        // Align local +Z (the streak's long axis) with the wind direction.
        tmpQuat.identity().rotationTo(Vector3f(0f, 0f, 1f), tmpDir)

        // One rotation serves every streak, because they all share the player's wind direction.
        for (s in streaks) {
            // Fade runs from 1 at spawn to 0 at age == life. Tick culls anything older, so fade
            // stays non-negative.
            val fade = 1f - s.age / s.life.toFloat()
            // For example, fade 1 at strength 0.5 gives 28 + 45 = 73. The result is clamped to
            // 12..110 so no streak vanishes or turns opaque.
            val alpha = (28 + (90 * fade * wind.strength)).toInt().coerceIn(12, 110)
            val color = (alpha shl 24) or 0xD8E4EE                       // cool pale blue-white
            poseStack.pushPose()
            poseStack.translate(s.x - cam.x, s.y - cam.y, s.z - cam.z)
            poseStack.mulPose(tmpQuat)
            // Only Z is scaled, stretching the 1-block-long box to the streak's length without
            // thickening it.
            poseStack.scale(1f, 1f, s.length)
            collector.submitShapeOutline(poseStack, line, RenderTypes.linesTranslucent(), color, 1.15f, true)
            poseStack.popPose()
        }
    }
}
