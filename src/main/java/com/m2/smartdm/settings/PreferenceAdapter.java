/*
 * Feeds the preference ListView four rows, each showing a fixed title from the name array; the
 * PreferenceObjects list is reached only through getItem. Row views are recycled through a
 * ViewHolder kept in the view's tag, so inflation and the title lookup happen only for new rows.
 */
package com.m2.smartdm.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.m2.smartdm.R;

import java.util.ArrayList;
import java.util.List;

public class PreferenceAdapter extends BaseAdapter {

	/**
	 * These are the titles by position, and PreferenceActivity's click handler depends on this
	 * order.
	 */
	String[] name = { "Default Window", "Keep History(days)", "Security Code", "Demography" };
	List<PreferenceObjects> myPreferenceObject;
	LayoutInflater inflator;

	public PreferenceAdapter(PreferenceActivity myPreferenceActivity,
			ArrayList<PreferenceObjects> models) {
		this.myPreferenceObject = models;
		inflator = LayoutInflater.from(myPreferenceActivity);

	}

	@Override
	public Object getItem(int position) {
		// Positions come from getCount, so only indexes 0 to 3 of the list are ever asked for.
		return myPreferenceObject.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		// Fixed at four to match the titles array; a larger count would index past its end.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflator.inflate(R.layout.preference_listcomponent,
					null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PreferenceObjects myModel = (PreferenceObjects) getItem(position);
		holder.title.setText(name[position]);

		return convertView;
	}

	static class ViewHolder {
		TextView title;
	}

}
