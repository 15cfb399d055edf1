/*
 * A click listener that runs one of three page actions on a PageOrder, chosen by the action code
 * fixed when the listener is built.
 */
package app.editor;

import android.view.View;

import com.dorderio.app.fragments.editor.PageOrder;

import kotlin.jvm.internal.Intrinsics;

public final class PageOrderActionListener implements View.OnClickListener {
    public final int action;
    public final PageOrder pageOrder;

    public PageOrderActionListener(PageOrder pageOrder, int action) {
        this.action = action;
        this.pageOrder = pageOrder;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // Code 0 deletes the page and code 1 moves it. Every other code adds a page, passing
            // -1 to addPageAt.
            case 0:
                {
                    PageOrder pageOrder = this.pageOrder;
                    // Throws if the listener was built with a null PageOrder.
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    pageOrder.onPageDelete();
                    return;
                }
            case 1:
                {
                    PageOrder pageOrder = this.pageOrder;
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    pageOrder.movePage();
                    return;
                }
            default:
                {
                    PageOrder pageOrder = this.pageOrder;
                    Intrinsics.checkNotNullParameter(pageOrder, "this$0");
                    pageOrder.addPageAt(-1);
                    return;
                }
        }
    }
}
