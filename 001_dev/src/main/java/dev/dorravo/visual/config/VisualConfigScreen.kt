/*
 * Builds and runs the editor for the visual settings: a search box, a section switcher, a
 * scrolling list of option rows, and Defaults and Done buttons. init rebuilds every widget from
 * the current VisualConfig values, and addOptions registers each option row through Rows, which
 * wraps it in an Entry. layoutOptions positions the entries that match the current section or
 * search query, and extractRenderState draws them clipped to the content viewport. A change that
 * affects other rows calls refreshUi, which re-runs init on the client thread so that the enabled
 * states and captions reflect the new configuration. Scroll offset, keyboard focus and per-section
 * positions survive these rebuilds because they are fields of the screen rather than of the
 * widgets.
 */
package dev.dorravo.visual.config

import dev.dorravo.visual.BannerCloth
import dev.dorravo.visual.BannerClothMath
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.InputCompat
import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.VisualQuality
import dev.dorravo.visual.VisualRefreshGate
import dev.dorravo.visual.VisualSetting
import dev.dorravo.visual.atmosphere.HeatAndFogVolumes
import dev.dorravo.visual.ui.obsidian.Obsidian
import dev.dorravo.visual.ui.obsidian.ObsidianButton
import dev.dorravo.visual.ui.obsidian.ObsidianViewport
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractSliderButton
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents

/** The settings editor for the visual options, laid out in Obsidian panels. */
class VisualConfigScreen(private val parent: Screen) : Screen(TITLE) {
    /**
     * Pairs a setting's searchable model with its widget; layout, filtering, focus restore and
     * rendering all work on these pairs.
     */
    private data class Entry(val model: VisualSetting, val widget: AbstractWidget) {
        /**
         * The id is the full translation key, for example "dorravo-visual.config.wind_trails", and
         * it is what restoreFocus stores between rebuilds.
         */
        val id get() = model.id
        val section get() = model.category
        val name get() = Component.translatable(model.id)
    }

    /**
     * Pixel distance from the top of the scrollbar thumb to the point where it was grabbed; it is
     * null whenever no thumb drag is in progress.
     */
    private var thumbGrab: Int? = null
    private val refreshGate = VisualRefreshGate()
    /**
     * Holds the id of the focused entry, or the literal "search", so that focus survives init
     * clearing all widgets.
     */
    private var restoreFocus: String? = null
    private val entries = ArrayList<Entry>()
    private val sections = listOf("quality", "wind", "hanging", "banners", "foliage", "particles", "atmosphere", "lod", "interface")
    /**
     * The current section; it is ignored for filtering while the search query is not blank.
     */
    private var section = "quality"
    private var query = ""
    /**
     * Scroll offset in pixels, kept within 0..maximum by layoutOptions.
     */
    private var offset = 0
    /**
     * Largest scroll offset; layoutOptions recomputes it for the rows currently shown.
     */
    private var maximum = 0
    private var search: EditBox? = null
    private var contentX = 0
    private var contentW = 0
    /**
     * Last offset of each section, so switching back to a section returns to where it was left.
     */
    private val positions = HashMap<String, Int>()
    /**
     * Set once at construction and not reset by init, so the fade-in plays only when the screen
     * first opens, not on each rebuild.
     */
    private var openedAt = System.nanoTime()

    // Narrow screens place the section switcher below the search box, so the content starts lower.
    private val contentTop get() = if (width < 480) 86 else 61
    /**
     * The viewport ends 37 pixels above the bottom, above the Defaults and Done row; at height 300
     * it spans 61..263 on a wide screen.
     */
    private val contentBottom get() = height - 37

    /**
     * Runs on the first open, on resize and from refreshUi; each call throws away every widget and
     * recreates it from the current config.
     */
    override fun init() {
        // Obsidian reads these providers, so toggling the interface options changes the animation
        // and glow without further wiring.
        Obsidian.animations = { VisualConfig.uiAnimations() }
        Obsidian.glow = { VisualConfig.uiGlow() }
        // Focus must be read before clearWidgets, because the old widgets are discarded; if
        // nothing is focused the previous restoreFocus value is kept.
        restoreFocus = if (search?.isFocused == true) "search" else entries.firstOrNull { it.widget.isFocused }?.id ?: restoreFocus
        clearWidgets()
        entries.clear()
        // Three layouts: at width 600 or more the sidebar is 160 wide, from 480 it is 108, and
        // below 480 there is no sidebar and the content starts at 14.
        contentX = if (width >= 600) 160 else if (width >= 480) 108 else 14
        // For example, width 800 gives 800 - 160 - 18 = 622, and the width never drops below 100.
        contentW = (width - contentX - 18).coerceAtLeast(100)
        search = EditBox(font, contentX + 4, 34, contentW - 8, 18, label("search")).also { box ->
            box.setHint(label("search"))
            box.value = query
            box.setTextColor(0xFFE8EDE8.toInt())
            // Typing resets the scroll to the top, because the filtered list changes length.
            box.setResponder { query = it; offset = 0; layoutOptions() }
            addRenderableWidget(box)
        }
        if (width < 480) {
            // On narrow screens one button steps through the sections in order and wraps from the
            // last back to the first.
            addRenderableWidget(ObsidianButton(18, 59, width - 36, 20, label("section.$section")) { button ->
                positions[section] = offset
                section = sections[(sections.indexOf(section) + 1) % sections.size]
                button.message = label("section.$section")
                // Changing section clears the search, otherwise filtered would keep showing search
                // results instead of the chosen section.
                query = ""
                search?.value = ""
                offset = positions[section] ?: 0
                layoutOptions()
            })
        } else sections.forEachIndexed { i, id ->
            addRenderableWidget(ObsidianButton(14, 61 + i * 16, contentX - 22, 15, label("section.$id")) {
                positions[section] = offset
                section = id
                query = ""
                search?.value = ""
                offset = positions[id] ?: 0
                layoutOptions()
            })
        }
        addOptions()
        addRenderableWidget(ObsidianButton(14, height - 29, 88, 20, label("defaults")) {
            // The confirm screen replaces this one; both answers return here, and only a yes
            // resets the config and refreshes the world before this screen is re-initialised.
            minecraft.gui.setScreen(ConfirmScreen({ yes -> if (yes) { VisualConfig.resetToDefaults(); refreshWorld() }; minecraft.gui.setScreen(this) }, label("defaults"), label("reset_confirm")))
        })
        addRenderableWidget(ObsidianButton(width - 108, height - 29, 94, 20, CommonComponents.GUI_DONE) { onClose() })
        // Layout must run before focus is restored, since reveal and visibility depend on the
        // positions it sets.
        layoutOptions()
        // Focus returns only to a widget that is still active and still in the current filter;
        // reveal scrolls it into view first.
        entries.firstOrNull { it.id == restoreFocus && it.widget.active && it in filtered() }?.let { reveal(it); focused = it.widget }
        if (restoreFocus == "search") focused = search
    }

    // Explains why a setting is disabled, mirroring the active flags used in addOptions.
    private fun dependencyReasons(key: String, section: String): List<Component> = buildList {
        if (section == "interface" || section == "quality") return@buildList
        // When the matched preset is OFF, only the single quality reason is given, whatever the
        // key's own dependencies are.
        if (VisualConfig.matchingQuality() == VisualQuality.OFF) {
            add(label("requires_quality"))
            return@buildList
        }
        fun need(enabled: Boolean, name: String) {
            // Each unmet dependency adds its own line, so banner_wind with cloth and wind both off
            // gets two reasons.
            if (!enabled) add(Component.translatable("dorravo-visual.config.requires", label(name)))
        }
        when (key) {
            "wind_trails", "wind_intensity", "grass_wind", "particle_wind" -> need(VisualConfig.windEnabled(), "wind")
            "vine_grid" -> { need(VisualConfig.hangingSway(), "hanging_sway"); need(VisualConfig.hangingVines(), "hanging_vines") }
            "banner_wind" -> { need(VisualConfig.bannerCloth(), "banner_cloth"); need(VisualConfig.windEnabled(), "wind") }
            "banner_grid" -> need(VisualConfig.bannerCloth(), "banner_cloth")
            else -> when {
                // The first matching branch wins; the lod_ sliders depend on sway or cloth, so
                // they report a reason only when both are off.
                key.startsWith("lod_") -> if (!VisualConfig.hangingSway() && !VisualConfig.bannerCloth()) add(label("requires_lod"))
                key == "explosion_quality" -> need(VisualConfig.cinematicExplosions(), "cinematic_explosions")
                key == "fire_distance" -> need(VisualConfig.volumetricFire(), "volumetric_fire")
                // Covers every hanging row except the master toggle itself.
                section == "hanging" && key != "hanging_sway" -> need(VisualConfig.hangingSway(), "hanging_sway")
                // draw_max and shadow_max live in the lod section, so the hanging branch above
                // does not reach them.
                key in listOf("draw_max", "shadow_max") -> need(VisualConfig.hangingSway(), "hanging_sway")
            }
        }
    }

    /**
     * With a blank query only the current section is shown; otherwise entries from every section
     * match by the model's own matching or by a case-insensitive match on their section name.
     */
    private fun filtered() = entries.filter {
        if (query.isBlank()) it.section == section else it.model.matches(query) || label("section.${it.section}").string.contains(query.trim(), true)
    }

    /**
     * Every row is 26 high on a 32-pixel pitch, and only rows that overlap the viewport are made
     * visible.
     */
    private fun layoutOptions() {
        entries.forEach { it.widget.visible = false }
        val shown = filtered()
        // For example, 10 rows in a 202-pixel viewport give 320 - 202 = 118; a list that fits
        // gives 0.
        maximum = (shown.size * 32 - (contentBottom - contentTop)).coerceAtLeast(0)
        // Clamping here keeps the offset valid after the filter shrinks the list.
        offset = offset.coerceIn(0, maximum)
        shown.forEachIndexed { i, e ->
            val w = e.widget
            w.x = contentX + 4
            w.y = contentTop + i * 32 - offset
            w.width = contentW - 12
            w.height = 26
            w.visible = ObsidianViewport.intersects(w.y, w.height, contentTop, contentBottom)
        }
    }

    /**
     * Only scrolling over the content area moves the list, by 32 pixels per unit of vertical
     * scroll; infinite or NaN values fall through to the default handling.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean =
        if (mouseX >= contentX && mouseY >= contentTop && mouseY < contentBottom && vertical.isFinite()) {
            // For example, offset 64 and one notch up (vertical 1) gives 32.
            offset = (offset - vertical * 32).toInt().coerceIn(0, maximum); layoutOptions()
            // Scrolling may hide the control that currently has keyboard focus; clear focus instead
            // of leaving it on a hidden widget.
            if (entries.any { it.widget.isFocused && !it.widget.visible }) focused = null
            true
        } else super.mouseScrolled(mouseX, mouseY, horizontal, vertical)

    /**
     * Returns to the screen that opened this one instead of closing to the game.
     */
    override fun onClose() { minecraft.gui.setScreen(parent) }

    override fun extractRenderState(g: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        extractMenuBackground(g)
        // Fades the panels in over 180 ms; with animations off they are drawn fully opaque at
        // once.
        val opening = if (VisualConfig.uiAnimations()) ((System.nanoTime() - openedAt) / 180_000_000f).coerceIn(0f, 1f) else 1f
        Obsidian.panel(g, 8, 8, width - 8, height - 8, opacity = opening)
        Obsidian.label(g, title, 18, 19, width - 36)
        Obsidian.panel(g, contentX, contentTop - 4, width - 14, height - 35, opacity = opening)
        val index = sections.indexOf(section)
        // Marks the active section in the sidebar; it is hidden while searching, since results
        // then come from every section.
        if (width >= 480 && query.isBlank()) g.fill(12, 64 + index * 16, 14, 73 + index * 16, 0xFF51DDB8.toInt())
        if (filtered().isEmpty()) Obsidian.label(g, label("no_results"), contentX + 12, contentTop + 12, contentW - 24, 0xFFA0ADA9.toInt())
        if (maximum > 0) {
            // The height is held at least 1 so the thumb maths below never works on an empty
            // track.
            val h = (contentBottom - contentTop).coerceAtLeast(1); val thumb = ObsidianViewport.thumb(h, maximum)
            // Integer maths puts the thumb at the top for offset 0 and at the bottom of the track
            // for offset == maximum.
            val top = contentTop + (h - thumb) * offset / maximum
            g.fill(width - 19, contentTop, width - 17, height - 37, 0xFF34434B.toInt()); g.fill(width - 19, top, width - 17, top + thumb, 0xFF51DDB8.toInt())
        }
        // Recompute the quality highlight from the current settings every frame.
        val q = VisualConfig.matchingQuality()
        // Adds a check mark to the quality button whose id matches the preset the current settings
        // correspond to.
        entries.filter { it.section == "quality" }.forEach { e -> (e.widget as? ObsidianButton)?.also { b -> b.selected = e.id.endsWith("quality.${q.id}"); b.message = e.name.copy().append(if (b.selected) "  ✓" else "") } }
        // Option rows are drawn separately inside the scissor below, so hide them during the normal widget pass.
        val shownNow = entries.filter { it.widget.visible }; shownNow.forEach { it.widget.visible = false }
        // Draws the panels' buttons and the search box while the option rows are hidden.
        super.extractRenderState(g, mouseX, mouseY, delta)
        // Visibility is restored straight away, because layout and input handling rely on it.
        shownNow.forEach { it.widget.visible = true }
        // Rows that partly overlap the viewport are clipped at its edges and to the left of the
        // scrollbar.
        g.enableScissor(contentX, contentTop, width - 20, contentBottom)
        // Outside the viewport the mouse Y is replaced with a far-off value, so clipped rows show
        // no hover state.
        try { for (e in entries) if (e.widget.visible) e.widget.extractRenderState(g, mouseX, if (contentTop <= mouseY && mouseY < contentBottom) mouseY else -10_000, delta) }
        finally { g.disableScissor() }
    }

    /**
     * Scrolls just far enough to bring the entry's row, rows i*32 to i*32+26, fully into the
     * viewport; entries outside the current filter are ignored.
     */
    private fun reveal(entry: Entry) {
        val i = filtered().indexOf(entry); if (i < 0) return
        offset = ObsidianViewport.reveal(offset, i * 32, i * 32 + 26, contentBottom - contentTop, maximum); layoutOptions()
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        // This key combination moves focus straight to the search box.
        if (event.key() == 9 && event.modifiers() and 192 != 0) { focused = search; return true }
        // This key cycles focus through the non-option widgets first and then the active option
        // rows in display order; with the modifier bits set it goes backwards.
        if (event.key() == 43) {
            val controls = filtered().filter { it.widget.active }
            // Hidden or disabled controls are skipped, but filtered option rows are included even
            // when scrolled out of view, and reveal then brings them in.
            val widgets = children().filterIsInstance<AbstractWidget>().filter { it.active && it.visible && entries.none { e -> e.widget == it } } + controls.map { it.widget }
            if (widgets.isEmpty()) return true
            val current = widgets.indexOfFirst { it.isFocused }
            val next = if (current < 0) if (event.modifiers() and 3 != 0) widgets.lastIndex else 0
            else ((current + if (event.modifiers() and 3 != 0) -1 else 1) % widgets.size + widgets.size) % widgets.size
            controls.firstOrNull { it.widget == widgets[next] }?.also(::reveal); focused = widgets[next]; return true
        }
        // These two keys page the list by one viewport height down or up; as with the mouse wheel,
        // focus is dropped if it would sit on a now-hidden row.
        if (event.key() == 78 || event.key() == 75) { offset = (offset + (contentBottom - contentTop) * if (event.key() == 78) 1 else -1).coerceIn(0, maximum); layoutOptions(); if (entries.any { it.widget.isFocused && !it.widget.visible }) focused = null; return true }
        return super.keyPressed(event)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        // Clicks with any other button are not handled at all, not even passed to super.
        if (!InputCompat.isPrimaryClick(event.button())) return false
        // Handle the scrollbar strip before widget hit testing.
        if (maximum > 0 && event.x() >= width - 22 && event.x() < width - 14 && event.y() >= contentTop && event.y() < contentBottom) {
            // The same thumb geometry as in extractRenderState, so a hit test matches what is
            // drawn.
            val h = contentBottom - contentTop; val thumb = ObsidianViewport.thumb(h, maximum); val top = contentTop + (h - thumb) * offset / maximum
            // Grabbing the thumb keeps the cursor's offset inside it; a click on the track passes
            // half the thumb height as the grab point, and the list moves at once.
            thumbGrab = if (event.y() >= top && event.y() < top + thumb) (event.y() - top).toInt() else thumb / 2; dragThumb(event.y()); return true
        }
        // A click outside the viewport must not reach option rows that are scrolled out of view.
        val vanishing = entries.filter { it.widget.visible && (event.y() < contentTop || event.y() >= contentBottom || event.x() >= width - 20) }
        vanishing.forEach { it.widget.visible = false }
        // While a slider is held, UI rebuilds are deferred until mouseReleased.
        val sliderClicked = entries.any { it.widget is AbstractSliderButton && it.widget.visible && it.widget.active && it.widget.isMouseOver(event.x(), event.y()) }
        // Records whether this press started on a visible, active slider, for refreshGate to use.
        refreshGate.setDragging(sliderClicked)
        try { return super.mouseClicked(event, doubleClick) } finally { vanishing.forEach { it.widget.visible = true } }
    }
    private fun dragThumb(y: Double) {
        val h = contentBottom - contentTop; ObsidianViewport.thumb(h, maximum)
        // ObsidianViewport.drag turns the cursor Y, less the grab offset, into a new offset within
        // 0..maximum.
        offset = ObsidianViewport.drag(y, contentTop, thumbGrab ?: 0, h, maximum); layoutOptions()
    }
    override fun mouseDragged(event: MouseButtonEvent, dx: Double, dy: Double): Boolean {
        return if (thumbGrab != null) { dragThumb(event.y()); true } else super.mouseDragged(event, dx, dy)
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        // Ends any thumb drag before the widgets see the release.
        thumbGrab = null
        val handled = super.mouseReleased(event)
        // A rebuild held back while a slider was dragged runs here, after the slider has handled
        // its own release.
        if (refreshGate.release()) refreshUi()
        return handled
    }

    private fun addOptions() {
        // Widgets are added in display order, which is also the keyboard traversal order.
        val b = Rows()
        // The enabled state of each row is worked out once from the config at build time, and rows
        // that change a dependency call refreshUi so these flags are worked out again.
        val preset = VisualConfig.matchingQuality()
        val live = preset != VisualQuality.OFF
        val wind = live && VisualConfig.windEnabled()
        val swayEnabled = live && VisualConfig.hangingSway()
        val vines = swayEnabled && VisualConfig.hangingVines()
        val cloth = live && VisualConfig.bannerCloth()
        // The LOD distances matter to both hanging sway and banner cloth, so either one keeps them
        // active.
        val lodLive = swayEnabled || cloth
        b.section("quality")
        for (quality in VisualQuality.named) {
            // Applying a preset changes many values at once, so both the world and the whole UI
            // are refreshed.
            val row = ObsidianButton(0, 0, 300, 26, label("quality.${quality.id}").copy().append(if (preset == quality) "  ✓" else "")) { VisualConfig.applyQuality(quality); refreshWorld(); refreshUi() }
            row.tooltip = Tooltip.create(label("quality.tooltip"))
            b.addBig(row)
        }
        // A disabled placeholder row in the quality section.
        val customRow = ObsidianButton(0, 0, 300, 26, label("quality.custom")) {}
        customRow.active = false
        b.addBig(customRow)
        b.section("interface")
        b.addBig(onOff("ui_animations", VisualConfig.uiAnimations()) { VisualConfig.setUiAnimations(it) })
        b.addBig(onOff("ui_glow", VisualConfig.uiGlow()) { VisualConfig.setUiGlow(it) })
        b.section("wind")
        b.addSmall(
            onOff("wind", VisualConfig.windEnabled(), live) { VisualConfig.setWindEnabled(it); GrassMesh.reloadChunks(); refreshUi() },
            onOff("wind_trails", VisualConfig.windTrails(), wind) { VisualConfig.setWindTrails(it) },
        )
        b.addBig(VisualPercentSlider(0, 0, 310, 20, label("wind_intensity"), VisualConfig.windIntensity(), label("wind_intensity.tooltip")) { VisualConfig.setWindIntensity(it) }.also { it.active = wind })
        b.addBig(onOff("wind_debug", VisualConfig.windDebug(), live) { VisualConfig.setWindDebug(it) })
        b.section("hanging")
        b.addSmall(
            onOff("hanging_sway", VisualConfig.hangingSway(), live) { VisualConfig.setHangingSway(it); Minecraft.getInstance().level?.let(HangingLanternIndex::resyncMesh); refreshUi() },
            onOff("hanging_lanterns", VisualConfig.hangingLanterns(), swayEnabled) { VisualConfig.setHangingLanterns(it); reloadHanging() },
        )
        b.addSmall(
            onOff("hanging_chains", VisualConfig.hangingChains(), swayEnabled) { VisualConfig.setHangingChains(it); reloadHanging() },
            onOff("hanging_signs", VisualConfig.hangingSigns(), swayEnabled) { VisualConfig.setHangingSigns(it); reloadHanging() },
        )
        b.addSmall(
            onOff("hanging_vines", VisualConfig.hangingVines(), swayEnabled) { VisualConfig.setHangingVines(it); reloadHanging(); refreshUi() },
            onOff("hanging_blocks", VisualConfig.hangingBlocks(), swayEnabled) { VisualConfig.setHangingBlocks(it); reloadHanging() },
        )
        b.addSmall(
            onOff("dynamic_light", VisualConfig.dynamicLight(), swayEnabled) { VisualConfig.setDynamicLight(it); Minecraft.getInstance().level?.let { level -> SwayLights.capture(level, 1f); SwayLights.tickRemesh(level) } },
            onOff("player_bump", VisualConfig.playerBump(), swayEnabled) { VisualConfig.setPlayerBump(it) },
        )
        b.addSmall(
            onOff("solid_collision", VisualConfig.solidCollision(), swayEnabled) { VisualConfig.setSolidCollision(it) },
            onOff("pass_through", VisualConfig.passThroughHanging(), swayEnabled) { VisualConfig.setPassThroughHanging(it) },
        )
        b.addSmall(
            onOff("hanging_grab", VisualConfig.hangingGrab(), swayEnabled) { VisualConfig.setHangingGrab(it) },
            onOff("arrow_sway", VisualConfig.arrowSway(), swayEnabled) { VisualConfig.setArrowSway(it) },
        )
        b.addBig(VisualIntSlider(0, 0, 310, 20, label("vine_grid"), VisualConfig.vineGrid(), 1, 4, label("vine_grid.tooltip"), { "$it×$it" }) { VisualConfig.setVineGrid(it) }.also { it.active = vines })
        b.section("lod")
        b.addSmall(
            VisualIntSlider(0, 0, 150, 20, label("lod_near"), VisualConfig.lodNear(), 8, 48, label("lod_near.tooltip"), { blocksLabel(it) }) { VisualConfig.setLodNear(it); refreshLod() }.also { it.active = lodLive },
            VisualIntSlider(0, 0, 150, 20, label("lod_mid"), VisualConfig.lodMid(), (VisualConfig.lodNear() + 8).coerceAtLeast(16), 80, label("lod_mid.tooltip"), { blocksLabel(it) }) { VisualConfig.setLodMid(it); refreshLod() }.also { it.active = lodLive },
        )
        // Far's minimum follows mid the same way: mid + 8, but at least 24.
        b.addBig(VisualIntSlider(0, 0, 310, 20, label("lod_far"), VisualConfig.lodFar(), (VisualConfig.lodMid() + 8).coerceAtLeast(24), 128, label("lod_far.tooltip"), { blocksLabel(it) }) { VisualConfig.setLodFar(it); refreshLod() }.also { it.active = lodLive })
        // The shadow limit cannot exceed the draw limit and is capped at 16. drawMax=10 allows up
        // to 10, and drawMax=32 allows up to 16.
        b.addSmall(
            VisualIntSlider(0, 0, 150, 20, label("draw_max"), VisualConfig.drawMax(), 4, 32, label("draw_max.tooltip"), { "$it" }) { VisualConfig.setDrawMax(it); refreshLod() }.also { it.active = swayEnabled },
            VisualIntSlider(0, 0, 150, 20, label("shadow_max"), VisualConfig.shadowMax(), 2, VisualConfig.drawMax().coerceAtMost(16), label("shadow_max.tooltip"), { "$it" }) { VisualConfig.setShadowMax(it); refreshLod() }.also { it.active = swayEnabled },
        )
        b.section("banners")
        // Banner cloth gates the two banner sliders, so it also rebuilds the UI.
        b.addBig(onOff("banner_cloth", VisualConfig.bannerCloth(), live) { VisualConfig.setBannerCloth(it); reloadBanners(); refreshUi() })
        b.addSmall(
            VisualPercentSlider(0, 0, 150, 20, label("banner_wind"), VisualConfig.bannerWind(), label("banner_wind.tooltip")) { VisualConfig.setBannerWind(it) }.also { it.active = cloth && wind },
            VisualIntSlider(0, 0, 150, 20, label("banner_grid"), VisualConfig.bannerGrid(), 1, 4, label("banner_grid.tooltip"), { BannerClothMath.gridLabel(it) }) { VisualConfig.setBannerGrid(it) }.also { it.active = cloth },
        )
        b.section("foliage")
        b.addSmall(
            onOff("grass_physics", VisualConfig.grassPhysics(), live) { VisualConfig.setGrassPhysics(it); GrassMesh.reloadChunks() },
            onOff("grass_wind", VisualConfig.grassWind(), wind) { VisualConfig.setGrassWind(it); GrassMesh.reloadChunks() },
        )
        b.section("particles")
        b.addSmall(
            onOff("particle_wind", VisualConfig.particleWind(), wind) { VisualConfig.setParticleWind(it) },
            onOff("particle_entities", VisualConfig.particleEntities(), live) { VisualConfig.setParticleEntities(it) },
        )
        b.addSmall(
            onOff("ambient_scatter", VisualConfig.ambientScatter(), live) { VisualConfig.setAmbientScatter(it) },
            onOff("firefly_flee", VisualConfig.fireflyFlee(), live) { VisualConfig.setFireflyFlee(it) },
        )
        b.addBig(onOff("breath_steam", VisualConfig.breathSteam(), live) { VisualConfig.setBreathSteam(it) })
        b.section("atmosphere")
        b.addSmall(
            onOff("heat_haze", VisualConfig.heatHaze(), live) { VisualConfig.setHeatHaze(it) },
            onOff("volumetric_fire", VisualConfig.volumetricFire(), live) { VisualConfig.setVolumetricFire(it); GrassMesh.reloadChunks(); HeatAndFogVolumes.onBlockChanged(); refreshUi() },
        )
        val cinematicLive = live && VisualConfig.cinematicExplosions()
        val cinematicRow = onOff("cinematic_explosions", VisualConfig.cinematicExplosions(), live) { VisualConfig.setCinematicExplosions(it); refreshUi() }
        // Quality cycles 1, 2, 3, 1: for 3 the result is 3 % 3 + 1 = 1.
        val explosionRow = ObsidianButton(0, 0, 300, 26, label("explosion_quality").copy().append(": ").append(label("explosion_quality.${VisualConfig.explosionQuality()}"))) { VisualConfig.setExplosionQuality(VisualConfig.explosionQuality() % 3 + 1); refreshUi() }.also { it.active = cinematicLive; it.tooltip = Tooltip.create(label("explosion_quality.tooltip")) }
        b.addSmall(cinematicRow, explosionRow)
        val fireLive = live && VisualConfig.volumetricFire()
        b.addBig(VisualIntSlider(0, 0, 310, 20, label("fire_distance"), VisualConfig.fireDistance(), 0, 32, label("fire_distance.tooltip"), { fireDistanceLabel(it) }) { VisualConfig.setFireDistance(it); HeatAndFogVolumes.onBlockChanged() }.also { it.active = fireLive })
    }

    // Rebuilds the widgets on the client thread, keeping keyboard focus on the same control.
    private fun refreshUi() {
        // When the gate turns down the request, for example during a slider drag, nothing is
        // rebuilt here.
        if (!refreshGate.request()) return
        restoreFocus = if (search?.isFocused == true) "search" else entries.firstOrNull { it.widget.isFocused }?.id
        // Deferred to the client thread; if another screen is current by then, the rebuild is
        // skipped.
        minecraft.execute { if (minecraft.gui.screen() === this) init() }
    }
    /**
     * The toggle keeps its own state in a closure, so its caption changes at once without a
     * rebuild.
     */
    private fun onOff(key: String, value: Boolean, active: Boolean = true, onChange: (Boolean) -> Unit): AbstractWidget {
        var state = value
        return ObsidianButton(0, 0, 300, 26, onOffCaption(key, state)) { button ->
            state = !state
            onChange(state)
            button.message = onOffCaption(key, state)
        }.also {
            it.active = active
            val description = label("$key.tooltip").copy()
            // Disabled toggles say in the tooltip that they depend on another setting.
            if (!active) description.append("\n").append(label("dependency"))
            it.tooltip = Tooltip.create(description)
        }
    }

    // Builds the "<label>: ON/OFF" caption of a toggle.
    private fun onOffCaption(key: String, state: Boolean) =
        label(key).copy().append(": ").append(if (state) CommonComponents.OPTION_ON else CommonComponents.OPTION_OFF)

    // Rescans hanging blocks around the player.
    private fun reloadHanging() {
        // Returns quietly when no world or player is loaded, for example when opened from the
        // title screen.
        val client = Minecraft.getInstance()
        val level = client.level ?: return
        val player = client.player ?: return
        // Rebuilds the hanging index within a radius of 8 around the player's block position.
        HangingLanternIndex.rebuild(level, player.blockPosition(), 8)
    }

    private fun reloadBanners() {
        val client = Minecraft.getInstance()
        val level = client.level ?: return
        val player = client.player ?: return
        // Same radius of 8 as reloadHanging, and likewise a no-op without a world or player.
        BannerCloth.rescanAround(level, player.blockPosition(), 8)
    }

    private fun refreshLod() {
        // The UI refresh comes first so that the dependent slider bounds update even when no world
        // is loaded.
        refreshUi()
        val level = Minecraft.getInstance().level ?: return
        // Remesh so the new distances apply right away.
        HangingLanternIndex.resyncMesh(level)
        SwayLights.capture(level, 1f)
        SwayLights.tickRemesh(level)
    }

    private fun blocksLabel(value: Int) = Component.translatable("dorravo-visual.config.value.blocks", value).string
    private fun fireDistanceLabel(value: Int) =
        if (value <= 0 || value == 1) Component.translatable("dorravo-visual.config.value.chunks_follow").string
        else Component.translatable("dorravo-visual.config.value.chunks", value).string

    /**
     * Resyncs and remeshes the sway state and rescans hanging blocks and banners around the
     * player, if a world is loaded; grass chunks are reloaded in every case.
     */
    private fun refreshWorld() {
        val client = Minecraft.getInstance()
        val level = client.level
        if (level != null) {
            HangingLanternIndex.resyncMesh(level)
            SwayLights.capture(level, 1f)
            SwayLights.tickRemesh(level)
            client.player?.let { player ->
                HangingLanternIndex.rebuild(level, player.blockPosition(), 8)
                BannerCloth.rescanAround(level, player.blockPosition(), 8)
            }
        }
        GrassMesh.reloadChunks()
    }

    /**
     * Registers option rows in display order, tagging each with the section most recently set by
     * section().
     */
    private inner class Rows {
        private var group = "quality"
        fun section(id: String) { group = id }
        fun addBig(widget: AbstractWidget) {
            // Sliders keep their translatable title separately from their value caption, so the
            // key is read from the title.
            val message = when (widget) { is VisualIntSlider -> widget.title; is VisualPercentSlider -> widget.title; else -> widget.message }
            // Every row must be labelled with a translatable component; any other label fails here
            // while the screen is being built.
            val key = (message.contents as? TranslatableContents)?.key ?: error("Setting requires a translation key")
            val title = Component.translatable(key)
            // Quality rows all share one tooltip, while other rows use their key plus ".tooltip".
            val rawDescription = if (group == "quality") label("quality.tooltip") else Component.translatable("$key.tooltip")
            // Setting ids are the part of the key after "config.", for example
            // "dorravo-visual.config.wind_trails" becomes "wind_trails". This is the form
            // dependencyReasons switches on.
            val reasons = dependencyReasons(key.substringAfter("config."), group)
            val description = rawDescription.copy()
            // Reasons are shown only on disabled rows, though they are always stored in the
            // setting model.
            if (!widget.active) reasons.forEach { description.append("\n").append(it) }
            widget.tooltip = Tooltip.create(description)
            // The value supplier reads the widget's current caption, so what search sees follows
            // the row as it changes.
            entries += Entry(VisualSetting(key, group, title.string, rawDescription.string, { widget.message.string }, reasons.map { it.string }), widget)
            addRenderableWidget(widget)
        }
        /**
         * Two-column rows are registered the same way as single rows, one widget after another.
         */
        fun addSmall(vararg widgets: AbstractWidget) = widgets.forEach(::addBig)
    }
    companion object {
        private val TITLE = Component.translatable("dorravo-visual.config.title")
        /**
         * Prefixes every short key with the mod's config namespace, for example "wind" becomes
         * "dorravo-visual.config.wind".
         */
        private fun label(key: String): Component = Component.translatable("dorravo-visual.config.$key")
    }
}
