/*
 * Draws a one-line HUD readout of how much time a pass has left. It is attached in front of the
 * chat layer. update() and clear() write the shared state into an atomic and volatile fields, and
 * the HUD callback reads them on every frame. currentLine() builds the text and keeps it in a
 * cache until either the expiry time or the whole number of remaining minutes changes. extract()
 * draws nothing when there is no player, the HUD is hidden, the config option is off or update()
 * has not enabled the element.
 */
package dev.dorravo.client.hud

import dev.dorravo.client.config.HfClientConfig
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.resources.Identifier

/**
 * HUD-элемент со сроком пропуска; подключается перед чатом,
 * не рисуется при скрытом HUD.
 */
object HfPassHudOverlay {
    private val ELEMENT_ID = Identifier.fromNamespaceAndPath("dorravo", "pass_status")

    private val visible = AtomicReference(false)
    /**
     * Holds the expiry time in epoch millis, or NO_PASS_MARKER when the element is enabled without
     * a time. clear() sets it to 0, and clear() also sets visible to false.
     */
    private val expiresAtMs = AtomicLong(0L)

    /**
     * cachedLine is reused only while cachedExpires and cachedBucket match the current inputs. The
     * MIN_VALUE starting values force a rebuild on the first call.
     */
    @Volatile
    private var cachedLine: String? = null

    @Volatile
    private var cachedExpires = Long.MIN_VALUE

    @Volatile
    private var cachedBucket = Long.MIN_VALUE

    /** `-1` — прохода нет, иначе epoch millis. */
    private const val NO_PASS_MARKER = -1L

    fun register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, ELEMENT_ID) { graphics, tickCounter ->
            extract(graphics, tickCounter)
        }
    }

    /**
     * A null expiry still shows the element, as the no-pass state. Only enabled=false hides it.
     */
    fun update(enabled: Boolean, expiresAt: Long?) {
        if (!enabled) {
            clear()
            return
        }
        visible.set(true)
        expiresAtMs.set(expiresAt ?: NO_PASS_MARKER)
    }

    fun clear() {
        visible.set(false)
        expiresAtMs.set(0L)
        cachedLine = null
        cachedExpires = Long.MIN_VALUE
        cachedBucket = Long.MIN_VALUE
    }

    fun isShowing(): Boolean = visible.get()

    /**
     * The bucket is the number of whole minutes left. With 125,000 ms left the bucket is 2, so the
     * text is rebuilt only once less than 120,000 ms remain. The absent and expired states both
     * map to -1, and the comparison on `at` tells them apart.
     */
    fun currentLine(): String? {
        if (!visible.get()) return null
        val at = expiresAtMs.get()
        val now = System.currentTimeMillis()
        val bucket = if (at == NO_PASS_MARKER || at <= now) NO_PASS_MARKER else (at - now) / 60_000L

        if (cachedExpires == at && cachedBucket == bucket) {
            cachedLine?.let { return it }
        }

        val line = when {
            at == NO_PASS_MARKER -> "\u041f\u0440\u043e\u0445\u043e\u0434\u043a\u0430: \u043d\u0435\u0442"
            at <= now -> "\u041f\u0440\u043e\u0445\u043e\u0434\u043a\u0430: \u0438\u0441\u0442\u0435\u043a\u043b\u0430"
            else -> formatLine(at, now)
        }
        cachedLine = line
        cachedExpires = at
        cachedBucket = bucket
        return line
    }

    private fun extract(graphics: GuiGraphicsExtractor, tickCounter: DeltaTracker) {
        val client = Minecraft.getInstance()
        if (client.player == null || client.gui.hud.isHidden()) return
        if (!HfClientConfig.showDailyHud()) return
        if (!visible.get()) return

        val line = currentLine() ?: return
        // The text is drawn red-tinted when it contains either substring of the two fixed no-time
        // strings, and green otherwise. The top byte 0xE0 makes it partly transparent.
        val textColor = if (line.contains("\u043d\u0435\u0442") || line.contains("\u0438\u0441\u0442\u0435\u043a\u043b\u0430")) {
            0xE0FF6B6B.toInt()
        } else {
            0xE06BFF8A.toInt()
        }

        // A backdrop is drawn here only when the daily overlay has no lines of its own.
        val anchorDaily = HfDailyHudOverlay.activeLines().isEmpty()
        val origin = HfDailyHudLayout.resolvePassOrigin(line)
        val x = origin.first
        val y = origin.second
        if (anchorDaily) {
            HfDailyHudLayout.drawStackBackdrop(graphics, client.font, listOf(line), x, y)
        }
        graphics.text(client.font, line, x, y, textColor, true)
    }

    /**
     * Example: a diff of 90,061,000 ms gives 1 day, 1 hour and 1 minute. When days is above 0 the
     * minutes are dropped. Under one minute left shows "0" minutes.
     */
    private fun formatLine(expiresAt: Long, now: Long): String {
        val diff = expiresAt - now
        if (diff <= 0L) return "\u041f\u0440\u043e\u0445\u043e\u0434\u043a\u0430: \u0438\u0441\u0442\u0435\u043a\u043b\u0430"
        val days = diff / 86_400_000L
        val hours = (diff % 86_400_000L) / 3_600_000L
        val minutes = (diff % 3_600_000L) / 60_000L
        val remaining = when {
            days > 0 -> "$days \u0434\u043d. $hours \u0447."
            hours > 0 -> "$hours \u0447. $minutes \u043c."
            else -> "$minutes \u043c."
        }
        return "\u041f\u0440\u043e\u0445\u043e\u0434\u043a\u0430: $remaining"
    }
}
