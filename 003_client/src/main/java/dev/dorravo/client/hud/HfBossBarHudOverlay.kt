/*
 * Keeps a list of boss bars pushed in through apply and draws them on each HUD frame, centred and
 * stacked downward from the top of the screen. The render callback that register attaches skips
 * work when there is no player, when the HUD is hidden or when there are no bars. After each apply
 * it loads the per-skin well rectangles from a JSON resource on first use. It smooths each bar's
 * progress through the shown map, keyed by bar id, and drawBar clips the fill texture to that
 * share of the well before laying the frame over it. clear drops the bars and the smoothing state.
 */
package dev.dorravo.client.hud

import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier

/**
 * Draws Horizon Frontier's boss bars on the HUD, attached before the chat layer. Each bar is a
 * frame texture over a fill texture clipped to the bar's smoothed progress.
 */
object HfBossBarHudOverlay {

    /**
     * One bar to draw: id keys the smoothing state, skin picks the textures and the well, and
     * progress is clamped to 0..1 where it is used; title is not read anywhere in this object.
     */
    data class HudBar(
        val id: String,
        val skin: String,
        val title: String,
        val progress: Float,
    )

    /**
     * Rectangle in 512x128 texture pixels that the fill shows through, with x0,y0 as the top-left
     * corner and x1,y1 as the bottom-right.
     */
    data class Well(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    /**
     * Skin textures are all treated as 512x128 and drawn at most at 256x64, which keeps the 4:1
     * ratio.
     */
    const val TEX_W = 512
    const val TEX_H = 128
    const val DRAW_W = 256
    const val DRAW_H = 64
    private const val TOP = 6
    private const val BAR_GAP = 6

    /** Time constant, in ticks, for smoothing the shown progress. */
    private const val SMOOTH_TICKS = 3.6f

    private val ELEMENT_ID = Identifier.fromNamespaceAndPath("dorravo", "boss_bars")
    private val LAYOUT_ID = Identifier.fromNamespaceAndPath(
        "dorravo",
        "bossbar_hud.json",
    )
    /**
     * Used for any skin without a usable entry in the layout file.
     */
    private val FALLBACK_WELL = Well(48, 48, 464, 80)

    /**
     * Copy-on-write lets render iterate a snapshot even if apply replaces the contents meanwhile.
     */
    private val bars = CopyOnWriteArrayList<HudBar>()
    private val shown = ConcurrentHashMap<String, Float>()
    private val fillIds = ConcurrentHashMap<String, Identifier>()
    private val frameIds = ConcurrentHashMap<String, Identifier>()
    private var wells: Map<String, Well> = emptyMap()
    /**
     * Cleared by apply so that the next render reads the layout file again.
     */
    private var layoutLoaded = false

    fun register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, ELEMENT_ID, ::render)
    }

    fun apply(next: List<HudBar>) {
        val ids = next.mapTo(HashSet(next.size)) { it.id }
        // Dropping smoothing entries for ids that left the list makes a returning bar start at its
        // target instead of easing from a stale value.
        shown.keys.retainAll(ids)
        bars.clear()
        bars.addAll(next)
        layoutLoaded = false
    }

    fun clear() {
        bars.clear()
        shown.clear()
    }

    fun hasBars(): Boolean = bars.isNotEmpty()

    private fun render(graphics: GuiGraphicsExtractor, tickCounter: DeltaTracker) {
        val client = Minecraft.getInstance()
        if (client.player == null) return
        if (client.gui.hud.isHidden) return
        if (bars.isEmpty()) return
        if (!layoutLoaded) {
            wells = loadWells(client)
            layoutLoaded = true
        }

        // Clamping the delta to at most 4 ticks keeps a long stall from jumping the smoothing, and
        // the floor of 0 stops it running backward.
        val dt = tickCounter.gameTimeDeltaTicks.coerceIn(0f, 4f)
        val sw = client.window.guiScaledWidth
        // The core width is 256 but shrinks to leave 10 px on each side, never going below 160,
        // and the height keeps the 4:1 ratio with rounding; for example, a 200-wide screen gives
        // coreW 180 and coreH (11520+128)/256 = 45.
        val coreW = DRAW_W.coerceAtMost(sw - 20).coerceAtLeast(160)
        val coreH = (DRAW_H * coreW + DRAW_W / 2) / DRAW_W
        var y = TOP

        for (bar in bars) {
            // Skins not ending in _core draw at half the core size, rounded up, so 180x45 becomes
            // 90x23.
            val part = !bar.skin.endsWith("_core")
            val drawW = if (part) (coreW + 1) / 2 else coreW
            val drawH = if (part) (coreH + 1) / 2 else coreH
            val x = (sw - drawW) / 2
            drawBar(graphics, bar, x, y, drawW, drawH, tickShown(bar.id, bar.progress, dt))
            y += drawH + BAR_GAP
        }
    }

    private fun tickShown(id: String, target: Float, dt: Float): Float {
        val goal = target.coerceIn(0f, 1f)
        // putIfAbsent returns null on a bar's first frame, so the bar shows its target at once
        // without easing.
        val cur = shown.putIfAbsent(id, goal) ?: return goal
        // Weight passed to HfUiAnim.lerp; at dt 1 tick, k = 1 - e^(-1/3.6) ≈ 0.24, and k grows
        // with dt, so the easing follows game time rather than frame count.
        val k = (1.0 - Math.exp((-dt / SMOOTH_TICKS).toDouble())).toFloat()
        var next = HfUiAnim.lerp(cur, goal, k)
        // Snapping within 0.002 lets the value settle exactly on the target.
        if (kotlin.math.abs(next - goal) < 0.002f) next = goal
        shown[id] = next
        return next
    }

    private fun drawBar(
        graphics: GuiGraphicsExtractor,
        bar: HudBar,
        x: Int,
        y: Int,
        drawW: Int,
        drawH: Int,
        progress: Float,
    ) {
        // Identifiers are built once per skin and cached.
        val fillId = fillIds.getOrPut(bar.skin) {
            Identifier.fromNamespaceAndPath(
                "dorravo",
                "textures/gui/bossbar/${bar.skin}_fill.png",
            )
        }
        val frameId = frameIds.getOrPut(bar.skin) {
            Identifier.fromNamespaceAndPath(
                "dorravo",
                "textures/gui/bossbar/${bar.skin}_frame.png",
            )
        }
        // Well corners are mapped from texture space to the drawn size; with the fallback well at
        // drawW 256, x0 = (12288+256)/512 = 24 and x1 = 232, so progress 0.5 clips the fill to 104
        // px.
        val well = wells[bar.skin] ?: FALLBACK_WELL
        val sx0 = x + map(well.x0, TEX_W, drawW)
        val sy0 = y + map(well.y0, TEX_H, drawH)
        val sx1 = x + map(well.x1, TEX_W, drawW)
        val sy1 = y + map(well.y1, TEX_H, drawH)
        val clipped = ((sx1 - sx0) * progress.coerceIn(0f, 1f)).toInt()
        // The scissor limits the full-size fill blit to the filled part of the well, and the frame
        // is drawn after it so it sits on top.
        if (clipped > 0) {
            graphics.enableScissor(sx0, sy0, sx0 + clipped, sy1)
            blitScaled(graphics, fillId, x, y, drawW, drawH)
            graphics.disableScissor()
        }
        blitScaled(graphics, frameId, x, y, drawW, drawH)
    }

    private fun blitScaled(
        graphics: GuiGraphicsExtractor,
        id: Identifier,
        x: Int,
        y: Int,
        drawW: Int,
        drawH: Int,
    ) {
        // The whole 512x128 source is scaled into the drawW by drawH rectangle.
        graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            id,
            x,
            y,
            0f,
            0f,
            drawW,
            drawH,
            TEX_W,
            TEX_H,
            TEX_W,
            TEX_H,
        )
    }

    /**
     * Integer scaling where the tex/2 term rounds halves up for non-negative inputs.
     */
    private fun map(px: Int, tex: Int, draw: Int): Int = (px * draw + tex / 2) / tex

    /**
     * Expects {"skins": {skin: {"well": [x0, y0, x1, y1]}}}; a missing resource, or any parse
     * failure such as a non-object skin entry, yields an empty map, so every skin falls back to
     * FALLBACK_WELL, while skins with no well array or fewer than four numbers are skipped and any
     * extra numbers are ignored.
     */
    private fun loadWells(client: Minecraft): Map<String, Well> {
        val resource = client.resourceManager.getResource(LAYOUT_ID)
        if (resource.isEmpty) return emptyMap()
        return runCatching {
            resource.get().open().use { stream ->
                val root = JsonParser.parseReader(InputStreamReader(stream, Charsets.UTF_8)).asJsonObject
                val skins = HashMap<String, Well>()
                root.getAsJsonObject("skins")?.entrySet()?.forEach { (key, value) ->
                    val well = value.asJsonObject.getAsJsonArray("well") ?: return@forEach
                    if (well.size() >= 4) {
                        skins[key] = Well(
                            well[0].asInt,
                            well[1].asInt,
                            well[2].asInt,
                            well[3].asInt,
                        )
                    }
                }
                skins
            }
        }.getOrElse { emptyMap() }
    }
}
