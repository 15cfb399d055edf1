package com.dorderio.app.fragments.editor

/** The kind of content a restricted design element may be replaced with; passed by ordinal. */
@Suppress("EnumEntryName")
enum class RestrictedContentType {
    text,
    image,
    video,
    logo,
    icon,
    background
}
