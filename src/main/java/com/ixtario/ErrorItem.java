/*
 * Holds the icon and title, with getters only, that ErrorListAdapter draws for one error row.
 */
package com.ixtario;

import android.graphics.drawable.Drawable;

public class ErrorItem {
    private Drawable icon;
    private String title;

    public ErrorItem(Drawable icon, String title, String help) {
        this.icon = icon;
        this.title = title;
    }

    public String getTitle()
    {
        return this.title;
    }

    public Drawable getIcon()
    {
        return this.icon;
    }
}
