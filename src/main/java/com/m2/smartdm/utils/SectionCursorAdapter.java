/*
 * Cursor adapter that turns a cursor, ordered by a grouping column, into a list that has a header
 * row before each run of equal values. buildSections walks the cursor once and records, for each
 * list position, either the header text or the cursor position of a data row; every list method
 * then translates through that mapping. Data rows go to the CursorAdapter's own newView and
 * bindView, which subclasses supply, and header rows are inflated here. The mapping is rebuilt
 * whenever the cursor is swapped, so it always matches the current cursor.
 */
package com.m2.smartdm.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/* **********************************************************************************
 * Class :SectionCursorAdapter
 * Description :Cursor adapter that groups its rows by the value of one column; each group is
 * shown under a header row inflated from headerLayout. Subclasses give newView/bindView for the
 * data rows.
 ********************************************************************************* */
public abstract class SectionCursorAdapter extends CursorAdapter {

	/**
	 * The two view types tell the ListView not to hand a data row's recycled view to a header, or
	 * the reverse.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private LayoutInflater mInflater;
	private int mHeaderLayout;
	private int mGroupColumn;
	/**
	 * One entry per list row: the header text (String) or the cursor position (Integer).
	 */
	private List<Object> mRows = new ArrayList<Object>();

	public SectionCursorAdapter(Context context, Cursor c, int headerLayout, int groupColumn) {
		// Flags 0 means the adapter does not requery on its own, so new data has to come in
		// through swapCursor, which rebuilds the sections.
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
		mHeaderLayout = headerLayout;
		mGroupColumn = groupColumn;
		buildSections(c);
	}

	private void buildSections(Cursor c) {
		mRows = new ArrayList<Object>();
		// A null, closed or empty cursor leaves no rows, so getCount is 0.
		if (c == null || c.isClosed() || !c.moveToFirst())
			return;
		String group = null;
		do {
			String value = c.getString(mGroupColumn);
			// A null group value is treated as "", so every null row falls under one empty header.
			if (value == null)
				value = "";
			// A header is added only when the value differs from the previous row's, so the cursor
			// must be sorted by the group column; otherwise the same header would appear more than
			// once. Example: values A, A, B give mRows = ["A", 0, 1, "B", 2] and a count of 5.
			if (group == null || !group.equals(value)) {
				group = value;
				mRows.add(value);
			}
			mRows.add(c.getPosition());
		}
		while (c.moveToNext());
	}

	/**
	 * CursorAdapter.changeCursor also goes through swapCursor, so both paths rebuild the mapping;
	 * it is rebuilt before super notifies the list, so the list sees counts that already match the
	 * new cursor.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		buildSections(newCursor);
		return super.swapCursor(newCursor);
	}

	@Override
	public int getCount() {
		// Returns 0 without a cursor, even though mRows may still hold rows from an earlier
		// cursor.
		return getCursor() == null ? 0 : mRows.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mRows.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are not enabled, so they cannot be clicked or selected; only data rows
		// react.
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getItem(int position) {
		Object row = mRows.get(position);
		// For a data row the list position is translated to its cursor position before
		// CursorAdapter reads the cursor.
		return row instanceof String ? row : super.getItem((Integer) row);
	}

	@Override
	public long getItemId(int position) {
		Object row = mRows.get(position);
		// Header ids are negative (position 0 gives -1, position 3 gives -4), so no two headers
		// share an id.
		return row instanceof String ? -1 - position : super.getItemId((Integer) row);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = mRows.get(position);
		// CursorAdapter.getView moves the cursor to that position and calls newView or bindView,
		// so the subclass sees the right row.
		if (row instanceof Integer)
			return super.getView((Integer) row, convertView, parent);
		// Because the view types keep them apart, a recycled view at a header position is always a
		// header, so only its text is replaced.
		TextView header = (TextView) (convertView != null ? convertView : mInflater.inflate(mHeaderLayout, parent, false));
		header.setText((String) row);
		return header;
	}
}
