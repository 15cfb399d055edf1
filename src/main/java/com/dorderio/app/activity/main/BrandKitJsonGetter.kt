/*
 * Exposes BrandKitItem's jo JSONObject as a property reference.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.PropertyReference1Impl
import app.model.BrandKitItem

private object BrandKitJsonGetter : PropertyReference1Impl(BrandKitItem::class.java, "jo", "getJo()Lorg/json/JSONObject;", 0) {
    override fun get(receiver: Any?) =
            (receiver as BrandKitItem).jo
}
