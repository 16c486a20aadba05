package dev.dorravo.visual

/** Сим состояние цепи: позиции узлов (x, y, z), второй набор позиций (px, py, pz)
 *  и длины покоя звеньев. */
class ChainSim(
    val x: FloatArray,
    val y: FloatArray,
    val z: FloatArray,
    val px: FloatArray,
    val py: FloatArray,
    val pz: FloatArray,
    val rest: FloatArray,
) {
    val size: Int get() = x.size

    /**
     * Copies positions only, and rest is left unchanged. copyInto throws if other's arrays are
     * longer than these.
     */
    fun copyFrom(other: ChainSim) {
        other.x.copyInto(x); other.y.copyInto(y); other.z.copyInto(z)
        other.px.copyInto(px); other.py.copyInto(py); other.pz.copyInto(pz)
    }
}
