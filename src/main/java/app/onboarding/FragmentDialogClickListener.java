/*
 * Routes one dialog button click to one of several fragments, picking the behaviour from the kind
 * code given at construction. The target is stored untyped and cast inside onClick, so the kind
 * must match the fragment's real class: 0 a RateAppDialog, 1 a SetupAppThemeDialog, 2 a
 * ProjectPagesPicker, and any other value a DeviceAuthDialog. Kind 2 turns the picker's per-page
 * selection flags into a posted event that carries the chosen page indices.
 */
package app.onboarding;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import app.callbacks2.AppConfig;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.fragments.tour.RateAppDialog;
import com.dorderio.app.fragments.tour.SetupAppThemeDialog;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.widget.ProjectPagesPicker;
import com.facebook.login.DeviceAuthDialog;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class FragmentDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Held as Object because the concrete type depends on kind; a mismatched pair fails with
     * ClassCastException on click.
     */
    public final Object target;

    public FragmentDialogClickListener(DialogFragment dialogFragment, int kind) {
        this.kind = kind;
        this.target = dialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                RateAppDialog rateAppDialog = (RateAppDialog) target;
                Intrinsics.checkNotNullParameter(rateAppDialog, "this$0");
                RateAppDialog.submit(rateAppDialog, 0, false, 1);
                return;
            case 1:
                SetupAppThemeDialog setupAppThemeDialog = (SetupAppThemeDialog) target;
                Intrinsics.checkNotNullParameter(setupAppThemeDialog, "this$0");
                // When the logo-editor check is true, the dialog jumps to the last screen of the
                // configured flow, which throws on an empty flow; otherwise it goes to the formats
                // screen.
                AccountSetupBase.DefaultImpls.showDialog(setupAppThemeDialog, UsageKt.isLogoEditorWithoutFlag() ? CollectionsKt.last(AppConfig.INSTANCE.getFlow()) : DialogScreen.SETUP_FORMATS, false);
                return;
            case 2:
                ProjectPagesPicker projectPagesPicker = (ProjectPagesPicker) target;
                Intrinsics.checkNotNullParameter(projectPagesPicker, "this$0");
                // The flag is set before the lateinit checks below, so it stays true even if one
                // of them throws.
                projectPagesPicker.selectionConfirmed = true;
                String callerId = projectPagesPicker.callerId;
                if (callerId == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callerId");
                    throw null;
                }
                Project project = projectPagesPicker.project;
                if (project == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("project");
                    throw null;
                }
                // Keeps each page index whose selected flag is true, in ascending order; e.g. 4
                // pages with flags true, false, true, false give [0, 2]. The selected array needs
                // at least one entry per page.
                IntRange until = RangesKt.until(0, project.getPages().size());
                ArrayList<Integer> arrayList = new ArrayList<>();
                Iterator<Integer> iterator = until.iterator();
                while (iterator.hasNext()) {
                    Integer num = iterator.next();
                    int intValue = num.intValue();
                    boolean[] zArr = projectPagesPicker.selected;
                    if (zArr == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("selected");
                        throw null;
                    } else if (zArr[intValue]) {
                        arrayList.add(num);
                    }
                }
                int[] selectedPages = CollectionsKt.toIntArray(arrayList);
                // The event carries the caller id and the selected indices; with no flag set the
                // array is empty but the event is still posted.
                new Event("cmdPagesSelected", callerId, 0, null, selectedPages, null, null, null, null, null, null).post(0L);
                return;
            default:
                // Any kind other than 0 to 2 forwards the dialog and the button index unchanged.
                DeviceAuthDialog.a2((DeviceAuthDialog) target, dialogInterface, i);
                return;
        }
    }
}
