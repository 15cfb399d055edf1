/*
 * Registration click handler. Action 0 flips the privacy checkbox and any other code validates and
 * submits the form. Validation stops at the first failure and shows a toast, checking consent
 * first, then language, then country. It reads the chosen language and country from the fields'
 * view tags and not from their text.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.SignIn;
import com.dorderio.app.SignInActivity;
import com.dorderio.app.activity.main.Registration;
import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;

public final class RegistrationSubmitClickListener implements View.OnClickListener {
  // Selects whether this instance toggles the privacy checkbox or submits the form.
  public final int action;
  public final Registration registration;

  @Override
  public final void onClick(View view) {
    switch(this.action) {
      case 0:
        Registration privacyRegistration = this.registration;
        privacyRegistration.getPrivacyCheckBox().setChecked(!privacyRegistration.getPrivacyCheckBox().isChecked());
        return;
      default:
        Registration submitRegistration = this.registration;
        SignInActivity activity = submitRegistration.getActivity();
        // Hides the keyboard first, on every submit attempt, whether or not validation passes.
        ResourceHelper.hideKeyboardForContext(activity, null, 1);
        Object tag = submitRegistration.getLanguageField().getTag();
        String country = null;
        // A null tag means no language was picked; otherwise its string form is used.
        String language = tag != null ? tag.toString() : null;
        Object countryTag = submitRegistration.getCountryField().getTag();
        if (countryTag != null) {
            country = countryTag.toString();
        }
        // Consent is required only while the back view is visible, where 0 is View.VISIBLE. In
        // that case both the terms box and the privacy box must be checked.
        if (submitRegistration.getBackView().getVisibility() == 0 && (!submitRegistration.getTermsCheckBox().isChecked() || !submitRegistration.getPrivacyCheckBox().isChecked())) {
            ToasterKt.iToastRes(submitRegistration.getActivity(), R.string.terms_must_be_accepted_to_proceed);
        } else if (!(language != null && language.length() > 0)) {
            ToasterKt.showViewToast(submitRegistration.getLanguageField(), R.string.select_an_option);
        } else if (!(country != null && country.length() > 0)) {
            ToasterKt.showViewToast(submitRegistration.getCountryField(), R.string.select_your_country);
        } else if (SignIn.DefaultImpls.shouldShowOnboarding(submitRegistration.getActivity())) {
            // Clears the session before sign-up proceeds with the language, the country and the
            // email-consent state.
            CookiesKt.clearSession(submitRegistration.getActivity(), true);
            submitRegistration.proceedToSignUp(language, country, submitRegistration.getEmailConsentCheckBox().isChecked());
        }
        return;
    }
  }

  public RegistrationSubmitClickListener(Registration registration, int i) {
    this.action = i;
    this.registration = registration;
  }
}
