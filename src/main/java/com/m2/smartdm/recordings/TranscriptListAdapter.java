/*
 * Shows a list of transcript cards, one row per card, with patient name, gender and date of
 * service. Rows come straight from the list given to the constructor, so the count and contents
 * follow that list whenever the view asks again. getView reuses row views, keeping their TextViews
 * in a ViewHolder stored as the view's tag.
 */
package com.m2.smartdm.recordings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.TranscriptsDetailsCard;

import java.util.ArrayList;

/**
 * @file TranscriptListAdapter.java
 * @brief	Transcript details are populated here 
 */
public class TranscriptListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	/**
	 * Each adapter holds the caller's list itself, not a copy.
	 */
	private ArrayList<TranscriptsDetailsCard> transArrayList;
	private View mView;

	/**
	 * 
	 * Constructor Initializing the parameters.
	 */
	public TranscriptListAdapter(Context context, ArrayList<TranscriptsDetailsCard> currentTranList) {
		transArrayList = currentTranList;
		mInflater = LayoutInflater.from(context);
	}
	/**
	 * ViewHolder Class to reuse view and findViewById()
	 * 
	 */
	private class ViewHolder {
		TextView patient_name;
		TextView gender;
		TextView dos;
	}
	
	@Override
	public int getCount() {
		// The row count is read from the shared list on each call, so items the caller adds or
		// removes take effect on the next layout pass.
		return transArrayList.size();
	}

	@Override
	public Object getItem(int position) {

		return transArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id because cards carry no id of their own here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		mView = convertView;
		// The TextViews are looked up only when a row is first inflated; a reused view gets them
		// back from its tag.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.transcripts_list, null);

			mHolder = new ViewHolder();
			mHolder.patient_name = (TextView) mView.findViewById(R.id.patient_name);
			mHolder.gender = (TextView) mView.findViewById(R.id.gendertrans);
			mHolder.dos = (TextView) mView.findViewById(R.id.DOSTrans);
			mView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) mView.getTag();
		}

		mHolder.patient_name.setText(transArrayList.get(position).getPATINETNAME());
		mHolder.gender.setText(transArrayList.get(position).getPATIENTGENDER());
		mHolder.dos.setText(transArrayList.get(position).getDATEOFSERVICE());
		return mView;

	}
}
