/*
 * Backs a list of string menu entries by inflating a row for each position. Each row shows the
 * entry's text and a check mark, and the check is hidden unless the entry equals the item given at
 * construction. getItem and getItemId both return the position itself, not the string.
 */
package com.garretra.videotimestamp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretra.videotimestamp.resources.R;

import java.util.List;

public class MenuItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> items;
	private String selectedItem;
	
	public MenuItemAdapter(Context context, List<String> items,String currentItem){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items=items;
		selectedItem=currentItem;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
    public long getItemId(int position) {
		return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// A new row is inflated on every call and convertView is never reused, so a check hidden
		// for one entry never carries over to another row.
		v=inflater.inflate(R.layout.menu_item, null);
		ImageView imageCheck=(ImageView)v.findViewById(R.id.imageViewCheck);
		// The test uses equals on the entry, so a null currentItem hides every check mark.
		if(!items.get(position).equals(selectedItem))
			imageCheck.setVisibility(View.INVISIBLE);
		TextView text = (TextView)v.findViewById(R.id.textViewTitle);
		text.setText(items.get(position));
		return v;
	}
}
