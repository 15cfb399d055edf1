package com.dorderio.app.activity.main

import app.model.ElementActionItem
import android.text.Spanned
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.tintDrawableOrDefault
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.invitations.R
import common.ensureArguments
import common.fromHtmlCompat
import common.logException
import common.setImageTint
import extensions.withArgs
import it.beppi.balloonpopuplibrary.BalloonPopup
import org.json.JSONObject
import app.display.ResourceHelper
import theme.AttrIds
import theme.ThemeAttrs

abstract class EditorActivity : RecyclerActivity() {
    var selectedElement: EditorElement? = null

    val actionPopups: MutableMap<ElementActionItem, BalloonPopup> = HashMap()

    var pendingText: String? = null
    var pendingPickerQuery: String? = null
    var pendingAction2: (() -> Unit)? = null

    var elements: MutableList<EditorElement> = mutableListOf()
    var selectedElements: MutableList<EditorElement> = mutableListOf()
    var isDirty = false

    lateinit var pullOutState: PullOutState

    lateinit var elementDict: JSONObject

    fun showColorPicker(defaultColor: String?, elementType: ElementType, options: List<String>?, updatePullOut: Boolean, callback: (color: Int) -> Unit) {
        colorCallback = callback

        val screen = Screen.PULL_OUT_COLOR_PICKER

        val f = screen.create()
        // A missing or unparsable default color falls back to 0.
        f.withArgs(
            "item" to (ResourceHelper.parseColor(defaultColor) ?: 0),
            "argElementType" to elementType.ordinal
        )

        // Null or empty options leave argOptions unset.
        if (options?.isNotEmpty() == true)
            f.ensureArguments().putStringArray("argOptions", options.toTypedArray())

        // An already open color picker is updated in place
        if (updatePullOut || f.screen == currentScreen?.screen) {
            f.ensureArguments().putString("argRestrictions", elementDict.toString())
            // Posted as sticky only when the picker is already showing and no update was asked
            // for; an explicit update request is never sticky.
            Event("cmdSilentUpdate", arguments = f.arguments, isSticky = !updatePullOut).post2(0)
        } else
            showPullOut(f, height = ResourceHelper.dpToPxInt(90))
    }

    var colorCallback: ((color: Int) -> Unit)? = null

    open fun clearSelection() {
        // The target is cleared before the panel is notified, so the panel sees no target.
        pullOutState.target = null
        onPanelFragmentChanged(currentScreen)

        pendingText = ""

        selectedElement = null
        elements = mutableListOf()
        // Both fields now refer to the same empty list, so a change through either one shows in
        // the other.
        selectedElements = elements

        toggleToolMenu(false, false)
        updateSelectionUi()

        clearItems()
        // Listeners receive the new empty list.
        Event("cmdEditorElementsSelected", elements).post2(0)
    }

    open fun showElementEditor(element: EditorElement?, updatePullOut: Boolean) {
        pendingPickerQuery = element?.id

        val screen = Screen.PULL_OUT_ELEMENT_PICKER

        screen.create().let { f ->
            element?.let { f.ensureArguments().putInt("argElementType", it.type.ordinal) }

            if (updatePullOut) {
                f.ensureArguments().putString("argRestrictions", elementDict.toString())
                Event("cmdSilentUpdate", f.arguments).post2(0)
            } else
                showPullOut(f, element == null)
        }
    }

    override fun hasLightWindowBackground(): Boolean =
        !ResourceHelper.isDarkTheme(this)

    override fun isFocusTrackable(editText: EditText) =
        editText.id != R.id.editText && editText.id != R.id.etText

    fun dismissBalloonPopups(exceptFor: ElementActionItem? = null) {
        synchronized(actionPopups) {
            for ((item, popup) in actionPopups) {
                if (item != exceptFor) {
                    // A failed dismiss is skipped so the remaining popups and the s?.a() call
                    // still run.
                    try {
                        popup.p?.dismiss()
                    } catch (e: Exception) {
                        // ignored
                    }

                    popup.s?.a()
                }
            }

            // The map is emptied only when nothing is excepted.
            if (exceptFor == null)
                actionPopups.clear()
        }
    }

    open fun showPhotoPicker(query: String?, background: Boolean, updatePullOut: Boolean) {
        pendingPickerQuery = query

        val screen = Screen.PULL_OUT_PHOTO_PICKER

        screen.create().let { f ->
            f.withArgs(
                "argMediaPickingFlow" to (if (background) MediaPickingFlow.EDITOR_BACKGROUND else MediaPickingFlow.EDITOR_IMAGE).name,
                "argDisableBackgroundPicker" to (!isAddingElement() || !background && query != null)
            )

            if (updatePullOut) {
                f.ensureArguments().putString("argRestrictions", elementDict.toString())
                Event("cmdSilentUpdate", f.arguments).post2(0)
            } else
                showPullOut(f, query == null && !background)
        }
    }

    fun bindActionIcon(item: ElementActionItem, icon: ImageView, name: TextView) {
        val error = try {
            val isFillColor = item.icon == R.drawable.editor_fill_color

            // Clears the 3dp inset that an earlier fill color binding of the same view may have
            // left.
            if (!isFillColor) {
                if (icon.paddingTop > 0)
                    icon.setPadding(0, 0, 0, 0)

                icon.setImageResource(item.icon)
            }

            // The fill color icon gets no view tint, its drawable is tinted instead
            icon.setImageTint(
                if (isFillColor)
                    0
                else
                    (if (item.color != 0) item.color else ResourceHelper.getColorResource(
                        this,
                        R.color.iconInactive
                    ))
            )

            if (isFillColor) {
                // The inset is added only once, however often the view is rebound.
                if (icon.paddingTop == 0) {
                    val p = ResourceHelper.dpToPxInt(3)
                    icon.setPadding(p, p, p, p)
                }

                val drawable = ResourceHelper.loadDrawable(
                    this,
                    item.icon
                )
                // The theme primary color is passed as the default tint.
                drawable.tintDrawableOrDefault(
                    item.color,
                    ResourceHelper.getThemeColor(this, ThemeAttrs.colorPrimary, ResourceHelper.getColorResource(this, AttrIds.primary))
                )
                icon.setImageDrawable(drawable)
            }

            null
        } catch (t: Throwable) {
            logException(6, t)
            t
        }

        // Any failure, including a non-Exception Throwable, is logged and leaves a blank icon; the
        // title below is still set.
        if (error != null)
            icon.setImageDrawable(null)

        name.text = item.title
    }

    open fun showVideoPicker(query: String?, youTube: Boolean?, updatePullOut: Boolean) {
        pendingPickerQuery = query
        // A null youTube counts as false here, but then no argYouTube argument is passed.
        isYouTube = youTube == true

        val screen = Screen.PULL_OUT_VIDEO_PICKER

        screen.create().let { f ->
            f.withArgs("argMediaPickingFlow" to MediaPickingFlow.EDITOR_VIDEO.name)
            youTube?.let { f.ensureArguments().putBoolean("argYouTube", it) }

            if (updatePullOut) {
                f.ensureArguments().putString("argRestrictions", elementDict.toString())
                Event("cmdSilentUpdate", f.arguments).post2(0)
            } else
                showPullOut(f, query == null)
        }
    }

    var isYouTube = false

    /**
     * Says element animations if any element offers an Animate action, otherwise page animations,
     * followed by a small beta label in the toolbar accent color.
     */
    fun getAnimationsTitle(): Spanned =
        fromHtmlCompat(
            "${
                if (elements.any { element ->
                        element.applicableActions.any { action ->
                            action.type == ElementActionType.Animate
                        }
                    }
                )
                    ResourceHelper.getString(R.string.element_animations)
                else
                    ResourceHelper.getString(R.string.page_animations)
            } <small><font color='${ResourceHelper.toHexString(ResourceHelper.getToolbarAccentColor(this))}'>${ResourceHelper.getString(R.string.beta)}</font></small>"
        )

    /**
     * Runs [onElement] on the element of every action item (including child items) of the given type and refreshes that item.
     */
    fun applyActionToElements(elementActionType: ElementActionType, onElement: (element: EditorElement) -> Unit) {
        (items.map { listOf(it) + it.children }.flatten()).filter { it.type == elementActionType }.forEach { action ->
            onElement(action.editorElement)

            // Icon, title and color are read again because onElement may have changed the element.
            action.icon = action.resolveIcon()
            action.title = action.resolveTitle()
            action.color = action.resolveColor(this)

            // Runs once per matching item, so the list ends on the last match.
            scrollTo(items.indexOf(action))
        }
    }
}
