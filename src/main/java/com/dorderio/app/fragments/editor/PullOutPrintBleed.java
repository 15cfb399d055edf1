/*
 * Print-flow step fragment that shows the step counter, restores the mirror-edges checkbox and
 * asks for a bleed check on the order's first page. onCreate reads the PrintOrder from the
 * arguments before onCreateView runs, and postCheckBleed depends on that. Views are looked up
 * through findView, which caches hits in viewCache until onDestroyView clears it. Hiding the
 * pull-out picker posts its own event and then repeats the bleed check after a short delay.
 */
package com.dorderio.app.fragments.editor;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Event;
import com.dorderio.core.base.UiKt;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.LayoutChangesKt;
import com.dorderio.core.view.Button;
import com.dorderio.invitations.R;

import app.display.ResourceHelper;
import app.display.ScreenProvider;


import app.editor.SwitchChangeListener;

import app.listeners.ClickListener;

import app.model.PrintOrder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PullOutPrintBleed extends ScreenFragment {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Id-to-view cache filled by findView and emptied when the view hierarchy is destroyed.
     */
    public Map<Integer, View> viewCache;
    public final Screen screen;
    public int printStep;
    public PrintOrder order;

    public PullOutPrintBleed() {
        super();
        this.screen = Screen.PULL_OUT_PRINT_BLEED;
        this.viewCache = new LinkedHashMap<>();
    }

    /**
     * The bleed check runs 100 ms after the hide event is posted, not in the same pass.
     */
    public static void onHidePickerClick(PullOutPrintBleed this$0, View it) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        new Event("cmdHidePullOutPicker").post(0L);
        UiKt.runAfterDelay(100L, new PullOutPrintBleedCheckBleedLambda(this$0));
    }

    /**
     * Throws if order is unset, so this must follow onCreate. The project and its page list must
     * be non-null and the list non-empty, since first() throws on an empty list. Only the first
     * page id is sent with cmdCheckBleed.
     */
    public final void postCheckBleed() {
        final PrintOrder _order = this.order;
        if (_order == null) {
            Intrinsics.throwUninitializedPropertyAccessException("order");
            throw null;
        }
        PrintOrder.Project project = _order.getProject();
        Intrinsics.checkNotNull(project);
        List<Long> pages = project.getPages();
        Intrinsics.checkNotNull(pages);
        final Long pageId = kotlin.collections.CollectionsKt.first(pages);
        new Event("cmdCheckBleed", "", 0, null, pageId, null, null, null, null, null, null).post(0L);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        final Bundle _savedInstanceState = savedInstanceState;
        Bundle stepArgs = getArguments();
        // Without arguments the counter reads step 2 of 3; each value also falls back when its own
        // key is absent.
        int currentStep = stepArgs != null ? stepArgs.getInt("argPrintStepCurrent", 2) : 2;
        Bundle totalArgs = getArguments();
        int totalSteps = totalArgs != null ? totalArgs.getInt("argPrintStepTotal", 3) : 3;
        ((com.dorderio.core.view.TextView) findView(R.id.tvStep)).setText(ResourceHelper.getStringWithArgs(R.string.step_d1_of_d2, Integer.valueOf(currentStep), Integer.valueOf(totalSteps)));
        final RelativeLayout rlContent = (RelativeLayout) findView(R.id.rlContent);
        if (rlContent != null) {
            LayoutChangesKt.onLayoutChange(rlContent, this, new PullOutPrintBleedUpdateUiLambda(this));
        }
        // The saved-state check keeps a restored checkbox value instead of resetting it from the
        // arguments, and a missing flag reads as unchecked. The change listener is attached only
        // after this step, so the initial setChecked does not trigger it.
        if (_savedInstanceState == null) {
            final CheckBox cbMirrorEdges = (com.dorderio.core.view.CheckBox) findView(R.id.cbMirrorEdges);
            Bundle arguments = getArguments();
            boolean checked = arguments != null && arguments.getBoolean("argPrintMirrorEdges");
            cbMirrorEdges.setChecked(checked);
        }
        ((com.dorderio.core.view.CheckBox) findView(R.id.cbMirrorEdges)).setOnCheckedChangeListener(SwitchChangeListener.mirrorEdges);
        postCheckBleed();
        ((Button) findView(R.id.bContinue)).setOnClickListener(new ClickListener(this, 14));
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments1 = this.getArguments();
        PrintOrder printOrder = arguments1 != null ? HelpersKt.getJsonExtraFromBundle(arguments1, "argPrintOrder", new OrderTypeToken()) : null;
        // A null result falls back to a PrintOrder built from nulls, so order is always set once
        // onCreate finishes.
        if (printOrder == null) {
            printOrder = new PrintOrder(null, null, null, null, null, null, null, null, null, null, null, null, null, 8191);
        }
        this.order = printOrder;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy. They are dropped here and looked up
        // again on the next findView.
        this.viewCache.clear();
    }

    /**
     * Returns the cached view or looks it up in the fragment's root view. A miss, or a call before
     * the view exists, returns null and is not cached, so a later call can still find the view.
     */
    public View findView(int id) {
        View viewWhere = this.viewCache.get(Integer.valueOf(id));
        if (viewWhere == null) {
            View view = this.getView();
            if (view != null) {
                View requireViewById = view.findViewById(id);
                if (requireViewById != null) {
                    this.viewCache.put(Integer.valueOf(id), requireViewById);
                    viewWhere = requireViewById;
                } else {
                    viewWhere = null;
                }
            } else {
                viewWhere = null;
            }
        }
        return viewWhere;
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_pull_out_print_bleed;
    }
}
