/*
 * Replaces the pull-out picker with the layers screen. The picker is hidden and the layers
 * container made visible before the screen is shown in it with an open transition. Afterwards the
 * overlay is updated and the current panel fragment reported. Only Layers action items are
 * refreshed, and the panel is marked open.
 */
package com.dorderio.app.activity.main

import android.view.View
import androidx.fragment.app.FragmentContainerView
import com.dorderio.invitations.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition

internal class EditorActivityShowLayersAction(val layers: ScreenFragment) : (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        it.hidePullOutPicker()
        it.findViewById<FragmentContainerView>(R.id.layersContainer).visibility = View.VISIBLE
        it.showScreen(layers, com.dorderio.invitations.R.id.layersContainer, Transition.OPEN)
        it.updateEditorOverlay()
        it.onPanelFragmentChanged(it.panelFragment)
        it.refreshItems(EditorActivityLayersActionFilter)
        it.setPanelOpen(true)
    }
}
