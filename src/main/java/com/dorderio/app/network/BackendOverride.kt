package com.dorderio.app.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The setting that points the app's hosts at another server: when the system property
 * `dorderio.backend` holds a URL (such as http://127.0.0.1:8089/), every request goes to that
 * server instead, with the host it was meant for in the X-Original-Host header.
 */
object BackendOverride : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val target = System.getProperty("dorderio.backend")?.toHttpUrlOrNull() ?: return chain.proceed(request)
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url.host).build())
    }

    /** [url] as a plain connection opens it: on that server, when the setting holds one. */
    fun url(url: String): String = System.getProperty("dorderio.backend")?.toHttpUrlOrNull()?.let { target ->
        url.toHttpUrlOrNull()?.newBuilder()?.scheme(target.scheme)?.host(target.host)?.port(target.port)?.build()?.toString()
    } ?: url
}
