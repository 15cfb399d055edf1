/*
 * A Stripe card number field that, when placed inside a Material TextInputLayout, swaps its
 * background for the result of roundCutOut and otherwise keeps the background it is given.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorderio.core.util.HelpersKt;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

public final class CardNumberEditText extends com.stripe.android.view.CardNumberEditText
{
    public CardNumberEditText(Context context)
    {
        // The shorter constructors fill in com.facebook.R.attr.editTextStyle as the default style
        // attribute and delegate to the three-argument one.
        this(context, null, com.facebook.R.attr.editTextStyle);
    }

    public CardNumberEditText(Context context, AttributeSet attrs)
    {
        this(context, attrs, com.facebook.R.attr.editTextStyle);
    }

    public CardNumberEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackground(Drawable background)
    {
        // When no layout is found, or roundCutOut returns null, the original background is passed
        // through unchanged.
        TextInputLayout textInputLayout = HelpersKt.getTextInputLayout(this);
        if (textInputLayout != null) {
            Drawable roundedBackground = CutOutKt.roundCutOut(textInputLayout, background);
            if (roundedBackground != null) {
                background = roundedBackground;
            }
        }
        super.setBackground(background);
    }
}
