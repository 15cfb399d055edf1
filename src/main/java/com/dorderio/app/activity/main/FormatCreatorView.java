/*
 * Shared logic for screens that create a custom paper format. Such a screen supplies its input
 * views and host through the interface, and the static helpers in FormatCreatorImpl take it as
 * _this. setup builds one unit button per cached region and restores the selected unit. It also
 * decorates the width and height fields, wires the paper size dropdown and create button, and
 * registers the views with the myFormats holders. saveUnit writes the selected unit to a Bundle
 * under "UNIT", which setup reads back first on recreation. addCustomFormat stores a new format,
 * its order and its cached section, then posts an event.
 */
package com.dorderio.app.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewGroupKt;
import androidx.fragment.app.Fragment;

import app.callbacks2.Analytics;

import com.dorderio.app.activity.ClickDispatcher;
import com.dorderio.app.model.Cache;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Size;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.myFormats;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputLayout;

import app.picker.TextBadgeDrawable;

import app.display.ResourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Pair;

import app.model.Format;
import app.model.FormatSection;
import app.model.Region;
import app.model.Group;
import app.model.SectionItem;

import kotlin.collections.CollectionsKt;

import app.core.AppLogger;

public interface FormatCreatorView {

    public static final class FormatCreatorImpl {

        /**
         * Builds a custom format, saves it at the front of the stored custom formats and their
         * order, and updates the cached sections. It then posts "cmdAddCustomFormat" and returns
         * the new format.
         */
        public static Format addCustomFormat(
                FormatCreatorView _this,
                String name,
                Size size,
                String unit
        ) {
            final Cache cache = Cache.INSTANCE;

            // The first stored format matching this size and unit is used as a template, with the
            // fixed extra arguments shown.
            final Format format = (Format) kotlin.collections.CollectionsKt.firstOrNull(com.dorderio.app.utilities.UtilsKt.
                getFormatsMatchingSize(size, cache.getSections(), unit, false, 96f));

            Format fakeFormat;

            // Cloning keeps the matched format's other properties. Without a match, a bare format
            // is filled in with a placeholder key.
            if (format != null) {
                fakeFormat = format.clone();
            } else {
                fakeFormat = new Format();
                fakeFormat.setKey("custom_size_fake_id");
                fakeFormat.setWidth(size.getWidth());
                fakeFormat.setHeight(size.getHeight());
                fakeFormat.setUnit(unit);
            }

            final Format newFormat = fakeFormat;
            // The key, name, size, unit and custom flag are overwritten in both cases, so the
            // placeholder or cloned key never survives.
            newFormat.setKey(UUID.randomUUID().toString());
            newFormat.setName(name);
            newFormat.setWidth(size.getWidth());
            newFormat.setHeight(size.getHeight());
            newFormat.setUnit(unit);
            newFormat.setCustom(true);

            // The logged size is width, "x", height and unit joined with no spaces.
            Analytics.logEventWithDefaults(Analytics.INSTANCE, "Added custom format", kotlin.collections.MapsKt.mapOf(new Pair<>("size", newFormat.getWidth() + "x" + newFormat.getHeight() + unit)), false, false, 12);

            final List<Format> customFormats = com.dorderio.app.utilities.UtilsKt.getCustomFormats(false);

            // New formats go first, so the list is newest first.
            customFormats.add(0, newFormat);
            com.dorderio.app.utilities.UtilsKt.saveCustomFormats(customFormats);

            final List<String> userImageCollectionIds = com.dorderio.app.utilities.UtilsKt.getFormatOrder("CUSTOM_FORMATS");
            userImageCollectionIds.add(0, newFormat.getKey());
            com.dorderio.app.utilities.UtilsKt.saveFormatOrder(userImageCollectionIds, "CUSTOM_FORMATS");

            // The count includes the new format, so 1 means this is the first custom format and no
            // custom section exists yet.
            int countCustomFormats = customFormats.size();

            if (countCustomFormats == 1) {
                // The first custom format also puts the custom formats section in front
                List defaultFormatOrder = com.dorderio.app.utilities.UtilsKt.getDefaultFormatOrder(null);
                defaultFormatOrder.add(0, "CUSTOM_FORMATS");
                com.dorderio.app.utilities.UtilsKt.saveFormatOrderDefault(defaultFormatOrder, null);
                final FormatSection formatSection = com.dorderio.app.utilities.UtilsKt.createCustomFormats(customFormats);

                // The cached list is copied into a mutable list before the new section is put at
                // its front.
                List formats = kotlin.collections.CollectionsKt.toMutableList(cache.getFormats());
                formats.add(0, formatSection);
                cache.setFormats(formats);

                final boolean isNewSection = true;
                Activity activity = _this.getActivity();
                // isNewSection true tells event receivers a whole section was added. The id is the
                // activity's hash code, or 0 without an activity.
                new Event("cmdAddCustomFormat", "", activity != null ? activity.hashCode() : 0, null, newFormat, null, null, null, null, isNewSection, null).post(0L);
            } else {
                FormatSection creatorFormatSection = null;
                List<FormatSection> formats = cache.getFormats();
                // The cached custom section is found by its "CUSTOM_FORMATS" key and given the
                // updated list. If no such section exists, only the event is posted.
                for (FormatSection section : formats) {
                    if (kotlin.jvm.internal.Intrinsics.areEqual(section.getKey(), "CUSTOM_FORMATS")) {
                        creatorFormatSection = section;
                        break;
                    }
                }
                if (creatorFormatSection != null) {
                    creatorFormatSection.setFormats(customFormats);
                }
                cache.setFormats(formats);

                final boolean isNewSection = false;
                Activity activity = _this.getActivity();
                new Event("cmdAddCustomFormat", "", activity != null ? activity.hashCode() : 0, null, newFormat, null, null, null, null, isNewSection, null).post(0L);
            }

            return newFormat;
        }

        /**
         * Runs once while the screen is being set up. The unit buttons are added in Cache.teams
         * order, and the checked index and saveUnit both depend on that order.
         */
        public static void setup(FormatCreatorView _this, Bundle savedInstanceState) {
            for (Region region : Cache.teams) {
                MaterialButtonToggleGroup toggleGroup = _this.unitToggleGroup();
                TextView unitView = null;
                if (toggleGroup != null) {
                    // The button is inflated without attaching and added explicitly below. With no
                    // toggle group, nothing is inflated or added.
                    unitView = (TextView) HelpersKt.inflate(toggleGroup, R.layout.item_unit, false);
                }
                if (unitView != null) {
                    unitView.setText(HelpersKt.toDisplayText(region.label));
                }
                MaterialButtonToggleGroup parent = _this.unitToggleGroup();
                if (parent != null) {
                    parent.addView(unitView);
                }
            }

            // The unit comes from the saved state, else the fragment arguments, else the activity intent
            Region selectedUnit = null;
            for (Region region : Cache.teams) {
                // The saved unit is looked up again for each region, with the same result each
                // time. The first region whose label equals it, ignoring case, is selected.
                String unit = savedInstanceState != null ? savedInstanceState.getString("UNIT") : null;
                if (unit == null) {
                    Fragment fragment = _this.getFragment();
                    Bundle arguments = fragment != null ? fragment.getArguments() : null;
                    unit = arguments != null ? arguments.getString("UNIT") : null;
                    if (unit == null) {
                        Activity activity = _this.getActivity();
                        Intent intent = activity != null ? activity.getIntent() : null;
                        unit = intent != null ? intent.getStringExtra("UNIT") : null;
                    }
                }
                if (kotlin.text.StringsKt.equals(region.label, unit, true)) {
                    selectedUnit = region;
                    break;
                }
            }

            if (!Cache.teams.isEmpty()) {
                MaterialButtonToggleGroup toggleGroup = _this.unitToggleGroup();
                if (toggleGroup != null) {
                    // The button at the matched region's index is checked, or the first button
                    // when nothing matched. For example, a saved "CM" selects a region labelled
                    // "cm".
                    toggleGroup.check(ViewGroupKt.get(toggleGroup, selectedUnit != null ? Cache.teams.indexOf(selectedUnit) : 0).getId());
                }
            }

            Activity activity = _this.getActivity();
            Resources resources = activity != null ? activity.getResources() : null;
            if (resources != null) {
                Activity themeActivity = _this.getActivity();
                // Colors are resolved with the activity's theme. The text color falls back to
                // opaque black, while the box color may stay null.
                ColorStateList textColor = ResourcesCompat.getColorStateList(resources,
                    R.color.mtrl_outlined_icon_color_selector, themeActivity != null ? themeActivity.getTheme() : null);
                if (textColor == null) {
                    textColor = ColorStateList.valueOf(Color.BLACK);
                }
                Activity boxActivity = _this.getActivity();
                Resources boxResources = boxActivity != null ? boxActivity.getResources() : null;
                if (boxResources != null) {
                    Activity boxThemeActivity = _this.getActivity();
                    ColorStateList boxColor = ResourcesCompat.getColorStateList(boxResources,
                        R.color.mtrl_outlined_icon_background_color_selector,
                        boxThemeActivity != null ? boxThemeActivity.getTheme() : null);

                    EditText widthField = _this.widthField();
                    if (widthField != null) {
                        TextInputLayout layout = HelpersKt.getTextInputLayout(widthField);
                        if (layout != null) {
                            String label = ResourceHelper.getString(R.string.width_abbreviation);
                            float textSize = widthField.getTextSize();
                            float padding = ResourceHelper.dpToPx(12f);
                            float cornerRadius = ResourceHelper.dpToPx(4f);
                            Drawable icon = ResourceHelper.loadDrawable(_this.getActivity(), R.drawable.ic_width_24dp);
                            icon.setTintList(textColor);
                            // The badge offset is padding / 5, which is 2.4dp for the 12dp
                            // padding, while the height badge below uses -2dp.
                            layout.setStartIconDrawable(new TextBadgeDrawable(label, textColor, textSize, boxColor, padding,
                                cornerRadius, icon, padding / 5f));
                        }
                    }

                    EditText heightField = _this.heightField();
                    if (heightField != null) {
                        TextInputLayout layout = HelpersKt.getTextInputLayout(heightField);
                        if (layout != null) {
                            String label = ResourceHelper.getString(R.string.height_abbreviated);
                            float textSize = heightField.getTextSize();
                            float padding = ResourceHelper.dpToPx(12f);
                            float cornerRadius = ResourceHelper.dpToPx(4f);
                            Drawable icon = ResourceHelper.loadDrawable(_this.getActivity(), R.drawable.ic_height_24dp);
                            icon.setTintList(textColor);
                            float offset = ResourceHelper.dpToPx(-2f);
                            layout.setStartIconDrawable(new TextBadgeDrawable(label, textColor, textSize, boxColor, padding,
                                cornerRadius, icon, offset));
                        }
                    }
                }
            }

            // Selected items from every workspace are gathered into one list for the paper size
            // dropdown's touch listener.
            ArrayList allSelectedBrandKitTabs = new ArrayList<>();
            for (Group workspace : (Iterable<Group>) Cache.workspaces) {
                ArrayList selectedItems = new ArrayList<>();
                for (Object item : workspace.items) {
                    if (((SectionItem) item).selected) {
                        selectedItems.add(item);
                    }
                }
                CollectionsKt.addAll(allSelectedBrandKitTabs, selectedItems);
            }

            EditText paperSizeDropDown = _this.paperSizeDropDown();
            if (paperSizeDropDown != null) {
                paperSizeDropDown.setOnTouchListener(new StandardSizeTouchListener(_this, allSelectedBrandKitTabs));
            }

            EditText widthField = _this.widthField();
            if (widthField != null) {
                // Width and height each get their own normalizer, which rewrites text as it is
                // typed.
                HelpersKt.addTextReplacer(widthField, FormatCreatorWidthNormalizer.INSTANCE);
            }

            EditText heightField = _this.heightField();
            if (heightField != null) {
                HelpersKt.addTextReplacer(heightField, FormatCreatorHeightNormalizer.INSTANCE);
            }

            View createButton = _this.createButton();
            if (createButton != null) {
                // Kind 7 picks the ClickDispatcher case that handles the create button.
                createButton.setOnClickListener(new ClickDispatcher(_this, 7));
            }

            // The views are registered with the myFormats holders without a null check, so a
            // missing view is stored as null.
            myFormats.textField.name.INSTANCE.set(_this.nameField());

            myFormats.textField.width.INSTANCE.set(_this.widthField());

            myFormats.textField.height.INSTANCE.set(_this.heightField());

            myFormats.dropDown.selectCommonPaperSize.INSTANCE.set(_this.paperSizeDropDown());

            myFormats.dropDown.unit.INSTANCE.set(_this.unitToggleGroup());

            myFormats.button.create.INSTANCE.set(_this.createButton());
        }

        /**
         * Stores the checked button's region label under "UNIT", the key setup reads first.
         * Otherwise it clears the key.
         */
        public static void saveUnit(FormatCreatorView _this, Bundle outState) {
            Region selectedTeam = null;
            try {
                MaterialButtonToggleGroup toggleGroup = _this.unitToggleGroup();
                // The flag is also true when there is no toggle group, but the null check below
                // then skips the lookup.
                boolean checkedTeamRadioButtonId = toggleGroup == null || toggleGroup.getCheckedButtonId() != View.NO_ID;

                if (checkedTeamRadioButtonId) {
                    MaterialButtonToggleGroup group = _this.unitToggleGroup();
                    if (group != null) {
                        View checkedView = group.findViewById(group.getCheckedButtonId());
                        // getOrNull gives null for an index of -1 or past the end of Cache.teams,
                        // and "UNIT" is then removed.
                        selectedTeam = (Region) kotlin.collections.CollectionsKt.getOrNull(Cache.teams, group.indexOfChild(checkedView));
                    }
                }
            } catch (Throwable t) {
                AppLogger.logError(t);
            }

            if (selectedTeam != null) outState.putString("UNIT", selectedTeam.label);
            else outState.remove("UNIT");
        }
    }

    EditText nameField();
    EditText widthField();
    EditText heightField();
    EditText paperSizeDropDown();
    MaterialButtonToggleGroup unitToggleGroup();
    View createButton();

    boolean isCustomFormat();
    Activity getActivity();
    Fragment getFragment();
}
