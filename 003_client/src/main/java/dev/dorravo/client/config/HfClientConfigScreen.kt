/*
 * A client settings screen lays out a centered panel of chip widgets for the daily HUD, the Xaero
 * screen, the menu and overlay toggles, and the voice-pack manifest URL, with sizes taken from
 * Metrics for the current GUI size. init rebuilds all widgets and records the panel bounds and the
 * label and status rows, where -1 marks a hidden row. tick advances the fade-in and refreshes the
 * status each tick. extractRenderState then draws the panel, the title, the URL label and up to
 * three status lines from shared fields that refreshStatus and the refresh button write.
 */
package dev.dorravo.client.config

import dev.dorravo.client.DorraVoClientMod
import dev.dorravo.client.audio.HfVoicePackCache
import dev.dorravo.client.audio.HfVoicePackSync
import dev.dorravo.client.hud.HfChipButton
import dev.dorravo.client.hud.HfChipCheckbox
import dev.dorravo.client.hud.HfChipCycleButton
import dev.dorravo.client.hud.HfUiAnim
import dev.dorravo.client.hud.HfUiChrome
import dev.dorravo.client.hud.HfVoicePackOverlay
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** Экран клиентских настроек: HUD ежедневок, Xaero и voice-pack. */
class HfClientConfigScreen(private val parent: Screen?) : Screen(Component.literal("Horizon Frontier Client")) {
	/**
	 * Assigned in init before the save, refresh and done lambdas, which read it when clicked.
	 */
	private lateinit var urlBox: EditBox
	private var statusLine: String = ""
	/**
	 * Starts at the same value refreshStatus and the status renderer use as the fallback accent.
	 */
	private var statusAccent: Int = -6641739

	private var panelX0: Int = 0
	private var panelY0: Int = 0
	private var panelX1: Int = 0
	private var panelY1: Int = 0
	/**
	 * -1 means the row was not laid out for this screen size, and rendering checks for values of
	 * zero or more.
	 */
	private var urlLabelY: Int = -1
	private var statusBlockY: Int = -1
	private var showStatus = true
	private var showUrlLabel = true

	/**
	 * Open progress from 0 to 1, reset by every init so a re-layout replays the fade-in.
	 */
	private var openT: Float = 0f

	override fun init() {
		// init runs again when the screen is resized, so old widgets are removed first to avoid
		// duplicates.
		clearWidgets()
		refreshStatus()
		openT = 0f
		val m = Metrics.forScreen(width, height)
		showStatus = m.showStatus
		showUrlLabel = m.showUrlLabel
		// The panel is contentW plus two pads wide. For a 400x320 GUI this gives contentW 320 and
		// pad 14, so the panel is 348 wide and panelX0 is 26.
		panelX0 = (width - (m.contentW + m.pad * 2)) / 2
		panelY0 = m.margin
		panelX1 = panelX0 + m.contentW + m.pad * 2
		val x = panelX0 + m.pad
		// y is a running cursor: gap separates rows within a group and section separates groups.
		var y = panelY0 + m.header

		addRenderableWidget(
			HfChipCheckbox(
				x,
				y,
				m.contentW,
				m.row,
				if (m.compact) "HUD ежедневник" else "HUD ежедневник / проходка",
				HfClientConfig.showDailyHud(),
				{ HfClientConfig.setShowDailyHud(it) },
			).apply {
				setTooltip(
					Tooltip.create(
						Component.literal(
							"Показывать блок ежедневок и проходки в мире\n(обычно под миникартой). Выключи, если мешает.",
						),
					),
				)
			},
		)
		y += m.row + m.gap

		addRenderableWidget(
			HfChipCycleButton(
				x,
				y,
				m.contentW,
				m.row,
				"Якорь HUD",
				DailyHudAnchor.entries.toList(),
				HfClientConfig.anchor(),
				{ it.displayName() },
				onChange = { HfClientConfig.setAnchor(it) },
			).apply {
				setTooltip(
					Tooltip.create(
						Component.literal(
							"Где показывать прогресс ежедневок в мире.\nВ игре: H — сменить якорь, Shift+стрелки — сдвинуть.\nИли «Переместить HUD…» — перетащить мышкой.",
						),
					),
				)
			},
		)
		y += m.row + m.gap

		addRenderableWidget(
			HfChipButton(
				x,
				y,
				m.contentW,
				m.row,
				Component.literal("Переместить HUD…"),
			) {
				minecraft.gui.setScreen(HfHudEditScreen(this))
			}.apply {
				setTooltip(
					Tooltip.create(
						Component.literal("Перетащить блок ежедневок и проходки на экране (как в Xaero)."),
					),
				)
			},
		)
		y += m.row + m.section

		addRenderableWidget(
			HfChipButton(
				x,
				y,
				m.contentW,
				m.row,
				Component.literal(if (m.compact) "Xaero's…" else "Xaero's карта…"),
			) {
				minecraft.gui.setScreen(HfXaeroSettingsScreen(this))
			}.apply {
				setTooltip(
					Tooltip.create(
						Component.literal("Minimap / World Map: приваты кланов и прозрачность."),
					),
				)
			},
		)
		y += m.row + m.section

		addRenderableWidget(
			HfChipCycleButton(
				x,
				y,
				m.contentW,
				m.row,
				if (m.compact) "Статус меню" else "Статус на главном",
				listOf(true, false),
				HfClientConfig.showTitleStatus(),
				{ if (it) "Вкл" else "Выкл" },
				onChange = { HfClientConfig.setShowTitleStatus(it) },
			).apply {
				setTooltip(
					Tooltip.create(
						Component.literal("Карточка voice-pack под чипом HF на главном экране."),
					),
				)
			},
		)
		y += m.row + m.gap

		addRenderableWidget(
			HfChipCycleButton(
				x,
				y,
				m.contentW,
				m.row,
				"Оверлей голосов",
				listOf(true, false),
				HfClientConfig.showVoiceSyncHud(),
				{ if (it) "Вкл" else "Выкл" },
				onChange = { HfClientConfig.setShowVoiceSyncHud(it) },
			).apply {
				setTooltip(
					Tooltip.create(
						Component.literal("Прогресс загрузки голосов NPC при синхронизации voice-pack."),
					),
				)
			},
		)
		y += m.row + m.section

		// The label row takes height only outside compact mode. In compact mode labelH is 0 as
		// well.
		if (showUrlLabel) {
			urlLabelY = y
			y += m.labelH
		} else {
			urlLabelY = -1
		}
		urlBox = EditBox(font, x, y, m.contentW, m.row, Component.literal("Voice-pack URL")).apply {
			setMaxLength(512)
			setBordered(true)
			setTextColor(-1511692)
			value = HfClientConfig.voicePackManifestUrl()
			setHint(Component.literal("URL manifest.json"))
			setTooltip(
				Tooltip.create(
					Component.literal(
						"Адрес manifest.json voice-pack на CDN.\nКлиент скачивает только изменившиеся OGG при запуске игры.",
					),
				),
			)
		}
		addRenderableWidget(urlBox)
		y += m.row + m.gap

		// Two buttons share one row. With contentW 320 and gap 5 each is 157 wide, and the second
		// starts at x + 162.
		val half = (m.contentW - m.gap) / 2
		addRenderableWidget(
			HfChipButton(
				x,
				y,
				half,
				m.row,
				Component.literal(if (m.compact) "Сохранить" else "Сохранить URL"),
			) {
				// Saves first, so refreshStatus reads the new configuration at once.
				HfClientConfig.setVoicePackManifestUrl(urlBox.value)
				refreshStatus()
			}.apply {
				setTooltip(Tooltip.create(Component.literal("Записать URL в config/dorravo-client.json")))
			},
		)
		addRenderableWidget(
			HfChipButton(
				x + half + m.gap,
				y,
				half,
				m.row,
				Component.literal(if (m.compact) "Обновить" else "Обновить голоса"),
			) {
				// The URL is stored before the sync starts. If startBackgroundSync returns false,
				// a sync is already running. The text set here lasts only until the next tick's
				// refreshStatus overwrites it.
				HfClientConfig.setVoicePackManifestUrl(urlBox.value)
				statusLine = "Голоса: проверка…"
				statusAccent = -1523600
				if (!HfVoicePackSync.startBackgroundSync()) {
					statusLine = "Голоса: уже идёт проверка…"
					statusAccent = -1523600
				}
			}.apply {
				setTooltip(
					Tooltip.create(
						Component.literal("Сразу проверить manifest и докачать изменённые файлы голосов."),
					),
				)
			},
		)
		y += m.row + m.section

		if (showStatus) {
			statusBlockY = y
			y += m.statusH
		} else {
			statusBlockY = -1
		}

		addRenderableWidget(
			HfChipButton(
				x,
				y,
				m.contentW,
				m.row,
				Component.literal("Готово"),
			) {
				// Only this button stores the box contents; other ways of closing go straight to
				// onClose.
				HfClientConfig.setVoicePackManifestUrl(urlBox.value)
				onClose()
			}.apply {
				setTooltip(Tooltip.create(Component.literal("Сохранить URL и закрыть настройки")))
			},
		)
		y += m.row + m.pad

		// Keeps the panel bottom at least 2 pixels above the screen edge when the rows overflow.
		panelY1 = minOf(y, height - 2)
	}

	override fun tick() {
		super.tick()
		// Steps of 0.09 reach the clamp of 1 on the 12th tick.
		openT = minOf(openT + 0.09f, 1f)
		fadeWidgets(HfUiAnim.easeOutCubic(openT))
		refreshStatus()
	}

	override fun extractRenderState(gui: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, deltaTicks: Float) {
		extractMenuBackground(gui)
		val t = HfUiAnim.easeOutCubic(openT)
		// Alpha rises from 0.4 at open to 1.0 once the animation ends.
		val a = (0.4f + 0.6f * t).coerceIn(0f, 1f)
		// Scaled by t, so the breathing effect is zero while the panel first appears.
		val breath = HfUiAnim.breath(3200L) * 0.25f * t
		HfUiChrome.drawPanel(
			gui,
			panelX0,
			panelY0,
			panelX1,
			panelY1,
			breath = breath,
			alpha = a,
		)

		val cy = panelY0 + 8
		val titleC = HfUiAnim.withAlpha(-1511692, a)
		val metaC = HfUiAnim.withAlpha(-6641739, a)
		gui.centeredText(font, title, width / 2, cy, titleC)
		gui.centeredText(font, Component.literal("v${DorraVoClientMod.MOD_VERSION}"), width / 2, cy + 10, metaC)

		if (showUrlLabel && urlLabelY >= 0) {
			gui.text(font, "Voice-pack URL", panelX0 + 16, urlLabelY + 1, metaC, false)
		}
		if (showStatus && statusBlockY >= 0) {
			val lines = statusLines()
			var y = statusBlockY
			// Lines stop before their 10-pixel height would cross maxY, and each line advances 11
			// pixels.
			val maxY = panelY1 - 24 - 4
			for ((i, line) in lines.withIndex()) {
				if (y + 10 > maxY) break
				// Only the first line, the sync headline or the progress line, uses the accent.
				val col = when (i) {
					0 -> statusAccent
					else -> -6641739
				}
				gui.centeredText(font, Component.literal(line), width / 2, y, HfUiAnim.withAlpha(col, a))
				y += 11
			}
		}

		HfVoicePackOverlay.drawBottomBar(gui, width, height)
		// Widgets are drawn after the panel and text, so they stay on top.
		super.extractRenderState(gui, mouseX, mouseY, deltaTicks)
	}

	override fun onClose() {
		minecraft.gui.setScreen(parent)
	}

	private fun refreshStatus() {
		val sync = HfVoicePackSync.state()
		val idx = HfVoicePackCache.loadIndex()
		val now = System.currentTimeMillis()
		// A banner counts only while its deadline is in the future and its message is not blank.
		val bannerActive = sync.bannerUntilMs > now && sync.message.isNotBlank()
		statusLine = buildString {
			append("Голоса: ")
			// The first match wins: an active sync, then a banner, then an error, then the cached
			// manifest version, then the never-synced text.
			when {
				sync.active -> append(sync.message.ifBlank { "синхронизация…" })
				bannerActive -> append(sync.message)
				sync.lastError.isNotBlank() -> append("ошибка — ${sync.lastError}")
				idx.manifestVersion.isNotBlank() ->
					append("v${idx.manifestVersion} · ${idx.files.size} файл(ов)")
				else -> append("ещё не синхронизированы")
			}
		}
		// A banner with an error takes the error accent before the plain banner accent.
		statusAccent = when {
			sync.active -> -1523600
			bannerActive && sync.lastError.isNotBlank() -> -2074022
			bannerActive -> -8519760
			sync.lastError.isNotBlank() -> -2074022
			else -> -6641739
		}
	}

	private fun statusLines(): List<String> {
		val sync = HfVoicePackSync.state()
		HfVoicePackCache.loadIndex()
		val lines = mutableListOf<String>()
		lines += statusLine
		if (!showStatus) return lines
		lines += "Кэш: resourcepacks/DorraVoNpcVoices"
		lines += "Конфиг: ${HfClientConfig.configPath().fileName}"
		// Progress goes to the front and takes the accent. With total 40, the lines become
		// progress, status and cache, and take(3) drops the config line.
		if (sync.active && sync.total > 0) {
			lines.add(0, "Загрузка ${sync.completed}/${sync.total}")
		}
		return lines.take(3)
	}

	private data class Metrics(
		val compact: Boolean,
		val contentW: Int,
		val pad: Int,
		val margin: Int,
		val header: Int,
		val row: Int,
		val gap: Int,
		val section: Int,
		val labelH: Int,
		val statusH: Int,
		val showStatus: Boolean,
		val showUrlLabel: Boolean,
	) {
		companion object {
			fun forScreen(guiW: Int, guiH: Int): Metrics {
				// Compact starts below 300 high or 360 wide, and tiny below 250 high. A 427x240
				// GUI is both, giving margin 4, no URL label and no status block.
				val compact = guiH < 300 || guiW < 360
				val tiny = guiH < 250
				return Metrics(
					compact = compact,
					contentW = minOf(if (compact) 280 else 320, guiW - 32),
					pad = if (compact) 10 else 14,
					margin = if (tiny) 4 else 8,
					header = if (compact) 28 else 36,
					row = if (compact) 18 else 22,
					gap = if (compact) 3 else 5,
					section = if (compact) 6 else 10,
					labelH = if (compact) 0 else 12,
					statusH = when {
						// Zero height when tiny, matching showStatus being false, so no status
						// space is reserved.
						tiny -> 0
						compact -> 14
						else -> 36
					},
					showStatus = !tiny,
					showUrlLabel = !compact,
				)
			}
		}
	}
}
