/*
 * Asks the user to confirm removing the dictation identified by dictDate, then either restores or
 * discards it. The constructor does all the work. It looks up the application's database handler,
 * then builds and shows a Yes/No dialog straight away, so creating an instance is enough to prompt
 * the user. On Yes, the dictation row is loaded by its date. In the FAILED tab, a resend-failure
 * status goes back to its matching sent status. Every other case deletes the row and its audio
 * files. Afterwards the fragment's adapter selection is cleared and the list is reloaded.
 */
package com.m2.smartdm.recordings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

/**
 * @file DeleteDictation.java
 * @brief Delete the dictation details based on the selected option
 * @details In the failed inbox, a dictation that failed to resend is moved
 *          back to its sent state (server or ftp). Any other dictation is
 *          discarded and its files are deleted.
 */
public class DeleteDictation extends AlertDialog {
    /**
     * The owning fragment, used for its activity, its resources, its adapter and the list refresh
     * after a change.
     */
    RecordingsFragment mContext = null;
    SmartDMApplication mApplication = null;
    DatabaseHandler mDbHandler = null;


    /**
     * @param dictDate
     *            (selected dictation date value)
     * @param context
     *            (Context of recordings fragment)
     * @brief clears dictation details from the list based on the selected
     *        option
     */
    protected DeleteDictation(RecordingsFragment context, final String dictDate) {
        super(context.getActivity());
        this.mContext = context;
        mApplication = (SmartDMApplication) mContext.getActivity().getApplication();
        mDbHandler = mApplication.getDBHandler();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext.getActivity());
        builder.setTitle(mContext.getResources().getString(R.string.alert));
        builder.setMessage(mContext.getResources().getString(R.string.delete_dictation_from_recording_message));
        // Back press or an outside tap cannot close the dialog, so the user has to answer Yes or
        // No.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(mContext.getResources().getString(R.string.btn_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dictation is looked up by its date string; if no row matches,
                        // nothing is changed, but the list is still reset and refreshed.
                        Cursor cursor = mDbHandler.getDictation(mApplication.getSqliteDb(), dictDate);
                        if (cursor.moveToFirst()) {
                            // Only in the FAILED tab can a dictation be restored instead of
                            // deleted; in every other tab Yes always discards it.
                            if (RecordingsFragment.mSelectedMenu == RecordingsFragment.MenuMode.FAILED) {
                                int currentStatus = cursor.getInt(cursor.getColumnIndex("status"));
                                // A server resend failure goes back to sent-to-server and an FTP
                                // resend failure goes back to sent-to-FTP, keeping both the row
                                // and its audio files.
                                if (currentStatus == DictationStatus.FAILED_TO_RESEND.getValue()) {
                                    mDbHandler.updateDictationStatus(mApplication.getSqliteDb(), dictDate,
                                            DictationStatus.SENT_TO_SERVER.getValue());
                                } else if (currentStatus == DictationStatus.FAILED_TO_RESEND_FTP.getValue()) {
                                    mDbHandler.updateDictationStatus(mApplication.getSqliteDb(), dictDate,
                                            DictationStatus.SENT_TO_FTP.getValue());
                                } else { // Otherwise discard the dictation
                                         // and delete its files
                                    mDbHandler.discardDictation(mApplication.getSqliteDb(), dictDate);
                                    // The audio file name is read from the row that was fetched
                                    // before the discard, so the matching files on storage can be
                                    // removed.
                                    mApplication.deleteDictationFiles(cursor.getString(cursor
                                            .getColumnIndex("audio_file_name")));

                                }
                            } else {
                                mDbHandler.discardDictation(mApplication.getSqliteDb(), dictDate);
                                mApplication.deleteDictationFiles(cursor.getString(cursor
                                        .getColumnIndex("audio_file_name")));
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                        // The selection is cleared because the chosen dictation may now be gone or
                        // have moved to another tab.
                        mContext.mAdapter.resetSelectedPosition();
                        mContext.onRefreshRecordingsList();
                        dismiss();
                    }

                });
        builder.setNegativeButton(mContext.getResources().getString(R.string.btn_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // No leaves the database and files untouched.
                dialog.cancel();
            }
        });
        builder.show();
    }
}
