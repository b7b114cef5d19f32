/*
 * Turns system broadcasts into integer codes for an InterruptListner: screen on and off, shutdown,
 * outgoing calls, and phone-state ringing and idle. The listener is the receiving context cast to
 * InterruptListner, so that context must implement the interface. Two static flags, shared by
 * every instance, suppress repeated ringing and idle reports.
 */
package com.m2.smartdm.dictate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.m2.smartdm.utils.SmartDMApplication;

public class InterruptBroadcastReceiver extends BroadcastReceiver{

		/**
		 * The flags are static, so they persist across receiver instances and registrations.
		 */
		public static boolean OnceCalledCallOccured = false;
		public static boolean OnceCalledCallEnded = false;
		Context mContext;
		InterruptListner mInterruptListner;
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mContext = context;
			// The listener is cast from the context only while neither call flag is set. Otherwise
			// the one this instance cast earlier is reused.
			if(OnceCalledCallEnded || OnceCalledCallOccured){
			}
			else{
				mInterruptListner = (InterruptListner) mContext;
			}
			if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
				mInterruptListner.gotInterruptBroadcast(SmartDMApplication.SCREEN_ON);
			} else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				mInterruptListner.gotInterruptBroadcast(SmartDMApplication.SCREEN_OFF);
			} 
			else if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
				mInterruptListner.gotInterruptBroadcast(SmartDMApplication.DEVICE_SHUTDOWN);
			}else if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
				mInterruptListner.gotInterruptBroadcast(SmartDMApplication.OUTGOING_CALL_OCCURED);
		   }else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			 // Trace: the first RINGING sets the flag and reports CALL_OCCURED. A second RINGING
			 // while the flag is set only clears it, so a third would report again. Ringing also
			 // clears the ended flag, so the next IDLE reports.
			 if(!OnceCalledCallOccured){
			   OnceCalledCallOccured = true;
			   OnceCalledCallEnded = false;
			   mInterruptListner.gotInterruptBroadcast(SmartDMApplication.CALL_OCCURED);
			 }else{
				 OnceCalledCallOccured = false;
			 }
		   }else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			   // IDLE mirrors ringing: the first IDLE reports CALL_ENDED and clears the occurred
			   // flag, and a repeated IDLE only clears the ended flag.
			   if(!OnceCalledCallEnded){
				   OnceCalledCallEnded = true;
				   OnceCalledCallOccured = false;
				   mInterruptListner.gotInterruptBroadcast(SmartDMApplication.CALL_ENDED);
			   }else{
				   OnceCalledCallEnded = false;
			   }
		   }else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			  
		   }
		}
	   
	  public interface InterruptListner{
		 public void gotInterruptBroadcast(int InterruptCode);
	  }
}
