/*
 * Adapter that shows a list of ErrorItem rows, each an icon and a title, reusing recycled row
 * views through an ErrorViewHolder stored in the view's tag.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

@SuppressLint("InflateParams")
public class ErrorListAdapter
        extends BaseAdapter {
    final LayoutInflater inflater;
    /**
     * Raw list; every element must be an ErrorItem, since getView casts without a check.
     */
    final List items;

    public ErrorListAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The position serves as the id, so ids shift whenever the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ErrorViewHolder holder;
        // A row is inflated and its views looked up only the first time; recycled rows reuse the
        // holder from the tag.
        if (convertView == null) {
            holder = new ErrorViewHolder();
            convertView = this.inflater.inflate(R.layout.error_list, null);
            holder.icon = convertView.findViewById(R.id.img_code);
            holder.title = convertView.findViewById(R.id.code_title);
            convertView.setTag(holder);
        } else {
            holder = (ErrorViewHolder) convertView.getTag();
        }
        holder.icon.setImageDrawable(((ErrorItem) items.get(position)).getIcon());
        holder.title.setText(((ErrorItem) items.get(position)).getTitle());
        return convertView;
    }
}
