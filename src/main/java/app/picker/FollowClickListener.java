/*
 * Starts social-network authentication when a follow control is tapped. It first checks whether
 * the tapped App is already among the saved social targets, then passes that flag and the checkbox
 * state to SocialNetworkAuthenticator.
 */
package app.picker;

import android.view.View;
import android.widget.CompoundButton;

import app.model.SocialAccount;
import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.SocialNetworkAuthenticator;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.NetworkPicker;

import java.util.Iterator;
import java.util.List;

public final class FollowClickListener implements View.OnClickListener {
    public final View progressMain;
    public final NetworkPicker networkPicker;
    public final App item;
    public final CompoundButton cbFollow;

    public FollowClickListener(View view, NetworkPicker networkPicker, App app, CompoundButton compoundButton) {
        this.progressMain = view;
        this.networkPicker = networkPicker;
        this.item = app;
        this.cbFollow = compoundButton;
    }

    @Override
    public final void onClick(View view) {
        // 0 is View.VISIBLE, so taps are ignored while the progress view is on screen.
        if (this.progressMain.getVisibility() != 0) {
            List socialTargets = UtilsKt.getSocialTargets();
            // Stays false for an empty target list. Otherwise it becomes true as soon as one
            // account's network is this exact App value, compared with ==.
            boolean hasTarget = false;
            if (!socialTargets.isEmpty()) {
                Iterator it = socialTargets.iterator();
                while (it.hasNext()) {
                    if (((SocialAccount) it.next()).getNetwork() == this.item) {
                        hasTarget = true;
                        break;
                    }
                }
            }
            // The last argument is read at tap time, so it reflects the checkbox as it is when the
            // tap happens.
            SocialNetworkAuthenticator.Companion.authenticate(this.networkPicker, this.item, hasTarget, this.cbFollow.isChecked());
        }
    }
}
