/*
 * Supplies the activity-side state and lifecycle hooks for the SignIn interface, whose
 * DefaultImpls hold the shared sign-in logic; most overrides simply forward to those helpers,
 * passing this. Plain boolean fields back the interface's flags, and two setter/getter pairs share
 * one field, so the flow-pending and sign-in-pending flags are always equal. Every activity launch
 * marks the flow pending, onStart clears the in-progress and pending flags, and finish completes
 * sign-in in the upgrade flow only when nothing is pending. The Google, Facebook-labelled and
 * progress views are looked up by id in whatever layout the activity shows.
 */
package com.dorderio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppLogger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.app.utilities.GoogleAuthentication;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.invitations.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.LinkedHashMap;

import okhttp3.RequestBody;

public abstract class SignInActivity extends ToolbarActivity implements SignIn {
    /**
     * Exposed to the SignIn helpers through get/setGoogleAuthentication; it stays null until the
     * setter is called.
     */
    public GoogleAuthentication googleClient;
    /**
     * Exposed through get/setFacebookCallbackManager; onDestroy unregisters it when the Google
     * button view exists.
     */
    public CallbackManager fbCallbacks;

    /**
     * Backs isSigningIn/setSigningIn and is reset to false on every onStart.
     */
    public boolean rawSignInInProgress;
    /**
     * Backs isSignInEnabled/setSignInEnabled: whatever value is passed to setSignInEnabled is
     * stored here unchanged and returned by isSignInEnabled.
     */
    public boolean signInCancelled;
    /**
     * Backs isRedirectFromGuestMode/setRedirectFromGuestMode.
     */
    public boolean isLoggingIn;
    /**
     * Backs isUpgradeFlow/setUpgradeFlow. When true, finish first calls completeSignIn(true),
     * provided no launch is pending.
     */
    public boolean keepLoginScreen;

    /**
     * Written by setFlowPending and setSignInPending and read by getFlowPending and
     * isSignInPending. A change through either setter therefore shows in both getters. Every
     * start-activity override sets it to true, and onStart sets it back to false.
     */
    public boolean isLaunchingExternal;

    public SignInActivity() {
        new LinkedHashMap<>();
    }

    @Override
    public boolean isRedirectFromGuestMode() {
        return isLoggingIn;
    }

    @Override
    public void setRedirectFromGuestMode(boolean isLoggingIn) {
        this.isLoggingIn = isLoggingIn;
    }

    @Override
    public boolean isSigningIn() {
        return rawSignInInProgress;
    }

    public boolean isViewHidden() {
        return SignIn.DefaultImpls.isViewHidden(this);
    }

    @Override
    public void setSigningIn(boolean rawSignInInProgress) {
        this.rawSignInInProgress = rawSignInInProgress;
    }

    public boolean isSignInEnabled() {
        return signInCancelled;
    }

    @Override
    public void setSignInEnabled(boolean cancelled) {
        this.signInCancelled = cancelled;
    }

    @Override
    public boolean isUpgradeFlow() {
        return keepLoginScreen;
    }

    @Override
    public void setUpgradeFlow(boolean resumed) {
        this.keepLoginScreen = resumed;
    }

    @Override
    public boolean isSignInPending() {
        return isLaunchingExternal;
    }

    @Override
    public void setFlowPending(boolean signInPending) {
        this.isLaunchingExternal = signInPending;
    }

    @Override
    public boolean getFlowPending() {
        return isLaunchingExternal;
    }

    @Override
    public void setSignInPending(boolean signInPending) {
        this.isLaunchingExternal = signInPending;
    }

    @Override
    public ToolbarActivity getActivity() {
        return this;
    }

    @Override
    public GoogleAuthentication getGoogleAuthentication() {
        return googleClient;
    }

    @Override
    public void setGoogleAuthentication(GoogleAuthentication googleClient) {
        this.googleClient = googleClient;
    }

    @Override
    public void setFacebookCallbackManager(CallbackManager fbCallbacks) {
        this.fbCallbacks = fbCallbacks;
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        return fbCallbacks;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // Only initializes the SignIn helpers; the saved bundle itself is not read.
        SignIn.DefaultImpls.initialize(this);
    }

    @Override
    public void onDestroy() {
        // The condition is getGoogleSignInEnabled, which is true only when a bLoginGoogle view
        // exists. Unregistering happens before super.onDestroy.
        if (getGoogleSignInEnabled())
            FacebookKt.unregisterCallbacks(getFacebookCallbackManager());

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failure in the base handler is logged instead of propagated, so the SignIn result
        // handler below still receives every result.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            // Log the failure and still let the sign-in flow handle the result
            AppLogger.log(6, e);
        }

        SignIn.DefaultImpls.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void setLoggedInChecked(boolean b) {
        SignIn.DefaultImpls.setLoggedInChecked(this, b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the base activity setup is complete before the SignIn
        // helper's onCreateView runs.
        SignIn.DefaultImpls.onCreateView(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A return to this screen, for example from an activity launched for sign-in, starts with
        // both flags false.
        rawSignInInProgress = false;
        isLaunchingExternal = false;
    }

    @Override
    public void onStop() {
        // Adds nothing to the base behaviour.
        super.onStop();
    }

    @Override
    public void finish() {
        // Example: with keepLoginScreen true and isLaunchingExternal false, completeSignIn(this,
        // true) runs and then the activity finishes. If a launch is pending, it finishes without
        // completing.
        if (keepLoginScreen && !isLaunchingExternal)
            SignIn.DefaultImpls.completeSignIn(this, true);

        super.finish();
    }

    public boolean isLandingScreen() {
        // Always true at this level.
        return true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // RESULT_OK is -1, so any ordinary non-negative request code leads to
        // setStartingForResult(false), which does nothing unless a subclass overrides it.
        if (requestCode != RESULT_OK)
            setStartingForResult(false);

        // The flag is set before delegating, so it stays true even if the launch itself throws.
        setFlowPending(true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        // Child launches count as pending in the same way as direct ones.
        setFlowPending(true);
        super.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        // Fragment launches also mark the flow pending.
        setFlowPending(true);
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Applies the same request-code check as the two-argument overload.
        if (requestCode != RESULT_OK)
            setStartingForResult(false);

        setFlowPending(true);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        // Plain launches without a result also mark the flow pending.
        setFlowPending(true);
        super.startActivity(intent);
    }

    @Override
    public boolean handleScreenBack() {
        // The base handler is asked first; because of short-circuiting, the SignIn handler runs
        // only when the base returns false.
        return super.handleScreenBack() || SignIn.DefaultImpls.handleScreenBack(this);
    }

    @Override
    public void handleFacebookAccountSignIn(AccessToken token, String email, String name, String photoUrl, boolean flag) {
        SignIn.DefaultImpls.handleFacebookAccountSignIn(this, token, email, name, photoUrl, flag);
    }

    @Override
    public void completeSignIn(boolean flag) {
        SignIn.DefaultImpls.completeSignIn(this, flag);
    }

    @Override
    public void showSignInError(String url, String email, String password, boolean flag, String provider,
            String token, String details, Throwable e, Function0<Unit> callback) {
        SignIn.DefaultImpls.showSignInError(this, url, email, password, flag, provider, token, details, e, callback);
    }

    @Override
    public void sendSignInRequest(String email, String password, String name, String firstName, String lastName,
            String token, String provider, String company, String phone, String locale, Boolean agreed,
            Function1<? super RequestBody, Unit> callback) {
        SignIn.DefaultImpls.sendSignInRequest(this, email, password, name, firstName, lastName, token, provider,
                company, phone, locale, agreed, callback);
    }

    @Override
    public boolean getCanShowSignInForm() {
        return SignIn.DefaultImpls.getCanShowSignInForm(this);
    }

    @Override
    public void signInWithFacebookToken(AccessToken token, String email, String name, String photoUrl, boolean flag,
            boolean force, String provider, String extra, Boolean agreed) {
        SignIn.DefaultImpls.signInWithFacebookToken(this, token, email, name, photoUrl, flag, force, provider, extra,
                agreed);
    }

    @Override
    public void handleGoogleAccountSignIn(GoogleSignInAccount account) {
        SignIn.DefaultImpls.handleGoogleAccountSignIn(this, account);
    }

    @Override
    public void signInWithGoogleSession(GoogleSignInAccount account, boolean flag, String provider, String extra,
            Boolean agreed) {
        SignIn.DefaultImpls.signInWithGoogleSession(this, account, flag, provider, extra, agreed);
    }

    @Override
    public TextView getSecondaryButton() {
        // Returns null when the bLoginFacebook view is missing or is not a TextView.
        View view = findViewById(R.id.bLoginFacebook);
        return view instanceof TextView ? (TextView) view : null;
    }

    @Override
    public void onSignInFailed(String method, boolean flag) {
        SignIn.DefaultImpls.onSignInFailed(this, method, flag);
    }

    @Override
    public void showSignInFailure(String url, Object result, int status, String email, boolean flag,
            String provider, String extra) {
        SignIn.DefaultImpls.showSignInFailure(this, url, result, status, email, flag, provider, extra);
    }

    @Override
    public View getGoogleButton() {
        // Returns null when the layout has no bLoginGoogle view, and getGoogleSignInEnabled
        // depends on that result.
        return findViewById(R.id.bLoginGoogle);
    }

    @Override
    public void onSignInSucceeded(String email, boolean flag) {
        SignIn.DefaultImpls.onSignInSucceeded(this, email, flag);
        // Finishing after the helper runs also triggers the upgrade-flow completeSignIn(true) in
        // finish when nothing is pending.
        finish();
    }

    @Override
    public boolean getShowGuestOption() {
        return SignIn.DefaultImpls.getShowGuestOption(this);
    }

    @Override
    public boolean getGoogleSignInEnabled() {
        // Google sign-in counts as enabled exactly when the Google button view is present.
        return getGoogleButton() != null;
    }

    @Override
    public boolean isLoggedInChecked() {
        return SignIn.DefaultImpls.isLoggedInChecked(this);
    }

    @Override
    public void openEmailSignIn(String email, boolean flag) {
        SignIn.DefaultImpls.openEmailSignIn(this, email, flag);
    }

    @Override
    public void signInWithEmail(String url, String email, String password, String name,
            Function1<? super String, Unit> onSuccess, Function1<? super String, Unit> onFailure,
            Function1<? super String, Unit> onError) {
        SignIn.DefaultImpls.signInWithEmail(this, url, email, password, name, onSuccess, onFailure, onError);
    }

    @Override
    public void fetchLocale(String email, Function2<? super String, ? super String, Unit> callback) {
        SignIn.DefaultImpls.fetchLocale(this, email, callback);
    }

    @Override
    public void ensureConfigUpdated(boolean flag, String email, Function1<? super String, Unit> onToken,
            Function0<Unit> onCancel) {
        SignIn.DefaultImpls.ensureConfigUpdated(this, flag, email, onToken, onCancel);
    }

    @Override
    public void onEventMainThread(Event event) {
        SignIn.DefaultImpls.onEventMainThread(this, event);
    }

    @Override
    public View getRootView() {
        // The progressMain view serves as the root view for the SignIn helpers.
        return findViewById(R.id.progressMain);
    }

    @Override
    public void showRegisterWithExistingEmail(String title, String message) {
        SignIn.DefaultImpls.showRegisterWithExistingEmail(this, title, message);
    }

    // Does nothing here; subclasses may react before an activity is started for a result
    public void setStartingForResult(boolean flag) {}
}
