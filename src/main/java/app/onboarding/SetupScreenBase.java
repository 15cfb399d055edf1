/*
 * Base fragment for setup screens that supplies the SetupEventListener plumbing. Screen and dialog
 * navigation go through the AccountSetupBase defaults, and the toolbar activity is found from the
 * fragment. Incoming events go to the shared submit handler, which calls the subclass's onSubmit.
 * One flag serves both setLoading and isSetupNeeded, and the view cache is cleared when the view
 * is destroyed.
 */
package app.onboarding;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.core.FragmentUtils;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.Screen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.model.Event;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.ScreenFragment;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SetupScreenBase extends ScreenFragment implements SetupEventListener {
    public boolean enabled;
    public Map<Integer, View> viewCache99 = new LinkedHashMap();

    public SetupScreenBase() {
        // Starts true, so isSetupNeeded reports true until setLoading(false) is called.
        this.enabled = true;
    }

    @Override
    public void showDialog(DialogScreen dialogScreen, boolean hidden) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dialogScreen, "dialog");
        AccountSetupBase.DefaultImpls.showDialog(this, dialogScreen, hidden);
    }

    @Override
    public void showScreen(Screen screen, boolean left) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(screen, "screen");
        AccountSetupBase.DefaultImpls.showScreen(this, screen, left);
    }

    @Override
    public void finishSetup() {
        // No operation unless overridden
    }

    @Override
    public ToolbarActivity getToolbarActivity() {
        return FragmentUtils.findToolbarActivity(this);
    }

    @Override
    public boolean isProgressHidden() {
        return SetupHelpers.isProgressHidden(this);
    }

    @Override
    public void setLoading(boolean loading) {
        this.enabled = loading;
    }

    @Override
    public boolean isSetupNeeded() {
        return this.enabled;
    }

    @Override
    public void onEventMainThread(Event event) {
        // Only cmdSubmit events for this fragment's activity, while this fragment is displayed,
        // reach onSubmit.
        SetupHelpers.handleSubmitEvent(this, event);
    }

    /** Maps a theme mode to its name. */
    public String getThemeName(int themeMode) {
        // 1 gives light and 2 gives dark. Any other value, such as 0 or -1, gives system.
        return themeMode != 1 ? themeMode != 2 ? "system" : "dark" : "light";
    }

    @Override
    public void clearViewCache() {
        this.viewCache99.clear();
    }

    @Override
    public void onSkip() {
    }

    @Override
    public Fragment getFragment() {
        // Returning itself lets the submit handler check whether this fragment is displayed.
        return this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
