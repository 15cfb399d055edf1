/*
 * Opens the template-picking flow inside a container. The activity title comes from an optional
 * JSON Format extra. On a fresh start it picks grid templates, create or templates as the first
 * screen. That screen gets the intent extras plus a format, resolved from the extras in a fixed
 * order: explicit format, then restricted template, then project. The activity closes itself on a
 * successful result for request 9200 or on a cmdEditorCloseAndGo event.
 */
package com.dorderio.app.activity;

import com.dorderio.app.fragments.ProjectTypeToken;

import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import app.core.FragmentUtils;
import app.display.ResourceHelper;
import app.model.Design;
import app.model.Format;
import com.dorderio.app.model.RestrictedTemplate;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;
import com.google.android.material.appbar.AppBarLayout;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class PickTemplateActivity extends ContainerActivity {
    public PickTemplateActivity() {
        new LinkedHashMap<>();
    }

    /**
     * Always reports the current screen as not ready.
     */
    @Override
    public boolean isCurrentScreenReady() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 9200 coming back with result -1, the platform's OK code, closes the picker.
        if (requestCode == 9200 && resultCode == -1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "intent");
        Bundle extras = intent.getExtras();
        // When there are no extras, or the JSON extra is absent, the format is null, and that
        // drives the title and screen choice below.
        Format layoutFormat = (Format) (extras != null ? HelpersKt.getJsonExtraFromBundle(extras, "argLayoutFormat", new LayoutFormatTypeToken()) : null);
        if (layoutFormat == null) {
            setTitle(R.string.select_a_template);
        } else if (!Intrinsics.areEqual(layoutFormat.getType(), "logo") && Intrinsics.areEqual(UsageKt.getCurrentLocale().getLanguage(), Locale.ENGLISH.getLanguage())) {
            setTitle((layoutFormat.getName().length() > 0 ? layoutFormat.getName() : layoutFormat.getSizeText()) + ' ' + ResourceHelper.getString(R.string.templates));
        } else {
            setTitle(layoutFormat.getName().length() > 0 ? layoutFormat.getName() : layoutFormat.getSizeText());
        }
        AppBarLayout appBarLayout = this.appBarLayout;
        if (appBarLayout != null) {
            ResourceHelper.applyHorizontalInsetPaddingDefault(appBarLayout, false);
        }
        // Only a fresh start builds the first screen. With saved state, nothing is replaced here.
        if (bundle == null) {
            boolean booleanExtra = getIntent().getBooleanExtra("argShowSet", false);
            // A format outside the company flow, with id 0 or no campaign, gives GRID_TEMPLATES.
            // No format and no argShowSet gives CREATE. Every other case, including a format in
            // the company flow, gives TEMPLATES.
            ScreenFragment create = (layoutFormat != null && !UsageKt.isCompanyFlow() && (layoutFormat.getId() == 0L || layoutFormat.getCampaign() == null)
                    ? Screen.GRID_TEMPLATES : !booleanExtra && layoutFormat == null ? Screen.CREATE : Screen.TEMPLATES).create();
            // The intent extras are set first, so the format written below is added on top of them
            // in the same arguments bundle.
            create.setArguments(getIntent().getExtras());
            if (layoutFormat != null) {
                HelpersKt.putJsonExtra(FragmentUtils.getArgs(create), "argLayoutFormat", layoutFormat);
            } else if (booleanExtra) {
                Intent intent2 = getIntent();
                Intrinsics.checkNotNullExpressionValue(intent2, "intent");
                Bundle extras2 = intent2.getExtras();
                // For the set view, the format comes from the restricted template's findFormat.
                // Only if that is missing or gives nothing does the project's format get used. If
                // neither is found, no format argument is added.
                Design design = (RestrictedTemplate) (extras2 != null ? HelpersKt.getJsonExtraFromBundle(extras2, "argRestrictedTemplate", new RestrictedTemplateTypeToken()) : null);
                Object findFormat = null;
                Format restrictedFormat;
                if (design != null && (restrictedFormat = design.findFormat()) != null) {
                    findFormat = restrictedFormat;
                } else {
                    Intent intent3 = getIntent();
                    Intrinsics.checkNotNullExpressionValue(intent3, "intent");
                    Bundle extras3 = intent3.getExtras();
                    Project project = (Project) (extras3 != null ? HelpersKt.getJsonExtraFromBundle(extras3, "argProject", new ProjectTypeToken()) : null);
                    if (project != null) {
                        findFormat = project.getFindProjectFormat();
                    }
                }
                if (findFormat != null) {
                    HelpersKt.putJsonExtra(FragmentUtils.getArgs(create), "argLayoutFormat", findFormat);
                }
            } else {
                Intent intent4 = getIntent();
                Intrinsics.checkNotNullExpressionValue(intent4, "intent");
                Bundle extras4 = intent4.getExtras();
                Design design2 = (RestrictedTemplate) (extras4 != null ? HelpersKt.getJsonExtraFromBundle(extras4, "argRestrictedTemplate", new RestrictedTemplateIdToken()) : null);
                String formatToOpen = null;
                String templateFormat;
                // toString on a Long never gives null, so the project fallback is reached only
                // when no restricted template was decoded.
                if (design2 != null && (templateFormat = Long.valueOf(design2.getFormat()).toString()) != null) {
                    formatToOpen = templateFormat;
                } else {
                    Intent intent5 = getIntent();
                    Intrinsics.checkNotNullExpressionValue(intent5, "intent");
                    Bundle extras5 = intent5.getExtras();
                    Project project2 = (Project) (extras5 != null ? HelpersKt.getJsonExtraFromBundle(extras5, "argProject", new ProjectIdToken()) : null);
                    if (project2 != null) {
                        formatToOpen = project2.resolveFormat();
                    }
                }
                // The format id travels as a string under argFormatToOpen. This key is separate
                // from argLayoutFormat.
                if (formatToOpen != null) {
                    FragmentUtils.getArgs(create).putString("argFormatToOpen", formatToOpen);
                }
            }
            replaceScreen(create, getCurrentScreen2() == null ? null : com.dorderio.core.fragment.Transition.OPEN, getCurrentScreen2() != null);
        }
    }

    public final void onEventMainThread(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Only the cmdEditorCloseAndGo command closes the activity. Other events are ignored.
        if (Intrinsics.areEqual(event.getCommand(), "cmdEditorCloseAndGo")) {
            finish();
        }
    }
}
