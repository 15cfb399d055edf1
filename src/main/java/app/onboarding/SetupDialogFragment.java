/*
 * Base for onboarding setup dialogs built on DialogScreenFragment. Navigation goes to the
 * AccountSetupBase default behaviour. Content setup and the show callback go to the SetupDialog
 * helper. Dismissal restarts the setup flow. The setupNeeded flag is what setLoading writes and
 * isSetupNeeded reads. Views found by id are cached until the view is destroyed.
 */
package app.onboarding;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.Screen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.FragmentUtils;
import app.display.Titled;

public abstract class SetupDialogFragment extends DialogScreenFragment implements SetupDialog
{

	public Map<Integer, View> viewCache = new LinkedHashMap<>();

	public boolean setupNeeded = true;

	@Override
	public void showDialog(DialogScreen dialog, boolean animated)
	{
		// The next dialog is opened before this one is dismissed.
		AccountSetupBase.DefaultImpls.showDialog(this, dialog, animated);
		dismiss();
	}

	@Override
	public void showScreen(Screen screen, boolean animated)
	{
		AccountSetupBase.DefaultImpls.showScreen(this, screen, animated);
	}

	@Override
	public ToolbarActivity getToolbarActivity()
	{
		return FragmentUtils.getToolbarActivity(this);
	}

	@Override
	public String getScreenName()
	{
		return Titled.TitledHelper.toDisplayName(getScreen());
	}

	@Override
	public void setLoading(boolean loading)
	{
		// setLoading stores into setupNeeded, so the value passed here is what isSetupNeeded
		// reports.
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
		// With the default index of -1 the dialog can be cancelled by tapping outside; a subclass
		// that selects a page turns that off.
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
		// After every dismissal, however it happens, the setup flow is started again.
		AccountSetupBase.DefaultImpls.startSetup(this);
	}

	@Override
	public int getSelectedIndex()
	{
		return -1;
	}

	@Override
	public void initContent(Bundle savedInstanceState)
	{
		SetupDialog.SetupDialogHelper.initViews(this);
	}

	@Override
	public void onShowAlertDialog(AlertDialog d)
	{
		SetupDialog.SetupDialogHelper.resetStartDialogPref(this);
	}

	public View findCachedViewById(int id)
	{
		// Only hits are cached; a missing id or a null root view returns null and is looked up
		// again next time.
		View view = viewCache.get(id);
		if (view == null && getView() != null)
		{
			view = getView().findViewById(id);
			if (view != null)
				viewCache.put(id, view);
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
		// initViews trims the page indicator row to this many children.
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
		super.onDestroyView();
		// Clearing the cache keeps views from the destroyed hierarchy from being returned after
		// the view is recreated.
		clearViews();
	}

}
