/*
 * Shows a horizontally looping strip of pairs of drawable logos that advances on its own.
 * itemsCopy builds 25 pairs of drawable ids, LogosViewHolder sizes and binds them, and
 * calcItemWidth sets both the image width and the auto-scroll step. autoScrollTask reposts itself
 * on mainThreadHandler every 2 s. onResume starts it, while onPause and a user drag (via
 * LogosScrollListener) cancel it, so after a drag it restarts only on the next resume.
 */
package app.picker

import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import app.core.isInitialised
import app.display.applyWindowInsetPadding
import app.display.dpInt
import app.display.isDarkFragment
import app.display.resourceId
import com.dorderio.core.util.setImage
import app.recycler.decor.RecyclerDecoration
import app.recycler.decor.RecyclerScrollListener
import app.util.RecyclerSnapHelper
import app.util.setHorizontalPadding
import com.bekawestberg.loopinglayout.library.LoopingLayoutManager
import com.dorderio.app.Screen
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.invitations.R

class BusinessLogosFragment : RecyclerListFragment2<Pair<Int?, Int?>>() {
    override val isLoading get() = false

    override val screen: Screen = Screen.BUSINESS_LOGOS
    override val layoutRes get() = R.layout.fragment_horizontal_static_list

    override fun clearViewHolders() {
        scroller = RecyclerScrollListener(this)
        spanSizeLookup = null
        // The looping layout manager makes the list wrap around endlessly; when there is no
        // activity, the method returns before setting a layout manager.
        setLayoutManager2(LoopingLayoutManager(activity ?: return, RecyclerView.HORIZONTAL))
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        onViewCreated(savedInstanceState)
        if (isScrollListenerNeeded) setupScrollListener()
        recyclerView.setHorizontalPadding(16.dpInt) // peek
        recyclerView.applyWindowInsetPadding(applyHorizontal = true, applyBottom = false)

        RecyclerSnapHelper().attachToRecyclerView(recyclerView)
    }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<Pair<Int?, Int?>> {
        return LogosViewHolder(v)
    }

    override fun createDecorator(): RecyclerDecoration<*> {
        return LogosScrollListener(this)
    }

    override fun markLoaded() = Unit

    inner class LogosViewHolder(itemView: View) : BaseItemHolder(itemView, true) {
        val image1: ImageView = itemView.findViewById(R.id.ivImage1)
        val image2: ImageView = itemView.findViewById(R.id.ivImage2)

        /**
         * Runs at construction, so each holder fixes both image widths once, from the screen size
         * at that moment.
         */
        init {
            image1.styleImage()
            image2.styleImage()
        }

        override fun bindItem(position: Int, item: Pair<Int?, Int?>) {
            val (v1, v2) = item
            image1.setImage(v1 as Int)
            image2.setImage(v2 as Int)
        }
    }

    override fun getLayoutRes(viewType: Int): Int {
        return R.layout.item_business_logos
    }

    /**
     * Builds 25 pairs of consecutive logo indices that wrap within 1..25: index 0 gives (1, 2), 12
     * gives (25, 1) and 13 gives (2, 3). Each read builds a fresh list and resolves every name
     * through resourceId.
     */
    override val itemsCopy: List<Pair<Int?, Int?>>
        get() = (0 until 25).map {
            val i = it * 2
            val first = i % 25 + 1
            val second = (i + 1) % 25 + 1
            Pair("business_$first".resourceId("drawable"), "business_$second".resourceId("drawable"))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here, before onResume first posts to it; the lateinit field would throw if it
        // were used earlier.
        mainThreadHandler = Handler(Looper.getMainLooper())
    }

    private lateinit var mainThreadHandler: Handler

    private val hitRect = Rect()

    private val autoScrollTask = object : Runnable {
        override fun run() {
            if (this@BusinessLogosFragment.isInitialised()) {
                val parent = view?.parent as? View
                parent?.getHitRect(hitRect)

                // The strip advances only while its view reports a visible area, but the task
                // keeps rescheduling either way.
                if (view?.getLocalVisibleRect(hitRect) == true) {
                    recyclerView.smoothScrollBy(calcItemWidth(), 0)
                }

                mainThreadHandler.postDelayed(this, 2000L)
            } else {
                mainThreadHandler.removeCallbacks(this)
            }
        }
    }

    override fun onPause() {
        // Cancels any pending tick so that no scroll runs while the fragment is paused.
        mainThreadHandler.removeCallbacks(autoScrollTask)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The first tick comes 2 s after resuming, and each resume starts a new chain.
        mainThreadHandler.postDelayed(autoScrollTask, 2000L)
    }

    /**
     * Assumes MarginLayoutParams; with an item width of 216 px and margins of 8 px on each side,
     * the image becomes 200 px wide.
     */
    private fun ImageView.styleImage() {
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            val decorWidth = leftMargin + rightMargin

            width = calcItemWidth() - decorWidth
        }

        if (isDarkFragment) {
            colorFilter = ColorMatrixColorFilter(GRAYSCALE_MATRIX)
        }
    }

    /**
     * Divides the screen width by the number of items per screen: 7 on a tablet in portrait, 3 on
     * a phone in landscape, otherwise 5. A 1080 px phone in portrait gives 216 px.
     */
    private fun calcItemWidth() = screenSize.x / (
            if (isTablet && isPortrait) 7
            else if (!isTablet && isPortrait.not()) 3
            else 5)

    class LogosScrollListener(owner: BusinessLogosFragment) : RecyclerDecoration<BusinessLogosFragment>(
        // Disable autoscroll as soon as user starts scrolling
        owner
    ) {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only the dragging state cancels the task; if owner is null, nothing happens.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                owner?.let { it.mainThreadHandler.removeCallbacks(it.autoScrollTask) }
            }
        }
    }

    companion object {
        private val GRAYSCALE_MATRIX = floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f
        )
    }
}
