/*
 * Builds one row per section label and picks the row's left icon from the action key at the same
 * position.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter used for building the section list.
 *
 */
class ItemListAdapter extends ArrayAdapter {
	private final Context context;
	private final String[] labels;
	private final String[] actionKeys;
	
	/**
	 * Keys and labels pair by index, and actionKeys must be at least as long as values, because
	 * getView indexes both with the same position.
	 */
	public ItemListAdapter(Context context, String[] actionKeys, String[] values) {
		super(context, R.layout.item_list_row_layout, values);
		this.context = context;
		this.actionKeys = actionKeys;
		this.labels = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false so the list attaches the row itself. A fresh row is inflated on
		// every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.item_list_row_layout,
			parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.textView1);
		textView.setText(labels[position]);
		// Pick the icon for the section
		String key = actionKeys[position];
		// A null key or any key other than these five leaves the row without a left icon, but the
		// padding below is still applied.
		if("Status".equals(key))
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_status, 0, 0, 0);
		else if("Language".equals(key))
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_language, 0, 0, 0);
		else if("Settings".equals(key))
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_settings, 0, 0, 0);
		else if("Update".equals(key))
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_update, 0, 0, 0);
		else if("Help".equals(key))
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_help, 0, 0, 0);
		// The padding is in pixels, between the icon and the label text.
		textView.setCompoundDrawablePadding(10);
		return rowView;
	}
}
