/*
 * Defines the navigation drawer entries. Each constant carries a title string, a root flag that
 * isEnabled reports, flags for an upgrade carousel and a scroll container, and an optional test
 * key that only the header buttons set. getScreenProvider finds the entry in Config.listeners
 * whose name equals the constant's name, except for three constants that always return
 * Screen.USER_PROJECTS. The lower-cased constant name picks the menu view id, and the ordinal
 * serves as the order and as the value placed in the intent extra.
 */
package com.dorderio.app;

import android.content.Intent;
import android.view.MenuItem;

import app.display.NavigationItem;
import app.display.ResourceHelper;
import app.display.ScreenProvider;
import app.display.Titled;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.mainNavigationHeader;
import com.dorderio.core.base.Config;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.android.material.navigation.NavigationView;

import java.util.NoSuchElementException;
import java.util.Objects;

public enum DrawerItem implements NavigationItem {

    /**
     * PDFS, VIDEOS and PROJECTS replace the name lookup with a fixed screen, so Config.listeners
     * needs no entry named after them.
     */
    PDFS(R.string.my_pdfs, true, true) {
        private final Screen screen = Screen.USER_PROJECTS;
        @Override
        public ScreenProvider getScreenProvider() {
            return screen;
        }
    },

    IMPORT_PDF(R.string.plus_pdf, true),
    CONVERT(R.string.convert, true),

    VIDEOS(R.string.my_videos, true, true) {
        private final Screen screen = Screen.USER_PROJECTS;
        @Override
        public ScreenProvider getScreenProvider() {
            return screen;
        }
    },

    /**
     * isMainFlavor() is called once, while the enum initializes. This entry's carousel and scroll
     * flags keep that first result for as long as the class is loaded.
     */
    PROJECTS(R.string.my_projects, true, UsageKt.isMainFlavor()) {
        private final Screen screen = Screen.USER_PROJECTS;
        @Override
        public ScreenProvider getScreenProvider() {
            return screen;
        }
    },
    CREATE(R.string.templates, true),
    IMAGES(R.string.images, true),
    SCHEDULE(R.string.my_posts, true),
    BRAND_ASSETS(R.string.my_assets, true) {
        @Override
        public int getMenuId() {
            // Evaluated on each call rather than fixed in the constructor, so the title switches
            // to R.string.assets whenever the company flow is active.
            return UsageKt.isCompanyFlow() ? R.string.assets : super.getMenuId();
        }
    },
    QUICK_BOOKS(R.string.quick_books, true),
    MORE(R.string.more, true),
    /**
     * The header buttons are not root entries, both of their flags are false, and each gets a test
     * key from mainNavigationHeader.button.
     */
    SETTINGS(R.string.settings, false, false, false, mainNavigationHeader.button.settings.INSTANCE),
    TEAM(R.string.team, false, false, false, mainNavigationHeader.button.team.INSTANCE),
    REPORT_ISSUE(R.string.report_an_issue, false, false, false, mainNavigationHeader.button.reportIssue.INSTANCE),
    REQUEST_FEATURE(R.string.request_a_feature, false, false, false,
            mainNavigationHeader.button.requestFeature.INSTANCE),
    RATE(R.string.rate_s, false, false, false, mainNavigationHeader.button.rateApp.INSTANCE),
    HELP_CENTER(R.string.help_center, false, false, false, mainNavigationHeader.button.helpCenter.INSTANCE),
    TERMS(R.string.terms_of_service, false, false, false, mainNavigationHeader.button.terms.INSTANCE),
    PRIVACY(R.string.privacy_policy, false, false, false, mainNavigationHeader.button.privacy.INSTANCE);

    /**
     * The constructor chain fills in defaults. Two arguments mean no carousel; three arguments
     * reuse the carousel flag for the scroll container; four mean a null test key. For example,
     * PDFS(my_pdfs, true, true) ends up as root, with carousel and scroll both true and no key.
     */
    DrawerItem(int titleId, boolean isRoot) {
        this(titleId, isRoot, false);
    }

    DrawerItem(int titleId, boolean isRoot, boolean showUpgradeCarousel) {
        this(titleId, isRoot, showUpgradeCarousel, showUpgradeCarousel);
    }

    DrawerItem(int titleId, boolean isRoot, boolean showUpgradeCarousel, boolean showScrollContainer) {
        this(titleId, isRoot, showUpgradeCarousel, showScrollContainer, null);
    }

    DrawerItem(
            int titleId,
            boolean isRoot,
            boolean showUpgradeCarousel,
            boolean showScrollContainer,
            TestKey testKey
    ) {
        this.titleId = titleId;
        this.isRoot = isRoot;
        this.showUpgradeCarousel = showUpgradeCarousel;
        this.showScrollContainer = showScrollContainer;
        this.testKey = testKey;
    }

    private final int titleId;
    private final boolean isRoot;
    private final boolean showUpgradeCarousel;
    private final boolean showScrollContainer;
    private final TestKey testKey;

    public final TestKey getTestKey() {
        return testKey;
    }

    @Override
    public Intent getIntent() {
        // The extra holds the ordinal, so reordering constants changes which entry an already
        // built intent refers to.
        return new Intent().putExtra("extra_drawer_item", getOrder());
    }

    @Override
    public int getMenuId() {
        return titleId;
    }

    public final boolean getShowUpgradeCarousel() {
        return showUpgradeCarousel;
    }

    public final boolean getShowScrollContainer() {
        return showScrollContainer;
    }

    @Override
    public boolean isPro() {
        return true;
    }

    @Override
    public MenuItem createMenuItem(NavigationView navigationView) {
        // Looks the item up by the view id from getTitleRes(), not by the string id from
        // getMenuId(). Menu.findItem returns null when the menu has no item with that id.
        return navigationView.getMenu().findItem(getTitleRes());
    }

    @Override
    public int getTitleRes() {
        // The resource name is the constant name in lower case, looked up as an "id" resource; for
        // example, REPORT_ISSUE becomes report_issue.
        return ResourceHelper.resIdByName(HelpersKt.toLowerCaseUS(getName()), "id", null, 2);
    }

    @Override
    public ScreenProvider getScreenProvider() {
        // The configured screen whose name matches this item; exactly one must exist
        ScreenProvider match = null;
        boolean found = false;
        // Scans the whole list instead of stopping at the first hit, so a second entry with the
        // same name is still detected.
        for (ScreenProvider screen : Config.listeners) {
            if (Objects.equals(screen.getName(), getName())) {
                if (found) {
                    throw new IllegalArgumentException("Array contains more than one matching element.");
                }
                match = screen;
                found = true;
            }
        }
        if (!found) {
            throw new NoSuchElementException("Array contains no element matching the predicate.");
        }
        return match;
    }

    @Override
    public String getName() {
        return name();
    }

    /**
     * Only root entries are enabled, so every header button from SETTINGS onward reports false.
     */
    @Override
    public boolean isEnabled() {
        return isRoot;
    }

    @Override
    public String getDescription() {
        return Titled.DefaultImpls.getDescription(this);
    }

    @Override
    public int getOrder() {
        return ordinal();
    }

    /**
     * Returns the same value as getOrder; both follow declaration order.
     */
    @Override
    public int getDefaultOrder() {
        return ordinal();
    }

}
