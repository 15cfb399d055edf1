package com.dorderio.app.utilities

/** Why the user is logged out. The landing screen receives it by ordinal. */
enum class LogOutFlow {
    ACTIVE,
    LOGIN_FAILURE,
    LOGIN_CANCEL,
    SILENT,
    BAN
}
