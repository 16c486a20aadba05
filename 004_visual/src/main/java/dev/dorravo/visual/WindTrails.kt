/*
 * Keeps a small set of short-lived streaks around the player that drift with the client wind, and
 * draws each one as a thin box outline stretched along the wind direction. `tick` runs once per
 * game tick and works in three steps: it ages out and drops expired streaks, may spawn one new
 * streak, and then moves every streak by a wind-scaled step. `submit` reads the same `streaks`
 * list each frame and draws it. The scratch vector and quaternion are shared and reused on every
 * `submit` call.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.config.VisualConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.Shapes
import org.joml.Quaternionf
import org.joml.Vector3f

object WindTrails {
    /**
     * Position is in world coordinates, and `age` counts ticks up toward `life`. `length` scales
     * the unit box along z.
     */
    private class Streak(var x: Double, var y: Double, var z: Double,var age: Int,val life: Int,val length: Float)
    private val streaks = ArrayList<Streak>(16)
    /**
     * The box is one block long on z and 0.01 thick. `submit` scales its z by the streak length
     * and rotates z onto the wind direction.
     */
    private val line = Shapes.box(0.0, 0.0, 0.0, 0.01, 0.01, 1.0)
    private val tmpDir = Vector3f()
    private val tmpQuat = Quaternionf()
    fun clear() = streaks.clear()
    fun tick(level: ClientLevel, gameTime: Long) {
        /**
         * Turning off either setting empties the list, so old streaks do not reappear when the
         * setting is turned back on.
         */
        if (!VisualConfig.windTrails() || !VisualConfig.windEnabled()) { streaks.clear(); return }
        val player = Minecraft.getInstance().player ?: return
        val wind = ClientWind.atPlayer()
        /**
         * Age is incremented before the test. A streak with life 14 is kept through age 14 and
         * removed on the 15th tick.
         */
        streaks.removeAll { it.age++; it.age > it.life }
        val chance = WindField.trailSpawnChance(wind.strength)
        /**
         * At most 14 streaks exist at once. The 0.08 minimum strength matches the cutoff in
         * `submit`.
         */
        if (streaks.size < 14 && level.random.nextFloat() < chance && wind.strength >= 0.08f) {
            val rng = level.random
            // Spawns within ±11 blocks of the player on x and z, and 1.4 to 9.4 blocks above the
            // feet. Life is 14–29 ticks and length is 1.1–2.7.
            streaks += Streak(player.x + (rng.nextDouble() - 0.5) * 22.0, player.y + 1.4 + rng.nextDouble() * 8.0, player.z + (rng.nextDouble() - 0.5) * 22.0, 0, 14 + rng.nextInt(16), 1.1f + rng.nextFloat() * 1.6f)
        }
        /**
         * For example, strength 0.4 gives 0.18 + 0.22 = 0.4 blocks per tick. Vertical drift is
         * scaled down to 35% of that.
         */
        val speed = 0.18 + wind.strength * 0.55
        for (s in streaks) { s.x += wind.dirX * speed; s.y += wind.dirY * speed * 0.35; s.z += wind.dirZ * speed }
    }
    fun submit(poseStack: PoseStack, collector: SubmitNodeCollector, cam: Vec3, partial: Float) {
        if (streaks.isEmpty() || !VisualConfig.windTrails()) return
        val wind = ClientWind.atPlayer()
        if (wind.strength < 0.08f) return
        tmpDir.set(wind.dirX, wind.dirY, wind.dirZ)
        // A zero direction cannot be normalized, so nothing is drawn.
        if (tmpDir.lengthSquared() < 1.0e-8f) return
        tmpDir.normalize()
        // One rotation from the box's +z axis onto the wind direction serves every streak.
        tmpQuat.identity().rotationTo(Vector3f(0f, 0f, 1f), tmpDir)
        for (s in streaks) {
            val fade = 1f - s.age.toFloat() / s.life
            // Fade falls from 1 toward 0 with age. For example, fade 0.5 at strength 0.4 gives 28
            // + 18 = 46, clamped to 12..110.
            val alpha = (28 + (90 * fade * wind.strength)).toInt().coerceIn(12, 110)
            val color = (alpha shl 24) or 0xD8E4EE
            poseStack.pushPose()
            // Translating relative to the camera keeps the numbers small for the pose stack.
            poseStack.translate(s.x - cam.x, s.y - cam.y, s.z - cam.z)
            hfRotate(poseStack, tmpQuat); poseStack.scale(1f, 1f, s.length)
            collector.submitShapeOutline(poseStack, line, RenderTypes.linesTranslucent(), color, 1.15f, true)
            poseStack.popPose()
        }
    }
}
