package math.field

/**
 * Arithmetic on 128-bit numbers held as four little-endian 32-bit limbs, read as unsigned.
 */
object FieldMath {
    private fun limb(x: IntArray, i: Int): Long = x[i].toLong() and 0xFFFFFFFFL

    /** Whether x is at least y. */
    @JvmStatic
    fun isAtLeast(x: IntArray, y: IntArray): Boolean {
        for (i in 3 downTo 0) {
            val a = limb(x, i)
            val b = limb(y, i)
            if (a != b) return a > b
        }
        return true
    }

    /** z = x - y modulo 2^128; -1 when it borrowed past the top limb, else 0. */
    @JvmStatic
    fun subtractWithBorrow(x: IntArray, y: IntArray, z: IntArray): Int {
        var c = 0L
        for (i in 0 until 4) {
            c += limb(x, i) - limb(y, i)
            z[i] = c.toInt()
            c = c shr 32
        }
        return c.toInt()
    }

    /** zz, eight limbs, = x * y. */
    @JvmStatic
    fun multiplyWide(x: IntArray, y: IntArray, zz: IntArray) {
        zz.fill(0, 0, 8)
        for (i in 0 until 4) {
            var c = 0L
            val xi = limb(x, i)
            for (j in 0 until 4) {
                c += xi * limb(y, j) + limb(zz, i + j)
                zz[i + j] = c.toInt()
                c = c ushr 32
            }
            zz[i + 4] = c.toInt()
        }
    }

    /** zz, eight limbs, = x * x. */
    @JvmStatic
    fun squareWide(x: IntArray, zz: IntArray) = multiplyWide(x, x, zz)
}
