/*
 * Defines what an onboarding setup dialog exposes: its fragment, screen, number of page
 * indicators, selected index and dismissal. The nested helper holds shared code that
 * implementations call. initViews adjusts the title image in landscape, wires the close button and
 * trims and selects page indicators. resetStartDialogPref clears the stored start-up dialog
 * preference once this dialog is shown.
 */
package app.onboarding;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import app.core.FragmentUtils;
import app.display.PreferencesKt;
import app.listeners.ClickListener;
import kotlin.jvm.internal.Intrinsics;

public interface SetupDialog extends AccountSetupBase
{

	@Override
	public Fragment getFragment();

	public DialogScreen getScreen();

	public int getIndicatorCount();

	public int getSelectedIndex();

	public void dismiss();

	static final class SetupDialogHelper
	{

		public static void initViews(SetupDialog setup)
		{
			// True when either kind of fragment reports landscape; && binds tighter than ||, so
			// each instanceof check guards only its own cast.
			boolean disableWeight =
					setup.getFragment() instanceof DialogScreenFragment &&
							((DialogScreenFragment) setup.getFragment()).orientation == Configuration.ORIENTATION_LANDSCAPE ||
							setup.getFragment() instanceof ScreenFragment &&
									((ScreenFragment) setup.getFragment()).isLandscape();

			if (disableWeight)
			{
				// Every lookup tolerates a missing view or root, and the weight is lowered by 1
				// only when the title image sits in a LinearLayout; any other layout is left as it
				// is.
				View root = setup.getFragment().getView();
				View iv = root != null ? root.findViewById(R.id.ivTitleImage) : null;
				ViewGroup.LayoutParams layoutParams = iv != null ? iv.getLayoutParams() : null;

				if (!(layoutParams instanceof LinearLayout.LayoutParams))
					layoutParams = null;

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParams;

				if (lp != null)
					lp.weight -= 1;
			}

			View closeRoot = setup.getFragment().getView();
			View bClose = closeRoot != null ? closeRoot.findViewById(R.id.bClose) : null;

			if (bClose != null)
				(bClose).setOnClickListener(new ClickListener(setup, 21));

			View indicatorRoot = setup.getFragment().getView();
			View indicator = indicatorRoot != null ? indicatorRoot.findViewById(R.id.llIndicator) : null;
			ViewGroup llIndicator = indicator instanceof ViewGroup ? (ViewGroup) indicator : null;

			if (llIndicator != null)
			{
				// Removes indicators from the end until at most getIndicatorCount remain; with 6
				// children and a count of 4, indices 5 and then 4 are removed. When there are
				// already fewer children, none are added.
				while (setup.getIndicatorCount() < (llIndicator).getChildCount())
					(llIndicator).removeViewAt((llIndicator).getChildCount() - 1);

				// An index of -1 means no page is selected; any other index must be below the
				// remaining child count.
				if (setup.getSelectedIndex() > -1)
					(llIndicator).getChildAt(setup.getSelectedIndex()).setSelected(true);
			}
		}


		public static void resetStartDialogPref(SetupDialog setup)
		{
			// Acts only while the fragment is alive and its activity is running. The stored value
			// is removed only when it names this dialog's screen, so a start-up dialog saved for
			// another screen is kept.
			if (FragmentUtils.isAlive(setup.getFragment()))
			{
				ToolbarActivity activity = setup.getToolbarActivity();
				boolean running = false;
				if (activity != null)
					running = activity.isRunning;
				if (running)
					if (Intrinsics.areEqual(PreferencesKt.getString(UsageKt.getPrefs(), "prefsKeySetupDialogOnStart"), setup.getScreen().name()))
						PreferencesKt.removePreference(UsageKt.getPrefs(), "prefsKeySetupDialogOnStart");
			}
		}
	}

}
