/*
 * Spinner handler that records what an alignment is relative to and, once an alignment has been
 * chosen, reapplies it to the editor selection at once. The Ref holders are passed in, so anyone
 * holding the same references sees the values written here.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.AdapterView
import com.dorderio.app.activity.main.DesignEditorActivity.AlignRelativeTo
import com.dorderio.app.activity.main.DesignEditorActivity.Alignment
import kotlin.jvm.internal.Ref

class AlignmentListener(
    private val relativeTo: Ref.ObjectRef<AlignRelativeTo>,
    private val alignment: Ref.ObjectRef<Alignment?>,
    private val activity: DesignEditorActivity,
    private val margin: Ref.IntRef
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        // The spinner position indexes AlignRelativeTo.values() directly, so spinner items must
        // follow the enum's declaration order; position 2 picks the third constant.
        relativeTo.element = AlignRelativeTo.values()[position]
        // With no alignment chosen yet, only the relative-to choice is stored; the margin is read
        // now, so its latest value is used.
        alignment.element?.let { activity.alignSelection(it, relativeTo.element, margin.element) }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
