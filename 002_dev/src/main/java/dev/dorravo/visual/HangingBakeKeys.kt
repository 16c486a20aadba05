package dev.dorravo.visual

/** Keys for baked hanging buffers that must not collide across sky/block light. */
object HangingBakeKeys {
    /**
     * Each level is masked to 16 bits so block and sky light never overlap in the key. Higher bits
     * are dropped.
     */
    fun packedLight(block: Int, sky: Int): Int = ((sky and 0xFFFF) shl 16) or (block and 0xFFFF)
}
