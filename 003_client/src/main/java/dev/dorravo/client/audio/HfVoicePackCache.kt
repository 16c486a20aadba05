/*
 * Maintains a resource pack folder under the game directory that holds downloaded NPC voice .ogg
 * files, an index.json, a generated sounds.json and a pack.mcmeta. loadIndex first copies the
 * legacy cache across if needed, then reads index.json once and memoizes it in two volatile
 * fields; saveIndex writes the file and replaces that memo. slugFromSoundId is shared by oggPath
 * callers, writeSoundsJson and isReady, so an id that fails the slug check gets no sounds.json
 * entry and is reported as not ready.
 */
package dev.dorravo.client.audio

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.fabricmc.loader.api.FabricLoader

object HfVoicePackCache {
    private val gson = Gson()
    private val gameDir: Path = FabricLoader.getInstance().gameDir

    /** Служебная resource pack: `.minecraft/resourcepacks/DorraVoNpcVoices/`. */
    const val PACK_FOLDER_NAME = "DorraVoNpcVoices"

    val root: Path = gameDir.resolve("resourcepacks").resolve(PACK_FOLDER_NAME)

    /** Старый локальный кэш (читаем один раз при переезде). */
    private val legacyRoot: Path = gameDir.resolve("dorravo/voice")

    private val indexPath: Path = root.resolve("index.json")
    private val assetsRoot: Path = root.resolve("assets").resolve("dorravo")
    val soundsDir: Path = assetsRoot.resolve("sounds").resolve("npc")
    val soundsJsonPath: Path = assetsRoot.resolve("sounds.json")

    @Volatile
    private var cachedIndex: HfVoiceLocalIndex? = null

    @Volatile
    private var indexLoaded = false

    /** Если в пакете ещё нет `assets`: `dorravo/voice` → `resourcepacks/DorraVoNpcVoices/`. */
    fun migrateLegacyCacheIfNeeded() {
        val packAssets = root.resolve("assets")
        // The copy only runs while the pack lacks an assets folder and the legacy folder exists,
        // so once a migration creates assets the legacy folder is not read again.
        if (Files.exists(packAssets) || !Files.exists(legacyRoot) || !Files.isDirectory(legacyRoot)) return
        // Any IO failure is swallowed and loading continues with whatever was copied.
        runCatching {
            Files.createDirectories(root)
            Files.walk(legacyRoot).use { stream ->
                stream.forEach { src -> copyLegacyEntry(src) }
            }
        }
    }

    private fun copyLegacyEntry(src: Path) {
        val rel = legacyRoot.relativize(src)
        // The walk's first entry is legacyRoot itself, whose empty relative path resolves to root;
        // the string form lets the relative path be reused under root.
        val dest = root.resolve(rel.toString())
        if (Files.isDirectory(src)) {
            Files.createDirectories(dest)
        } else {
            dest.parent?.let { Files.createDirectories(it) }
            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    fun loadIndex(): HfVoiceLocalIndex {
        // After the first load the memo is returned even if index.json changes on disk; a null
        // memo falls back to an empty index.
        if (indexLoaded) return cachedIndex ?: HfVoiceLocalIndex()
        migrateLegacyCacheIfNeeded()
        // A missing, unreadable or malformed index.json, or one holding JSON null, all yield an
        // empty index.
        val idx = if (!Files.exists(indexPath)) HfVoiceLocalIndex()
        else runCatching {
            gson.fromJson(indexPath.readText(), HfVoiceLocalIndex::class.java) ?: HfVoiceLocalIndex()
        }.getOrDefault(HfVoiceLocalIndex())
        cachedIndex = idx
        indexLoaded = true
        return idx
    }

    fun saveIndex(index: HfVoiceLocalIndex) {
        Files.createDirectories(root)
        indexPath.writeText(gson.toJson(index))
        cachedIndex = index
        indexLoaded = true
    }

    fun oggPath(slug: String): Path = soundsDir.resolve("$slug.ogg")

    fun slugFromSoundId(soundId: String): String? {
        val prefix = "dorravo:npc."
        if (!soundId.startsWith(prefix)) return null
        val slug = soundId.removePrefix(prefix)
        // "dorravo:npc.guard_1" gives "guard_1"; uppercase letters, dots or slashes give
        // null.
        return slug.takeIf { it.matches(Regex("[a-z0-9_]+")) }
    }

    fun writeSoundsJson(files: List<HfVoiceManifestFile>) {
        Files.createDirectories(assetsRoot)
        Files.createDirectories(soundsDir)
        // An empty list still writes a valid empty JSON object, so the pack stays loadable.
        if (files.isEmpty()) {
            soundsJsonPath.writeText("{}\n")
            return
        }
        // Ids that fail the slug check are dropped; dorravo:npc.guard_1 becomes key "npc.guard_1"
        // pointing at dorravo:npc/guard_1, the file oggPath("guard_1") writes. If every id is
        // dropped, the result is still a valid empty object.
        val entries = files.mapNotNull { file ->
            val slug = slugFromSoundId(file.id) ?: return@mapNotNull null
            val key = "npc.$slug"
            """  "$key": { "sounds": [ "dorravo:npc/$slug" ] }"""
        }.joinToString(",\n")
        soundsJsonPath.writeText(
            """
            |{
            |$entries
            |}
            """.trimMargin()
        )
    }

    fun packMcmetaPath(): Path = root.resolve("pack.mcmeta")

    /**
     * pack.mcmeta is rewritten with the same fixed format range on each call.
     */
    fun ensurePackMcmeta() {
        Files.createDirectories(root)
        packMcmetaPath().writeText(
            """
            {
              "pack": {
                "min_format": [84, 0],
                "max_format": [88, 0],
                "description": "Horizon Frontier NPC Voices (auto)"
              }
            }
            """.trimIndent() + "\n"
        )
    }

    fun isReady(soundId: String): Boolean {
        val slug = slugFromSoundId(soundId) ?: return false
        val path = oggPath(slug)
        // A zero-byte file counts as not ready.
        return Files.isRegularFile(path) && Files.size(path) > 0
    }
}
