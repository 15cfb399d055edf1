// Replacement for Android-Image-Cropper's entry point (com.theartofdev.edmodo.cropper), not the
// library itself, written from this app's calls: builds the intent for the app's crop activity,
// picks the source image, and reads the crop result back.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;
import java.util.Arrays;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result the crop activity put in its result intent, or null. */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT") : null;
    }

    /** Opens a chooser for an image from any app that offers one; its result comes under 200. */
    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(pick, null), 200);
    }

    /** The image the chooser returned, or Uri.EMPTY when it returned none. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        return uri != null ? uri : Uri.EMPTY;
    }

    /** True when reading the uri needs the storage permission, which is not granted yet. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return false;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** True when the app declares the camera permission and it is not granted yet. */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.CAMERA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Collects the options for the crop activity of one source image. */
    public static final class ActivityBuilder {
        private final Uri source;
        public final CropImageOptions options = new CropImageOptions();

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
            options.minCropResultWidth = minCropResultWidth;
            options.minCropResultHeight = minCropResultHeight;
            return this;
        }

        /** The output image is scaled down to fit this size; with no output image, the size of the original. */
        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight) {
            options.outputRequestWidth = reqWidth;
            options.outputRequestHeight = reqHeight;
            options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
            return this;
        }

        public Intent getIntent(Context context, Class<?> cls) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", source);
            bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", options);
            return new Intent(context, cls).putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
        }
    }

    /** A crop result as the crop activity returns it. */
    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {
        public ActivityResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                              int rotation, Rect wholeImageRect, int sampleSize) {
            super(originalUri, uri, error, cropPoints, cropRect, rotation, wholeImageRect, sampleSize);
        }

        private ActivityResult(Parcel in) {
            this(in.readParcelable(Uri.class.getClassLoader()), in.readParcelable(Uri.class.getClassLoader()),
                    (Exception) in.readSerializable(), in.createFloatArray(), in.readParcelable(Rect.class.getClassLoader()),
                    in.readInt(), in.readParcelable(Rect.class.getClassLoader()), in.readInt());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(getOriginalUri(), flags);
            dest.writeParcelable(getUri(), flags);
            dest.writeSerializable(getError());
            dest.writeFloatArray(getCropPoints());
            dest.writeParcelable(getCropRect(), flags);
            dest.writeInt(getRotation());
            dest.writeParcelable(getWholeImageRect(), flags);
            dest.writeInt(getSampleSize());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
