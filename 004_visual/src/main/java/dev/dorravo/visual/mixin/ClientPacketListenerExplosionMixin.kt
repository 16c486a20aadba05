/*
 * Hooks the client's handling of an explosion packet to drive custom explosion effects. At HEAD
 * the blast centre, radius and sound are queued on ExplosionFx, and vanilla suppression begins
 * when ExplosionFx is enabled and the radius qualifies. The redirected playLocalSound call then
 * drops the vanilla sound while suppression is on. At TAIL the blast is queued into
 * SwaySimulation, and on RETURN suppression ends, so beginSuppress and endSuppress bracket the
 * handler body.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.ExplosionFx
import dev.dorravo.visual.SwaySimulation
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.protocol.game.ClientboundExplodePacket
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.Redirect
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Explosion packet: queues the explosion effects, optionally suppresses the
 * vanilla explosion sound, and feeds the blast into [SwaySimulation.queueExplode].
 */
@Mixin(ClientPacketListener::class)
abstract class ClientPacketListenerExplosionMixin {

    @Inject(method = ["handleExplosion"], at = [At("HEAD")])
    private fun dorravoBeginCinematic(packet: ClientboundExplodePacket, ci: CallbackInfo) {
        // Queueing and suppression start only when the handler runs on the client thread; the TAIL
        // and RETURN hooks have no such check.
        if (!Minecraft.getInstance().isSameThread()) return
        val c = packet.center()
        ExplosionFx.queue(c.x, c.y, c.z, packet.radius(), packet.explosionSound().value())
        if (ExplosionFx.enabled() && ExplosionFx.shouldHideForRadius(packet.radius())) {
            ExplosionFx.beginSuppress()
        }
    }

    @Redirect(
        method = ["handleExplosion"],
        at = At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;playLocalSound(DDDLnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V",
        ),
    )
    /**
     * Replaces the vanilla sound call: the arguments are forwarded unchanged unless suppression is
     * active, in which case nothing plays.
     */
    private fun dorravoSkipVanillaBoom(
        level: ClientLevel,
        x: Double,
        y: Double,
        z: Double,
        sound: SoundEvent,
        source: SoundSource,
        volume: Float,
        pitch: Float,
        distanceDelay: Boolean,
    ) {
        if (ExplosionFx.suppressingVanilla()) return
        level.playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay)
    }

    @Inject(method = ["handleExplosion"], at = [At("TAIL")])
    private fun dorravoQueueBlast(packet: ClientboundExplodePacket, ci: CallbackInfo) {
        val c = packet.center()
        SwaySimulation.queueExplode(c.x, c.y, c.z, packet.radius())
    }

    /**
     * A RETURN injection matches every return in the handler, so suppression is ended on each path
     * that returns normally.
     */
    @Inject(method = ["handleExplosion"], at = [At("RETURN")])
    private fun dorravoEndCinematic(packet: ClientboundExplodePacket, ci: CallbackInfo) {
        ExplosionFx.endSuppress()
    }
}
