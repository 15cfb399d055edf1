/*
 * Click handler on the setup formats page. For a nonzero index it chooses the next setup dialog
 * from the cached user details: the projects dialog when the last dorderio_general_use value
 * equals the lowercased PERSONAL name, the business dialog for any other value, and the user type
 * dialog when the details or that entry are missing. Index 0 refreshes the page from the network
 * unless isOfflineWithToast returns true.
 */
package app.onboarding;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.display.PreferencesKt;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.fragments.tour.SetupFormats;
import com.dorderio.app.model.Cache;
import com.dorderio.app.model.UserType;
import com.dorderio.app.utilities.SupportKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.util.HelpersKt;

import java.util.Collection;
import java.util.Map;

public final class SetupFormatsNextListener implements View.OnClickListener {
    public final int index;
    public final SetupFormats formats;

    public SetupFormatsNextListener(SetupFormats setupFormats, int index) {
        this.index = index;
        this.formats = setupFormats;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SetupFormats setupFormats = this.formats;
        int index = this.index;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(setupFormats, "this$0");
        if (index != 0) {
            Cache cache = Cache.INSTANCE;
            Map<String, Collection<String>> userDetails = cache.getUserDetails();
            Collection<String> collection = userDetails != null ? userDetails.get("dorderio_general_use") : null;
            DialogScreen dialogScreen;
            // When the details or the key are missing, a contact error dialog is shown with the
            // stored prefsKeyDetails string as the exception message, and the flow falls back to
            // the user type dialog.
            if (collection == null) {
                FragmentActivity activity = setupFormats.getActivity();
                if (activity != null) {
                    SupportKt.showContactErrorDialog(activity, "android_error", new IllegalStateException(PreferencesKt.getString(UsageKt.getPrefs(), "prefsKeyDetails")));
                }
                dialogScreen = DialogScreen.SETUP_USER_TYPE;
            } else {
                Map<String, Collection<String>> userDetails2 = cache.getUserDetails();
                // The map and entry are read again after the earlier check, and each check throws
                // if the value is now null.
                kotlin.jvm.internal.Intrinsics.checkNotNull(userDetails2);
                Collection<String> collection2 = userDetails2.get("dorderio_general_use");
                kotlin.jvm.internal.Intrinsics.checkNotNull(collection2);
                // Only the last value decides. For example, values ending in the lowercased
                // PERSONAL name lead to projects, and any other last value leads to business.
                dialogScreen = kotlin.jvm.internal.Intrinsics.areEqual(kotlin.collections.CollectionsKt.last(collection2), HelpersKt.toLowerCaseName(UserType.PERSONAL)) ? DialogScreen.SETUP_PROJECTS : DialogScreen.SETUP_BUSINESS;
            }
            // The chosen dialog is shown with hidden set to false.
            AccountSetupBase.DefaultImpls.showDialog(setupFormats, dialogScreen, false);
            return;
        }
        if (!UsageKt.isOfflineWithToast(setupFormats.getActivity())) {
            setupFormats.refreshFromNetwork();
        }
    }
}
