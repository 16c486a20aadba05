/*
 * Stateless easing, interpolation and ARGB color helpers, plus Motion, a hover/press/flash
 * animator for a single widget that advances once per tick() call. approach() moves a fixed
 * fraction on each call, so Motion's speed depends on how often tick() runs. breath() instead
 * reads the wall clock.
 */
package dev.dorravo.client.hud

import kotlin.math.abs
import kotlin.math.sin

/**
 * Лёгкие анимации Horizon Frontier UI.
 */
object HfUiAnim {

    /**
     * Each call closes speed times the gap, with speed clamped to 0.01..1, and snaps to the target
     * once the gap is under 0.002. Example: from 0 toward 1 at speed 0.35, the steps are 0.35,
     * then 0.5775.
     */
    fun approach(current: Float, target: Float, speed: Float): Float {
        val d = target - current
        if (abs(d) < 0.002f) return target
        return current + d * speed.coerceIn(0.01f, 1f)
    }

    fun smoothstep(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    fun easeOutCubic(t: Float): Float {
        val x = 1f - t.coerceIn(0f, 1f)
        return 1f - x * x * x
    }

    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t.coerceIn(0f, 1f)

    /**
     * Each channel is interpolated on its own and then truncated. For example, alpha going from
     * 0x00 to 0xFF at t=0.5 gives 127.
     */
    fun lerpArgb(from: Int, to: Int, t: Float): Int {
        val u = t.coerceIn(0f, 1f)
        val a0 = (from ushr 24) and 0xff
        val r0 = (from ushr 16) and 0xff
        val g0 = (from ushr 8) and 0xff
        val b0 = from and 0xff
        val a1 = (to ushr 24) and 0xff
        val r1 = (to ushr 16) and 0xff
        val g1 = (to ushr 8) and 0xff
        val b1 = to and 0xff
        val a = (a0 + (a1 - a0) * u).toInt().coerceIn(0, 255)
        val r = (r0 + (r1 - r0) * u).toInt().coerceIn(0, 255)
        val g = (g0 + (g1 - g0) * u).toInt().coerceIn(0, 255)
        val b = (b0 + (b1 - b0) * u).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Keeps the RGB bits and replaces only the alpha byte.
     */
    fun withAlpha(argb: Int, alpha01: Float): Int {
        val a = (alpha01.coerceIn(0f, 1f) * 255f).toInt()
        return (argb and 0x00FFFFFF) or (a shl 24)
    }

    /** Синусоидальный пульс 0..1 с периодом [periodMs] и сдвигом фазы [phase]. */
    fun breath(periodMs: Long = 2200L, phase: Float = 0f): Float {
        // The modulo keeps t in 0..1 within the current period. The phase shifts the wave by a
        // fraction of a cycle, so 0.15 moves it by 15%.
        val t = (System.currentTimeMillis() % periodMs).toFloat() / periodMs
        val angle = ((t + phase) * Math.PI * 2).toFloat()
        return 0.5f + 0.5f * sin(angle).toFloat()
    }

    class Motion {
        var hover = 0f
            private set
        var press = 0f
            private set
        var flash = 0f
            private set

        fun tick(hovered: Boolean) {
            // Hover rises faster (0.35 per tick) than it falls (0.22). Press and flash only decay
            // toward 0, so only punch() raises them.
            hover = approach(hover, if (hovered) 1f else 0f, if (hovered) 0.35f else 0.22f)
            press = approach(press, 0f, 0.28f)
            flash = approach(flash, 0f, 0.18f)
        }

        fun punch() {
            press = 1f
            flash = 1f
        }
    }
}
