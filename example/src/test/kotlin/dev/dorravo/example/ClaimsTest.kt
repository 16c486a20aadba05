package dev.dorravo.example

import dev.dorravo.client.DorraVoClientMod
import dev.dorravo.client.claim.ClaimBinaryCodec
import dev.dorravo.client.claim.ClaimBinaryCodec.Record
import dev.dorravo.client.claim.ClaimChunk
import dev.dorravo.client.claim.ClaimWorldCanon
import dev.dorravo.client.config.HfClientConfig
import dev.dorravo.client.network.HfClientChannel.HfPayload
import dev.dorravo.client.xaero.ClaimHighlightEncoding
import dev.dorravo.client.xaero.ClanRelation.*
import dev.dorravo.client.xaero.HfClaimFilter
import dev.dorravo.client.xaero.HfClanRelationStore
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler
import xaero.map.WorldMapSession
import xaero.map.gui.dropdown.rightclick.RightClickOption
import xaero.map.highlight.DimensionHighlighterHandler
import java.io.*
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import xaero.common.minimap.highlight.ChunkHighlighter as MinimapHighlighter
import xaero.map.highlight.ChunkHighlighter as WorldMapHighlighter

class ClaimsTest {
    companion object {
        private val configFile = File("config/dorravo-client.json")
        private val deviceFile = File("config/dorravo-device.json")
        private val xaero = HostXaero()
        /**
         * Whatever start wrote to System.err, kept for the Xaero detection test.
         */
        private var startLog = ""

        /** Started once per JVM with a mod secret, a device file and Xaero present, then joined as "Me". */
        private val host by lazy {
            writeConfig("alpha")
            deviceFile.writeText("""{"installId": "install-1", "machineSalt": "salt-1"}""")
            ClientPlayNetworking.SENDABLE += HfPayload.TYPE // the game's server accepts dorravo:main
            // start runs inside logged so its error output is captured, and only then does join
            // send the first hello.
            ExampleHost().also { startLog = logged(it::start); it.join("Me") }
        }

        /**
         * Rewrites the whole config each time; claimFillOpacity 100 is the 0x64 low byte seen in
         * the fill colours below.
         */
        private fun writeConfig(secret: String) = configFile.apply { parentFile.mkdirs() }
            .writeText("""{"modSecret": "$secret", "claimFillOpacity": 100, "voicePackManifestUrl": "http://127.0.0.1:9/m.json"}""")

        /**
         * Swaps System.err for an in-memory stream while block runs and restores it in finally, so
         * a throwing block still leaves the real stream in place.
         */
        private fun logged(block: () -> Unit): String {
            val err = System.err
            val out = ByteArrayOutputStream()
            System.setErr(PrintStream(out, true, Charsets.UTF_8))
            try { block() } finally { System.setErr(err) }
            return out.toString(Charsets.UTF_8)
        }

        @JvmStatic
        @AfterAll
        fun dropConfig() { configFile.delete(); deviceFile.delete() }

        private val OVERWORLD: ResourceKey<Level> = ResourceKey.create(Identifier.parse("dimension"), Identifier.parse("overworld"))
        private val NETHER: ResourceKey<Level> = ResourceKey.create(Identifier.parse("dimension"), Identifier.parse("the_nether"))
    }

    /**
     * The payload bytes are the type byte followed by whatever body writes; sent matches on that
     * first byte.
     */
    private fun hf(type: Int, body: DataOutputStream.() -> Unit = {}) =
        HfPayload(ByteArrayOutputStream().also { DataOutputStream(it).use { out -> out.writeByte(type); out.body() } }.toByteArray())

    private fun json(type: Int, text: String) = hf(type) { writeUTF(text) }

    /**
     * A binary claim body is a format byte, the uncompressed length and then the gzip of the body;
     * the length lets the reader check what it inflated.
     */
    private fun binary(type: Int, body: ByteArray, format: Int = ClaimBinaryCodec.FORMAT) =
        hf(type) { writeByte(format); writeInt(body.size); write(ClaimBinaryCodec.gzip(body)) }

    /**
     * Clan 1 is AAA, Alpha, in gold; any other id gives clan 2, BBB, Bravo, in aqua.
     */
    private fun claim(world: String, x: Int, z: Int, clan: Long) =
        if (clan == 1L) Record(world, x, z, 1, "AAA", "Alpha", "gold") else Record(world, x, z, 2, "BBB", "Bravo", "aqua")

    private fun sent(type: Int) = ClientPlayNetworking.SENT.filterIsInstance<HfPayload>().map { it.bytes }.filter { it[0].toInt() == type }

    /** The token's MAC as the server checks it. */
    private fun hmac(secret: String, time: String) = Mac.getInstance("HmacSHA256").run {
        // Keyed with the secret's bytes over the player name, the version and the hello's time,
        // joined by newlines, then written as lowercase hex.
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal("Me\n1.0.0\n$time".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Two clans with chunks in the overworld ("world") and the nether, then a war state making clan 2 my enemy. */
    private fun claimsAndWar() {
        // The three touching clan-1 chunks give the edge pattern checked below; clan 2 holds a
        // lone overworld chunk at 5,5 and one nether chunk at 0,0.
        val full = listOf(claim("world", 0, 0, 1), claim("world", 1, 0, 1), claim("world", 0, 1, 1), claim("world", 5, 5, 2), claim("minecraft:the_nether", 0, 0, 2))
        host.payload(binary(0x11, ClaimBinaryCodec.encodeFullBody(full)))
        val war = """{"id": 7, "attackerClanId": 1, "defenderClanId": 2, "attackerTag": "AAA", "defenderTag": "BBB", "attackerScore": 3, "defenderScore": 1}"""
        host.payload(json(0x06, """{"myClanId": 1, "enemyClanIds": [2], "wars": [$war]}"""))
    }

    @Test
    fun `join sends one signed hello, an auth offer is answered once, no secret no hello`() {
        host
        // Hello layout: type byte 1, the version, a time.mac token, then the install id and
        // machine salt from the device file.
        val hello = DataInputStream(sent(0x01).single().inputStream())
        assertEquals(1 to "1.0.0", hello.readByte().toInt() to hello.readUTF())
        val (time, mac) = hello.readUTF().split('.')
        assertEquals(hmac("alpha", time), mac)
        assertEquals("install-1" to "salt-1", hello.readUTF() to hello.readUTF())
        // Later ticks must not resend the hello.
        host.tick(3)
        assertEquals(1, sent(0x01).size)

        // The same offer arriving twice gets a single 0x03 reply that echoes its code.
        repeat(2) { host.payload(hf(0x02) { writeUTF("c0de") }) }
        assertArrayEquals(hf(0x03) { writeUTF("c0de") }.bytes, sent(0x03).single())

        // With a new secret and no device file, the next join signs with beta and the hello ends
        // right after the token.
        writeConfig("beta")
        deviceFile.delete()
        HfClientConfig.load()
        host.disconnect()
        host.join("Me")
        val second = DataInputStream(sent(0x01)[1].inputStream()).apply { readByte(); readUTF() }
        val (time2, mac2) = second.readUTF().split('.')
        assertEquals(hmac("beta", time2), mac2)
        assertEquals(0, second.available())

        // An empty secret sends no hello at all and shows the not-configured overlay message
        // instead.
        writeConfig("")
        HfClientConfig.load()
        host.disconnect()
        host.join("Me")
        assertEquals(2, sent(0x01).size)
        assertEquals("Mod Horizon Frontier не настроен — обновите сборку с сервера", host.mc.gui.hud.overlayMessage.string)
    }

    @Test
    fun `claims payloads drive both registered highlighters, tooltips and filters`() {
        host
        xaero.openSessions()
        val processor = WorldMapSession.getCurrentSession().mapProcessor
        // The leaf region is fetched before claims arrive so the test can see it queued for a
        // refresh afterwards.
        val leaf = processor.getLeafMapRegion(0, 0, 0, true)
        claimsAndWar()
        host.tick()
        // A full claim set clears the highlight key for region 0,0 and queues that leaf region for
        // a redraw.
        assertTrue(DimensionHighlighterHandler.getKey(0, 0) in xaero.dimension.highlightHandler.cleared && leaf in processor.refreshQueue)

        val map = xaero.worldMap.highlighters.single() as WorldMapHighlighter
        val mini = xaero.minimap.highlighters.single() as MinimapHighlighter
        // Xaero colours (blue, green, red, opacity): gold fill at the configured 100, border at 255.
        val (fill, border) = 0x00AAFF64 to 0x00AAFFFF
        // fill, then top, right, bottom, left: an edge only where the neighbour is not the same clan
        assertArrayEquals(intArrayOf(fill, border, fill, fill, border), map.getColors(OVERWORLD, 0, 0))
        // Both highlighters read the same store and give identical colours.
        assertArrayEquals(map.getColors(OVERWORLD, 0, 0), mini.getColors(OVERWORLD, 0, 0))
        // In the nether, clan 2's chunk is aqua, 55FFFF written as FFFF55 in blue-green-red order,
        // at opacity 100; each dimension is looked up on its own.
        assertEquals(0xFFFF5564.toInt(), map.getColors(NETHER, 0, 0)[0])
        // Chunk 2,0 stays unclaimed until the delta below.
        assertNull(map.getColors(OVERWORLD, 2, 0))

        // The delta adds 2,0 and removes 0,1, so chunk 1,0 now has clan neighbours to its left and
        // right but none above or below.
        host.payload(binary(0x12, ClaimBinaryCodec.encodeDeltaBody(listOf(claim("world", 2, 0, 1)), listOf(claim("world", 0, 1, 1)))))
        assertArrayEquals(intArrayOf(fill, border, fill, border, fill), map.getColors(OVERWORLD, 1, 0))
        // The removed chunk stops being highlit on both maps.
        assertFalse(map.chunkIsHighlit(OVERWORLD, 0, 1) || mini.chunkIsHighlit(OVERWORLD, 0, 1))
        host.payload(json(0x07, """{"clanId": 2, "color": "red"}"""))
        // After the colour change clan 2 is red, written 5555FF in this order; alone at 5,5, its
        // chunk has a border on all four sides.
        assertArrayEquals(intArrayOf(0x5555FF64, 0x5555FFFF, 0x5555FFFF, 0x5555FFFF, 0x5555FFFF), mini.getColors(OVERWORLD, 5, 5))

        assertEquals("[AAA] Alpha · мой клан", map.getChunkHighlightBluntTooltip(OVERWORLD, 0, 0).string)
        assertEquals("[BBB] Bravo · враг", map.getChunkHighlightBluntTooltip(OVERWORLD, 5, 5).string)
        // The subtle tooltip adds the war with attacker tag and score first, plus the right-click
        // hint; the minimap's two lines leave the hint out.
        assertEquals("Война AAA 3:1 BBB · ПКМ → карточка", map.getChunkHighlightSubtleTooltip(OVERWORLD, 5, 5).string)
        val lines = InfoDisplayCompiler().also { mini.addChunkHighlightTooltips(it, OVERWORLD, 5, 5, 120) }.lines
        assertEquals(listOf("[BBB] Bravo · враг", "Война AAA 3:1 BBB"), lines.map { it.string })

        // Hiding enemies hides only clan 2's chunk while mine stays lit; the toggle is set back
        // because the host is shared.
        HfClientConfig.setShowClaimEnemy(false)
        assertFalse(map.chunkIsHighlit(OVERWORLD, 5, 5) || mini.chunkIsHighlit(OVERWORLD, 5, 5))
        assertTrue(map.chunkIsHighlit(OVERWORLD, 0, 0))
        HfClientConfig.setShowClaimEnemy(true)
    }

    @Test
    fun `the world map's right-click claim card asks the server and shows its reply`() {
        host
        xaero.openSessions()
        claimsAndWar()
        // Block 300,300 lies in chunk 18,18, which has no claim, so nothing is offered; block
        // 83,88 lies in chunk 5,5, which belongs to clan 2.
        assertTrue(HostGuiMap(300, 300, OVERWORLD).getRightClickOptions().isEmpty())
        val option = HostGuiMap(5 * 16 + 3, 5 * 16 + 8, OVERWORLD).getRightClickOptions().single() as RightClickOption
        assertEquals("HF: карточка [BBB]", option.name)

        val map = object : Screen(Component.literal("map")) {}
        // open selects the option on the map screen, which sends a 0x0E request carrying clan id 2
        // as a long, and then ticks once.
        fun open() { option.onAction(map); host.tick() }
        fun texts() = host.screenFrame().texts.map { it.text }
        open()
        assertArrayEquals(hf(0x0E) { writeLong(2) }.bytes, sent(0x0E).last())
        assertEquals("Клан [BBB]", host.mc.gui.screen().getTitle().string)
        assertTrue("Онлайн: загрузка…" in texts())
        // The 0x0F reply fills in the relation, online count over member count, the online names
        // and the war.
        host.payload(json(0x0F, """{"clanId": 2, "online": ["Kim", "Lee"], "onlineCount": 2, "memberCount": 5}"""))
        assertTrue(texts().containsAll(listOf("Отношение: враг", "Онлайн: 2 / 5", "Kim, Lee", "Война: AAA 3:1 BBB")))

        // Clicks one pixel inside the button with the given label, then runs queued tasks before
        // the checks.
        fun press(label: String) {
            val button = host.mc.gui.screen().children().filterIsInstance<AbstractWidget>().single { it.message.string == label }
            host.mc.gui.screen().mouseClicked(MouseButtonEvent(button.x + 1.0, button.y + 1.0, 0), false)
            host.mc.runTasks()
        }
        val requests = sent(0x0E).size
        press("Обновить")
        assertEquals(requests + 1, sent(0x0E).size)
        // The command button sends the command without its slash and closes the card.
        press("/clan info BBB")
        assertEquals("clan info BBB" to null, host.connection.sentCommands.last() to host.mc.gui.screen())
        open()
        // Back returns to the screen the card was opened from.
        press("Назад")
        assertEquals(map, host.mc.gui.screen())
    }

    @Test
    fun `the client start logs which Xaero maps it found`() {
        host
        // Both Xaero maps are found at start; no claims have arrived yet, so both counts are zero.
        assertTrue("Xaero highlighter mode: World Map + Minimap — 0 claims cached, 0 cluster labels" in startLog, startLog)
    }

    @Test
    fun `codec round trip and size check, bad payloads are shrugged off`() {
        val full = listOf(claim("world", 0, 0, 1), claim("world", -3, 7, 2), claim("minecraft:the_nether", 1, 1, 2))
        val body = ClaimBinaryCodec.encodeFullBody(full)
        // read skips the type byte, so the codec starts at the format byte.
        fun read(payload: HfPayload) = DataInputStream(payload.bytes.inputStream()).apply { readByte() }
        assertEquals(full, ClaimBinaryCodec.readFull(read(binary(0x11, body))))
        val delta = ClaimBinaryCodec.readDelta(read(binary(0x12, ClaimBinaryCodec.encodeDeltaBody(full.take(1), full.drop(2)))))
        // Removals come back with only the world and chunk position; clan id 0 and empty strings
        // fill the rest.
        assertEquals(full.take(1) to listOf(Record("minecraft:the_nether", 1, 1, 0, "", "", "")), delta)
        // Declaring one byte fewer than the gzip inflates to makes readFull throw an IOException.
        val short = hf(0x11) { writeByte(ClaimBinaryCodec.FORMAT); writeInt(body.size - 1); write(ClaimBinaryCodec.gzip(body)) }
        assertThrows(IOException::class.java) { ClaimBinaryCodec.readFull(read(short)) }

        // JSON claims without a colour default to gold.
        host.payload(json(0x04, """[{"world": "world", "chunkX": 4, "chunkZ": 4, "clanId": 3, "clanTag": "CCC", "clanName": "Charlie"}]"""))
        assertEquals(listOf(ClaimChunk("world", 4, 4, 3, "CCC", "Charlie", "gold")), DorraVoClientMod.claimStore.all().toList())
        // An unknown type is logged with its number and size and leaves the store alone.
        val log = logged { host.payload(hf(0x7F)) }
        assertTrue("Ignored unknown HF packet type 127 (1 bytes)" in log, log)
        assertEquals(1, DorraVoClientMod.claimStore.all().size)
        // A full claim set in an unknown format leaves the store empty, and no exception reaches
        // the test.
        host.payload(binary(0x11, body, format = 2))
        assertTrue(DorraVoClientMod.claimStore.all().isEmpty())
    }

    @Test
    fun `world canon, chunk keys and Xaero colour encoding`() {
        val ids = listOf("world", "minecraft:overworld", "Nether", "end", "mod:Deep/Dim_X")
        // Names map to vanilla dimension paths: world and the overworld id to overworld, Nether
        // and end to their the_ forms, and anything else to its last path segment, lowercased.
        assertEquals(listOf("overworld", "overworld", "the_nether", "the_end", "dim_x"), ids.map(ClaimWorldCanon::canonical))
        // x fills the high 32 bits and z's two's-complement form fills the low 32, so -1 becomes
        // FFFFFFFF.
        assertEquals(0x00000001FFFFFFFFL, ClaimWorldCanon.packChunk(1, -1))
        // RGB gold FFAA00 is written back as 00AAFF, and the opacity 180 becomes the low byte B4.
        assertEquals(0x00AAFFB4, ClaimHighlightEncoding.encodeXaeroHighlight(0xFFAA00, 180))
    }

    @Test
    fun `relation precedence, war side and the claim filter`() {
        host
        val war = HfClanRelationStore.WarInfo(9, 4, 3, "DDD", "CCC", 0, 2)
        HfClanRelationStore.apply(HfClanRelationStore.State(myClanId = 1, allyClanIds = setOf(1, 3), enemyClanIds = setOf(1, 4), wars = listOf(war)))
        // Clan 1 is mine and also sits in both the ally and enemy sets, yet comes out MINE; 3 is
        // only an ally, 4 only an enemy, and 5, in neither set, is neutral.
        assertEquals(listOf(MINE, ALLY, ENEMY, NEUTRAL), listOf(1L, 3, 4, 5).map(HfClanRelationStore::relationOf))
        // War 9 is found from its attacker 4 but not from its defender 3, which is in the ally
        // set.
        assertEquals(war to null, HfClanRelationStore.warVersus(4) to HfClanRelationStore.warVersus(3))
        // My own clan's war counts though the ally set leaves it out, and a clan's own war comes before an earlier one.
        val second = HfClanRelationStore.WarInfo(10, 1, 6, "AAA", "FFF", 1, 0)
        HfClanRelationStore.apply(HfClanRelationStore.State(myClanId = 1, allyClanIds = setOf(3), enemyClanIds = setOf(4, 6), wars = listOf(war, second)))
        assertEquals(second to war, HfClanRelationStore.warVersus(6) to HfClanRelationStore.warVersus(4))

        val ally = ClaimChunk("world", 0, 0, 3, "CCC", "Charlie", "gold")
        val enemy = ClaimChunk("world", 0, 0, 4, "DDD", "Delta", "gold")
        // The padded, mixed-case query lets the CCC Charlie chunk through and stops DDD Delta.
        HfClientConfig.setClaimSearchQuery(" c CH ")
        assertEquals(listOf(true, false), listOf(ally, enemy).map(HfClaimFilter::passes))
        HfClientConfig.setClaimSearchQuery("")
        // With the query empty again, hiding allies drops clan 3's chunk and keeps the enemy's.
        HfClientConfig.setShowClaimAlly(false)
        assertEquals(listOf(false, true), listOf(ally, enemy).map(HfClaimFilter::passes))
        HfClientConfig.setShowClaimAlly(true)
    }
}
