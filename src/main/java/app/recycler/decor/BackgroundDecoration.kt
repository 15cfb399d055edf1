/*
 * Draws a translucent tint over every visible list child whose holder is clickable and whose
 * mapped position falls within the recycler's items and passes isPositionVisible. Drawing happens
 * in onDrawOver, so the tint covers the item views instead of sitting under them. The recycler is
 * held weakly, and once it is gone nothing is drawn.
 */
package app.recycler.decor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.display.toolbarAccentColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import java.lang.ref.WeakReference

/**
 * When color is omitted, recycler must be a RecyclerListFragment2, because the default value casts
 * it to that type.
 */
class BackgroundDecoration(
    recycler: Recycler<*>,
    alpha: Int = 0x20,
    color: Int = toolbarAccentColor((recycler as RecyclerListFragment2).activity)
) : RecyclerView.ItemDecoration() {
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    private val backgroundPaint = Paint()

    /**
     * Alpha is set after color because assigning Paint.color also replaces the alpha with the
     * color's own alpha channel; the default 0x20 is 32 of 255, about 12.5% opacity.
     */
    init {
        with(backgroundPaint) {
            this.color = color
            this.alpha = alpha
        }
    }

    /**
     * Reused for every child on every frame, so drawing allocates no rectangles.
     */
    private val rect = RectF()

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recyclerRef.get() ?: return

        val childCount = parent.childCount

        if (childCount > 0) {
            for (index in 0 until childCount) {
                val view = parent.getChildAt(index)
                val pos = recycler.getSpanIndexOf(parent.getChildAdapterPosition(view))

                if (pos > -1 && pos < recycler.items.count() && (parent.getChildViewHolder(view) as RecyclerViewHolder<*>).clickable && recycler.isPositionVisible(pos)) {
                    // With all sides reset to zero, this yields the child's bounds shifted by
                    // translationY; e.g. left 16, width 300, top 100, translationY -20, height 80
                    // gives (16, 80, 316, 160).
                    with(rect) {
                        set(0f, 0f, 0f, 0f)
                        left += view.left
                        right = view.left + view.width - right
                        top += view.top + view.translationY
                        rect.bottom = view.top + view.translationY + view.height - rect.bottom
                    }

                    // Corners use the CardView radius, otherwise getItemElevation; zero or less
                    // draws a square rectangle.
                    val radius = if (view is CardView) view.radius else recycler.getItemElevation(view)
                    if (radius > 0) {
                        canvas.drawRoundRect(rect, radius, radius, backgroundPaint)
                    } else {
                        canvas.drawRect(rect, backgroundPaint)
                    }
                }
            }
        }
    }
}
