/*
 * Builds the mod's client options screen as one scrolling list of presets, toggles and sliders,
 * each read from VisualConfig when the list is built. addOptions works out which parent features
 * are on and greys out the widgets under any that are off. Each widget callback writes its
 * setting, then runs the matching world refresh helper. When other widgets depend on the new
 * value, the callback also calls refreshUi. refreshUi saves the scroll offset in pendingScroll and
 * queues a rebuild, and init applies that offset to the new list.
 */
package dev.dorravo.visual.config

import dev.dorravo.visual.BannerCloth
import dev.dorravo.visual.BannerClothMath
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.VisualQuality
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.CycleButton
import net.minecraft.client.gui.components.StringWidget
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.layouts.LinearLayout
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.options.OptionsSubScreen
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent

/**
 * Options screen for every client visual toggle. Single scrollable list; options whose parent
 * (quality, wind, hanging sway, banner cloth) is off are greyed out, and the quality preset and
 * every toggle apply immediately (config setter plus the matching remesh/rescan).
 */
class VisualConfigScreen(parent: Screen) :
    OptionsSubScreen(parent, Minecraft.getInstance().options, TITLE) {

    // Rebuilding the widget list resets its scroll, so the offset is kept across the rebuild,
    // and the mouse wheel goes to the list whenever the cursor is over it.
    private var pendingScroll = 0.0

    /**
     * Clears the layout before super.init so a rebuild from refreshUi adds the header, options and
     * footer again instead of stacking them onto the previous set.
     */
    override fun init() {
        layout.removeChildren()
        super.init()
        // Restores the offset saved by refreshUi, then zeroes it so a later init without a
        // preceding refreshUi starts the list at the top.
        list?.setScrollAmount(pendingScroll)
        pendingScroll = 0.0
    }

    /**
     * Wheel events over the list go straight to it, so scrolling works even when another widget
     * has focus. Events anywhere else fall back to the screen's default handling.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        val list = list
        if (list != null && list.isMouseOver(mouseX, mouseY)) {
            return list.mouseScrolled(mouseX, mouseY, horizontal, vertical)
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical)
    }

    /**
     * Raises the header to 44 so the title and a second line stacked under it fit.
     */
    override fun addTitle() {
        // Taller header so the title and the version line both fit.
        layout.setHeaderHeight(44)
        val header = LinearLayout.vertical()
        header.spacing(2).defaultCellSetting().alignHorizontallyCenter()
        header.addChild(StringWidget(title, font))
        // The version comes from the mod's loader metadata. If the container is absent it becomes
        // an empty string and no version line is added.
        val version = FabricLoader.getInstance().getModContainer("dorravo-visual")
            .map { container -> container.metadata.version.toString() }
            .orElse("")
        if (version.isNotEmpty()) {
            header.addChild(StringWidget(Component.literal(version).withStyle(ChatFormatting.DARK_GRAY), font))
        }
        layout.addToHeader(header)
    }

    /**
     * The flags form a chain. quality OFF makes effectsOn false, which forces windOn, swingOn,
     * vinesOn and clothOn false and greys out every dependent widget. vinesOn also needs swingOn.
     * The LOD sliders stay active when either hanging sway or banner cloth is on.
     */
    override fun addOptions() {
        val list = list ?: return
        val quality = VisualConfig.matchingQuality()
        val effectsOn = quality != VisualQuality.OFF
        val windOn = effectsOn && VisualConfig.windEnabled()
        val swingOn = effectsOn && VisualConfig.hangingSway()
        val vinesOn = swingOn && VisualConfig.hangingVines()
        val clothOn = effectsOn && VisualConfig.bannerCloth()
        val loadOn = swingOn || clothOn

        list.addHeader(when (quality) {
            VisualQuality.CUSTOM -> label("section.quality_custom")
            VisualQuality.OFF -> label("section.quality_off")
            else -> label("section.quality")
        })
        // CUSTOM is offered only while the current settings match no named preset, so the button
        // can display it. The callback ignores a CUSTOM selection, so cycling back to it changes
        // nothing.
        val qualities = if (quality == VisualQuality.CUSTOM) listOf(VisualQuality.CUSTOM) + VisualQuality.named else VisualQuality.named
        list.addBig(CycleButton.builder<VisualQuality>(
            { q -> label("quality.${q.id}") }, quality
        )
            .withValues(qualities)
            .withTooltip { Tooltip.create(label("quality.tooltip")) }
            .create(label("quality")) { _, new -> if (new != VisualQuality.CUSTOM) { VisualConfig.applyQuality(new); refreshWorld(); refreshUi() } })

        list.addHeader(label("section.wind"))
        // Turning wind on or off reloads grass chunks and rebuilds the UI, because wind trails,
        // intensity, grass wind, particle wind and banner wind all depend on windOn.
        list.addSmall(
            onOff("wind", VisualConfig.windEnabled(), effectsOn) { VisualConfig.setWindEnabled(it); GrassMesh.reloadChunks(); refreshUi() },
            onOff("wind_trails", VisualConfig.windTrails(), windOn) { VisualConfig.setWindTrails(it) }
        )
        // Full-row widgets use width 310, and widgets paired by addSmall use 150 each.
        list.addBig(VisualPercentSlider(0, 0, 310, 20, label("wind_intensity"),
            VisualConfig.windIntensity(), label("wind_intensity.tooltip")) { VisualConfig.setWindIntensity(it) }
            .apply { active = windOn })
        list.addBig(onOff("wind_debug", VisualConfig.windDebug(), effectsOn) { VisualConfig.setWindDebug(it) })

        list.addHeader(label("section.hanging"))
        // Sway changes resync the hanging meshes only when a level is loaded. refreshUi runs
        // because every other hanging widget depends on swingOn.
        list.addSmall(
            onOff("hanging_sway", VisualConfig.hangingSway(), effectsOn) {
                VisualConfig.setHangingSway(it)
                Minecraft.getInstance().level?.let(HangingLanternIndex::resyncMesh)
                refreshUi()
            },
            onOff("hanging_lanterns", VisualConfig.hangingLanterns(), swingOn) {
                VisualConfig.setHangingLanterns(it); reloadHanging()
            }
        )
        list.addSmall(
            onOff("hanging_chains", VisualConfig.hangingChains(), swingOn) {
                VisualConfig.setHangingChains(it); reloadHanging()
            },
            onOff("hanging_signs", VisualConfig.hangingSigns(), swingOn) {
                VisualConfig.setHangingSigns(it); reloadHanging()
            }
        )
        // The vines toggle also rebuilds the UI, because the vine grid slider depends on vinesOn.
        list.addSmall(
            onOff("hanging_vines", VisualConfig.hangingVines(), swingOn) {
                VisualConfig.setHangingVines(it); reloadHanging(); refreshUi()
            },
            onOff("hanging_blocks", VisualConfig.hangingBlocks(), swingOn) {
                VisualConfig.setHangingBlocks(it); reloadHanging()
            }
        )
        // Only the dynamic-light toggle recaptures the sway lights. The other hanging toggles
        // rebuild the lantern index through reloadHanging.
        list.addSmall(
            onOff("dynamic_light", VisualConfig.dynamicLight(), swingOn) {
                VisualConfig.setDynamicLight(it)
                // Recapture the sway lights and remesh nearby once with the new setting.
                Minecraft.getInstance().level?.let { lvl ->
                    SwayLights.capture(lvl, 1f)
                    SwayLights.tickRemesh(lvl)
                }
            },
            onOff("player_bump", VisualConfig.playerBump(), swingOn) { VisualConfig.setPlayerBump(it) }
        )
        list.addSmall(
            onOff("solid_collision", VisualConfig.solidCollision(), swingOn) { VisualConfig.setSolidCollision(it) },
            onOff("pass_through", VisualConfig.passThroughHanging(), swingOn) { VisualConfig.setPassThroughHanging(it) }
        )
        list.addSmall(
            onOff("hanging_grab", VisualConfig.hangingGrab(), swingOn) { VisualConfig.setHangingGrab(it) },
            onOff("arrow_sway", VisualConfig.arrowSway(), swingOn) { VisualConfig.setArrowSway(it) }
        )
        // The value is shown as a square grid, for example 3 becomes "3×3". It can range from 1 to
        // 4.
        list.addBig(VisualIntSlider(0, 0, 310, 20, label("vine_grid"),
            VisualConfig.vineGrid(), 1, 4, label("vine_grid.tooltip"),
            { n -> "${n}×${n}" }) { VisualConfig.setVineGrid(it) }.apply { active = vinesOn })

        list.addHeader(label("section.lod"))
        // Each tier's minimum is computed from the stored values when the list is built. If near
        // is 12, mid starts at max(20, 16) = 20. If near is 5, mid starts at 16. Far uses max(mid
        // + 8, 24) in the same way.
        list.addSmall(
            VisualIntSlider(0, 0, 150, 20, label("lod_near"), VisualConfig.lodNear(),
                8, 48, label("lod_near.tooltip"), { blocksLabel(it) }) { VisualConfig.setLodNear(it); refreshLod() }.apply { active = loadOn },
            VisualIntSlider(0, 0, 150, 20, label("lod_mid"), VisualConfig.lodMid(),
                (VisualConfig.lodNear() + 8).coerceAtLeast(16), 80, label("lod_mid.tooltip"), { blocksLabel(it) }) { VisualConfig.setLodMid(it); refreshLod() }.apply { active = loadOn }
        )
        list.addBig(VisualIntSlider(0, 0, 310, 20, label("lod_far"), VisualConfig.lodFar(),
            (VisualConfig.lodMid() + 8).coerceAtLeast(24), 128, label("lod_far.tooltip"), { blocksLabel(it) }) { VisualConfig.setLodFar(it); refreshLod() }.apply { active = loadOn })
        // The shadow limit's upper bound is the smaller of the draw limit and 16. A draw limit of
        // 24 gives 16, and a draw limit of 10 gives 10.
        list.addSmall(
            VisualIntSlider(0, 0, 150, 20, label("draw_max"), VisualConfig.drawMax(), 4, 32,
                label("draw_max.tooltip"), { it.toString() }) { VisualConfig.setDrawMax(it); refreshLod() }.apply { active = swingOn },
            VisualIntSlider(0, 0, 150, 20, label("shadow_max"), VisualConfig.shadowMax(), 2,
                VisualConfig.drawMax().coerceAtMost(16), label("shadow_max.tooltip"), { it.toString() }) { VisualConfig.setShadowMax(it); refreshLod() }.apply { active = swingOn }
        )

        list.addHeader(label("section.banners"))
        // Banner cloth rescans nearby banners and rebuilds the UI, because both banner sliders
        // depend on clothOn.
        list.addBig(onOff("banner_cloth", VisualConfig.bannerCloth(), effectsOn) {
            VisualConfig.setBannerCloth(it); reloadBanners(); refreshUi()
        })
        // Banner wind needs both cloth and wind, while the grid needs only cloth. The grid text
        // comes from BannerClothMath.gridLabel.
        list.addSmall(
            VisualPercentSlider(0, 0, 150, 20, label("banner_wind"), VisualConfig.bannerWind(),
                label("banner_wind.tooltip")) { VisualConfig.setBannerWind(it) }.apply { active = clothOn && windOn },
            VisualIntSlider(0, 0, 150, 20, label("banner_grid"), VisualConfig.bannerGrid(), 1, 4,
                label("banner_grid.tooltip"), { BannerClothMath.gridLabel(it) }) { VisualConfig.setBannerGrid(it) }.apply { active = clothOn }
        )

        list.addHeader(label("section.foliage"))
        // Both grass toggles reload grass chunks so the change shows at once.
        list.addSmall(
            onOff("grass_physics", VisualConfig.grassPhysics(), effectsOn) { VisualConfig.setGrassPhysics(it); GrassMesh.reloadChunks() },
            onOff("grass_wind", VisualConfig.grassWind(), windOn) { VisualConfig.setGrassWind(it); GrassMesh.reloadChunks() }
        )

        list.addHeader(label("section.particles"))
        list.addSmall(
            onOff("particle_wind", VisualConfig.particleWind(), windOn) { VisualConfig.setParticleWind(it) },
            onOff("particle_entities", VisualConfig.particleEntities(), effectsOn) { VisualConfig.setParticleEntities(it) }
        )
        list.addSmall(
            onOff("ambient_scatter", VisualConfig.ambientScatter(), effectsOn) { VisualConfig.setAmbientScatter(it) },
            onOff("firefly_flee", VisualConfig.fireflyFlee(), effectsOn) { VisualConfig.setFireflyFlee(it) }
        )
        list.addBig(onOff("breath_steam", VisualConfig.breathSteam(), effectsOn) { VisualConfig.setBreathSteam(it) })

        list.addHeader(label("section.atmosphere"))
        list.addBig(onOff("heat_haze", VisualConfig.heatHaze(), effectsOn) { VisualConfig.setHeatHaze(it) })
    }

    /**
     * Defaults run a full refreshWorld, because a reset can change any setting, then rebuild the
     * UI so every widget shows its reset value.
     */
    override fun addFooter() {
        layout.addToFooter(LinearLayout.horizontal().apply {
            spacing(8)
            addChild(Button.builder(label("defaults")) {
                VisualConfig.resetToDefaults(); refreshWorld(); refreshUi()
            }.width(150).tooltip(Tooltip.create(label("defaults.tooltip"))).build())
            addChild(Button.builder(CommonComponents.GUI_DONE) { onClose() }.width(150).build())
        })
    }

    /** Rebuild so toggled dependents grey out immediately, keeping the current scroll offset. */
    private fun refreshUi() {
        // Reads the offset now, before the rebuild resets it, so init can restore it.
        pendingScroll = list?.scrollAmount() ?: 0.0
        val mc = minecraft
        // The rebuild is queued rather than run inside the widget's own callback. The screen check
        // skips it if this screen was closed or replaced before the task ran.
        mc.execute {
            if (mc.gui.screen() == this) rebuildWidgets()
        }
    }

    /**
     * Tooltips use the key plus ".tooltip". When active is false the button is shown greyed out
     * and ignores clicks.
     */
    private fun onOff(key: String, value: Boolean, active: Boolean = true, onChange: (Boolean) -> Unit): CycleButton<Boolean> =
        CycleButton.onOffBuilder(value)
            .withTooltip { Tooltip.create(label("${key}.tooltip")) }
            .create(label(key)) { _, new -> onChange(new) }
            .apply { this.active = active }

    /**
     * Returns without doing anything when no level or player is loaded. Otherwise it rebuilds the
     * hanging index from the player's current block position, passing 8.
     */
    private fun reloadHanging() {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val player = mc.player ?: return
        HangingLanternIndex.rebuild(level, player.blockPosition(), 8)
    }

    /**
     * Same guard as reloadHanging, but it rescans banner cloth around the player's block position
     * instead.
     */
    private fun reloadBanners() {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val player = mc.player ?: return
        BannerCloth.rescanAround(level, player.blockPosition(), 8)
    }

    /**
     * After an LOD or mesh-limit slider changes, resyncs the hanging meshes, recaptures the
     * sway lights and remeshes with the new values.
     */
    private fun refreshLod() {
        // Does nothing outside a world. The order is mesh resync, then light capture, then remesh,
        // the same order refreshWorld uses.
        val level = Minecraft.getInstance().level ?: return
        HangingLanternIndex.resyncMesh(level)
        SwayLights.capture(level, 1f)
        SwayLights.tickRemesh(level)
    }

    /**
     * The number is passed as the translation argument and resolved to a plain string for the
     * slider text.
     */
    private fun blocksLabel(n: Int): String =
        Component.translatable("dorravo-visual.config.value.blocks", n).string

    /**
     * Runs every world refresh at once, for preset changes and defaults. The mesh and light steps
     * need a level, the index and banner rescans also need a player, and grass chunks are reloaded
     * in every case.
     */
    private fun refreshWorld() {
        val mc = Minecraft.getInstance()
        val level = mc.level
        if (level != null) {
            HangingLanternIndex.resyncMesh(level)
            SwayLights.capture(level, 1f)
            SwayLights.tickRemesh(level)
            mc.player?.let {
                HangingLanternIndex.rebuild(level, it.blockPosition(), 8)
                BannerCloth.rescanAround(level, it.blockPosition(), 8)
            }
        }
        GrassMesh.reloadChunks()
    }

    companion object {
        private val TITLE: MutableComponent = Component.translatable("dorravo-visual.config.title")

        /**
         * Every config translation key is prefixed with "dorravo-visual.config.", so the tooltip
         * key for "wind" resolves to "dorravo-visual.config.wind.tooltip".
         */
        private fun label(key: String): Component =
            Component.translatable("dorravo-visual.config.$key")
    }
}
