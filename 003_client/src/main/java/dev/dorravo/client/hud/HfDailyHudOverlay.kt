/*
 * Holds up to three unclaimed daily quests as ready-made text and draws them on the HUD just
 * before the chat element. update turns quest data into lines stored in an atomic reference, and
 * the HUD callback reads that reference each frame. The callback gets its origin from
 * HfDailyHudLayout and paints a backdrop that also spans the pass line, but it writes only the
 * daily lines. Drawing is skipped when there is no player, the HUD is hidden, the config turns it
 * off, or no lines are held.
 */
package dev.dorravo.client.hud

import dev.dorravo.client.config.HfClientConfig
import java.util.concurrent.atomic.AtomicReference
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.resources.Identifier

object HfDailyHudOverlay {
    /**
     * update and clear replace the whole list, so a frame reading it always sees one complete
     * list.
     */
    private val lines = AtomicReference<List<String>>(emptyList())

    private val ELEMENT_ID = Identifier.fromNamespaceAndPath("dorravo", "daily_progress")

    fun register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, ELEMENT_ID) { graphics, tickCounter ->
            extract(graphics, tickCounter)
        }
    }

    /**
     * Claimed quests are dropped before take(3), so the three slots go to unclaimed quests in
     * input order. Complete quests show a fixed word; the others show progress/target, such as
     * 5/32.
     */
    fun update(quests: List<DailyQuestLine>) {
        lines.set(
            quests.filter { quest -> !quest.claimed }.take(3).map { quest ->
                val status = when {
                    quest.claimed -> "\u2713"
                    quest.complete -> "\u0433\u043e\u0442\u043e\u0432\u043e"
                    else -> "${quest.progress}/${quest.target}"
                }
                "${quest.name}: $status"
            },
        )
    }

    private fun extract(graphics: GuiGraphicsExtractor, tickCounter: DeltaTracker) {
        val client = Minecraft.getInstance()
        if (client.player == null || client.gui.hud.isHidden) return
        if (!HfClientConfig.showDailyHud()) return
        val textLines = lines.get()
        if (textLines.isEmpty()) return
        val (startX, startY) = HfDailyHudLayout.resolveOrigin(textLines)
        val passLine = HfPassHudOverlay.currentLine()
        // The pass line is added only to size the backdrop, so one panel covers both parts.
        val stackLines = if (passLine != null) textLines + passLine else textLines
        HfDailyHudLayout.drawStackBackdrop(graphics, client.font, stackLines, startX, startY)
        var y = startY
        val lineHeight = HfDailyHudLayout.lineHeight()
        textLines.forEach { line ->
            graphics.text(client.font, line, startX, y, 0xE0FFFFFF.toInt(), true)
            y += lineHeight
        }
    }

    fun lineCount(): Int = lines.get().size

    fun activeLines(): List<String> = lines.get()

    fun clear() {
        lines.set(emptyList())
    }

    /**
     * Raw quest state passed to update; progress and target are printed as they are.
     */
    data class DailyQuestLine(
        val name: String,
        val progress: Long,
        val target: Long,
        val complete: Boolean,
        val claimed: Boolean,
    )
}
