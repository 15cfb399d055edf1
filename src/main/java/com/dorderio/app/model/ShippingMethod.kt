package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * One shipping choice of a print order's quote options. Days and price may be missing.
 */
data class ShippingMethod(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("uid") val uid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("min_days") val minDays: Int? = null,
    @SerializedName("max_days") val maxDays: Int? = null
) {
    enum class ServiceType { STANDARD, EXPRESS, OVERNIGHT }

    @SerializedName("service_type") val serviceType: ServiceType? = null
}
