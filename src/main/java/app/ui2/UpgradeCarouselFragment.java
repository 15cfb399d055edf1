/*
 * Shows an upgrade carousel of tour pages that advances itself every 5 seconds while resumed. The
 * static carouselPage remembers the last selected page, so a new instance starts there.
 * onPageSelected loads that page's image and toggles the upgrade and explore buttons. A
 * main-thread Handler created in onCreate carries the AutoScrollTask: onResume posts it, each run
 * posts it again, and onPause or a user drag removes it.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import app.core.AppLogger;
import app.display.PreferencesKt;
import app.display.ResourceHelper;
import app.display.ScreenProvider;

import com.dorderio.app.Screen;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.TourFragment;
import com.dorderio.core.util.PicassoKt;
import com.dorderio.core.view.Button;
import com.dorderio.invitations.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UpgradeCarouselFragment extends TourFragment {

    /**
     * Shared by every instance; it is updated on each page selection and read as the starting
     * page.
     */
    public static int carouselPage;
    public final Screen screen = Screen.UPGRADE_CAROUSEL;
    public Handler mainThreadHandler;

    /**
     * Initial page, taken from carouselPage when the fragment is created and replaced by
     * restoreTabSelection.
     */
    public int position = carouselPage;

    public final UpgradeCarouselFragment.AutoScrollTask autoScroller = new UpgradeCarouselFragment.AutoScrollTask();

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_upgrade_carousel;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public int getIndicatorLayoutId() {
        return R.layout.item_indicator_upgrade_carousel;
    }

    @Override
    public void loadPages() {
        // The range is inclusive, so 4 pages are added for the video flavour and 5 otherwise; the
        // loop value itself is not used.
        Iterator iterator = new kotlin.ranges.IntRange(1, UsageKt.isVideoFlavor() ? 4 : 5).iterator();
        while (iterator.hasNext()) {
            ((kotlin.collections.IntIterator) iterator).nextInt();
            Pager.DefaultImpls.addPage(this, Screen.TOUR_UPGRADE, "", 0, 0, null, -1);
        }
    }

    @Override
    public int getInitialPage() {
        return this.position;
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        // The trial length comes from the annualFreeTrial preference, with 14 as the default. A
        // value of 0 or less switches the button text to plain upgrade wording.
        final int trialDays = PreferencesKt.getDefaultPreferences(null, 1).getInt("annualFreeTrial", 14);
        ((Button)this.findCachedView(R.id.bUpgrade)).setText(trialDays > 0 ? ResourceHelper.getQuantityStringWithArgs(R.plurals.p_start_d_day_free_trial, trialDays) : ResourceHelper.getString(R.string.upgrade_now));
        ((Button) this.findCachedView(R.id.bUpgrade)).setOnClickListener(new CarouselTrialClickListener(this, trialDays));
        ((Button) this.findCachedView(R.id.bExplore)).setOnClickListener(EditorActionListener.imagesClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the handler exists before onResume first posts the auto scroller.
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stop auto scrolling once the user starts dragging
        if (state == 1) {
            // Nothing re-posts the task after a drag until the next onResume.
            mainThreadHandler.removeCallbacks(this.autoScroller);
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        carouselPage = position;
        ImageView ivImage = (ImageView) this.findCachedView(R.id.ivImage);
        if (ivImage != null) {
            try {
                // Page numbers are zero-based but resource names start at 1, so page 0 loads
                // upgrade_carousel_1.
                RequestCreator request = PicassoKt.loadResource(ResourceHelper.getResourceId("upgrade_carousel_" + (position + 1), "drawable"), Picasso.Priority.HIGH);
                // Both memory policies are set, so each image is decoded again rather than kept in
                // the memory cache.
                request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);

                // The image shown so far serves as placeholder, so the view keeps the previous
                // page's image until the new one loads.
                Drawable placeholder = ivImage.getDrawable();
                if (placeholder != null) {
                    request.placeholder(placeholder);
                }

                request.into(ivImage);
            } catch (Throwable t) {
                // Failures are only logged at priority 6, the error level of android.util.Log; the
                // page still changes.
                AppLogger.logThrowable(6, t);
            }
        }

        Button button = (Button)this.findCachedView(R.id.bUpgrade);
        if (button != null) {
            // Upgrade shows on every page after the first and explore only on the first, so
            // exactly one of them is visible.
            button.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
        }

        button = (Button)this.findCachedView(R.id.bExplore);
        if (button != null) {
            button.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no scroll runs while paused.
        this.mainThreadHandler.removeCallbacks(this.autoScroller);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first automatic advance happens 5 seconds after resuming.
        this.mainThreadHandler.postDelayed(this.autoScroller, 5000L);
    }

    @Override
    public void restoreTabSelection(int position) {
        this.position = position;
    }

    @Override
    public boolean hasIndicator() {
        return true;
    }

    public Map<Integer, View> viewCache87 = new LinkedHashMap<>();

    @Override
    public View findCachedView(int id) {
        Map<Integer, View> viewCache87 = this.viewCache87;

        View view = viewCache87.get(id);
        if (view == null) {
            View root = this.getView();
            view = root != null ? root.findViewById(id) : null;
            if (view != null) {
                viewCache87.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void _$_clearFindViewByIdCache() {
        viewCache87.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewCache87.clear();
    }

    // Advances the carousel every 5 seconds, wrapping to the first page at the end
    public final class AutoScrollTask implements Runnable {
        @Override
        public void run() {
            if (!Pager.DefaultImpls.nextPage((Pager) UpgradeCarouselFragment.this)) {
                UpgradeCarouselFragment.this.goToPage(0);
            }

            // Re-posting from inside run keeps a single pending callback chain, which
            // removeCallbacks in onPause or on a drag stops.
            UpgradeCarouselFragment.this.mainThreadHandler.postDelayed(this, 5000L);
        }
    }
}
