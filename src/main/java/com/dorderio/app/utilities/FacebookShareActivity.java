/*
 * Opens the Facebook share dialog for whatever the starting intent carries, with no screen of its
 * own. A photo URI that is not an http address is shared as a photo. Otherwise the photo URI, or
 * the parsed argUrlString, is shared as a link, and with neither the activity simply finishes.
 * callbackManager must receive onActivityResult so the dialog's callback fires, and onDestroy
 * unregisters it. Any throwable while building or showing the content is logged, after which a
 * request error is shown and the activity closes.
 */
package com.dorderio.app.utilities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.invitations.R;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import app.core.AppLogger;
import app.callbacks2.FacebookShareCallback;
import text.search.StringUtils;

public final class FacebookShareActivity extends ToolbarActivity {

    public final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    public int getLayoutId() {
        return R.layout.activity_container_no_toolbar;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookKt.onFbActivityResult(callbackManager, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri photoUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String url = getIntent().getStringExtra("argUrlString");

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookShareCallback(this));

        boolean failed = false;

        try {
            String photoUriString;
            // Only a URI whose text does not start with http counts as local; a null URI is never
            // local and falls through to the link branch.
            boolean local = photoUri != null && (photoUriString = photoUri.toString()) != null
                    && !StringUtils.startsWith(photoUriString, "http", false, 2);

            if (local) {
                SharePhoto photo = new SharePhoto.Builder().setImageUrl(photoUri).build();
                SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                shareDialog.show(content);
            } else if (photoUri != null || url != null) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(photoUri != null ? photoUri : AppLogger.parseUri(url)).build();

                shareDialog.show(content);
            } else {
                finish();
            }
        } catch (Throwable t) {
            failed = true;
            AppLogger.logThrowable(6, t);
        }

        if (failed) {
            UtilsKt.showRequestError(this, 0);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        FacebookKt.unregisterFbCallback(callbackManager);
        super.onDestroy();
    }

}
