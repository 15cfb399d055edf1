// Stand-in for Stripe's client (com.stripe.android.Stripe), not the library: Stripe's API is not
// reached from here. It turns a filled card form into a single-use card token that carries none of
// the card's data; whether anything is paid with it is the backend's answer, which declines cards.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.CardParams
import com.stripe.android.model.Token
import java.util.Date
import java.util.UUID

class StandInStripe(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") publishableKey: String) {
    /** Hands [callback] a new card token, as Stripe does for a complete card form. */
    fun createCardToken(cardParams: CardParams, idempotencyKey: String? = null, stripeAccountId: String? = null, callback: ApiResultCallback<Token>) {
        val token = Token("tok_" + UUID.randomUUID().toString().replace("-", "").take(24), Token.Type.Card, Date(), livemode = false, used = false)
        Handler(Looper.getMainLooper()).post { callback.onSuccess(token) }
    }
}
