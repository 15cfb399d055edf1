package com.dorderio.core.activity

import android.os.Bundle
import android.widget.TextView
import com.dorderio.invitations.R

/**
 * Shown instead of a screen that could not be opened: a general failure notice. It can be the
 * first screen of a session, so session checks leave it alone.
 */
class ErrorActivity : ToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(TextView(this).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            setText(R.string.terrible_failure)
        })
    }
}
