/*
 * Hooks the client's explosion handler at four points. On entry it queues the explosion effect and
 * may start suppression, and the redirected sound call is skipped while suppression is on. At the
 * tail the blast is queued for sway, and on return suppression ends. The entry and return hooks
 * bracket the vanilla sound call, so suppression lasts for one packet only.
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
 * Explosion packet → [ExplosionFx] effects, blast sway, and suppression of the vanilla explosion sound.
 */
@Mixin(ClientPacketListener::class)
abstract class ClientPacketListenerExplosionMixin263 {

	@Inject(method = ["handleExplosion"], at = [At("HEAD")])
	private fun dorravoBeginCinematic(packet: ClientboundExplodePacket, ci: CallbackInfo) {
		// Effects are queued only on the client thread; calls from any other thread skip this hook
		// entirely.
		if (!Minecraft.getInstance().isSameThread()) return
		val center = packet.center()
		ExplosionFx.queue(center.x, center.y, center.z, packet.radius(), packet.explosionSound().value())
		// Suppression starts only when effects are enabled and the radius qualifies for hiding;
		// otherwise the vanilla sound plays as usual.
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
		// Drops the call while suppressed; otherwise it forwards every argument unchanged.
		if (ExplosionFx.suppressingVanilla()) return
		level.playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay)
	}

	/**
	 * This hook has no thread check, unlike the entry hook.
	 */
	@Inject(method = ["handleExplosion"], at = [At("TAIL")])
	private fun dorravoQueueBlast(packet: ClientboundExplodePacket, ci: CallbackInfo) {
		val center = packet.center()
		SwaySimulation.queueExplode(center.x, center.y, center.z, packet.radius())
	}

	@Inject(method = ["handleExplosion"], at = [At("RETURN")])
	private fun dorravoEndCinematic(packet: ClientboundExplodePacket, ci: CallbackInfo) {
		// Runs on every return, whether or not suppression began.
		ExplosionFx.endSuppress()
	}
}
