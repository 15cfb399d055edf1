package com.dorderio.app.activity.main

import android.animation.Animator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.widget.NestedScrollViewBehavior
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.inflate
import com.dorderio.core.util.toKey
import com.dorderio.invitations.R
import app.display.ResourceHelper
import java.util.Locale
import app.model.ElementActionItem
import org.json.JSONObject

abstract class EditorActivity : RecyclerActivity<ElementActionItem>() {
    open val panelFragment: ScreenFragment?
        get() = null
    open val isPropertiesShown: Boolean
        get() = false
    open val isEditingText: Boolean
        get() = false
    abstract fun onPanelClosed()

    abstract fun reloadElements()

    abstract fun onElementsLoaded()
    abstract fun onElementsSaved()

    open fun onPanelFragmentChanged(panelFragment: ScreenFragment?) {}

    abstract fun updateUndoState()

    open val isAddingElement: Boolean
        get() = false
    open val canDragElements: Boolean
        get() = false

    open fun hideKeyboardTools() {}

    abstract fun moveElementTo(elementFrom: ElementActionItem?, fromPosition: Int, elementTo: ElementActionItem, toPosition: Int, animate: Boolean, elementsHeld: MutableList<EditorElement>, onAnimationFinished: () -> Unit): Boolean

    abstract fun showEmptyState()

    override fun getLayoutRes(position: Int) = R.layout.item_element_action

    override fun getEmptyMessageRes() = 0

    inner class ElementActionViewHolder(v: View) : RecyclerActivityViewHolder(v) {
        val actionImage: ImageView = v.findViewById(R.id.ivActionImage)
        val actionText: TextView = v.findViewById(R.id.tvActionText)

        init {
            // Shrink the item by twice its margins on each axis
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width -= 2 * leftMargin + 2 * rightMargin
                height -= 2 * topMargin + 2 * bottomMargin
            }
        }

        override fun bindItem(position: Int, item: ElementActionItem) {
            editor.toolMenu.set(itemView, item.type.name.toKey())
            bindActionIcon(item, actionImage, actionText)
        }
    }

    class DashArrayAdapter(context: Context, dashArrays: List<String>) : ArrayAdapter<String>(context, 0, dashArrays) {
        companion object {
            /**
             * The prompt string comes first to match the type chosen for position 0.
             */
            fun getDashArrays() = listOf(ResourceHelper.getString(R.string.select_an_option), "", "5, 5", "5, 10", "10, 5", "5, 1", "1, 5", "0.9, 0.9", "15, 10, 5, 10", "5, 5, 1, 5")
        }

        // Type 0 is the plain text prompt row, any other type draws a preview of the dash pattern
        private fun getDropDownOrView(position: Int, convertView: View?, parent: ViewGroup, type: Int): View {
            val dashArray = getItem(position)
            // A recycled view is reused only when its tag matches the requested type. Otherwise a
            // prompt row could be handed to a preview slot, or the reverse.
            val v = if (convertView == null || convertView.tag != type) {
                when (type) {
                    0 -> parent.inflate(R.layout.item_spinner_dropdown)
                    else -> parent.inflate(R.layout.item_stroke_type)
                }
            } else convertView
            v.tag = type

            when (type) {
                0 -> v.findViewById<TextView>(android.R.id.text1).text = dashArray
                else -> {
                    val ivImage = v.findViewById<ImageView>(R.id.ivImage)
                    val mPaint = Paint().apply {
                        setARGB(0xFF, 0x00, 0x00, 0x00)
                        style = Paint.Style.STROKE
                        // A blank entry gets no path effect and previews as a solid line.
                        if (dashArray?.trim().isNullOrEmpty().not())
                            // Each comma-separated value is parsed and converted with dpToPx, so
                            // "5, 10" becomes two intervals. DashPathEffect needs an even count of
                            // at least two, and every pattern listed has one.
                            pathEffect = DashPathEffect(dashArray!!.split(",").map { ResourceHelper.dpToPx(it.toFloat()) }.toFloatArray(), 0F)
                        isAntiAlias = true
                        isDither = true
                        color = ResourceHelper.getColorResource(context, R.color.iconActive)
                        strokeWidth = ResourceHelper.dpToPx(5F)
                    }
                    // The strip is 220 by 2 dp. The 5 dp stroke runs along y = 0, so the bitmap
                    // clips it to a 2 dp band.
                    val image = Bitmap.createBitmap(ResourceHelper.dpToPxInt(220), ResourceHelper.dpToPxInt(2), Bitmap.Config.ARGB_8888)
                    val mCanvas = Canvas(image)
                    val mPath = Path()
                    mPath.moveTo(0F, 0F)
                    mPath.lineTo(ResourceHelper.dpToPx(220F), 0F)
                    mCanvas.drawBitmap(image, 0F, 0F, mPaint)
                    mCanvas.drawPath(mPath, mPaint)
                    ivImage.background = BitmapDrawable(context.resources, image)
                }
            }

            return v
        }

        /**
         * Position 0 always gets the prompt row, so the prompt must stay first in getDashArrays().
         * Every other position draws a dash preview.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
            getDropDownOrView(position, convertView, parent, if (position == 0) 0 else 1)

        /**
         * The closed spinner uses the same rendering as the dropdown, so the prompt or the chosen
         * pattern's preview shows in place.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            getDropDownView(position, convertView, parent)
    }

    class PullOutPickerState(
            var expanded: Boolean = false,
            var locked: Boolean = false,
            var shown: Boolean = false,
            var fullscreen: Boolean = false,
            var forceHeight: Boolean = false,
            var offsetFromKeyboard: Int? = null,
            var desiredHeight: Int? = null,
            var lockedHeight: Int? = null
    ) : NestedScrollViewBehavior.PullOutPickerListener {
        override val hasKeyboardOffset: Boolean
            get() = offsetFromKeyboard != null

        /**
         * Equality compares all eight fields. Add any new field here and in hashCode so equal
         * states keep equal hashes.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PullOutPickerState) return false

            if (expanded != other.expanded) return false
            if (locked != other.locked) return false
            if (shown != other.shown) return false
            if (fullscreen != other.fullscreen) return false
            if (forceHeight != other.forceHeight) return false
            if (offsetFromKeyboard != other.offsetFromKeyboard) return false
            if (desiredHeight != other.desiredHeight) return false
            if (lockedHeight != other.lockedHeight) return false

            return true
        }

        /**
         * The hash combines fields with the usual factor of 31. The default state, with every flag
         * false and every height null, hashes to 0.
         */
        override fun hashCode(): Int {
            var result = if (expanded) 1 else 0
            result = 31 * result + (if (locked) 1 else 0)
            result = 31 * result + (if (shown) 1 else 0)
            result = 31 * result + (if (fullscreen) 1 else 0)
            result = 31 * result + (if (forceHeight) 1 else 0)
            result = 31 * result + (offsetFromKeyboard?.hashCode() ?: 0)
            result = 31 * result + (desiredHeight?.hashCode() ?: 0)
            result = 31 * result + (lockedHeight?.hashCode() ?: 0)
            return result
        }

        override fun toString() = "PullOutPickerState(expanded=$expanded, locked=$locked, shown=$shown, fullscreen=$fullscreen, forceHeight=$forceHeight, offsetFromKeyboard=$offsetFromKeyboard, desiredHeight=$desiredHeight, lockedHeight=$lockedHeight)"
    }

    var currentAnimator: Animator? = null

    override fun onEventMainThread(locale: Locale) {
    }

    abstract fun trackEditorEvent(
        category: String,
        action: String,
        parameters: JSONObject
    )

    override fun setupToolbar() {}

    abstract fun refreshElements()
}
