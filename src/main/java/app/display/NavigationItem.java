/*
 * Describes an entry of a navigation drawer, which creates its own item in a NavigationView and
 * links to an intent and a screen provider.
 */
package app.display;

import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

public interface NavigationItem extends Titled {
    /**
     * Always 0, since initTitleRes returns a constant.
     */
    int TITLE_RES = initTitleRes();

    static int initTitleRes() {
        return 0;
    }

    Intent getIntent();

    int getMenuId();

    MenuItem createMenuItem(NavigationView nv);

    int getDefaultOrder();

    /**
     * The id of this entry's item in the drawer menu.
     */
    int getTitleRes();

    ScreenProvider getScreenProvider();

    boolean isPro();

    boolean isEnabled();
}
