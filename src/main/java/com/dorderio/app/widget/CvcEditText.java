/*
 * Wraps Stripe's CVC field so its background is replaced by roundCutOut's drawable whenever an
 * enclosing TextInputLayout is found, the same way the card number and expiry fields in this
 * package do.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorderio.core.util.HelpersKt;
import com.facebook.R;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

public final class CvcEditText extends com.stripe.android.view.CvcEditText
{
    public CvcEditText(Context context)
    {
        // Uses the editTextStyle attribute from the imported com.facebook.R as the default style
        // for the one- and two-argument constructors.
        this(context, null, R.attr.editTextStyle);
    }

    public CvcEditText(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.editTextStyle);
    }

    public CvcEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackground(Drawable background)
    {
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
