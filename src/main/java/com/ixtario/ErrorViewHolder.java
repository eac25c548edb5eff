/*
 * Caches one row's views so getView skips findViewById on recycled rows.
 */
package com.ixtario;

import android.widget.ImageView;
import android.widget.TextView;

class ErrorViewHolder {
    ImageView icon;
    TextView title;
}
