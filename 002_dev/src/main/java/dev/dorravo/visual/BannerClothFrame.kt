package dev.dorravo.visual

/** Локальная система координат рендера: начало (ox, oy, oz) и оси X (xx, xy, xz),
 *  Y (yx, yy, yz), Z (zx, zy, zz) в мировых координатах.
 *  Вырожденная ось (квадрат длины не больше 1e-12) даёт 0 в локальной координате. */
data class BannerClothFrame(
    val ox: Float, val oy: Float, val oz: Float,
    val xx: Float, val xy: Float, val xz: Float,
    val yx: Float, val yy: Float, val yz: Float,
    val zx: Float, val zy: Float, val zz: Float,
) {
    /**
     * Origin plus each local coordinate times its axis vector. Axes are not normalised, so axis
     * length scales the result.
     */
    fun toWorld(lx: Float, ly: Float, lz: Float, out: FloatArray) {
        out[0] = ox + lx * xx + ly * yx + lz * zx
        out[1] = oy + lx * xy + ly * yy + lz * zy
        out[2] = oz + lx * xz + ly * yz + lz * zz
    }

    fun toLocal(wx: Float, wy: Float, wz: Float, out: FloatArray) {
        val dx = wx - ox
        val dy = wy - oy
        val dz = wz - oz
        val nx = xx * xx + xy * xy + xz * xz
        val ny = yx * yx + yy * yy + yz * yz
        val nz = zx * zx + zy * zy + zz * zz
        // Projection divided by squared axis length. This inverts toWorld only for mutually
        // orthogonal axes. Example: axis X (2,0,0) and a world offset of 4 along it give local 2.
        out[0] = if (nx > 1.0e-12f) (dx * xx + dy * xy + dz * xz) / nx else 0.0f
        out[1] = if (ny > 1.0e-12f) (dx * yx + dy * yy + dz * yz) / ny else 0.0f
        out[2] = if (nz > 1.0e-12f) (dx * zx + dy * zy + dz * zz) / nz else 0.0f
    }

    /**
     * Same projection as toLocal without subtracting the origin, so it maps directions and
     * velocities rather than points.
     */
    fun worldVecToLocal(wx: Float, wy: Float, wz: Float, out: FloatArray) {
        val nx = xx * xx + xy * xy + xz * xz
        val ny = yx * yx + yy * yy + yz * yz
        val nz = zx * zx + zy * zy + zz * zz
        out[0] = if (nx > 1.0e-12f) (wx * xx + wy * xy + wz * xz) / nx else 0.0f
        out[1] = if (ny > 1.0e-12f) (wx * yx + wy * yy + wz * yz) / ny else 0.0f
        out[2] = if (nz > 1.0e-12f) (wx * zx + wy * zy + wz * zz) / nz else 0.0f
    }
}
