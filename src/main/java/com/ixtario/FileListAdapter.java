package com.ixtario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one SortableEntry per row, with an icon looked up by the entry's icon name.
 */
public class FileListAdapter extends ArrayAdapter {
	private final Context context;
	private final List items;
	private final int layoutResource;

	public FileListAdapter(Context ctx, int layoutResourceId, List list) {
		super(ctx, layoutResourceId, list);
		this.context = ctx;
		this.layoutResource = layoutResourceId;
		this.items = list;
	}

	@Override
	public SortableEntry getItem(int position) {
		return (SortableEntry) this.items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A layout is inflated only when no recycled view is passed in.
			view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutResource, null);
		}
		SortableEntry entry = (SortableEntry) this.items.get(position);
		if (entry != null) {
			TextView nameView = view.findViewById(R.id.fd_File);
			TextView sizeView = view.findViewById(R.id.fd_Size);
			TextView dateView = view.findViewById(R.id.fd_Date);
			ImageView iconView = view.findViewById(R.id.fd_Icon);
			// The icon is the drawable named by getIconName(); for example, icon name "abc" loads
			// drawable/abc. getIdentifier returns 0 when no drawable has that name.
			String imgName = "drawable/" + entry.getIconName();
			int imgId = this.context.getResources().getIdentifier(imgName, null, this.context.getPackageName());
			iconView.setImageDrawable(this.context.getResources().getDrawable(imgId));
			// The views with ids fd_Size and fd_Date hold the size and the date.
			// Each text view is optional in the row layout.
			if (nameView != null) {
				nameView.setText(entry.getName());
			}
			if (sizeView != null) {
				sizeView.setText(entry.getSize());
			}
			if (dateView != null) {
				dateView.setText(entry.getDate());
			}
		}
		return view;
	}
}
