package app.picker

import android.view.View
import android.view.ViewGroup
import app.display.dpPx
import java.util.Random
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Helper to place non-overlapping circles iteratively for the purpose of creating a randomly-placed layout.
 */
interface CirclePacker {
    class Circle(val x: Double, val y: Double, val radius: Double) {
        /**
         * Margins place the top-left corner, and values are truncated to Int. For example, x=100,
         * y=50, r=20 gives a size of 40, a start margin of 80 and a top margin of 30.
         */
        fun applyTo(lp: ViewGroup.MarginLayoutParams) {
            val d = (radius * 2).toInt()

            lp.apply {
                width = d
                height = d
                marginStart = (x - radius).toInt()
                topMargin = (y - radius).toInt()
            }
        }
    }

    val circles: MutableList<Circle>

    object PackingConstants {
        val SQRT_2 = sqrt(2.0)
        val random = Random()
    }

    object PackingHelper {
        fun placeCircle(packer: CirclePacker, iv: View, relToTablet: Double): Circle {
            // Uses the content width, so padding is excluded. The diameter scales with
            // relToTablet.
            val width = iv.width - iv.paddingLeft - iv.paddingRight

            val diameter = width * relToTablet
            val radius = diameter / 2
            // Allows neighbouring circles to overlap by up to 1dp.
            val tolerance = 1f.dpPx.toDouble()

            var leftIntersect = 0
            var rightIntersect = 0
            var roundFailed = false

            var toPlace: Circle? = null

            while (toPlace == null) {
                if (packer.circles.isEmpty()) {
                    // The first one is at the center top
                    // and subsequent ones are chosen to rest against the ones already placed
                    toPlace = Circle(width / 2.0, radius, radius)
                    break
                }

                // Each failed round widens the allowed overflow into the side padding by one
                // padding width. Random placement starts once that overflow exceeds the diameter,
                // or after a failed round when a side has no padding to widen into.
                val intersect = min(leftIntersect, rightIntersect) > width * relToTablet ||
                        (roundFailed && min(iv.paddingLeft, iv.paddingRight) <= 0)
                // A single placed circle has no partner to form a tangent pair with.
                val tooLarge = packer.circles.size == 1

                if (tooLarge || intersect) {
                    leftIntersect = 0
                    rightIntersect = 0

                    // If we only have one placed circle or there's no more room to intersect, place the new one in a
                    // random spot around it
                    while (toPlace == null) {
                        // Tries every placed circle at a random whole-degree angle, and keeps
                        // retrying until some candidate is valid.
                        for (circle in packer.circles) {
                            // Start adjacent to the selected circle
                            val distance = radius + circle.radius

                            // Take a random angle around the circle
                            val angle = Math.toRadians(PackingConstants.random.nextInt(360).toDouble())

                            val newCircle = Circle(
                                    circle.x + (distance * cos(angle)).toInt(),
                                    circle.y + (distance * sin(angle)).toInt(),
                                    radius)

                            val isValid = isValidPosition(newCircle, leftIntersect, width, rightIntersect, packer,
                                    tolerance)

                            if (isValid)
                                toPlace = newCircle

                            if (isValid)
                                break
                        }
                    }
                } else {
                    // Uses every unordered pair of placed circles, with two candidates per pair.
                    // For example, 4 circles give 6 pairs and 12 candidates.
                    val tangentCircles = packer.circles
                            .dropLast(1)
                            .mapIndexed { index, first ->
                                packer.circles
                                        .drop(index + 1)
                                        .map { second -> first to second }
                            }
                            .flatten()
                            .toSet()
                            .flatMap { (c1, c2) ->
                                packer.getTangentCircles(c1, c2, radius).run { listOf(first, second) }
                            }
                            .toMutableList()

                    tangentCircles.removeAll { !isValidPosition(it, leftIntersect, width, rightIntersect, packer,
                            tolerance) }

                    toPlace = if (tangentCircles.isNotEmpty()) {
                        val randomIndex = PackingConstants.random.nextInt(tangentCircles.size)
                        tangentCircles[randomIndex]
                    } else {
                        null
                    }
                }

                leftIntersect += iv.paddingLeft
                rightIntersect += iv.paddingRight
                roundFailed = true
            }

            packer.circles += toPlace!!
            return toPlace!!
        }

        /**
         * The top edge must not go above 0, and the sides may extend into padding by the intersect
         * amounts. There is no bottom limit.
         */
        private fun isValidPosition(c: Circle, leftIntersect: Int, width: Int, rightIntersect: Int,
                                    packer: CirclePacker, tolerance: Double) =
                -leftIntersect <= (c.x - c.radius) &&
                        (c.x + c.radius) <= width + rightIntersect &&
                        0 <= (c.y - c.radius) &&
                        packer.circles.none { d -> hypot(c.x - d.x, c.y - d.y) < c.radius + d.radius - tolerance }
    }

    /**
     * Intersects circles of radius r1+radius and r2+radius. For example, (0,0,10) and (30,0,10)
     * with radius 5 give d=30, l=15, h=0, so both results are (15,0). If the circles are too far
     * apart or d is 0, the results are NaN and isValidPosition rejects them.
     */
    fun getTangentCircles(c1: Circle, c2: Circle, radius: Double): Pair<Circle, Circle> {
        val adjustedRadius1 = c1.radius + radius
        val adjustedRadius2 = c2.radius + radius

        // We don't know if we're placing the new circle between them or outside,
        // so we calculate the coordinates for both possible placements

        // 1. Calculate the distance from the first center to the common chord
        val d = sqrt((c1.y - c2.y) * (c1.y - c2.y) + (c1.x - c2.x) * (c1.x - c2.x))
        val l = (adjustedRadius1 * adjustedRadius1 - adjustedRadius2 * adjustedRadius2 + d * d) / (2 * d)

        // Using Pythagorean theorem, get half the length of the common chord
        val h = sqrt(adjustedRadius1 * adjustedRadius1 - l * l)

        // Move along the line between the centers to the common chord
        val x = c1.x + l * (c2.x - c1.x) / d
        val y = c1.y + l * (c2.y - c1.y) / d

        // Produce the two possible positions of the new circle's center
        val x1 = x + h * (c2.y - c1.y) / d
        val y1 = y - h * (c2.x - c1.x) / d
        val x2 = x - h * (c2.y - c1.y) / d
        val y2 = y + h * (c2.x - c1.x) / d

        return Circle(x1, y1, radius) to Circle(x2, y2, radius)
    }
}
