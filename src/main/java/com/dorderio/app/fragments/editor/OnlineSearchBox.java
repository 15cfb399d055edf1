/*
 * Shared search-field behaviour for screens that host a search box: implementers expose their
 * views, host activity and a hint lookup, and the static helpers in DefaultImpls act on them.
 * onCreateView wires listeners once, onSearchStringEvent copies a search string posted by another
 * box into this one, and updateUi hides the keyboard and resets the hint and button visibility for
 * the shown screen. Each helper null-checks every view getter, so a host may leave any of the
 * views out.
 */
package com.dorderio.app.fragments.editor;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.create.SearchOptions;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;
import app.display.ScreenProvider;

import app.listeners.ClickListener;

import app.ui.DrawerEventClickListener;

import app.editor.KeyboardHideFocusListener;

import kotlin.text.StringsKt;

public interface OnlineSearchBox {
    EditText getSearchBox();

    ScreenProvider getSearchScreen();

    View getSearchOptionsButton();

    View getClearButton();

    View getScopeView();

    void onEventMainThread(Event event);

    Activity getHostActivity();

    /**
     * Returns the hint string resource for the given id and screen; updateUi passes the result
     * straight to setHint.
     */
    int getSearchHintRes(int id, ScreenProvider screen);

    final class DefaultImpls {
        /**
         * Picks the hint by screen. The online photo and element pickers get their own strings,
         * and any screen whose name starts with DEVICE (case-sensitive) gets the
         * folders-and-titles hint. Every other screen falls back to the platform search_go string.
         */
        public static int getSearchHint(ScreenProvider screen) {
            Intrinsics.checkNotNullParameter(screen, "screen");
            return (screen == Screen.ONLINE_PHOTO_PICKER ? R.string.search_online_images : screen == Screen.ONLINE_ELEMENT_PICKER ? R.string.search_icons_and_vectors : StringsKt.startsWith(screen.getName(), "DEVICE", false) ? R.string.search_folders_and_titles : android.R.string.search_go);
        }

        /**
         * Attaches listeners only to the views that exist at call time. A view that is still null
         * is skipped and is not wired later, so call this after the views are created.
         */
        public static void onCreateView(OnlineSearchBox box) {
            EditText searchBox = box.getSearchBox();
            if (searchBox != null)
                searchBox.setOnFocusChangeListener(KeyboardHideFocusListener.instance);
            EditText searchBox1 = box.getSearchBox();
            if (searchBox1 != null)
                HelpersKt.clearFocusOnImeAction(searchBox1, new OnlineSearchBoxNewSearchAction(box));
            EditText searchBox2 = box.getSearchBox();
            if (searchBox2 != null)
                HelpersKt.addOnTextChangedListener(searchBox2, new OnlineSearchBoxClearButtonToggle(box));
            View searchOptionsButton = box.getSearchOptionsButton();
            if (searchOptionsButton != null)
                searchOptionsButton.setOnClickListener(DrawerEventClickListener.search);
            View clearButton = box.getClearButton();
            if (clearButton != null)
                clearButton.setOnClickListener(new ClickListener(box, 12));
        }

        public static void onSearchStringEvent(OnlineSearchBox box, Event event) {
            // Only cmdNewSearchString events are applied. An event whose number equals this box's
            // hashCode is skipped, so a string tagged with the box's own identity is not written
            // back into it.
            if (Intrinsics.areEqual(event.getCommand(), "cmdNewSearchString") && event.getNumber() != box.hashCode()) {
                EditText searchBox = box.getSearchBox();
                if (searchBox != null)
                    searchBox.setText(event.getString());
            }
        }

        public static void updateUi(OnlineSearchBox box, int id, ScreenProvider screen, ScreenFragment screenFragment) {
            final ScreenProvider cachedScreen = screen;
            Intrinsics.checkNotNullParameter(screen, "screen");
            final Activity activity1 = box.getHostActivity();
            // With a host activity the keyboard is hidden through it; without one, the search view
            // itself is used.
            if (activity1 != null) {
                ResourceHelper.hideKeyboard(activity1, box.getSearchBox());
            } else {
                final EditText currentTarget = box.getSearchBox();
                if (currentTarget != null) {
                    ResourceHelper.hideViewKeyboard(currentTarget);
                }
            }
            EditText searchBox = box.getSearchBox();
            if (searchBox != null)
                searchBox.clearFocus();
            TextView searchBox1 = box.getSearchBox();
            if (searchBox1 != null)
                searchBox1.setHint(box.getSearchHintRes(id, cachedScreen));
            final ScreenFragment _screenFragment = screenFragment;
            View searchOptionsButton = box.getSearchOptionsButton();
            if (searchOptionsButton != null) {
                ScreenFragment screenFragment1 = _screenFragment;
                // When no fragment is passed, a fresh one is built from the screen only to test
                // whether it is a SearchOptions. INVISIBLE keeps the button's layout space.
                if (screenFragment1 == null)
                    screenFragment1 = cachedScreen.create();
                searchOptionsButton.setVisibility(screenFragment1 instanceof SearchOptions ? View.VISIBLE : View.INVISIBLE);
            }
            View clearButton = box.getClearButton();
            if (clearButton != null) {
                EditText searchBox2 = box.getSearchBox();
                String text = searchBox2 != null ? HelpersKt.getTextString(searchBox2) : null;
                // The clear button shows only for non-empty text; a missing box or empty text
                // gives GONE.
                clearButton.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
            }
            View scopeView = box.getScopeView();
            if (scopeView != null) {
                // The scope view is VISIBLE for the two online pickers, for DEVICE screens, and
                // for BRAND_KIT screens outside the company flow. Every other screen hides it with
                // GONE.
                scopeView.setVisibility(cachedScreen != Screen.ONLINE_PHOTO_PICKER && cachedScreen != Screen.ONLINE_ELEMENT_PICKER &&
                        !StringsKt.startsWith(cachedScreen.getName(), "DEVICE", false) &&
                        (!StringsKt.startsWith(cachedScreen.getName(), "BRAND_KIT", false) || UsageKt.isCompanyFlow()) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
