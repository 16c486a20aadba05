package dev.dorravo.visual

import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.config.VisualConfig
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.client.DeltaTracker
import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Дебаг ветра — 3D-стрелка перед камерой, поток-линии у игрока и панель в правом
 * верхнем углу HUD.
 *
 * Клавиша (по умолчанию **P**) переключает режим; переключение пишет строку
 * в оверлей над хотбаром. Состояние — [VisualConfig.windDebug].
 */
object WindDebug {
    /** Тонкий «отрезок» по оси +Z длиной 1 — основание 3D-стрелки и линий потока. */
    private val line: VoxelShape = Shapes.box(-0.006, -0.006, 0.0, 0.006, 0.006, 1.0)

    // Переиспользуемые векторы/кватернион — в render-потоке, чтобы не аллоцировать кадр.
    private val tmpDir = Vector3f()
    private val tmpQuat = Quaternionf()

    /** Хоткей переключения — регистрируется один раз в [register]. */
    private var key: KeyMapping? = null
    /** Прошлое состояние клавиши — чтобы ловить нажатие (фронт), а не удержание. */
    private var keyWasDown = false

    /** Регистрирует клавишу, тик-обработчик и слой HUD-панели. */
    fun register(category: KeyMapping.Category) {
        key = KeyMappingHelper.registerKeyMapping(
            KeyMapping(
                "key.dorravo-visual.wind_debug",
                InputConstants.Type.KEYSYM,
                80, // P
                category,
            ),
        )
        ClientTickEvents.END_CLIENT_TICK.register { tick(it) }
        // DEBUG-панель рисуется перед чатом.
        HudElementRegistry.attachElementBefore(
            VanillaHudElements.CHAT,
            Identifier.fromNamespaceAndPath("dorravo-visual", "wind_debug"),
        ) { graphics, tickCounter -> hud(graphics, tickCounter) }
    }

    /** Включён ли сейчас режим отладки. */
    fun enabled(): Boolean = VisualConfig.windDebug()

    /** Задаёт режим явно; пишет в оверлей только при реальном изменении. */
    fun setEnabled(value: Boolean, client: Minecraft? = Minecraft.getInstance()) {
        if (VisualConfig.windDebug() == value) return
        VisualConfig.setWindDebug(value)
        val text =
            if (value) "Отладка ветра: вкл"
            else "Отладка ветра: выкл"
        // Пишем в ОВЕРЛЕЙ над хотбаром (НЕ в чат).
        client?.gui?.hud?.setOverlayMessage(Component.literal(text), false)
    }

    /** Переключает режим. */
    fun toggle(client: Minecraft) = setEnabled(!VisualConfig.windDebug(), client)

    /** 3D-стрелка ветра перед камерой и поток-линии у игрока. */
    fun submit(poseStack: PoseStack, collector: SubmitNodeCollector, cam: Vec3, partial: Float) {
        if (!VisualConfig.windDebug()) return
        val client = Minecraft.getInstance()
        val player = client.player ?: return

        val wind = ClientWind.atPlayer() // ветер у игрока
        val global = ClientWind.world() // общий ветер (улица)
        // При заметном ветре у игрока — его направление, иначе — общий ветер.
        val dir = if (wind.strength > 0.03f) wind else global
        tmpDir.set(dir.dirX, dir.dirY, dir.dirZ)
        // A zero wind vector has no direction. The arrow and the stream are both skipped for this
        // frame.
        if (tmpDir.lengthSquared() < 1e-8f) return
        tmpDir.normalize()
        val wx = tmpDir.x
        val wy = tmpDir.y
        val wz = tmpDir.z

        // Базовая точка сдвинута вперёд по взгляду и чуть ниже глаз.
        val camera = client.gameRenderer.mainCamera()
        val look = camera.forwardVector()
        val ax = cam.x + look.x() * 2.4
        // The forward offset along y is scaled by 0.2 instead of 2.4, so looking up or down moves
        // the arrow only a little from just below eye level.
        val ay = cam.y + look.y() * 0.2 - 0.12
        val az = cam.z + look.z() * 2.4
        // Длина растёт с силой ветра в пределах 1.6..4.2.
        // Светлая — при заметном ветре у игрока, иначе полупрозрачная серо-голубая.
        val len = (1.8f + 2.4f * wind.strength).coerceIn(1.6f, 4.2f)
        // Uses the same 0.03 threshold as the choice of dir above, so a bright arrow always means
        // local wind. Change both together.
        val tint = if (wind.strength > 0.03f) 0xFFE8F6FF.toInt() else 0x88AABBCC.toInt()
        drawArrow(poseStack, collector, cam, ax, ay, az, wx, wy, wz, len, tint)

        // drawArrow перезаписал tmpDir — возвращаем направление для потока.
        tmpDir.set(wx, wy, wz)
        val px = Mth.lerp(partial.toDouble(), player.xo, player.x)
        val py = Mth.lerp(partial.toDouble(), player.yo, player.y)
        val pz = Mth.lerp(partial.toDouble(), player.zo, player.z)
        drawStream(poseStack, collector, cam, px, py + 1.2, pz, dir)
    }

    /** Три полосы штрихов, плывущих вдоль [tmpDir] вокруг точки; скорость и длина — от силы [wind]. */
    private fun drawStream(
        poseStack: PoseStack, collector: SubmitNodeCollector, cam: Vec3,
        x: Double, y: Double, z: Double, wind: WindSample,
    ) {
        // Время — гейм-тайм мира, лерпнутый по partial.
        val level = Minecraft.getInstance().level
        // The partial tick is added so the stream moves smoothly between ticks. With no level,
        // time starts from 0.
        val time = (level?.gameTime ?: 0L).toDouble() +
            Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        // Strength 0 moves the dashes 0.12 blocks per tick, and strength 1 moves them 0.67.
        val speed = 0.12 + 0.55 * wind.strength
        val t = time * speed
        val span = 9.0 // длина «коридора» потока
        // Горизонтальный перпендикуляр к ветру — смещение полос в стороны.
        val sideX = -tmpDir.z
        val sideZ = tmpDir.x
        for (lane in -1..1) {
            val ox = sideX * lane * 0.55
            val oz = sideZ * lane * 0.55
            for (i in 0 until 6) {
                // Spacing is 9 / 6 = 1.5 and each lane is shifted by 0.4. t is never negative, so
                // % gives [0, 9) and along stays within [-2, 7), wrapping back to -2.
                val along = ((t + i * (span / 6.0) + lane * 0.4) % span) - 2.0
                // Peaks at along = -1. At along = 7, 1 - 8 / 6.3 is negative and is clamped to
                // 0.15, so alpha runs from 43 to 120.
                val fade = (1.0 - (kotlin.math.abs(along + 1.0) / (span * 0.7)))
                    .toFloat().coerceIn(0.15f, 1f)
                val alpha = (30 + 90 * fade).toInt() // слабо — поток, не стрела
                // Passing tmpDir's own components is harmless because drawSeg re-normalises a
                // vector that is already unit length, so tmpDir keeps the same direction for the
                // next dash.
                drawSeg(
                    poseStack, collector, cam,
                    x + ox + tmpDir.x * along, y + tmpDir.y * along * 0.15, z + oz + tmpDir.z * along,
                    tmpDir.x, tmpDir.y, tmpDir.z, 0.85f + wind.strength * 0.4f,
                    (alpha shl 24) or 0xC5D8EA,
                )
            }
        }
    }

    /**
     * Стрела 3D: ствол + два «пера» у кончика.
     * Перо поперёк ветра берём от мировой вертикали (фолбэк на горизонталь, если ветер вертикальный).
     */
    private fun drawArrow(
        poseStack: PoseStack, collector: SubmitNodeCollector, cam: Vec3,
        x: Double, y: Double, z: Double,
        dx: Float, dy: Float, dz: Float, length: Float, color: Int,
    ) {
        drawSeg(poseStack, collector, cam, x, y, z, dx, dy, dz, length, color)

        // Кончик стрелы и перпендикуляр к ветру для перьев.
        val tipX = x + dx * length
        val tipY = y + dy * length
        val tipZ = z + dz * length
        val upX = 0f; val upY = 1f; val upZ = 0f
        // This is the cross product up × d = (dz, 0, -dx), so the feather spread is always
        // horizontal. Its length is sqrt(dx² + dz²).
        var px = upY * dz - upZ * dy
        var py = upZ * dx - upX * dz
        var pz = upX * dy - upY * dx
        var plen = kotlin.math.sqrt(px * px + py * py + pz * pz)
        if (plen < 1e-4f) { px = 1f; py = 0f; pz = 0f } else { px /= plen; py /= plen; pz /= plen }

        val back = 0.42f // насколько назад отнесено перо
        val spread = 0.22f
        // drawSeg normalises the direction, so back and spread only set the angle, atan(0.22 /
        // 0.42) ≈ 27.6° off the reversed shaft. Each feather is 1 block long.
        drawSeg(
            poseStack, collector, cam, tipX, tipY, tipZ,
            -dx * back + px * spread, -dy * back + py * spread, -dz * back + pz * spread, 1f, color,
        )
        drawSeg(
            poseStack, collector, cam, tipX, tipY, tipZ,
            -dx * back - px * spread, -dy * back - py * spread, -dz * back - pz * spread, 1f, color,
        )
    }

    /** Отрезок длиной [length] из (x,y,z) по направлению (dx,dy,dz). */
    private fun drawSeg(
        poseStack: PoseStack, collector: SubmitNodeCollector, cam: Vec3,
        x: Double, y: Double, z: Double,
        dx: Float, dy: Float, dz: Float, length: Float, color: Int,
    ) {
        tmpDir.set(dx, dy, dz)
        if (tmpDir.lengthSquared() < 1e-8f) return
        tmpDir.normalize()
        // `line` runs along +Z with length 1. Rotating +Z onto the direction and scaling z by
        // length stretches it into the segment.
        tmpQuat.identity().rotationTo(Vector3f(0f, 0f, 1f), tmpDir)

        poseStack.pushPose()
        // Positions are in world space and the pose is relative to the camera, so the camera
        // position is subtracted.
        poseStack.translate(x - cam.x, y - cam.y, z - cam.z)
        poseStack.mulPose(tmpQuat)
        poseStack.scale(1f, 1f, length)
        collector.submitShapeOutline(poseStack, line, RenderTypes.linesTranslucent(), color, 2.4f, true)
        poseStack.popPose()
    }

    /** Фронт нажатия; хоткей работает только вне GUI. */
    private fun tick(client: Minecraft) {
        val k = key
        val down = k?.isDown ?: false
        // В ЛЮБОМ экране хоткей неактивен, а прошлое состояние ОБНОВЛЯЕТСЯ: иначе
        // удержание, поймавшее открытие экрана, даст отложенный toggle при закрытии.
        // Накопленные клики тоже гасим.
        if (client.gui.screen() != null) {
            keyWasDown = down
            // Drains every queued click so that presses made while a screen was open do not fire
            // later.
            while (k?.consumeClick() == true) {
            }
            return
        }
        // Переключаем только на фронте «не нажат → нажат», чтобы удержание не давало
        // переключение каждый тик. Накопленные клики сбрасываем.
        if (down && !keyWasDown) toggle(client)
        keyWasDown = down
        while (k?.consumeClick() == true) {
        }
    }

    /**
     * ДЕБАГ-панель поверх HUD в правом верхнем углу: компас + строки + полоса силы ветра.
     *
     * Строки:
     *  • `ветер  СВ  240°`          ← направление ветра у игрока
     *  • `поток З  /  улица С`      ← только при расхождении с общим ветром больше 15°
     *  • `<настроение>  0.30`       ← настроение и сила ветра у игрока
     *  • `<место>  <стены>  <крыша>` ← укрытие вокруг игрока
     *  • строка о блоке под прицелом, если есть
     */
    private fun hud(graphics: GuiGraphicsExtractor, tickCounter: DeltaTracker) {
        if (!VisualConfig.windDebug()) return
        val client = Minecraft.getInstance()
        val player = client.player ?: return
        if (client.gui.hud.isHidden()) return
        val font = client.font

        // Ветер у игрока, общий ветер (улица) и замер укрытия вокруг игрока.
        val windJust = ClientWind.atPlayer()
        val street = ClientWind.world()
        val readout = ClientWind.playerProbe()
        val stance = WindShelterMath.place(ClientWind.playerExposure())

        // Пороги и подписи — в [WindDebugMath]; здесь лишь рисуем результат.
        val windCompass = WindDebugMath.headingDeg(windJust.headingRad).toInt()
        val cardinal = WindDebugMath.cardinal(windJust.headingRad)
        val roof = if (readout.ceiling) "крыша" else "без крыши"
        val wallsPart =
            if (readout.blockedDirs == 0) "стен нет"
            else "стены " + WindDebugMath.wallsRu(readout.wallMask)

        // At most five lines are possible: heading, flow, mood, shelter and crosshair.
        val lines = ArrayList<String>(5)
        lines += "ветер  $cardinal  ${windCompass}°"
        val deltaDeg = WindDebugMath.headingDeltaDeg(windJust.headingRad, street.headingRad)
        // The flow line only appears when local and global headings differ by more than 15°.
        if (deltaDeg > 15f) {
            lines += "поток ${WindDebugMath.cardinal(windJust.headingRad)}  /  улица ${WindDebugMath.cardinal(street.headingRad)}"
        }
        val moodRu = WindDebugMath.moodRu(windJust.mood)
        val ruStr = "%.2f".format(windJust.strength)
        lines += "$moodRu  $ruStr"
        lines += listOf(WindDebugMath.placeRu(stance), wallsPart, roof).joinToString("  ")
        val ctx = crosshairLine(client)
        if (ctx != null) lines += ctx

        val compass = 52 // сторона компаса, px
        val pad = 7
        val lineH = 11
        val textX = pad + compass + 10
        // lines always holds at least three entries here, so maxOf never sees an empty list.
        val textW = lines.maxOf { font.width(it) }
        val w = textX + textW + pad
        // The panel is as tall as the larger of the 52 px compass and the text plus the strength
        // bar. Five lines take 55 px.
        val h = pad * 2 + maxOf(compass, lines.size * lineH + 5)
        // Anchored to the right edge of the GUI with an 8 px margin.
        val x0 = graphics.guiWidth() - w - 8
        val y0 = 8

        graphics.fill(x0, y0, x0 + w, y0 + h, 0xA0101820.toInt())

        // Компас: стрелка = куда дует ветер у игрока, короткая линия — взгляд игрока;
        // «С» сверху, «Ю» снизу.
        val cx = x0 + pad + compass / 2
        val cy = y0 + pad + compass / 2
        drawHudCompass(
            graphics, cx, cy, compass / 2 - 1,
            headingRad = windJust.headingRad, yawDeg = viewYaw(player),
        )
        graphics.text(font, "С", cx - font.width("С") / 2, y0 + 1, 0xFFFF8080.toInt(), false)
        graphics.text(font, "Ю", cx - font.width("Ю") / 2, y0 + pad + compass - 9, 0xFFB8C0C8.toInt(), false)

        var y = y0 + pad
        for (ln in lines) {
            graphics.text(font, ln, x0 + textX, y, 0xFFF2F6FA.toInt(), false)
            y += lineH
        }

        // Тонкая полоса силы ветра у игрока.
        val barW = textW
        val barX = x0 + textX
        val barY = y0 + h - pad - 5
        graphics.fill(barX, barY, barX + barW, barY + 3, 0x66304050)
        // Clamped so the filled bar never goes past the text width, even when strength is above 1.
        val fill = (windJust.strength.coerceIn(0f, 1f) * barW).toInt()
        if (fill > 0) graphics.fill(barX, barY, barX + fill, barY + 3, 0xFF7EC8E8.toInt())
    }

    /**
     * Строка о блоке под прицелом: для фонаря — место и сила ветра в его точке; для
     * обычного блока — то же, но только если отличается от ветра у игрока.
     * Возвращает `null`, если прицел не на блоке или показывать нечего.
     */
    private fun crosshairLine(client: Minecraft): String? {
        val hit = client.hitResult
        // A BlockHitResult can also be of type MISS, so the type has to be checked as well as the
        // class.
        if (hit !is BlockHitResult || hit.type != HitResult.Type.BLOCK) return null
        val pos = hit.blockPos

        val asm = HangingLanternIndex.assemblyAt(pos)
        if (asm != null) {
            val wind = ClientWind.at(asm.windX(), asm.windY(), asm.windZ())
            val probe = ClientWind.probe(asm.windX(), asm.windY(), asm.windZ())
            val exp = probe.place()
            return "фонарь  ${WindDebugMath.placeRu(exp)}  ${"%.2f".format(wind.strength)}"
        }

        // Обычный блок: показываем ветер в его центре, если он заметно отличается
        // от ветра у игрока или место другое.
        val wind = ClientWind.at(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5)
        val probe = ClientWind.probe(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5)
        // The line is hidden only when both the strength, to within 0.02, and the place match the
        // player's.
        if (kotlin.math.abs(wind.strength - ClientWind.atPlayer().strength) < 0.02f &&
            probe.place() == ClientWind.playerProbe().place()) return null
        val exp = probe.place()
        return "блок  ${WindDebugMath.placeRu(exp)}  ${"%.2f".format(wind.strength)}"
    }

    /**
     * Плоский компас панели: стрелка = куда дует ветер (heading), с двумя перьями
     * у кончика; короткая линия из центра — направление взгляда игрока.
     */
    private fun drawHudCompass(
        graphics: GuiGraphicsExtractor, cx: Int, cy: Int, r: Int,
        headingRad: Float, yawDeg: Float,
    ) {
        // Фон компаса.
        graphics.fill(cx - r, cy - r, cx + r, cy + r, 0x44081018)
        val windC = 0xFF7EC8E8.toInt()
        val nx = Math.sin(headingRad.toDouble())
        val ny = Math.cos(headingRad.toDouble())
        // Screen y grows downward, so the cosine is subtracted. Heading 0 points to the top, where
        // "С" is drawn.
        val tipX = cx + (nx * (r - 3)).toInt()
        val tipY = cy - (ny * (r - 3)).toInt()
        drawHudLine(graphics, cx, cy, tipX, tipY, windC, 2)
        // Перья: от кончика назад под углом ±0.45 рад.
        val hh = headingRad + Math.PI.toFloat() // направление назад
        drawHudLine(graphics, tipX, tipY, tipX + (Math.sin((hh + 0.45f).toDouble()) * 6).toInt(),
            tipY - (Math.cos((hh + 0.45f).toDouble()) * 6).toInt(), windC, 2)
        drawHudLine(graphics, tipX, tipY, tipX + (Math.sin((hh - 0.45f).toDouble()) * 6).toInt(),
            tipY - (Math.cos((hh - 0.45f).toDouble()) * 6).toInt(), windC, 2)
        // Взгляд игрока — тонкая линия из центра.
        val yawR = yawDeg * (Math.PI.toFloat() / 180f)
        // With yaw 0, Minecraft faces +Z, so forward is (-sin yaw, cos yaw). +Z is drawn downward,
        // which agrees with "Ю" at the bottom.
        val ex = -Math.sin(yawR.toDouble())
        val ez = Math.cos(yawR.toDouble())
        drawHudLine(graphics, cx, cy, cx + (ex * (r * 0.38)).toInt(), cy + (ez * (r * 0.38)).toInt(), 0xFFFFC14A.toInt(), 1)
    }

    /** Рыскание взгляда игрока в градусах, интерполированное по partial tick. */
    private fun viewYaw(player: Player): Float {
        val partial = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        // rotLerp takes the short way across the ±180° wrap. A plain lerp would make the view line
        // swing around at that seam.
        return Mth.rotLerp(partial, player.yRotO, player.yRot)
    }

    /** Пиксельная линия из квадратиков `fill` со стороной [thickness]. */
    private fun drawHudLine(graphics: GuiGraphicsExtractor, x0: Int, y0: Int, x1: Int, y1: Int, color: Int, thickness: Int) {
        // The step count is the larger of the two pixel spans, with a minimum of 1. A zero-length
        // line still draws one square, and there is no division by zero.
        val steps = maxOf(kotlin.math.abs(x1 - x0), kotlin.math.abs(y1 - y0), 1)
        for (s in 0..steps) {
            // Integer division truncates toward zero, so intermediate points snap to whole pixels.
            val px = x0 + (x1 - x0) * s / steps
            val py = y0 + (y1 - y0) * s / steps
            graphics.fill(px, py, px + thickness, py + thickness, color)
        }
    }
}
