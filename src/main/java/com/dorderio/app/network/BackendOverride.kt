package com.dorderio.app.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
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
}

/**
 * The same setting for the Facebook SDK, which opens its own connections to the Graph API
 * (graph.facebook.com): while `dorderio.backend` is set, they go to that server too, through an
 * OkHttp client with [BackendOverride]. Other https connections keep the platform's own handler.
 */
object GraphOverride : java.net.URLStreamHandlerFactory {
    /** A URL made before this factory is installed, whose handler is the platform's. */
    private val https = java.net.URL("https://graph.facebook.com/")

    private val client by lazy { okhttp3.OkHttpClient.Builder().addInterceptor(BackendOverride).build() }

    fun install() {
        try {
            java.net.URL.setURLStreamHandlerFactory(this)
        } catch (e: Error) {
            // A factory is installed once in a process: this one is there already.
        }
    }

    override fun createURLStreamHandler(protocol: String): java.net.URLStreamHandler? = if (protocol != "https") null else object : java.net.URLStreamHandler() {
        override fun openConnection(u: java.net.URL): java.net.URLConnection =
            if (System.getProperty("dorderio.backend") == null || !u.host.startsWith("graph.")) java.net.URL(https, u.toExternalForm()).openConnection()
            else GraphConnection(u)
    }

    /** A Graph API request sent when its answer is first read; a body is sent only when one was written. */
    private class GraphConnection(url: java.net.URL) : java.net.HttpURLConnection(url) {
        private val body = java.io.ByteArrayOutputStream()
        private var response: okhttp3.Response? = null

        override fun connect() {
            if (response != null) return
            val request = okhttp3.Request.Builder().url(url.toString())
            requestProperties.forEach { (name, values) -> values.forEach { request.addHeader(name, it) } }
            val content = body.toByteArray().takeIf { doOutput }?.toRequestBody(getRequestProperty("Content-Type")?.toMediaTypeOrNull())
            response = client.newCall(request.method(method, content).build()).execute()
            connected = true
        }

        override fun getOutputStream() = body
        override fun getResponseCode() = connect().let { response!!.code }
        override fun getInputStream() = if (getResponseCode() < 400) response!!.body!!.byteStream() else throw java.io.IOException("HTTP ${response!!.code}")
        override fun getErrorStream() = response?.takeIf { it.code >= 400 }?.body?.byteStream()
        override fun getHeaderField(name: String) = connect().let { response!!.header(name) }
        override fun getContentType() = getHeaderField("Content-Type")
        override fun disconnect() { response?.close() }
        override fun usingProxy() = false
    }
}
