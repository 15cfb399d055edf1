// Replacement for the BalloonPopup library (it.beppi.balloonpopuplibrary), not the library itself:
// a balloon of any content view anchored to a view, written from this app's calls.
package it.beppi.balloonpopuplibrary

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow

class BalloonPopup private constructor(private val builder: Builder) {

    /** The window that shows the balloon; it is made once and shown again by [show]. */
    val popupWindow: PopupWindow

    /** How long the balloon stays, in milliseconds; 0 keeps it until it is dismissed. */
    val timeToLive: Int = builder.timeToLive

    /** Hides the balloon once [timeToLive] has passed; null while the balloon stays. */
    var hideTimer: HideTimer? = null

    private val frame = FrameLayout(builder.context)

    private val anchor: View = requireNotNull(builder.anchor) { "A balloon needs a view to show by" }

    init {
        val content = builder.content ?: View(builder.context)
        (content.parent as? ViewGroup)?.removeView(content)
        frame.background = builder.background ?: createBackground(builder.context, BalloonShape.rounded_square)
        frame.addView(content)
        if (builder.dismissOnTap)
            frame.setOnClickListener { dismiss() }
        popupWindow = PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        popupWindow.isOutsideTouchable = false
    }

    /** Shows the balloon by its anchor, where [Builder.gravity] puts it; [restartTimer] starts its time to live again. */
    fun show(restartTimer: Boolean) {
        frame.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val location = IntArray(2).also { anchor.getLocationInWindow(it) }
        val x = when (builder.gravity) {
            BalloonGravity.alltop_center -> location[0] + (anchor.width - frame.measuredWidth) / 2
        }
        val y = when (builder.gravity) {
            BalloonGravity.alltop_center -> (location[1] - frame.measuredHeight).coerceAtLeast(0)
        }
        frame.animate().cancel()
        frame.alpha = 1f
        frame.scaleX = 1f
        frame.scaleY = 1f
        if (popupWindow.isShowing)
            popupWindow.update(x, y, -1, -1)
        else if (anchor.windowToken != null)
            popupWindow.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y)

        if (restartTimer) {
            val timer = hideTimer
            when {
                timeToLive == 0 -> timer?.cancel()
                timer != null -> timer.restart(timeToLive)
                else -> hideTimer = HideTimer(timeToLive) { dismiss() }
            }
        }
    }

    /** Hides the balloon the way its [Builder.animation] says. */
    fun dismiss() {
        hideTimer?.cancel()
        if (!popupWindow.isShowing) return
        when (builder.animation) {
            BalloonAnimation.instantin_fade75_and_popout -> frame.animate().alpha(0.75f).setDuration(75).withEndAction {
                frame.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(150).withEndAction {
                    runCatching { popupWindow.dismiss() }
                }
            }
        }
    }

    /** Runs [action] once [delay] milliseconds have passed, unless cancelled or restarted first. */
    class HideTimer(delay: Int, private val action: () -> Unit) {
        private val handler = Handler(Looper.getMainLooper())
        private val runnable = Runnable { action() }

        init {
            restart(delay)
        }

        fun cancel() = handler.removeCallbacks(runnable)

        fun restart(delay: Int) {
            cancel()
            handler.postDelayed(runnable, delay.toLong())
        }
    }

    /** The settings of a balloon by [anchor]; [show] makes it and shows it. */
    class Builder(@JvmField val context: Context, @JvmField val anchor: View?) {
        @JvmField var background: Drawable? = null
        @JvmField var content: View? = null
        @JvmField var gravity = BalloonGravity.alltop_center
        @JvmField var animation = BalloonAnimation.instantin_fade75_and_popout
        @JvmField var timeToLive = 1500
        @JvmField var dismissOnTap = true

        /** The background of a balloon of [shape]. */
        fun createBackground(shape: BalloonShape): Drawable = createBackground(context, shape)

        fun show(): BalloonPopup = BalloonPopup(this).also { it.show(true) }
    }

    enum class BalloonShape(val cornerRadiusDp: Float) {
        oval(-1f), rounded_square(12f), little_rounded_square(4f), square(0f)
    }

    enum class BalloonGravity { alltop_center }

    /** Appears at once; when it goes, it fades to 75% and pops out. */
    enum class BalloonAnimation { instantin_fade75_and_popout }

    companion object {
        @JvmStatic
        fun forView(context: Context, anchor: View?) = Builder(context, anchor)

        private fun createBackground(context: Context, shape: BalloonShape): Drawable = GradientDrawable().apply {
            val density = context.resources.displayMetrics.density
            if (shape == BalloonShape.oval) this.shape = GradientDrawable.OVAL else cornerRadius = shape.cornerRadiusDp * density
            setColor(Color.WHITE)
            setStroke((1 * density).toInt().coerceAtLeast(1), Color.rgb(0xBD, 0xBD, 0xBD))
        }
    }
}
