package com.dorderio.app.network

import app.network.NetworkResult

/**
 * A backend response as the request callbacks receive it.
 */
typealias Response<T> = NetworkResult<T>
