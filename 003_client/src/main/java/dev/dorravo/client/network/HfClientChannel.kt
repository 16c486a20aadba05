/*
 * Carries all traffic between this client and the server over one custom payload channel. Each
 * payload body is raw bytes that start with a one-byte type tag. register() wires up the codec,
 * the receiver, the connection events and a tick handler. Incoming payloads run on the client
 * thread and are dispatched by tag to apply* methods, which decode JSON with Gson or binary fields
 * with DataInputStream and push the results into the claim store, the HUD overlays, the clan
 * relation store and the spawn region. Three atomics are shared: helloPending and helloAttempts
 * drive hello retries across ticks, and authOfferHandled lets only one login offer through per
 * connection.
 */
package dev.dorravo.client.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dev.dorravo.client.DorraVoClientMod
import dev.dorravo.client.audio.HfNpcVoicePlayer
import dev.dorravo.client.claim.ClaimBinaryCodec
import dev.dorravo.client.claim.ClaimChunk
import dev.dorravo.client.config.HfClientConfig
import dev.dorravo.client.hud.HfBossBarHudOverlay
import dev.dorravo.client.hud.HfClientStatusOverlay
import dev.dorravo.client.hud.HfDailyHudOverlay
import dev.dorravo.client.hud.HfPassHudOverlay
import dev.dorravo.client.xaero.ClaimWorldKeys
import dev.dorravo.client.xaero.HfClaimHighlightRefresh
import dev.dorravo.client.xaero.HfClaimHighlights
import dev.dorravo.client.xaero.HfClanRelationStore
import dev.dorravo.client.xaero.HfSpawnRegionClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.client.Minecraft
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier
import org.slf4j.LoggerFactory

object HfClientChannel {
    /**
     * Tag values written as the first byte of every payload in both directions;
     * handleServerMessage switches on them, so a tag with no branch here (such as 0x09 or 0x0A)
     * falls through to the unknown-type warning.
     */
    private const val CLIENT_HELLO = 0x01
    private const val AUTH_OFFER = 0x02
    private const val AUTH_SUBMIT = 0x03
    private const val CLAIMS_FULL = 0x04
    private const val CLAIMS_DELTA = 0x05
    private const val WAR_STATE = 0x06
    private const val CLAIMS_CLAN_COLOR = 0x07
    private const val DAILY_PROGRESS = 0x08
    private const val PASS_STATUS = 0x0B
    private const val NPC_VOICE = 0x0C
    private const val MAP_REGION = 0x0D
    private const val CLAIM_INFO_REQUEST = 0x0E
    private const val CLAIM_INFO_RESPONSE = 0x0F
    private const val BOSS_BARS = 0x10
    private const val CLAIMS_FULL_BIN = 0x11
    private const val CLAIMS_DELTA_BIN = 0x12

    /**
     * Only this NPC voice source type is played; for any other value applyNpcVoice reads just that
     * one byte and returns.
     */
    private const val NPC_VOICE_SOURCE_CACHED = 0x00

    /**
     * Values of the optional purpose byte that trails an AUTH_OFFER body; when that byte is
     * absent, login is assumed.
     */
    private const val AUTH_PURPOSE_LOGIN = 0x00
    private const val AUTH_PURPOSE_REGISTRATION = 0x01

    private val log = LoggerFactory.getLogger("DorraVoClient")
    private val gson = Gson()
    private val channelId = Identifier.fromNamespaceAndPath("dorravo", "main")
    /**
     * Set by beginHelloHandshake and cleared when a hello is sent, when the attempt limit is
     * passed, or on disconnect; the tick handler retries only while it is true.
     */
    private val helloPending = AtomicBoolean(false)
    /**
     * Reset at the start of each handshake and incremented at most once per tick, and only on
     * ticks where a player exists.
     */
    private val helloAttempts = AtomicInteger(0)
    /**
     * Reset on INIT, JOIN and DISCONNECT, so each connection submits at most one login code.
     */
    private val authOfferHandled = AtomicBoolean(false)

    /**
     * At one attempt per client tick, 200 attempts is about ten seconds at the normal 20 ticks per
     * second.
     */
    private const val MAX_HELLO_ATTEMPTS = 200

    /**
     * The whole message, tag byte included, travels as this opaque byte array, and the encoding is
     * done by the callers.
     */
    data class HfPayload(val bytes: ByteArray) : CustomPacketPayload {
        override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

        companion object {
            val TYPE = CustomPacketPayload.Type<HfPayload>(channelId)
            /**
             * Encoding writes the bytes with no length prefix, and decoding takes every remaining
             * readable byte, so the end of the buffer marks the end of the message.
             */
            val CODEC: StreamCodec<FriendlyByteBuf, HfPayload> = StreamCodec.of(
                { buf, value -> buf.writeBytes(value.bytes) },
                { buf ->
                    val data = ByteArray(buf.readableBytes())
                    // Copies into a fresh array, so the payload does not keep a reference to the
                    // network buffer.
                    buf.readBytes(data)
                    HfPayload(data)
                },
            )
        }
    }

    fun register() {
        // The same type and codec are registered for both directions, so one wrapper serves both
        // incoming messages and outgoing hello, auth and info requests.
        PayloadTypeRegistry.clientboundPlay().register(HfPayload.TYPE, HfPayload.CODEC)
        PayloadTypeRegistry.serverboundPlay().register(HfPayload.TYPE, HfPayload.CODEC)

        ClientPlayNetworking.registerGlobalReceiver(HfPayload.TYPE) { payload, context ->
            val client = context.client()
            val bytes = payload.bytes
            val task = Runnable { handleServerMessage(bytes) }
            // Handlers touch HUD, store and player state, so they always run on the client thread:
            // directly if the receiver is already on it, otherwise queued with execute.
            if (client.isSameThread) {
                task.run()
            } else {
                client.execute(task)
            }
        }

        // Both INIT and JOIN start a handshake; if no player exists yet, sendHelloIfReady returns
        // false and the tick handler keeps retrying.
        ClientPlayConnectionEvents.INIT.register { _, _ ->
            authOfferHandled.set(false)
            beginHelloHandshake()
        }

        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            authOfferHandled.set(false)
            beginHelloHandshake()
            HfClaimHighlights.logRegistrationStatus("Joined server")
        }

        // Stops any pending hello and clears every per-session store, so claims, relations, HUD
        // lines and voice playback do not carry over to the next server; helloAttempts is reset
        // only by the next handshake.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            authOfferHandled.set(false)
            helloPending.set(false)
            HfClaimHighlights.onSessionEnded()
            HfClanRelationStore.clear()
            HfDailyHudOverlay.clear()
            HfPassHudOverlay.clear()
            HfBossBarHudOverlay.clear()
            HfNpcVoicePlayer.clear()
        }

        // Retry the hello once per tick until the channel can send, giving up after MAX_HELLO_ATTEMPTS ticks.
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            HfClaimHighlightRefresh.onClientTick()
            // Ticks with nothing pending or with no player return early and do not count toward
            // the attempt limit.
            if (!helloPending.get()) return@register
            if (client.player == null) return@register
            val attempt = helloAttempts.incrementAndGet()
            // On the 201st counted tick the retry is abandoned and the status overlay shows its
            // out-of-sync notice.
            if (attempt > MAX_HELLO_ATTEMPTS) {
                helloPending.set(false)
                log.warn("Stopped retrying dorravo:main hello after {} ticks", MAX_HELLO_ATTEMPTS)
                HfClientStatusOverlay.showOnce(
                    "Mod сервера не синхронизирован — обновите сборку или перезайдите",
                )
                HfClientStatusOverlay.flushIfPending()
                return@register
            }
            // Any false result (channel not sendable, no player, empty secret) leaves helloPending
            // set, so the next tick tries again.
            if (sendHelloIfReady()) {
                helloPending.set(false)
            }
        }
    }

    /**
     * The counter is zeroed before the pending flag is raised, so the tick handler never counts
     * against a previous handshake's total.
     */
    private fun beginHelloHandshake() {
        helloAttempts.set(0)
        helloPending.set(true)
        // Tries at once; the tick handler takes over only if this attempt fails.
        if (sendHelloIfReady()) helloPending.set(false)
    }

    /**
     * Returns true only after the hello is sent; the caller clears helloPending only on true.
     */
    private fun sendHelloIfReady(): Boolean {
        if (!ClientPlayNetworking.canSend(HfPayload.TYPE)) return false
        val client = Minecraft.getInstance()
        val player = client.player ?: return false

        val secret = HfClientConfig.modSecret()
        // With no secret, no token can be built, so this warns, shows a status message and returns
        // false; the tick handler keeps calling until the attempt limit is reached.
        if (secret.isEmpty()) {
            log.warn("HF mod secret missing — set modSecret in dorravo-client.json or rebuild mod with HF_CLIENT_MOD_SECRET in .env")
            HfClientStatusOverlay.showOnce(
                "Mod Horizon Frontier не настроен — обновите сборку с сервера",
            )
            HfClientStatusOverlay.flushIfPending()
            return false
        }

        val version = DorraVoClientMod.MOD_VERSION
        val playerName = player.gameProfile.name()
        // Only the token derived from the secret, the player name and the version is written,
        // never the secret itself.
        val token = ClientModAuth.authToken(secret, playerName, version)
        val device = DeviceIdentityClient.read()

        val bytes = ByteArrayOutputStream()
        // Layout: tag, then version and token as length-prefixed modified UTF-8 strings, then
        // installId and machineSalt only when a device identity was read, so the body has either
        // two or four strings after the tag.
        DataOutputStream(bytes).use { out ->
            out.writeByte(CLIENT_HELLO)
            out.writeUTF(version)
            out.writeUTF(token)
            if (device != null) {
                out.writeUTF(device.installId)
                out.writeUTF(device.machineSalt)
            }
        }
        ClientPlayNetworking.send(HfPayload(bytes.toByteArray()))
        if (device != null) {
            log.info("Sent verified client hello on dorravo:main (with device id)")
        } else {
            log.info("Sent verified client hello on dorravo:main (no device id — launch via HF launcher for device linking)")
        }
        return true
    }

    /**
     * Sends the offered code back unchanged; if the channel cannot send, the code is dropped after
     * a warning.
     */
    private fun sendAuthSubmit(code: String) {
        if (!ClientPlayNetworking.canSend(HfPayload.TYPE)) {
            log.warn("Cannot send auth_submit — channel not ready")
            return
        }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeByte(AUTH_SUBMIT)
            out.writeUTF(code)
        }
        ClientPlayNetworking.send(HfPayload(bytes.toByteArray()))
        log.info("Sent auth_submit over plugin channel")
    }

    /**
     * Reads the tag byte, then lets each branch read the rest of the body in its own layout; for
     * example AUTH_OFFER is tag 0x02, a UTF code, and an optional purpose byte.
     */
    private fun handleServerMessage(message: ByteArray) {
        val input = DataInputStream(ByteArrayInputStream(message))
        when (input.readByte().toInt()) {
            AUTH_OFFER -> {
                val code = input.readUTF()
                // A body that ends right after the code has no purpose byte and is treated as a
                // login offer.
                val purpose = if (input.available() > 0) input.readByte().toInt() else AUTH_PURPOSE_LOGIN
                handleAuthOffer(code, purpose)
            }
            CLAIMS_FULL -> applyFull(input.readUTF())
            CLAIMS_DELTA -> applyDelta(input.readUTF())
            WAR_STATE -> applyWarState(input.readUTF())
            CLAIMS_CLAN_COLOR -> applyClanColorUpdate(input.readUTF())
            DAILY_PROGRESS -> applyDailyProgress(input.readUTF())
            PASS_STATUS -> applyPassStatus(input.readUTF())
            NPC_VOICE -> applyNpcVoice(input)
            MAP_REGION -> applyMapRegion(input.readUTF())
            CLAIM_INFO_RESPONSE -> applyClaimInfo(input.readUTF())
            BOSS_BARS -> applyBossBars(input)
            CLAIMS_FULL_BIN -> applyFullBinary(input)
            CLAIMS_DELTA_BIN -> applyDeltaBinary(input)
            else -> log.warn(
                "Ignored unknown HF packet type {} ({} bytes)",
                message.firstOrNull(),
                message.size,
            )
        }
    }

    /**
     * Fields must be read in this exact order: source type, sound id, flags, volume, pitch, duck
     * volume, position flag, three optional doubles, then the session key.
     */
    private fun applyNpcVoice(input: DataInputStream) {
        val sourceType = input.readByte().toInt()
        if (sourceType != NPC_VOICE_SOURCE_CACHED) {
            log.debug("Unsupported NPC voice sourceType {}", sourceType)
            return
        }
        val soundId = input.readUTF()
        val flags = input.readByte().toInt()
        val volume = input.readFloat()
        val pitch = input.readFloat()
        val duckVolume = input.readFloat()
        val posPresent = input.readBoolean()
        // The single presence flag controls all three coordinates, so they are either all null or
        // all set.
        val x = if (posPresent) input.readDouble() else null
        val y = if (posPresent) input.readDouble() else null
        val z = if (posPresent) input.readDouble() else null
        val sessionKey = input.readUTF()
        // Bits 0..2 of flags map to the three boolean options of the request.
        HfNpcVoicePlayer.play(
            HfNpcVoicePlayer.NpcVoiceRequest(
                soundId,
                volume,
                pitch,
                (flags and 1) != 0,
                (flags and 2) != 0,
                (flags and 4) != 0,
                duckVolume,
                x,
                y,
                z,
                sessionKey,
            ),
        )
    }

    /**
     * Sends the tag and an 8-byte clan id; the reply arrives as CLAIM_INFO_RESPONSE and is merged
     * by applyClaimInfo.
     */
    fun requestClaimInfo(clanId: Long) {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeByte(CLAIM_INFO_REQUEST)
            out.writeLong(clanId)
        }
        ClientPlayNetworking.send(HfPayload(bytes.toByteArray()))
    }

    /**
     * A JSON null body makes Gson return null, and the update is skipped. Otherwise a missing list
     * becomes empty and a missing tag becomes "", and a complete new State goes to the store
     * before the highlights are told that visual settings changed.
     */
    private fun applyWarState(json: String) {
        val dto = gson.fromJson(json, WarStateDto::class.java) ?: return
        // toSet drops duplicate clan ids, so the logged counts are distinct clans.
        val allyIds = (dto.allyClanIds ?: emptyList()).toSet()
        val enemyIds = (dto.enemyClanIds ?: emptyList()).toSet()
        val wars = (dto.wars ?: emptyList()).map {
            HfClanRelationStore.WarInfo(
                it.id,
                it.attackerClanId,
                it.defenderClanId,
                it.attackerTag ?: "",
                it.defenderTag ?: "",
                it.attackerScore,
                it.defenderScore,
            )
        }
        HfClanRelationStore.apply(
            HfClanRelationStore.State(
                myClanId = dto.myClanId,
                myClanTag = dto.myClanTag,
                myClanName = dto.myClanName,
                allyClanIds = allyIds,
                enemyClanIds = enemyIds,
                wars = wars,
                briefs = (dto.clans ?: emptyList()).associate { brief ->
                    brief.clanId to HfClanRelationStore.ClanBrief(
                        clanId = brief.clanId,
                        tag = brief.tag ?: "",
                        name = brief.name ?: "",
                        online = brief.online ?: emptyList(),
                        onlineCount = brief.onlineCount,
                        memberCount = brief.memberCount,
                    )
                },
            ),
        )
        HfClaimHighlights.onVisualSettingsChanged()
        log.info(
            "War state sync: myClan={}, allies={}, enemies={}, wars={}",
            dto.myClanId,
            allyIds.size,
            enemyIds.size,
            wars.size,
        )
    }

    /**
     * Merges the brief for one clan into the relation store without rebuilding the whole war
     * state.
     */
    private fun applyClaimInfo(json: String) {
        val dto = gson.fromJson(json, ClaimInfoDto::class.java) ?: return
        HfClanRelationStore.upsertBrief(
            HfClanRelationStore.ClanBrief(
                clanId = dto.clanId,
                tag = dto.tag ?: "",
                name = dto.name ?: "",
                online = dto.online ?: emptyList(),
                onlineCount = dto.onlineCount,
                memberCount = dto.memberCount,
            ),
        )
    }

    /**
     * The count is an unsigned byte, so a message carries 0 to 255 bars, each read as id, skin,
     * title and progress in that order; the complete list is handed to the overlay.
     */
    private fun applyBossBars(input: DataInputStream) {
        val count = input.readUnsignedByte()
        val next = ArrayList<HfBossBarHudOverlay.HudBar>(count)
        repeat(count) {
            next.add(
                HfBossBarHudOverlay.HudBar(
                    id = input.readUTF(),
                    skin = input.readUTF(),
                    title = input.readUTF(),
                    progress = input.readFloat(),
                ),
            )
        }
        HfBossBarHudOverlay.apply(next)
    }

    /**
     * Fields are nullable so that missing JSON keys can be replaced with empty values in
     * applyWarState.
     */
    private data class WarStateDto(
        val myClanId: Long? = null,
        val myClanTag: String? = null,
        val myClanName: String? = null,
        val allyClanIds: List<Long>? = null,
        val enemyClanIds: List<Long>? = null,
        val wars: List<WarDto>? = null,
        val clans: List<ClaimInfoDto>? = null,
    )

    private data class WarDto(
        val id: Long = 0L,
        val attackerClanId: Long = 0L,
        val defenderClanId: Long = 0L,
        val attackerTag: String? = null,
        val defenderTag: String? = null,
        val attackerScore: Int = 0,
        val defenderScore: Int = 0,
    )

    /**
     * Shared by claim-info responses and by each entry in the war state's clans list.
     */
    private data class ClaimInfoDto(
        val clanId: Long = 0L,
        val tag: String? = null,
        val name: String? = null,
        val online: List<String>? = null,
        val onlineCount: Int = 0,
        val memberCount: Int = 0,
    )

    /**
     * The enabled flag and the optional expiry go straight to the pass overlay; expiresAt is null
     * when the key is absent.
     */
    private fun applyPassStatus(json: String) {
        val dto = gson.fromJson(json, PassStatusDto::class.java)
        HfPassHudOverlay.update(dto.enabled, dto.expiresAt)
    }

    /**
     * A missing or null spawn object clears the spawn region; otherwise a null world becomes "",
     * the edge bounds stay nullable, and the highlights are refreshed in either case.
     */
    private fun applyMapRegion(json: String) {
        val dto = gson.fromJson(json, MapRegionDto::class.java) ?: return
        val spawn = dto.spawn
        if (spawn == null) {
            HfSpawnRegionClient.clear()
        } else {
            HfSpawnRegionClient.apply(
                enabled = spawn.enabled,
                world = spawn.world ?: "",
                centerX = spawn.centerX,
                centerZ = spawn.centerZ,
                radius = spawn.radius,
                edgeMinX = spawn.edgeMinX,
                edgeMaxX = spawn.edgeMaxX,
                edgeMinZ = spawn.edgeMinZ,
                edgeMaxZ = spawn.edgeMaxZ,
            )
        }
        HfClaimHighlights.onVisualSettingsChanged()
        log.info(
            "Map region sync: spawn enabled={} world={} center=({}, {}) radius={}",
            spawn?.enabled,
            spawn?.world,
            spawn?.centerX,
            spawn?.centerZ,
            spawn?.radius,
        )
    }

    private data class MapRegionDto(val spawn: SpawnRegionDto?)

    /**
     * Defaults apply to keys missing from the JSON, so a spawn object without a radius gets 32.0.
     */
    private data class SpawnRegionDto(
        val enabled: Boolean = false,
        val world: String? = null,
        val centerX: Double = 0.0,
        val centerZ: Double = 0.0,
        val radius: Double = 32.0,
        val edgeMinX: Double? = null,
        val edgeMaxX: Double? = null,
        val edgeMinZ: Double? = null,
        val edgeMaxZ: Double? = null,
    )

    private data class PassStatusDto(val enabled: Boolean, val expiresAt: Long?)

    /**
     * Expects a JSON array of quests; each quest name has its markup tags removed before it
     * reaches the HUD.
     */
    private fun applyDailyProgress(json: String) {
        val quests = gson.fromJson<List<DailyQuestDto>>(json, object : TypeToken<List<DailyQuestDto>>() {}.type)
        HfDailyHudOverlay.update(
            quests.map {
                HfDailyHudOverlay.DailyQuestLine(
                    name = stripMiniTags(it.name),
                    progress = it.progress,
                    target = it.target,
                    complete = it.complete,
                    claimed = it.claimed,
                )
            },
        )
        log.info("Daily progress HUD updated ({} quests)", quests.size)
    }

    /**
     * Removes every run from "<" to the next ">", so "<gold>Mine 10 ore</gold>" becomes "Mine 10
     * ore"; a lone "<" with no closing ">" stays.
     */
    private fun stripMiniTags(text: String): String = text.replace(Regex("<[^>]+>"), "")

    private data class DailyQuestDto(
        val id: String,
        val name: String,
        val progress: Long,
        val target: Long,
        val complete: Boolean,
        val claimed: Boolean,
    )

    /**
     * A registration offer only shows the code in the action bar and is never submitted, but it
     * still sets the flag, so a later login offer on the same connection is ignored.
     */
    private fun handleAuthOffer(code: String, purpose: Int) {
        if (purpose == AUTH_PURPOSE_REGISTRATION) {
            authOfferHandled.set(true)
            log.info("Registration code received from server — /link in bot or /hfreg")
            val client = Minecraft.getInstance()
            client.gui.hud.setOverlayMessage(
                Component.literal("HF: $code → бот /link $code или в игре /hfreg пароль пароль"),
                true,
            )
            return
        }
        // compareAndSet checks and sets the flag in one step, so only the first login offer per
        // connection is submitted.
        if (!authOfferHandled.compareAndSet(false, true)) {
            log.debug("Ignoring duplicate auth_offer")
            return
        }
        log.info("Received auth_offer from server")
        sendAuthSubmit(code)
    }

    /**
     * A full sync replaces the whole claim store and calls the urgent refresh with an empty list,
     * whereas deltas pass the chunks they changed.
     */
    private fun applyFull(json: String) {
        val chunks = gson.fromJson<List<ClaimChunkDto>>(json, object : TypeToken<List<ClaimChunkDto>>() {}.type)
        DorraVoClientMod.claimStore.replaceAll(chunks.map { it.toClaim() })
        HfClaimHighlights.onClaimsUpdatedUrgent(emptyList())
        HfClaimHighlights.logRegistrationStatus("Claims sync")
        logClaimSync("Claims sync", chunks.size)
        log.info("Synced {} clan claim chunks", chunks.size)
    }

    /**
     * Same flow as applyFull, but the records come from the binary codec instead of JSON.
     */
    private fun applyFullBinary(input: DataInputStream) {
        val records = ClaimBinaryCodec.readFull(input)
        DorraVoClientMod.claimStore.replaceAll(records.map { it.toClaim() })
        HfClaimHighlights.onClaimsUpdatedUrgent(emptyList())
        HfClaimHighlights.logRegistrationStatus("Claims sync")
        logClaimSync("Claims sync", records.size)
        log.info("Synced {} clan claim chunks (binary)", records.size)
    }

    /**
     * Expects a JSON object with optional "add" and "remove" arrays, and a missing key counts as
     * empty. Affected chunks include removed ones, so they are redrawn as well, and the logged
     * claim count is the store size after the delta, not the delta size.
     */
    private fun applyDelta(json: String) {
        val delta = gson.fromJson<Map<String, List<ClaimChunkDto>>>(
            json,
            object : TypeToken<Map<String, List<ClaimChunkDto>>>() {}.type,
        )
        val add = (delta["add"] ?: emptyList()).map { it.toClaim() }
        val remove = (delta["remove"] ?: emptyList()).map { it.toClaim() }
        val affected = add + remove
        DorraVoClientMod.claimStore.applyDelta(add, remove)
        HfClaimHighlights.onClaimsUpdatedUrgent(affected)
        logClaimSync("Claims delta", DorraVoClientMod.claimStore.all().size)
        log.info("Applied claim delta (+{} -{})", add.size, remove.size)
    }

    /**
     * Binary form of applyDelta, with the same store update, refresh and logging.
     */
    private fun applyDeltaBinary(input: DataInputStream) {
        val (addRecords, removeRecords) = ClaimBinaryCodec.readDelta(input)
        val add = addRecords.map { it.toClaim() }
        val remove = removeRecords.map { it.toClaim() }
        val affected = add + remove
        DorraVoClientMod.claimStore.applyDelta(add, remove)
        HfClaimHighlights.onClaimsUpdatedUrgent(affected)
        logClaimSync("Claims delta", DorraVoClientMod.claimStore.all().size)
        log.info("Applied claim delta (+{} -{})", add.size, remove.size)
    }

    /**
     * A blank or missing color falls back to "gold", the same rule as ClaimChunkDto.toClaim; only
     * the chunks the store reports as changed are refreshed.
     */
    private fun applyClanColorUpdate(json: String) {
        val update = gson.fromJson(json, ClanColorUpdateDto::class.java)
        val color = update.color?.trim()?.takeIf(String::isNotEmpty) ?: "gold"
        val affected = DorraVoClientMod.claimStore.updateClanColor(update.clanId, color)
        HfClaimHighlights.onClaimsUpdatedUrgent(affected)
        log.info(
            "Applied clan claim color update for clan {} -> {} ({} chunks)",
            update.clanId,
            color,
            affected.size,
        )
    }

    private data class ClanColorUpdateDto(val clanId: Long, val color: String?)

    /**
     * count comes from the caller, while the world list and the match count come from the current
     * store. With no loaded level, playerDim is null and matching is 0.
     */
    private fun logClaimSync(context: String, count: Int) {
        val claims = DorraVoClientMod.claimStore.all()
        val worlds = claims.map { it.world }.distinct().sorted()
        val level = Minecraft.getInstance().level
        val playerDim = level?.let { ClaimWorldKeys.describeDimension(it.dimension()) }
        val matching = if (level == null) 0 else claims.count { ClaimWorldKeys.matches(it.world, level) }
        log.info(
            "{}: {} claims, worlds={}, playerDim={}, matchingInCurrentDim={}",
            context,
            count,
            worlds,
            playerDim,
            matching,
        )
    }

    /**
     * Property names must match the JSON keys, and color is the only field that may be null or
     * missing.
     */
    private data class ClaimChunkDto(
        val world: String,
        val chunkX: Int,
        val chunkZ: Int,
        val clanId: Long,
        val clanTag: String,
        val clanName: String,
        val color: String?,
    ) {
        /**
         * Trims the color, so " red " becomes "red", and a null, empty or all-space value becomes
         * "gold".
         */
        fun toClaim(): ClaimChunk = ClaimChunk(
            world,
            chunkX,
            chunkZ,
            clanId,
            clanTag,
            clanName,
            color?.trim()?.takeIf { it.isNotEmpty() } ?: "gold",
        )
    }
}
