/*
 * Base dialog fragment that builds its dialog as a platform dialog, an AppCompat alert or a bottom
 * sheet, and inflates the subclass layout with a fallback when inflation fails. It passes each
 * lifecycle step to the optional Config fragment callbacks. onCreate reads the tablet and
 * forced-portrait flags, onCreateView settles the orientation and inflates, and onCreateDialog
 * picks the dialog by getDialogType. onShow styles the dialog, or, when the fragment can no longer
 * show it, sets skipNextDismiss and dismisses, so the next onDismiss skips its hooks. For bottom
 * sheets on API 23+, onShow (or onResume after a restore) clears the activity's translucent
 * navigation flag and records that in hasClearedWindowFlag; onPause and onDismiss use that record
 * to put the flag back.
 */
package com.dorderio.core.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.core.AppLogger;
import app.core.FragmentUtils;
import app.display.ResourceHelper;

import com.dorderio.invitations.R;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.Config;
import com.dorderio.core.util.HelpersKt;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

/**
 * A dialog screen fragment, shown as a native dialog, an alert dialog or a bottom sheet.
 */
public abstract class DialogScreenFragment extends BaseDialogScreenFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    /**
     * Chooses the branch createDialogForType takes; the value in use comes from getDialogType.
     */
    public enum Type {
        NATIVE,
        ALERT,
        SHEET
    }

    /**
     * Read from the is_tablet bool resource in onCreate; a tablet is never held in portrait.
     */
    public boolean isTablet;

    /**
     * Set in attachContext only when the host activity implements DismissListener, and cleared in
     * onDetach.
     */
    public DismissListener listener;

    /**
     * Emptied by clearViews once the view hierarchy is destroyed.
     */
    public Map<Integer, View> savedViews = new LinkedHashMap<>();

    /**
     * True when the fragment was re-created from saved state; set in onCreate and again in
     * onCreateView. onResume clears the navigation flag only when it is true.
     */
    public boolean restoredFromState;

    /**
     * Starts from a bool resource in onCreate; onCreateView also turns it on when the host
     * ToolbarActivity forces portrait, and never turns it off there.
     */
    public boolean forcePortraitOnPhone;

    /** Current orientation, reported as portrait when it is forced on phones */
    public int orientation;

    /**
     * One-shot flag set by onShow just before it dismisses a dialog the fragment can no longer
     * show. The next onDismiss consumes it and skips beforeDismiss, the flag restore and the
     * listener; onResume also skips the flag clear while it is set.
     */
    public boolean skipNextDismiss;

    public final Type dialogType = Type.ALERT;

    /**
     * Returning false keeps the translucent navigation flag untouched while a bottom sheet shows.
     */
    public boolean getAllowsTransparentBars() {
        return true;
    }

    /**
     * True while this fragment has cleared FLAG_TRANSLUCENT_NAVIGATION on the activity window.
     * onPause and onDismiss reset it when they add the flag back, so each clear is undone once.
     */
    public boolean hasClearedWindowFlag;

    /**
     * Looks up progressMain in the current content view and sets its visibility; nothing happens
     * when there is no view or no such child.
     */
    public final void setProgress(int visibility) {
        View view = getView();
        View v = null;
        if (view != null)
            v = view.findViewById(R.id.progressMain);
        if (v != null)
            HelpersKt.setVisibilityOverridable(v, visibility);
    }

    /**
     * Read anew by createDialogForType, onCreateDialog, onCreateView and inflateLayout, so it has
     * to return the same value in every phase.
     */
    public Type getDialogType() {
        return super.getDialogType();
    }

    /**
     * Takes precedence over getTitleRes in onCreateDialog; null falls through to the resource.
     */
    public CharSequence getTitleText() {
        return null;
    }

    /**
     * 0 means no title resource; a NATIVE dialog with no title at all loses its title bar.
     */
    public @StringRes int getTitleRes() {
        return 0;
    }

    /**
     * Empty by default; a subclass that registers this fragment as a button listener in
     * configureAlert handles the clicks here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Hook to add buttons and other options to the builder, after the content view is set and
     * before create.
     */
    public void configureAlert(AlertDialog.Builder db) {

    }

    /**
     * NATIVE uses the DialogFragment default dialog. ALERT inflates the layout into an AppCompat
     * builder, which also stores it as contentView. SHEET gets a bottom sheet from the shared
     * factory, with this fragment as the wrapped show listener.
     */
    public Dialog createDialogForType(Bundle savedInstanceState) {
        final Dialog d;

        switch (getDialogType()) {
            case NATIVE:
                d = super.onCreateDialog(savedInstanceState);
                break;
            case ALERT: {
                AlertDialog.Builder db = new AlertDialog.Builder(requireActivity());
                final LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
                db.setView(inflateLayout(layoutInflater, null));
                configureAlert(db);

                d = db.create();
                break;
            }
            case SHEET:
                d = sheetDialogFactory.createBottomSheet(requireActivity(), this);
                break;
            default:
                // Reached only if Type gains a constant the cases above do not handle.
                throw new NoWhenBranchMatchedException();
        }

        return d;
    }

    /**
     * Holds the inflated layout for ALERT and SHEET dialogs, whose content is not attached as the
     * fragment's own view; getView returns it ahead of super.
     */
    public View contentView;
    /**
     * Set when the subclass layout failed and the fallback was inflated; onActivityCreated then
     * skips initContent.
     */
    public boolean inflationFailed;

    @Override
    public View getView() {
        return contentView == null ? super.getView() : contentView;
    }

    /**
     * Inflates getLayoutRes without attaching it and applies whitelabel styling to the children.
     * On any failure it logs the resource name and inflates fragment_fallback the same way, and a
     * failure there is not caught.
     */
    public final View inflateLayout(final LayoutInflater inflater, final ViewGroup container) {
        final int contentLayoutId = getLayoutRes();
        try {
            final View v = inflater.inflate(contentLayoutId, container, false);
            if (getDialogType() != Type.NATIVE)
                contentView = v;
            if (v instanceof ViewGroup)
                HelpersKt.applyWhitelabelToChildren((ViewGroup) v, this);
            return v;
        } catch (Throwable e) {
            // A resource name exists only for a nonzero id, so id 0 is reported as "Layout 0".
            AppLogger.logError(new Exception(
                    (contentLayoutId != 0 ? "Error inflating layout " + getResources().getResourceName(contentLayoutId) : "Layout 0")
                            + " for fragment " + FragmentUtils.getDescription(this),
                    e
            ));

            inflationFailed = true;

            final View v = inflater.inflate(R.layout.fragment_fallback, container, false);
            if (getDialogType() != Type.NATIVE)
                contentView = v;
            if (v instanceof ViewGroup)
                HelpersKt.applyWhitelabelToChildren((ViewGroup) v, this);
            return v;
        }
    }

    /**
     * Any error from the framework dismiss is logged at level 6 and not rethrown;
     * dismissAllowingStateLoss below does the same.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable e) {
            AppLogger.log(6, e);
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss();
        } catch (Throwable e) {
            AppLogger.log(6, e);
        }
    }

    /**
     * Receives the activity that hosts the fragment; the pre-attach callback runs before the
     * DismissListener is picked up.
     */
    @CallSuper
    public void attachContext(Context context) {
        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentPreAttached(this, context);

        listener = context instanceof DismissListener ? (DismissListener) context : null;
    }

    /**
     * initContent runs here, after the view exists, and only when the real layout inflated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentActivityCreated(this, savedInstanceState);

        if (!inflationFailed)
            initContent(savedInstanceState);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onAttach(Context context) {
        // The context is resolved to its activity before it reaches attachContext.
        super.onAttach(context);

        attachContext(ResourceHelper.findActivity(context));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // This overload calls attachContext only below API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            attachContext(activity);
    }

    /**
     * A phone with forced portrait always reports portrait; any other device takes the new
     * configuration's value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        orientation = !isTablet && forcePortraitOnPhone ? Configuration.ORIENTATION_PORTRAIT : newConfig.orientation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentCreated(this);

        // These flags feed the orientation calculation in onCreateView and onConfigurationChanged.
        isTablet = ResourceHelper.getBoolResource(R.bool.is_tablet);
        restoredFromState = savedInstanceState != null;
        forcePortraitOnPhone = ResourceHelper.getBoolResource(R.bool.force_portrait_on_phone);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = createDialogForType(savedInstanceState);

        // Title order: getTitleText first, then getTitleRes; when both are empty, only a NATIVE
        // dialog drops its title feature.
        CharSequence titleText = getTitleText();
        if (titleText != null) {
            d.setTitle(titleText);
        } else {
            int titleRes = getTitleRes();
            if (titleRes != 0)
                d.setTitle(titleRes);
            else if (getDialogType() == Type.NATIVE)
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // A sheet's show listener is already the CornerOnShowListener that wraps this fragment;
        // setting it here would replace that wrapper and lose the corner background.
        if (getDialogType() != Type.SHEET)
            d.setOnShowListener(this);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentCreateView(this);

        FragmentActivity activity = getActivity();
        if (activity != null)
            ResourceHelper.initResources(activity);

        restoredFromState = savedInstanceState != null;
        boolean forcePortrait = false;
        // Portrait is forced when either the resource flag or the host ToolbarActivity asks for
        // it. For example, resource false and toolbar true on a phone gives an orientation of
        // ORIENTATION_PORTRAIT.
        if (!forcePortraitOnPhone) {
            ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(this);
            if (toolbarActivity != null && toolbarActivity.getForcePortraitOnPhone())
                forcePortrait = true;
        } else {
            forcePortrait = true;
        }
        forcePortraitOnPhone = forcePortrait;
        orientation = isTablet || !forcePortraitOnPhone
                ? ResourceHelper.getConfiguration(this).orientation
                : Configuration.ORIENTATION_PORTRAIT;

        // The alert's layout was already inflated into the builder in createDialogForType, so it
        // is not inflated again here.
        if (getDialogType() == Type.ALERT)
            return super.onCreateView(inflater, container, savedInstanceState);

        return inflateLayout(inflater, container);
    }

    /**
     * Binds the content; called from onActivityCreated unless inflation fell back.
     */
    public abstract void initContent(Bundle savedInstanceState);

    public void clearViews() {
        savedViews.clear();
    }

    /** Drops a subclass's own cache of views by id; subclasses call it from onDestroyView. */
    public void clearViewCache() {
    }

    /**
     * Runs in onDismiss before the flag restore and the listener, except for a dismiss that onShow
     * started.
     */
    public void beforeDismiss() {

    }

    @Override
    public void onDestroy() {
        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentDestroyed(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentViewDestroyed(this);

        super.onDestroyView();

        // Runs after super.onDestroyView so cached views do not outlive the hierarchy.
        clearViews();
    }

    @Override
    public void onDetach() {
        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentDetached(this);

        listener = null;

        super.onDetach();
    }

    /**
     * The hook and listener work and super.onDismiss sit in separate try blocks, so a failure in
     * the first still lets DialogFragment finish the dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (skipNextDismiss) {
                skipNextDismiss = false;
            } else {
                beforeDismiss();

                // Adds back the translucent navigation flag that onShow or onResume cleared.
                if (hasClearedWindowFlag) {
                    hasClearedWindowFlag = false;
                    Activity activity = getActivity();
                    if (activity != null) {
                        Window window = activity.getWindow();
                        if (window != null)
                            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    }
                }

                DismissListener currentListener = listener;
                if (currentListener != null)
                    currentListener.onDismissed(getScreenName(), dialog);
            }
        } catch (Throwable e) {
            AppLogger.log(6, e);
        }

        try {
            super.onDismiss(dialog);
        } catch (Throwable e) {
            AppLogger.log(5, e);
        }
    }

    @Override
    public void onPause() {
        // Puts the navigation flag back before pausing; onResume may clear it again for a restored
        // sheet.
        if (hasClearedWindowFlag) {
            hasClearedWindowFlag = false;
            Activity activity = getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null)
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentPaused(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentResumed(this);
        Config.ActivityEvents activityCallbacks = Config.INSTANCE.getActivityCallbacks();
        if (activityCallbacks != null)
            activityCallbacks.onScreenEvent(getScreenName() + " Dialog", getActivity());

        // Only a sheet restored from state clears the flag here. It also needs API 23+,
        // transparent bars allowed, a bottom inset, translucent status, and no onShow-started
        // dismissal pending.
        if (!skipNextDismiss && restoredFromState &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getAllowsTransparentBars() && getDialog() instanceof BottomSheetDialog &&
                ResourceHelper.hasBottomInset(this) && ResourceHelper.isTranslucentStatus(this)) {
            // The translucent navigation flag is cleared while the sheet shows, unless the activity is immersive
            boolean immersive = false;
            Activity activity = getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        int systemUiVisibility = decorView.getSystemUiVisibility();
                        if ((systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0
                                || (systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0)
                            immersive = true;
                    }
                }
            }
            if (!immersive) {
                // Recorded before the clear so that onPause or onDismiss restores it.
                hasClearedWindowFlag = true;
                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    Window window = currentActivity.getWindow();
                    if (window != null)
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentSaveInstanceState(this, outState);
    }

    /**
     * Proceeds only while attached, with a running ToolbarActivity or any activity, and a non-null
     * dialog. AppCompat alerts are styled and handed to onShowAlertDialog. Platform alerts are
     * styled and bottom sheets may clear the flag, and then these and any other dialog go to
     * onShowDialog.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        try {
            if (FragmentUtils.isAttached(this)) {
                ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(this);
                if (((toolbarActivity != null && toolbarActivity.isRunning) || getActivity() != null) && dialog != null) {
                    if (dialog instanceof AlertDialog) {
                        AppLogger.instance.styleAppCompatDialog((AlertDialog) dialog);

                        onShowAlertDialog((AlertDialog) dialog);
                        return;
                    }

                    if (dialog instanceof android.app.AlertDialog) {
                        AppLogger.instance.styleDialog((android.app.AlertDialog) dialog);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            dialog instanceof BottomSheetDialog &&
                            getAllowsTransparentBars() &&
                            ResourceHelper.hasBottomInset(this) && ResourceHelper.isTranslucentStatus(this)) {
                        // The translucent navigation flag is cleared while the sheet shows, unless the activity is immersive
                        boolean immersive = false;
                        Activity activity = getActivity();
                        if (activity != null) {
                            Window window = activity.getWindow();
                            if (window != null) {
                                View decorView = window.getDecorView();
                                if (decorView != null) {
                                    int systemUiVisibility = decorView.getSystemUiVisibility();
                                    if ((systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0
                                            || (systemUiVisibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0)
                                        immersive = true;
                                }
                            }
                        }
                        if (!immersive) {
                            hasClearedWindowFlag = true;
                            Activity currentActivity = getActivity();
                            if (currentActivity != null) {
                                Window window = currentActivity.getWindow();
                                if (window != null)
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                            }
                        }
                    }

                    onShowDialog((Dialog) dialog);
                    return;
                }
            }

            // The fragment cannot show the dialog, so the flag set here makes the coming onDismiss
            // skip its hooks.
            skipNextDismiss = true;
            try {
                dismissAllowingStateLoss();
            } catch (Throwable e) {
                AppLogger.log(5, e);
            }
        } catch (Throwable e) {
            AppLogger.log(6, e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentStarted(this);
    }

    @Override
    public void onStop() {
        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentStopped(this);

        super.onStop();
    }

    /**
     * Hook for dialogs other than AppCompat alerts, called after their styling or the navigation
     * flag change.
     */
    public void onShowDialog(Dialog dialog) {
    }

    /**
     * Hook for AppCompat alerts, called after AppLogger styles them.
     */
    public void onShowAlertDialog(AlertDialog d) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentViewCreated(this, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Config.FragmentLifecycleListener callbacks = Config.INSTANCE.getFragmentCallbacks();
        if (callbacks != null)
            callbacks.onFragmentViewStateRestored(this, savedInstanceState);
    }

    /**
     * Each startActivity overload drops the intent when the fragment is not attached instead of
     * passing it to the framework.
     */
    @Override
    public void startActivity(Intent intent) {
        if (FragmentUtils.isAttached(this))
            super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (FragmentUtils.isAttached(this))
            super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (FragmentUtils.isAttached(this))
            super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (FragmentUtils.isAttached(this))
            super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Implemented by the host activity; receives the screen name and dialog of each dismissal that
     * onShow did not start.
     */
    public interface DismissListener {
        void onDismissed(String screenName, DialogInterface dialog);
    }

    /**
     * One shared factory; each call builds a new dialog and a new callback.
     */
    public static final SheetDialogFactory sheetDialogFactory = new SheetDialogFactory();

    public static final class SheetDialogFactory {
        /**
         * Registers the corner callback for state changes, asks for the expanded state, and
         * installs the CornerOnShowListener. The background is then set both on first show and on
         * each later expansion, and the caller's listener runs after the corner work.
         */
        public final BottomSheetDialog createBottomSheet(
                Activity activity,
                DialogInterface.OnShowListener listener
        ) {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
            ShapeCornerCallback callback = new ShapeCornerCallback(bottomSheetDialog);
            bottomSheetDialog.getBehavior().addBottomSheetCallback(callback);
            // updateBackground acts only on STATE_EXPANDED, and this asks the sheet to start in
            // that state.
            bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheetDialog.setDismissWithAnimation(true);
            bottomSheetDialog.setOnShowListener(new CornerOnShowListener(callback, listener));

            return bottomSheetDialog;
        }
    }

    /**
     * Holds the dialog and the built background only weakly, so this callback, which the behavior
     * keeps, does not keep either one alive.
     */
    public static final class ShapeCornerCallback extends BottomSheetBehavior.BottomSheetCallback {
        /**
         * Cache of the built drawable; it is rebuilt when empty or collected.
         */
        public WeakReference<Drawable> backgroundRef;
        public final WeakReference<BottomSheetDialog> dialogRef;

        public ShapeCornerCallback(BottomSheetDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        /** Applies the themed shape background to the sheet once it is expanded. */
        public final void updateBackground(View view, int newState) {
            // Any other state or a null view leaves the background as is. The shape comes from the
            // custom bottom sheet overlay style, and fill, tint, elevation and stroke are copied
            // from an existing MaterialShapeDrawable, so only the corners change.
            if (view != null && newState == BottomSheetBehavior.STATE_EXPANDED) {
                WeakReference<Drawable> ref = backgroundRef;
                Drawable background;
                if (ref == null || (background = ref.get()) == null) {
                    MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(
                            ShapeAppearanceModel.builder(view.getContext(), 0, R.style.ShapeAppearanceOverlay_MaterialComponents_BottomSheet_Custom)
                                    .build()
                    );
                    background = shapeDrawable;
                    shapeDrawable.initializeElevationOverlay(view.getContext());

                    Drawable currentBackground = view.getBackground();
                    if (currentBackground instanceof MaterialShapeDrawable) {
                        MaterialShapeDrawable backgroundDrawable = (MaterialShapeDrawable) currentBackground;
                        shapeDrawable.setFillColor(backgroundDrawable.getFillColor());
                        shapeDrawable.setTintList(backgroundDrawable.getTintList());
                        shapeDrawable.setElevation(backgroundDrawable.getElevation());
                        shapeDrawable.setStrokeWidth(backgroundDrawable.getStrokeWidth());
                        shapeDrawable.setStrokeColor(backgroundDrawable.getStrokeColor());
                    }

                    backgroundRef = new WeakReference<>(background);
                }
                // The cached drawable is set again on each expansion, whether that comes from the
                // show listener or a state change.
                view.setBackground(background);
            }
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Every state change is forwarded; only expansion changes the background.
            updateBackground(bottomSheet, newState);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    }
}
