/*
 * Applies a type filter chosen on the ConvertFiles screen and restyles the filter bar to match.
 * The fragment's filter is set first. Then five frame tabs are highlighted or cleared by comparing
 * their ids with the filter. Icons and labels are recolored only in light mode, and each of twelve
 * conversion cards is shown or hidden according to whether its id is in the filter's relevant-view
 * list. Views are fetched through the fragment's cache on each click, and null frames, icons and
 * cards are skipped.
 */
package com.dorderio.app.fragments;

import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import app.core.AppLogger;
import app.display.ResourceHelper;
import app.util.BillingUtils;

import com.dorderio.core.view.ImageView;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class TypeFilterClickListener implements View.OnClickListener {
    /**
     * Host fragment whose views are restyled, and the filter this tab stands for.
     */
    public final ConvertFiles fragment;
    public final ConvertFiles.TypeFilter filter;

    public TypeFilterClickListener(ConvertFiles convertFiles, ConvertFiles.TypeFilter typeFilter) {
        this.fragment = convertFiles;
        this.filter = typeFilter;
    }

    @Override
    public final void onClick(View view) {
        ConvertFiles this$0 = this.fragment;
        ConvertFiles.TypeFilter $filter = this.filter;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($filter, "$filter");
        this$0.setTypeFilter($filter);
        // Read once here and used only by the card loop at the end.
        int[] relevantViews = $filter.getRelevantViewIds();
        FrameLayout[] frameLayoutArr = {(FrameLayout) this$0.findViewByIdCached(R.id.flImage), (FrameLayout) this$0.findViewByIdCached(R.id.flPdf), (FrameLayout) this$0.findViewByIdCached(R.id.flDoc), (FrameLayout) this$0.findViewByIdCached(R.id.flPpt), (FrameLayout) this$0.findViewByIdCached(R.id.flAi)};
        for (int i = 0; i < 5; i++) {
            FrameLayout it = frameLayoutArr[i];
            // The expression is 1 only for a non-null frame whose id equals the filter's frame id.
            // For example, if getFlId() returns flPdf's id, flPdf gets the gray2 background and
            // the other four frames have their background cleared.
            if (((it == null || it.getId() != $filter.getFlId()) ? 0 : 1) != 0) {
                Intrinsics.checkNotNullExpressionValue(it, "it");
                BillingUtils.setBackgroundColorRes(it, R.color.gray2);
            } else if (it != null) {
                it.setBackground(null);
            }
        }
        // In a dark fragment, icon and label colors are left as they are and only the frame
        // highlight above changes.
        if (!ResourceHelper.isDarkFragment(this$0)) {
            ImageView[] imageViewArr = {(ImageView) this$0.findViewByIdCached(R.id.bImage), (ImageView) this$0.findViewByIdCached(R.id.bPdf), (ImageView) this$0.findViewByIdCached(R.id.bDoc), (ImageView) this$0.findViewByIdCached(R.id.bPpt), (ImageView) this$0.findViewByIdCached(R.id.bAi)};
            for (int i = 0; i < 5; i++) {
                ImageView it2 = imageViewArr[i];
                if (it2 != null) {
                    // The icon matching the filter's icon id gets gray7, and every other icon gets
                    // the on-primary color.
                    AppLogger.setImageTint(it2, it2.getId() == $filter.getBId() ? ResourceHelper.getViewColor(it2, R.color.gray7) : ResourceHelper.getOnPrimaryColor(it2.getContext()));
                }
            }
            TextView[] textViewArr = {(TextView) this$0.findViewByIdCached(R.id.tvDoc), (TextView) this$0.findViewByIdCached(R.id.tvPpt), (TextView) this$0.findViewByIdCached(R.id.tvAi)};
            for (int i = 0; i < 3; i++) {
                TextView it3 = textViewArr[i];
                int id = it3.getId();
                // A null label id matches none of the three labels, so all of them take the
                // on-primary color.
                Integer textViewId = $filter.getTvId();
                if (textViewId == null || id != textViewId.intValue()) {
                    it3.setTextColor(ResourceHelper.getOnPrimaryColor(it3.getContext()));
                } else {
                    BillingUtils.setTextColorRes(it3, R.color.gray7);
                }
            }
        }
        CardView[] cardViews = {(CardView) this$0.findViewByIdCached(R.id.bImageToPdf), (CardView) this$0.findViewByIdCached(R.id.bSplitPdf), (CardView) this$0.findViewByIdCached(R.id.bMergePdf), (CardView) this$0.findViewByIdCached(R.id.bShrinkPdf), (CardView) this$0.findViewByIdCached(R.id.bPdfToJpg), (CardView) this$0.findViewByIdCached(R.id.bPdfToPng), (CardView) this$0.findViewByIdCached(R.id.bPdfToDoc), (CardView) this$0.findViewByIdCached(R.id.bDocToPdf), (CardView) this$0.findViewByIdCached(R.id.bDocxToPdf), (CardView) this$0.findViewByIdCached(R.id.bPptToPdf), (CardView) this$0.findViewByIdCached(R.id.bPptxToPdf), (CardView) this$0.findViewByIdCached(R.id.bAiToPdf)};
        // A value of 0 is View.VISIBLE and 8 is View.GONE, so hidden cards take no space. For
        // example, a filter listing only bSplitPdf and bMergePdf leaves just those two of the
        // twelve cards on screen.
        for (int i = 0; i < 12; i++) {
            CardView cardView = cardViews[i];
            if (cardView != null) {
                // An empty id list means the filter shows every conversion
                cardView.setVisibility(((relevantViews.length == 0) || ArraysKt.contains(relevantViews, cardView.getId())) ? 0 : 8);
            }
        }
    }
}
