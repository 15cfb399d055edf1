/*
 * Shows an update screen and keeps the user on it. onCreate puts the version from AppConfig into
 * the description text, attaches UpdateButtonListener to the update button, and, for the PDF or
 * video flavors, hides the logo image and shows the app name text instead. Pressing back ends the
 * process rather than leaving the screen. Views are fetched through findCachedView, which keeps
 * each found view in viewCache.
 */
package com.dorderio.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.callbacks2.AppConfig;
import app.dialogs.UpdateButtonListener;
import com.dorderio.invitations.R;
import app.display.ResourceHelper;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ForceUpdateActivity extends ToolbarActivity {

    public static final int DEFAULT_STATE;

    static {
        DEFAULT_STATE = 0;
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findCachedView(R.id.tvDescription)).setText(
                ResourceHelper.getStringWithArgs(com.dorderio.invitations.R.string.update_text_s,
                        AppConfig.instance.getVersion()));

        ((Button) findCachedView(R.id.bUpdate)).setOnClickListener(new UpdateButtonListener(this, 1));

        if (UsageKt.isPdfFlavor() || UsageKt.isVideoFlavor()) {
            ((ImageView) findCachedView(R.id.ivAppLogo)).setVisibility(View.GONE);
            ((TextView) findCachedView(R.id.tvAppName)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * System.exit does not return normally, so the throw after it runs only if the exit call comes
     * back.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void handleBackPress() {
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    /**
     * Only views that are found get cached. A missing id returns null and is looked up again on
     * the next call, so a view added to the layout later can still be found.
     */
    public View findCachedView(int i) {
        Map<Integer, View> viewCache = this.viewCache;
        View view = viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            if (view != null) {
                viewCache.put(i, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public int getLayoutId() {
        return com.dorderio.invitations.R.layout.activity_force_update;
    }
}
