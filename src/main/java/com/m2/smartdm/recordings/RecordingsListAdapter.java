/*
 * Shows the recordings list from a dictation cursor and keeps at most one row selected, keyed by
 * dictation date. getView moves the shared cursor to the row's position, inflates or reuses a row
 * view, and fills it in. It then calls setStatusString, which writes into the same mHolder field,
 * so that method only targets the row whose getView set mHolder last. The selection lives in
 * mCheckedDictDate rather than in the views. The checkbox handler updates it, and each getView
 * sets the checked state from it, so reused rows never keep a stale tick. The fragment reads it
 * with getCheckedDictationDate and clears it with resetSelectedPosition.
 */
package com.m2.smartdm.recordings;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.SmartDMApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @file RecordingsListAdapter.java
 * @brief List of dictation details in recordings fragment is populated here.
 * 
 * 
 */
public class RecordingsListAdapter extends CursorAdapter {

    private Activity mContext;

    private SmartDMApplication mSmartDMApplication;
    private DatabaseHandler mDBHAndler;

    private DictationCard mDictationCard;
    private String mDictationDate;

    // A null valued mCheckedDictDate indicates no selection made/valid
    private String mCheckedDictDate = null;
    /**
     * Set to -1 here and not changed by any method of this class; the selection is tracked by date
     * in mCheckedDictDate instead.
     */
    private int mSelectedPosition = -1;

    private LayoutInflater mInflater;
    /**
     * Points at the holder of the row most recently set up by getView; setStatusString relies on
     * it.
     */
    private ViewHolder mHolder;
    private View mView;
    /**
     * Shared across calls and moved to the requested position on each getView, so it is only valid
     * for the row being built.
     */
    private Cursor mCursor;

    /** Constructor initializing the adapter with the dictation cursor */
    public  RecordingsListAdapter(Activity context, Cursor cursor) {
        super(context, cursor);

        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSmartDMApplication = (SmartDMApplication) mContext.getApplication();
        mDBHAndler = mSmartDMApplication.getDBHandler();

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /** View holder for the views */
    private class ViewHolder {
        CheckBox mRecordingCheck;
        TextView mDod;
        TextView mMrn;
        TextView mDos;
        TextView mPatientName;
        TextView mDuration;
        TextView mStat;
        TextView mStatus;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // The cursor is positioned first because every column read below takes its value from the
        // current cursor row.
        mCursor = this.getCursor();
        mCursor.moveToPosition(position);

        mView = convertView;

        if (mView == null) {
            mView = mInflater.inflate(R.layout.recordings_listcomponent, null);
            mHolder = new ViewHolder();
            mHolder.mPatientName = (TextView) mView.findViewById(R.id.rec_list_tv_patient_name);
            mHolder.mDod = (TextView) mView.findViewById(R.id.rec_list_tv_DOD_value);
            mHolder.mDos = (TextView) mView.findViewById(R.id.rec_list_tv_DOS_Value);
            mHolder.mDuration = (TextView) mView.findViewById(R.id.rec_list_tv_Duration_value);
            mHolder.mMrn = (TextView) mView.findViewById(R.id.rec_list_tv_MRN_value);
            mHolder.mStat = (TextView) mView.findViewById(R.id.rec_list_tv_STAT_txt);
            mHolder.mStatus = (TextView) mView.findViewById(R.id.rec_list_tv_status);
            mHolder.mRecordingCheck = (CheckBox) mView.findViewById(R.id.rec_list_checkBox_recording_check);

            // Defining OnClick listener for all the rows CheckBox
            mHolder.mRecordingCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    String pos = (String) view.getTag();
                    CheckBox checkBox = (CheckBox) view;

                    // Example with rows A and B: clicking A stores A; clicking B ticks B, unticks
                    // A and stores B; clicking B again lets the box untick itself and clears the
                    // selection to null.
                    if (!pos.equalsIgnoreCase(mCheckedDictDate)) {// if current
                                                                  // pos not
                                                                  // the
                                                                  // selected
                                                                  // one, mark
                                                                  // that
                                                                  // selected

                        /* Check the clicked check box */
                        checkBox.setChecked(true);

                        if (mCheckedDictDate != null) { /* Uncheck previously checked check box */
                            // The old checkbox is found by its date tag in the list view. If that
                            // row has scrolled off, null is returned and nothing is unticked here;
                            // the row is drawn unticked when getView next builds it.
                            CheckBox tempCheckBox = (CheckBox) parent.findViewWithTag(mCheckedDictDate);
                            if (tempCheckBox != null) {
                                tempCheckBox.setChecked(false);
                            }
                        }
                        /*
                         * Saving the dictation date of the checked check box
                         */
                        mCheckedDictDate = pos;
                    } else {
                        /*
                         * Current check box seems to be cancelled. so no check
                         * box is selected
                         */
                        mCheckedDictDate = null;
                    }
                }

            });
            mView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) mView.getTag();
        }

        // INVISIBLE hides the checkbox but keeps its space, so OUTBOX rows line up the same as
        // rows in other tabs.
        if (RecordingsFragment.mSelectedMenu == RecordingsFragment.MenuMode.OUTBOX) {
            // Hiding checkbox in 'OUTBOX' tab
            mHolder.mRecordingCheck.setVisibility(View.INVISIBLE);
        } else {
            mHolder.mRecordingCheck.setVisibility(View.VISIBLE);
        }

        // The tag has to be reset on every call because a reused view would otherwise carry the
        // previous row's date into the click handler and into findViewWithTag.
        mHolder.mRecordingCheck.setTag(mCursor.getString(mCursor.getColumnIndex("dictation_date")));

        // The checked state is rebuilt from the stored date each time, since a reused checkbox
        // keeps whatever state it last showed.
        if (mCheckedDictDate != null
                && mCheckedDictDate.equalsIgnoreCase(mCursor.getString(mCursor.getColumnIndex("dictation_date")))) {
            mHolder.mRecordingCheck.setChecked(true);
        } else {
            mHolder.mRecordingCheck.setChecked(false);
        }

        mHolder.mPatientName.setText(mCursor.getString(mCursor.getColumnIndex("patient_name")));
        // The date of service goes through changeDateFormat, while the other fields are shown
        // exactly as stored.
        mHolder.mDos.setText(changeDateFormat(mCursor.getString(mCursor.getColumnIndex("dos"))));
        mHolder.mDod.setText(mCursor.getString(mCursor.getColumnIndex("dod")));
        mHolder.mMrn.setText(mCursor.getString(mCursor.getColumnIndex("mrn")));
        mHolder.mDuration.setText(mCursor.getString(mCursor.getColumnIndex("duration")));
        // Only a stat value of exactly 1 shows the STAT label. GONE removes the label's space
        // entirely, unlike the INVISIBLE checkbox.
        if (mCursor.getInt(mCursor.getColumnIndex("stat")) == 1) {

            mHolder.mStat.setVisibility(View.VISIBLE);
        } else {
            mHolder.mStat.setVisibility(View.GONE);
        }

        // Called last so that mHolder still refers to this row's holder.
        setStatusString(mCursor.getInt(mCursor.getColumnIndex("status")));

        return mView;
    }

    /**
     * @param status
     *            (status value from database)
     * @brief set the status of the dictation
     */
    public void setStatusString(int status) {
        // Maps the stored status number to a label and colour. For 11 and 12, the label depends on
        // the tab: the SENT tab shows the sent wording, others the sending wording. For 13 and 14,
        // the SENT tab shows green sent wording and every other tab shows red failed-to-send. 9
        // and 10 are always red failed-to-send.
        switch (status) {
        case 4:// Sent via Email
            mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
            mHolder.mStatus.setText(mContext.getResources().getString(R.string.sent_via_Email));
            break;

        case 5:// Sent to Server
            mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
            mHolder.mStatus.setText(mContext.getResources().getString(R.string.sent_to_server));
            break;

        case 6:// Sent to FTP
            mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
            mHolder.mStatus.setText(mContext.getResources().getString(R.string.sent_to_ftp));
            break;

        case 7:// Sending to Server
            mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
            mHolder.mStatus.setText(mContext.getResources().getString(R.string.sending_to_Server));
            break;

        case 8:// Sending to FTP
            mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
            mHolder.mStatus.setText(mContext.getResources().getString(R.string.sending_to_ftp));
            break;

        case 9:
            mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.red));
            mHolder.mStatus.setText(mContext.getResources().getString(R.string.failed_to_send));
            break;
        case 10:
            mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.red));
            mHolder.mStatus.setText(mContext.getResources().getString(R.string.failed_to_send));
            break;
        case 11:
            if (RecordingsFragment.mSelectedMenu == RecordingsFragment.MenuMode.SENT) {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.sent_to_server));
            } else {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.sending_to_Server));
            }
            break;
        case 12:
            if (RecordingsFragment.mSelectedMenu == RecordingsFragment.MenuMode.SENT) {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.sent_to_ftp));
            } else {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.sending_to_ftp));
            }
            break;

        case 13:
            if (RecordingsFragment.mSelectedMenu == RecordingsFragment.MenuMode.SENT) {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.sent_to_server));
            } else {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.red));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.failed_to_send));
            }
            break;
        case 14:
            if (RecordingsFragment.mSelectedMenu == RecordingsFragment.MenuMode.SENT) {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.android_green));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.sent_to_ftp));
            } else {
                mHolder.mStatus.setTextColor(mContext.getResources().getColor(R.color.red));
                mHolder.mStatus.setText(mContext.getResources().getString(R.string.failed_to_send));
            }
            break;
        default:
            /* No status shown for other values */
            mHolder.mStatus.setText("");
            break;
        }
    }

    /** Reset Selected list item for every recordings list refresh */
    public void resetSelectedPosition() {
        // Clearing the date also makes every row draw unticked on the next getView, since checked
        // state is taken from this field.
        mCheckedDictDate = null;
    }

    /**
     * @return Cheked Dictation Date
     * @brief return the selected dictation date value
     */
    public String getCheckedDictationDate() {
        // Returns null when no row is selected.
        return mCheckedDictDate;
    }

    /**
     * @param checkedDictDate
     * @brief set the selected dictation date value
     */
    public void setCheckedDictationDate(String checkedDictDate) {
        this.mCheckedDictDate = checkedDictDate;
    }

/**
 * @brief change the date-format; returns the input unchanged if it cannot be parsed
 * @param date
 *            date
 * @return String date
 */
	public String changeDateFormat(String date) {
		try {
			// Reads an ISO-style year-month-day string and writes it as month/day/year. Input that
			// fails to parse comes back unchanged from the catch.
			Date inputDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			String newDate = "";
			if (inputDate != null) {
				newDate = df.format(inputDate);
			}
			return newDate;
		} catch (ParseException e) {
			return date;
		}
	}

}
