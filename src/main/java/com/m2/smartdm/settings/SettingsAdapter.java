/*
 * Supplies the rows of a settings list, each showing a title picked by position from a fixed
 * five-entry array and an arrow image from the matching element of the caller's list. getView
 * inflates the row layout only when no recycled view is passed in, and caches the two child views
 * in a ViewHolder tag so that reused rows just rebind text and image.
 */
package com.m2.smartdm.settings;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.m2.smartdm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * custom adapter for SettingsAdapter list.
 * 
 */
public class SettingsAdapter extends BaseAdapter {

	/**
	 * data list from the activity will be stored in this list.
	 */
	List<SettingsObjects> mySettingsObject;

	/**
	 * inflater object.
	 */
	LayoutInflater inflator;

	/**
	 * name contains static items.
	 */
	String[] name = { "Server", "FTPS", "E-mail", "Preferences","About" };

	/** constructor */
	public SettingsAdapter(FragmentActivity activity,
			ArrayList<SettingsObjects> mySettingsObject) {
		this.mySettingsObject = mySettingsObject;
		this.inflator = LayoutInflater.from(activity);
	}

	@Override
	public Object getItem(int position) {
		// Indexes the caller's list directly, so the list needs at least as many elements as
		// getCount reports or this throws.
		return mySettingsObject.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater;

			inflater = inflator;
			convertView = inflater.inflate(R.layout.settings_listcomponent,
					null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.arrowImg = (ImageView) convertView
					.findViewById(R.id.arrow_image);
			// The tag lets a recycled row skip findViewById on the branch below.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SettingsObjects rowItem = (SettingsObjects) getItem(position);
		// The title ignores rowItem and uses the name array at the same position, so only the
		// image comes from the data list.
		holder.title.setText(name[position]);
		holder.arrowImg.setImageResource(rowItem.getArrowId());
		return convertView;
	}

	@Override
	public int getCount() {

		// 5 items are added statically
		return 5;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * holder class.
	 */
	static class ViewHolder {

		TextView title;
		ImageView arrowImg;

	}

}
