package com.squareup.picasso

import android.content.Context
import okhttp3.Cache
import java.io.File

/**
 * Disk caches for the app's OkHttp clients, sized the way Picasso sizes its own. This file sits in
 * Picasso's package to reach its package-private Utils.
 */
fun getDefaultCache(context: Context): Cache =
    File(context.cacheDir, "http-cache").let { Cache(it, Utils.calculateDiskCacheSize(it)) }

fun getDefaultPicassoCache(context: Context): Cache =
    Utils.createDefaultCacheDir(context).let { Cache(it, Utils.calculateDiskCacheSize(it)) }
