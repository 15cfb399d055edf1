package com.dorderio.core.util

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.core.withArguments
import app.display.ResourceHelper
import com.google.android.material.textfield.TextInputLayout

/** Helpers the Java classes call as Extensions.x. */
object Extensions {
    @JvmStatic fun <T : Comparable<*>> compareValues(a: T?, b: T?) = kotlin.comparisons.compareValues(a, b)
    @JvmStatic fun lastIndex(list: List<*>) = list.lastIndex

    @JvmStatic fun setError(view: View?, message: Int) {
        val text = ResourceHelper.getString(message)
        when (view) {
            is TextInputLayout -> view.error = text
            is TextView -> view.error = text
        }
    }

    @JvmStatic fun clearError(view: View?) {
        when (view) {
            is TextInputLayout -> view.error = null
            is TextView -> view.error = null
        }
    }

    @JvmStatic fun <T : Fragment> withArgs(fragment: T, pairs: Array<out Pair<String, Any?>>): T = fragment.withArguments(*pairs)
}
