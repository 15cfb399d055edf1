package app.model

import com.google.gson.annotations.SerializedName

/**
 * A saved payment card of the customer, as the payment gateway lists it (Stripe's field names).
 */
class CardInfo(
    @SerializedName("id") val id: String? = null,
    @SerializedName("brand") val brand: String? = null,
    @SerializedName("last4") val last4: String? = null,
    @SerializedName("exp_month") val expMonth: Int = 0,
    @SerializedName("exp_year") val expYear: Int = 0
)
