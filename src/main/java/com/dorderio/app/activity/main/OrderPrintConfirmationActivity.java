/*
 * Shows the confirmation for a placed print order and logs one analytics event per fresh launch.
 * onCreate reads the order and shipping method from JSON extras before calling super.onCreate and
 * falls back to empty objects when they are missing. onRestoreState then binds both to the
 * layout's text views. The "Order print confirmed" event records country, size, paper, coating and
 * side type, plus a bucketed copy count, the shipping method and the shipping days. Any of these
 * values that is missing is logged as "unknown". The event is sent only when there is no saved
 * state, so recreating the activity does not log it twice.
 */
package com.dorderio.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.callbacks2.Analytics;

import kotlin.jvm.internal.Intrinsics;
import com.dorderio.app.utilities.PrintOrderHelpers;

import com.dorderio.app.activity.ClickDispatcher;
import com.dorderio.app.model.ShippingMethod;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import app.model.PrintOrder;


import java.util.LinkedHashMap;
import java.util.Map;

public final class OrderPrintConfirmationActivity extends ToolbarActivity {
    /**
     * Id-to-view cache used by findCachedView. Ids that resolve to null are looked up again each
     * time.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>();

    public static final int initialFlag = 0;

    /**
     * Set in onCreate before super.onCreate and never null afterwards. The uninitialized-property
     * checks on it can only fire if it is read before onCreate.
     */
    public PrintOrder order;

    /**
     * Set in onCreate alongside order, with a default-constructed ShippingMethod when the extra is
     * absent.
     */
    public ShippingMethod shippingMethod;

    public OrderPrintConfirmationActivity() {
        super();
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // Both fields must already be set by onCreate. Otherwise these checks throw an
        // uninitialized-property exception naming the field.
        PrintOrder printOrder = order;
        if (printOrder == null) {
            Intrinsics.throwUninitializedPropertyAccessException("order");
            throw null;
        }
        ShippingMethod shippingMethod2 = shippingMethod;
        if (shippingMethod2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
            throw null;
        }
        // Each of the seven views must exist in the layout. A missing one makes the matching check
        // throw a NullPointerException that names the view.
        TextView textView = (TextView) findCachedView(R.id.tvCopies);
        Intrinsics.checkNotNullExpressionValue(textView, "tvCopies");
        TextView textView2 = (TextView) findCachedView(R.id.tvProductPrice);
        Intrinsics.checkNotNullExpressionValue(textView2, "tvProductPrice");
        TextView textView3 = (TextView) findCachedView(R.id.tvDescription);
        Intrinsics.checkNotNullExpressionValue(textView3, "tvDescription");
        TextView textView4 = (TextView) findCachedView(R.id.tvShippingTime);
        Intrinsics.checkNotNullExpressionValue(textView4, "tvShippingTime");
        TextView textView5 = (TextView) findCachedView(R.id.tvShippingPrice);
        Intrinsics.checkNotNullExpressionValue(textView5, "tvShippingPrice");
        TextView textView6 = (TextView) findCachedView(R.id.tvShippingMethod);
        Intrinsics.checkNotNullExpressionValue(textView6, "tvShippingMethod");
        TextView textView7 = (TextView) findCachedView(R.id.tvPrice);
        Intrinsics.checkNotNullExpressionValue(textView7, "tvPrice");
        // The helper fills every price, shipping and description field from the order and shipping
        // method in one call.
        PrintOrderHelpers.bindPrintOrderViews(printOrder, shippingMethod2, textView, textView2, textView3, textView4, textView5, textView6, textView7);
        ((TextView) findCachedView(R.id.tvOrderNumber)).setText(itemName);
        ((TextView) findCachedView(R.id.tvOrderNumber)).setOnClickListener(new ActivityClickListener(this, 6));
        ((Button) findCachedView(R.id.bDone)).setOnClickListener(new ClickDispatcher(this, 8));
    }

    /**
     * The layout must contain every id that onRestoreState looks up.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_order_print_confirmation;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Both fields are filled before super.onCreate runs, so they are already set when any
        // superclass setup reads them.
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Bundle extras = intent.getExtras();
        // fromJson decodes "argPrintOrder" using PrintOrderTypeToken for the type. No extras, or
        // no usable value, gives null here.
        PrintOrder printOrder = (PrintOrder) (extras != null ? HelpersKt.fromJson(extras, "argPrintOrder", new PrintOrderTypeToken()) : null);
        // The fallback PrintOrder is built from null arguments, so a missing extra still yields an
        // order object, and the analytics below log "unknown" for any field that stays null.
        order = printOrder == null
                ? new PrintOrder(null, null, null, null, null, null, null, null, null, null, null, null, null, 8191) : printOrder;
        Intent intent2 = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent2, "intent");
        Bundle extras2 = intent2.getExtras();
        // Same pattern for "argPrintShippingMethod", decoded with ShippingMethodTypeToken.
        ShippingMethod shippingMethod2 = (ShippingMethod) (extras2 != null
                ? HelpersKt.fromJson(extras2, "argPrintShippingMethod", new ShippingMethodTypeToken()) : null);
        // A missing or undecodable shipping method becomes a default ShippingMethod instead of
        // null.
        shippingMethod = shippingMethod2 == null ? new ShippingMethod() : shippingMethod2;
        super.onCreate(bundle);
        // Clears the toolbar title.
        setTitle("");
        // A non-null bundle means the activity is being recreated and the event was already
        // logged, so it is skipped.
        if (bundle == null) {
            Analytics analytics = Analytics.instance;
            Map map = new LinkedHashMap<String, String>();
            PrintOrder order2 = order;
            if (order2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("order");
                throw null;
            }
            String country = order2.getCountryCode();
            // Stays "unknown" unless both minimum and maximum shipping days are present.
            String shippingDays = "unknown";
            // Each of the next five string fields maps null to "unknown".
            map.put("country", country == null ? "unknown" : country);
            PrintOrder order3 = order;
            if (order3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("order");
                throw null;
            }
            String size = order3.getPaperSize();
            map.put("size", size == null ? "unknown" : size);
            PrintOrder order4 = order;
            if (order4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("order");
                throw null;
            }
            String paperType = order4.getPaperType();
            map.put("paper_type", paperType == null ? "unknown" : paperType);
            PrintOrder order5 = order;
            if (order5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("order");
                throw null;
            }
            String coatingType = order5.getCoatingType();
            map.put("coating_type", coatingType == null ? "unknown" : coatingType);
            PrintOrder order6 = order;
            if (order6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("order");
                throw null;
            }
            String sideType = order6.getSideType();
            map.put("side_type", sideType == null ? "unknown" : sideType);
            PrintOrder order7 = order;
            if (order7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("order");
                throw null;
            }
            String copiesRange;
            // A null copy count is logged as "unknown". Otherwise the count falls into the first
            // bucket whose upper bound it is below.
            if (order7.getCopies() == null) {
                copiesRange = "unknown";
            } else {
                PrintOrder order8 = order;
                if (order8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("order");
                    throw null;
                }
                Integer copies = order8.getCopies();
                Intrinsics.checkNotNull(copies);
                // Bucket bounds are 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 and 10000. For
                // example, 150 copies fails the checks for 10, 20, 50 and 100 and passes the check
                // for 200, giving "100-199". Zero or negative counts also give "0-9".
                if (copies.intValue() < 10) {
                    copiesRange = "0-9";
                } else {
                    PrintOrder order9 = order;
                    if (order9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("order");
                        throw null;
                    }
                    Integer copies2 = order9.getCopies();
                    Intrinsics.checkNotNull(copies2);
                    if (copies2.intValue() < 20) {
                        copiesRange = "10-19";
                    } else {
                        PrintOrder order10 = order;
                        if (order10 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("order");
                            throw null;
                        }
                        Integer copies3 = order10.getCopies();
                        Intrinsics.checkNotNull(copies3);
                        if (copies3.intValue() < 50) {
                            copiesRange = "20-49";
                        } else {
                            PrintOrder order11 = order;
                            if (order11 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("order");
                                throw null;
                            }
                            Integer copies4 = order11.getCopies();
                            Intrinsics.checkNotNull(copies4);
                            if (copies4.intValue() < 100) {
                                copiesRange = "50-99";
                            } else {
                                PrintOrder order12 = order;
                                if (order12 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("order");
                                    throw null;
                                }
                                Integer copies5 = order12.getCopies();
                                Intrinsics.checkNotNull(copies5);
                                if (copies5.intValue() < 200) {
                                    copiesRange = "100-199";
                                } else {
                                    PrintOrder order13 = order;
                                    if (order13 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("order");
                                        throw null;
                                    }
                                    Integer copies6 = order13.getCopies();
                                    Intrinsics.checkNotNull(copies6);
                                    if (copies6.intValue() < 500) {
                                        copiesRange = "200-499";
                                    } else {
                                        PrintOrder order14 = order;
                                        if (order14 == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("order");
                                            throw null;
                                        }
                                        Integer copies7 = order14.getCopies();
                                        Intrinsics.checkNotNull(copies7);
                                        if (copies7.intValue() < 1000) {
                                            copiesRange = "500-999";
                                        } else {
                                            PrintOrder order15 = order;
                                            if (order15 == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("order");
                                                throw null;
                                            }
                                            Integer copies8 = order15.getCopies();
                                            Intrinsics.checkNotNull(copies8);
                                            if (copies8.intValue() < 2000) {
                                                copiesRange = "1000-1999";
                                            } else {
                                                PrintOrder order16 = order;
                                                if (order16 == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("order");
                                                    throw null;
                                                }
                                                Integer copies9 = order16.getCopies();
                                                Intrinsics.checkNotNull(copies9);
                                                if (copies9.intValue() < 5000) {
                                                    copiesRange = "2000-4999";
                                                } else {
                                                    PrintOrder order17 = order;
                                                    if (order17 == null) {
                                                        Intrinsics.throwUninitializedPropertyAccessException("order");
                                                        throw null;
                                                    }
                                                    Integer copies10 = order17.getCopies();
                                                    Intrinsics.checkNotNull(copies10);
                                                    // 10000 copies or more gives "10000+".
                                                    copiesRange = copies10.intValue() < 10000 ? "5000-9999" : "10000+";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            map.put("copies", copiesRange);
            ShippingMethod shippingMethod3 = this.shippingMethod;
            if (shippingMethod3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                throw null;
            }
            // Prefers the method's name. If it has no name, the lower-cased service type name is
            // used, and "unknown" is used when both are null.
            String shippingMethodName = shippingMethod3.getName();
            if (shippingMethodName == null) {
                ShippingMethod shippingMethod4 = this.shippingMethod;
                if (shippingMethod4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                    throw null;
                }
                ShippingMethod.ServiceType serviceType = shippingMethod4.getServiceType();
                shippingMethodName = serviceType != null ? HelpersKt.toLowerCaseName(serviceType) : null;
                if (shippingMethodName == null) {
                    shippingMethodName = "unknown";
                }
            }
            map.put("shipping_method", shippingMethodName);

            ShippingMethod shippingMethod7 = this.shippingMethod;
            if (shippingMethod7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                throw null;
            }
            // Days are formatted only when min and max are both present. If only one is set, the
            // value stays "unknown".
            if (shippingMethod7.getMinDays() != null) {
                ShippingMethod shippingMethod8 = this.shippingMethod;
                if (shippingMethod8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                    throw null;
                }
                if (shippingMethod8.getMaxDays() != null) {
                    ShippingMethod shippingMethod9 = this.shippingMethod;
                    if (shippingMethod9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                        throw null;
                    }
                    Integer minDays = shippingMethod9.getMinDays();
                    ShippingMethod shippingMethod10 = this.shippingMethod;
                    if (shippingMethod10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                        throw null;
                    }
                    // Equal bounds give a single number, for example min 3 and max 3 give "3".
                    if (Intrinsics.areEqual(minDays, shippingMethod10.getMaxDays())) {
                        ShippingMethod shippingMethod11 = this.shippingMethod;
                        if (shippingMethod11 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                            throw null;
                        }
                        Integer minDays2 = shippingMethod11.getMinDays();
                        Intrinsics.checkNotNull(minDays2);
                        shippingDays = String.valueOf(minDays2.intValue());
                    } else {
                        // Different bounds give a range, for example min 2 and max 5 give "2-5".
                        // The order is taken as given, so min 5 and max 2 would give "5-2".
                        StringBuilder builder = new StringBuilder();
                        ShippingMethod shippingMethod12 = this.shippingMethod;
                        if (shippingMethod12 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                            throw null;
                        }
                        Integer minDays3 = shippingMethod12.getMinDays();
                        Intrinsics.checkNotNull(minDays3);
                        StringBuilder append = builder.append(minDays3.intValue()).append('-');
                        ShippingMethod shippingMethod13 = this.shippingMethod;
                        if (shippingMethod13 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("shippingMethod");
                            throw null;
                        }
                        Integer maxDays = shippingMethod13.getMaxDays();
                        Intrinsics.checkNotNull(maxDays);
                        shippingDays = append.append(maxDays.intValue()).toString();
                    }
                }
            }
            map.put("shipping_days", shippingDays);
            // Sends the collected properties as one event, once per fresh launch.
            Analytics.logEventWithDefaults(analytics, "Order print confirmed", map, false, false, 12);
        }
    }

    /**
     * Returns the cached view for the id, or finds it and caches it when present. A missing view
     * returns null and is not cached.
     */
    public View findCachedView(int i) {
        View view = viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            if (view != null) {
                viewCache.put(Integer.valueOf(i), view);
            } else
                view = null;
        }
        return view;
    }
}
