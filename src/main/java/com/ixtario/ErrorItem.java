package com.ixtario;

import android.graphics.drawable.Drawable;

/**
 * Holds the icon and title that ErrorListAdapter shows for one row.
 */
public class ErrorItem {
    private Drawable icon;
    private String title;

    public ErrorItem(Drawable paramDrawable, String paramTitle, String paramString2) {
        this.icon = paramDrawable;
        this.title = paramTitle;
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
