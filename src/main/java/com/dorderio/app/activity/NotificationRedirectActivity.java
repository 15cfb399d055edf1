/*
 * Handles an opened notification. It builds a JSON payload from the DATA string extra or, when
 * that is absent, from all intent extras. For a non-empty payload it tracks a usage event for the
 * notification's source and passes the payload to Dorderio.handleNotificationOpened before
 * finishing. Any failure, including a checked JSONException, is rethrown unchecked from onCreate.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorderio.app.Dorderio;
import com.dorderio.app.model.EventSourceType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.invitations.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class NotificationRedirectActivity extends ToolbarActivity {
    public NotificationRedirectActivity() {
        new LinkedHashMap();
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.activity_container_no_toolbar;
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            final JSONObject data;

            if (getIntent().hasExtra("DATA")) {
                // DATA must hold a JSON object string; anything else throws JSONException, which
                // is rethrown below.
                data = new JSONObject(getIntent().getStringExtra("DATA"));
            } else {
                Bundle extras = getIntent().getExtras();
                Map<String, Object> map;

                // An intent with no extras yields an empty map and so an empty payload; the
                // activity then tracks nothing and just finishes.
                if (extras == null) {
                    map = kotlin.collections.MapsKt.emptyMap();
                } else {
                    map = new LinkedHashMap<>();
                    Iterator<String> it = extras.keySet().iterator();

                    while (it.hasNext()) {
                        String k = it.next();
                        // Every extra key is copied, whatever the type of its value.
                        map.put(k, extras.get(k));
                    }
                }

                data = new JSONObject(map);
            }

            // Example: DATA of "{}" has length 0, so both tracking and notification handling are
            // skipped.
            if (data.length() > 0) {
                // Log the event source of the opened notification
                Intent intent = getIntent();

                Bundle extras = intent.getExtras();

                // The event name and its parameters both come from the EventSourceType found in
                // the extras. Tracking happens before the notification is handled.
                if (extras != null) {
                    EventSourceType type = EventSourceType.Companion.fromExtras(extras);
                    Map<String, String> extParams = type.getParamsProvider().getParams(extras);
                    UsageKt.trackEvent(type.getEventName(), extParams, null, null);
                }

                Dorderio.Companion.handleNotificationOpened(this, data, 1);
            }

            // Runs on every path that does not throw, so the activity never stays open.
            finish();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)"; the method
        // never returns.
        throw (T) thrown;
    }
}
