/*
 * Shows an options dialog for one video project, listing the actions that apply to it and, while
 * editing, letting the user rename it, change its output format, set its pixel size and set its
 * quality. The project and editing flag come from the fragment arguments in onCreate, and
 * initContent then wires the views, with every edit written into the shared project object and
 * saved through saveChanges. The deleted flag is shared by all save paths: once an action or event
 * marks the project deleted, renames, resizes and format changes stop saving. Dismissing the
 * dialog always runs saveProjectName first, so a pending name edit is persisted on close.
 */
package com.dorderio.app.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.dorderio.app.model.Event
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.editor.initValuePicker
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.parseIntegerPlain
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.utilities.createIntent
import kotlinx.android.synthetic.main.dialog_video_project_options.*
import org.json.JSONArray
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.core.getFragmentId
import app.core.getTypeIndex
import app.core.logThrowable
import com.dorderio.core.util.appContext
import app.display.dpToPxInt
import app.display.formatFloat
import app.display.formatInt
import com.dorderio.core.util.getDisplaySize
import app.display.getStringPref
import app.display.hideKeyboard
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max

class VideoOptions : OptionsDialogFragment<VideoAction>() {

    companion object {
        const val defaultCode = 0
    }

    override val screenName = "Video Options"
    /**
     * Filled in onCreate from the "argProject" argument, so it must not be read before onCreate
     * runs.
     */
    lateinit var project: VideoProject
    var editing = false
    /**
     * Set when the delete action is picked or a matching delete event arrives; every saveChanges
     * call checks it so a project being deleted is not written back.
     */
    var deleted = false

    /**
     * Keeps the actions whose isAvailable check passes for this project and host activity, then
     * drops those hidden for the current editing mode; with no attached activity the list is
     * empty.
     */
    override val itemsCopy: List<VideoAction>
        get() = getActivity()?.let { activity ->
            VideoAction.values().filter { action ->
                action.isAvailable(project, activity) && (if (editing) !action.hideWhenEditing else !action.hideWhenNotEditing)
            }
        } ?: emptyList()

    override val layoutRes = R.layout.dialog_video_project_options
    override val titleText: CharSequence get() = project.title

    /**
     * The body logs a click for the action at index i, closes the dialog and posts that action as
     * an event carrying this fragment's id.
     */
    override fun setViewMargin(v: View, i: Int) {
        val action = items[i]

        Analytics.logEvent("Video option clicked", mapOf("option" to action.toLowerCaseName()))

        // Marked before dismiss so the saveProjectName call in onDismiss skips saving a project
        // that is about to be deleted.
        if (action == VideoAction.DELETE)
            deleted = true

        // Clearing focus fires the name field's focus listener, which saves a pending rename
        // before the dialog closes.
        etProjectName?.clearFocus()

        dismiss()

        Event("cmdExecuteAction", number = getFragmentId(this).toInt(), data = action).post(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a project argument an empty VideoProject is used so project is always
        // initialised.
        project = arguments?.getJsonExtraFromBundle("argProject", object : TypeToken<VideoProject>() {})
            ?: VideoProject()
        editing = arguments?.getBoolean("argEditing") == true
        // A negative type index is clamped to 0, so the first part type is used.
        val type = VideoPart.Type.values()[max(getTypeIndex(this), 0)]
        // Stored on VideoAction itself rather than per dialog, so the last created dialog decides
        // the part type.
        VideoAction.partType = type
    }

    /**
     * Returns the error instead of throwing so it can run from dismiss and focus callbacks;
     * callers here ignore the result.
     */
    fun saveProjectName(): Throwable? {
        return try {
            val oldText = etProjectName?.getTrimmedText()

            if (oldText != null) {
                // Drop a trailing file extension typed into the name
                val typedText = when {
                    // Needs at least one character before the dot and one to four letters or
                    // digits after it: "clip.mp4" becomes "clip", while "My.Video" (five letters)
                    // and ".mp4" stay unchanged.
                    oldText.matches(Regex(".+?\\.[a-zA-Z0-9]{1,4}")) -> oldText.substringBeforeLast('.')
                    else -> oldText
                }

                @Suppress("NAME_SHADOWING")
                val newText = if (typedText.trim().isEmpty())
                    // A blank name falls back to the project id rather than leaving the title
                    // empty.
                    project.id
                else
                    typedText

                project.setUniqueTitle(newText)

                // Writes the final name back so the field shows what was actually used.
                etProjectName?.setText(newText)

                if (!deleted) {
                    project.saveChanges(updateThumbnail = false)

                    // Compares the title as it stands after setUniqueTitle with the stored
                    // last-edited title, and refreshes that record only on a match.
                    if (project.title == getPrefs().getStringPref("prefsKeyLastEditedVideoProject"))
                        project.saveAsLastEdited(getActivity())
                }
            }

            null
        } catch (t: Throwable) {
            logThrowable(5, t)
            t
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs before the superclass dismiss so the name is saved while the views still exist.
        saveProjectName()
        super.onDismiss(dialog)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        // Registers each view with the matching projects holder so code outside the dialog can
        // reach these views.
        projects.textField.projectName.INSTANCE.set(etProjectName)
        projects.textField.width.INSTANCE.set(etWidth)
        projects.textField.height.INSTANCE.set(etHeight)
        projects.textField.quality.INSTANCE.set(etQuality)
        projects.slider.quality.INSTANCE.set(sbQuality)
        projects.button.resize.INSTANCE.set(bResize)
        projects.dropDown.extension.INSTANCE.set(sExtensions)

        recyclerView.apply {
            val padding = dpToPxInt(8)
            setPadding(paddingLeft, padding, paddingRight, padding)
        }

        etProjectName.setText(project.title)

        etProjectName.clearFocus()
        etProjectName.clearFocusOnImeAction(null)
        // Removes path separators as they are typed, since the name may become part of a file
        // path.
        etProjectName.addTextReplacer { it.replace(File.separator, "") }

        etProjectName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus)
                saveProjectName()
        }

        // A shared mutable holder read by the closures below; it is only filled in editing mode,
        // so the size hints depend on editing being true.
        val defaultSize = Ref.ObjectRef<VideoProject.DefaultSize>()

        val extensions = AppConfig.VideoExtension.values().toList()

        sExtensions.adapter = ArrayAdapter(
            requireActivity(),
            R.layout.item_spinner,
            extensions.map { it.toUpperCaseUs() }
        ).apply {
            setDropDownViewResource(R.layout.item_spinner_dropdown)
        }

        // Throws if the project has no assembled file extension, since the spinner needs a
        // starting item.
        sExtensions.setSelection(extensions.indexOf(project.assembledFileExtension!!), false)

        val videoActionHost = activity as? VideoAction.VideoActionHost

        // When the host activity supplies an extension override, the picker is hidden and no
        // selection listener is attached.
        val donSetExtension = videoActionHost?.extensionOverride != null

        sExtensions.apply {
            if (donSetExtension)
                visibility = View.GONE
            else
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        val extension = extensions[position]

                        val sizeOptions = AppConfig.sizeOptionsByExtension[extension]

                        fun applyExtension() {
                            // A missing old extension becomes "", so the fallback lookup of the
                            // old format's size presets finds nothing.
                            val oldExtension = project.assembledFileExtension ?: ""
                            project.assembledFileExtension = extension

                            if (editing) {
                                // Refreshed because the optimal size can change with the new
                                // extension.
                                defaultSize.element = project.optimalSize

                                val oW = etWidth?.getTrimmedText()?.parseIntegerPlain()
                                val oH = etHeight?.getTrimmedText()?.parseIntegerPlain()

                                if (oW == null) {
                                    // Width hint from the typed height keeps the original aspect
                                    // ratio: original 1920 by 1080 with height 540 gives 1920 *
                                    // 540 / 1080 = 960.
                                    tilWidth.hint = ceil(
                                        if (oH != null)
                                            defaultSize.element.original.width * oH / defaultSize.element.original.height
                                        else
                                            defaultSize.element.optimized.width
                                    ).toInt().formatInt()
                                }

                                if (oH == null) {
                                    tilHeight.hint = ceil(
                                        if (oW != null)
                                            defaultSize.element.original.height * oW / defaultSize.element.original.width
                                        else
                                            defaultSize.element.optimized.height
                                    ).toInt().formatInt()
                                }

                                if (oW != null && oH != null) {
                                    // Uses the new format's presets, or the old format's if the
                                    // new one has none.
                                    val newSizeOptions = sizeOptions ?: AppConfig.sizeOptionsByExtension[oldExtension]

                                    // Replace a preset size of the old format with the size the project now has
                                    if (newSizeOptions != null && newSizeOptions.contains(Size(oW, oH))) {
                                        etWidth.setText(project.size.width.formatFloat())
                                        etHeight.setText(project.size.height.formatFloat())
                                    }
                                }

                                // Switches between free width and height fields and the preset
                                // size list for the new format.
                                updateSizeViews()
                            }

                            if (!deleted)
                                project.saveChanges(updateThumbnail = false, applyAspectRatio = true)
                        }

                        // Warns only when either the current or the new format has preset sizes
                        // and the project has sticker elements, i.e. the stored sticker JSON is
                        // not an empty array.
                        val warnFileTypeIncompatibility = (project.sizeOptions != null || sizeOptions != null)
                                && project.stickerElementsJson != JSONArray().toString()

                        if (warnFileTypeIncompatibility) {
                            val confirmed = Ref.BooleanRef()

                            alertCompat(
                                R.string.this_will_change_the_dimensions_of_your_project_etc,
                                R.string.attention
                            ) {
                                positiveButton(R.string.proceed) {
                                    confirmed.element = true

                                    // In editing mode the change applies in place; otherwise the
                                    // editor is opened with the chosen extension and this dialog
                                    // closes, leaving the project object here unchanged.
                                    if (editing)
                                        applyExtension()
                                    else {
                                        startActivity(activity?.let {
                                            createIntent(
                                                it,
                                                VideoEditorActivity::class.java,
                                                "argProjectId" to project.id,
                                                "argExtension" to extension
                                            )
                                        })
                                        dismiss()
                                    }
                                }
                                negativeButton(android.R.string.cancel) {}
                            }.showAlertWithButtonDescriptions()?.setOnDismissListener {
                                if (!confirmed.element)
                                    (parent as? android.widget.AbsSpinner)?.setSelection(extensions.indexOf(project.assembledFileExtension), false)
                            }
                        } else
                            applyExtension()
                    }
                }
        }

        // Runs in both modes so the size and quality views are hidden when not editing.
        updateSizeViews()

        if (editing) {
            // Seeds the holder the text listeners read; the values below are rounded up to whole
            // pixels.
            defaultSize.element = project.optimalSize

            val oW = ceil(project.size.width).toInt()
            val oH = ceil(project.size.height).toInt()

            if (!project.hasExplicitWidth()) {
                tilWidth.hint = ceil(
                    if (project.hasExplicitHeight())
                        defaultSize.element.original.width * oH / defaultSize.element.original.height
                    else
                        defaultSize.element.optimized.width
                ).toInt().formatInt()
            }

            if (!project.hasExplicitHeight()) {
                tilHeight.hint = ceil(
                    if (project.hasExplicitWidth())
                        defaultSize.element.original.height * oW / defaultSize.element.original.width
                    else
                        defaultSize.element.optimized.height
                ).toInt().formatInt()
            }

            // An implicit dimension leaves the field empty so its computed hint shows instead.
            etWidth.setText(if (project.hasExplicitWidth()) oW.formatInt() else null)
            etHeight.setText(if (project.hasExplicitHeight()) oH.formatInt() else null)
            // Reformats typed numbers on the fly; text that does not parse as an integer becomes
            // null.
            etWidth.addTextReplacer { it.parseIntegerPlain()?.formatInt() }
            etHeight.addTextReplacer { it.parseIntegerPlain()?.formatInt() }

            // While width is empty its hint is derived from the height, falling back to the
            // optimized width when there is no height or the result is not positive; the height
            // hint is refreshed the same way while height is empty.
            etWidth.addOnTextChangedListener { s, _, _, _ ->
                val w = s.toString().parseIntegerPlain()

                tilWidth?.hint = if (w == null) {
                    val h = etHeight?.getTrimmedText()?.parseIntegerPlain()
                    val width = h?.let { height ->
                        (defaultSize.element.original.width * height / defaultSize.element.original.height).takeIf { it > 0f }
                    } ?: defaultSize.element.optimized.width
                    ceil(width).toInt().formatInt()
                } else
                    app.display.getString(R.string.width)

                tilHeight?.hint = if (etHeight?.getTrimmedText()?.isEmpty() == true) {
                    val height = w?.let { width ->
                        (defaultSize.element.original.height * width / defaultSize.element.original.width).takeIf { it > 0f }
                    } ?: defaultSize.element.optimized.height
                    ceil(height).toInt().formatInt()
                } else
                    app.display.getString(R.string.height)
            }

            // Mirror of the width listener with width and height swapped.
            etHeight.addOnTextChangedListener { s, _, _, _ ->
                val h = s.toString().parseIntegerPlain()

                tilHeight?.hint = if (h == null) {
                    val w = etWidth?.getTrimmedText()?.parseIntegerPlain()
                    val height = w?.let { width ->
                        (defaultSize.element.original.height * width / defaultSize.element.original.width).takeIf { it > 0f }
                    } ?: defaultSize.element.optimized.height
                    ceil(height).toInt().formatInt()
                } else
                    app.display.getString(R.string.height)

                tilWidth?.hint = if (etWidth?.getTrimmedText()?.isEmpty() == true) {
                    val width = h?.let { height ->
                        (defaultSize.element.original.width * height / defaultSize.element.original.height).takeIf { it > 0f }
                    } ?: defaultSize.element.optimized.width
                    ceil(width).toInt().formatInt()
                } else
                    app.display.getString(R.string.width)
            }

            // The keyboard action on the height field hides the keyboard and applies the size as
            // if the resize button were tapped.
            etHeight.onImeAction {
                etHeight?.hideKeyboard()
                bResize?.callOnClick()
            }

            // On displays 320 pixels wide or less, the button's side padding is removed to save
            // space.
            if (getDisplaySize(appContext(), true, null).x <= 320)
                bResize.setPadding(0, bResize.paddingTop, 0, bResize.paddingBottom)

            bResize.setOnClickListener {
                val w = etWidth?.getTrimmedText()?.parseIntegerPlain()?.toFloat()
                val h = etHeight?.getTrimmedText()?.parseIntegerPlain()?.toFloat()
                val optimalSize = project.optimalSize

                // Missing sides come from the optimal original aspect ratio: width 1280 alone with
                // original 1920 by 1080 gives height 1280 * 1080 / 1920 = 720; with neither side
                // typed, the optimized size is used.
                project.size = when {
                    w != null && h != null ->
                        Size(w, h)
                    w != null ->
                        Size(w, w * optimalSize.original.height / optimalSize.original.width)
                    h != null ->
                        Size(h * optimalSize.original.width / optimalSize.original.height, h)
                    else ->
                        optimalSize.optimized
                }

                // Shows the size actually applied, including any derived side.
                etWidth?.setText(project.size.width.formatFloat())
                etHeight?.setText(project.size.height.formatFloat())

                if (!deleted)
                    project.saveChanges(applyAspectRatio = true)
            }

            sbQuality.initValuePicker(
                etQuality,
                forceValue = project.quality
            ) { value, fromUser ->
                project.quality = value

                // Saves only when the picker reports a non-null fromUser, so the initial forced
                // value does not trigger a save.
                if (fromUser != null && !deleted)
                    project.saveChanges()
            }
        } else {
            val layoutParams = tilName.layoutParams as ViewGroup.MarginLayoutParams
            // Without the editing views, the name field's bottom margin is made equal to its top
            // margin.
            layoutParams.bottomMargin = layoutParams.topMargin
        }
    }

    /**
     * Shows free width and height fields only when the format has no preset sizes, shows the
     * preset spinner only when it does, hides the quality controls for GIF output, and hides all
     * of these when not editing.
     */
    fun updateSizeViews() {
        val hasQuality = !project.isGif(project.assembledFileExtension)
        val sizeOptions = project.sizeOptions

        tilWidth?.visibility = if (sizeOptions == null && editing) View.VISIBLE else View.GONE
        tvX?.visibility = if (sizeOptions == null && editing) View.VISIBLE else View.GONE
        tilHeight?.visibility = if (sizeOptions == null && editing) View.VISIBLE else View.GONE
        bResize?.visibility = if (sizeOptions == null && editing) View.VISIBLE else View.GONE
        sSize?.visibility = if (sizeOptions != null && editing) View.VISIBLE else View.GONE

        tvQuality?.visibility = if (hasQuality && editing) View.VISIBLE else View.GONE
        sbQuality?.visibility = if (hasQuality && editing) View.VISIBLE else View.GONE
        etQuality?.visibility = if (hasQuality && editing) View.VISIBLE else View.GONE
        tvPercent?.visibility = if (hasQuality && editing) View.VISIBLE else View.GONE

        // The old listener captured the previous sizeOptions list, so it is detached before the
        // adapter is rebuilt.
        sSize?.onItemSelectedListener = null

        if (sizeOptions != null) {
            sSize?.apply {
                adapter = ArrayAdapter(
                    activity ?: return,
                    R.layout.item_spinner,
                    sizeOptions.map { "${it.width.toInt().formatInt()} × ${it.height.toInt().formatInt()} px" }
                ).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }
            }

            // Select the largest preset that is not taller than the current size
            sSize?.setSelection(max(sizeOptions.indexOfLast { it.height <= project.size.height }, 0), false)

            sSize?.apply {
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }

                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        val newSize = sizeOptions[position]
                        project.size = newSize

                        // Fields for implicit dimensions are cleared so their hints stay visible.
                        etWidth.setText(if (project.hasExplicitWidth()) newSize.width.formatFloat() else null)
                        etHeight.setText(if (project.hasExplicitHeight()) newSize.height.formatFloat() else null)

                        if (!deleted)
                            project.saveChanges(applyAspectRatio = true)
                    }
                }
            }
        } else {
            sSize?.adapter = null
        }
    }

    /**
     * Reacts to a delete posted elsewhere for this project id by marking it deleted before
     * closing, so the dismiss path does not save it again.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdDeleteVideoProject" -> {
                if (event.string == project.id) {
                    deleted = true
                    dismiss()
                }
            }
        }
    }

}
