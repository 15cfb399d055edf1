/*
 * Toggles one of the registration screen's consent checkboxes when its row is clicked. Action 0
 * flips the terms box and any other code flips the privacy box.
 */
package app.ui;

import android.view.View;

import com.dorderio.app.activity.main.Registration;

public final class RegistrationCheckboxListener implements View.OnClickListener {
  // Selects which checkbox this instance toggles.
  public final int action;
  public final Registration registration;

  @Override
  public final void onClick(View view) {
    switch(this.action) {
      case 0:
        Registration termsRegistration = this.registration;
        // Inverts the current checked state, so repeated taps switch the box on and off.
        termsRegistration.getTermsCheckBox().setChecked(!termsRegistration.getTermsCheckBox().isChecked());
        return;
      default:
        Registration privacyRegistration = this.registration;
        privacyRegistration.getPrivacyCheckBox().setChecked(!privacyRegistration.getPrivacyCheckBox().isChecked());
        return;
    }
  }

  public RegistrationCheckboxListener(Registration registration, int i) {
    this.action = i;
    this.registration = registration;
  }
}
