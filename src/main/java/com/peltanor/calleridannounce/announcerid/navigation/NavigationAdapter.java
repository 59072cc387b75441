/*
 * Turns a list of NavigationItem into drawer rows, each showing the item's icon resource and
 * title. A row view passed back by the ListView is reused, so new rows are inflated only when none
 * is available.
 */
package com.peltanor.calleridannounce.announcerid.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltanor.calleridannounce.announcerid.R;

import java.util.ArrayList;

public class NavigationAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NavigationItem> items;

	public NavigationAdapter(
			Context context, 
			ArrayList<NavigationItem> items
	) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(
			int position,
			View view,
			ViewGroup parent
	) {

		// Inflating with a null parent means the layout parameters on the root of the row XML are
		// not applied against the list.
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.callannouncer_navigation_list_item, null);
		}

		ImageView imgIcon = (ImageView)view.findViewById(R.id.icon);
		TextView name = (TextView)view.findViewById(R.id.item_name);

		// The medium sans-serif font is requested only on Lollipop and later. Any exception while
		// creating it is ignored, and the default font stays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			} catch (Exception ex) {
			}
		}


		imgIcon.setImageResource(items.get(position).getIcon());
		name.setText(items.get(position).getTitle());
		
		return view;
	}
}
