package com.dorderio.app.utilities.editor

import android.widget.SeekBar

/** Calls [listener] with the progress, and whether the user moved it, on every change of the bar. */
fun SeekBar.hsiSeekBar(listener: (progress: Int, fromUser: Boolean) -> Unit) =
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = listener(progress, fromUser)

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    })
