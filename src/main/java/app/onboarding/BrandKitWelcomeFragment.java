/*
 * Shows the brand kit welcome screen, with a title built from a string resource and the user's
 * first name. onCreateView fills the texts from views found through a per-fragment cache, which
 * onDestroyView empties. When the current locale's language is German, one more text view is also
 * given a fixed English word.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import app.display.ResourceHelper;
import app.display.ScreenProvider;
import com.dorderio.app.Screen;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class BrandKitWelcomeFragment extends ScreenFragment implements BrandKitHost {
    public final Screen screen = Screen.BRAND_KIT_WELCOME;
    public Map<Integer, View> viewCache99 = new LinkedHashMap();

    @Override
    public void runAction(kotlin.jvm.functions.Function0<kotlin.Unit> action) {
        // Runs the action at once, on the calling thread.
        action.invoke();
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public void onCreateView(Bundle bundle) {
        // Only language codes are compared, so any German locale, for example de-DE or de-AT,
        // matches. The views are cast without null checks and must be present in the layout.
        if (kotlin.jvm.internal.Intrinsics.areEqual(UsageKt.getCurrentLocale().getLanguage(), Locale.GERMAN.getLanguage())) {
            ((TextView) findViewByIdCached(R.id.tvWelcomeGerman)).setText("Welcome");
        }
        ((TextView) findViewByIdCached(R.id.tvTitle)).setText(ResourceHelper.getStringWithArgs(R.string.welcome_to_premium_s, UsageKt.getUserFirstName()));
    }

    /**
     * Looks in the cache first, then in the root view. A found view is cached. A missing root or
     * id returns null and is not cached, so the next call tries again.
     */
    public View findViewByIdCached(int resId) {
        View found;
        Map<Integer, View> map = this.viewCache99;
        View cached = map.get(Integer.valueOf(resId));
        if (cached != null) {
            return cached;
        }
        View view = getView();
        if (view == null || (found = view.findViewById(resId)) == null) {
            return null;
        }
        map.put(Integer.valueOf(resId), found);
        return found;
    }

    @Override
    public void clearViewCache() {
        this.viewCache99.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_brand_kit_welcome;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after the view is destroyed stops stale views from being returned later.
        clearViewCache();
    }
}
