/*
 * Hands each Event delivered to onEventMainThread to the shared UtilsKt.handleEvent handler inside
 * a container activity.
 */
package com.dorderio.app.activity;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ContainerActivity;

import java.util.LinkedHashMap;

public final class EventAwareContainerActivity extends ContainerActivity {
    public EventAwareContainerActivity() {
        new LinkedHashMap();
    }

    public final void onEventMainThread(Event event) {
        UtilsKt.handleEvent(this, event);
    }
}
