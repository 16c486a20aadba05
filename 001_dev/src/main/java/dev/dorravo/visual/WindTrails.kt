/*
 * Keeps a small set of short-lived wind streaks near the player and draws each as a thin stretched
 * line. tick expires old streaks, may spawn one, then moves every streak along the wind; submit
 * turns all of them with one rotation onto the wind direction and fades each by remaining life.
 * tick empties the shared list whenever either toggle is off.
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
import net.minecraft.world.phys.shapes.VoxelShape
import org.joml.Quaternionf
import org.joml.Vector3f

object WindTrails {
    private class Streak(var x:Double,var y:Double,var z:Double,var age:Int,val life:Int,val length:Float)
    private val streaks=ArrayList<Streak>(16)
    /**
     * Thin box one unit long along +Z; submit rotates it onto the wind and stretches Z by the
     * streak length.
     */
    private val line:VoxelShape=Shapes.box(0.0,0.0,0.0,0.01,0.01,1.0)
    private val tmpDir=Vector3f()
    private val tmpQuat=Quaternionf()

    fun clear(){ streaks.clear() }

    fun tick(level:ClientLevel,gameTime:Long){
        if(!VisualConfig.windTrails()||!VisualConfig.windEnabled()){streaks.clear();return}
        val player=Minecraft.getInstance().player?:return
        val wind=ClientWind.atPlayer()
        // A streak is dropped once age exceeds life, so it is drawn only with ages 0..life.
        streaks.removeAll{ advanceStreak(it) }
        val spawn=WindField.trailSpawnChance(wind.strength)
        // At most one spawn per tick, capped at 14 streaks: within ±11 blocks horizontally, 1.4 to
        // 9.4 above the player, life 14..29 ticks, length 1.1..2.7.
        if(streaks.size<14&&level.random.nextFloat()<spawn&&wind.strength>=0.08f){
            val rnd=level.random
            val x=player.x+(rnd.nextDouble()-0.5)*22.0
            val y=player.y+1.4+rnd.nextDouble()*8.0
            val z=player.z+(rnd.nextDouble()-0.5)*22.0
            streaks.add(Streak(x,y,z,0,14+rnd.nextInt(16),1.1f+rnd.nextFloat()*1.6f))
        }
        // At strength 0.5 the speed is 0.18+0.275 = 0.455 per tick along each direction component,
        // with Y scaled to 35 percent.
        val speed=0.18+0.55*wind.strength
        for(streak in streaks){
            streak.x+=wind.dirX*speed
            streak.y+=wind.dirY*speed*0.35
            streak.z+=wind.dirZ*speed
        }
    }

    fun submit(poseStack: PoseStack,collector: SubmitNodeCollector,cam:Vec3,partial:Float){
        if(streaks.isEmpty()||!VisualConfig.windTrails())return
        val wind=ClientWind.atPlayer()
        if(wind.strength<0.08f)return
        tmpDir.set(wind.dirX,wind.dirY,wind.dirZ)
        if(tmpDir.lengthSquared()<1e-8f)return
        tmpDir.normalize()
        tmpQuat.identity().rotationTo(Vector3f(0f,0f,1f),tmpDir)
        for(streak in streaks){
            val t=1f-streak.age.toFloat()/streak.life
            // At t=1 and strength 0.5, alpha is 28+45 = 73; at full strength 118 is clamped to
            // 110.
            val a=(28+90*t*wind.strength).toInt().coerceIn(12,110)
            val color=(a shl 24) or 0xD8E4EE
            poseStack.pushPose()
            poseStack.translate(streak.x-cam.x,streak.y-cam.y,streak.z-cam.z)
            poseStack.hfRotate(tmpQuat)
            poseStack.scale(1f,1f,streak.length)
            collector.submitShapeOutline(poseStack,line,RenderTypes.linesTranslucent(),color,1.15f,true)
            poseStack.popPose()
        }
    }

    private fun advanceStreak(streak:Streak):Boolean{ streak.age++; return streak.age>streak.life }
}
