/*
 * A checkbox listener whose meaning depends on the animations screen's state. When the list is
 * hidden, it toggles the project's apply-duration-to-all-pages option. When the list is visible
 * and there are applicable elements, it toggles animating the current page's elements together.
 * Otherwise it toggles the project's apply-animation-to-all-pages option. Each project change
 * updates the project caches and sends the new value to the editor as a JavaScript call.
 */
package app.editor;

import android.widget.CompoundButton;

import com.dorderio.app.fragments.editor.PullOutAnimations;
import com.dorderio.app.model.CacheKt;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;

import java.util.Collection;

import app.core.FragmentUtils;
import app.model.Page;
import kotlin.jvm.internal.Intrinsics;

/**
 * Applies the "all pages" and "together" animation options when their checkbox changes.
 */
public final class PullOutAnimationsCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final PullOutAnimations animations;

    public PullOutAnimationsCheckListener(PullOutAnimations animations) {
        this.animations = animations;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PullOutAnimations animations = this.animations;
        Intrinsics.checkNotNullParameter(animations, "this$0");
        // Nothing happens when FragmentUtils.isAlive reports false for the screen.
        if (FragmentUtils.isAlive(animations)) {
            // Visibility 0 is View.VISIBLE, so any other visibility counts as hidden.
            boolean listHidden = !(animations.getRecyclerView().getVisibility() == 0);

            if (listHidden) {
                Project project = animations.project;
                if (project == null) {
                    // Throws if the project was never assigned.
                    Intrinsics.throwUninitializedPropertyAccessException("project");
                    throw null;
                }
                // Acts only on a real change, so setting the same value again triggers no cache
                // update and no script.
                if (isChecked != project.isApplyDurationAllPages()) {
                    project.setApplyDurationAllPages(isChecked);
                    CacheKt.updateProjectCaches(animations.getActivity(), project, true, false);
                    // The boolean is concatenated into the JSON literal. For example, checking the
                    // box sends {"applyDurationAllPages":true}.
                    new Event("cmdEditorRunJs", "AppBridge.animation.call('applyDurationAllPages', '', {\"applyDurationAllPages\":" + isChecked + "})").post(0L);
                }
            } else {
                Collection<?> applicableElements = animations.getApplicableElements();
                if (applicableElements != null && !applicableElements.isEmpty()) {
                    Page page = animations.getCurrentPage();
                    // A missing current page does not stop the update: the flag is skipped, but
                    // the animation update is still sent.
                    if (!(page != null && isChecked == page.getAnimateElementsTogether())) {
                        Page currentPage = animations.getCurrentPage();
                        if (currentPage != null) {
                            currentPage.setAnimateElementsTogether(isChecked);
                        }
                        PullOutAnimations.Companion.sendAnimationUpdate(animations, false, true, false);
                    }
                } else {
                    // With no applicable elements, the same checkbox controls the project-wide
                    // animation option instead.
                    Project project = animations.project;
                    if (project == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("project");
                        throw null;
                    }
                    if (isChecked != project.isApplyAnimationAllPages()) {
                        project.setApplyAnimationAllPages(isChecked);
                        CacheKt.updateProjectCaches(animations.getActivity(), project,
                                true, false);
                        new Event("cmdEditorRunJs", "AppBridge.animation.call('applyAnimationAllPages', '', {\"applyAnimationAllPages\":" + isChecked + "})").post(0L);
                    }
                }
            }
        }
    }
}
