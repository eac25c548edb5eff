/*
 * Binds NamedEntry objects to list rows. Each row shows an icon looked up by the entry's key as a
 * drawable name, along with the entry's title.
 */
package com.ixtario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class IconListAdapter extends ArrayAdapter {
	private final Context context;
	private final List items;
	private final int layoutResource;

	public IconListAdapter(Context ctx, int layoutResourceId, List list) {
		super(ctx, layoutResourceId, list);
		this.context = ctx;
		this.layoutResource = layoutResourceId;
		this.items = list;
	}

	@Override
	public NamedEntry getItem(int position) {
		return (NamedEntry) this.items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as it is; a new one is inflated from layoutResource only when
		// none is given, and it is not attached to the parent.
		if (view == null) {
			view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutResource, null);
		}
		NamedEntry entry = (NamedEntry) this.items.get(position);
		// A null entry leaves whatever a recycled row last showed.
		if (entry != null) {
			// The title view is optional in the row layout, but mp_Icon is used without a check,
			// so the layout needs it.
			TextView titleView = view.findViewById(R.id.mp_File);
			ImageView iconView = view.findViewById(R.id.mp_Icon);
			// Key "abc" gives the lookup name drawable/abc, and getIdentifier returns 0 when no
			// drawable has that name.
			String imgName = "drawable/" + entry.getKey();
			int imgId = this.context.getResources().getIdentifier(imgName, null, this.context.getPackageName());
			iconView.setImageDrawable(this.context.getResources().getDrawable(imgId));
			if (titleView != null) {
				titleView.setText(entry.getTitle());
			}
		}
		return view;
	}
}
