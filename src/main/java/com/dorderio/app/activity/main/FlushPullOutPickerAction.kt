/*
 * Removes the sixteen pull-out screens listed below from the editor activity, one after another,
 * and then resets the current main screen. The activity is passed in at call time, so one shared
 * instance serves every caller.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen

internal object FlushPullOutPickerAction : (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        it.removeScreen(Screen.PULL_OUT_HISTORY)
        it.removeScreen(Screen.PULL_OUT_ELEMENT_PICKER)
        it.removeScreen(Screen.PULL_OUT_PHOTO_PICKER)
        it.removeScreen(Screen.PULL_OUT_TEXT_PICKER)
        it.removeScreen(Screen.PULL_OUT_VIDEO_PICKER)
        it.removeScreen(Screen.PULL_OUT_COLOR_PICKER)
        it.removeScreen(Screen.PULL_OUT_FONT_PICKER)
        it.removeScreen(Screen.PULL_OUT_TEXT_EDITOR)
        it.removeScreen(Screen.PULL_OUT_ANIMATIONS)
        it.removeScreen(Screen.PULL_OUT_PAGE_ORDER)
        it.removeScreen(Screen.PULL_OUT_PART_ORDER)
        it.removeScreen(Screen.PULL_OUT_AUDIO_MANAGER)
        it.removeScreen(Screen.PULL_OUT_PRINT_IMAGES)
        it.removeScreen(Screen.PULL_OUT_PRINT_BLEED)
        it.removeScreen(Screen.PULL_OUT_PRINT_PROOF)
        it.removeScreen(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT)

        // Runs last, so the main screen is reset only after all pull-out screens have been
        // removed.
        it.resetCurrentMainScreen()
    }
}
