/*
 * Maps each named fragment transition either to a stock FragmentTransaction transition or to four
 * slide animations, and applies it to a transaction, returning that transaction for chaining.
 */
package com.dorderio.core.fragment;

import androidx.fragment.app.FragmentTransaction;

import com.dorderio.invitations.R;

import app.display.ResourceHelper;

public enum Transition {
    /**
     * OPEN and FADE carry zero animation ids because apply gives them a stock transition instead.
     */
    OPEN(0, 0, 0, 0),
    FADE(0, 0, 0, 0),
    RIGHT(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right),
    LEFT(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left),
    TOP(R.anim.slide_in_top, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_top),
    BOTTOM(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom);

    private final int enter;

    private final int exit;

    private final int popEnter;

    private final int popExit;

    /**
     * enter and exit play when the fragment is added; popEnter and popExit play when the back
     * stack pops it.
     */
    Transition(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }

    public final FragmentTransaction apply(FragmentTransaction ft) {
        switch (this) {
            case OPEN:
                return ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            case FADE:
                return ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // In a right-to-left layout, RIGHT plays slide_in_left and slide_out_right on enter,
            // and slide_in_right and slide_out_left on pop; TOP and BOTTOM never swap.
            default:
                // Horizontal slides are mirrored in right-to-left layouts
                return (this == Transition.LEFT || this == Transition.RIGHT) && ResourceHelper.isRtl() ?
                        ft.setCustomAnimations(popEnter, popExit, enter, exit) :
                        ft.setCustomAnimations(enter, exit, popEnter, popExit);
        }
    }
}
