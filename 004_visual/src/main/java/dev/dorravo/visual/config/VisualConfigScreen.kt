/*
 * Builds the settings screen for the visual options, with one widget row per setting inside a
 * clipped, scrolled content panel. A row is shown if it belongs to the selected section, or, when
 * the search box has text, if it matches the query in any section. init rebuilds the whole screen
 * in order: it saves focus, clears widgets, adds the search box and section buttons, calls
 * addOptions, calls layoutOptions and then restores focus. Wheel, Page Up/Down, Tab and scrollbar
 * drags all change offset and then call layoutOptions. Option callbacks write to VisualConfig and
 * may call refreshUi, which schedules another init so that dependent rows get new active states
 * and tooltips.
 */
package dev.dorravo.visual.config

import com.mojang.blaze3d.platform.InputConstants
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
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.contents.TranslatableContents
import org.lwjgl.glfw.GLFW

class VisualConfigScreen(private val parent: Screen) :
    Screen(TITLE) {

    /**
     * Holds one Entry per option widget, in the order addOptions adds them. Every init clears and
     * refills it, so widget objects don't survive a rebuild, which is why focus is carried across
     * as a setting id.
     */
    private val entries = mutableListOf<Entry>()
    /**
     * The category shown while the query is blank; it is always one of the values in sections.
     */
    private var section = "quality"
    private var query = ""
    /**
     * Pixel scroll into the filtered row list, kept within 0..maximum by every path that changes
     * it.
     */
    private var offset = 0
    /**
     * The largest useful offset, recomputed by layoutOptions; 0 means everything fits and no
     * scrollbar is drawn.
     */
    private var maximum = 0
    /**
     * Pixels from the thumb's top to the point where it was grabbed; it is non-null only between a
     * scrollbar press and the mouse release.
     */
    private var thumbGrab: Int? = null
    private var search: EditBox? = null
    private var contentX = 0
    private var contentW = 0
    /**
     * Remembers the scroll offset of each section, so switching away and back returns to the same
     * place.
     */
    private val positions = HashMap<String, Int>()
    private val refreshGate = VisualRefreshGate()
    /**
     * Either a setting id or "search", naming what should get focus back after init rebuilds the
     * widgets.
     */
    private var restoreFocus: String? = null
    /**
     * Set once at construction and not reset in init, so rebuilding the widgets doesn't restart
     * the fade-in.
     */
    private var openedAt = System.nanoTime()

    /**
     * Pairs a setting's search model with its widget; id and section come from the model, and name
     * is the bare translated label used for the quality check marks.
     */
    private data class Entry(val model: VisualSetting, val widget: AbstractWidget) {
        val id: String get() = model.id
        val section: String get() = model.category
        val name: MutableComponent get() = Component.translatable(id)
    }

    /**
     * This order sets the sidebar button order and the order the compact button cycles through.
     */
    private val sections = listOf("quality", "wind", "hanging", "banners", "foliage", "particles", "atmosphere", "lod", "interface")
    /**
     * Below 480 px the single cycling section button sits at y 59 under the search box, so rows
     * start lower at 86; in the wide layout rows start at 61, level with the sidebar.
     */
    private val contentTop get() = if (width < 480) 86 else 61
    /**
     * Leaves 37 px at the bottom for the Defaults and Done buttons drawn at height - 29.
     */
    private val contentBottom get() = height - 37

    override fun init() {
        Obsidian.setAnimations { VisualConfig.uiAnimations() }
        Obsidian.setGlow { VisualConfig.uiGlow() }
        // Focus has to be read before clearWidgets discards the widgets. If nothing is focused,
        // the value refreshUi already stored is kept.
        restoreFocus = when {
            search?.isFocused == true -> "search"
            else -> entries.firstOrNull { it.widget.isFocused }?.id ?: restoreFocus
        }
        clearWidgets()
        entries.clear()
        // At width 640 contentX is 160, so contentW is 640 - 160 - 18 = 462.
        contentX = when {
            width >= 600 -> 160
            width >= 480 -> 108
            else -> 14
        }
        // The floor keeps rows at a usable width on very small windows.
        contentW = (width - contentX - 18).coerceAtLeast(100)
        search = EditBox(font, contentX + 4, 34, contentW - 8, 18, label("search")).apply {
            setHint(label("search"))
            value = query
            setTextColor(-1511960)
            // Typing re-filters and jumps to the top by calling layoutOptions only, so widgets are
            // not rebuilt and the search box keeps its focus.
            setResponder { query = it; offset = 0; layoutOptions() }
        }.also(::addRenderableWidget)
        if (width < 480) {
            // The compact layout uses one button that steps to the next section, wrapping from
            // "interface" back to "quality" through the modulo.
            addRenderableWidget(ObsidianButton(18, 59, width - 36, 20, label("section.$section")) { button ->
                positions[section] = offset
                section = sections[(sections.indexOf(section) + 1) % sections.size]
                button.message = label("section.$section")
                // Clears the query because filtered ignores the section whenever the query is not
                // blank.
                query = ""
                search?.value = ""
                offset = positions[section] ?: 0
                layoutOptions()
            })
        } else sections.forEachIndexed { index, id ->
            addRenderableWidget(ObsidianButton(14, 61 + index * 16, contentX - 22, 15, label("section.$id")) {
                // Stores the outgoing section's scroll, then restores the target's, defaulting to
                // the top.
                positions[section] = offset
                section = id
                query = ""
                search?.value = ""
                offset = positions[section] ?: 0
                layoutOptions()
            })
        }
        // Entries have to exist before layoutOptions and the focus restore below can use them.
        addOptions()
        addRenderableWidget(ObsidianButton(14, height - 29, 88, 20, label("defaults")) {
            // The confirm callback returns to this screen whether or not the reset was confirmed.
            minecraft.gui.setScreen(ConfirmScreen({ confirmed ->
                if (confirmed) { VisualConfig.resetToDefaults(); refreshWorld() }
                minecraft.gui.setScreen(this)
            }, label("defaults"), label("reset_confirm")))
        })
        addRenderableWidget(ObsidianButton(width - 108, height - 29, 94, 20, CommonComponents.GUI_DONE) { onClose() })
        layoutOptions()
        // Focus is restored only if the remembered row still exists, is active and passes the
        // current filter; reveal scrolls it into view first.
        entries.firstOrNull { it.id == restoreFocus && it.widget.active && filtered().contains(it) }?.let {
            reveal(it)
            setFocused(it.widget)
        }
        // Runs last, so a focused search box wins over any row.
        if (restoreFocus == "search") setFocused(search)
    }

    /**
     * With a blank query this keeps the current section's rows. Otherwise it keeps rows from every
     * section whose model matches the query, or whose section label contains the trimmed query,
     * ignoring case.
     */
    private fun filtered() = entries.filter { query.isBlank() && it.section == section || !query.isBlank() && (it.model.matches(query) || label("section.${it.section}").string.contains(query.trim(), true)) }

    /**
     * Rows are placed 32 px apart and are 26 px high. At height 300 in the wide layout the
     * viewport is 300 - 37 - 61 = 202 px, so 10 rows give maximum = 320 - 202 = 118.
     */
    private fun layoutOptions() {
        // Rows hidden by the filter stay invisible, so they are neither drawn nor clickable.
        entries.forEach { it.widget.visible = false }
        val visible = filtered()
        maximum = (visible.size * 32 - (contentBottom - contentTop)).coerceAtLeast(0)
        // Re-clamps offset because a narrower filter can shrink maximum below the current scroll.
        offset = offset.coerceIn(0, maximum)
        visible.forEachIndexed { index, entry ->
            entry.widget.setX(contentX + 4)
            entry.widget.setY(contentTop + index * 32 - offset)
            entry.widget.setWidth(contentW - 12)
            entry.widget.setHeight(26)
            // A row partly inside the viewport stays visible; extractRenderState and mouseClicked
            // clip the part that sticks out.
            entry.widget.visible = ObsidianViewport.intersects(entry.widget.y, entry.widget.height, contentTop, contentBottom)
        }
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        // Wheel events outside the content panel, or with a non-finite amount, go to the default
        // handling.
        if (mouseX < contentX || mouseY < contentTop || mouseY >= contentBottom || !vertical.isFinite()) return super.mouseScrolled(mouseX, mouseY, horizontal, vertical)
        // One notch moves one 32 px row, and positive vertical scrolls up; for example, offset 64
        // with vertical 1 becomes 32.
        offset = (offset - vertical * 32).toInt().coerceIn(0, maximum)
        layoutOptions()
        // Drop focus from a row that scrolled out of view.
        if (entries.any { it.widget.isFocused && !it.widget.visible }) setFocused(null)
        return true
    }

    override fun onClose() {
        minecraft.gui.setScreen(parent)
    }

    override fun extractRenderState(g: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        extractMenuBackground(g)
        // Fades in over 180 ms: elapsed nanoseconds divided by 180,000,000, clamped to 1.
        val opacity = if (VisualConfig.uiAnimations()) ((System.nanoTime() - openedAt) / 180_000_000f).coerceIn(0f, 1f) else 1f
        Obsidian.panel(g, 8, 8, width - 8, height - 8, alpha = opacity)
        Obsidian.label(g, title, 18, 19, width - 36)
        Obsidian.panel(g, contentX, contentTop - 4, width - 14, height - 35, alpha = opacity)
        val selectedSection = sections.indexOf(section)
        // Marks the selected sidebar button, only in the wide layout and only with no query, since
        // search results span every section.
        if (width >= 480 && query.isBlank()) g.fill(12, 64 + selectedSection * 16, 14, 73 + selectedSection * 16, -11412040)
        if (filtered().isEmpty()) Obsidian.label(g, label("no_results"), contentX + 12, contentTop + 12, contentW - 24, -6246999)
        // The thumb's travel is the track length minus the thumb, scaled by offset/maximum. With a
        // 202 px viewport, a 40 px thumb and offset 59 of 118, the thumb starts 81 px down.
        if (maximum > 0) {
            val viewport = (contentBottom - contentTop).coerceAtLeast(1)
            val thumb = ObsidianViewport.thumb(viewport, maximum)
            val y = contentTop + (viewport - thumb) * offset / maximum
            g.fill(width - 19, contentTop, width - 17, height - 37, -13352117)
            g.fill(width - 19, y, width - 17, y + thumb, -11412040)
        }
        // Recomputed every frame so the check mark follows whichever preset the current settings
        // match, by comparing each row id's "quality.<id>" suffix.
        val quality = VisualConfig.matchingQuality()
        entries.filter { it.section == "quality" }.forEach { entry ->
            (entry.widget as? ObsidianButton)?.let {
                it.selected = entry.id.endsWith("quality.${quality.id}")
                it.message = entry.name.copy().append(if (it.selected) "  ✓" else "")
            }
        }
        // Visible rows are hidden while the base screen draws, then drawn again inside a scissor,
        // so any part past the panel edge is cut off.
        val shown = entries.filter { it.widget.visible }
        shown.forEach { it.widget.visible = false }
        super.extractRenderState(g, mouseX, mouseY, delta)
        shown.forEach { it.widget.visible = true }
        g.enableScissor(contentX, contentTop, width - 20, contentBottom)
        try {
            // Outside the viewport the mouse Y becomes -10,000, so a clipped part of a row can't
            // show a hover state.
            shown.forEach { it.widget.extractRenderState(g, mouseX, if (mouseY in contentTop until contentBottom) mouseY else -10_000, delta) }
        } finally {
            g.disableScissor()
        }
    }

    /**
     * Scrolls just enough to show the row's span from index*32 to index*32+26; rows outside the
     * filter are ignored.
     */
    private fun reveal(entry: Entry) {
        val index = filtered().indexOf(entry)
        if (index < 0) return
        offset = ObsidianViewport.reveal(offset, index * 32, index * 32 + 26, contentBottom - contentTop, maximum)
        layoutOptions()
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        // Ctrl+F focuses the search box.
        if (event.key() == InputConstants.KEY_F &&
            (event.modifiers() and GLFW.GLFW_MOD_CONTROL) != 0
        ) {
            setFocused(search)
            return true
        }
        if (event.key() == InputConstants.KEY_TAB) {
            // Tab cycles through the fixed widgets, then every active option in
            // the filter, scrolling the target into view.
            val visible = filtered().filter { it.widget.active }
            // These are the non-option widgets, such as the search box, section buttons, Defaults
            // and Done, in the order they were added.
            val favorites = children().filterIsInstance<AbstractWidget>()
                .filter { it.active && it.visible && entries.none { entry -> entry.widget === it } }
            val targets = favorites + visible.map { it.widget }
            if (targets.isEmpty()) return true
            val current = targets.indexOfFirst { it.isFocused }
            val step = if ((event.modifiers() and GLFW.GLFW_MOD_SHIFT) != 0) -1 else 1
            // With nothing focused, Tab starts at the first target and Shift+Tab at the last;
            // floorMod wraps -1 round to the last index.
            val index = if (current < 0) if (step > 0) 0 else targets.lastIndex
            else Math.floorMod(current + step, targets.size)
            // Only option rows need scrolling into view; fixed widgets are always on screen.
            visible.firstOrNull { it.widget === targets[index] }?.let(::reveal)
            setFocused(targets[index])
            return true
        }
        if (event.key() != InputConstants.KEY_PAGEUP && event.key() != InputConstants.KEY_PAGEDOWN) {
            return super.keyPressed(event)
        }
        // Pages by one viewport height, for example 202 px, clamped to the scroll range.
        offset = (offset + (contentBottom - contentTop) * if (event.key() == InputConstants.KEY_PAGEDOWN) 1 else -1)
            .coerceIn(0, maximum)
        layoutOptions()
        // Drop focus from a row that scrolled out of view.
        if (entries.any { it.widget.isFocused && !it.widget.visible }) setFocused(null)
        return true
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        // Non-primary buttons are consumed here and never reach the widgets.
        if (!InputCompat.isPrimaryClick(event.button())) return false
        // The click area spans 8 px, wider than the 2 px bar drawn at width - 19, which makes the
        // bar easier to hit.
        if (maximum > 0 && event.x() >= width - 22 && event.x() < width - 14 && event.y() >= contentTop && event.y() < contentBottom) {
            val viewport = contentBottom - contentTop
            val thumb = ObsidianViewport.thumb(viewport, maximum)
            val thumbTop = contentTop + (viewport - thumb) * offset / maximum
            // A press on the thumb keeps its grab point; a press elsewhere on the track centres
            // the thumb under the pointer, so a 40 px thumb gets a grab of 20.
            thumbGrab = if (event.y() >= thumbTop && event.y() < thumbTop + thumb) event.y().toInt() - thumbTop else thumb / 2
            dragThumb(event.y())
            return true
        }
        // When the click is above, below or right of the content area, visible rows are hidden so
        // their clipped parts can't take it; the finally block shows them again.
        val clipped = entries.filter { it.widget.visible && (event.y() < contentTop || event.y() >= contentBottom || event.x() >= width - 20) }
        clipped.forEach { it.widget.visible = false }
        // Tells refreshGate whether this press starts on an active, unclipped slider; rows hidden
        // by the clipping step above don't count.
        refreshGate.dragging = entries.any { it.widget is AbstractSliderButton && it.widget.visible && it.widget.active && it.widget.isMouseOver(event.x(), event.y()) }
        return try { super.mouseClicked(event, doubleClick) } finally { clipped.forEach { it.widget.visible = true } }
    }

    private fun dragThumb(mouseY: Double) {
        val viewport = contentBottom - contentTop
        ObsidianViewport.thumb(viewport, maximum)
        // Turns the pointer Y minus the grab distance into a new offset within 0..maximum.
        offset = ObsidianViewport.drag(mouseY, contentTop, thumbGrab ?: 0, viewport, maximum)
        layoutOptions()
    }

    override fun mouseDragged(event: MouseButtonEvent, dx: Double, dy: Double): Boolean {
        // An active thumb drag takes the event before any widget.
        if (thumbGrab != null) { dragThumb(event.y()); return true }
        return super.mouseDragged(event, dx, dy)
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        thumbGrab = null
        val result = super.mouseReleased(event)
        // Asks refreshGate after the widgets have handled the release whether a rebuild should now
        // run.
        if (refreshGate.release()) refreshUi()
        return result
    }

    /**
     * Creates every option row. group tracks the current section for addBig, and master, wind,
     * hanging, vines, banners and lod are the dependency flags that set each widget's active
     * state.
     */
    private fun addOptions() {
        var group = "quality"
        val quality = VisualConfig.matchingQuality()
        val master = quality != VisualQuality.OFF
        val wind = master && VisualConfig.windEnabled()
        val hanging = master && VisualConfig.hangingSway()
        val vines = hanging && VisualConfig.hangingVines()
        val banners = master && VisualConfig.bannerCloth()
        val lod = hanging || banners
        fun section(category: String) { group = category }
        fun addBig(widget: AbstractWidget) {
            // The setting id is the translation key of the slider title or the button message.
            // onOff builds its message as a copy of a translatable label with extra parts
            // appended, so the key is still in the contents.
            val key = when (widget) { is VisualIntSlider -> widget.title; is VisualPercentSlider -> widget.title; else -> widget.message }
            val id = (key.contents as? TranslatableContents)?.key
                ?: error("Setting requires a translation key")
            val name = Component.translatable(id)
            // All quality preset rows share one tooltip; other rows use "<id>.tooltip".
            val base = if (group == "quality") label("quality.tooltip") else Component.translatable("$id.tooltip")
            // The part after "config." is the short key that dependencyReasons switches on, for
            // example "dorravo-visual.config.wind_trails" gives "wind_trails".
            val reasons = dependencyReasons(id.substringAfter("config."), group)
            // Dependency reasons are added to the tooltip only when the widget is disabled.
            widget.setTooltip(Tooltip.create(base.copy().also { tooltip -> if (!widget.active) reasons.forEach { tooltip.append("\n").append(it) } }))
            // Stores the id, group, translated name and tooltip text, a supplier of the widget's
            // live message, and the reason strings in the model that filtered searches.
            entries += Entry(VisualSetting(id, group, name.string, base.string, { widget.message.string }, reasons.map { it.string }), widget)
            addRenderableWidget(widget)
        }
        // Both widgets become separate full-width rows, because layoutOptions resets every row's
        // position and width.
        fun addSmall(left: AbstractWidget, right: AbstractWidget) { addBig(left); addBig(right) }

        section("quality")
        VisualQuality.named.forEach { preset ->
            val active = quality == preset
            addBig(ObsidianButton(0, 0, 300, 26, label("quality.${preset.id}").copy().append(if (active) "  ✓" else "")) {
                // Applying a preset changes many settings, so world meshes are refreshed and the
                // screen is rebuilt.
                VisualConfig.applyQuality(preset); refreshWorld(); refreshUi()
            }.apply { setTooltip(Tooltip.create(label("quality.tooltip"))) })
        }
        // Disabled so it can't be clicked, but the per-frame loop in extractRenderState still
        // updates its message and selected state like the presets.
        addBig(ObsidianButton(0, 0, 300, 26, label("quality.custom")) {}.apply { active = false })

        section("interface")
        addBig(onOff("ui_animations", VisualConfig.uiAnimations()) { VisualConfig.setUiAnimations(it) })
        addBig(onOff("ui_glow", VisualConfig.uiGlow()) { VisualConfig.setUiGlow(it) })

        section("wind")
        // Turning wind on or off changes what other rows depend on, so the callback reloads grass
        // chunks and rebuilds the screen.
        addSmall(onOff("wind", VisualConfig.windEnabled(), master) { VisualConfig.setWindEnabled(it); GrassMesh.reloadChunks(); refreshUi() },
            onOff("wind_trails", VisualConfig.windTrails(), wind) { VisualConfig.setWindTrails(it) })
        addBig(VisualPercentSlider(0, 0, 310, 20, label("wind_intensity"), VisualConfig.windIntensity(), label("wind_intensity.tooltip")) { VisualConfig.setWindIntensity(it) }.apply { active = wind })
        addBig(onOff("wind_debug", VisualConfig.windDebug(), master) { VisualConfig.setWindDebug(it) })

        section("hanging")
        addSmall(onOff("hanging_sway", VisualConfig.hangingSway(), master) { VisualConfig.setHangingSway(it); Minecraft.getInstance().level?.let(HangingLanternIndex::resyncMesh); refreshUi() },
            onOff("hanging_lanterns", VisualConfig.hangingLanterns(), hanging) { VisualConfig.setHangingLanterns(it); reloadHanging() })
        addSmall(onOff("hanging_chains", VisualConfig.hangingChains(), hanging) { VisualConfig.setHangingChains(it); reloadHanging() },
            onOff("hanging_signs", VisualConfig.hangingSigns(), hanging) { VisualConfig.setHangingSigns(it); reloadHanging() })
        addSmall(onOff("hanging_vines", VisualConfig.hangingVines(), hanging) { VisualConfig.setHangingVines(it); reloadHanging(); refreshUi() },
            onOff("hanging_blocks", VisualConfig.hangingBlocks(), hanging) { VisualConfig.setHangingBlocks(it); reloadHanging() })
        addSmall(onOff("dynamic_light", VisualConfig.dynamicLight(), hanging) { VisualConfig.setDynamicLight(it); Minecraft.getInstance().level?.let { level -> SwayLights.capture(level, 1f); SwayLights.tickRemesh(level) } },
            onOff("player_bump", VisualConfig.playerBump(), hanging) { VisualConfig.setPlayerBump(it) })
        addSmall(onOff("solid_collision", VisualConfig.solidCollision(), hanging) { VisualConfig.setSolidCollision(it) },
            onOff("pass_through", VisualConfig.passThroughHanging(), hanging) { VisualConfig.setPassThroughHanging(it) })
        addSmall(onOff("hanging_grab", VisualConfig.hangingGrab(), hanging) { VisualConfig.setHangingGrab(it) },
            onOff("arrow_sway", VisualConfig.arrowSway(), hanging) { VisualConfig.setArrowSway(it) })
        // The label shows a square grid, so 3 reads "3×3".
        addBig(VisualIntSlider(0, 0, 310, 20, label("vine_grid"), VisualConfig.vineGrid(), 1, 4, label("vine_grid.tooltip"), { "${it}×$it" }) { VisualConfig.setVineGrid(it) }.apply { active = vines })

        section("lod")
        // Each LOD slider's lower bound depends on the one before it, so refreshLod rebuilds the
        // screen. For example, near 32 lets mid start at 40, and mid 40 lets far start at 48, with
        // floors of 16 and 24.
        addSmall(
            VisualIntSlider(0, 0, 150, 20, label("lod_near"), VisualConfig.lodNear(), 8, 128, label("lod_near.tooltip"), { blocks(it) }) { VisualConfig.setLodNear(it); refreshLod() }.apply { active = lod },
            VisualIntSlider(0, 0, 150, 20, label("lod_mid"), VisualConfig.lodMid(), (VisualConfig.lodNear() + 8).coerceAtLeast(16), 384, label("lod_mid.tooltip"), { blocks(it) }) { VisualConfig.setLodMid(it); refreshLod() }.apply { active = lod })
        addBig(VisualIntSlider(0, 0, 310, 20, label("lod_far"), VisualConfig.lodFar(), (VisualConfig.lodMid() + 8).coerceAtLeast(24), 512, label("lod_far.tooltip"), { blocks(it) }) { VisualConfig.setLodFar(it); refreshLod() }.apply { active = lod })
        addSmall(
            VisualIntSlider(0, 0, 150, 20, label("draw_max"), VisualConfig.drawMax(), 4, 256, label("draw_max.tooltip"), { it.toString() }) { VisualConfig.setDrawMax(it); refreshLod() }.apply { active = hanging },
            VisualIntSlider(0, 0, 150, 20, label("shadow_max"), VisualConfig.shadowMax(), 2, VisualConfig.drawMax().coerceAtMost(32), label("shadow_max.tooltip"), { it.toString() }) { VisualConfig.setShadowMax(it); refreshLod() }.apply { active = hanging })

        section("banners")
        addBig(onOff("banner_cloth", VisualConfig.bannerCloth(), master) { VisualConfig.setBannerCloth(it); reloadBanners(); refreshUi() })
        addSmall(
            VisualPercentSlider(0, 0, 150, 20, label("banner_wind"), VisualConfig.bannerWind(), label("banner_wind.tooltip")) { VisualConfig.setBannerWind(it) }.apply { active = banners && wind },
            VisualIntSlider(0, 0, 150, 20, label("banner_grid"), VisualConfig.bannerGrid(), 1, 4, label("banner_grid.tooltip"), BannerClothMath::gridLabel) { VisualConfig.setBannerGrid(it) }.apply { active = banners })

        section("foliage")
        addSmall(onOff("grass_physics", VisualConfig.grassPhysics(), master) { VisualConfig.setGrassPhysics(it); GrassMesh.reloadChunks() },
            onOff("grass_wind", VisualConfig.grassWind(), wind) { VisualConfig.setGrassWind(it); GrassMesh.reloadChunks() })

        section("particles")
        addSmall(onOff("particle_wind", VisualConfig.particleWind(), wind) { VisualConfig.setParticleWind(it) },
            onOff("particle_entities", VisualConfig.particleEntities(), master) { VisualConfig.setParticleEntities(it) })
        addSmall(onOff("ambient_scatter", VisualConfig.ambientScatter(), master) { VisualConfig.setAmbientScatter(it) },
            onOff("firefly_flee", VisualConfig.fireflyFlee(), master) { VisualConfig.setFireflyFlee(it) })
        addBig(onOff("breath_steam", VisualConfig.breathSteam(), master) { VisualConfig.setBreathSteam(it) })

        section("atmosphere")
        addSmall(onOff("heat_haze", VisualConfig.heatHaze(), master) { VisualConfig.setHeatHaze(it) },
            onOff("volumetric_fire", VisualConfig.volumetricFire(), master) { VisualConfig.setVolumetricFire(it); GrassMesh.reloadChunks(); HeatAndFogVolumes.onBlockChanged(); refreshUi() })
        val boom = master && VisualConfig.cinematicExplosions()
        addSmall(onOff("cinematic_explosions", VisualConfig.cinematicExplosions(), master) { VisualConfig.setCinematicExplosions(it); refreshUi() },
            ObsidianButton(0, 0, 300, 26, label("explosion_quality").copy().append(": ").append(label("explosion_quality.${VisualConfig.explosionQuality()}"))) {
                // Steps 1 to 2 to 3 and back to 1, since 3 % 3 + 1 = 1.
                VisualConfig.setExplosionQuality(VisualConfig.explosionQuality() % 3 + 1); refreshUi()
            }.apply { active = boom; setTooltip(Tooltip.create(label("explosion_quality.tooltip"))) })
        val fire = master && VisualConfig.volumetricFire()
        // The range is 0..32; fireDistanceLabel shows 0 and 1 as the follow label.
        addBig(VisualIntSlider(0, 0, 310, 20, label("fire_distance"), VisualConfig.fireDistance(), 0, 32, label("fire_distance.tooltip"), ::fireDistanceLabel) { VisualConfig.setFireDistance(it); HeatAndFogVolumes.onBlockChanged() }.apply { active = fire })
    }

    /**
     * Builds the translated reasons shown in a disabled row's tooltip, using the same conditions
     * addOptions uses for active states. Interface and quality rows never get any, and when
     * quality is OFF the quality reason is the only one added.
     */
    private fun dependencyReasons(key: String, category: String): List<Component> {
        val reasons = mutableListOf<Component>()
        fun need(value: Boolean, id: String) {
            if (!value) reasons += Component.translatable("dorravo-visual.config.requires", label(id))
        }
        if (category == "interface" || category == "quality") return reasons
        if (VisualConfig.matchingQuality() == VisualQuality.OFF) reasons += label("requires_quality")
        else when (key) {
            "wind_trails", "wind_intensity", "grass_wind", "particle_wind" -> need(VisualConfig.windEnabled(), "wind")
            "vine_grid" -> { need(VisualConfig.hangingSway(), "hanging_sway"); need(VisualConfig.hangingVines(), "hanging_vines") }
            "banner_wind" -> { need(VisualConfig.bannerCloth(), "banner_cloth"); need(VisualConfig.windEnabled(), "wind") }
            "banner_grid" -> need(VisualConfig.bannerCloth(), "banner_cloth")
            else -> if (key.startsWith("lod_")) {
                    // LOD keys need at least one of hanging sway or banner cloth.
                    if (!VisualConfig.hangingSway() && !VisualConfig.bannerCloth()) reasons += label("requires_lod")
                }
                else if (key == "explosion_quality") need(VisualConfig.cinematicExplosions(), "cinematic_explosions")
                else if (key == "fire_distance") need(VisualConfig.volumetricFire(), "volumetric_fire")
                else if (category == "hanging" && key != "hanging_sway") need(VisualConfig.hangingSway(), "hanging_sway")
                else if (key in listOf("draw_max", "shadow_max")) need(VisualConfig.hangingSway(), "hanging_sway")
        }
        return reasons
    }

    private fun refreshUi() {
        // refreshGate decides whether this rebuild goes ahead now; if it refuses, nothing else
        // happens here.
        if (!refreshGate.request()) return
        // Saves focus before scheduling the rebuild, so init can restore it even though init also
        // reads focus itself.
        restoreFocus = if (search?.isFocused == true) "search" else entries.firstOrNull { it.widget.isFocused }?.id
        // The rebuild runs later on the client thread, and is skipped if another screen has
        // replaced this one by then.
        minecraft.execute { if (minecraft.gui.screen() == this) init() }
    }

    /**
     * The local state is captured by the button, so each click flips it, runs onChange and
     * rewrites the On/Off suffix.
     */
    private fun onOff(key: String, value: Boolean, active: Boolean = true, onChange: (Boolean) -> Unit): AbstractWidget {
        var state = value
        return ObsidianButton(0, 0, 300, 26, label(key).copy().append(": ").append(if (state) CommonComponents.OPTION_ON else CommonComponents.OPTION_OFF)) { button ->
            state = !state
            onChange(state)
            button.message = label(key).copy().append(": ").append(if (state) CommonComponents.OPTION_ON else CommonComponents.OPTION_OFF)
        }.apply {
            this.active = active
            setTooltip(Tooltip.create(label("$key.tooltip").copy().also { if (!active) it.append("\n").append(label("dependency")) }))
        }
    }

    private fun reloadHanging() {
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return
        val player = minecraft.player ?: return
        // Rebuilds within a radius of 8 around the player, and does nothing when no level or
        // player is loaded.
        HangingLanternIndex.rebuild(level, player.blockPosition(), 8)
    }

    private fun reloadBanners() {
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return
        val player = minecraft.player ?: return
        // Rescans banners within a radius of 8 around the player, with the same level and player
        // checks.
        BannerCloth.rescanAround(level, player.blockPosition(), 8)
    }

    private fun refreshLod() {
        // Rebuilds the screen first, so the dependent slider bounds pick up the new value.
        refreshUi()
        val level = Minecraft.getInstance().level ?: return
        HangingLanternIndex.resyncMesh(level)
        SwayLights.capture(level, 1f)
        SwayLights.tickRemesh(level)
    }

    private fun blocks(value: Int) = Component.translatable("dorravo-visual.config.value.blocks", value).string
    /**
     * Values of 1 or less show the follow label; 5 shows the chunks label with 5.
     */
    private fun fireDistanceLabel(value: Int) = if (value <= 0 || value == 1)
        Component.translatable("dorravo-visual.config.value.chunks_follow").string
        else Component.translatable("dorravo-visual.config.value.chunks", value).string

    /**
     * Resyncs hanging meshes and lights, rebuilds the index and banners around the player when
     * there is one, and always reloads grass chunks.
     */
    private fun refreshWorld() {
        val minecraft = Minecraft.getInstance()
        minecraft.level?.let { level ->
            HangingLanternIndex.resyncMesh(level)
            SwayLights.capture(level, 1f)
            SwayLights.tickRemesh(level)
            minecraft.player?.let { player ->
                HangingLanternIndex.rebuild(level, player.blockPosition(), 8)
                BannerCloth.rescanAround(level, player.blockPosition(), 8)
            }
        }
        GrassMesh.reloadChunks()
    }

    companion object {
        private val TITLE: MutableComponent = Component.translatable("dorravo-visual.config.title")

        /**
         * Adds the "dorravo-visual.config." prefix, so label("wind") looks up
         * "dorravo-visual.config.wind".
         */
        private fun label(key: String): Component = Component.translatable("dorravo-visual.config.$key")
    }
}
