package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.SearchView

/** A search view whose suggestions come from an ArrayAdapter shown under its text field. */
open class ArrayAdapterSearchView : SearchView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val textField: SearchAutoComplete?
        get() = findViewById(androidx.appcompat.R.id.search_src_text)

    var adapter: ArrayAdapter<*>? = null
        set(value) {
            field = value
            textField?.setAdapter(value)
            if (value != null && value.count > 0 && hasFocus())
                textField?.showDropDown()
        }
}
