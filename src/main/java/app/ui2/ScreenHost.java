/*
 * Contract for a host that exposes a title view and a screen fragment, and handles events that may
 * throw JSONException.
 */
package app.ui2;

import android.widget.TextView;

import com.dorderio.app.model.Event;
import com.dorderio.core.fragment.ScreenFragment;

import org.json.JSONException;

public interface ScreenHost {
    TextView getTitleView();

    ScreenFragment getScreenFragment();

    void onEventMainThread(Event event) throws JSONException;
}
