/*
 * Finishes account creation after a Google or Facebook sign-in. onCreate reads the account, token
 * and profile fields from the launching intent before calling the superclass, and onRestoreState
 * builds the form through the Registration defaults and registers its controls. When the user
 * continues, proceedToSignUp saves the chosen language and country and signs in with the
 * credential that was passed, checking Google first, or closes the screen if neither is present.
 * Views are looked up by id once and kept in a map.
 */
package com.dorderio.app.activity.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.app.SignIn;
import com.dorderio.app.SignInActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.register;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SocialRegisterActivity extends SignInActivity implements Registration {
    /**
     * Set only from intent extras in onCreate; together with facebookToken it chooses the logo and
     * the sign-in path.
     */
    public GoogleSignInAccount googleAccount;
    public AccessToken facebookToken;
    /**
     * email, enteredCustomEmail and the two names are forwarded only on the Facebook path.
     */
    public String email;
    public boolean enteredCustomEmail;
    public String firstName;
    public String lastName;

    @Override public void onEventMainThread(Event event) {
        // The interface defaults handle each event before the superclass handler does.
        Registration.DefaultImpls.onEventMainThread(this, event);
        super.onEventMainThread(event);
    }

    @Override public EditText getLanguageField() {
        return (TextInputEditText) findCachedView(R.id.etLanguage);
    }

    @Override public EditText getCountryField() {
        return (TextInputEditText) findCachedView(R.id.etCountry);
    }

    @Override public Button getContinueButton() {
        return (com.dorderio.core.view.Button) findCachedView(R.id.bRegister);
    }

    @Override public SignInActivity getActivity() {
        return this;
    }

    @Override public CheckBox getEmailConsentCheckBox() {
        return (com.dorderio.core.view.CheckBox) findCachedView(R.id.cbEmailNotifications);
    }

    @Override public TextView getTermsView() {
        return (com.dorderio.core.view.TextView) findCachedView(R.id.tvTerms);
    }

    @Override public CheckBox getTermsCheckBox() {
        return (com.dorderio.core.view.CheckBox) findCachedView(R.id.cbTerms);
    }

    @Override public CheckBox getPrivacyCheckBox() {
        return (com.dorderio.core.view.CheckBox) findCachedView(R.id.cbPrivacy);
    }

    @Override public TextView getPrivacyPolicyView() {
        return (com.dorderio.core.view.TextView) findCachedView(R.id.tvPrivacy);
    }

    @Override public View getBackView() {
        return (LinearLayout) findCachedView(R.id.llTerms);
    }

    @Override public boolean getHandlesBack() {
        // Returns false, so the interface does not claim back presses and handleScreenBack decides
        // instead.
        return false;
    }

    @Override public boolean getSignInFormVisible() {
        return true;
    }

    @Override public boolean getStartWithEmail() {
        return false;
    }

    @Override public boolean isLoggedIn() {
        return UsageKt.isLoggedIn();
    }

    @Override public View getSignInView() {
        return (LinearLayout) findCachedView(R.id.llPrivacy);
    }

    @Override public int getLayoutId() {
        return R.layout.activity_social_register;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        Registration.DefaultImpls.onSaveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate runs; a missing extra leaves the field null or false.
        googleAccount = getIntent().getParcelableExtra("GOOGLE_ACCOUNT");
        facebookToken = getIntent().getParcelableExtra("FACEBOOK_TOKEN");
        email = getIntent().getStringExtra("EMAIL");
        enteredCustomEmail = getIntent().getBooleanExtra("ENTERED_CUSTOM_EMAIL", false);
        firstName = getIntent().getStringExtra("FIRST_NAME");
        lastName = getIntent().getStringExtra("LAST_NAME");

        super.onCreate(savedInstanceState);

        setTitle(R.string.register);
    }

    @Override public void onRestoreState(Bundle savedInstanceState) {
        // onCreateView runs before the Registration defaults, which configure views looked up
        // through findCachedView.
        onCreateView();

        // The logo follows the credential: Google wins if both are set, and resource 0 leaves the
        // image empty when neither is set.
        Registration.DefaultImpls.onCreateView(this, savedInstanceState);

        ((ImageView) findCachedView(R.id.ivAppLogo)).setImageResource(
                googleAccount != null ? R.drawable.source_google_large :
                facebookToken != null ? R.drawable.source_facebook_large : 0
        );

        // Hands each control to its holder in register; getGoogleButton and getSecondaryButton are
        // inherited.
        register.button.signInGoogle.INSTANCE.set(getGoogleButton());
        register.button.signInFacebook.INSTANCE.set(getSecondaryButton());
        register.button.registerAccount.INSTANCE.set(getContinueButton());
        register.checkBox.emailNotifications.INSTANCE.set(getEmailConsentCheckBox());
        register.checkBox.terms.INSTANCE.set(getTermsCheckBox());
        register.checkBox.privacy.INSTANCE.set(getPrivacyCheckBox());
        register.textField.language.INSTANCE.set(getLanguageField());
        register.textField.country.INSTANCE.set(getCountryField());

        // Relabels the continue button after the defaults have set it up.
        getContinueButton().setText(R.string.create_account);
    }

    @Override public boolean handleScreenBack() {
        // Superclass handling takes priority; while fragments remain on the back stack, false is
        // returned without touching the progress or the session.
        if (super.handleScreenBack())
            return true;
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            return false;

        // Leaving the screen: hide progress and drop the half-created session
        setProgressVisibility(8);
        // The session is kept in offline mode, and false is returned in both cases.
        if (!UsageKt.isOfflineMode())
            CookiesKt.clearSession(this, false);
        return false;
    }

    @Override public void proceedToSignUp(String languageCode, String countryCode, boolean ignoreEmailHighlight) {
        // The inherited flag is set before any branch runs, including the one that only finishes.
        signInCancelled = true;

        if (googleAccount != null) {
            // The locale is saved before each sign-in call, and the same codes are passed into
            // that call.
            Registration.DefaultImpls.savePreSignInLocale(this, languageCode, countryCode);
            signInWithGoogleSession(googleAccount, false, languageCode, countryCode, ignoreEmailHighlight);
        } else if (facebookToken != null) {
            Registration.DefaultImpls.savePreSignInLocale(this, languageCode, countryCode);
            signInWithFacebookToken(facebookToken, email, firstName, lastName, enteredCustomEmail, false, languageCode, countryCode, ignoreEmailHighlight);
        } else {
            // With no credential there is nothing to register with, so the screen closes.
            finish();
        }
    }

    /**
     * Keyed by view id; entries are added only by findCachedView.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    public View findCachedView(int i) {
        Map<Integer, View> viewCache = this.viewCache;
        View cachedView = viewCache.get(i);
        // Misses are not stored, so an id absent from the layout is searched again on every call
        // and returns null each time. A found view is reused, so etLanguage is looked up only
        // once.
        if (cachedView == null) {
            View findViewById = findViewById(i);
            if (findViewById == null) {
                return null;
            }
            viewCache.put(i, findViewById);
            return findViewById;
        }
        return cachedView;
    }
}
