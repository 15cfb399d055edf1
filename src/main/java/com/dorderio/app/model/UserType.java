/*
 * Lists user types, each holding the string resource of its title, and renders that title as
 * colored HTML.
 */
package com.dorderio.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorderio.invitations.R;

import app.display.ResourceHelper;

public enum UserType {
    PERSONAL(R.string.personal_projects),
    BUSINESS(R.string.my_own_business),
    EMPLOYER(R.string.the_company_i_work_for),
    CLIENTS(R.string.my_clients),
    NONPROFIT(R.string.a_not_for_profit_organization);

    private final int titleId;

    UserType(int titleId) {
        this.titleId = titleId;
    }

    /**
     * The title is HTML-escaped before wrapping, and the font color is the toolbar accent color as
     * a hex string.
     */
    public final String toColoredHtml(Context context) {
        return "<font color='" + ResourceHelper.toHexString(ResourceHelper.getToolbarAccentColor(context)) + "'>" +
                TextUtils.htmlEncode(ResourceHelper.getString(titleId))
                + "</font>";
    }
}
