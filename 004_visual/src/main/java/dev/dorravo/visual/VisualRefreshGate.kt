package dev.dorravo.visual

/**
 * Holds back settings-screen rebuilds while a slider is being dragged, so the widget under the
 * pointer is not replaced mid-drag. A rebuild asked for during the drag is run on release.
 */
class VisualRefreshGate {
    private var dragging = false
    private var pending = false

    fun setDragging(value: Boolean) { dragging = value }

    /** True when the rebuild may run now; false when it is held back until [release]. */
    fun request(): Boolean {
        if (!dragging) return true
        pending = true
        return false
    }

    /** Ends the drag and reports whether a rebuild was asked for during it. */
    fun release(): Boolean {
        dragging = false
        val asked = pending
        pending = false
        return asked
    }
}
