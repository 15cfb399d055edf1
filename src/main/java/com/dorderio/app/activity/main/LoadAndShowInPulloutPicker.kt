/*
 * Shows a screen fragment in the editor's pull-out picker, either fullscreen or at an optional
 * desired height. When invoked with the activity, it hides the element action area, writes flags
 * into the fragment's arguments and adds the fragment to the pull-out. Next it colours the
 * bottom-bar tabs, each of which has L and P views, so that the tab matching the screen stands out
 * in fullscreen mode. Then it opens the picker and sets the title, chevron and panel handle. Along
 * the way it reads and changes shared activity state such as pullOutState, lastActionItem and
 * panelOpen.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.RelativeLayout
import app.core.ensureArguments
import app.core.setImageTint
import app.display.getOnPrimaryColor
import app.display.getSecondaryIconColor
import app.display.getString
import app.display.getToolbarAccentColor
import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.invitations.R

/**
 * fullscreen selects the expanded mode. desiredHeight, when non-null, goes to togglePullOutPicker
 * and also turns off the nested-scrolling lock flag.
 */
internal class LoadAndShowInPulloutPicker(
    private val fullscreen: Boolean,
    private val screen: ScreenFragment,
    private val desiredHeight: Int?
) : (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        // A fullscreen picker clears the remembered action item, while a non-fullscreen one keeps
        // it.
        if (fullscreen)
            it.lastActionItem = null

        it.findViewById<RelativeLayout>(R.id.rlEditorAction).setVisibility(View.GONE)

        // The lock flag is true only for a non-fullscreen picker with no requested height. For
        // example, fullscreen=false with desiredHeight=400 gives false, and with
        // desiredHeight=null gives true.
        screen.ensureArguments().putBoolean("cmdToggleNestedScrollingLock", !fullscreen && desiredHeight == null)

        // Only the element, photo and text pickers get these two flags, which are copied from the
        // activity's current text-editing and properties-shown state.
        if (screen.screen == Screen.PULL_OUT_ELEMENT_PICKER || screen.screen == Screen.PULL_OUT_PHOTO_PICKER || screen.screen == Screen.PULL_OUT_TEXT_PICKER) {
            screen.ensureArguments().putBoolean("argAddOwnElements", it.isEditingText)
            screen.ensureArguments().putBoolean("argDelegateShapeRequests", it.isPropertiesShown)
        }

        // If a picker is already shown and fully visible, toggleToolMenu(true) is called without
        // animation before the new screen is added. The animations screen skips this step.
        if (it.pullOutState.shown && it.pullOutState.isFullyVisible && screen.screen != Screen.PULL_OUT_ANIMATIONS)
            it.toggleToolMenu(true, animate = false)

        // The fragment is added before togglePullOutPicker opens the picker further below.
        it.addToPullOut(screen, 32)

        // Set for the page order, part order and audio manager screens, which all share the Pages
        // tab highlight below.
        var showPageIcon = false

        when (screen.screen) {
            Screen.PULL_OUT_PAGE_ORDER, Screen.PULL_OUT_PART_ORDER, Screen.PULL_OUT_AUDIO_MANAGER -> showPageIcon = true
            else -> {}
        }

        // A tab takes the toolbar accent colour only when the picker is fullscreen and showing
        // that tab's screen. Otherwise icons use the on-primary colour and labels use the
        // secondary icon colour. For example, a non-fullscreen element picker leaves the Elements
        // tab unhighlighted.
        it.findViewById<ImageView>(R.id.ivElementsL)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_ELEMENT_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))

        it.findViewById<ImageView>(R.id.ivElementsP)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_ELEMENT_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))

        it.findViewById<TextView>(R.id.tvElementsL)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_ELEMENT_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))

        it.findViewById<TextView>(R.id.tvElementsP)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_ELEMENT_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))


        // The Images tab follows the same rule for the photo picker.
        it.findViewById<ImageView>(R.id.ivImagesL)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_PHOTO_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))

        it.findViewById<ImageView>(R.id.ivImagesP)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_PHOTO_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))


        it.findViewById<TextView>(R.id.tvImagesL)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_PHOTO_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))

        it.findViewById<TextView>(R.id.tvImagesP)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_PHOTO_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))


        // The Texts tab follows the same rule for the text picker.
        it.findViewById<ImageView>(R.id.ivTextsL)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_TEXT_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))

        it.findViewById<ImageView>(R.id.ivTextsP)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_TEXT_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))


        it.findViewById<TextView>(R.id.tvTextsL)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_TEXT_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))

        it.findViewById<TextView>(R.id.tvTextsP)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_TEXT_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))


        // The Videos tab follows the same rule for the video picker.
        it.findViewById<ImageView>(R.id.ivVideosL)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_VIDEO_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))

        it.findViewById<ImageView>(R.id.ivVideosP)
            .setImageTint(if (fullscreen && screen.screen == Screen.PULL_OUT_VIDEO_PICKER) getToolbarAccentColor(it) else getOnPrimaryColor(it))

        it.findViewById<TextView>(R.id.tvVideosL)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_VIDEO_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))

        it.findViewById<TextView>(R.id.tvVideosP)
            .setTextColor(if (fullscreen && screen.screen == Screen.PULL_OUT_VIDEO_PICKER) getToolbarAccentColor(it) else getSecondaryIconColor(it))


        // The Pages tab is highlighted for any of the three screens that set showPageIcon, but
        // only in fullscreen mode.
        it.findViewById<ImageView>(R.id.ivPagesL)
            .setImageTint(if (fullscreen && showPageIcon) getToolbarAccentColor(it) else getOnPrimaryColor(it))

        it.findViewById<ImageView>(R.id.ivPagesP)
            .setImageTint(if (fullscreen && showPageIcon) getToolbarAccentColor(it) else getOnPrimaryColor(it))


        it.findViewById<TextView>(R.id.tvPagesL)
            .setTextColor(if (fullscreen && showPageIcon) getToolbarAccentColor(it) else getSecondaryIconColor(it))

        it.findViewById<TextView>(R.id.tvPagesP)
            .setTextColor(if (fullscreen && showPageIcon) getToolbarAccentColor(it) else getSecondaryIconColor(it))

        // Opens the picker with the requested height and mode after the fragment and tab colours
        // are in place.
        it.togglePullOutPicker(true, desiredHeight, fullscreen = fullscreen)
        // The panel counts as open when the picker is fullscreen or when a panel fragment already
        // exists.
        it.panelOpen = fullscreen || it.panelFragment != null

        // In fullscreen, eight screens get a fixed string title and any other screen gets null.
        // Outside fullscreen, only the animations screen has a title, which comes from the
        // activity.
        val pickerTitle = if (fullscreen) when (screen.screen) {
            Screen.PULL_OUT_ELEMENT_PICKER -> getString(R.string.add_elements)
            Screen.PULL_OUT_PHOTO_PICKER -> getString(R.string.add_images)
            Screen.PULL_OUT_TEXT_PICKER -> getString(R.string.add_text)
            Screen.PULL_OUT_VIDEO_PICKER -> getString(R.string.add_videos)
            Screen.PULL_OUT_PAGE_ORDER -> getString(R.string.manage_pages)
            Screen.PULL_OUT_PART_ORDER -> getString(R.string.manage_segments)
            Screen.PULL_OUT_AUDIO_MANAGER -> getString(R.string.manage_audio)
            Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT -> getString(R.string.confirm_and_pay)
            else -> null
        } else when (screen.screen) {
            Screen.PULL_OUT_ANIMATIONS -> it.animationsTitle
            else -> null
        }
        it.findViewById<TextView>(R.id.tvPickerTitle).text = pickerTitle
        // A title hides the expand chevron. With no title, the chevron is shown and the title view
        // is hidden.
        if (pickerTitle != null) {
            it.findViewById<ImageView>(R.id.ivExpandChevron).setVisibility(View.GONE)
            it.findViewById<TextView>(R.id.tvPickerTitle).setVisibility(View.VISIBLE)
        } else {
            it.findViewById<ImageView>(R.id.ivExpandChevron).setVisibility(View.VISIBLE)
            it.findViewById<TextView>(R.id.tvPickerTitle).setVisibility(View.GONE)
        }

        // The panel handle is shown only for the media license payment and animations screens and
        // hidden for all others.
        it.setPanelHandleShown(
            screen.screen == Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT ||
                screen.screen == Screen.PULL_OUT_ANIMATIONS
        )
    }
}
