/*
 * Array adapter that draws each entry as a single TextView row holding an app's label, with the
 * app's icon on its left, both loaded through the PackageManager. The items are typed Object but
 * each must be a ResolveInfo, and the root of the row layout must be a TextView, or getView throws
 * a ClassCastException.
 */
package com.m2.smartdm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/* **********************************************************************************
 * Class :ChooserIntentListAdapter
 * Description :Lists the e-mail clients (ResolveInfo) with their label and icon
 ********************************************************************************* */
public class ChooserIntentListAdapter extends ArrayAdapter<Object> {

	private int mRowLayout;
	private PackageManager mPackageManager;

	public ChooserIntentListAdapter(Context context, int rowLayout, Object[] resolveInfos) {
		super(context, rowLayout, resolveInfos);
		mRowLayout = rowLayout;
		mPackageManager = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is and only its text and icon are replaced; otherwise a new
		// row is inflated without being attached to the parent.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false));
		ResolveInfo info = (ResolveInfo) getItem(position);
		Drawable icon = info.loadIcon(mPackageManager);
		// The icon is 40 density-independent pixels square: on a screen with density 2.0 that is
		// (int) 80.0 = 80 pixels.
		int size = (int) (40 * getContext().getResources().getDisplayMetrics().density);
		// setCompoundDrawables draws with the drawable's current bounds, so without this line the
		// icon would keep whatever size it was loaded with.
		icon.setBounds(0, 0, size, size);
		row.setText(info.loadLabel(mPackageManager));
		row.setCompoundDrawables(icon, null, null, null);
		return row;
	}
}
