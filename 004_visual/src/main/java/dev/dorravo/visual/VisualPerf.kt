/*
 * Callers bump render counters held in atomic integers, one call per event or with a count.
 * hudLines shows the counters on the HUD. Every 100 game ticks tick logs them through slf4j with a
 * hint from VisualPerfMath, then zeroes them. snapshot reads each counter in turn plus the
 * tagged-section count from HfTerrainTags. gpuSkips is read separately because the snapshot has no
 * field for it.
 */
package dev.dorravo.visual

import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object VisualPerf {
    private val log: Logger = LoggerFactory.getLogger("DorraVoVisual")
    private val hfRegions = AtomicInteger()
    private val liteRegions = AtomicInteger()
    private val tesrSubmits = AtomicInteger()
    private val instanceParts = AtomicInteger()
    private val remesh = AtomicInteger()
    private val glGets = AtomicInteger()
    private val gpuSkips = AtomicInteger()
    private val frames = AtomicInteger()
    /**
     * Game time of the last log-or-reset pass; it starts at 0, so the first pass comes once
     * gameTime reaches 100.
     */
    private var lastLog = 0L

    fun frame() {
        frames.incrementAndGet()
    }

    fun hfRegion() {
        hfRegions.incrementAndGet()
    }

    fun liteRegion() {
        liteRegions.incrementAndGet()
    }

    fun tesr(n: Int = 1) {
        tesrSubmits.addAndGet(n)
    }

    fun instances(n: Int) {
        instanceParts.addAndGet(n)
    }

    fun remesh() {
        remesh.incrementAndGet()
    }

    fun glGet() {
        glGets.incrementAndGet()
    }

    fun gpuSkip() {
        gpuSkips.incrementAndGet()
    }

    fun snapshot(): VisualPerfSnapshot = VisualPerfSnapshot(
        frames.get(),
        hfRegions.get(),
        liteRegions.get(),
        tesrSubmits.get(),
        instanceParts.get(),
        remesh.get(),
        glGets.get(),
        HfTerrainTags.taggedSections(),
    )

    /** HUD lines summarising the current counters. */
    fun hudLines(): List<String> {
        val s = snapshot()
        // share is the lite fraction, multiplied by 100 and truncated: hf 3 with lite 1 gives 0.25
        // and shows 25%lite.
        val share = VisualPerfMath.regionShare(s.hfRegions, s.liteRegions)
        return listOf(
            "perf  hf " + s.hfRegions + "  lite " + s.liteRegions + "  " +
                (share * 100).toInt() + "%lite",
            "tesr " + s.tesrSubmits + "  inst " + s.instanceParts + "  remesh " + s.remesh +
                "  glGet " + s.glGets + "  gpuSkip " + gpuSkips.get(),
        )
    }

    /** Logs and resets the counters at most once every 100 game ticks. */
    fun tick(gameTime: Long) {
        if (gameTime - lastLog < 100) return
        lastLog = gameTime
        val s = snapshot()
        // Intervals with no frames, hf regions or tesr submits are cleared without a log line,
        // even if the other counters moved.
        if (s.frames == 0 && s.hfRegions == 0 && s.tesrSubmits == 0) {
            reset()
            return
        }
        log.info(
            "visual-perf frames={} hfRegions={} liteRegions={} tesr={} inst={} remesh={} glGet={} gpuSkip={} tagged={} hint={}",
            s.frames,
            s.hfRegions,
            s.liteRegions,
            s.tesrSubmits,
            s.instanceParts,
            s.remesh,
            s.glGets,
            gpuSkips.get(),
            s.taggedSections,
            VisualPerfMath.overheadHint(s.hfRegions, s.liteRegions, s.tesrSubmits, s.remesh),
        )
        reset()
    }

    /**
     * Each counter is zeroed on its own; lastLog is left unchanged, so calling this does not delay
     * the next log.
     */
    fun reset() {
        frames.set(0)
        hfRegions.set(0)
        liteRegions.set(0)
        tesrSubmits.set(0)
        instanceParts.set(0)
        remesh.set(0)
        glGets.set(0)
        gpuSkips.set(0)
    }
}
