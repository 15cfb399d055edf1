/*
 * Bottom pull-out picker in the editor where the user picks an animation and sets page and in/out
 * durations for the current page, all pages, or the selected elements. Choices are written into
 * the in-memory Project and its pages, then sent to the editor as events by sendAnimationUpdate;
 * editor events flow back through onEventMainThread and refresh the project, page index, checkbox
 * and pickers. One panel shows at a time, the horizontal animation list or one of two duration
 * sliders, and every layout change goes through updateHeight so the host learns the new picker
 * height. The list items are animation names from the remote config, with a null slot in front
 * while animatable elements are selected.
 */
package com.dorderio.app.fragments.editor

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectCachesWithDefaults
import app.ui.DrawerEventClickListener
import com.dorderio.app.utilities.editor.initTimePicker
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.tertiaryColor
import com.dorderio.app.utilities.test.animations
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.putJsonExtra
import com.dorderio.invitations.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import com.dorderio.app.utilities.clearError
import com.dorderio.app.utilities.showError
import app.display.dpToPxInt
import app.display.getInt
import app.display.localizedFormat
import app.display.localizedString
import app.display.primaryIconColor
import app.display.putInt
import app.display.resourceId
import app.display.toolbarAccentColor
import kotlinx.android.synthetic.main.fragment_pull_out_animations.*
import java.lang.ref.WeakReference
import org.json.JSONObject
import app.display.tint
import app.display.formatDuration
import app.display.formatDurationLong
import app.core.isActive
import app.core.logWarning
import app.core.requireArgs
import com.dorderio.core.util.applyPadding

class PullOutAnimations : RecyclerListFragment2<String?>() {

    companion object {

        /**
         * Reads the config's "animation" object and falls back to 1000 ms when the config, the
         * object or the key is missing.
         */
        fun getDefaultInOutDuration(): Long =
            Dorderio.config
                ?.optJSONObject("animation")
                ?.optLong("default_in_out_duration_ms", 1_000L) ?: 1_000L

        /**
         * Same lookup as the in/out default, with 3000 ms as the fallback.
         */
        fun getDefaultPageDuration(): Long =
            Dorderio.config
                ?.optJSONObject("animation")
                ?.optLong("default_page_duration_ms", 3_000L) ?: 3_000L

        /**
         * Shows a "video will be cut" error when the chosen duration is below the page's minimum,
         * and clears it otherwise.
         */
        fun validatePageDuration(minimumDuration: Long, animations: PullOutAnimations, newDuration: Long) {
            val changed: Boolean? = if (newDuration < minimumDuration)
                // Formats the minimum for the message: under one second via formatDuration, under
                // a minute as whole seconds plus the short suffix (4500 truncates to "4"),
                // otherwise via formatDurationLong.
                animations.etPageDuration?.showError(localizedFormat(R.string.your_s_video_will_be_cut, minimumDuration.let {
                    when {
                        it < 1_000 -> formatDuration(it)
                        it < 60_000 -> (it / 1_000).toString() + localizedString(R.string.seconds_short)
                        else -> formatDurationLong(it)
                    }
                }))
            else
                animations.etPageDuration?.clearError()

            // The height is re-measured only when the show or clear call returns true, since the
            // error line changes the panel's height.
            if (changed == true)
                animations.updateHeight()
        }

        const val DEFAULT_PAGE_INDEX = 0

        /**
         * Builds one cmdUpdatePageProperties event holding only the properties named by the flags.
         * With no flag set it just replays the existing timeline animation in the editor.
         */
        fun sendAnimationUpdate(animations: PullOutAnimations, updateInitialAnimation: Boolean = false, updateAnimateElementsTogether: Boolean = false, updateDurations: Boolean = false) {
            if (updateInitialAnimation || updateAnimateElementsTogether || updateDurations) {
                val p = animations.project
                animations.activity.updateProjectCachesWithDefaults(p, true)
                val pageDuration = animations.pageDuration ?: getDefaultPageDuration()
                val inOutDuration = animations.inOutDuration ?: getDefaultInOutDuration()
                // The list may start with the null "use page's animation" slot, so the first real
                // animation name is the first item or, failing that, the second.
                val initialAnimation = animations.items.run { firstOrNull() ?: getOrNull(1) }
                // A zero in/out duration always previews the initial animation rather than the
                // page's own.
                val animation = if (inOutDuration > 0)
                    animations.currentPage?.animation ?: initialAnimation
                else
                    initialAnimation

                val properties = JSONObject()

                if (updateInitialAnimation)
                    properties.put("animation", animation)

                if (updateAnimateElementsTogether)
                    animations.currentPage?.animateElementsTogether?.let { properties.put("animateElementsTogether", it) }

                if (updateDurations) {
                    properties.put("duration", pageDuration)
                    // An in/out duration is sent as 0 whenever the animation equals the initial
                    // one, e.g. page animation null and first list item "fade" gives 0, so that
                    // choice carries no in/out phase.
                    properties.put("inOutDuration", if (animation == initialAnimation) 0L else inOutDuration)
                }

                // Targets every page only when the changed setting has its matching all-pages flag
                // on; the event's flag carries this to the receiver.
                val onAllPages = (updateInitialAnimation && p.applyAnimationAllPages) ||
                    (updateDurations && p.applyDurationAllPages)

                val data = JSONObject()
                    .put("properties", properties)
                    .put("previewAnimationOnCurrentPage", true)

                // A per-page update needs a target page; with no current page the method returns
                // without posting anything.
                if (!onAllPages) {
                    animations.currentPage?.let { page ->
                        data.put("designId", page.id)

                        // Toggling animate-together also resends the page's per-element
                        // animations, copied entry by entry; an absent map is sent as an empty
                        // object.
                        if (updateAnimateElementsTogether) {
                            val elementAnimations = JSONObject()

                            for ((k, v) in page.elementAnimations ?: mapOf())
                                elementAnimations.put(k, v)

                            properties.put("elementAnimations", elementAnimations)
                        }
                    } ?: return
                }

                Event("cmdUpdatePageProperties", data.toString(), flag = onAllPages).post(0)
            } else {
                // Just play the preexisting animation
                Event("cmdEditorRunJs", "AppBridge.animation.call('timeline', 'play')").post(0)
            }
        }
    }

    override val screen = Screen.PULL_OUT_ANIMATIONS

    /**
     * Set in onCreate and replaced whenever a matching project update event arrives.
     */
    lateinit var project: Project
    /**
     * Zero-based, while the arguments and events carry the 1-based page number.
     */
    var pageIndex = DEFAULT_PAGE_INDEX

    // ================================================================================
    // BUILDING
    // --------------------------------------------------------------------------------

    var pickerHeight = 0

    /**
     * Kept so each watcher can be detached while text is set from code, and so the page one can be
     * replaced when its picker is rebuilt.
     */
    var pageDurationWatcher: TextWatcher? = null
    var inOutDurationWatcher: TextWatcher? = null

    /**
     * Null when pageIndex falls outside the project's pages, for example with an empty project.
     */
    val currentPage
        get() = project.pages.getOrNull(pageIndex)

    /**
     * Weak reference to the element-animation tooltip snackbar; cleared on dismiss and used to
     * close it once elements become animatable or the view is destroyed.
     */
    var undoSnackbar: WeakReference<Snackbar>? = null

    /**
     * Filled from cmdEditorElementsSelected; null until the first answer arrives.
     */
    var selectedElements: List<EditorElement>? = null

    /**
     * Animation names come from the config's "animations" array, empty when absent. While
     * animatable elements are selected a null is inserted at index 0, giving the "use page's
     * animation" slot.
     */
    override val itemsCopy: List<String?> get() =
        (Dorderio.config
            ?.optJSONObject("animation")
            ?.optJSONArray("animations")
            ?.toString()
            ?.fromJsonSafe(AnimationNamesToken()) as MutableList<String?>?)?.apply {
                // The list is mutated in place through the cast, so the null slot appears only
                // while applicable elements exist.
                if (applicableElements?.isNotEmpty() == true)
                    add(0, null)
            } ?: emptyList()

    /**
     * The item count changes the panel's layout, so the height is re-sent after each new list.
     */
    override fun setCachedItems(items: Collection<String?>) {
        super.setCachedItems(items)
        updateHeight()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArgs()

        // Saved state wins over arguments so edits survive recreation; with neither, an empty
        // Project is used.
        project =
            (savedInstanceState?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {})
                ?: args.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}))
                ?: Project()

        // Converts the 1-based argument to an index: 3 becomes 2, and a missing argument gives 0.
        pageIndex = args.getInt("argEditorCurrentPage", 1) - 1

        // Restrictions are read from the same source that supplied the project, saved state first.
        if ((savedInstanceState ?: args).containsKey("argRestrictions")) {
            restrictions = JSONObject((savedInstanceState ?: args).getString("argRestrictions")!!)
        }
    }

    /**
     * Written back to saved state as a JSON string in onSaveInstanceState.
     */
    var restrictions: JSONObject = JSONObject()

    // ================================================================================
    // VIEW
    // --------------------------------------------------------------------------------

    override val layoutRes = R.layout.fragment_pull_out_animations

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // A refresh requested before the view existed runs now that the list is available.
        if (pendingRefresh)
            refresh()

        // Registers each view with the animations holder.
        animations.animationList.set(recyclerView)
        animations.checkBox.applyToAll.set(cbApplyToAll)
        animations.textField.pageDuration.set(etPageDuration)
        animations.textField.inOutDuration.set(etInOutDuration)
        animations.slider.pageDuration.set(sbPageDuration)
        animations.slider.inOutDuration.set(sbInOutDuration)
        animations.button.animations.set(bAnimations)
        animations.button.duration.set(bDuration)
        animations.button.pages.set(bPages)

        // Adds 8 dp of padding around the horizontal list.
        applyPadding(recyclerView, dpToPxInt(8))

        updatePagesButtonIcon()
        updateHeight()

        // Asks the editor for the current selection; the reply, cmdEditorElementsSelected, sets
        // the checkbox label and the list's null slot.
        Event("cmdRequestSelectedElements").post(0)

        // One checkbox carries three settings depending on the panel: all-pages animation when the
        // list shows with no animatable elements, animate-together when it shows with them,
        // all-pages duration when a duration slider shows.
        cbApplyToAll.setOnCheckedChangeListener { _, checked ->
            val animations = this@PullOutAnimations

            if (recyclerView.visibility == View.VISIBLE) {
                if (animations.applicableElements.let { it == null || it.isEmpty() }) {
                    project.applyAnimationAllPages = checked
                } else {
                    animations.currentPage?.animateElementsTogether = checked
                }
            } else {
                project.applyDurationAllPages = checked
            }

            val listShown = recyclerView.visibility == View.VISIBLE
            val noApplicable = animations.applicableElements.let { it == null || it.isEmpty() }

            // Same-on-all-pages settings are pushed only when checking; animate-together is pushed
            // either way.
            sendAnimationUpdate(
                animations,
                updateInitialAnimation = listShown && noApplicable && checked,
                updateAnimateElementsTogether = listShown && !noApplicable,
                updateDurations = !listShown && checked
            )
        }

        // Switches to the animation list and hides both duration sliders.
        bAnimations.setOnClickListener {
            recyclerView.visibility = View.VISIBLE

            sbPageDuration?.visibility = View.GONE
            sbInOutDuration?.visibility = View.GONE

            updateHeight()
        }

        // Opens the page-duration slider only when it is not already visible, hiding the list and
        // the in/out slider.
        bDuration.setOnClickListener {
            val b = sbPageDuration

            if (b == null || b.visibility != View.VISIBLE) {
                recyclerView.visibility = View.GONE
                sbInOutDuration?.visibility = View.GONE
                sbPageDuration?.visibility = View.VISIBLE

                updateHeight()
            }
        }

        // The pages button shares the drawer's page-order click listener.
        bPages.setOnClickListener(DrawerEventClickListener.pageOrder)

        // Builds the page-duration picker before the in/out one so both fields are filled when the
        // view appears.
        updatePageDuration()

        // In/out picker covering 0 to 10,000 ms, starting from the page's value or the config
        // default.
        inOutDurationWatcher = sbInOutDuration.initTimePicker(
            etInOutDuration,
            0L,
            10_000L,
            inOutDuration ?: getDefaultInOutDuration(),
            2,
            true,
            l = {
                if (it) {
                    // When the callback receives true, the in/out slider replaces the
                    // page-duration slider unless it already shows.
                    val b = sbInOutDuration

                    if (b != null && b.visibility != View.VISIBLE) {
                        sbPageDuration?.visibility = View.GONE
                        sbInOutDuration?.visibility = View.VISIBLE

                        updateHeight()
                    }
                }
            }
        ) { newValue, fromUser ->
            if (fromUser != null) {
                // Read before the write below, because the getter reads the current page that is
                // about to change; equal values send no duration update.
                val oldInOutDuration = this.inOutDuration

                // With the all-pages flag on, every page gets the new value; otherwise only the
                // current page.
                if (project.applyDurationAllPages)
                    project.pages.forEach { it.inOutDuration = newValue }
                else
                    currentPage?.inOutDuration = newValue

                sendAnimationUpdate(this, updateInitialAnimation = false, updateAnimateElementsTogether = false, updateDurations = newValue != oldInOutDuration)
            }
        }
    }

    /**
     * Handles editor events for the selection and for project or current-page changes.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdEditorElementsSelected" -> {
                // Applicability before and after the new selection decides whether the list must
                // be rebuilt to add or drop the null slot.
                val hadApplicableElements = applicableElements?.isNotEmpty() == true
                selectedElements = event.data as List<EditorElement>
                val hasApplicableElements = applicableElements?.isNotEmpty() == true

                // The checkbox label and state follow the same three-way rule as its listener, so
                // they always describe the setting a tap would change.
                if (isActive()) {
                    cbApplyToAll?.apply {
                        setChecked(
                            when {
                                recyclerView.visibility != View.VISIBLE -> {
                                    setText(R.string.apply_same_duration__to_all_pages)
                                    project.applyDurationAllPages
                                }
                                hasApplicableElements -> {
                                    setText(R.string.animate_elements_together)
                                    currentPage?.animateElementsTogether == true
                                }
                                else -> {
                                    setText(R.string.apply_same_animation_to_all_pages)
                                    project.applyAnimationAllPages
                                }
                            }
                        )
                    }
                }

                // A flagged event only shows a hint when nothing animatable is selected.
                if (event.flag == true) {
                    if (!hasApplicableElements) {
                        val timesSeen = prefs.getInt("prefsKeyTimesSeenElementAnimationTooltip")

                        // The hint appears at most three times: each dismissal stores the count
                        // plus one, so after the dismissal that stores 3 it never shows again.
                        if (timesSeen < 3) {
                            showSnackbar(
                                R.string.select_one_or_more_elements_to_animate_them,
                                Snackbar.LENGTH_INDEFINITE,
                                tertiaryColor,
                                android.R.string.ok
                            )?.let { snackbar ->
                                undoSnackbar = WeakReference(snackbar)

                                snackbar.addCallback(object : Snackbar.Callback() {
                                    override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                        undoSnackbar = null
                                        prefs.putInt("prefsKeyTimesSeenElementAnimationTooltip", timesSeen + 1)
                                        snackbar?.removeCallback(this)
                                    }
                                })
                            }
                        }
                    }
                } else {
                    // setItems rebuilds through itemsCopy when the null slot must appear or
                    // vanish; otherwise rebinding is enough to refresh highlights and labels.
                    if (hasApplicableElements != hadApplicableElements)
                        setItems()
                    else
                        notifyDataChanged()

                    // Once animatable elements are selected the hint has served its purpose and is
                    // closed.
                    if (hasApplicableElements)
                        undoSnackbar?.get()?.dismiss()
                }
            }
            "cmdUpdateProjectInPageOrder",
            "cmdUpdateCurrentPage" -> {
                // Only updates for the project this picker holds are applied.
                if (event.project == project) {
                    // Old values are captured before the project is replaced so the pickers can be
                    // refreshed only where something changed.
                    val currentPageId = currentPage?.id
                    val pageDuration = pageDuration
                    val minDuration = currentPage?.minimumDuration
                    val inOutDuration = inOutDuration

                    project = event.project!!
                    // The arguments are kept current so a recreated fragment reads the latest
                    // project and page.
                    arguments?.putJsonExtra("argProject", project)

                    if (event.command == "cmdUpdateCurrentPage") {
                        val pageNumber = event.number
                        pageIndex = pageNumber - 1
                        arguments?.putInt("argEditorCurrentPage", pageNumber)
                    }

                    updatePagesButtonIcon()

                    // The pickers are refreshed only when the same page stays current.
                    if (currentPageId == currentPage?.id) {
                        if (pageDuration != this.pageDuration)
                            updatePageDuration()
                        else if (minDuration != currentPage?.minimumDuration)
                            // The picker captures the minimum when built, so a new minimum needs a
                            // rebuild to move the slider's maximum and the validation bound.
                            updatePageDuration() // Changes the max

                        val newInOutDuration = this.inOutDuration

                        // The watcher is detached while the text is set from code so the
                        // programmatic change is not handled as a user edit, then reattached.
                        if (inOutDuration != newInOutDuration) {
                            inOutDurationWatcher?.let {
                                etInOutDuration?.removeTextChangedListener(it)
                            }

                            etInOutDuration?.setText(formatDuration(newInOutDuration ?: getDefaultInOutDuration()))

                            inOutDurationWatcher?.let {
                                etInOutDuration?.addTextChangedListener(it)
                            }
                        }
                    }

                    // A page change can change the page animation, so list highlights and labels
                    // are rebound.
                    if (event.command == "cmdUpdateCurrentPage")
                        notifyDataChanged()
                }
            }
        }
    }

    /**
     * Rebuilds the page-duration picker for the current page, its range and validation following
     * that page's minimum.
     */
    fun updatePageDuration() {
        val minimumDuration = (currentPage?.minimumDuration ?: 0L)

        val pageDuration = this.pageDuration ?: getDefaultPageDuration()
        // The maximum is at least one minute and always 30 s above the minimum: a minimum of
        // 10,000 gives 60,000, a minimum of 45,000 gives 75,000.
        val maxDuration = 60_000L.coerceAtLeast(minimumDuration + 30_000L)

        // The previous watcher is detached first so the old and new pickers do not both react to
        // the same field.
        pageDurationWatcher?.let {
            etPageDuration?.removeTextChangedListener(it)
        }

        pageDurationWatcher = sbPageDuration.initTimePicker(
            etPageDuration,
            0L,
            maxDuration,
            pageDuration,
            1,
            true,
            l = {
                if (it) {
                    val b = sbPageDuration

                    if (b != null && b.visibility != View.VISIBLE) {
                        sbInOutDuration?.visibility = View.GONE
                        sbPageDuration?.visibility = View.VISIBLE

                        updateHeight()
                    }
                }
            }
        ) { newValue, fromUser ->
            if (fromUser != null) {
                // Uses the minimum captured when this picker was built, hence the rebuild when the
                // minimum changes.
                validatePageDuration(minimumDuration, this, newValue)

                val oldPageDuration = this.pageDuration

                if (project.applyDurationAllPages)
                    project.pages.forEach { it.pageDuration = newValue }
                else
                    currentPage?.pageDuration = newValue

                sendAnimationUpdate(this, updateInitialAnimation = false, updateAnimateElementsTogether = false, updateDurations = newValue != oldPageDuration)
            }
        }

        // Validates the starting value too, so a page already shorter than its minimum shows the
        // error at once.
        validatePageDuration(minimumDuration, this, pageDuration)
    }

    /** The view of [id] in this picker, null before the view exists. */
    fun findCachedView(id: Int): View? = view?.findViewById(id)

    /** The animations list, hidden while the duration panel shows. */
    val contentView: View get() = recyclerView

    /**
     * Waits a moment and for llContent to lay out, then posts its height only when it differs from
     * the last posted value.
     */
    fun updateHeight() {
        runAfterDelay {
            llContent?.onLaidOut(this@PullOutAnimations) {
                if (height != pickerHeight) {
                    pickerHeight = height
                    Event("cmdSetPullOutPickerHeight", pickerHeight).post(0)
                }
            }
        }
    }

    /**
     * Selected elements that offer the Animate action; null until a selection arrives, empty when
     * none qualify.
     */
    val applicableElements: List<EditorElement>?
        get() = selectedElements?.filter { el ->
            el.applicableActions.any { it.type == ElementActionType.Animate }
        }

    val pageDuration: Long?
        get() = currentPage?.pageDuration

    val inOutDuration: Long?
        get() = currentPage?.inOutDuration

    /**
     * With no applicable elements this is the page's animation. Otherwise it is the animation of
     * the single applicable element; two or more elements give null, even when they share an
     * animation.
     */
    val commonAnimation: String?
        get() =
            if (applicableElements.let { it == null || it.isEmpty() })
                currentPage?.animation
            else
                applicableElements?.map {
                    it.animation
                }?.run {
                    singleOrNull()
                }

    /**
     * Items come from config at once, so the list never shows a loading state.
     */
    override val isLoading get() = false

    override fun getLayoutRes(viewType: Int) = R.layout.item_animation

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<String?> = ViewHolder(v)
    override fun markLoaded() {}
    fun isFirstPageLoaded() = true

    /**
     * After the base class resets the holders, the layout manager is set back to horizontal; the
     * cast assumes a LinearLayoutManager.
     */
    override fun clearViewHolders() {
        super.clearViewHolders()
        (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    /**
     * Resets a stale index to the first page, then picks an icon for the page count: 0 gives the
     * empty icon, 10 or more the 9+ icon, and 4 resolves "ic_filter_4_24dp" by name.
     */
    fun updatePagesButtonIcon() {
        if (pageIndex >= project.pages.size)
            pageIndex = DEFAULT_PAGE_INDEX

        bPages?.setIconResource(
            when {
                project.pages.size < 1 -> R.drawable.ic_filter_none_24dp
                project.pages.size > 9 -> R.drawable.ic_filter_9_plus_24dp
                else -> "ic_filter_${project.pages.size}_24dp".resourceId("drawable")
            }
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under the same keys onCreate reads, ahead of the arguments.
        outState.putString("argRestrictions", restrictions.toString())
        outState.putJsonExtra("argProject", project)
    }

    override fun onDestroyView() {
        // The tooltip is closed before the view goes so it does not outlive it.
        undoSnackbar?.get()?.dismiss()

        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A new configuration can change the panel's size, so the height is re-sent.
        updateHeight()
    }

    // ================================================================================
    // ADAPTER
    // --------------------------------------------------------------------------------

    inner class ViewHolder(view: View) : BaseItemHolder(view, true) {
        /**
         * Each list item is one outlined button; the null slot is drawn twice as wide.
         */
        val bAnimation: MaterialButton = view.findViewById(R.id.bAnimation)
        /**
         * The width from the item layout, captured before bindItem changes it for the null slot.
         */
        val defaultWidth = bAnimation.layoutParams.width

        /**
         * A click stores the choice on the selected elements, on all pages or on the current page,
         * then tells the editor and rebinds the affected items.
         */
        init {
            setOnPositionClickListener(bAnimation) { position ->
                val animations = this@PullOutAnimations
                // The "no animation" slot is index 1 when the list starts with the null slot, else
                // 0: for [null, "fade", "slide"] position 2 gives "slide" while positions 0 and 1
                // give null.
                val prevAnimation = items[position]
                // The "no animation" item moves to the second slot when the list starts with the page animation item
                val currentAnimation = if (position == (if (items.firstOrNull() == null) 1 else 0)) null else prevAnimation

                // The highlighted item before the click, later rebound so its highlight can move.
                val prevInitialAnimation = animations.commonAnimation ?: items.firstOrNull()
                val initialAnimation = animations.commonAnimation

                if (applicableElements.let { it != null && it.isNotEmpty() })
                    currentPage?.let { page ->
                        val elementAnimations = (page.elementAnimations as? MutableMap<String, String>) ?: mutableMapOf()

                        // Picking null or the page's own animation clears each element's override,
                        // so it falls back to the page animation; anything else is stored per
                        // element and in the page's map by element id.
                        applicableElements!!.forEach { element ->
                            if (currentAnimation == null || currentAnimation == page.animation) {
                                element.animation = null
                                elementAnimations.remove(element.id)
                            } else {
                                element.animation = currentAnimation
                                elementAnimations[element.id] = currentAnimation
                            }
                        }

                        // A newly created map is attached only when the page had none.
                        if (page.elementAnimations == null) {
                            page.elementAnimations = elementAnimations
                        }
                    }
                else if (project.applyAnimationAllPages)
                    project.pages.forEach { it.animation = currentAnimation }
                else
                    currentPage?.animation = currentAnimation

                // When the choice equals the current common animation no flag is set, so clicking
                // the chosen item just replays the animation.
                sendAnimationUpdate(
                    animations,
                    updateInitialAnimation = applicableElements.let { it == null || it.isEmpty() } && currentAnimation != initialAnimation,
                    updateAnimateElementsTogether = (applicableElements.let { it != null && it.isNotEmpty() }) && currentAnimation != initialAnimation,
                    updateDurations = false
                )

                // Rebinds the previous highlight and the clicked item by value, only when the
                // selection changed.
                if (currentAnimation != prevInitialAnimation) {
                    animations.notifyItemChanged(prevInitialAnimation)
                    animations.notifyItemChanged(prevAnimation)
                }
            }
        }

        /**
         * Looks up the string resource named "top_submenuanimation" plus the animation name; when
         * lookup fails the warning is logged and the raw name is shown. Null or the initial
         * animation reads as "no animation".
         */
        fun getAnimationLabel(animation: String?, initialAnimation: String?): String =
            if (animation != null && animation != initialAnimation) {
                try {
                    localizedString("top_submenuanimation$animation".resourceId("string"))
                } catch (e: Throwable) {
                    logWarning("NO KEY FOUND top_submenu:animation:$animation")
                    animation
                }
            } else {
                localizedString(R.string.no_animation)
            }

        override fun bindItem(position: Int, item: String?) {
            // Highlights the item matching the common animation, or position 0 when there is none.
            val color =
                if (item == commonAnimation || (position == 0 && commonAnimation == null)) {
                    itemView.context.primaryIconColor
                } else {
                    itemView.context.toolbarAccentColor
                }

            val initialAnimation = items.run {
                firstOrNull() ?: getOrNull(1)
            }

            // The null slot spans two buttons plus one button's left and right margins.
            bAnimation.layoutParams.width = if (item == null) (defaultWidth * 2) +
                (bAnimation.layoutParams as ViewGroup.MarginLayoutParams).run {
                    leftMargin + rightMargin
                } else defaultWidth
            bAnimation.strokeColor = ColorStateList.valueOf(color)
            tint(bAnimation, color)

            // The null slot reads "use page's animation" with the page's animation in brackets,
            // falling back to the second list item when the page has none.
            bAnimation.text =
                if (item == null)
                    localizedFormat(
                        R.string.s1_s2_in_brackets,
                        localizedString(R.string.use_pages_animation),
                        getAnimationLabel(currentPage?.animation ?: items.getOrNull(1), initialAnimation)
                    )
                else
                    getAnimationLabel(item, initialAnimation)
        }
    }
}
