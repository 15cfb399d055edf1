/*
 * Base for onboarding setup dialogs that page their content, built on PagerDialogFragment. It
 * follows the same pattern as the single-page setup dialog. Navigation goes to the
 * AccountSetupBase defaults, and dismissal restarts the setup flow through onSetupDismissed.
 * setLoading and isSetupNeeded share the setupNeeded flag. Found views are cached until the view
 * is destroyed.
 */
package app.onboarding;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.Screen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.fragments.tour.SetupFormats;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.PagerDialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.FragmentUtils;
import app.display.Titled;

public abstract class SetupPagerDialogFragment extends PagerDialogFragment implements SetupDialog
{

	public Map<Integer, View> viewCache = new LinkedHashMap<>();

	public boolean setupNeeded = true;

	public void onSetupDismissed()
	{
		// Called from onDismiss after the superclass has handled the dismissal.
		AccountSetupBase.DefaultImpls.startSetup(this);
	}

	@Override
	public void showDialog(DialogScreen d, boolean forMenuItem)
	{
		// The next dialog is opened before this one is dismissed.
		AccountSetupBase.DefaultImpls.showDialog(this, d, forMenuItem);
		dismiss();
	}

	@Override
	public void showScreen(Screen s, boolean forMenuItem)
	{
		AccountSetupBase.DefaultImpls.showScreen(this, s, forMenuItem);
	}

	@Override
	public ToolbarActivity getToolbarActivity()
	{
		return FragmentUtils.getToolbarActivity(this);
	}

	@Override
	public String getScreenName()
	{
		// The cast means a subclass that is not a SetupFormats throws ClassCastException here.
		return Titled.TitledHelper.toDisplayName(((SetupFormats) this).getScreen());
	}

	@Override
	public void setLoading(boolean loading)
	{
		// setLoading stores into setupNeeded, which isSetupNeeded returns.
		setupNeeded = loading;
	}

	@Override
	public boolean isSetupNeeded()
	{
		return setupNeeded;
	}

	@Override
	public int getTitleRes()
	{
		return 0;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog d = super.onCreateDialog(savedInstanceState);
		// With the default index of -1 a tap outside cancels the dialog; selecting a page disables
		// that.
		if (getSelectedIndex() > -1)
			d.setCanceledOnTouchOutside(false);
		return d;
	}

	@Override
	public void finishSetup()
	{
		// No operation unless overridden
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		onSetupDismissed();
	}

	@Override
	public int getSelectedIndex()
	{
		return -1;
	}

	@Override
	public void initContent(Bundle savedInstanceState)
	{
		// The pager's own content setup runs before the helper trims indicators and wires the
		// close button.
		super.initContent(savedInstanceState);
		SetupDialog.SetupDialogHelper.initViews(this);
	}

	@Override
	public void onShowDialog(Dialog d)
	{
		// Clears the start-up dialog preference when it names this screen.
		SetupDialog.SetupDialogHelper.resetStartDialogPref(this);
	}

	@Override
	public View findCachedView(int id)
	{
		// Only hits are cached; a null root or a missing id returns null and the lookup is
		// repeated on the next call.
		View view = viewCache.get(id);
		if (view == null)
		{
			View root = getView();
			if (root != null)
			{
				view = root.findViewById(id);
				if (view != null)
				{
					viewCache.put(id, view);
					return view;
				}
			}
		}
		return view;
	}

	@Override
	public void clearViews()
	{
		viewCache.clear();
	}

	@Override
	public int getIndicatorCount()
	{
		// initViews trims the indicator row to this many children.
		return 4;
	}

	@Override
	public androidx.fragment.app.Fragment getFragment()
	{
		return this;
	}

	@Override
	public void onDestroyView()
	{
		// The cache is cleared so views of the destroyed hierarchy are not returned later.
		super.onDestroyView();
		clearViews();
	}

}
