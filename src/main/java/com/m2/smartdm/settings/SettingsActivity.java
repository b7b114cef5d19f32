/*
 * Lists the top-level settings screens and opens the tapped one, finishing this activity each
 * time. The first row needs the phone-state permission. checkAndRequestPermissions either confirms
 * the grant or asks for it and returns false, and onRequestPermissionsResult handles the answer. A
 * grant is saved as allperm in the permissions shared preferences. A permanent denial shows a
 * dialog that can open the app's system settings page. After a grant the row must be tapped again,
 * because the result handler does not navigate.
 */
package com.m2.smartdm.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.m2.smartdm.AboutActivity;
import com.m2.smartdm.R;
import com.m2.smartdm.utils.ActionBar;

import java.util.ArrayList;

public class SettingsActivity extends ActionBarActivity {

	private ListView lvSettingsList;
	private ArrayList<SettingsObjects> SettingsObjectsList;
	/**
	 * Becomes true only when a permission request comes back fully granted.
	 */
	private boolean isAllPermissionGrnated = false ;
	private SharedPreferences permSharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        
		// The portrait lock is set before super.onCreate, so it is in place before the layout is
		// created.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this);
		setContentView(R.layout.activity_settings);

		lvSettingsList = (ListView) findViewById(R.id.sett_list);
		lvSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				
				if(position == 0 ){
					// When the permission is missing, a request goes out and nothing opens on this
					// tap.
					if(checkAndRequestPermissions()){
					Intent i =new Intent();
					i.setClass(getApplicationContext(), VoiceSysActivity.class);
					startActivity(i);
					finish();
					}
						
				}
				else if( position == 1){
					Intent i =new Intent();
					i.setClass(getApplicationContext(), FTPSettingsActivity.class);
					startActivity(i);
					finish();	
				
				}
				else if( position == 2){
					Intent i =new Intent();
					i.setClass(getApplicationContext(), EmailSettingsActivity.class);
					startActivity(i);
					finish();			
				}
				
				else if( position == 3){
					Intent i =new Intent();
					i.setClass(getApplicationContext(), PreferenceActivity.class);
					startActivity(i);
					finish();		
				}
				else if( position == 4){
					Intent i =new Intent();
					i.setClass(getApplicationContext(), AboutActivity.class);
					startActivity(i);
					finish();		
				}
				
			}
		});

		settingsList();

    
	}


	/**
	 * Builds five entries, one for each position from 0 to 4 that the click listener handles.
	 */
	public void settingsList() {
		SettingsObjectsList = new ArrayList<SettingsObjects>();

		final SettingsObjects setmObj = new SettingsObjects(1, "titles",
				R.drawable.arrow);
		SettingsObjectsList.add(setmObj);

		final SettingsObjects ftpObj = new SettingsObjects(2, "titles",
				R.drawable.arrow);
		SettingsObjectsList.add(ftpObj);

		final SettingsObjects part1Obj = new SettingsObjects(3, "titles",
				R.drawable.arrow);
		SettingsObjectsList.add(part1Obj);

		final SettingsObjects part2Obj = new SettingsObjects(4, "titles",
				R.drawable.arrow);
		SettingsObjectsList.add(part2Obj);

		final SettingsObjects part3Obj = new SettingsObjects(4, "titles",
				R.drawable.arrow);
		SettingsObjectsList.add(part3Obj);


		lvSettingsList.setAdapter(new SettingsAdapter(this,
				SettingsObjectsList));
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAndRequestPermissions() {

		// If a permission is added here, onRequestPermissionsResult also needs a readable name for
		// it, or it will be missing from the dialog text.
		String[] List = { Manifest.permission.READ_PHONE_STATE };
        boolean check_allPermssions = true;

		//if the permission is not granted, build request
		for (String s : List) {
            
            int permissionCheck = checkSelfPermission(s);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    check_allPermssions = false;
                }
        }
		//if all the permission is not granted earlier , then request permissions at once
		if(!check_allPermssions){
            // Request code 1 is not checked by the result handler, which treats every result the
            // same way.
            requestPermissions(List, 1);
        }
        return check_allPermssions;

	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty permissions array ends the handler with no dialog and no saved flag.
		if (permissions.length == 0) {
			return;
		}

		boolean allPermissionsGranted = true;
		// An empty grantResults leaves allPermissionsGranted true, so it is treated as a grant.
		if (grantResults.length > 0) {
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
					break;
				}
			}
		}

		if (!allPermissionsGranted) {
			boolean somePermissionsForeverDenied = false;
			String setRequest = "";
			for (String permission : permissions) {

				// A true rationale means the user denied but can still be asked. A false rationale
				// with no grant means the prompt will not appear again, and that counts as a
				// permanent denial.
				if (shouldShowRequestPermissionRationale(permission)) {
					//denied
					Log.e("denied", permission);
				} else {
					if (checkSelfPermission(permission)
							== PackageManager.PERMISSION_GRANTED) {
						//allowed
						Log.e("allowed", permission);
					} else {
						if(permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)){
							// Builds a comma-separated list of readable names. With only
							// READ_PHONE_STATE denied it becomes "Phone", and the message ends in
							// "(Phone)".
							if(setRequest.equalsIgnoreCase("")){
								setRequest+="Phone";
							}else{
								setRequest+=",Phone";
							}
						}
						//set to never ask again
						Log.e("set to never ask again", permission);
						somePermissionsForeverDenied = true;
					}
				}
			}
			if (somePermissionsForeverDenied) {
				// The dialog cannot be cancelled from outside, so it closes only through its
				// Settings or Cancel button.
				final AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.permissionReq)
						.setMessage(getResources().getString(R.string.permissionAccess)+"\n\n"+getResources().getString(R.string.permission)+
								"("+setRequest+")")
						.setPositiveButton("Settings",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// open this app's system settings page so the user can grant the permission
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);

									}
								})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setCancelable(false)
						.create();

				alertDialog.show();
			}
		}else{
			// Saves the full grant under allperm in the permissions preferences with a synchronous
			// commit.
			permSharedPref = getSharedPreferences("permissions",0);

			SharedPreferences.Editor perm_editor = getSharedPreferences("permissions",0).edit();
			perm_editor.putBoolean("allperm",true);
			perm_editor.commit();
			isAllPermissionGrnated = true;
		}

		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}

}
