/*
 * Drives the client voice-pack sync end to end against a loopback HTTP server. The server answers
 * from the in-memory served map and records every requested path in requests. The companion starts
 * the server, clears the pack directory and writes the client config pointing at the manifest URL.
 * It then publishes version 1 before creating the host. Tests run in Order: the first syncs from a
 * cold cache, the second plays voices that sync wrote, and the third serves a bad hash, a missing
 * file and a missing manifest.
 */
package dev.dorravo.example

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import dev.dorravo.client.audio.HfVoicePackCache
import dev.dorravo.client.audio.HfVoicePackSync
import dev.dorravo.client.config.HfClientConfigScreen
import dev.dorravo.client.network.HfClientChannel
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.client.gui.components.Button
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The voice host is a static HTTP server on the loopback address; config/dorravo-client.json points the client at it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class VoicePackTest {
    companion object {
        /**
         * Path-to-bytes table the server answers from; serve() and the tests rewrite it between
         * syncs while server threads read it.
         */
        private val served = ConcurrentHashMap<String, ByteArray>()
        /**
         * Every path the server was asked for, in arrival order; tests clear it before an action
         * and compare it afterwards to prove which files were fetched.
         */
        private val requests = CopyOnWriteArrayList<String>()
        /**
         * Port 0 lets the OS choose a free port, which url() reads back from server.address.
         */
        private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        private val pack: Path = Paths.get("resourcepacks", "DorraVoNpcVoices").toAbsolutePath()
        /**
         * Created only after the config file exists, so the host is built with this test's
         * manifest URL in place.
         */
        private lateinit var host: ExampleHost

        @JvmStatic
        @BeforeAll
        fun startVoiceHost() {
            // A path missing from served gets 404 with length -1, which HttpServer treats as no
            // body; a known path gets 200 and exactly its bytes.
            server.createContext("/") { ex ->
                requests += ex.requestURI.path
                val body = served[ex.requestURI.path]
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            server.start()
            // Deleting the pack first gives the first test a cold cache, so every listed file must
            // be downloaded.
            pack.toFile().deleteRecursively()
            Files.createDirectories(Paths.get("config"))
            Files.writeString(Paths.get("config", "dorravo-client.json"), """{"voicePackManifestUrl": "${url("/manifest.json")}"}""")
            serve("1", mapOf("guard_1" to "OggS guard", "smith" to "OggS smith"))
            host = ExampleHost()
        }

        @JvmStatic
        @AfterAll
        fun stopVoiceHost() = server.stop(0)

        private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

        /**
         * Lowercase hex SHA-256 of the text's UTF-8 bytes; each of the 32 digest bytes becomes two
         * digits, giving 64 characters.
         */
        private fun sha(text: String) =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Serves the voices [files] (slug to content) and their manifest; a [lie] slug's hash is not that of its bytes. */
        private fun serve(version: String, files: Map<String, String>, lie: String? = null) {
            // sizeBytes is text.length, which equals the byte count only for ASCII texts like
            // these; for the lie slug the hash is of "other", so only that file fails the client's
            // check.
            val entries = files.map { (slug, text) ->
                served["/voices/npc/$slug.ogg"] = text.toByteArray()
                """{"id": "dorravo:npc.$slug", "path": "npc/$slug.ogg", "sha256": "${sha(if (slug == lie) "other" else text)}", "sizeBytes": ${text.length}}"""
            }
            // Voice files from earlier calls stay in served; only the manifest decides which files
            // the client is told about.
            served["/manifest.json"] =
                """{"version": "$version", "baseUrl": "${url("/voices")}", "files": [${entries.joinToString()}]}""".toByteArray()
        }

        /** Waits until the running sync has ended, then runs the client tasks it queued. */
        private fun awaitSync() {
            // Reads the sync's private AtomicBoolean by reflection, with HfVoicePackSync itself as
            // the receiver, so it depends on the field being named syncing.
            val syncing = HfVoicePackSync::class.java.getDeclaredField("syncing").apply { isAccessible = true }.get(HfVoicePackSync) as AtomicBoolean
            // Polls every 10 ms for up to 20 s, then fails with a message instead of hanging.
            val end = System.currentTimeMillis() + 20_000
            while (syncing.get()) {
                check(System.currentTimeMillis() < end) { "voice sync did not end" }
                Thread.sleep(10)
            }
            // The sync ends off the client thread; one host tick runs what it queued, such as
            // selecting the pack and reloading resources.
            host.tick()
        }

        private fun read(rel: String) = Files.readString(pack.resolve(rel))

        private fun pressUpdateVoices() {
            val screen = host.mc.gui.screen()!!
            // Picks the button by its label prefix and clicks one pixel inside its top-left corner
            // with button 0.
            val button = screen.children().filterIsInstance<Button>().first { it.message.string.startsWith("Обновить") }
            screen.mouseClicked(MouseButtonEvent(button.x + 1.0, button.y + 1.0, 0), false)
        }

        /**
         * Writes the two header bytes, the sound id, a flags byte, volume, pitch, a third float
         * fixed at 1, a boolean for whether a position follows, x, y and z if present, then the
         * session string; writeUTF prefixes each string with a two-byte length.
         */
        private fun voice(id: String, flags: Int, volume: Float, pitch: Float, pos: List<Double>?, session: String) =
            HfClientChannel.HfPayload(ByteArrayOutputStream().also { bytes ->
                DataOutputStream(bytes).use { out ->
                    out.writeByte(0x0C); out.writeByte(0x00); out.writeUTF(id); out.writeByte(flags)
                    out.writeFloat(volume); out.writeFloat(pitch); out.writeFloat(1f)
                    out.writeBoolean(pos != null); pos?.forEach { out.writeDouble(it) }
                    out.writeUTF(session)
                }
            }.toByteArray())
    }

    @Test
    @Order(1)
    fun `the client start syncs the voice pack, selects and reloads it, and the update button fetches only changed files`() {
        // Starting the client begins the first sync; with the pack deleted, the manifest and both
        // voices are requested.
        host.start()
        awaitSync()
        assertEquals(setOf("/manifest.json", "/voices/npc/guard_1.ogg", "/voices/npc/smith.ogg"), requests.toSet())
        assertEquals("OggS guard", read("assets/dorravo/sounds/npc/guard_1.ogg"))
        assertEquals("OggS smith", read("assets/dorravo/sounds/npc/smith.ogg"))
        assertTrue(read("pack.mcmeta").contains("\"pack\""))
        val sounds = JsonParser.parseString(read("assets/dorravo/sounds.json")).asJsonObject
        assertEquals(setOf("npc.guard_1", "npc.smith"), sounds.keySet())
        assertEquals("dorravo:npc/smith", sounds["npc.smith"].asJsonObject["sounds"].asJsonArray[0].asString)
        val index = JsonParser.parseString(read("index.json")).asJsonObject
        assertEquals("1", index["manifestVersion"].asString)
        assertEquals(sha("OggS guard"), index["files"].asJsonObject["dorravo:npc.guard_1"].asString)
        // The pack is selected under the file/ prefix and exactly one resource reload follows.
        assertEquals(listOf("file/DorraVoNpcVoices"), host.mc.options.resourcePacks)
        assertEquals(1, host.mc.resourceReloads.get())
        assertEquals("Голоса NPC готовы · v1", HfVoicePackSync.state().message)

        // The cache is current: the button only reads the manifest.
        requests.clear()
        host.openScreen(HfClientConfigScreen(null))
        pressUpdateVoices()
        awaitSync()
        // Comparing a list, not a set, also proves the manifest was fetched only once and no voice
        // file was.
        assertEquals(listOf("/manifest.json"), requests)
        assertEquals("Голоса актуальны · v1", HfVoicePackSync.state().message)

        // One file changes on the server: only it is fetched again.
        serve("2", mapOf("guard_1" to "OggS guard v2", "smith" to "OggS smith"))
        requests.clear()
        pressUpdateVoices()
        awaitSync()
        assertEquals(listOf("/manifest.json", "/voices/npc/guard_1.ogg"), requests)
        assertEquals("OggS guard v2", read("assets/dorravo/sounds/npc/guard_1.ogg"))
        assertEquals("2", JsonParser.parseString(read("index.json")).asJsonObject["manifestVersion"].asString)
        // The changed file leads to a second reload.
        assertEquals(2, host.mc.resourceReloads.get())
        host.openScreen(null)
    }

    @Test
    @Order(2)
    fun `an NPC voice payload plays the cached voice at a position or as UI sound, clamped, and interrupts its session`() {
        host.join()
        val manager = host.mc.soundManager
        // Volume 6 and pitch 0.2 come out as 4 and 0.5, so these values are clamped to those
        // bounds.
        host.payload(voice("dorravo:npc.guard_1", 0, 6f, 0.2f, listOf(1.0, 65.0, 2.0), "npc-7"))
        host.payload(voice("dorravo:npc.smith", 2, 0.5f, 1.5f, null, "npc-7"))
        // Keeps only dorravo npc sounds; destructuring requires at least two of them.
        val (first, second) = manager.played.filterIsInstance<SimpleSoundInstance>().filter { it.location.toString().startsWith("dorravo:npc.") }
        assertEquals("dorravo:npc.guard_1", first.location.toString())
        assertEquals(listOf(4f, 0.5f, 1.0, 65.0, 2.0), listOf(first.volume, first.pitch, first.x, first.y, first.z))
        assertFalse(first.relative)
        assertEquals("dorravo:npc.smith", second.location.toString())
        assertEquals(listOf(0.5f, 1.5f), listOf(second.volume, second.pitch))
        assertTrue(second.relative)
        // The second voice shares session npc-7, so the first is stopped before the second plays.
        assertEquals(listOf(first), manager.stopped.toList())

        // A voice not in the cache plays nothing and starts a sync.
        requests.clear()
        host.payload(voice("dorravo:npc.ghost", 0, 1f, 1f, null, "npc-8"))
        awaitSync()
        assertEquals("/manifest.json", requests.first())
        // Still two: the uncached ghost voice added nothing to the played list.
        assertEquals(2, manager.played.count { it.identifier.toString().startsWith("dorravo:npc.") })
        host.disconnect()
    }

    @Test
    @Order(3)
    fun `a voice whose bytes miss their hash is not written and is warned about, and a manifest answering 404 gives its state`() {
        serve("3", mapOf("guard_1" to "OggS guard v2", "smith" to "OggS smith", "bard" to "OggS bard"), lie = "bard")
        val err = System.err
        val log = ByteArrayOutputStream()
        // Captures stderr to find the mismatch warning; the finally block restores it even if the
        // sync throws.
        System.setErr(PrintStream(log, true, Charsets.UTF_8))
        try {
            HfVoicePackSync.startBackgroundSync()
            awaitSync()
        } finally {
            System.setErr(err)
        }
        assertFalse(Files.exists(HfVoicePackCache.oggPath("bard")))
        assertTrue(log.toString(Charsets.UTF_8).contains("Voice sha256 mismatch for dorravo:npc.bard"))

        // A changed voice that fails to download keeps no hash in the index, so the next sync fetches it.
        serve("4", mapOf("guard_1" to "OggS guard v4", "smith" to "OggS smith"))
        // The manifest announces new bytes for guard_1, but its file now answers 404, so the
        // download fails.
        served.remove("/voices/npc/guard_1.ogg")
        HfVoicePackSync.startBackgroundSync()
        awaitSync()
        // Re-serving restores the file; the next sync fetches it because the failed download left
        // no hash for it in the index.
        serve("4", mapOf("guard_1" to "OggS guard v4", "smith" to "OggS smith"))
        HfVoicePackSync.startBackgroundSync()
        awaitSync()
        assertEquals("OggS guard v4", read("assets/dorravo/sounds/npc/guard_1.ogg"))

        // Without the manifest the server answers 404, and the state message reports that failure.
        served.remove("/manifest.json")
        HfVoicePackSync.startBackgroundSync()
        awaitSync()
        assertEquals("Не удалось получить manifest", HfVoicePackSync.state().message)
    }

    @Test
    fun `only lowercase dorravo npc ids name a voice slug`() {
        assertEquals("guard_1", HfVoicePackCache.slugFromSoundId("dorravo:npc.guard_1"))
        // Rejected cases cover an uppercase letter, a slash, a dot inside the slug, an empty slug
        // and another namespace.
        listOf("dorravo:npc.Guard", "dorravo:npc.a/b", "dorravo:npc.a.b", "dorravo:npc.", "minecraft:npc.guard")
            .forEach { assertNull(HfVoicePackCache.slugFromSoundId(it), it) }
    }
}
