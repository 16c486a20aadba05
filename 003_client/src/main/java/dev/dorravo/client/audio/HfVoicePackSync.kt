/*
 * Keeps a local cache of NPC voice OGG files in step with a remote JSON manifest, with at most one
 * sync running at a time on a background thread. startBackgroundSync claims the syncing flag and
 * hands off to runSync. runSync fetches the manifest and compares it with the local index, then
 * downloads only missing or changed entries and checks each one's SHA-256. After the downloads it
 * writes the cache metadata, saves the new index and registers and reloads the resource pack, in
 * that order. Progress and results are published as whole immutable SyncState snapshots that
 * state() exposes to readers.
 */
package dev.dorravo.client.audio

import com.google.gson.Gson
import dev.dorravo.client.config.HfClientConfig
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.LoggerFactory

/**
 * Синхронизация OGG-озвучки NPC по HTTP-манифесту.
 */
object HfVoicePackSync {
    private val log = LoggerFactory.getLogger("DorraVoClient")
    private val gson = Gson()
    private val client: HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

    /**
     * True while a sync runs; it is cleared only in the finally block, so a failed sync cannot
     * leave it stuck.
     */
    private val syncing = AtomicBoolean(false)
    /**
     * Every update swaps in a complete snapshot, so readers never see a mix of old and new fields.
     */
    private val stateRef = AtomicReference(SyncState())

    /**
     * completed and total count only the files being downloaded, while fileCount is the manifest
     * size; bannerUntilMs is a wall-clock time in ms until which message should show, and 0 means
     * no banner.
     */
    data class SyncState(
        val active: Boolean = false,
        val phase: String = "",
        val completed: Int = 0,
        val total: Int = 0,
        val message: String = "",
        val manifestVersion: String = "",
        val fileCount: Int = 0,
        val lastError: String = "",
        val bannerUntilMs: Long = 0L,
    )

    fun state(): SyncState = stateRef.get()

    fun startBackgroundSync(): Boolean {
        // Only one caller wins the compareAndSet; a second call returns false and extends the
        // banner by 3 s, keeping an active progress message such as "Голоса NPC" rather than
        // replacing it.
        if (!syncing.compareAndSet(false, true)) {
            stateRef.updateAndGet { cur ->
                cur.copy(
                    message = if (cur.active && cur.message.isNotBlank()) cur.message else "Уже идёт проверка…",
                    bannerUntilMs = System.currentTimeMillis() + 3000,
                )
            }
            return false
        }
        // runAsync without an executor runs on the common ForkJoinPool.
        CompletableFuture.runAsync {
            try {
                runSync()
            } catch (e: Exception) {
                log.warn("Voice pack sync failed: {}", e.message)
                // A thrown exception replaces the whole state with an inactive failure snapshot,
                // so download progress is discarded.
                stateRef.set(
                    SyncState(
                        message = "Ошибка загрузки голосов",
                        lastError = e.message ?: "unknown",
                        bannerUntilMs = System.currentTimeMillis() + 8000,
                    )
                )
            } finally {
                // runSync and the catch block both end in an inactive state, so this step only
                // closes out a state still marked active, such as after a Throwable that is not an
                // Exception. It keeps any banner visible for at least 4 s.
                stateRef.updateAndGet { cur ->
                    if (cur.active)
                        cur.copy(
                            active = false,
                            phase = "idle",
                            bannerUntilMs = maxOf(cur.bannerUntilMs, System.currentTimeMillis() + 4000),
                        )
                    else cur
                }
                // The flag is released last, so a new sync cannot start before the state is
                // settled.
                syncing.set(false)
            }
        }
        return true
    }

    private fun runSync() {
        stateRef.set(SyncState(active = true, phase = "manifest", message = "Проверка голосов NPC…"))
        val manifestUrl = HfClientConfig.voicePackManifestUrl()
        val manifest = fetchManifest(manifestUrl)
        // fetchManifest turns transport errors, non-2xx responses and parse failures into null.
        if (manifest == null) {
            stateRef.set(
                SyncState(
                    message = "Не удалось получить manifest",
                    lastError = "HTTP/parse: $manifestUrl",
                    bannerUntilMs = System.currentTimeMillis() + 8000,
                )
            )
            return
        }

        val local = HfVoicePackCache.loadIndex()
        // This is the fast path: the version matches and every file's hash and ready flag check
        // out. If the version matches but one file is missing on disk, the run falls through and
        // downloads only that file.
        if (local.manifestVersion == manifest.version && manifest.files.all { local.files[it.id] == it.sha256 && HfVoicePackCache.isReady(it.id) }) {
            stateRef.set(
                SyncState(
                    message = "Голоса актуальны · v${manifest.version}",
                    manifestVersion = manifest.version,
                    fileCount = manifest.files.size,
                    bannerUntilMs = System.currentTimeMillis() + 5000,
                )
            )
            // Registering here lets already-cached files be used even when nothing is downloaded.
            HfVoiceResourcePack.registerIfNeeded()
            return
        }

        val base = manifest.baseUrl.trimEnd('/') + "/"
        val toFetch = manifest.files.filter { !(local.files[it.id] == it.sha256 && HfVoicePackCache.isReady(it.id)) }
        stateRef.set(
            SyncState(
                active = true,
                phase = "download",
                total = toFetch.size,
                message = "Голоса NPC",
                manifestVersion = manifest.version,
                fileCount = manifest.files.size,
            )
        )

        val newIndex = mutableMapOf<String, String>()
        // The index is built from the full manifest; entries whose fetch fails in this run are
        // dropped from it.
        manifest.files.forEach { newIndex[it.id] = it.sha256 }

        var done = 0
        for (entry in toFetch) {
            // An entry with no slug is skipped without a download and keeps its manifest hash in
            // newIndex.
            val slug = HfVoicePackCache.slugFromSoundId(entry.id) ?: continue
            val url = base + entry.path.trimStart('/')
            val bytes = downloadBytes(url)
            if (bytes == null) {
                newIndex.remove(entry.id)
                continue
            }
            val actual = sha256Hex(bytes)
            // The manifest hash is lowercased because sha256Hex always emits lowercase hex.
            if (actual != entry.sha256.lowercase()) {
                log.warn("Voice sha256 mismatch for {}", entry.id)
                newIndex.remove(entry.id)
                continue
            }
            val dest = HfVoicePackCache.oggPath(slug)
            Files.createDirectories(dest.parent)
            // The file is written only after its hash is verified; an existing file is
            // overwritten.
            Files.write(dest, bytes)
            // Only verified writes count, so completed can end below total.
            done++
            stateRef.set(
                SyncState(
                    active = true,
                    phase = "download",
                    completed = done,
                    total = toFetch.size,
                    message = "Голоса NPC",
                    manifestVersion = manifest.version,
                    fileCount = manifest.files.size,
                )
            )
        }

        // These steps run even if some downloads failed. Failed ids are missing from the saved
        // index, so the next run fails the fast-path check and retries them.
        HfVoicePackCache.writeSoundsJson(manifest.files)
        HfVoicePackCache.ensurePackMcmeta()
        HfVoicePackCache.saveIndex(HfVoiceLocalIndex(manifest.version, newIndex))
        HfVoiceResourcePack.registerIfNeeded()
        // The reload makes newly written sounds audible without a restart.
        HfVoiceResourcePack.reloadResources()

        stateRef.set(
            SyncState(
                message = "Голоса NPC готовы · v${manifest.version}",
                manifestVersion = manifest.version,
                fileCount = manifest.files.size,
                bannerUntilMs = System.currentTimeMillis() + 6000,
            )
        )
        log.info("Voice pack synced to v{} ({} files)", manifest.version, manifest.files.size)
    }

    private fun fetchManifest(url: String): HfVoiceManifest? =
        runCatching {
            val req =
                HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build()
            // send blocks the background thread, with a 30 s request timeout on top of the
            // client's 15 s connect timeout.
            val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() !in 200..299) {
                log.warn("Voice manifest HTTP {} for {}", resp.statusCode(), url)
                return@runCatching null
            }
            // Gson returns null for an empty body, which is treated the same as a failed fetch.
            gson.fromJson(resp.body(), HfVoiceManifest::class.java)
        }.getOrNull()

    private fun downloadBytes(url: String): ByteArray? =
        runCatching {
            val req =
                HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(120))
                    .GET()
                    .build()
            val resp = client.send(req, HttpResponse.BodyHandlers.ofByteArray())
            // Non-2xx statuses and any exception caught by runCatching both yield null, which
            // runSync treats as a failed download.
            if (resp.statusCode() !in 200..299) null else resp.body()
        }.getOrNull()

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // %02x turns each signed byte into two unsigned hex digits, for example -1 into "ff",
        // giving 64 characters in total.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
