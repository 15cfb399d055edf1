package com.dorderio.app.network

import android.text.TextUtils

/**
 * The text, HTML-escaped and kept as preformatted text, for the HTML debug log and reports.
 */
fun Any?.formatAsPreHtml() = "<pre>" + TextUtils.htmlEncode(toString()) + "</pre>"
