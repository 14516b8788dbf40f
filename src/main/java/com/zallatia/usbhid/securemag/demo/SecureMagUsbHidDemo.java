/*
 * Runs a demo of a USB-HID magnetic card reader SDK in one activity that swaps between two
 * fragments: one drives the reader and the other shows a product web page. The activity's options
 * menu passes mode switches, logging and log deletion to the SDK fragment, and brings in the web
 * fragment through a back-stack transaction. The SDK fragment creates the reader object once its
 * activity exists and receives the reader's callbacks through the IDTechUsbHidMsg interface. Most
 * callbacks write the shared info and detail strings and then post a runnable to a Handler, which
 * copies those strings into the two text views.
 */
package com.zallatia.usbhid.securemag.demo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.usbhid.sdk.Common;
import com.zallatia.usbhid.sdk.IDTechUsbHid;
import com.zallatia.usbhid.sdk.IDTechUsbHidMsg;

/**
 * Owns the options menu and keeps the SDK fragment in a field so that menu items can call into it.
 */
public class SecureMagUsbHidDemo extends ActionBarActivity {

	private static final String DEMO_LOG = "SecureMag USB-HID Demo";
	/**
	 * The SDK fragment is added under this tag so that onCreate can look it up again after the
	 * activity is recreated.
	 */
	private static final String MAIN_VIEW = "mainView";
	/**
	 * Set in onCreate on both the first-start path and the restore path; every menu case except
	 * product info and exit calls into it.
	 */
	private SecureMagSdkFragment mainView = null;
	/**
	 * Created on the first product-info choice and reused after that, so the same fragment
	 * instance is shown each time.
	 */
	private ProductInfoFragment productInfoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		// The fragment is added only on a first start, because on a restore the fragment manager
		// re-adds the fragments it saved itself; the menu then reaches it by its tag.
		if (savedInstanceState == null) {
			mainView = new SecureMagSdkFragment();
			// The add is committed asynchronously, so the fragment's views exist only after this
			// transaction runs, not when onCreate returns.
			getSupportFragmentManager().beginTransaction().add(R.id.container, mainView, MAIN_VIEW).commit();
		} else {
			mainView = (SecureMagSdkFragment) getSupportFragmentManager().findFragmentByTag(MAIN_VIEW);
		}
		// Keeps the display awake while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.action_switch_hid:
			mainView.switchToHID();
			break;
		case R.id.action_switch_kb:
			mainView.switchToKB();
			break;
		case R.id.action_product_info:
			// init runs only for a new instance, so the URL is set once before the fragment is
			// first attached.
			if (productInfoView == null) {
				productInfoView = new ProductInfoFragment();
				productInfoView.init(getString(R.string.product_url));
			}
			
			// The replace is done only when the page is not already visible, so repeated taps do
			// not stack duplicate back-stack entries.
			if (!productInfoView.isVisible()) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.container, productInfoView);
				// With the transaction on the back stack, Back restores the SDK fragment; its view
				// is rebuilt, but its fields and reader object stay in place.
				transaction.addToBackStack(null);
				transaction.commit();	
				// Returns true straight away, so this choice does not fall through to the
				// superclass handler below.
				return ret;
			}
			break;
		case R.id.action_sdk_info:
			mainView.displaySdkInfo();
			break;
		case R.id.action_enable_log:
			// The checked mark is flipped by hand here, and the new state is passed on to the SDK.
			if (item.isChecked()) {
				item.setChecked(false);
				mainView.setEnableLog(false);
			} else {
				item.setChecked(true);
				mainView.setEnableLog(true);
			}
			break;
		case R.id.action_delete_log:
			// The count is 0 when the SDK object has not been created yet.
			int deleteCount = mainView.deleteLogs();
			Toast.makeText(this, deleteCount + " file(s) deleted.", Toast.LENGTH_SHORT).show();
			break;
		case R.id.action_exit_app:
			finish();
			return ret;
		default:
			break;
		}
		// Every case that breaks out of the switch, including unknown items, ends here with the
		// superclass's answer.
		ret = super.onOptionsItemSelected(item);
		return ret;
	}

	/**
	 * A fragment to show the product web page
	 */
	public static class ProductInfoFragment extends Fragment {
		/**
		 * Bundle key under which the page URL is saved and restored.
		 */
		private static final String URL = "url";
		private String currentURL;
		
		/**
		 * Must be called before the view is created; with no URL set, onCreateView leaves the
		 * WebView empty.
		 */
		public void init(String url) {
			currentURL = url;
		}
		
		public ProductInfoFragment() {
			super();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
								ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_info, container, false);
			// A fragment that the manager recreates gets the no-argument constructor and no init
			// call, so the URL has to come back from the saved state.
			if (savedInstanceState != null) {
				currentURL = savedInstanceState.getString(URL);
			}
			if (currentURL != null) {
				WebView wv = (WebView) rootView.findViewById(R.id.webPage);
				wv.getSettings().setBuiltInZoomControls(true);
				// Setting a client whose override hook returns false makes links load inside this
				// WebView instead of being handed to another app.
				wv.setWebViewClient(new WebClient());
				wv.loadUrl(currentURL);
			}
			return rootView;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Kept so that the page comes back when the activity is recreated.
			outState.putString(URL, currentURL);
		}
		
		private class WebClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		}
	}

	/**
	 * A fragment to host sdk calls
	 */
	public static class SecureMagSdkFragment extends Fragment implements IDTechUsbHidMsg {
		
		/**
		 * Status line showing "Connected" or "Disconnected", written directly by the connect and
		 * disconnect callbacks.
		 */
		private TextView status;
		private View rootView;
		Button swipeButton;
		TextView infoText;
		EditText dataText;
		/**
		 * Dialog shown while a swipe is awaited; the card-data, disconnect and swipe-timeout
		 * callbacks dismiss it.
		 */
		AlertDialog alertSwipe;
		/**
		 * The inflater and container from onCreateView are kept so that the swipe dialog can
		 * inflate its content later, outside onCreateView.
		 */
		LayoutInflater layoutInflater;
		ViewGroup viewGroup;
		
		/**
		 * Created when the fragment is constructed, so it posts to that thread's looper; here that
		 * is the UI thread, where the posted runnables can touch views.
		 */
		Handler handler = new Handler();
		/**
		 * Shared message strings: writers set them and then post doUpdateStatus, which reads
		 * whatever values they hold when it runs, so a later write made before it runs wins.
		 */
		String info = "";
		String detail = "";
		
		/**
		 * Stays null until onActivityCreated, which is why the menu and button handlers check for
		 * null first.
		 */
		IDTechUsbHid secureMag;
		
		/**
		 * The position of each label is the "which" index from the command dialog and must match
		 * the cases of its switch; for example, index 5, "Get Next KSN", calls
		 * sendCommandGetNextKSN.
		 */
		String commands[] = new String[]{
			"Get Version","Get Serial Number", "Get Setting", "Enable TDES",
			"Enable AES", "Get Next KSN", "Default Settings", "Enable Error Notif.", "Disable Error Notif.",
			"Enable Exp. Date", "Disable Exp. Date"
		};
		
		public SecureMagSdkFragment() {
			super();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
									ViewGroup container, Bundle savedInstanceState) {
			
			layoutInflater = inflater;
			viewGroup = container;
			// attachToRoot is false because the fragment manager attaches the returned view
			// itself.
			rootView = inflater.inflate(R.layout.fragment_main, container, false);
			status = (TextView) rootView.findViewById(R.id.status_text);
			status.setText("Disconnected");
			infoText = (TextView) rootView.findViewById(R.id.text_area_top);
			dataText = (EditText) rootView.findViewById(R.id.text_area_bottom);
			dataText.setVerticalScrollBarEnabled(true);
			swipeButton = (Button) rootView.findViewById(R.id.btn_swipeCard);
			swipeButton.setOnClickListener(new SwipeButtonListener());
			swipeButton.setEnabled(false);
			
			Button commandBtn = (Button)rootView.findViewById(R.id.btn_command);
			commandBtn.setOnClickListener(new CommandButtonListener());
			
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Runs before the SDK object exists, since it only needs the static version call and
			// the Build fields.
			displaySdkInfo();
			// The fragment is passed in as the callback listener for reader messages, together
			// with its activity.
			secureMag = new IDTechUsbHid(this, getActivity());
			// Paired with unregisterListen in onDestroy.
			secureMag.registerListen();
			super.onActivityCreated(savedInstanceState);
		}
		
		void switchToHID() {
			// Checks run in order: SDK present, then reader connected, then the switch request
			// itself.
			if (secureMag == null) {
				Toast.makeText(getActivity(), "SDK not initialized.", Toast.LENGTH_LONG).show();
			} else if (!secureMag.isReaderConnected()) {
				Toast.makeText(getActivity(), "Please connect USB-KB reader first.", 
						Toast.LENGTH_LONG).show();
			}
			else if(secureMag.switchToHidMode()){
				info = "USB-HID mode will be enabled in few seconds.";
				detail = "";
				handler.post(doUpdateStatus);						
			}
			else{
				Toast.makeText(getActivity(), "Failed to switch to USB-HID mode", 
						Toast.LENGTH_LONG).show();
			}			
		}
		
		/**
		 * Same steps as switchToHID, but the reader's answer arrives under command ID 0x11.
		 */
		void switchToKB() {
			if(secureMag == null){
				Toast.makeText(getActivity(), "SDK not initialized.", Toast.LENGTH_LONG).show();
				return;
			}
			else if (!secureMag.isReaderConnected()) {
				Toast.makeText(getActivity(), "Please connect USB-HID reader first.", 
						Toast.LENGTH_LONG).show();
			}
			else if(secureMag.switchToKeyboardMode()){
				info = "USB-KB mode will be enabled in few seconds." ;
				detail = "";
				handler.post(doUpdateStatus);						
			}
			else{
				Toast.makeText(getActivity(), "Failed to switch to USB-KB mode", 
						Toast.LENGTH_LONG).show();
			}			
		}
		
		public void displaySdkInfo() {
			// Builds the device and SDK version text; it is posted through the handler rather than
			// set directly, so it is also fine when the views do not exist.
			info = 		"Manufacturer: " + Build.MANUFACTURER + 
			"\nModel: " + Build.MODEL +
			"\nOS Version: " + android.os.Build.VERSION.RELEASE + " " +
			"\nSDK Version: \n" + IDTechUsbHid.getSDKVersionInfo() + "\n";
			detail = "";
			handler.post(doUpdateStatus);			
		}
		
		public void setEnableLog(boolean enableLog) {
			// Does nothing until the SDK object has been created.
			if (secureMag != null) {
				secureMag.setSaveLogEnable(enableLog);
			}
		}
		
		public int deleteLogs() {
			int ret = 0;
			
			if (secureMag != null) {
				ret = secureMag.deleteLogs();
			}
			
			return ret;
		}
		
		@Override
		public void onDestroy() {
			// Undoes the registration made in onActivityCreated before the fragment is destroyed.
			if(secureMag != null){
				secureMag.unregisterListen();
			}
			super.onDestroy();
		}
		
		// Prepare UI Runnables
		Runnable doUpdateStatus = new Runnable() {
			// Posted by most callbacks; it copies the current info and detail into the top and
			// bottom text areas.
			@Override
			public void run() {
				// A fragment restored on the back stack has no views until it is shown again.
				if (infoText == null) return;
				infoText.setText(info);
				dataText.setText(detail);
			}
			
		};
		
		private Runnable doUpdateStatusThenSwipe = new Runnable() {
			@Override
			public void run() {
				infoText.setText(info);
				dataText.setText(detail);
				secureMag.startSwipeCard();
			}
		};
		
		/**
		 * Builds the swipe dialog; it cannot be cancelled, so the user leaves it only through
		 * Cancel, which also stops the swipe on the SDK.
		 */
		private Runnable doSwipeProgressBar = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Please swipe a card");
				builder.setView(layoutInflater.inflate(R.layout.frame_swipe, viewGroup, false));
				builder.setCancelable(false);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						infoText.setText("Swipe cancelled...");
						secureMag.stopSwipeCard();
					}
				});
				// The dialog is kept in alertSwipe so that later callbacks can dismiss it.
				alertSwipe = builder.create();
				alertSwipe.show();
			}
			
		};		
		
		/**
		 * Shows the commands list and sends the command that matches the chosen row.
		 */
		class CommandButtonListener implements View.OnClickListener {

			private CommandButtonListener() {}

			@Override
			public void onClick(View arg0) {
				ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), 
							android.R.layout.select_dialog_singlechoice, commands);
				AlertDialog.Builder commandBuilder = new AlertDialog.Builder(getActivity());
				commandBuilder.setTitle("Select a Command");
				commandBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            // Returns without feedback if the SDK has not been created.
			            if(secureMag == null){
			            	return;
			            }
			            else if (!secureMag.isReaderConnected()) {
			            	info = "Connect a reader first";
							detail = "";
							handler.post(doUpdateStatus);
							return;
			            }
			            
						// Keeps the lookup into commands in range before the chosen label is
						// shown.
						if(which < commands.length){
							info = "To Send " + commands[which] + " Command ...";
							detail = "";
							handler.post(doUpdateStatus);
						}
						
		            	// A send call returning true means only that the command went out; the
		            	// reply is handled in onReceiveMsgCommandResult, and a false return
		            	// replaces info with a failure message.
		            	switch(which){
	            		case 0:
	            			if(!secureMag.sendCommandGetVersion())
	            				info = "Failed to send GetVersion command";
	            			break;
	            		case 1:
	            			if(!secureMag.sendCommandGetSerialNumber())
	            				info = "Failed to send GetSerialNumber command";
	            			break;
	            		case 2:
	            			if(!secureMag.sendCommandGetSettings())
	            				info = "Failed to send GetSettings command";
	            			break;
	            		case 3:
	            			if(!secureMag.sendCommandEnableTDES())
	            				info = "Failed to send EnableTDES command";
	            			break;
	            		case 4:
	            			if(!secureMag.sendCommandEnableAES())
	            				info = "Failed to send EnableAES command";
	            			break;
	            		case 5:	            			
	            			if(!secureMag.sendCommandGetNextKSN())
	            				info = "Failed to send GetNextKSN command";
	            			break;
	            		case 6:
	            			if(!secureMag.sendCommandDefaultGeneralSettings())
	            				info = "Failed to send DefaultGeneralSettings command";
	            			break;
	            		case 7:
	            			if(!secureMag.sendCommandEnableErrNotification())
	            				info = "Failed to send EnableErrorNotification command";
	            			break;
	            		case 8:
	            			if(!secureMag.sendCommandDisableErrNotification())
	            				info = "Failed to send DisableErrorNotification command";
	            			break;
	            		case 9:
	            			if(!secureMag.sendCommandEnableExpDate())
	            				info = "Failed to send EnableExpDate command";
	            			break;
	            		case 10:
	            			if(!secureMag.sendCommandDisableExpDate())
	            				info = "Failed to send DisableExpDate command";
	            			break;	            			
		            	}
			         }
				});
				commandBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				commandBuilder.create().show();
			}
		}
		
		// Interface callbacks
		@Override
		public void onReceiveMsgConnected() {
			// Logs the callback, then sets the status line directly instead of through the
			// handler.
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgConnected()");
			
			status.setText("Connected");
			if (secureMag != null) {
				// Names the reader type when the SDK object exists; otherwise a generic message is
				// used.
				info = secureMag.getReaderType() + " is connected";
			} else {
				info = "Reader is connected";
			}
			detail = "Note:\nIf USB-KB device is connected, MSR data won't be displayed.\n" +
					"Please switch to USB-HID mode.";
			handler.post(doUpdateStatus);
			Toast.makeText(getActivity(), "Reader Connected", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onReceiveMsgDisconnected() {
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgDisconnected()");
			
			// The swipe dialog is dismissed only if it exists and is on screen.
			if (alertSwipe != null && alertSwipe.isShowing()) {
				alertSwipe.dismiss();
			}
			status.setText("Disconnected");
			info = "Reader disconnected";
			detail = "";
			handler.post(doUpdateStatus);	
		}

		/**
		 * A null or empty reply becomes "Command failed". Otherwise the command ID picks the
		 * message: for the set-commands, a first byte of 0x06 counts as success; the version and
		 * serial replies are decoded as text with the platform charset; settings and KSN show only
		 * a heading. For example, the reply {0x06} for ID 0x02 gives "Enable AES: Success", with
		 * detail showing that single byte in hex. Any ID not listed leaves info unchanged.
		 */
		@Override
		public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgCommandResult()");
			
			if(cmdReturn != null && cmdReturn.length > 0){
				String responseString = new String(cmdReturn);
				switch(commandID){
				case 0x01: // enable TDES
					if(cmdReturn[0] == 0x06)
						info = "Enable TDES: Success";
					else
						info = "Failed to enable TDES";
					break;
				case 0x02: // enable AES
					if(cmdReturn[0] == 0x06)
						info = "Enable AES: Success";
					else
						info = "Failed to enable AES";
					break;
				case 0x03: // get firmware version
					info = "Firmware Version: \n" + responseString;
					break;
				case 0x04: // get settings
					info = "Firmware Settings:";
					break;
				case 0x06: // default general settings
					if(cmdReturn[0] == 0x06)
						info = "Set Default Setting: Success";
					else
						info = "Failed to set Default Setting";
					break;
				case 0x07: // get serial number
					info = "Serial Number: \n" + responseString;
					break;
				case 0x08: // get next ksn
					info = "Next KSN:";
					break;
				case 0x09: // enable error notification
					if(cmdReturn[0] == 0x06)
						info = "Enable Error Notification: Success";
					else
						info = "Failed to enable Error Notification";
					break;
				case 0x0A: // disable error notification
					if(cmdReturn[0] == 0x06)
						info = "Disable Error Notification: Success";
					else
						info = "Failed to disable Error Notification";
					break;				
				case 0x0B: // enable Exp. Date
					if(cmdReturn[0] == 0x06)
						info = "Enable Exp. Date: Success";
					else
						info = "Failed to enable Exp. Date";
					break;
				case 0x0C: // disable Exp. Date
					if(cmdReturn[0] == 0x06)
						info = "Disable Exp. Date: Success";
					else
						info = "Failed to disable Exp. Date";
					break;
				// For the mode switches, success is only logged, so info keeps the text that
				// switchToHID or switchToKB set.
				case 0x10: // switch to hid mode
					if(cmdReturn[0] == 0x06)
						Log.i(DEMO_LOG, "Changed to HID mode successfully");
					else
						info = "Failed to switch to USB-HID mode";
					break;
				case 0X11: // switch to kb mode
					if(cmdReturn[0] == 0x06)
						Log.i(DEMO_LOG, "Changed to KB mode successfully");
					else
						info = "Failed to switch to USB-KB mode";
					break;
				}

				// Every non-empty reply also has its raw bytes shown in hex in the detail area.
				detail = Common.getHexStringFromBytes(cmdReturn, cmdReturn.length);
				handler.post(doUpdateStatus);
			} else {
				info = "Command failed";
				detail = "";
				handler.post(doUpdateStatus);
			}
		}

		@Override
		public void onReceiveMsgCommandTimeout() {
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgcommandTimeout()");
			
			// Clears detail so that output from an earlier command does not stay next to the
			// timeout message.
			info = "Timeout on command...";
			detail = "";
			handler.post(doUpdateStatus);
		}

		/**
		 * Both runnables go to the same handler and run in the order posted: first the swipe
		 * dialog opens, then the text areas are updated.
		 */
		@Override
		public void onReceiveMsgToSwipeCard() {
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgToSwipeCard()");
			
			info = "Waiting for card data...";
			detail = "";
			handler.post(doSwipeProgressBar);
			handler.post(doUpdateStatus);			
		}

		@Override
		public void onReceiveMsgCardData(byte[] cardData) {
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgCardData()");
			
			if(alertSwipe != null)
				alertSwipe.dismiss();
			// The card bytes are shown twice: as text decoded with the platform charset, and as
			// hex in the detail area.
			info = new String(cardData);
			detail = Common.getHexStringFromBytes(cardData, cardData.length);
			handler.post(doUpdateStatus);			
		}

		@Override
		@Deprecated
		public void onReceiveMsgSwipeTimeout() {
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgSwipeTimeout()");
			
			// Closes the swipe dialog only if it is showing, then reports the timeout.
			if (alertSwipe != null && alertSwipe.isShowing()) {
				alertSwipe.dismiss();
			}
			info = "Swipe Timeout";
			detail = "";
			handler.post(doUpdateStatus);			
		}

		@Override
		public void onReceiveMsgFailureInfo(int what) {
			Log.i(DEMO_LOG, "Callback received: onReceiveMsgFailureInfo()");
			
			// Codes 101 to 103 have their own messages; any other code is shown as a number, so an
			// unknown 205 shows "Error code: 205".
			switch(what) 
			{
				case 101:
					info = "Error; Access permission is denied.";
					break;
				case 102:
					info = "Error; Detected incorrect data format.";
					break;
				case 103:
					info = "Error; Detected incorrect card data.";
					break;
				default:
					info = "Error code: " + what;
					break;
			}			
			detail = "";
			handler.post(doUpdateStatus);
		}		

		/***
		 * Listener for swipe button
		 */
		private class SwipeButtonListener implements View.OnClickListener
		{
			/**
			 * Starts a swipe only when the SDK object exists and a reader is connected; otherwise
			 * the tap does nothing and gives no feedback.
			 */
			@Override
			public void onClick(View arg0) {
				if(secureMag == null) return;
				
				if (!secureMag.isReaderConnected()) return;
				
				secureMag.startSwipeCard();				
			}
		}

	}
}
