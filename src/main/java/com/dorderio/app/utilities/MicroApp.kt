package com.dorderio.app.utilities

/**
 * The editions of the design app made for one kind of design, named by the flavour's edition.
 * [formatKeys] are the format and section keys the edition offers.
 */
enum class MicroApp(val formatKeys: Array<String>, val available: Boolean = true) {
    INVT(arrayOf("invitations", "greeting_cards")),
    SOMP(arrayOf("social_posts", "social_headers")),
    PRES(arrayOf("presentations")),
    CERT(arrayOf("certificates")),
    LOGO(arrayOf("logos"), available = false);

    fun isInvt(): Boolean = this == INVT
}
