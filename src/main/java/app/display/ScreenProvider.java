/*
 * Describes a titled entry that can build a screen fragment and supply an intent.
 */
package app.display;

import android.content.Intent;

import com.dorderio.core.fragment.ScreenFragment;

public interface ScreenProvider extends Titled {
    int DEFAULT_TAB = initDefaultTab();

    static int initDefaultTab() {
        return 0;
    }

    ScreenFragment create();

    Intent getIntent();
}
