/*
 * Base for onboarding setup screens that show a list through RecyclerListFragment2. Navigation
 * goes to the AccountSetupBase defaults. Events arriving on the main thread go to the
 * SetupEventListener helpers. The setupNeeded flag records the setup's loading state apart from
 * the list's own loading field. Found views are cached until the view is destroyed.
 */
package app.onboarding;

import android.view.View;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.Screen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.model.Event;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.fragment.RecyclerListFragment2;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.FragmentUtils;

public abstract class SetupRecyclerFragment<T> extends RecyclerListFragment2<T> implements SetupEventListener
{

	public Map<Integer, View> viewCache = new LinkedHashMap<>();

	public boolean setupNeeded = true;

	{
		// The list's own loading flag stays off: setLoading tracks the setup instead, so the
		// items are read from the cache when the screen resumes.
		loading = false;
	}

	/** Once the items read in the background are shown, the setup's loading ends. */
	@Override
	public void refreshView()
	{
		super.refreshView();
		if (!awaitingItems)
			setLoading2(false);
	}

	@Override
	public void showDialog(DialogScreen d, boolean forMenuItem)
	{
		// Unlike the setup dialogs, nothing is dismissed after the dialog opens.
		AccountSetupBase.DefaultImpls.showDialog(this, d, forMenuItem);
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
	public boolean isSignInFlowStarted()
	{
		// True only when the list can refresh and the helper reports the progress indicator as
		// hidden.
		return Recycler.DefaultImpls.canRefresh(this) && SetupEventListener.SetupHelpers.isProgressHidden(this);
	}

	@Override
	public void setLoading(boolean loading)
	{
		// Writes setupNeeded, not the list's loading field, which stays false from the
		// initializer.
		setupNeeded = loading;
	}

	@Override
	public boolean isSetupNeeded()
	{
		return setupNeeded;
	}

	@Override
	public void finishSetup()
	{
		// No operation unless overridden
	}

	@Override
	public void onEventMainThread(Event event)
	{
		// Every event is passed to the helper that handles submit events.
		SetupEventListener.SetupHelpers.handleSubmitEvent(this, event);
	}

	@Override
	public View findViewByIdCached(int id)
	{
		// Only hits are cached; with no root view or no match, null is returned and looked up
		// again next time.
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
	public void clearViewCache()
	{
		viewCache.clear();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The cache is cleared so views from the destroyed hierarchy are not reused.
		clearViewCache();
	}

}
