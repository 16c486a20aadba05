/*
 * Shows a centred card for one clan that owns a claim, with its relation, online members and war
 * score, and buttons to refresh, run /clan info or go back. init lays out the buttons and stores
 * the panel bounds that extractRenderState later draws. tick advances an opening progress from 0
 * to 1 over ten ticks, which eases both the widget fade and the panel alpha. The text lines are
 * rebuilt every frame from HfClanRelationStore and HfClaimFilter, so changes in those stores show
 * on the next frame.
 */
package dev.dorravo.client.config

import dev.dorravo.client.hud.HfChipButton
import dev.dorravo.client.hud.HfUiAnim
import dev.dorravo.client.hud.HfUiChrome
import dev.dorravo.client.network.HfClientChannel
import dev.dorravo.client.xaero.ClaimColor
import dev.dorravo.client.xaero.HfClaimFilter
import dev.dorravo.client.xaero.HfClanRelationStore
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** Карточка клана-владельца территории: отношение, онлайн, война и кнопка /clan info. */
class HfClaimCardScreen(
    private val parent: Screen?,
    private val clanId: Long,
    private val clanTag: String,
    private val clanName: String,
    private val color: String,
) : Screen(Component.literal("Клан [$clanTag]")) {

    private var panelX0 = 0
    private var panelY0 = 0
    private var panelX1 = 0
    private var panelY1 = 0
    private var openT = 0f

    override fun init() {
        clearWidgets()
        openT = 0f
        // Content width is capped at 300 and shrinks to leave 16 px on each side; for example, a
        // screen width of 250 gives contentW 218 and a panel width of 246 starting at x 2.
        val contentW = 300.coerceAtMost(width - 32)
        val pad = 14
        val btnH = 22
        panelX0 = (width - (contentW + pad * 2)) / 2
        panelY0 = 24
        panelX1 = panelX0 + contentW + pad * 2
        val left = panelX0 + pad
        val linesTop = panelY0 + 36
        // The buttons start 88 px below the text, which leaves room for eight 11 px lines, while
        // the list built in extractRenderState holds at most five.
        val btnTop = linesTop + 88
        addRenderableWidget(
            HfChipButton(left, btnTop, contentW, btnH, Component.literal("Обновить")) {
                // This only sends the request and waits for no reply, because the render pass
                // reads the stores again each frame.
                HfClientChannel.requestClaimInfo(clanId)
            },
        )
        addRenderableWidget(
            HfChipButton(left, btnTop + btnH + 5, contentW, btnH, Component.literal("/clan info $clanTag")) {
                val m = Minecraft.getInstance()
                // Closes every screen rather than returning to parent, then sends the command.
                m.gui.setScreen(null)
                m.player?.connection?.sendCommand("clan info $clanTag")
            },
        )
        addRenderableWidget(
            HfChipButton(left, btnTop + (btnH + 5) * 2, contentW, btnH, Component.literal("Назад")) { onClose() },
        )
        // The bottom edge is clamped to 4 px above the screen bottom, so on short screens the
        // buttons can extend past the panel.
        panelY1 = (btnTop + (btnH + 5) * 2 + btnH + pad).coerceAtMost(height - 4)
    }

    override fun tick() {
        super.tick()
        // Progress steps by 0.1 per tick and reaches 1 after ten ticks; init resets it to 0, so
        // every reopen or resize replays the fade.
        openT = (openT + 0.1f).coerceAtMost(1f)
        fadeWidgets(HfUiAnim.easeOutCubic(openT))
    }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        extractMenuBackground(graphics)
        val t = HfUiAnim.easeOutCubic(openT)
        // Panel and text alpha start at 0.45 rather than 0 and reach 1 together with the eased
        // progress.
        val enterA = (0.45f + 0.55f * t).coerceIn(0f, 1f)
        HfUiChrome.drawPanel(
            graphics, panelX0, panelY0, panelX1, panelY1, 0f,
            breath = HfUiAnim.breath(2600L) * 0.2f * t, alpha = enterA,
        )
        val titleCol = HfUiAnim.withAlpha(0xFFE8EEF4.toInt(), enterA)
        val mutedCol = HfUiAnim.withAlpha(0xFF9AA7B5.toInt(), enterA)
        graphics.centeredText(font, Component.literal("[$clanTag] $clanName"), width / 2, panelY0 + 10, titleCol)
        val swW = 14
        val swX = (width - swW) / 2
        val swY = panelY0 + 22
        graphics.fill(swX, swY, swX + swW, swY + 6, HfUiAnim.withAlpha(ClaimColor.swatchArgb(color), enterA))

        val brief = HfClanRelationStore.brief(clanId)
        val relation = HfClaimFilter.relationLabel(clanId)
        val war = HfClanRelationStore.warVersus(clanId)
        val lines = buildList {
            add("Отношение: $relation")
            if (brief != null) {
                // The total is raised to at least the online count, so 5 online with a reported 3
                // members shows 5 / 5.
                add("Онлайн: ${brief.onlineCount} / ${brief.memberCount.coerceAtLeast(brief.onlineCount)}")
                if (brief.online.isNotEmpty()) {
                    // Lists up to eight names; with 11 online, the next line reads "…ещё 3".
                    add(brief.online.take(8).joinToString(", "))
                    if (brief.online.size > 8) add("…ещё ${brief.online.size - 8}")
                } else add("Сейчас никто не в сети")
            } else add("Онлайн: загрузка…")
            if (war != null) add("Война: ${war.attackerTag} ${war.attackerScore}:${war.defenderScore} ${war.defenderTag}")
            else add("Активной войны с вами нет")
        }
        var ly = panelY0 + 36
        for (line in lines) {
            graphics.centeredText(font, Component.literal(line), width / 2, ly, mutedCol)
            ly += 11
        }
        // Widgets are drawn last, on top of the panel and text.
        super.extractRenderState(graphics, mouseX, mouseY, delta)
    }

    override fun onClose() {
        // Returns to the screen that opened the card, or closes all screens when parent is null.
        minecraft.gui.setScreen(parent)
    }
}
