/*
 * Keeps the mod's visual settings in one VisualConfigData snapshot. Getters read it with defaults
 * and clamping. Setters never edit it: they save a changed copy as pretty-printed JSON and then
 * call the GrassMesh and ParticleWind refresh hooks. On load the file is parsed and reset to the
 * Low profile if it is missing or if VisualQuality reports it as a never-picked profile; otherwise
 * three legacy migrations run in a fixed order, each seeing the result of the one before. Quality
 * profiles are applied wholesale, and the current settings are matched back to a profile by
 * snapshotting the getters.
 */
package dev.dorravo.visual.config

import com.google.gson.GsonBuilder
import dev.dorravo.visual.ExplosionMath
import dev.dorravo.visual.FireMath
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.ParticleWind
import dev.dorravo.visual.SwayLod
import dev.dorravo.visual.SwayLodMath
import dev.dorravo.visual.VisualQuality
import dev.dorravo.visual.VisualQualityPreset
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.fabricmc.loader.api.FabricLoader

/**
 * Visual toggles and limits, persisted as JSON in the config dir.
 */
object VisualConfig {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Fixed file name inside Fabric's config directory.
     */
    private val file: Path = FabricLoader.getInstance().configDir.resolve("dorravo-visual.json")

    /**
     * The volatile reference lets other threads see the latest snapshot that save() swaps in.
     */
    @Volatile
    private var data: VisualConfigData = VisualConfigData()

    /**
     * With no file, the Low profile is applied, which also creates the file through save().
     */
    fun load() {
        if (!Files.exists(file)) {
            applyQuality(VisualQuality.LOW)
            return
        }
        // A read or parse error yields default data, and the elvis also turns a null result from
        // Gson into defaults; either way the result still faces the never-picked check below.
        val loaded = runCatching { gson.fromJson(file.readText(), VisualConfigData::class.java) }.getOrDefault(VisualConfigData())
            ?: VisualConfigData()
        // The check uses the raw, possibly null, LOD near, grass physics and dynamic light values;
        // when VisualQuality flags that combination, the whole config is replaced by Low and no
        // migration runs.
        if (VisualQuality.neverPickedProfile(loaded.lodNear, loaded.grassPhysics, loaded.dynamicLight)) {
            applyQuality(VisualQuality.LOW)
            return
        }
        data = loaded
        // Saved before the migrations, so each migration builds on the loaded values and the
        // refresh hooks fire even when no migration applies.
        save()
        migrateLegacyLowCrush()
        migrateLegacyUltraDraw()
        migrateLegacyMedium()
    }

    /**
     * Needs stored grass physics true and all core toggles on. It rebuilds the preset with grass
     * physics forced off, and if that matches Low it writes only the grass physics flag as false,
     * leaving every other field as loaded.
     */
    private fun migrateLegacyLowCrush() {
        if (data.grassPhysics != true) return
        if (!profileCoresOn()) return
        val asNewLow = VisualQualityPreset(
            lodNear(), lodMid(), lodFar(), vineGrid(), bannerGrid(), drawMax(), shadowMax(),
            windIntensity(), bannerWind(), dynamicLight(), windTrails(), particleWind(),
            particleEntities(), grassWind(), false, solidCollision(),
        )
        if (VisualQuality.match(asNewLow) == VisualQuality.LOW) {
            save(data.copy(grassPhysics = false))
        }
    }

    /** Older Ultra used drawMax 32; move it to the current Ultra draw distance when the rest still matches Ultra. */
    private fun migrateLegacyUltraDraw() {
        // Only an exact 32 triggers this, so any other draw distance is left alone.
        if (data.drawMax != 32) return
        if (!profileCoresOn()) return
        val asNewUltra = VisualQualityPreset(
            lodNear(), lodMid(), lodFar(), vineGrid(), bannerGrid(), 18,
            shadowMax().coerceAtMost(18.coerceAtMost(16)),
            windIntensity(), bannerWind(), dynamicLight(), windTrails(), particleWind(),
            particleEntities(), grassWind(), grassPhysics(), solidCollision(),
        )
        if (VisualQuality.match(asNewUltra) == VisualQuality.ULTRA) {
            save(data.copy(drawMax = 18))
        }
    }

    /**
     * Runs last, after any earlier migration has saved, so snapshotPreset() sees those changes; a
     * legacy Medium match replaces the settings with the current Medium profile.
     */
    private fun migrateLegacyMedium() {
        if (!profileCoresOn()) return
        if (!VisualQuality.isLegacyMedium(snapshotPreset())) return
        applyQuality(VisualQuality.MEDIUM)
    }

    private fun snapshotPreset(): VisualQualityPreset = VisualQualityPreset(
        lodNear(), lodMid(), lodFar(), vineGrid(), bannerGrid(), drawMax(), shadowMax(),
        windIntensity(), bannerWind(), dynamicLight(), windTrails(), particleWind(),
        particleEntities(), grassWind(), grassPhysics(), solidCollision(),
        ambientScatter(), fireflyFlee(), breathSteam(), heatHaze(), localFog(),
        windEnabled(), hangingSway(), bannerCloth(), playerBump(), hangingGrab(),
        arrowSway(), passThroughHanging(), hangingLanterns(), hangingChains(), hangingSigns(), hangingVines(),
        hangingBlocks(),
    )

    /**
     * The in-memory snapshot is swapped before writing. If mkdirs or writeText throws, the new
     * values stay in effect for this session, but the file and the refresh hooks are not updated.
     * The default argument rewrites the current data unchanged.
     */
    fun save(newData: VisualConfigData = data) {
        data = newData
        file.parent.toFile().mkdirs()
        file.writeText(gson.toJson(data))
        GrassMesh.refreshFoliageHot()
        ParticleWind.refreshHot()
    }

    fun uiAnimations(): Boolean = data.uiAnimations ?: true
    fun uiGlow(): Boolean = data.uiGlow ?: true

    /** Effects run unless the settings match the Off profile. */
    fun effectsActive(): Boolean = matchingQuality() != VisualQuality.OFF
    fun hangingSway(): Boolean = data.hangingSway
    fun hangingLanterns(): Boolean = data.hangingLanterns ?: true
    fun hangingChains(): Boolean = data.hangingChains ?: true
    fun hangingSigns(): Boolean = data.hangingSigns ?: true
    fun hangingVines(): Boolean = data.hangingVines ?: true
    fun dynamicLight(): Boolean = data.dynamicLight ?: true

    /** Dynamic light only runs while hanging sway is on. */
    fun dynamicLightActive(): Boolean = hangingSway() && dynamicLight()
    fun windEnabled(): Boolean = data.windEnabled
    fun windTrails(): Boolean = data.windTrails
    fun windDebug(): Boolean = data.windDebug
    fun playerBump(): Boolean = data.playerBump
    fun solidCollision(): Boolean = data.solidCollision ?: true
    fun hangingBlocks(): Boolean = data.hangingBlocks ?: false
    fun passThroughHanging(): Boolean = data.passThroughHanging ?: true
    fun hangingGrab(): Boolean = data.hangingGrab ?: true
    fun arrowSway(): Boolean = data.arrowSway ?: true
    fun bannerCloth(): Boolean = data.bannerCloth ?: true
    /**
     * A missing value defaults to 100 and stored values are clamped, so hand-edited JSON cannot
     * push bannerWindF outside 0..1.
     */
    fun bannerWind(): Int = (data.bannerWind ?: 100).coerceIn(0, 100)
    fun bannerWindF(): Float = bannerWind() / 100f
    /**
     * An explicit grid value wins. Otherwise the 0..100 quality value maps to four steps: the
     * default 50 falls under 63 and gives 2, while 88 or more gives 4.
     */
    fun bannerGrid(): Int {
        data.bannerGrid?.let { return it.coerceIn(1, 4) }
        val q = (data.bannerQuality ?: 50).coerceIn(0, 100)
        return when {
            q < 38 -> 1
            q < 63 -> 2
            q < 88 -> 3
            else -> 4
        }
    }
    /**
     * Same fallback as bannerGrid but with thresholds 25, 62 and 87: the default 50 gives 2, and
     * 25 already gives 2 rather than 1.
     */
    fun vineGrid(): Int {
        data.vineGrid?.let { return it.coerceIn(1, 4) }
        val q = (data.vineQuality ?: 50).coerceIn(0, 100)
        return when {
            q < 25 -> 1
            q < 62 -> 2
            q < 87 -> 3
            else -> 4
        }
    }
    fun grassPhysics(): Boolean = data.grassPhysics ?: true
    fun grassWind(): Boolean = data.grassWind ?: true
    fun particleWind(): Boolean = data.particleWind ?: true
    /**
     * Particle wind only counts as active while global wind is also on.
     */
    fun particleWindActive(): Boolean = windEnabled() && particleWind()
    fun particleEntities(): Boolean = data.particleEntities ?: true
    /**
     * With no stored value, these three follow particle wind and grass physics together, so
     * turning either off also disables them unless they were set explicitly.
     */
    fun ambientScatter(): Boolean = data.ambientScatter ?: (particleWind() && grassPhysics())
    fun fireflyFlee(): Boolean = data.fireflyFlee ?: (particleWind() && grassPhysics())
    fun breathSteam(): Boolean = data.breathSteam ?: (particleWind() && grassPhysics())
    /**
     * Unset heat haze follows the particle entities toggle.
     */
    fun heatHaze(): Boolean = data.heatHaze ?: particleEntities()
    fun localFog(): Boolean = false
    fun volumetricFire(): Boolean = data.volumetricFire ?: true
    /**
     * 0 follows the view distance; 1 is below the 2-chunk minimum and also means follow.
     */
    fun fireDistance(): Int = (data.fireDistance ?: FireMath.FIRE_DISTANCE_FOLLOW).let {
        // Anything above FIRE_DISTANCE_MAX is capped; this getter is what turns stored values
        // below the minimum into follow.
        if (it < FireMath.FIRE_DISTANCE_MIN) FireMath.FIRE_DISTANCE_FOLLOW else it.coerceAtMost(FireMath.FIRE_DISTANCE_MAX)
    }
    /** Fire scan radius in chunks for the given view distance in chunks. */
    fun fireScanChunks(viewChunks: Int): Int = FireMath.scanChunks(fireDistance(), viewChunks)
    fun cinematicExplosions(): Boolean = data.cinematicExplosions ?: true
    fun explosionQuality(): Int = (data.explosionQuality ?: 2).coerceIn(ExplosionMath.QUALITY_MIN, ExplosionMath.QUALITY_MAX)
    fun windIntensity(): Int = data.windIntensity.coerceIn(0, 100)
    fun windIntensityF(): Float = windIntensity() / 100f

    /**
     * Each LOD bound is clamped against the one before it, keeping at least 8 between steps. With
     * the defaults, near 16 gives mid a floor of 24, and mid 40 gives far a floor of 48. Near 48
     * would lift a stored mid of 40 to 56 and far to at least 64.
     */
    fun lodNear(): Int = (data.lodNear ?: 16).coerceIn(8, 48)
    fun lodMid(): Int = (data.lodMid ?: 40).coerceIn((lodNear() + 8).coerceAtLeast(16), 80)
    fun lodFar(): Int = (data.lodFar ?: 54).coerceIn((lodMid() + 8).coerceAtLeast(24), 128)
    fun drawMax(): Int = (data.drawMax ?: 18).coerceIn(4, 32)
    /**
     * The upper bound is the smaller of draw distance and 16, so with drawMax 4 shadows range from
     * 2 to 4, and with the default 18 they top out at 16.
     */
    fun shadowMax(): Int = (data.shadowMax ?: 8).coerceIn(2, drawMax().coerceAtMost(16))

    /**
     * Built from the getters, so defaults and clamps apply before comparing; null fields match as
     * their default values.
     */
    fun matchingQuality(): VisualQuality = VisualQuality.match(snapshotPreset())

    /** True when every core wind and hanging toggle is on. */
    private fun profileCoresOn(): Boolean =
        windEnabled() && hangingSway() && hangingLanterns() && hangingChains() && hangingSigns() &&
            hangingVines() && playerBump() && hangingGrab() && arrowSway() && bannerCloth() &&
            passThroughHanging()

    /**
     * A quality with no preset returns without changing or saving anything. LOD and draw values
     * get the same clamping chain as the getters, and both quality fields are nulled so the grid
     * values take effect. UI toggles, volumetric fire, fire distance and explosion settings are
     * left out of the copy and keep their current values.
     */
    fun applyQuality(quality: VisualQuality) {
        val q = quality.preset() ?: return
        val near = q.near.coerceIn(8, 48)
        val mid = q.mid.coerceIn((near + 8).coerceAtLeast(16), 80)
        val far = q.far.coerceIn((mid + 8).coerceAtLeast(24), 128)
        val draw = q.drawMax.coerceIn(4, 32)
        // The debug flag survives any profile switch except Off, which forces it off.
        val windDebug = if (quality == VisualQuality.OFF) false else data.windDebug
        var d = data.copy(
            hangingSway = q.hangingSway,
            hangingLanterns = q.hangingLanterns,
            hangingChains = q.hangingChains,
            hangingSigns = q.hangingSigns,
            hangingVines = q.hangingVines,
            dynamicLight = q.dynamicLight,
            windEnabled = q.windEnabled,
            windTrails = q.windTrails,
            windDebug = windDebug,
            playerBump = q.playerBump,
            windIntensity = q.windIntensity.coerceIn(0, 100),
            solidCollision = q.solidCollision,
            hangingBlocks = q.hangingBlocks,
            passThroughHanging = q.passThroughHanging,
            hangingGrab = q.hangingGrab,
            arrowSway = q.arrowSway,
            bannerCloth = q.bannerCloth,
            bannerWind = q.bannerWind.coerceIn(0, 100),
            bannerQuality = null,
            bannerGrid = q.bannerGrid.coerceIn(1, 4),
            vineQuality = null,
            vineGrid = q.vineGrid.coerceIn(1, 4),
            grassPhysics = q.grassPhysics,
            grassWind = q.grassWind,
            particleWind = q.particleWind,
            particleEntities = q.particleEntities,
            ambientScatter = q.ambientScatter,
            fireflyFlee = q.fireflyFlee,
            breathSteam = q.breathSteam,
            heatHaze = q.heatHaze,
            localFog = q.localFog,
            lodNear = near,
            lodMid = mid,
            lodFar = far,
            drawMax = draw,
            shadowMax = q.shadowMax.coerceIn(2, draw.coerceAtMost(16)),
        )
        save(d)
    }

    /**
     * Only near and mid feed classification, passed along with the previous level.
     */
    fun classifyLod(distance: Double, prev: SwayLod): SwayLod =
        SwayLodMath.classify(distance, prev, lodNear(), lodMid())

    /**
     * Far is the only threshold used for tick skipping.
     */
    fun skipLodTick(distance: Double): Boolean = SwayLodMath.skipTick(distance, lodFar())

    /**
     * Each setter saves a copy with one field changed, so every change reaches disk and the
     * refresh hooks immediately.
     */
    fun setUiAnimations(value: Boolean) = save(data.copy(uiAnimations = value))
    fun setUiGlow(value: Boolean) = save(data.copy(uiGlow = value))
    fun setHangingSway(value: Boolean) = save(data.copy(hangingSway = value))
    fun setHangingLanterns(value: Boolean) = save(data.copy(hangingLanterns = value))
    fun setHangingChains(value: Boolean) = save(data.copy(hangingChains = value))
    fun setHangingSigns(value: Boolean) = save(data.copy(hangingSigns = value))
    fun setHangingVines(value: Boolean) = save(data.copy(hangingVines = value))
    fun setDynamicLight(value: Boolean) = save(data.copy(dynamicLight = value))
    fun setWindEnabled(value: Boolean) = save(data.copy(windEnabled = value))
    fun setWindTrails(value: Boolean) = save(data.copy(windTrails = value))
    fun setWindDebug(value: Boolean) = save(data.copy(windDebug = value))
    fun setPlayerBump(value: Boolean) = save(data.copy(playerBump = value))
    fun setSolidCollision(value: Boolean) = save(data.copy(solidCollision = value))
    fun setHangingBlocks(value: Boolean) = save(data.copy(hangingBlocks = value))
    fun setPassThroughHanging(value: Boolean) = save(data.copy(passThroughHanging = value))
    fun setHangingGrab(value: Boolean) = save(data.copy(hangingGrab = value))
    fun setArrowSway(value: Boolean) = save(data.copy(arrowSway = value))
    fun setBannerCloth(value: Boolean) = save(data.copy(bannerCloth = value))
    fun setBannerWind(value: Int) = save(data.copy(bannerWind = value.coerceIn(0, 100)))
    fun setBannerGrid(value: Int) = save(data.copy(bannerGrid = value.coerceIn(1, 4)))
    fun setVineGrid(value: Int) = save(data.copy(vineGrid = value.coerceIn(1, 4)))
    fun setGrassPhysics(value: Boolean) = save(data.copy(grassPhysics = value))
    fun setGrassWind(value: Boolean) = save(data.copy(grassWind = value))
    fun setParticleWind(value: Boolean) = save(data.copy(particleWind = value))
    fun setParticleEntities(value: Boolean) = save(data.copy(particleEntities = value))
    fun setAmbientScatter(value: Boolean) = save(data.copy(ambientScatter = value))
    fun setFireflyFlee(value: Boolean) = save(data.copy(fireflyFlee = value))
    fun setBreathSteam(value: Boolean) = save(data.copy(breathSteam = value))
    fun setHeatHaze(value: Boolean) = save(data.copy(heatHaze = value))
    fun setLocalFog(value: Boolean) = save(data.copy(localFog = value))
    fun setVolumetricFire(value: Boolean) = save(data.copy(volumetricFire = value))
    /**
     * Stores anything from FOLLOW to MAX; a value between FOLLOW and MIN is kept as given and read
     * back as follow by fireDistance().
     */
    fun setFireDistance(value: Int) = save(data.copy(fireDistance = value.coerceIn(FireMath.FIRE_DISTANCE_FOLLOW, FireMath.FIRE_DISTANCE_MAX)))
    fun setCinematicExplosions(value: Boolean) = save(data.copy(cinematicExplosions = value))
    fun setExplosionQuality(value: Int) = save(data.copy(explosionQuality = value.coerceIn(ExplosionMath.QUALITY_MIN, ExplosionMath.QUALITY_MAX)))
    fun setWindIntensity(value: Int) = save(data.copy(windIntensity = value.coerceIn(0, 100)))
    /**
     * Re-clamps the stored mid and far against the new near so the saved chain stays ordered; near
     * 40 lifts a stored mid of 40 to 48 and a stored far of 54 to 56.
     */
    fun setLodNear(value: Int) {
        val n = value.coerceIn(8, 48)
        val m = (data.lodMid ?: 40).coerceIn((n + 8).coerceAtLeast(16), 80)
        val f = (data.lodFar ?: 54).coerceIn((m + 8).coerceAtLeast(24), 128)
        save(data.copy(lodNear = n, lodMid = m, lodFar = f))
    }
    /**
     * Uses the clamped near from the getter, then pulls far up when needed; mid 80 forces far to
     * at least 88.
     */
    fun setLodMid(value: Int) {
        val m = value.coerceIn((lodNear() + 8).coerceAtLeast(16), 80)
        val f = (data.lodFar ?: 54).coerceIn((m + 8).coerceAtLeast(24), 128)
        save(data.copy(lodMid = m, lodFar = f))
    }
    /**
     * Only far changes; its floor comes from the current clamped mid.
     */
    fun setLodFar(value: Int) = save(data.copy(lodFar = value.coerceIn((lodMid() + 8).coerceAtLeast(24), 128)))
    /**
     * Lowering draw distance also shrinks the stored shadow distance: drawMax 4 with shadowMax 8
     * saves shadowMax 4.
     */
    fun setDrawMax(value: Int) {
        val d = value.coerceIn(4, 32)
        val sh = (data.shadowMax ?: 8).coerceIn(2, d.coerceAtMost(16))
        save(data.copy(drawMax = d, shadowMax = sh))
    }
    fun setShadowMax(value: Int) = save(data.copy(shadowMax = value.coerceIn(2, drawMax().coerceAtMost(16))))

    /**
     * Defaults mean the Low profile, the same one load() applies on a first run; fields outside
     * the profile keep their values.
     */
    fun resetToDefaults() {
        applyQuality(VisualQuality.LOW)
    }
}
