/*
 * Sets a grid cell's height from its recycler view, using the format's computed cell size fitted
 * by getSizeForRecycler.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.getSizeForRecycler
import app.display.dpToPxInt
import app.model.Format

internal class RightCellSizeCallback(
    private val cell: View,
    private val templates: Templates,
    private val format: Format?,
    private val knownSize: Size?,
    private val minHeight: Int
) : (RecyclerView) -> Unit {
    override fun invoke(it: RecyclerView) {
        // heightOffset is paddingTop minus the view height, for example 16 - 800 = -784 px.
        cell.layoutParams.height = templates.getSizeForRecycler(
            size = templates.computeCellSize(format, knownSize),
            rv = it,
            gridSpacingVertical = dpToPxInt(10),
            heightOffset = it.paddingTop - it.height
        ).height.toInt()

        // minHeight is a floor applied after the int truncation; requestLayout then applies the
        // height.
        if (cell.layoutParams.height < minHeight)
            cell.layoutParams.height = minHeight

        cell.requestLayout()
    }
}
