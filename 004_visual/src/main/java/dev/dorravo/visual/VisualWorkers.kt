package dev.dorravo.visual

import net.minecraft.client.Minecraft
import org.slf4j.LoggerFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Background workers for visual tasks: a small pool of daemon threads
 * running at slightly below normal priority.
 */
object VisualWorkers {
    private val log = LoggerFactory.getLogger("DorraVoVisual")
    private val seq = AtomicInteger()

    /**
     * Daemon threads never keep the JVM alive at exit; at most three tasks run at once, and extra
     * tasks queue.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "HF-Visual-${seq.getAndIncrement()}").apply { isDaemon = true; priority = (Thread.NORM_PRIORITY - 1).coerceAtLeast(Thread.MIN_PRIORITY) }
    }

    /** Run [task] on a background worker; exceptions are logged, never thrown. */
    fun execute(task: () -> Unit) {
        pool.execute { try { task() } catch (t: Throwable) { log.warn("Visual worker failed", t) } }
    }

    /** Run [task] on the client thread, directly if already on it, otherwise queued with exceptions logged. */
    fun runOnClient(task: () -> Unit) {
        val mc = Minecraft.getInstance()
        // On the client thread the task runs inline, so its exceptions reach the caller rather
        // than the log.
        if (mc.isSameThread) task() else mc.execute { try { task() } catch (t: Throwable) { log.warn("Visual client task failed", t) } }
    }
}
