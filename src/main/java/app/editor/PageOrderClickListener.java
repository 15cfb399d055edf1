/*
 * A click listener that runs one of three PageOrder actions chosen by its fixed action code: open
 * the selected page, duplicate it, or open its animation.
 */
package app.editor;

import android.view.View;

import com.dorderio.app.fragments.editor.PageOrder;

import kotlin.jvm.internal.Intrinsics;

public final class PageOrderClickListener implements View.OnClickListener {
    public final int action;
    public final PageOrder pageOrder;

    public PageOrderClickListener(PageOrder pageOrder, int action) {
        this.action = action;
        this.pageOrder = pageOrder;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                {
                    PageOrder pageOrder = this.pageOrder;
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    // Opens whatever page PageOrder currently holds as selectedPage when the click
                    // happens, not when the listener was built.
                    pageOrder.openPage(pageOrder.selectedPage);
                    return;
                }
            case 1:
                {
                    PageOrder pageOrder = this.pageOrder;
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    pageOrder.onPageDuplicate();
                    return;
                }
            // Every code other than 0 or 1 opens the page animation.
            default:
                {
                    PageOrder pageOrder = this.pageOrder;
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    pageOrder.onPageAnimation();
                    return;
                }
        }
    }
}
