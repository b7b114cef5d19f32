/*
 * Shows one transcript document at a time in a WebView and lets the user eSign or reject it,
 * stepping between entries of the recordings list held by RecordingsFragment. Loading goes through
 * gotourl, whose WebView callbacks re-enable the controls once progress reaches 100. eSign goes
 * straight to eSignSendToServer, while Reject first collects a reason in Reason and then runs
 * RejectSendToServer; both post EsignOrRejectDocument through WebServiceCall. On success the entry
 * is marked DONE in the active list, and getnexturl or getPreviousurl moves to the nearest entry
 * not yet DONE. The BACKPRESS flag, the position counters and static hint flags are shared by all
 * these paths and decide when back navigation works and which arrows are active.
 */
package com.m2.smartdm.recordings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.m2.smartdm.R;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.dictate.CommonInterruptDialog;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.webservices.CheckLogInAuthentication;
import com.m2.smartdm.webservices.WebServiceCall;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;

public class ESignRejectActivity extends FragmentActivity
{
	/**
	 * Progress dialog shared by both request tasks: each onPreExecute replaces it and the matching
	 * onPostExecute cancels it. The AlertDialog.Builder locals named builder elsewhere shadow it
	 * only inside their own blocks.
	 */
	private ProgressDialog builder;
	WebView webview;
	TextView trans_text;	
	/**
	 * The m-prefixed fields hold the transcript currently shown and are overwritten by getnexturl
	 * and getPreviousurl; mdocId is what both tasks send. ESIGN is the purpose flag sent to the
	 * server, "1" for eSign and "0" for reject. REASON is "0" for eSign or the trimmed text from
	 * the Reason dialog. ESIGNREJECT holds the state of the entry being examined during navigation
	 * and is compared with "DONE" to skip handled entries.
	 */
	String docId, docUrld, docFileName,start_task,REASON,ESIGN,mdocId,mdocUrl,mdocFile,doctorId,ESIGNREJECT, docu_url;
	ProgressBar PROGRESSBAR;
	/**
	 * SelectedPosition indexes the active transcript list. listCount starts at the list size and
	 * drops by one per successful eSign or reject, so reaching 0 means nothing is left and the
	 * screen closes. total_Count keeps the size from onCreate and is not changed afterwards.
	 */
	int SelectedPosition, listCount, total_Count = 0;

	/**
	 * Gate for onBackPressed: while false, back presses are ignored. It is cleared during page
	 * loads and requests. It is set again when a load completes, a request reports failure or a
	 * dialog lets the user leave.
	 */
	boolean BACKPRESS =true;
	
	/**
	 * getnexturl adds one and getPreviousurl subtracts one, so a step past the end followed by the
	 * bounce back nets zero. newListSize starts as the last index and drops by one per completed
	 * action. onProgressChanged disables the next arrow when the two are equal.
	 */
	int newSelectedPos = 0;
    int newListSize = 0;
    
	/**
	 * Read from SharedPreferences by getValues, which must run before either task starts because
	 * doInBackground sends these values.
	 */
	private String SERVER_URL, TOKEN_STRING, UDET_DOCTOR_ID;
	private String LOGIN_INFO="";
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute; "Connection
	 * exception" is the marker both tasks use for a failed call.
	 */
	private String RESPONSE = "";
	/**
	 * Static, so they outlive this activity and are reset in onCreate. pos_zero and pos_last
	 * record that the screen was opened at the first or last entry. selectedzero and selectedlast
	 * are one-shot hints set after a successful action and cleared by enableButtons when it uses
	 * them.
	 */
	public static boolean pos_zero , selectedzero ;
    public static boolean pos_last , selectedlast ;
    /**
     * While true, getPreviousurl reloads SelectedPosition instead of stepping back; the code here
     * only ever sets it to false.
     */
    public static boolean lastSelected ;
		
	/**
	 * Set when page progress reaches 10.
	 */
	private long starttime = 0;
	
	ImageButton next_url;
	ImageButton previ_url;
	RelativeLayout layout_relative;
	Button btneSign, btnReject;
	
	/**
	 * Looked up by tag from this activity's fragment manager. Its transcriptList or
	 * searchTranscripts is where handled entries are marked DONE and where navigation reads the
	 * next document.
	 */
	RecordingsFragment recordingsFragment;
	/**
	 * Supplied by the application object and called from onBackPressed after this screen finishes.
	 */
	TranscriptsRefresh tranRefr_Callback;
	
	/**
	 * Callback whose single method onBackPressed calls when leaving this screen.
	 */
	public interface TranscriptsRefresh 
	{
		public void TransRefresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_esignreject);
		
		
		// These static flags may hold values from an earlier instance of this screen, so they are
		// cleared before the opening position is examined.
		pos_zero = false;
        selectedzero = false;
        pos_last = false;
        selectedlast = false;
    	
    	final SmartDMApplication legObj = (SmartDMApplication)this.getApplication();
    	recordingsFragment = (RecordingsFragment) getSupportFragmentManager().findFragmentByTag("Recordings");
    	tranRefr_Callback = legObj.getRecordingsFragmentInstance();
    	
	    // The launching intent must carry these extras; if getExtras returned null the next line
	    // would throw. The position is read under the key "posotion", so the sender must use that
	    // exact key.
	    Bundle extras = getIntent().getExtras();
	    start_task = extras.getString("task");
		mdocId = extras.getString("doc_id");	   
	    mdocUrl = extras.getString("doc_url");
	    mdocFile = extras.getString("doc_fileName");
	    SelectedPosition = extras.getInt("posotion");	    
	    
	    // newListSize is the last valid index, for example 4 for a list of five, and is matched
	    // against newSelectedPos to disable the next arrow.
	    newSelectedPos = SelectedPosition;
	    newListSize = RecordingsFragment.mListRecordings.getCount() - 1;
	    // A one-entry list counts as first only, because the else branch is skipped once position
	    // 0 matches.
	    if (SelectedPosition == 0) 
        {
	    	pos_zero = true;
        } 
        else if (SelectedPosition == RecordingsFragment.mListRecordings.getCount() - 1) 
        {
        	pos_last = true;
        }
	        
	    listCount = RecordingsFragment.mListRecordings.getCount();
	    total_Count = RecordingsFragment.mListRecordings.getCount();
	    layout_relative = (RelativeLayout) findViewById(R.id.bottom_Layout);
	    PROGRESSBAR = (ProgressBar) findViewById(R.id.progressBar1);

	    previ_url = (ImageButton) findViewById(R.id.img_prev_link);
	    previ_url.setOnClickListener(new View.OnClickListener() 
	    { 	 
	        @Override 
	        public void onClick(View v) 
	        {   	
	        	// Navigation is only attempted online. BACKPRESS stays false until the newly
	        	// loaded page reaches full progress.
	        	if (isOnline(ESignRejectActivity.this)) 
				{
	        		BACKPRESS=false;
                   getPreviousurl();
				}
				else
				{
					 new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
				                getResources().getString(R.string.alert_network_unavailable), "OK");
				}       
	           
	        } 
	    }); 
	      
	    next_url = (ImageButton) findViewById(R.id.img_next_link);
	    next_url.setOnClickListener(new View.OnClickListener() 
	    { 	 
	        @Override 
	        public void onClick(View v) 
	        {
	        	if (isOnline(ESignRejectActivity.this)) 
				{
	        		BACKPRESS=false;
					getnexturl(); 
				}
				else
				{
					 new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
				                getResources().getString(R.string.alert_network_unavailable), "OK");
				}      
	        } 
	    });       

	    // eSign needs no reason, so REASON is "0". getValues runs first because the task reads the
	    // server settings. Buttons are disabled before the request so no second action starts
	    // while it runs. The offline branch restores BACKPRESS because no request starts.
	    btneSign = (Button) findViewById(R.id.btnEsign);
	    btneSign.setOnClickListener(new View.OnClickListener() 
	    { 	 
	        @Override 
	        public void onClick(View v) 
	        {
				BACKPRESS =false;
				ESIGN = "1";
				REASON = "0";
				getValues();
				
				if (isOnline(ESignRejectActivity.this)) 
				{
					disableButtons();			
					new eSignSendToServer().execute();									
				} 
				else 
				{
					BACKPRESS =true;
					new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
			                getResources().getString(R.string.alert_network_unavailable), "OK");
				}
	        } 
	    });
		
		// Reject sets only the purpose flag here. REASON and the request come from the Reason
		// dialog, which also restores BACKPRESS on cancel or empty input.
		btnReject = (Button) findViewById(R.id.btnReject);
		btnReject.setOnClickListener(new View.OnClickListener() 
	    { 	 
	        @Override 
	        public void onClick(View v) 
	        {
				BACKPRESS =false;
				ESIGN = "0";
				getValues();
				Reason();	
	        } 
	    });
	
	    // Opening at the first entry starts with the previous arrow dimmed and off. Alpha uses the
	    // 0 to 255 scale, with 125 used for inactive arrows.
	    if (SelectedPosition == 0) 
	    {
	    	previ_url.setAlpha(125);	  
	    	previ_url.setEnabled(false);
		}					
	    
	    
		webview = (WebView) findViewById(R.id.wVtransDoc);
		// The first load keeps all controls disabled until the page finishes.
		gotourl(mdocUrl);
		
	}
		
	
	/**
	 * Shows the progress bar, blocks back navigation and all buttons, installs fresh WebView and
	 * chrome clients, then starts loading url. The controls come back through onProgressChanged at
	 * 100 percent, while the error callbacks instead hide the page and offer to leave.
	 */
	public void gotourl(String url) 
	{
		
		PROGRESSBAR.setVisibility(View.VISIBLE);
		
			BACKPRESS =false;
			disableButtons();
			WebSettings setting = webview.getSettings();
			// Built-in zoom lets the user enlarge the document text.
			setting.setBuiltInZoomControls(true);
			webview.setWebViewClient(new WebViewClient() 
			{				
				// Certificate errors show a non-cancelable alert. The load waits on the handler
				// until OK cancels it.
				@Override
				public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
					builder.setMessage(R.string.notification_error_ssl_cert_invalid);
					builder.setTitle(R.string.notification_title_error_ssl_cert_invalid);
					builder.setPositiveButton("Ok", new 
							DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface arg0, int error) {
							 // abort loading the page with the invalid certificate
		                        handler.cancel();
						}
															
					});

					final AlertDialog dialog = builder.create();        
					dialog.setCancelable(false);	
					dialog.show();		
				}

				// Any load error hides the page and the bottom bar and disables the buttons before
				// alerting.
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) 
				{
					super.onReceivedError(view, errorCode, description, failingUrl);
					webview.setVisibility(View.INVISIBLE);
					layout_relative.setVisibility(View.INVISIBLE);
					disableButtons();
					
					// -8 is WebViewClient.ERROR_TIMEOUT. Its alert sets BACKPRESS before backing
					// out, so OK there leaves the screen. The connection-failed alert below is
					// built for every error code, timeout included, and its OK leaves only if
					// BACKPRESS is already true at that moment.
					if (errorCode == -8) 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
						builder.setCancelable(false);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setTitle(R.string.alert);
						builder.setMessage(R.string.alert_timeout);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int which) 
							{
								BACKPRESS =true;
								onBackPressed();
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
						
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setCancelable(false);
					builder.setTitle(R.string.alert);
					builder.setMessage(R.string.alert_Server_connection_failed);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int which) 
						{
							onBackPressed();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}

			});
			
			webview.setWebChromeClient(new WebChromeClient() 
			{
				@Override
				public void onReceivedTitle(WebView view, String title) 
				{
					super.onReceivedTitle(view, title);

					// A page title containing "File not found" is treated as a missing document.
					// The page is hidden, and the alert's OK leaves only when BACKPRESS is true by
					// then.
					if (title.contains("File not found")) 
					{
						webview.setVisibility(View.INVISIBLE);
						layout_relative.setVisibility(View.INVISIBLE);
						disableButtons();
						AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
						builder.setCancelable(false);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setTitle(R.string.alert);
						builder.setMessage(R.string.alert_cannot_open_document);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int which) 
							{
								onBackPressed();
							}

						});

						AlertDialog alert = builder.create();
						alert.show();
					}

				}

				@Override
				public void onProgressChanged(WebView view, int progress) 
				{
					long currenttime = (System.currentTimeMillis() - starttime)/ 1000;

					if (progress == 10) 
						starttime = System.currentTimeMillis();
					// At 100 the load is complete, so the buttons are restored and back is allowed
					// again. The arrow adjustments after enableButtons run later and override it.
					// For example, with five entries newListSize is 4, and viewing newSelectedPos
					// 4 disables next.
					if (progress == 100) 
					{
						PROGRESSBAR.setVisibility(View.GONE);
						enableButtons();
						BACKPRESS =true;
						if (SelectedPosition != 0) 
				        {
							previ_url.setEnabled(true);
							previ_url.setAlpha(225);
				        }
						
					    if (newSelectedPos == newListSize ) {
					    	next_url.setEnabled(false);
							next_url.setAlpha(125);
				        }
						
					}
			}
		});	
		webview.loadUrl(url);
		
	}
	
	/**
	 * Mode 0 is the private preferences mode. Each default is the field's current value, so a
	 * missing key keeps whatever was read before, which is null on the first call.
	 */
	public void getValues() 
	{
		SharedPreferences settings = getSharedPreferences( "PREFERENCE_SETTINGS", 0);
		
		SERVER_URL = settings.getString(SmartDMApplication.SERVERURL,SERVER_URL);
		TOKEN_STRING = settings.getString(SmartDMApplication.TOKENSTRING,TOKEN_STRING);
		UDET_DOCTOR_ID = settings.getString("USER_DOCTORID",UDET_DOCTOR_ID);		
	}
	
		
	/**
	 * Sends the eSign request off the main thread. It turns the reply code into a dialog and, on
	 * success, into a move to the next open entry. Expects getValues to have run and ESIGN and
	 * REASON to be set.
	 */
	public class eSignSendToServer extends AsyncTask<Void, Void, Void> 
	{
		
		@Override
		protected void onPreExecute() 
		{	
			builder = new ProgressDialog(ESignRejectActivity.this);
			builder.setMessage("Please wait...");
			builder.show();
			builder.setCancelable(false);

		}
	
		@Override
		protected Void doInBackground(Void... arg0) 
		{	
			WebServiceCall call=null;
			try {
			// If SERVER_URL is not a valid URI, call stays null. The request line below then
			// throws, and the catch reports it as a connection failure.
			call = new WebServiceCall(ESignRejectActivity.this, new URI(SERVER_URL),"http://tempuri.org/");
			} catch (URISyntaxException e) {
			e.printStackTrace();
			}
				
			// Parameters go out in insertion order, which LinkedHashMap keeps: doctor id, document
			// id, purpose flag, reason, token.
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				
			map.put(SmartDMApplication.LOGIN_DOCTORID, UDET_DOCTOR_ID);
			map.put(SmartDMApplication.LOGIN_DOCID, mdocId);
			map.put(SmartDMApplication.LOGIN_PURPOSE_FLAG,ESIGN);
			map.put(SmartDMApplication.LOGIN_REASON,REASON);
			map.put(SmartDMApplication.lOGIN_TOKENSTRING, TOKEN_STRING);
							
			try 
			{
				RESPONSE = call.getServiceResponse("EsignOrRejectDocument", map);
			
				// LOGIN_INFO records the marker; RESPONSE already holds it for onPostExecute.
				if (RESPONSE.equals("Connection exception")) 
				{
					LOGIN_INFO= "Connection exception";
				} 
			}				
			catch (Exception e) 
			{
			e.printStackTrace();
			RESPONSE = "Connection exception";
				}
			return null;

		}

		@Override
		protected void onPostExecute(final Void result) 
		{
			// Dismisses the wait dialog before any result dialog appears. If the device is offline
			// by now, none of the branches below run.
			builder.cancel();
			
			if (isOnline(ESignRejectActivity.this)) 
			{
			
				if (!RESPONSE.equals("Connection exception")) 
				{	
					// "1" is success. listCount is decremented first, so 0 means this was the last
					// open entry and the screen closes after OK.
					if (RESPONSE.equals("1")) 
					{					
						listCount = listCount - 1;
					
					if(listCount == 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setTitle("Alert");
						builder.setCancelable(false);				
						builder.setMessage("Transcript eSigned successfully");
						
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BACKPRESS =true;
								onBackPressed();								
							}
						});     

						AlertDialog alert = builder.create();
						alert.show();

					}

					else
					{
						PROGRESSBAR.setVisibility(View.GONE);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setTitle("Alert");
						builder.setCancelable(false);				
						builder.setMessage("Transcript eSigned successfully");
						
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// On OK, the entry is marked DONE in the list the user is viewing,
								// search results or the full list, so later navigation skips it.
								newListSize--;
								dialog.cancel();
								(RecordingsFragment.search_boolean ? recordingsFragment.searchTranscripts : recordingsFragment.transcriptList).get(SelectedPosition).setESignReject("DONE");
								
								// Hints for enableButtons: acting on an entry that was first or
								// last when the screen opened leaves that side with nothing open,
								// while other entries remain.
								if (pos_zero && listCount > 1)
					            {
					                selectedzero = true;
					            }
					            else
					            {
					            	if (pos_last && listCount > 1)
						            {
					            	 selectedlast = true;
						            }					                
					            }
								
						        // Picks the direction using the decremented listCount. With five
						        // entries at index 4, listCount becomes 4, which equals the
						        // position, so the previous open entry loads. At index 2,
						        // listCount 4 matches neither test, so getnexturl moves to index 3
						        // or to the next entry not DONE.
						        if (SelectedPosition  == listCount)
						        {
						            lastSelected = false;
						            getPreviousurl();
						            selectedlast = true;
						        } 
						        else if (SelectedPosition  == (total_Count  - 1))
						        {						            	
						            getPreviousurl();
						            // Cleared after the call, so later getPreviousurl calls step
						            // back again.
						            lastSelected = false;
						            selectedlast = true;
						        }
						        else
						        {
						            lastSelected = false;
						            getnexturl();
						        }
							}
						});     

						AlertDialog alert = builder.create();
						alert.show();
					}
					}
					
						else						
						{
							// "0" and "3" are failures: the buttons come back and the same entry
							// stays shown.
							if(RESPONSE.equals("0"))  
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
								builder.setIcon(R.drawable.ic_launcher);
								builder.setTitle("Alert");
								builder.setCancelable(false);				
								builder.setMessage("Transcript eSigned is not successfully");
								enableButtons();
								BACKPRESS =true;
						
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.cancel();
									}
								});     

								AlertDialog alert = builder.create();
								alert.show();
							}
							else
							{
								if (RESPONSE.equals("3"))  
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
									builder.setIcon(R.drawable.ic_launcher);
									builder.setTitle("Alert");
									builder.setCancelable(false);				
									builder.setMessage("Transcript eSigned is not successfully");
									enableButtons();
									BACKPRESS =true;
							
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
									{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											dialog.cancel();
										}
									});     

									AlertDialog alert = builder.create();
									alert.show();
								}
								
								else 
								{
									// Any other reply is parsed as an authentication result, where
									// status "2" means the server is not activated. Other statuses
									// show nothing.
									SmartDMApplication.AUTHENTICATION_STATUS = new CheckLogInAuthentication(
											RESPONSE).GET_AUTHENTICATIONSTATUS();
									if (SmartDMApplication.AUTHENTICATION_STATUS.equals("2")) 
									{
										PROGRESSBAR.setVisibility(View.GONE);
										new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert_server_notactivated),
								                getResources().getString(R.string.alert_server_settings), "OK");
									}
								}
							}							
						}

				} 
				else 
				{
					// The failure marker from doInBackground: the buttons come back so the user
					// can try again.
					enableButtons();
					BACKPRESS =true;
					PROGRESSBAR.setVisibility(View.GONE);
					new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
			                getResources().getString(R.string.alert_Server_connection_failed), "OK");
				}
			}
		
	  }
     }
		
	/**
	 * Asks for a rejection reason in a non-cancelable dialog. RejectSendToServer starts only with
	 * non-empty trimmed text while online, and each other outcome restores BACKPRESS.
	 */
	public void Reason() 
	{	
		AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setCancelable(false);
		builder.setTitle("Enter reason for Rejection");
		
		final EditText input = new EditText(ESignRejectActivity.this);					
							
		    	// The keyboard request is delayed 100 ms through a Handler on this thread, so the
		    	// dialog holding the EditText is shown first.
		    	Handler handler = new Handler();
		    	handler.postDelayed(new Runnable()
		    	{
		 
		    	     @Override
		    	     public void run() 
		    	     {
		    	    	
		    	    	 InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	    	 keyboard.showSoftInput(input, 0);
		    	    	 input.requestFocus();
		    	    	
		    	     }
		    	},100);
		    	
		builder.setView(input);
		
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Whitespace-only input trims to empty and is refused with an alert.
					REASON = input.getText().toString().trim();				
				
					if (REASON.length() > 0) 
					{
						if (isOnline(ESignRejectActivity.this)) 
						{
							// Unlike eSign, the buttons are not disabled here; only the progress
							// bar shows.
							PROGRESSBAR.setVisibility(View.VISIBLE);
							new RejectSendToServer().execute();
						}
						else
						{
							BACKPRESS =true;
							new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
					                getResources().getString(R.string.alert_network_unavailable), "OK");
						}
						
					} 
					else 
					{			
						BACKPRESS =true;
						new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
                 getResources().getString(R.string.alert_Reason), "OK");
								
					}
				}
		 });
			
				builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {  
						
					BACKPRESS =true;	
					dialog.cancel();
					
					}
				});

				builder.show();

	}
	
	/**
	 * Sends the reject request with the collected reason and handles the reply like
	 * eSignSendToServer, with "0" and "4" as failure codes. BACKPRESS is set true at the end for
	 * every reply.
	 */
	public class RejectSendToServer extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			
			builder = new ProgressDialog(ESignRejectActivity.this);
			builder.setMessage("Please wait...");
			builder.show();
			builder.setCancelable(false);

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			WebServiceCall call=null;
			try {
			call = new WebServiceCall(ESignRejectActivity.this, new URI(SERVER_URL),"http://tempuri.org/");
			} catch (URISyntaxException e) {

			e.printStackTrace();
			}
			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put(SmartDMApplication.LOGIN_DOCTORID, UDET_DOCTOR_ID);
			map.put(SmartDMApplication.LOGIN_DOCID, mdocId);
			map.put(SmartDMApplication.LOGIN_PURPOSE_FLAG,ESIGN);
			map.put(SmartDMApplication.LOGIN_REASON,REASON);
			map.put(SmartDMApplication.lOGIN_TOKENSTRING, TOKEN_STRING);
							
			try 
			{
			    // Connectivity is checked again on the worker thread before the call.
			    if (isOnline(ESignRejectActivity.this)) 
		    	{
					RESPONSE = call.getServiceResponse("EsignOrRejectDocument", map);
					if (RESPONSE.equals("Connection Exception")) 
					{
						LOGIN_INFO = "Connection Exception";
					}
				} 
				else 
				{
					BACKPRESS =true;
					new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
			                getResources().getString(R.string.alert_network_unavailable), "OK");
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				RESPONSE = "Connection exception";
			}
			
			return null;
			
			}
			

		@Override
		protected void onPostExecute(final Void result) 
		{

			builder.cancel();	
			
			// Unlike the eSign task, no online check wraps these branches; the marker branch below
			// handles failed calls.
			if (!RESPONSE.equals("Connection exception")) 
			{				
			
					if (RESPONSE.equals("1") )
					{
						listCount = listCount - 1;
						
						if(listCount == 0)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
							builder.setIcon(R.drawable.ic_launcher);
							builder.setTitle("Alert");
							builder.setCancelable(false);
							
							builder.setMessage("Transcript is Rejected");
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
							{

								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									BACKPRESS =true;
									onBackPressed();	
								}
							});     

							AlertDialog alert = builder.create();
							alert.show();

						}

						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
						
							builder.setIcon(R.drawable.ic_launcher);
							builder.setTitle("Alert");
							builder.setCancelable(false);
							builder.setMessage("Transcript is Rejected");
						
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									// The entry is marked DONE before the dialog closes, then the
									// direction is picked as for eSign. The forward case leaves
									// lastSelected as it was.
									newListSize--;
									(RecordingsFragment.search_boolean ? recordingsFragment.searchTranscripts : recordingsFragment.transcriptList).get(SelectedPosition).setESignReject("DONE");
									dialog.cancel();
									
									if (pos_zero && listCount > 1)
						            {
						                selectedzero = true;
						            }
						            else
						            {
						            	if (pos_last && listCount > 1)
							            {
						            	 selectedlast = true;
							            }					                
						            }
									
							        if (SelectedPosition  == listCount)
							        {
							            lastSelected = false;
							            getPreviousurl();
							            selectedlast = true;
							        } 
							        else if (SelectedPosition  == (total_Count  - 1))
							        {						            	
							            getPreviousurl();
							            lastSelected = false;
							            selectedlast = true;
							        }
							        else
							        {
							            getnexturl();
							        }

								}
							});     

							AlertDialog alert = builder.create();
							alert.show();

						}

					}

					else if(RESPONSE.equals("0")){
						// Failures keep the current entry. The reject path did not disable the
						// buttons, so none are restored here.
						AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setTitle("Alert");
						
						builder.setCancelable(false);
						
						builder.setMessage("Transcript is not Rejected sucessfully");
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.cancel();
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
					
					else if (RESPONSE.equals("4")) 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ESignRejectActivity.this);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setTitle("Alert");					
						builder.setCancelable(false);					
						builder.setMessage("Transcript is not Rejected sucessfully");			
						builder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog,int which) 
							{								
								dialog.cancel();								
							}
						});
				
					AlertDialog alert = builder.create();
					alert.show();
					}

						else 
						{							
							// Status "2" also disables the buttons, in addition to showing the
							// server alert.
							SmartDMApplication.AUTHENTICATION_STATUS = new CheckLogInAuthentication(RESPONSE).GET_AUTHENTICATIONSTATUS();
							
							if (SmartDMApplication.AUTHENTICATION_STATUS.equals("2")) 
							{
								PROGRESSBAR.setVisibility(View.GONE);
								disableButtons();
								new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert_server_notactivated),
						                getResources().getString(R.string.alert_server_settings), "OK");
								
							}
						}
					}
			  else {
				 
				  enableButtons();
				  
				   PROGRESSBAR.setVisibility(View.GONE);
					 
				  BACKPRESS =true;
				    new CommonInterruptDialog(ESignRejectActivity.this, getResources().getString(R.string.alert),
			                getResources().getString(R.string.alert_Server_connection_failed), "OK");
				}
				// Runs after every reply, so back works again even where a branch did not set it.
				BACKPRESS =true;
				
				
		
		}
		
}
	
	/**
	 * Steps back to the nearest entry not marked DONE and loads it, recursing once per skipped
	 * entry. Past position 0 it steps forward to the nearest open entry instead. Entries come
	 * from searchTranscripts when search_boolean is set, otherwise from transcriptList.
	 */
	public void getPreviousurl()
    {
		// Decremented even when the step ends up turning forward, and getnexturl's increment then
		// offsets it.
		newSelectedPos--;
        // At position 0 nothing lies before, so the search turns forward.
        if (SelectedPosition != 0)
        {
        	
            if (!lastSelected)
            {
                SelectedPosition--;
            }

            // SelectedPosition is at least 0 here, because it was not 0 before any decrement.
            if (SelectedPosition >= 0)
            {

                // Copies the entry at SelectedPosition from the active list into the
                // current-document fields. The bound assumes the count of mListRecordings matches
                // that list's size.
                for (int i = 0; i < RecordingsFragment.mListRecordings.getCount(); i++)
                {
                    if (RecordingsFragment.search_boolean == false) // not searched
                    {
                    	mdocId = recordingsFragment.transcriptList.get(SelectedPosition).getDOCID();
                        mdocUrl = recordingsFragment.transcriptList.get(SelectedPosition).getDOCURL();
                        mdocFile = recordingsFragment.transcriptList.get(SelectedPosition).getDOCFILENAME();
                        ESIGNREJECT = recordingsFragment.transcriptList.get(SelectedPosition).getESignReject();
                    }
                    else // searched
                    {
                    	mdocId = recordingsFragment.searchTranscripts.get(SelectedPosition).getDOCID();
                        mdocUrl = recordingsFragment.searchTranscripts.get(SelectedPosition).getDOCURL();
                        mdocFile = recordingsFragment.searchTranscripts.get(SelectedPosition).getDOCFILENAME();
                        ESIGNREJECT = recordingsFragment.searchTranscripts.get(SelectedPosition).getESignReject();
                    }
                }


                // skip transcripts that are already signed or rejected
                if (ESIGNREJECT == "DONE")
                {
                    // The recursion steps further back, and lastSelected is cleared once the inner
                    // calls return.
                    getPreviousurl();
                    lastSelected = false;
                }
                else
                {
                        gotourl(mdocUrl);
                }

            }
        }
        else
        {
            // every entry before is handled: the nearest open one lies after
            getnexturl();
        }
    }

	 /**
	  * Steps forward to the nearest entry not marked DONE and loads it, recursing once per skipped
	  * entry. Past the list's end it steps back to the nearest open entry instead.
	  */
	 public void getnexturl()
	    {
		 
		 	// Offset by getPreviousurl's decrement when the step runs past the end.
		 	newSelectedPos++;
		 
	        PROGRESSBAR.setVisibility(View.VISIBLE);
	        
	        // Example with five entries: from index 4 this becomes 5 and fails the bound.
	        // getPreviousurl then steps back to 4, or further if entry 4 is DONE.
	        SelectedPosition++;
	        if (SelectedPosition < RecordingsFragment.mListRecordings.getCount())
	        {
	            for (int i = 0; i < RecordingsFragment.mListRecordings.getCount(); i++)
	            {
	                if (RecordingsFragment.search_boolean == false) // not searched
	                {
	                	mdocId = recordingsFragment.transcriptList.get(SelectedPosition).getDOCID();
	                    mdocUrl = recordingsFragment.transcriptList.get(SelectedPosition).getDOCURL();
	                    mdocFile = recordingsFragment.transcriptList.get(SelectedPosition).getDOCFILENAME();
	                    ESIGNREJECT = recordingsFragment.transcriptList.get(SelectedPosition).getESignReject();
	                }
	                else // searched
	                {
	                	mdocId = recordingsFragment.searchTranscripts.get(SelectedPosition).getDOCID();
	                    mdocUrl = recordingsFragment.searchTranscripts.get(SelectedPosition).getDOCURL();
	                    mdocFile = recordingsFragment.searchTranscripts.get(SelectedPosition).getDOCFILENAME();
	                    ESIGNREJECT = recordingsFragment.searchTranscripts.get(SelectedPosition).getESignReject();
	                }
	            }


	            // skip transcripts that are already signed or rejected
	            if (ESIGNREJECT == "DONE")
	            {
	                getnexturl();
	            }
	            else
	            {
	                    gotourl(mdocUrl);
	            }
	        }
	        else
	        {
	            // every following entry is handled: the nearest open one lies before
	            getPreviousurl();
	        }
	    }
	
	/**
	 * Restores the controls after a load or a failed request, according to position. At the first
	 * entry previous is off, at the last entry next is off, and with one open entry both arrows
	 * are off; eSign and Reject are enabled in every branch. For middle entries, the one-shot
	 * selectedzero and selectedlast hints act like being first or last and are cleared once used,
	 * for example after the first entry was eSigned and the view moved to index 1.
	 */
	public void enableButtons() 
	{

            if (SelectedPosition == 0) 
            {
            	
            	if(listCount == 1){
            		previ_url.setAlpha(125);
            		next_url.setAlpha(125);
            		btneSign.setEnabled(true);								
                    btnReject.setEnabled(true);
            		previ_url.setEnabled(false);
            		next_url.setEnabled(false);
            	}
            	else
            	{
            	previ_url.setAlpha(125);
            	next_url.setAlpha(255);
            	btneSign.setEnabled(true);								
                btnReject.setEnabled(true);
                previ_url.setEnabled(false);
                next_url.setEnabled(true);
            	}
            } 
            else if (SelectedPosition == RecordingsFragment.mListRecordings.getCount() - 1)
            {
            	if(listCount == 1){
            		previ_url.setAlpha(125);
            		next_url.setAlpha(125);
            		btneSign.setEnabled(true);								
                    btnReject.setEnabled(true);
            		previ_url.setEnabled(false);
            		next_url.setEnabled(false);
            	}
            	else
            	{
            	next_url.setAlpha(125);
            	previ_url.setAlpha(255);
            	btneSign.setEnabled(true);								
                btnReject.setEnabled(true);
                previ_url.setEnabled(true);
                next_url.setEnabled(false);
            	}
            }

            else 
            {
            	
            	if(listCount == 1){
            		previ_url.setAlpha(125);
            		next_url.setAlpha(125);
            		btneSign.setEnabled(true);								
                    btnReject.setEnabled(true);
            		previ_url.setEnabled(false);
            		next_url.setEnabled(false);
            	}
                else if (selectedzero)
                {
                    selectedzero = false;
                    previ_url.setAlpha(125);
                    next_url.setAlpha(255);
                    btneSign.setEnabled(true);								
	                btnReject.setEnabled(true);
	                previ_url.setEnabled(false);
	                next_url.setEnabled(true);
                }
                else if (selectedlast)
                {
                    selectedlast = false;
                    previ_url.setAlpha(255);
                    next_url.setAlpha(125);
                    btneSign.setEnabled(true);								
	                btnReject.setEnabled(true);
	                previ_url.setEnabled(true);
	                next_url.setEnabled(false);
                }
                else
                {
                	previ_url.setAlpha(255);
                    next_url.setAlpha(255);
                    btneSign.setEnabled(true);								
	                btnReject.setEnabled(true);
	                previ_url.setEnabled(true);
	                next_url.setEnabled(true);
                }
            	
            	                
            }
		
		
	}

	/**
	 * Dims both arrows and turns off all four controls while a page loads or a request runs.
	 */
	public void disableButtons() 
	{
		
		previ_url.setAlpha(125);						
		next_url.setAlpha(125);
		btneSign.setEnabled(false);								
        btnReject.setEnabled(false);
        previ_url.setEnabled(false);						
		next_url.setEnabled(false);
	}
	
	/**
	 * A null active network means no connection, and a network that is still connecting already
	 * counts as online.
	 */
	public static boolean isOnline(Context context) 
	{

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Ignored while BACKPRESS is false. Otherwise it finishes, clears RecordingsFragment's search
	 * flag, starts SmartDMActivity and then calls the refresh callback.
	 */
	@Override
	public void onBackPressed() 
	{	
		if (BACKPRESS) 
		{	
			super.onBackPressed();
			RecordingsFragment.search_boolean = false;
			Intent intent = new Intent(this, SmartDMActivity.class);
			startActivity(intent);
			finish();
			tranRefr_Callback.TransRefresh();
		}
	}
	
	
}
