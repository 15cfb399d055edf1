/*
 * Shows the payment methods as a dialog list and reports the chosen one as a "cmdExecuteAction"
 * event before closing. The boolean argument "argGooglePay" controls three things: which of the
 * two Google entries is listed, whether transparent bars are allowed, and nothing else here. Views
 * looked up by id are cached per view hierarchy and the cache is dropped when the view is
 * destroyed.
 */
package app.picker;

import android.os.Bundle;
import android.view.View;

import app.core.FragmentUtils;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.PaymentMethod;
import com.dorderio.app.res.Colors;
import com.dorderio.core.fragment.OptionItem;
import com.dorderio.core.fragment.OptionsDialogFragment;
import com.dorderio.invitations.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;

public final class PaymentMethodPickerFragment extends OptionsDialogFragment {
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap();
    public final String screenName = "Payment Methods";

    @Override
    public int iconForItem(int index, OptionItem item) {
        PaymentMethod it = (PaymentMethod) item;
        // The two Google entries get 0 as their icon value, and every other method gets
        // Colors.iconActive.
        return (it == PaymentMethod.GOOGLE || it == PaymentMethod.GOOGLE_PAY) ? 0 : Colors.iconActive;
    }

    @Override
    public boolean getAllowsTransparentBars() {
        Bundle arguments = getArguments();
        // A missing arguments bundle counts as false, the same default getItemsCopy uses.
        return arguments != null && arguments.getBoolean("argGooglePay");
    }

    @Override
    public String getScreenName() {
        return this.screenName;
    }

    @Override
    public List<PaymentMethod> getItemsCopy() {
        // Exactly one Google entry is removed. With "argGooglePay" true, GOOGLE goes and
        // GOOGLE_PAY stays. Otherwise GOOGLE_PAY goes, so the two never appear together.
        List it = ArraysKt.toMutableList(PaymentMethod.values());
        Bundle arguments = getArguments();
        ((ArrayList) it).remove(arguments != null && arguments.getBoolean("argGooglePay") ? PaymentMethod.GOOGLE : PaymentMethod.GOOGLE_PAY);
        return it;
    }

    @Override
    public void onItemClick(View v, int i) {
        // The event carries this fragment's id and the picked PaymentMethod, so the receiver can
        // tell which picker answered.
        new Event("cmdExecuteAction", "", (int) FragmentUtils.getFragmentId(this), null, (PaymentMethod) this.items.get(i), null, null, null, null, null, null).post(0L);
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here stops cached views from a destroyed hierarchy from being returned after
        // the view is recreated.
        this._$_findViewCache.clear();
    }

    @Override
    public View _$_findCachedViewById(int i) {
        Map<Integer, View> _$_findViewCache = this._$_findViewCache;
        View view = _$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 != null) {
                view = view2.findViewById(i);
                if (view != null) {
                    _$_findViewCache.put(Integer.valueOf(i), view);
                }
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void _$_clearFindViewByIdCache() {
        this._$_findViewCache.clear();
    }

    @Override
    public int getTitleRes() {
        return R.string.payment_method;
    }

    @Override
    public int getTitleStyle() {
        return R.color.iconActive;
    }
}
