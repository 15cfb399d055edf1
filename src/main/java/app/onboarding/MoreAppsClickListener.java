/*
 * Handles two clicks on the more-apps tour screen, chosen by kind: 0 opens a fixed App entry
 * through UtilsKt.openApp, and any other value follows the tour's ad. The ad path reads the ad's
 * link, logs an analytics event with an id and that link, then launches a view intent for the
 * link.
 */
package app.onboarding;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.callbacks2.Analytics;
import app.core.AppLogger;
import app.model.AppInfo;
import com.dorderio.app.fragments.tour.MoreAppsTour;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class MoreAppsClickListener implements View.OnClickListener {
    public final int kind;
    public final MoreAppsTour tour;

    public MoreAppsClickListener(MoreAppsTour moreAppsTour, int i) {
        this.kind = i;
        this.tour = moreAppsTour;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        MoreAppsTour moreAppsTour = this.tour;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(moreAppsTour, "this$0");
                FragmentActivity activity = moreAppsTour.getActivity();
                // A detached fragment has no activity, and the click is then ignored.
                if (activity != null) {
                    UtilsKt.openApp(activity, App.DORDERIO);
                    return;
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(moreAppsTour, "this$0");
                AppInfo ad = moreAppsTour.ad;
                if (ad == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ad");
                    throw null;
                }
                String urlOrMarketLink = ad.getUrlOrMarketLink();
                // The ad must have a link; a null one throws here, before anything is logged.
                Intrinsics.checkNotNull(urlOrMarketLink);
                Analytics analytics = Analytics.INSTANCE;
                Pair[] pairs = new Pair[2];
                AppInfo idSource = moreAppsTour.ad;
                if (idSource == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ad");
                    throw null;
                }
                String id = idSource.getId();
                // Falls back to the package name when the ad has no id; one of the two must be
                // present.
                if (id == null) {
                    AppInfo packageSource = moreAppsTour.ad;
                    if (packageSource == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ad");
                        throw null;
                    }
                    id = packageSource.getPackageName();
                    Intrinsics.checkNotNull(id);
                }
                pairs[0] = new Pair<>("id", id);
                pairs[1] = new Pair<>("url", urlOrMarketLink);
                // The event is logged before the launch, so it is recorded even if no activity can
                // handle the link.
                Analytics.logEvent("App ad click", MapsKt.mapOf(pairs));
                // The flag 268435456 equals Intent.FLAG_ACTIVITY_NEW_TASK.
                moreAppsTour.startActivity(new Intent("android.intent.action.VIEW", AppLogger.parseUri(urlOrMarketLink)).addFlags(268435456));
                return;
        }
    }
}
