package com.dorderio.core.fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The members of [DialogScreenFragment] that its Kotlin subclasses override as properties: the
 * dialog's name, layout, type and title, each under the names the subclasses give it.
 */
abstract class BaseDialogScreenFragment : BottomSheetDialogFragment() {

    /** The name of the dialog in logs and analytics. */
    open val screenName: String
        get() = screenTitle ?: title ?: javaClass.simpleName

    open val screenTitle: String?
        get() = null

    open val title: String?
        get() = null

    /** The content layout. */
    open val layoutRes: Int
        get() = layoutId

    open val layoutId: Int
        get() = 0

    /** How the dialog is shown. */
    /** Whether a picker's layout is kept once inflated, to be shown again quickly. */
    open val cacheLayoutWhenUsed: Boolean
        get() = false

    open val dialogType: DialogScreenFragment.Type
        get() = screenType

    open val screenType: DialogScreenFragment.Type
        get() = sheetType

    open val sheetType: DialogScreenFragment.Type
        get() = DialogScreenFragment.Type.ALERT

    /** The dialog's title; null leaves [titleRes]. */
    open val titleText: CharSequence?
        get() = null

    /** The dialog's title as a string resource; 0 for none. */
    open val titleRes: Int
        get() = 0
}
