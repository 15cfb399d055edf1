/*
 * Abstract base decoration that reserves room for dividers and draws them, and lays out full-span
 * header bands whose drawing is left to the subclass's drawHeader. getItemOffsets adds divider
 * space after each item and, when drawEdges is set, beside each span. onDraw draws beneath the
 * children and uses the same next-row rule, so drawn lines fall in the reserved gaps. The recycler
 * is held weakly, and both methods stop early once it is gone. A dividerSize of 0 turns off both
 * offsets and dividers.
 */
package app.recycler.decor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.invitations.R
import app.display.colorOf
import app.display.displayMetrics
import app.display.isRtl
import com.dorderio.core.base.recycler.Recycler
import java.lang.ref.WeakReference
import kotlin.math.max

abstract class HeaderDecoration(
    recycler: Recycler<*>,
    val textColor: Int,
    val labelX: Float,
    val inset: Float,
    val dividerSize: Int,
    val drawEdges: Boolean
) : RecyclerView.ItemDecoration() {
    private val recyclerRef = WeakReference<Recycler<*>>(recycler)

    val recycler: Recycler<*>?
        get() = recyclerRef.get()

    private val textPaint = Paint()
    private val dividerPaint = Paint()

    init {
        with(dividerPaint) {
            // Dividers use the gray1 color resource; label text is 16sp, converted to pixels with
            // displayMetrics.
            color = colorOf(recycler.activity2, R.color.gray1)
        }
        with(textPaint) {
            color = textColor
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, displayMetrics)
            isAntiAlias = true
        }
    }

    /**
     * Final so that subclasses cannot change spacing out of step with what onDraw paints.
     */
    final override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (dividerSize > 0) {
            val recycler = recycler ?: return
            val isRtl = isRtl
            // Any layout manager that is not a horizontal LinearLayoutManager counts as vertical;
            // GridLayoutManager is a LinearLayoutManager, so its orientation is read too.
            val vertical = (recycler.layoutManager as? LinearLayoutManager)?.orientation != LinearLayoutManager.HORIZONTAL
            val pos = parent.getChildAdapterPosition(view)
            val position = recycler.getSpanIndexOf(pos)

            if (position > -1 && position < recycler.items.count()) {
                val spanCount = recycler.spanCount
                val spanIndex = recycler.spanSizeLookup?.getSpanIndex(pos, spanCount) ?: 0
                // Start of the next row: position 7 at span 1 with 3 spans gives 7 - 1 + 3 = 9.
                val nextPosition = position - spanIndex + spanCount

                // A gap is added only when a next row exists and does not begin with a full-span
                // header, so there is none after the last row or above a header.
                if (nextPosition < recycler.items.count() && !recycler.isFullSpanAt(nextPosition))
                    if (vertical)
                        outRect.bottom += dividerSize
                    else
                        if (isRtl)
                            outRect.left += dividerSize
                        else
                            outRect.right += dividerSize

                // The cross-axis gap goes beside every span except the last and only when a span
                // lookup is set.
                if (drawEdges && recycler.spanSizeLookup != null && spanIndex < spanCount - 1)
                    if (!vertical)
                        outRect.bottom += dividerSize
                    else
                        if (isRtl)
                            outRect.left += dividerSize
                        else
                            outRect.right += dividerSize
            }
        }
    }

    /**
     * Reused for each header, so onDraw allocates no rectangles.
     */
    private val headerRect = RectF()

    protected abstract fun drawHeader(canvas: Canvas, position: Int, rect: RectF, label: String?, labelX: Float, labelY: Float)

    /** Called prior to onDraw so the header is drawn underneath overhanging list item views */
    final override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recycler ?: return
        val isRtl = isRtl
        val vertical = (recycler.layoutManager as? LinearLayoutManager)?.orientation != LinearLayoutManager.HORIZONTAL
        val spanCount = recycler.spanCount
        val childCount = parent.childCount

        if (childCount > 0) {
            for (index in 0 until childCount) {
                val view = parent.getChildAt(index)
                val pos = parent.getChildAdapterPosition(view)
                val position = recycler.getSpanIndexOf(pos)

                if (position > -1 && position < recycler.items.count()) {
                    val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                    // The outer start edge of the item including its margin and horizontal
                    // translation; in RTL it is the right edge, e.g. right 500, rightMargin 8,
                    // translationX 0 gives 492.
                    val left = ((if (isRtl) view.right - layoutParams.rightMargin else view.left - layoutParams.leftMargin) + view.translationX)
                    val top = view.top + view.translationY - layoutParams.topMargin

                    if (recycler.isFullSpanAt(position)) {
                        val label = recycler.getItemKey(position)
                        // The band height comes from getColumnIndex, and the band ends at the
                        // item's outer top, so it sits in the space above the item.
                        val marginTop = recycler.getColumnIndex(position).toFloat()
                        val decoratedTop = top - marginTop

                        headerRect.apply {
                            this.top = decoratedTop
                            this.bottom = decoratedTop + marginTop
                            this.left = 0f
                            this.right = canvas.width.toFloat()
                        }

                        // -1 with a label centres the text, e.g. band width 1080 and text width
                        // 200 give 440; a null label or negative value falls back to 0.
                        val labelX = if (labelX == -1f && label != null) { // Centres the text by default
                            headerRect.width() / 2 - textPaint.measureText(label, 0, label.length) / 2
                        } else {
                            if (labelX >= 0f) labelX else 0f
                        }
                        // Baseline that centres the text vertically: with ascent -15 and descent
                        // 4, a band from 100 to 148 gives 124 - 2 + 7.5 = 129.5.
                        val labelY = headerRect.top + headerRect.height() / 2 - textPaint.descent() / 2 - textPaint.ascent() / 2

                        drawHeader(
                            canvas,
                            position,
                            headerRect,
                            label,
                            labelX,
                            labelY
                        )
                    }

                    if (dividerSize > 0) {
                        val spanIndex = recycler.spanSizeLookup?.getSpanIndex(pos, spanCount) ?: 0
                        val nextPosition = position - spanIndex + spanCount
                        val width = view.width
                        val height = view.height

                        // Only the first span draws the row divider, so each row gets one line
                        // across the whole canvas less inset at both ends.
                        if (spanIndex == 0 && nextPosition < recycler.items.count() && !recycler.isFullSpanAt(nextPosition))
                            if (vertical) {
                                canvas.drawRect(inset, top + height, canvas.width - inset, top + height + dividerSize, dividerPaint)
                            } else {
                                if (isRtl) {
                                    // In RTL, left is the item's right side, so left - width is
                                    // its left side and the divider lies just beyond it.
                                    canvas.drawRect(left - width - dividerSize, inset, left - width, canvas.height - inset, dividerPaint)
                                } else {
                                    canvas.drawRect(left + width, inset, left + width + dividerSize, canvas.height - inset, dividerPaint)
                                }
                            }

                        // Edge lines are trimmed by at least dividerSize at each end, e.g. inset 0
                        // and dividerSize 2 give 2.
                        val alignedInset = max(inset, dividerSize.toFloat())

                        // Matches the cross-axis offsets from getItemOffsets: vertical lists draw
                        // beside the item and horizontal ones below it.
                        if (drawEdges && recycler.spanSizeLookup != null && spanIndex < spanCount - 1)
                            if (vertical) {
                                if (isRtl) {
                                    canvas.drawRect(left - width - dividerSize, top + alignedInset, left - width, top + height - alignedInset, dividerPaint)
                                } else {
                                    canvas.drawRect(left + width, top + alignedInset, left + width + dividerSize, top + height - alignedInset, dividerPaint)
                                }
                            } else {
                                if (isRtl) {
                                    canvas.drawRect(left - width + alignedInset, top + height, left - alignedInset, top + height + dividerSize, dividerPaint)
                                } else {
                                    canvas.drawRect(left + alignedInset, top + height, left + width - alignedInset, top + height + dividerSize, dividerPaint)
                                }
                            }
                    }
                }
            }
        }
    }
}
