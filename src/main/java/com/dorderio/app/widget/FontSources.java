/*
 * Shows an options dialog with two font sources, Google fonts and uploading a font file, and
 * carries out the chosen one. setViewMargin receives an item index and acts on that item. The
 * Google source opens a picker, either as a dialog screen or as GoogleFontsActivity. The upload
 * source passes pro access, login and storage permission checks before pickFontFile runs. The
 * permission answer returns in onRequestPermissionsResult and the picked file in onActivityResult,
 * which hands it to handleTtf. The BrandKitContext read in onCreate goes to the Google picker as
 * its ordinal.
 */
package com.dorderio.app.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.FragmentUtils;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.GoogleFontsActivity;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.fontPicker;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.fragment.OptionItem;
import com.dorderio.core.fragment.OptionsDialogFragment;
import com.dorderio.core.util.PermissionsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

import app.callbacks2.AppConfig;


import com.dorderio.app.utilities.ViewUtils;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;


import com.dorderio.core.util.StringFormatter;

public final class FontSources extends OptionsDialogFragment<FontSources.FontSource>
{
    private final String screenTitle;
    /**
     * Starts as the default context and is replaced in onCreate when the arguments carry
     * argBrandKitContext, which is why it is not final.
     */
    private BrandKitContext brandKitContext;

    public FontSources()
    {
        screenTitle = "Font Sources";
        brandKitContext = BrandKitContext.Companion.getDefaultContext();
    }

    @Override
    public int iconForItem(int index, FontSource item)
    {
        return item == FontSource.GOOGLE ? 0 : R.attr.iconActive;
    }

    @Override
    public String getScreenTitle()
    {
        return screenTitle;
    }

    @Override
    public List<FontSource> getItemsCopy()
    {
        // values() returns a new array on each call, so every call gives a fresh list holding
        // GOOGLE then UPLOAD, in declaration order.
        return ArraysKt.toList(FontSource.values());
    }

    @Override
    public void setViewMargin(View view, int index)
    {
        FontSource option = items.get(index);

        if (option == FontSource.GOOGLE) {
            // With a placeholder setup the picker is shown as a dialog screen in the current
            // ToolbarActivity; otherwise GoogleFontsActivity is started. Both paths pass the brand
            // kit context's ordinal under argBrandKitContext.
            if (brandKitContext.isPlaceholderSetup()) {
                ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(this);
                // If the fragment has no ToolbarActivity nothing is shown, yet the dialog is still
                // dismissed below.
                if (toolbarActivity != null) {
                    DialogScreenFragment fragment = DialogScreen.GOOGLE_FONT_PICKER.create();
                    Pair[] args = {new Pair<>("argBrandKitContext", brandKitContext.ordinal())};
                    FragmentUtils.withArgs(fragment, args);
                    toolbarActivity.showDialog(fragment, true);
                }
            } else {
                Pair[] args = {new Pair<>("argBrandKitContext", brandKitContext.ordinal())};
                FragmentActivity activity = getActivity();
                startActivity(activity != null ? ViewUtils.createIntent(activity, GoogleFontsActivity.class, args) : null);
            }

            dismiss();
        } else if (!brandKitContext.isPlaceholderSetup() && !UsageKt.getHasProAccess()) {
            // Upload needs pro access unless the brand kit is in placeholder setup. For example,
            // no placeholder and no pro access shows this prompt and dismisses, while a
            // placeholder setup skips to the login check.
            UtilsKt.showUpgradePrompt(getActivity(), "Upload font file", false, false);
            dismiss();
        } else if (!UsageKt.isLoggedIn()) {
            // Unlike the upgrade branch, the account prompt leaves this dialog open.
            UtilsKt.showAccountRequiredPrompt(this, null, null);
        } else if (PermissionsKt.requestPermission(this, 5002, "android.permission.READ_EXTERNAL_STORAGE")) {
            // 5002 must match the request code checked in onRequestPermissionsResult, where a
            // grant also leads to pickFontFile.
            UtilsKt.pickFontFile(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9003) {
            // For request code 9003 the target fragment link is cleared on every result, but
            // handleTtf and dismiss run only for RESULT_OK, so a cancelled pick leaves the dialog
            // open.
            FragmentUtils.removeTargetFragment(this);

            if (resultCode == Activity.RESULT_OK) {
                ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(this);
                if (toolbarActivity != null)
                    UtilsKt.handleTtf(toolbarActivity, data, getArguments());
                dismiss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The context travels as an ordinal, so BrandKitContext's constant order must not change,
        // and an ordinal outside values() throws ArrayIndexOutOfBoundsException.
        if (arguments != null && arguments.containsKey("argBrandKitContext"))
            brandKitContext = BrandKitContext.values()[FragmentUtils.requireArgs(this).getInt("argBrandKitContext")];
    }

    @Override
    public int defaultIconColor()
    {
        return R.color.iconActive;
    }

    @Override
    public int firstChoiceStringRes()
    {
        return R.string.font;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 5002) {
            // Any denied entry shows a toast naming the app; the length check keeps an empty
            // result array from starting a pick.
            if (PermissionsKt.anyDenied(grantResults))
                ToasterKt.toastMessage(this, StringFormatter.format(R.string.s_needs_access_to_your_external_storage_for_you_to_upload_a_font, AppConfig.INSTANCE.getAppName()));
            else if (grantResults.length != 0)
                UtilsKt.pickFontFile(this);
        }
    }

    public enum FontSource implements OptionItem
    {
        GOOGLE(fontPicker.button.addGoogleFont.INSTANCE, "google", R.drawable.source_google, R.string.add_google_font),
        UPLOAD(fontPicker.button.uploadFont.INSTANCE, "cc", R.drawable.ic_file_upload_24dp, R.string.upload_true_font_file);

        private Drawable icon;
        private String title;
        private final String flow;
        private final int iconId;
        private final int titleId;
        private final String contentDescription;

        /**
         * The test key's getKey() string is copied into contentDescription when each constant is
         * created.
         */
        FontSource(TestKey testKey, String flow, int iconId, int titleId)
        {
            this.flow = flow;
            this.iconId = iconId;
            this.titleId = titleId;
            contentDescription = testKey.getKey();
        }

        @Override
        public Integer getTitleId()
        {
            return titleId;
        }

        @Override
        public Integer getIconId()
        {
            return iconId;
        }

        @Override
        public String getContentDescription()
        {
            return contentDescription;
        }

        @Override
        public Drawable getIcon()
        {
            return icon;
        }

        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public Integer getAppResId()
        {
            return null;
        }
    }
}
