package com.dorderio.app.display

import androidx.annotation.StringRes
import app.display.getStringWithArgs

fun getStringWithArgs(@StringRes id: Int, vararg args: Any?): String = id.getStringWithArgs(*args)
