/*
 * Shows the credit-reward dialog screen in a container with no toolbar, and finishes the activity
 * when that dialog is dismissed.
 */
package com.dorderio.app.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.dorderio.app.DialogScreen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;

import java.util.LinkedHashMap;

public final class CreditRewardActivity extends ContainerActivity implements DialogScreenFragment.DismissListener {
    public CreditRewardActivity() {
        new LinkedHashMap();
    }
    
    @Override 
    public ContainerActivity.ToolbarMode getToolbarMode() {
        return ContainerActivity.ToolbarMode.NO_TOOLBAR;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when savedInstanceState is non-null, so recreating the activity does not request
        // a second dialog.
        if (savedInstanceState == null)
            showDialog(DialogScreen.CREDIT_REWARD, true);
    }

    /**
     * Any dismissal ends the activity; name and opener are not checked.
     */
    @Override public void onDismissed(String name, DialogInterface opener) {
        finish();
    }
}
