/*
 * Plays NPC voice lines on the client and keeps track of the sound instances it started, so they
 * can be stopped later by session or all at once. Each request is posted to the client thread,
 * where a blank sound id only stops sounds, a file missing from the cache starts a background
 * sync, and an unloaded sound event enables the voice resource pack and reloads resources. In
 * those cases the request is dropped rather than queued. Otherwise the interrupt flags are
 * applied, volume and pitch are clamped, and a positional or UI sound is built, recorded in both
 * collections and played.
 */
package dev.dorravo.client.audio

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.sounds.SoundManager
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import org.slf4j.LoggerFactory

object HfNpcVoicePlayer {
    private val log = LoggerFactory.getLogger("DorraVoClient")

    data class NpcVoiceRequest(
        val soundId: String,
        val volume: Float,
        val pitch: Float,
        val interruptAll: Boolean,
        val interruptPrevious: Boolean,
        val duckOthers: Boolean,
        val duckVolume: Float,
        val x: Double?,
        val y: Double?,
        val z: Double?,
        val sessionKey: String,
    )

    /**
     * Session key to the latest instance started under it, so a later request with
     * interruptPrevious can stop it; blank keys are never stored.
     */
    private val activeBySession = ConcurrentHashMap<String, SimpleSoundInstance>()
    /**
     * Every instance started and not yet stopped or pruned; stopAll walks this set.
     */
    private val allActive = ConcurrentHashMap.newKeySet<SimpleSoundInstance>()

    fun play(request: NpcVoiceRequest) {
        val mc = Minecraft.getInstance()
        // Sound manager calls and changes to both collections run inside this task on the client
        // thread.
        mc.execute {
            // A blank sound id only stops playback.
            if (request.soundId.isBlank()) {
                if (request.interruptAll) stopAll()
                else if (request.interruptPrevious && request.sessionKey.isNotBlank()) {
                    activeBySession.remove(request.sessionKey)?.let { stopInstance(it) }
                }
                return@execute
            }
            // The request is not retried once the sync finishes; the line plays only if it is
            // requested again.
            if (!HfVoicePackCache.isReady(request.soundId)) {
                log.warn("Voice file missing in cache: {} — triggering sync", request.soundId)
                HfVoicePackSync.startBackgroundSync()
                return@execute
            }
            val slug = HfVoicePackCache.slugFromSoundId(request.soundId) ?: run {
                log.warn("Bad voice id: {}", request.soundId)
                return@execute
            }
            val eventId = Identifier.fromNamespaceAndPath("dorravo", "npc.$slug")
            val known = mc.soundManager.getSoundEvent(eventId)
            // This request is dropped, so the line plays only when the dialogue asks for it again
            // after the reload.
            if (known == null || known == SoundManager.INTENTIONALLY_EMPTY_SOUND_EVENT) {
                log.warn("SoundEvent {} not loaded — enabling voice resource pack (re-open dialogue after reload)", eventId)
                HfVoiceResourcePack.registerIfNeeded()
                HfVoiceResourcePack.reloadResources()
                return@execute
            }
            if (request.interruptAll) {
                stopAll()
            }
            if (request.interruptPrevious && request.sessionKey.isNotBlank()) {
                activeBySession.remove(request.sessionKey)?.let { stopInstance(it) }
            }
            val soundEvent = SoundEvent.createVariableRangeEvent(eventId)
            // For example, volume 5 becomes 4 and pitch 0.2 becomes 0.5.
            val vol = request.volume.coerceIn(0f, 4f)
            val pit = request.pitch.coerceIn(0.5f, 2f)
            // All three coordinates must be present for a positional sound; if any one is null, a
            // non-positional UI sound is used.
            val instance: SimpleSoundInstance =
                if (request.x != null && request.y != null && request.z != null) {
                    SimpleSoundInstance(
                        soundEvent,
                        SoundSource.NEUTRAL,
                        vol,
                        pit,
                        RandomSource.create(),
                        request.x,
                        request.y,
                        request.z,
                    )
                } else {
                    SimpleSoundInstance.forUI(soundEvent, vol, pit)
                }
            // Sounds that ended on their own are pruned here before the new one is added, so
            // neither collection keeps growing.
            allActive.removeIf { !mc.soundManager.isActive(it) }
            activeBySession.values.removeIf { !mc.soundManager.isActive(it) }
            allActive.add(instance)
            if (request.sessionKey.isNotBlank()) {
                activeBySession[request.sessionKey] = instance
            }
            mc.soundManager.play(instance)
        }
    }

    fun clear() {
        stopAll()
    }

    /**
     * Removes the instance from allActive only; callers take it out of activeBySession themselves.
     */
    private fun stopInstance(instance: SimpleSoundInstance) {
        Minecraft.getInstance().soundManager.stop(instance)
        allActive.remove(instance)
    }

    private fun stopAll() {
        val mc = Minecraft.getInstance()
        // Stops sounds from a copy of the set, then clears both collections.
        allActive.toList().forEach { mc.soundManager.stop(it) }
        allActive.clear()
        activeBySession.clear()
    }
}
