/*
 * Fragment that hands view creation and setup to a CardListHelper and cancels the helper's
 * background task when the view is torn down.
 */
package app.delegates;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.resource.CardListHelper;
import kotlin.jvm.internal.Intrinsics;

public class DelegatingFragment extends Fragment {
    public final CardListHelper viewDelegate = new CardListHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");

        CardListHelper viewDelegate = this.viewDelegate;
        Context context = inflater.getContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "inflater.context");

        // Passes the inflater's context and the fragment arguments, which may be null.
        return viewDelegate.createView(context, inflater, group, getArguments());
    }

    @Override
    public void onDestroyView() {
        CardListHelper viewDelegate = this.viewDelegate;
        AsyncTask asyncTask = viewDelegate.task;
        if (asyncTask != null) {
            // cancel(true) may interrupt a running task; clearing the field keeps the fragment
            // from holding the task and prevents a second cancel.
            asyncTask.cancel(true);
            viewDelegate.task = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);

        this.viewDelegate.onViewCreated(view);
    }
}
