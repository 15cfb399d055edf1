package app.listeners2;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.fragments.library.BrandKitElements;
import com.dorderio.app.fragments.library.BrandKitTexts;
import com.dorderio.invitations.R;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.AnalyticsDeferredProxy;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.common.Utils;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import kotlin.jvm.internal.Intrinsics;

/**
 * Implements several unrelated callbacks; each one casts target to its own type, so an instance
 * only works for the callback matching the object it was built with.
 */
public final class DispatchingListener implements PopupMenu.OnMenuItemClickListener,
    SynchronizationGuard.CriticalSection,
    AnalyticsEventLogger,
Deferred.DeferredHandler,
Continuation {
    public final Object target;

    public DispatchingListener(Object target) {
        this.target = target;
    }

    @Override
    public boolean onMenuItemClick(MenuItem it) {
        BrandKitTexts this$0 = (BrandKitTexts) this.target;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Only edit triggers a reload, but every item reports handled.
        if (it.getItemId() == R.id.edit) {
            BrandKitElements.reload$default(this$0, null, null, 3, null);
        }
        return true;
    }

    @Override
    public Object execute() {
        return Uploader.i((Uploader) this.target);
    }

    @Override
    public void handle(Provider provider) {
        CrashlyticsNativeComponentDeferredProxy.a((CrashlyticsNativeComponentDeferredProxy) this.target, provider);
    }

    @Override
    public void logEvent(String event, Bundle params) {
        AnalyticsDeferredProxy.b((AnalyticsDeferredProxy) this.target, event, params);
    }

    @Override
    public Object then(Task task) {
        TaskCompletionSource completionSource = (TaskCompletionSource) this.target;
        return Utils.a(completionSource, task);
    }
}
