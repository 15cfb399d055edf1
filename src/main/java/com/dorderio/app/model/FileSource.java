/*
 * Lists the file sources offered as option items. Each one is backed by an App, which supplies the
 * title and the icon resource, and by a test key whose string becomes the option's content
 * description.
 */
package com.dorderio.app.model;

import android.graphics.drawable.Drawable;

import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.fileSourcePicker;
import com.dorderio.core.fragment.OptionItem;

public enum FileSource implements OptionItem {
    DOCUMENTS(fileSourcePicker.button.documents.INSTANCE, App.DOCUMENTS),
    GOOGLE_DRIVE(fileSourcePicker.button.googleDrive.INSTANCE, App.GOOGLE_DRIVE),
    ONEDRIVE(fileSourcePicker.button.oneDrive.INSTANCE, App.ONEDRIVE),
    DROPBOX(fileSourcePicker.button.dropBox.INSTANCE, App.DROPBOX);

    FileSource(TestKey testKey, App app) {
        this.app = app;

        // The option's content description is the test key's string.
        this.contentDescription = testKey.getKey();
    }


    @Override // com.dorderio.core.fragment.OptionItem
    public Drawable getIcon() {
        return this.icon;
    }

    private final App app;
    private Drawable icon;

    @Override // com.dorderio.core.fragment.OptionItem
    public String getTitle() {
        // The title comes from the backing App, not from a string resource.
        return this.app.getTitle();
    }

    @Override // com.dorderio.core.fragment.OptionItem
    public Integer getTitleId() {
        return this.titleId;
    }

    @Override // com.dorderio.core.fragment.OptionItem
    public Integer getAppResId() {
        // The icon resource id also comes from the backing App.
        return this.app.getIcon();
    }

    private final String contentDescription;
    private Integer titleId;

    @Override // com.dorderio.core.fragment.OptionItem
    public String getContentDescription() {
        return this.contentDescription;
    }

    public final App getApp() {
        return this.app;
    }
}
