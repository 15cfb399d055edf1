/*
 * A reaction-time game: the container is filled with packed bubble views, one bubble is
 * highlighted at random after a delay, and the time until it is tapped is measured. Tapping the
 * highlighted bubble stores the elapsed microseconds per bubble count in prefs, keeping the lowest
 * value, then starts a new round. selectedIndex, startNanos and pendingInit hold the round's state
 * and are shared between startGame, the click listeners and onBubbleHit. Releasing the seek bar
 * adds or removes bubbles to match its value, and moving it shows the stored best for that count.
 */
package com.dorderio.app.fragments.tour

import app.callbacks2.Analytics
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.dorderio.app.Screen
import com.dorderio.app.utilities.prefs
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.inflate
import com.dorderio.core.util.onLayout
import com.dorderio.core.util.onLayoutWhen
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.display.applyWindowInsetPadding
import app.display.color
import app.display.formatDecimal
import app.display.formatInt
import app.display.getStringWithArgs
import app.display.putLong2
import java.util.Random
import kotlin.math.sqrt
import kotlinx.android.synthetic.main.fragment_bubble_game.*
import app.core.logThrowable
import app.picker.CirclePacker
import app.picker.CirclePacker.Circle

class BubbleGame : ScreenFragment(), CirclePacker, SeekBar.OnSeekBarChangeListener {
    companion object {
        @JvmField val random = Random()
    }

    private var startNanos = 0L
    /**
     * The latest scheduled highlight; a delayed callback runs only if it is still this exact
     * object, so older rounds are dropped.
     */
    private var pendingInit: (() -> Unit)? = null

    override val screen = Screen.BUBBLE_GAME
    override val circles = ArrayList<Circle>()
    /**
     * Child index of the highlighted bubble in the container, or -1 while none is highlighted.
     */
    @JvmField var selectedIndex = -1

    /**
     * With no arguments it shows the stored best for the current seek bar value; a stored -1 means
     * no record and becomes null, and 1,234,000 micros becomes 1.234 before formatting.
     */
    private fun updateTime(
        progress: Int = sbBubbles.progress,
        timeTaken: String? = prefs.getLong("prefsKeyTimeForBubbles$progress", -1)
            .takeIf { it >= 0 }?.let { formatDecimal(it / 1e6) },
        newRecord: Boolean = false
    ) {
        showTime(timeTaken, newRecord)
    }

    override val layoutId = R.layout.fragment_bubble_game

    private fun addBubble() {
        val container = container ?: return
        // The size factor is sqrt of a value in [1, 5), so 1 to about 2.24, divided by 20 on a
        // tablet in portrait, 8 on a phone in landscape and 14 otherwise; a draw of 0.75 gives 2 /
        // 14 ≈ 0.143.
        val circle = CirclePacker.PackingHelper.placeCircle(this, container, sqrt(random.nextDouble() * 4 + 1) / (if (isTablet && isPortrait) 20 else if (!isTablet && !isPortrait) 8 else 14))
        val bubble = container.inflate(R.layout.item_bubble)
        with(bubble.layoutParams as ViewGroup.MarginLayoutParams) {
            circle.applyTo(this)
        }

        with(bubble.findViewById<View>(R.id.vSelector).layoutParams) {
            height = (circle.radius * CirclePacker.PackingConstants.SQRT_2).toInt()
            width = height
        }

        // Only a hit on the currently highlighted bubble counts
        bubble.setOnClickListener {
            if (container.indexOfChild(bubble) == selectedIndex) {
                onBubbleHit()
                // Ends this round by fading the overlay and schedules the next target.
                startGame()
            }
        }

        container.addView(bubble)
    }

    /**
     * Returns null on success, or the logged throwable; the circles index is clamped to lastIndex
     * in case the list is shorter than the children.
     */
    fun removeBubble(i: Int): Throwable? = try {
        container!!.removeViewAt(i)
        circles.removeAt(i.coerceAtMost(circles.lastIndex))
        null
    } catch (t: Throwable) {
        logThrowable(6, t)
        t
    }

    fun onBubbleHit() {
        // Elapsed time in microseconds
        val micros = (System.nanoTime() - startNanos) / 1000
        val total = sbBubbles.progress

        val seconds = formatDecimal(micros / 1e6)
        val preferences = prefs
        val prefsKey = "prefsKeyTimeForBubbles$total"
        val savedTime = preferences.getLong(prefsKey, -1)

        // No record yet for this bubble count: the first time is always saved, but it is logged as
        // not a new record.
        if (savedTime < 0) {
            Analytics.logEvent("Bubble hit", mapOf("total" to total.toString(), "seconds" to seconds, "new_record" to false.toString()))

            showFragmentToast(getStringWithArgs(R.string.s_seconds, seconds))

            preferences.putLong2(prefsKey, micros)
            updateTime(progress = total, timeTaken = seconds)
        } else {
            // Only a strictly faster time replaces the record; an equal or slower one leaves it
            // and resets the text colour.
            if (micros < savedTime) {
                Analytics.logEvent("Bubble hit", mapOf("total" to total.toString(), "seconds" to seconds, "new_record" to true.toString()))

                showFragmentToast("${getString(R.string.new_record)}\n${getStringWithArgs(R.string.s_seconds, seconds)}")

                preferences.putLong2(prefsKey, micros)
                updateTime(progress = total, timeTaken = seconds, newRecord = true)
            } else {
                showFragmentToast(getStringWithArgs(R.string.s_seconds, seconds))
                tvTime.setTextColor(Color.WHITE)
            }
        }
    }

    private fun showTime(timeTaken: String?, newRecord: Boolean) {
        tvTime.setTextColor(if (newRecord) color(R.color.orange) else Color.WHITE)

        tvTime.text = timeTaken

        ivTime.visibility = if (timeTaken != null) View.VISIBLE else View.GONE
        // The number itself is in tvTime, this only shows the unit
        tvSeconds.text = if (timeTaken != null) getStringWithArgs(R.string.s_seconds, "") else null

        tvHelp.visibility = if (timeTaken == null) View.VISIBLE else View.GONE
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        bClose.setOnClickListener { parentFragmentManager.popBackStack() }

        container.applyWindowInsetPadding()
        // Views and circles are cleared together so circle indices keep matching child indices.
        container.removeAllViews()
        circles.clear()

        // Bubbles are placed only once the container has been laid out.
        container.onLayout(this) {
            repeat(sbBubbles.progress) { addBubble() }
        }

        sbBubbles.setOnSeekBarChangeListener(this)
        updateTime()
    }

    override fun getTangentCircles(first: Circle, second: Circle, distance: Double) = super.getTangentCircles(first, second, distance)

    /**
     * Each time the screen becomes visible, a new round is scheduled.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible)
            startGame()
    }

    fun startGame() {
        // Finishes any active round: the old target's overlay fades out and timing stops.
        if (selectedIndex > -1) {
            container?.getChildAt(selectedIndex)?.findViewById<View>(R.id.vOverlay)?.animate()?.alpha(0f)
            selectedIndex = -1
            startNanos = 0L
        }

        // With zero bubbles no round is scheduled.
        if (sbBubbles.progress > 0) {
            if (container.childCount > 0) {
                // The target is chosen now but shown later; if children were removed meanwhile,
                // getChildAt yields null and the ?. chain skips the highlight.
                val nextTarget = random.nextInt(container.childCount)
                object : () -> Unit {
                    override fun invoke() {
                        selectedIndex = nextTarget
                        container?.getChildAt(selectedIndex)?.findViewById<View>(R.id.vOverlay)?.alpha = 1f
                        startNanos = System.nanoTime()
                    }
                }.let {
                    pendingInit = it

                    // Highlight the target after a random delay, unless a newer round replaced it
                    runAfterDelay(2000L + random.nextInt(3000)) {
                        if (pendingInit == it)
                            it()
                    }
                }
            } else {
                // Bubbles are not added yet, so wait for a layout where children exist and retry.
                container.onLayoutWhen(this, { it.childCount > 0 }) {
                    startGame()
                }
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        tvBubbles.text = formatInt(progress)

        // Preview the records for the selected number of bubbles
        updateTime()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) { }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // Brings the bubble count to the seek bar value, removing from the end, then starts a
        // fresh round.
        while (container.childCount < seekBar.progress) addBubble()
        while (container.childCount > seekBar.progress) removeBubble(container.childCount - 1)

        startGame()
    }
}
