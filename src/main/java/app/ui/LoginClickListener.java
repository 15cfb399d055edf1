/*
 * Click listener that starts login on LoginActivity.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.LoginActivity;

public final class LoginClickListener implements View.OnClickListener {
    public final int listenerId;
    public final LoginActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Case 0 and every other listenerId run the same steps, so the id does not change what a
        // click does.
        switch (this.listenerId) {
            case 0: {
                LoginActivity loginActivity = this.activity;
                int initialState = LoginActivity.INITIAL_STATE;
                // Throws a NullPointerException if the listener was built with a null activity,
                // before login is reached.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loginActivity, "this$0");
                loginActivity.login();
                return;
            }
            default: {
                LoginActivity loginActivity = this.activity;
                int initialState = LoginActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(loginActivity, "this$0");
                loginActivity.login();
                return;
            }
        }
    }

    public LoginClickListener(LoginActivity loginActivity, int listenerId) {
        this.listenerId = listenerId;
        this.activity = loginActivity;
    }
}
