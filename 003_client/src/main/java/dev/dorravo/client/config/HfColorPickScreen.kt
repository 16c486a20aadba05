/*
 * Offers a color picker screen where a hex text box, three 0–255 RGB sliders and a grid of palette
 * presets all edit one packed rgb value. Each input path writes rgb and then pushes it back into
 * the other controls with the syncing flag raised, so their callbacks ignore the echo. init lays
 * out the panel, widgets and preset grid and stores the geometry that mouseClicked and
 * extractRenderState reuse. Done passes the canonical hex form of rgb to onApply and returns to
 * the parent screen, while Cancel only returns.
 */
package dev.dorravo.client.config

import dev.dorravo.client.hud.HfChipButton
import dev.dorravo.client.hud.HfChipSlider
import dev.dorravo.client.hud.HfUiAnim
import dev.dorravo.client.hud.HfUiChrome
import dev.dorravo.client.xaero.ClaimColor
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

/** Дружественный выбор цвета: HEX, RGB-слайдеры + пресеты + свотч. */
class HfColorPickScreen(
    private val parent: Screen?,
    private val titleText: String,
    initial: String,
    private val onApply: (String) -> Unit
) : Screen(Component.literal(titleText)) {

    private var panelX0 = 0
    private var panelY0 = 0
    private var panelX1 = 0
    private var panelY1 = 0
    private var openT = 0f

    /**
     * The single source of truth for the picked color, kept as a 0xRRGGBB int.
     */
    private var rgb = 0
    private lateinit var hexBox: EditBox
    private lateinit var sliderR: HfChipSlider
    private lateinit var sliderG: HfChipSlider
    private lateinit var sliderB: HfChipSlider
    /**
     * Raised while code writes into the hex box or sliders, so their responders do not feed the
     * same change back into rgb.
     */
    private var syncing = false

    private var presetCell = 14
    private var presetCols = 7
    private var presetY = 0
    private var presetLeft = 0
    private var swatchX = 0
    private var swatchY = 0
    private var swatchSize = 22

    /**
     * Runs once at construction, so rgb survives later init calls such as a window resize, while
     * the widgets are rebuilt from it.
     */
    init { rgb = ClaimColor.resolveRgb(initial) }

    override fun init() {
        // init can run again on resize, so old widgets are removed first to avoid duplicates.
        clearWidgets()
        openT = 0f
        // Compact mode shrinks sizes on small windows. At 400×320 it is off, so contentW is 300,
        // pad is 14, and panelX0 = (400 − 328) / 2 = 36.
        val compact = height < 300 || width < 360
        val contentW = (if (compact) 280 else 300).coerceAtMost(width - 32)
        val pad = if (compact) 10 else 14
        val row = if (compact) 18 else 22
        val sliderH = if (compact) 24 else 28
        val gap = if (compact) 3 else 5
        val header = if (compact) 28 else 36

        panelX0 = (width - (contentW + pad * 2)) / 2
        panelY0 = if (height < 250) 4 else 8
        panelX1 = panelX0 + contentW + pad * 2

        val left = panelX0 + pad
        var y = panelY0 + header

        // The swatch is a square as tall as a row and sits right of the hex box, so the box width
        // subtracts the swatch and a gap.
        swatchSize = row
        swatchX = left + contentW - swatchSize
        swatchY = y

        val hexW = contentW - swatchSize - gap
        hexBox = EditBox(font, left, y, hexW, row, Component.literal("HEX"))
        hexBox.setMaxLength(9)
        hexBox.setBordered(true)
        hexBox.setTextColor(0xFFE8EEF4.toInt())
        hexBox.value = ClaimColor.toHex(rgb)
        hexBox.setHint(Component.literal("#RRGGBB"))
        // Only text that parses updates rgb. Partial input like "#12" leaves the color as is, and
        // the box text is never rewritten here, so typing is not disturbed.
        hexBox.setResponder { text ->
            if (syncing) return@setResponder
            ClaimColor.tryParseHex(text)?.let { parsed ->
                syncing = true
                rgb = parsed
                sliderR.setValue(ClaimColor.red(rgb), false)
                sliderG.setValue(ClaimColor.green(rgb), false)
                sliderB.setValue(ClaimColor.blue(rgb), false)
                syncing = false
            }
        }
        hexBox.setTooltip(Tooltip.create(Component.literal("HEX: #RGB или #RRGGBB")))
        addRenderableWidget(hexBox)
        y += row + gap + 4

        // Each slider rebuilds rgb from its own new channel and the other two current channels,
        // then setRgb syncs every control.
        sliderR = HfChipSlider(left, y, contentW, sliderH, "R", 0, 255, ClaimColor.red(rgb)) { v ->
            if (syncing) return@HfChipSlider
            setRgb(ClaimColor.packRgb(v, ClaimColor.green(rgb), ClaimColor.blue(rgb)))
        }
        addRenderableWidget(sliderR)
        y += sliderH + gap

        sliderG = HfChipSlider(left, y, contentW, sliderH, "G", 0, 255, ClaimColor.green(rgb)) { v ->
            if (syncing) return@HfChipSlider
            setRgb(ClaimColor.packRgb(ClaimColor.red(rgb), v, ClaimColor.blue(rgb)))
        }
        addRenderableWidget(sliderG)
        y += sliderH + gap

        sliderB = HfChipSlider(left, y, contentW, sliderH, "B", 0, 255, ClaimColor.blue(rgb)) { v ->
            if (syncing) return@HfChipSlider
            setRgb(ClaimColor.packRgb(ClaimColor.red(rgb), ClaimColor.green(rgb), v))
        }
        addRenderableWidget(sliderB)
        y += sliderH + gap + 6

        presetLeft = left
        presetY = y
        val presetGap = 3
        presetCell = if (compact) 12 else 14
        presetCols = 7
        // Ceiling division: 16 palette keys with 7 columns gives (16 + 6) / 7 = 3 rows.
        val presetRows = (ClaimColor.paletteKeys.size + presetCols - 1) / presetCols
        y += presetRows * (presetCell + presetGap) + gap + 4

        val half = (contentW - gap) / 2
        addRenderableWidget(HfChipButton(
            left, y, half, row,
            Component.literal("Готово")
        ) {
            // The color is handed over only on Done, as canonical hex text.
            onApply(ClaimColor.canonicalize(ClaimColor.toHex(rgb)))
            onClose()
        })
        addRenderableWidget(HfChipButton(
            left + half + gap, y, half, row,
            Component.literal("Отмена")
        ) { onClose() })

        y += row + pad
        // Clamped so the panel background stops two pixels above the screen bottom.
        panelY1 = y.coerceAtMost(height - 2)
    }

    private fun setRgb(next: Int) {
        // Masks off anything above 24 bits so hex, sliders and swatch always see a plain RGB
        // value.
        rgb = next and 0xFFFFFF
        syncing = true
        hexBox.value = ClaimColor.toHex(rgb)
        sliderR.setValue(ClaimColor.red(rgb), false)
        sliderG.setValue(ClaimColor.green(rgb), false)
        sliderB.setValue(ClaimColor.blue(rgb), false)
        syncing = false
    }

    override fun tick() {
        super.tick()
        // Advances about 0.09 per tick, reaching 1 on the twelfth tick. init resets it to 0, so
        // the open animation replays after a resize.
        openT = (openT + 0.09f).coerceAtMost(1f)
        fadeWidgets(HfUiAnim.easeOutCubic(openT))
    }

    override fun mouseClicked(event: MouseButtonEvent, isDoubleClick: Boolean): Boolean {
        // Left clicks on a preset are consumed here, before the regular widgets see them.
        if (event.button() == 0 && hitPreset(event.x().toInt(), event.y().toInt())) return true
        return super.mouseClicked(event, isDoubleClick)
    }

    /**
     * Repeats the render loop's grid math, including the fixed 3-pixel gap. Both places must
     * change together or clicks will miss the drawn cells.
     */
    private fun hitPreset(mx: Int, my: Int): Boolean {
        for (i in ClaimColor.paletteKeys.indices) {
            val col = i % presetCols
            val row = i / presetCols
            val x0 = presetLeft + col * (presetCell + 3)
            val y0 = presetY + row * (presetCell + 3)
            // Ranges are half-open, so the gap between cells hits nothing.
            if (mx in x0 until x0 + presetCell && my in y0 until y0 + presetCell) {
                setRgb(ClaimColor.resolveRgb(ClaimColor.paletteKeys[i]))
                return true
            }
        }
        return false
    }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        extractMenuBackground(graphics)
        val t = HfUiAnim.easeOutCubic(openT)
        // Panel and text fade from 40% to full opacity as the eased open progress goes from 0 to
        // 1.
        val a = (0.40f + 0.60f * t).coerceIn(0f, 1f)
        val breath = HfUiAnim.breath(2800L) * 0.25f * t
        HfUiChrome.drawPanel(
            graphics, panelX0, panelY0, panelX1, panelY1,
            breath = breath, alpha = a
        )

        graphics.centeredText(font, title, width / 2, panelY0 + 8, HfUiAnim.withAlpha(0xFFE8EEF4.toInt(), a))
        graphics.centeredText(font, Component.literal("HEX · RGB · пресеты"),
            width / 2, panelY0 + 18, HfUiAnim.withAlpha(0xFF9AA7B5.toInt(), a))

        // The preview goes through the same swatch conversion as the presets, so it looks like a
        // matching preset cell.
        val preview = ClaimColor.swatchArgb(ClaimColor.toHex(rgb))
        graphics.fill(swatchX, swatchY, swatchX + swatchSize, swatchY + swatchSize,
            HfUiAnim.withAlpha(preview, a))
        // Рамка свотча
        graphics.fill(swatchX, swatchY, swatchX + swatchSize, swatchY + 1,
            HfUiAnim.withAlpha(0xFF243040.toInt(), a))
        graphics.fill(swatchX, swatchY + swatchSize - 1, swatchX + swatchSize, swatchY + swatchSize,
            HfUiAnim.withAlpha(0xFF243040.toInt(), a))
        graphics.fill(swatchX, swatchY, swatchX + 1, swatchY + swatchSize,
            HfUiAnim.withAlpha(0xFF243040.toInt(), a))
        graphics.fill(swatchX + swatchSize - 1, swatchY, swatchX + swatchSize, swatchY + swatchSize,
            HfUiAnim.withAlpha(0xFF243040.toInt(), a))

        val selected = rgb
        for (i in ClaimColor.paletteKeys.indices) {
            val col = i % presetCols
            val row = i / presetCols
            val x0 = presetLeft + col * (presetCell + 3)
            val y0 = presetY + row * (presetCell + 3)
            val c = ClaimColor.swatchArgb(ClaimColor.paletteKeys[i])
            graphics.fill(x0, y0, x0 + presetCell, y0 + presetCell, HfUiAnim.withAlpha(c, a))
            // A preset is outlined in the accent color when its resolved RGB equals the current
            // color. Two presets with the same RGB would both be outlined.
            val isSel = ClaimColor.resolveRgb(ClaimColor.paletteKeys[i]) == selected
            val edge = if (isSel) 0xFF3ECFBF.toInt() else 0xFF243040.toInt()
            graphics.fill(x0, y0, x0 + presetCell, y0 + 1, HfUiAnim.withAlpha(edge, a))
            graphics.fill(x0, y0 + presetCell - 1, x0 + presetCell, y0 + presetCell, HfUiAnim.withAlpha(edge, a))
            graphics.fill(x0, y0, x0 + 1, y0 + presetCell, HfUiAnim.withAlpha(edge, a))
            graphics.fill(x0 + presetCell - 1, y0, x0 + presetCell, y0 + presetCell, HfUiAnim.withAlpha(edge, a))
        }

        // Called last so the widgets draw over the panel and swatches.
        super.extractRenderState(graphics, mouseX, mouseY, delta)
    }

    override fun onClose() {
        // Cancel, Done and the default close action all come here and return to the parent, which
        // may be null.
        minecraft.gui.setScreen(parent)
    }
}
