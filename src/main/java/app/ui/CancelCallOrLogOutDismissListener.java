/*
 * Dialog dismiss listener whose behavior is chosen by type. Type 0 cancels the okhttp Call held in
 * target, and any other value logs out the SettingsActivity held in target using
 * LogOutFlow.ACTIVE. target must hold the object that matches type, or the cast in onDismiss
 * throws ClassCastException.
 */
package app.ui;

import android.content.DialogInterface;

import com.dorderio.core.util.Marker;
import com.dorderio.app.activity.main.SettingsActivity;
import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.app.utilities.LogOutFlow;
import com.dorderio.dynamic.VideoAssemblyService;

import okhttp3.Call;

public final class CancelCallOrLogOutDismissListener implements DialogInterface.OnDismissListener {
    public final int type;
    public final Object target;

    public CancelCallOrLogOutDismissListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0: {
                Call it = (Call) this.target;
                Marker result;
                // A null call is skipped. Otherwise Call.cancel stops the request if it is still
                // in flight.
                if (it != null) {
                    it.cancel();
                    result = Marker.INSTANCE;
                } else {
                    result = null;
                }
                if (result == null) {
                    VideoAssemblyService.AssemblyTag assemblyTag = VideoAssemblyService.AssemblyTag;
                }
                return;
            }
            default: {
                SettingsActivity activity = (SettingsActivity) this.target;
                CookiesKt.logOut(activity, LogOutFlow.ACTIVE, true);
                return;
            }
        }
    }
}
