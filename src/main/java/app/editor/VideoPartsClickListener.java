/*
 * A click listener for a video-part row that selects the part type held by its view holder,
 * passing -1 as the second argument.
 */
package app.editor;

import android.view.View;

import com.dorderio.app.fragments.editor.VideoParts;
import com.dorderio.app.model.VideoPart;

import kotlin.jvm.internal.Intrinsics;

public final class VideoPartsClickListener implements View.OnClickListener {
    public final VideoParts fragment;
    public final VideoParts.TransitionViewHolder partHolder;

    public VideoPartsClickListener(VideoParts videoParts, VideoParts.TransitionViewHolder transitionViewHolder) {
        this.fragment = videoParts;
        this.partHolder = transitionViewHolder;
    }

    @Override
    public final void onClick(View view) {
        VideoParts fragment = this.fragment;
        VideoParts.TransitionViewHolder holder = this.partHolder;
        // Throws if either the fragment or the holder was null when the listener was built.
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(holder, "this$1");
        VideoPart.Type type = holder.type;
        fragment.partSelected(type, -1);
    }
}
