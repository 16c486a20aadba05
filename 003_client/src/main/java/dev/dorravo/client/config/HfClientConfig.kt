/*
 * Keeps the client's settings in a JSON file in the Fabric config directory, with one immutable
 * HfClientConfigData snapshot held in memory. load() reads the file, merges it with defaults and
 * writes the normalised result back. Each getter reads the current snapshot, often clamping or
 * substituting a fallback. Each setter builds a modified copy and passes it to save(), which
 * replaces the snapshot and rewrites the whole file. The mod secret is resolved from the JSON,
 * then an environment variable, then a properties resource bundled on the classpath.
 */
package dev.dorravo.client.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.dorravo.client.xaero.ClaimOpacityPreset
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.fabricmc.loader.api.FabricLoader

object HfClientConfig {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val file: Path = FabricLoader.getInstance().configDir.resolve("dorravo-client.json")

    @Volatile
    private var data: HfClientConfigData = HfClientConfigData()

    fun load() {
        // A missing file is created with defaults, and a failure to write it here is not caught.
        // An existing file is merged and rewritten, so values such as out-of-range opacities are
        // corrected on disk. Any parse or write failure keeps in-memory defaults and leaves the
        // broken file untouched.
        data = if (!Files.exists(file)) {
            HfClientConfigData().also { save(it) }
        } else {
            runCatching { readMergingDefaults(file.readText()).also { save(it) } }
                .getOrElse { HfClientConfigData() }
        }
    }

    private fun readMergingDefaults(raw: String): HfClientConfigData {
        val defaults = HfClientConfigData()
        // Gson returns null for an empty document, which yields plain defaults. A root that is not
        // a JSON object makes asJsonObject throw, and load() catches that.
        val parsed = gson.fromJson(raw, HfClientConfigData::class.java) ?: return defaults
        val root = JsonParser.parseString(raw).asJsonObject
        // A Gson value is kept only when its key is really present in the raw JSON, otherwise a
        // fresh default is used, so fields absent from an older file cannot keep whatever Gson
        // left in them. Fields not listed here, such as the HUD anchor, margin, position and
        // secret, are taken from the parsed object unchanged.
        return parsed.copy(
            voicePackManifestUrl = if (root.has("voicePackManifestUrl") && parsed.voicePackManifestUrl.isNotBlank()) {
                parsed.voicePackManifestUrl
            } else {
                defaults.voicePackManifestUrl
            },
            showTitleStatus = root.boolOr("showTitleStatus", parsed.showTitleStatus, defaults.showTitleStatus),
            showVoiceSyncHud = root.boolOr("showVoiceSyncHud", parsed.showVoiceSyncHud, defaults.showVoiceSyncHud),
            showDailyHud = root.boolOr("showDailyHud", parsed.showDailyHud, defaults.showDailyHud),
            xaeroMinimapHighlights = root.boolOr(
                "xaeroMinimapHighlights",
                parsed.xaeroMinimapHighlights,
                defaults.xaeroMinimapHighlights,
            ),
            xaeroWorldMapHighlights = root.boolOr(
                "xaeroWorldMapHighlights",
                parsed.xaeroWorldMapHighlights,
                defaults.xaeroWorldMapHighlights,
            ),
            claimFillOpacity = root.intOr("claimFillOpacity", parsed.claimFillOpacity, defaults.claimFillOpacity)
                .coerceIn(0, 255),
            claimBorderOpacity = root.intOr("claimBorderOpacity", parsed.claimBorderOpacity, defaults.claimBorderOpacity)
                .coerceIn(0, 255),
            claimOpacityPreset = root.strOr("claimOpacityPreset", parsed.claimOpacityPreset, defaults.claimOpacityPreset),
            showSpawnBorder = root.boolOr("showSpawnBorder", parsed.showSpawnBorder, defaults.showSpawnBorder),
            spawnBorderColor = root.strOr("spawnBorderColor", parsed.spawnBorderColor, defaults.spawnBorderColor),
            showWorldBorder = root.boolOr("showWorldBorder", parsed.showWorldBorder, defaults.showWorldBorder),
            worldBorderColor = root.strOr("worldBorderColor", parsed.worldBorderColor, defaults.worldBorderColor),
            showSpawnDistricts = root.boolOr(
                "showSpawnDistricts",
                parsed.showSpawnDistricts,
                defaults.showSpawnDistricts,
            ),
            showClaimMine = root.boolOr("showClaimMine", parsed.showClaimMine, defaults.showClaimMine),
            showClaimAlly = root.boolOr("showClaimAlly", parsed.showClaimAlly, defaults.showClaimAlly),
            showClaimEnemy = root.boolOr("showClaimEnemy", parsed.showClaimEnemy, defaults.showClaimEnemy),
            showClaimNeutral = root.boolOr("showClaimNeutral", parsed.showClaimNeutral, defaults.showClaimNeutral),
            claimSearchQuery = root.strAllowEmpty("claimSearchQuery", parsed.claimSearchQuery, defaults.claimSearchQuery),
        )
    }

    /**
     * The value argument was already read by Gson; the key check only decides whether to trust it.
     */
    private fun JsonObject.boolOr(key: String, value: Boolean, fallback: Boolean): Boolean =
        if (has(key)) value else fallback

    private fun JsonObject.intOr(key: String, value: Int, fallback: Int): Int =
        if (has(key)) value else fallback

    /**
     * A present but blank string such as "  " still falls back to the default.
     */
    private fun JsonObject.strOr(key: String, value: String, fallback: String): String =
        if (has(key) && value.isNotBlank()) value else fallback

    /**
     * Unlike strOr, an empty search query is kept as a deliberate value.
     */
    private fun JsonObject.strAllowEmpty(key: String, value: String, fallback: String): String =
        if (has(key)) value else fallback

    fun save(newData: HfClientConfigData = data) {
        // The snapshot is replaced before writing, so if the write throws, memory and disk
        // disagree until the next successful save.
        data = newData
        Files.createDirectories(file.parent)
        file.writeText(gson.toJson(data))
    }

    fun anchor(): DailyHudAnchor = DailyHudAnchor.parse(data.dailyHudAnchor)

    fun setAnchor(anchor: DailyHudAnchor) {
        save(data.copy(dailyHudAnchor = anchor.name))
    }

    /**
     * A negative stored margin reads as 0.
     */
    fun margin(): Int = data.dailyHudMargin.coerceAtLeast(0)

    fun voicePackManifestUrl(): String {
        val trimmed = data.voicePackManifestUrl.trim()
        // A blank or whitespace-only stored URL falls back to the built-in manifest address.
        return trimmed.ifEmpty { "https://voice.example/dorravo-voice/manifest.json" }
    }

    fun setVoicePackManifestUrl(url: String) {
        save(data.copy(voicePackManifestUrl = url.trim()))
    }

    fun showTitleStatus(): Boolean = data.showTitleStatus

    fun setShowTitleStatus(value: Boolean) {
        save(data.copy(showTitleStatus = value))
    }

    fun showVoiceSyncHud(): Boolean = data.showVoiceSyncHud

    fun setShowVoiceSyncHud(value: Boolean) {
        save(data.copy(showVoiceSyncHud = value))
    }

    fun showDailyHud(): Boolean = data.showDailyHud

    fun setShowDailyHud(value: Boolean) {
        save(data.copy(showDailyHud = value))
    }

    fun xaeroMinimapHighlights(): Boolean = data.xaeroMinimapHighlights

    fun setXaeroMinimapHighlights(value: Boolean) {
        save(data.copy(xaeroMinimapHighlights = value))
    }

    fun xaeroWorldMapHighlights(): Boolean = data.xaeroWorldMapHighlights

    fun setXaeroWorldMapHighlights(value: Boolean) {
        save(data.copy(xaeroWorldMapHighlights = value))
    }

    /**
     * Reads clamp again because save() with an arbitrary snapshot, or a hand-edited file loaded
     * before clamping, could hold any Int.
     */
    fun claimFillOpacity(): Int = data.claimFillOpacity.coerceIn(0, 255)

    fun claimBorderOpacity(): Int = data.claimBorderOpacity.coerceIn(0, 255)

    /**
     * The preset name is recomputed from the new fill and the current border through
     * ClaimOpacityPreset.matching, so a manual slider change keeps the stored preset consistent.
     * For example, -5 is stored as fill 0.
     */
    fun setClaimFillOpacity(value: Int) {
        val fill = value.coerceIn(0, 255)
        save(
            data.copy(
                claimFillOpacity = fill,
                claimOpacityPreset = ClaimOpacityPreset.matching(fill, claimBorderOpacity()).name,
            ),
        )
    }

    fun setClaimBorderOpacity(value: Int) {
        val border = value.coerceIn(0, 255)
        save(
            data.copy(
                claimBorderOpacity = border,
                claimOpacityPreset = ClaimOpacityPreset.matching(claimFillOpacity(), border).name,
            ),
        )
    }

    fun claimOpacityPreset(): ClaimOpacityPreset = ClaimOpacityPreset.parse(data.claimOpacityPreset)

    fun setClaimOpacityPreset(preset: ClaimOpacityPreset) {
        // CUSTOM records only the name and keeps the current fill and border values.
        if (preset == ClaimOpacityPreset.CUSTOM) {
            save(data.copy(claimOpacityPreset = preset.name))
            return
        }
        // Any other preset overwrites both opacities with the preset's own fill and border.
        save(
            data.copy(
                claimFillOpacity = preset.fill,
                claimBorderOpacity = preset.border,
                claimOpacityPreset = preset.name,
            ),
        )
    }

    /** Sempre desligado; o valor guardado é ignorado. */
    fun showSpawnBorder(): Boolean = false

    fun setShowSpawnBorder(value: Boolean) {
        save(data.copy(showSpawnBorder = false))
    }

    /**
     * A blank stored colour reads as "aqua". The setter trims input and stores "aqua" for blank
     * input, so the two agree.
     */
    fun spawnBorderColor(): String = data.spawnBorderColor.ifBlank { "aqua" }

    fun setSpawnBorderColor(value: String) {
        save(data.copy(spawnBorderColor = value.trim().ifBlank { "aqua" }))
    }

    fun showWorldBorder(): Boolean = false

    fun setShowWorldBorder(value: Boolean) {
        save(data.copy(showWorldBorder = false))
    }

    /**
     * Same fallback scheme as the spawn border colour, using "red".
     */
    fun worldBorderColor(): String = data.worldBorderColor.ifBlank { "red" }

    fun setWorldBorderColor(value: String) {
        save(data.copy(worldBorderColor = value.trim().ifBlank { "red" }))
    }

    fun showSpawnDistricts(): Boolean = data.showSpawnDistricts

    fun setShowSpawnDistricts(value: Boolean) {
        save(data.copy(showSpawnDistricts = value))
    }

    fun showClaimMine(): Boolean = data.showClaimMine

    fun setShowClaimMine(value: Boolean) {
        save(data.copy(showClaimMine = value))
    }

    fun showClaimAlly(): Boolean = data.showClaimAlly

    fun setShowClaimAlly(value: Boolean) {
        save(data.copy(showClaimAlly = value))
    }

    fun showClaimEnemy(): Boolean = data.showClaimEnemy

    fun setShowClaimEnemy(value: Boolean) {
        save(data.copy(showClaimEnemy = value))
    }

    fun showClaimNeutral(): Boolean = data.showClaimNeutral

    fun setShowClaimNeutral(value: Boolean) {
        save(data.copy(showClaimNeutral = value))
    }

    fun claimSearchQuery(): String = data.claimSearchQuery

    fun setClaimSearchQuery(value: String) {
        save(data.copy(claimSearchQuery = value))
    }

    /**
     * Exposes the resolved file location, which is fixed when the object is first initialised.
     */
    fun configPath(): Path = file

    /**
     * Segredo do mod. Ordem: JSON → env `HF_CLIENT_MOD_SECRET` → recurso embutido no jar.
     */
    fun modSecret(): String {
        // A whitespace-only JSON value counts as absent and moves the lookup on to the
        // environment.
        data.modSecret.trim().takeIf { it.isNotEmpty() }?.let { return it }
        System.getenv("HF_CLIENT_MOD_SECRET")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Can return an empty string when no source supplies a value.
        return embeddedModSecret()
    }

    private fun embeddedModSecret(): String =
        runCatching {
            // A missing resource, a missing "secret" key or any exception while reading gives "".
            // The use block closes the stream after loading.
            HfClientConfig::class.java.classLoader
                .getResourceAsStream("embedded-mod-secret.properties")
                ?.use { stream ->
                    val props = Properties()
                    props.load(stream)
                    props.getProperty("secret")?.trim().orEmpty()
                }
                .orEmpty()
        }.getOrDefault("")

    /** Posição custom do HUD diário. */
    fun customX(): Int = data.dailyHudX

    /**
     * Both coordinates are returned as stored, without clamping on read.
     */
    fun customY(): Int = data.dailyHudY

    /** Atualiza a posição custom e troca o âncora para `CUSTOM`. */
    fun setCustomPosition(x: Int, y: Int) {
        // Negative coordinates are stored as 0, and the anchor switches to CUSTOM even if another
        // anchor was active.
        save(data.copy(
            dailyHudAnchor = "CUSTOM",
            dailyHudX = x.coerceAtLeast(0),
            dailyHudY = y.coerceAtLeast(0),
        ))
    }

    /** Move a posição custom por [dx]/[dy] pixels (saturado a >= 0). */
    fun nudgeCustom(dx: Int, dy: Int) {
        // Clamping discards overshoot: starting from x = 3, a nudge of -10 stores 0, and a later
        // nudge of +10 gives 10, not 13.
        save(data.copy(
            dailyHudAnchor = "CUSTOM",
            dailyHudX = (data.dailyHudX + dx).coerceAtLeast(0),
            dailyHudY = (data.dailyHudY + dy).coerceAtLeast(0),
        ))
    }
}
