package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Item ids are the positions, and items must hold only ErrorItem.
 */
@SuppressLint("InflateParams")
public class ErrorListAdapter
        extends BaseAdapter {
    final LayoutInflater inflater;
    final List items;

    public ErrorListAdapter(Context paramContext, List paramList) {
        this.inflater = LayoutInflater.from(paramContext);
        this.items = paramList;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int paramInt) {
        return items.get(paramInt);
    }

    public long getItemId(int paramInt) {
        return paramInt;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        ErrorViewHolder localViewHolder;
        // A new row is inflated without a parent and stores its holder as the tag. A recycled row
        // reuses that holder, so lookups happen once per row view.
        if (paramView == null) {
            localViewHolder = new ErrorViewHolder();
            paramView = this.inflater.inflate(R.layout.error_list, null);
            localViewHolder.icon = ((ImageView) paramView.findViewById(R.id.img_code));
            localViewHolder.title = ((TextView) paramView.findViewById(R.id.code_title));
            paramView.setTag(localViewHolder);
        } else {
            localViewHolder = (ErrorViewHolder) paramView.getTag();
        }
        // Both fields are set on every call, because a recycled view still shows the previous row.
        localViewHolder.icon.setImageDrawable(((ErrorItem) items.get(paramInt)).getIcon());
        localViewHolder.title.setText(((ErrorItem) items.get(paramInt)).getTitle());
        return paramView;
    }
}
