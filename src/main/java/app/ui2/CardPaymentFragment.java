/*
 * Supplies the card form for the Stripe payment flow it extends: the card method key, layout and
 * button text, and the CardMultilineWidget found in that layout. Views are looked up by id once
 * and then cached until the view is destroyed.
 */
package app.ui2;

import android.view.View;

import com.dorderio.app.fragments.StripePayment;
import com.dorderio.app.model.PaymentMethod;
import com.dorderio.invitations.R;
import com.stripe.android.view.CardMultilineWidget;

import java.util.LinkedHashMap;
import java.util.Map;


public final class CardPaymentFragment extends StripePayment {
    public Map<Integer, View> viewCache84;
    public final String title = "Card Payment";
    public final String paymentMethodName;

    public CardPaymentFragment() {
        PaymentMethod paymentMethod = PaymentMethod.CARD;
        // The key is read once from PaymentMethod.CARD at construction and returned unchanged by
        // getPaymentMethodName.
        this.paymentMethodName = paymentMethod.getKey();
        this.viewCache84 = new LinkedHashMap<>();
    }

    @Override
    public String getScreenName() {
        return this.title;
    }

    public View getViewById(int id) {
        Map<Integer, View> equals = this.viewCache84;
        View viewById = equals.get(id);
        if (viewById == null) {
            View view2 = getView();
            // Returns null when the fragment has no view yet or the id is absent; such misses are
            // not cached, so a later call searches again.
            if (view2 == null || (viewById = view2.findViewById(id)) == null) {
                return null;
            }
            equals.put(id, viewById);
        }
        return viewById;
    }

    @Override
    public String getPaymentMethodName() {
        return this.paymentMethodName;
    }

    @Override
    public int getPositiveButtonText() {
        return R.string.pay_by_credit_card;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_card_payment;
    }

    @Override
    public CardMultilineWidget getCardWidget() {
        // A missing view passes through the cast as null, while a view of another type under
        // cardInput throws ClassCastException.
        return (CardMultilineWidget) getViewById(R.id.cardInput);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void clearViews() {
        this.viewCache84.clear();
    }
}
