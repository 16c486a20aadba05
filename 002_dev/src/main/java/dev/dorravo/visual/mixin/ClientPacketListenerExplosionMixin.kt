/*
 * Forwards each explosion the client handles to three consumers: SwaySimulation, BannerCloth and
 * ParticleWind. Each one is queued after the vanilla handler has finished.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.BannerCloth
import dev.dorravo.visual.ParticleWind
import dev.dorravo.visual.SwaySimulation
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.protocol.game.ClientboundExplodePacket
import net.minecraft.world.phys.Vec3
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(ClientPacketListener::class)
abstract class ClientPacketListenerExplosionMixin {

    @Inject(method = ["handleExplosion"], at = [At("TAIL")])
    private fun dorravoQueueBlast(packet: ClientboundExplodePacket, ci: CallbackInfo) {
        // All three receive the same packet centre and radius; each only queues the blast here.
        val c: Vec3 = packet.center()
        SwaySimulation.queueBlast(c.x, c.y, c.z, packet.radius())
        BannerCloth.queueBlast(c.x, c.y, c.z, packet.radius())
        ParticleWind.queueBlast(c.x, c.y, c.z, packet.radius())
    }
}
