package com.dorderio.app.network

/**
 * A JSON failure raised as an unchecked exception; ResultHandler treats it like a JSONException.
 */
class JSONRuntimeException(cause: Throwable? = null) : RuntimeException(cause)
