package com.dorderio.app.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.core.fragment.OptionItem
import com.dorderio.invitations.R

/**
 * How a purchase is paid. The payment spinners list GOOGLE then CARD, so their positions index
 * values(). key names the method to the backend, analyticsName in purchase events.
 */
enum class PaymentMethod(val key: String, val analyticsName: String, @StringRes val text: Int, @DrawableRes override val iconId: Int) : OptionItem {
    GOOGLE("google", "Google Play", R.string.google_play, R.drawable.source_google_monochromatic),
    CARD("card", "Card", R.string.pay_by_credit_card, R.drawable.ic_credit_card_24dp),
    GOOGLE_PAY("google_pay", "Google Pay", R.string.google_pay, R.drawable.source_google_monochromatic);

    override val titleId: Int get() = text
}
