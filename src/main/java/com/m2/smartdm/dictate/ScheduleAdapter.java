/*
 * Fills list rows for a patient schedule from a cursor. newView inflates a row and stores its
 * three TextViews in a ViewHolder set as the view's tag. bindView reads the tag back and fills the
 * patient's last name, a gender and DOS line, and a status label. updateAdapter swaps in a new
 * cursor and redraws the list.
 */
package com.m2.smartdm.dictate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.SectionCursorAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleAdapter extends SectionCursorAdapter{

	private Activity mContext;
	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	private Cursor mCursor;
	private View mView = null;

	public ScheduleAdapter(Activity context, Cursor c, int mDataSetObserver, int flags) {
		super(context, c, mDataSetObserver, flags);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);


	}
	
	/**
	 * The new cursor replaces the current one, and notifyDataSetChanged makes the list rebind
	 * every visible row.
	 */
	public void updateAdapter(Cursor mCursor){
		this.swapCursor(mCursor);
		notifyDataSetChanged();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Fields are read from the adapter's own cursor, moved to the position of the cursor
		// passed in, so both refer to the same row.
		mCursor = getCursor();
		mCursor.moveToPosition(cursor.getPosition());
		mHolder = (ViewHolder)view.getTag();
		
		// The admit date is stored in yyyy-MM-dd form and shown as MM/dd/yyyy. If parsing fails,
		// the stored text is shown unchanged.
		String String_Date = cursor.getString(cursor.getColumnIndex("admit_date_as_date"));
		String formatted_Date ="";
		Date d;
		try {
			d = new SimpleDateFormat("yyyy-MM-dd").parse(String_Date);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			if(d!=null){
				formatted_Date = sdf.format(d);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			formatted_Date = cursor.getString(cursor.getColumnIndex("admit_date_as_date"));
		}
		
		mHolder.patientName.setText(mCursor.getString(mCursor.getColumnIndex("patient_last_name")));
		mHolder.patientDetails.setText("Gender: "+mCursor.getString(mCursor.getColumnIndex("gender"))+"   DOS: "+formatted_Date);
		
		String s = mCursor.getString(mCursor.getColumnIndex("iphstatus"));
		
		// Statuses 1 to 4 map to labels and any other number, or a null status, clears the label.
		if(s!=null){
		switch (Integer.parseInt(s)){
		case 1:
			mHolder.status.setText(mContext.getResources().getString(R.string.sent_to_server));
			break;
		case 2:
			mHolder.status.setText(mContext.getResources().getString(R.string.sent_to_ftp));
			break;
		case 3:
			mHolder.status.setText(mContext.getResources().getString(R.string.sent_via_Email));
			break;
		case 4:
			mHolder.status.setText("Pending");
			break;
		default:
			mHolder.status.setText("");
			break;
		}
		}else{
			mHolder.status.setText("");
		}
	}

	@Override
	public View newView(final Context context, Cursor cursor, ViewGroup parent) {
		
		// Rows are inflated with no parent, so the list applies its own layout parameters.
		mView = mInflater.inflate(R.layout.physicianschedulelist_items, null);
		
		mHolder = new ViewHolder();

		mHolder.patientName = (TextView)mView.findViewById(R.id.patientName);
		mHolder.patientDetails= (TextView)mView.findViewById(R.id.patientDetails);
		mHolder.status = (TextView)mView.findViewById(R.id.status);
		
		mView.setTag(mHolder);
		
		return mView;
	}
	
	
	/**
	 * Caches a row's TextViews so bindView does not call findViewById again.
	 */
	private class ViewHolder{
		
		TextView patientName,patientDetails,status;
		
	}

}
