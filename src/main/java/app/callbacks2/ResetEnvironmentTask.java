/*
 * When run, shows a toast on the stored Context announcing that the environment is being reset to
 * the build value, with "live" named in the text.
 */
package app.callbacks2;

import android.content.Context;

import app.dialogs.ServerUrls;
import com.dorderio.core.util.ToasterKt;

import kotlin.jvm.internal.Intrinsics;

public final class ResetEnvironmentTask implements Runnable {
    public final Context context;

    @Override
    public final void run() {
        Context context = this.context;
        // A null context throws NullPointerException here, before any toast is shown.
        Intrinsics.checkNotNullParameter(context, "$this_clearUserDetailsFromSharedPrefs");
        ServerUrls serverUrls = ServerUrls.INSTANCE;
        ToasterKt.iToast(context, "Resetting environment to build value (" + "live" + ')');
    }

    public ResetEnvironmentTask(Context context) {
        this.context = context;
    }
}
