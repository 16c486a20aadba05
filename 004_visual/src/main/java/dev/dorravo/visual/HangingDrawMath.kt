package dev.dorravo.visual

/** Coordinate/min-link helpers for hanging-block mesh render. */
public object HangingDrawMath {
    public const val MIN_LINK: Float = 0.35f
    public const val MAX_LINK: Float = 16.0f

    /** Payload top is anchored directly to the joint node. */
    public fun payloadTopX(prevX: Float): Float =
        prevX

    public fun payloadTopY(prevY: Float): Float =
        prevY

    public fun payloadTopZ(prevZ: Float): Float =
        prevZ

    /** Rest-pose payload top, one block above the joint Y. */
    public fun restPayloadTopY(jointY: Float): Float =
        jointY + 1.0f

    /** Current visual length of one rope link, clamped to [MIN_LINK]..[MAX_LINK]; falls back to [rest] when not finite. */
    public fun linkVisualLength(dx: Float, dy: Float, dz: Float, rest: Float): Float {
        val len = ChainPhysics.len(dx, dy, dz)
        // A NaN or infinite length falls back to the rest length, also clamped. A length of 20
        // becomes 16 and 0.1 becomes 0.35.
        return if (!len.isFinite()) rest.coerceIn(MIN_LINK, MAX_LINK) else len.coerceIn(MIN_LINK, MAX_LINK)
    }
}
