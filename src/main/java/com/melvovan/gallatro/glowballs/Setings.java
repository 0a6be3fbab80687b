/*
 * Settings screen for a light controller reached over Bluetooth LE. It edits the light count,
 * shuffle mode, effect time and a four-digit password, and pushes them to the controller. Tapping
 * the update icon or confirming a new password calls sendingData, which scans when no device is
 * known and otherwise sends the stored password or a TRS command. Each reply arrives in
 * handleData, which moves ble_state through a password check, an optional firmware version check
 * and a packet transfer, and then through SET_SHUFFLE and SET_PLAYLENGTH. Shuffle mode, effect
 * time and a new password are saved to TinyDB only when the matching reply arrives, and listeners
 * are registered in onResume and removed in onPause.
 */
package com.melvovan.gallatro.glowballs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixmezo.melodysmart.DataService;
import com.ixmezo.melodysmart.DeviceInfoService;
import com.ixmezo.melodysmart.I2CService;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.ixmezo.melodysmart.MelodySmartListener;
import com.ixmezo.melodysmart.RemoteCommandsService;
import com.gallatro.classes.EshowFile;
import com.gallatro.classes.MyDB;
import com.gallatro.classes.ScanMelody;
import com.gallatro.classes.TinyDB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Setings extends BleActivity implements MelodySmartListener,ScanMelody.MelodyScanListener {
	
	TextView timeEffectView,currentPasswordView;
	List<EshowFile> playList;
	MyDB myDB;
	TinyDB tinyDB;
	/**
	 * shuffleValue is the literal "ON" or "OFF" that follows SET_SHUFFLE. password is the one in
	 * force, and newpassword is the one waiting for the controller's RSP_PASS reply.
	 */
	String timeEffectAppendTxt,shuffleValue,password,oldpassword,newpassword;
	ToggleButton noOfLightsButton,shuffleModeButton;
	/**
	 * toggleCheck mirrors the light-count toggle and is what the playlist warning's Yes saves.
	 */
	boolean toggleCheck,isLights160,isShuffleModeOn;
	ProgressDialog progressDialog;
	private NumberPicker numpicMin,numpicSec;
	/**
	 * timeEffectValue is the effect time in whole seconds, and Min and Sec split it for the label,
	 * so 75 gives 1 and 15.
	 */
	int timeEffectValue,timeEffectMin,timeEffectSec;
	RelativeLayout timeEffectSetting,setPassword;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	Button setPassOk,cancelPassSet;
	EditText passwordEdtTxt,confirmPassworEdtTxt;
	private MelodySmartDevice melodySmartDevice;
	ImageView updateControllerView;
	private Dialog setPasswordDialog;
	private AlertDialog connectingDialog;
	/**
	 * Stays true until a firmware transfer reports RSP_VERSIONSENT. Until then each RSP_PASSOK
	 * leads to REQ_VERSION instead of going straight to SET_SHUFFLE.
	 */
	boolean isSettingFirstLaunch = true;
	/**
	 * Set by a confirmed password dialog so that RSP_PASSOK leads to SET_PASS. It is cleared when
	 * the controller accepts or rejects the new password.
	 */
	boolean settingPassword = false;
	/**
	 * Tells handleData which reply is expected, since every reply is read in light of this state.
	 */
	private BleState ble_state = BleState.SENDING_PASSWORD;
	
	/**
	 * Posts to the main thread, both for the delayed first command and for alerts raised from BLE
	 * callbacks.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	
	private DataService.Listener dataServiceListener = new DataService.Listener() {
		@Override
		public void onConnected(final boolean found) {
			Log.d("Setings", (found ? "Connected " : "Not connected  ") + "to MelodySmart data service");
    		if (found) { melodySmartDevice.getDataService().enableNotifications(true); }
	        runOnUiThread(new Runnable() {public void run() {
	        	if(connectingDialog.isShowing())
		    			connectingDialog.setMessage("Updating Controller...");
	        	if (!found) Toast.makeText(Setings.this, "MelodySmart service not found on the remote device.", Toast.LENGTH_LONG).show();
	        	else{
        			handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// isTrsReady is false after a firmware transfer began, so TRS is sent
							// instead of the password. The RSP_READY reply to TRS is then handled
							// in IDLE.
							if(isTrsReady){
								ble_state = BleState.SENDING_PASSWORD;
		            			melodySmartDevice.getDataService().send(("PASSWORD "+ password).getBytes());
							}
			            	else{
			            		ble_state = BleState.IDLE;
			            		melodySmartDevice.getRemoteCommandsService().send("TRS");
			            	}
						}
					}, 3000);
	        	}
       }});}
		@Override
		public void onReceived(byte[] data) {
			// Every data-service reply goes through the state machine in handleData.
			handleData(data);
		}
	};
	/**
	 * Cleared on BEGIN_VERSION and set again on RSP_READY; it picks PASSWORD or TRS as the first
	 * command.
	 */
	private boolean isTrsReady = true;
	private int transfer_length=0;
	/**
	 * Highest version among the assets, as major*1000+minor, with new_firmware holding its two
	 * parts. Both are fields, so the best seen so far is kept across RSP_VERSION replies.
	 */
	private int new_firmware_version =-1;
	private int[] new_firmware=new int[2];
	/**
	 * Open stream on the asset with the highest version, read whole by makePackets.
	 */
	private InputStream firmwareStream=null;
	private I2CService.Listener i2cListener = new I2CService.Listener() {
		@Override public void onConnected(boolean isConnected) { }
		@Override public void handleReply(boolean isWrite, byte[] data) { }
	};
	private DeviceInfoService.Listener deviceInfoListener = new DeviceInfoService.Listener() {
		@Override public void onConnected(final boolean found) { }
		@Override public void onInfoRead(final DeviceInfoService.INFO_TYPE infoType, final String infoData) { }
	};
	private RemoteCommandsService.Listener remoteCommandsListener = new RemoteCommandsService.Listener() {
		@Override
		public void onConnected(boolean isConnected) { }
		@Override
		public void handleReply(final byte[] data) { }
	};
	
	/**
	 * packetbuffer is the window just sent, and savebuffer is a copy of it for resends after
	 * RSP_PACKETBAD. transfer_i is the next offset into encbuffer, and transfer_size is the
	 * escaped image length.
	 */
	private byte[] packetbuffer = new byte[20];
	private byte[] savebuffer = new byte[20];
	private int transfer_i;
	private int transfer_size = 0;
	/**
	 * Highest whole percent of the image sent so far; makePackets resets it to 0.
	 */
	private int prevpercent = 0;

	/**
	 * Bytes per firmware packet, and also the size of the spare tail added to encbuffer.
	 */
	private int TRS_BUFFER_SIZE = 100; 
	
	@Override
	public void onDestroy() {super.onDestroy();

    }
	/**
	 * Shows a one-button message. Callers on BLE callback threads post it through handler so it
	 * runs on the main thread.
	 */
	void alert( String s ) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(s);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }
	@Override
	protected void onResume() {
		// Registering here and removing in onPause means no listener from this screen is
		// registered while it is paused.
		melodySmartDevice.registerListener(this);
		melodySmartDevice.getDataService().registerListener(dataServiceListener);
		melodySmartDevice.getRemoteCommandsService().registerListener(remoteCommandsListener);
		super.onResume();
	}
	@Override
	protected void onPause() {
		melodySmartDevice.getDataService().unregisterListener(dataServiceListener);
		melodySmartDevice.getRemoteCommandsService().unregisterListener(remoteCommandsListener);
		melodySmartDevice.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Lifts StrictMode checks for the main thread, so disk or network work there is not
        // flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        setContentView(R.layout.activity_settings);
       // Keeps the screen on while this screen is shown, which covers long firmware transfers.
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
       
       // The shared device instance used by every send below.
       melodySmartDevice = MelodySmartDevice.getInstance();
       
       setPassword = (RelativeLayout)findViewById(R.id.row4);
       setPassword.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The row stays disabled while the dialog is open so it cannot be opened twice. Both
			// dialog buttons enable it again.
			setPassword();
			setPassword.setEnabled(false);
		}
	});
		timeEffectSetting = (RelativeLayout) findViewById(R.id.row2);
		timeEffectSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				show(null);
			}
		});
		
		tinyDB = new TinyDB(this);
		myDB = new MyDB(this);
		playList = myDB.getPlaylist();
	
		isLights160 = tinyDB.getBoolean("isLights160");
		timeEffectValue = tinyDB.getInt("timeEffectValue");
		// An effect time of 0 is not allowed, so a stored 0 becomes 30 seconds.
		if (timeEffectValue == 0) {
			timeEffectValue = 30;
		}
		
		noOfLightsButton = (ToggleButton) findViewById(R.id.number_of_lighs_toggleButton);
		noOfLightsButton.setChecked(isLights160);
		noOfLightsButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				toggleCheck = isChecked;
			}
		});
		// The click runs after the checked state has already flipped, and the warning's No flips
		// it back.
		noOfLightsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				defaultPlaylistWarning();
			}
		});

		isShuffleModeOn = tinyDB.getBoolean("isShuffleModeOn");
		// Shuffle changes stay in memory only, until the controller answers RSP_SHUFFLE.
		shuffleValue = (isShuffleModeOn ? "ON" : "OFF");
		shuffleModeButton = (ToggleButton) findViewById(R.id.shuffle_mode_toggleButton);
		shuffleModeButton.setChecked(isShuffleModeOn);
		shuffleModeButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				shuffleValue = (isChecked ? "ON" : "OFF");
			}
		});
		timeEffectView = (TextView) findViewById(R.id.effect_time_Textview);
		// Under a minute the label shows two-digit seconds, so 5 gives "05 sec". Otherwise it
		// shows "0M:SS min", so 75 gives "01:15 min". show() parses this label back, so both
		// formats must match.
		timeEffectMin = timeEffectValue/60;
		timeEffectSec = (timeEffectValue)%60;
		
		if (timeEffectMin == 0) {
			//time secs
			timeEffectAppendTxt = " sec";
			if (timeEffectSec <10) {
				timeEffectView.setText("0"+String.valueOf(timeEffectSec)+" sec");
			} else {
				timeEffectView.setText(String.valueOf(timeEffectSec)+" sec");
			}
		} else {
			//time mins
			timeEffectAppendTxt = " min";
			if (timeEffectSec <10) {
				timeEffectView.setText("0"+String.valueOf(timeEffectMin)+":"+"0"+String.valueOf(timeEffectSec)+" min");
			} else {
				timeEffectView.setText("0"+String.valueOf(timeEffectMin)+":"+String.valueOf(timeEffectSec)+" min");
			}
			
		}
		

		// The label shows the password in force, with "0000" as the fallback.
		password = tinyDB.getString("password");		
		if (password == "") {
			password = "0000";
		}
		currentPasswordView = (TextView) findViewById(R.id.currentPassword);
		currentPasswordView.setText("Current Password: "+password);
		
		updateControllerView = (ImageView) findViewById(R.id.update_controller_icon);
		// The update icon sends the current shuffle and effect time through the same connect path
		// as a password change.
		updateControllerView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendingData();
			}
		});
		
	}
	/**
	 * Yes replaces the playlist with the defaults and saves toggleCheck under both light-count
	 * keys. No toggles the button back, and its check listener then resets toggleCheck too.
	 */
	public void defaultPlaylistWarning(){
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_default_playlist_warning);
		Button no = (Button) d.findViewById(R.id.noButton);
		Button yes = (Button) d.findViewById(R.id.yesButton);
		no.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				noOfLightsButton.toggle();
				d.dismiss();
			}
		});
		yes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myDB.deletePlaylist();
				Playlist playList = new Playlist();
				myDB.updatePlaylist(playList.getDefaultPlaylist(), playList.getDefaultTags(),
						playList.getDefaultGmt(), playList.getDefaultIsSentList(), playList.getDefaultPlaybackList(), 
						playList.getDefaultGmt80List(), playList.getDefaultGmt160List());
				tinyDB.putBoolean("isLights160",toggleCheck);
				tinyDB.putBoolean("isLights160Animation",toggleCheck);
				
				d.dismiss();
			}
		});		
		d.show();
	}
	/**
	 * Values are minutes 0-9 plus seconds in 5-second steps, so OK gives min*60+index*5. Minutes 2
	 * and index 3 give 135 and the label "02:15 min". The label changes at once, but
	 * timeEffectValue is saved only after RSP_PLAYLENGTH.
	 */
	public void show(View v)
	{
		// custom dialog
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_time_effect);
		Button ok = (Button) d.findViewById(R.id.buttonOK);
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 0:00 is refused here. Normally the picker listeners already prevent it by moving
				// seconds to index 1, which is 5 s.
				if (numpicMin.getValue() == 0 && numpicSec.getValue() == 0) {
					Toast.makeText(Setings.this, "Effect Time can't be 0:0", Toast.LENGTH_LONG).show();
				} else {
					// The unit comes from the minute picker's listener, where any minute above 0
					// means " min".
					if (timeEffectAppendTxt.equals(" min")) {
						if (numpicSec.getValue()*5 < 10) {
							timeEffectView.setText("0"+numpicMin.getValue()+":"+"0"+numpicSec.getValue()*5+timeEffectAppendTxt);
							timeEffectValue = numpicMin.getValue()*60 + numpicSec.getValue()*5;
						} else {
							timeEffectView.setText("0"+numpicMin.getValue()+":"+numpicSec.getValue()*5+timeEffectAppendTxt);
							timeEffectValue = numpicMin.getValue()*60 + numpicSec.getValue()*5;
						}
						
					} else {
						if (numpicSec.getValue()*5 < 10) {
							timeEffectView.setText("0"+numpicSec.getValue()*5+timeEffectAppendTxt);
							timeEffectValue = numpicMin.getValue()*60 + numpicSec.getValue()*5;
						} else {
							timeEffectView.setText((numpicSec.getValue()*5)+timeEffectAppendTxt);
							timeEffectValue = numpicMin.getValue()*60 + numpicSec.getValue()*5;
						}
						
					}
					
					d.dismiss();
				}
			}
		});
		numpicMin = (NumberPicker) d.findViewById(R.id.npMinutes);
		numpicMin.setMinValue(0);
		numpicMin.setMaxValue(9);
		numpicMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				int secValue = numpicSec.getValue();
				// Both pickers at zero would give 0 s, so seconds jump to index 1.
				if (newVal == 0 && secValue == 0) {
					numpicSec.setValue(1);
				}
				if (newVal == 0) {
					timeEffectAppendTxt = " sec";
				} else {
					timeEffectAppendTxt = " min";
				}
			}
		});
		// seconds are picked in steps of 5
		numpicSec = (NumberPicker) d.findViewById(R.id.npSeconds);
		final String[] displayedValues  = {"00","05","10","15","20","25","30","35","40","45","50","55"};
		numpicSec.setMinValue(0);
		numpicSec.setMaxValue(displayedValues.length - 1);
		numpicSec.setDisplayedValues(displayedValues);
		numpicSec.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				int minValue = numpicMin.getValue();
				if (minValue == 0 && newVal == 0) {
					numpicSec.setValue(1);
				}
			}
		});
		
		// Blocking descendant focus keeps the pickers' text fields from taking focus and raising
		// the keyboard.
		numpicMin.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		numpicSec.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	    d.show();
	    // Pickers start from the label, which is read after show(). "01:15 min" splits into "01"
	    // and "15 min", giving minute 1 and seconds index 3, while "30 sec" gives index 6.
	    String Time = timeEffectView.getText().toString().trim();
	    // The unit follows the label, as a dialog left without OK may have changed it.
	    timeEffectAppendTxt = Time.endsWith(" min") ? " min" : " sec";
	    if (timeEffectAppendTxt.equals(" min")) {
	    	if (Time.length() > 0)
			{
				String time[]=Time.split(":");
				int min = Integer.parseInt(time[0].trim());
				String getSeconds[] = time[1].split(" ");
				int sec = Integer.parseInt(getSeconds[0].trim());
				numpicMin.setValue(min);
				numpicSec.setValue(sec/5);
			}
			
		} else {
			if (Time.length() > 0)
			{
				
				String time[]=Time.split(" ");
				int sec = Integer.parseInt(time[0].trim());
				numpicSec.setValue(sec/5);
			}
			
		}
	    
	    
	}
	
    /**
     * Non-cancelable dialog. OK checks for four digits and then that both fields match, clearing
     * fields on failure. On success it stores newpassword, sets settingPassword and starts the
     * connect path, which first sends the current password.
     */
    public void setPassword(){
    	setPasswordDialog = new Dialog(this);
    	setPasswordDialog.setCancelable(false);
    	setPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setPasswordDialog.setContentView(R.layout.dialog_set_password);
    	passwordEdtTxt = (EditText) setPasswordDialog.findViewById(R.id.passwordEdtTxt);
    	confirmPassworEdtTxt = (EditText) setPasswordDialog.findViewById(R.id.confirmPasswordEdtTxt);
    	setPassOk = (Button) setPasswordDialog.findViewById(R.id.okButton);
    	setPassOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String passWord = passwordEdtTxt.getText().toString();
				String confirmPassword = confirmPassworEdtTxt.getText().toString();
				if (!isValidPassword(passWord)) {
					passwordEdtTxt.setError("Password must be 4 digits");
					passwordEdtTxt.setText("");
					passwordEdtTxt.requestFocus();
				} else if (!matchPassword(passWord,confirmPassword)){
					confirmPassworEdtTxt.setError("Passwords don't match");
					passwordEdtTxt.setText("");
					confirmPassworEdtTxt.setText("");
					passwordEdtTxt.requestFocus();
				} else {

					newpassword = passWord;
					settingPassword = true;
					sendingData();
		            setPassword.setEnabled(true);
					setPasswordDialog.dismiss();
				}
			}
		});
    	cancelPassSet = (Button) setPasswordDialog.findViewById(R.id.cancelButton);
    	cancelPassSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPassword.setEnabled(true);
				setPasswordDialog.dismiss();
			}
		});
    	setPasswordDialog.show();
    }
    /**
     * The whole input must be exactly four digits: "1234" passes, while "123", "12345" and "12a4"
     * fail.
     */
    private boolean isValidPassword(String password)
    {
                String PASSWORD_PATTERN = "\\d{4}";

                Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
                Matcher matcher = pattern.matcher(password);
                return matcher.matches();
    }

    /**
     * Returns false when pass is null, or when ConfirmPass is null or differs.
     */
    private boolean matchPassword(String pass,String ConfirmPass){
    	if (pass != null && pass.equals(ConfirmPass)) {
			return true;
		} else {
			return false;
		}
    }
    /**
     * Uses connectingDialog, which sendingData creates before any scan or connect.
     */
    public void onDeviceConnected() {
        runOnUiThread(new Runnable() {public void run() {
        	connectingDialog.setMessage("Discovering MelodySmart service...");
        	GMTApplication.isDeviceConnect = true; 
        }});
    }
    /**
     * Clears the shared device globals, so the next sendingData scans again.
     */
    public void onDeviceDisconnected() {
        runOnUiThread(new Runnable() {public void run() {
        	if (connectingDialog != null && connectingDialog.isShowing()) {connectingDialog.cancel();}
            GMTApplication.gMTDevice = null;
            GMTApplication.isDevicePresent = false;
            GMTApplication.isDeviceConnect = false;
            Toast.makeText(Setings.this, "Disconnected from the device.", Toast.LENGTH_LONG).show();
        }});
    }
	
    public void onOtauAvailable() { }
    public void onOtauRecovery() { }
    /**
     * Decodes the reply with the default charset and dispatches on ble_state, matching each reply
     * by prefix. Unknown replies are ignored or logged in most states. They raise an error alert
     * in SETTING_TIME_EFFECT and a toast in SENDING_PASSWORD.
     */
    @SuppressWarnings("incomplete-switch")
	private void handleData(byte[] buffer) {
    	if (buffer == null) { return; }
    	String datastring = new String( buffer );
		int response_version = -1;
		String firmware_name = "";
		String[] firmware;
		int firmware_version = -1;
		String[] filelist;
		String[] ver_num;
		switch (ble_state) {
		case IDLE:
			// RSP_READY answers a TRS: the controller is marked ready and the settings sequence
			// starts.
			if(datastring.startsWith("RSP_READY")){
				Log.d("FIRMWARE", "RSP_READY");
				isTrsReady =  true;
				ble_state = BleState.SETTING_SHUFFLE_MODE;
		    	String setShuffle = "SET_SHUFFLE "+shuffleValue;
		    	Log.d("SettingBle", "Setting shuffle value "+setShuffle);
		        melodySmartDevice.getDataService().send(setShuffle.getBytes());
			}
		
			break;
		case SETTING_SHUFFLE_MODE:
			if(datastring.startsWith("RSP_SHUFFLE")){
				ble_state = BleState.SETTING_TIME_EFFECT;
            	Log.d("SettingBle", "got shuffle response "+datastring);
            	Log.d("SettingBle", "Setting playlength value "+timeEffectValue);
            	melodySmartDevice.getDataService().send(("SET_PLAYLENGTH "+timeEffectValue).getBytes());
            	// Shuffle is saved only now that the controller has confirmed it.
            	if (shuffleValue.equals("ON")) {
            		tinyDB.putBoolean("isShuffleModeOn", true);
				} else {
					tinyDB.putBoolean("isShuffleModeOn", false);
				}
			}
			else if(datastring.startsWith("RSP_PASSOK")){
				String setShuffle = "SET_SHUFFLE "+shuffleValue;
            	Log.d("SettingBle", "Setting shuffle value "+setShuffle);
                melodySmartDevice.getDataService().send(setShuffle.getBytes());
			} else{
				if(wakeLock != null)wakeLock.release();
				Log.d("SettingBle",datastring);
			}
			break;
		case SETTING_TIME_EFFECT:
			if(datastring.startsWith("RSP_PLAYLENGTH")){
				// Effect time is saved only on confirmation, and this reply ends a successful
				// update.
				tinyDB.putInt("timeEffectValue", timeEffectValue);
				Log.d("SettingBle", "got playlength response "+datastring);
				if(connectingDialog.isShowing())connectingDialog.cancel();
				handler.post(new Runnable() {
					@Override public void run() {
						alert("Settings have been updated");
					}
				});
				if(wakeLock != null)wakeLock.release();
			} else{
				// Any other reply ends the sequence with an error alert. The state stays
				// SETTING_TIME_EFFECT until the next sendingData resets it.
				if(wakeLock != null)wakeLock.release();
				handler.post(new Runnable() {
					@Override public void run() {
						alert("There was an error with updating settings. Please try again.");
					}
				});
				Log.d("SettingBle",datastring);
			}
			break;
			case SENDING_PASSWORD:
				if(datastring.startsWith("RSP_PASSOK")){
					// When no password change is pending, first launch closes the dialog and
					// requests the version. The state stays SENDING_PASSWORD so RSP_VERSION is
					// handled in this case; later runs go straight to shuffle.
					if(!settingPassword){
						if(isSettingFirstLaunch){
							if(connectingDialog.isShowing())connectingDialog.cancel();
							Log.d("firmware", "Requesting version");
							melodySmartDevice.getDataService().send("REQ_VERSION".getBytes());
						}else{
							Log.d("SettingBle", "GOT PASSWORD RESPONSE "+datastring);
							ble_state = BleState.SETTING_SHUFFLE_MODE;
					    	String setShuffle = "SET_SHUFFLE "+shuffleValue;
					    	Log.d("SettingBle", "Setting shuffle value "+setShuffle);
					        melodySmartDevice.getDataService().send(setShuffle.getBytes());
						}
					}else{
						// A pending password change sends SET_PASS with the new password once the
						// current one is accepted.
						Log.d("SettingBle", "GOT PASSWORD RESPONSE "+datastring);
						ble_state = BleState.SETTING_PASSWORD;
						melodySmartDevice.getDataService().send(("SET_PASS "+newpassword).getBytes());
				    	Log.d("SettingBle", "Setting Password");
					}
				}else if(datastring.startsWith("RSP_INVALID")){
					// RSP_INVALID to PASSWORD is only logged, and the connecting dialog stays
					// open.
					Log.d("SettingBle", "RSP_INVALID SENDING PASSWORD");
				}else if(datastring.startsWith("RSP_VERSION")){
					Log.d("firmware", "RSP_VERSION");
					ver_num = datastring.split(" ")[1].split("_");
					// Major and minor compare in that order. For example, "RSP_VERSION 1_4" gives
					// 1004.
					response_version = Integer.parseInt(ver_num[0]) * 1000 + Integer.parseInt(ver_num[1]);
					AssetManager assManager = getApplicationContext().getAssets();
					try {
						filelist = assManager.list("");
						// Asset names containing "gtb" must start with "<major>_<minor>". For
						// example, "2_3.gtb" gives 2003. Only the highest version is kept, and
						// firmwareStream is left open on that file.
						for(String filename : filelist){
							if(filename.toLowerCase().contains("gtb")){
								firmware_name = filename;
								firmware=firmware_name.split("\\.")[0].split("_");
								firmware_version = Integer.parseInt(firmware[0]) * 1000 + Integer.parseInt(firmware[1]);
								if(firmware_version > new_firmware_version){
									new_firmware_version = firmware_version;
									new_firmware[0] = Integer.parseInt(firmware[0]);
									new_firmware[1] = Integer.parseInt(firmware[1]);
									firmwareStream = assManager.open(filename);
								}
							}
						}
						// With no gtb asset the version stays -1 and the settings are sent
						// directly. When the asset is newer, the image is escaped first so SVER
						// carries the escaped length and the version, as in "SVER 4 2_3".
						if(new_firmware_version != -1){
							if(response_version < new_firmware_version){
								makePackets(firmwareStream);
								Log.d("firmware", "SVER COMMAND");
								melodySmartDevice.getDataService().send(("SVER " + transfer_size + " " + new_firmware[0] + "_" + new_firmware[1]).getBytes());
							}else{
								Log.d("SettingBle", "GOT PASSWORD RESPONSE "+datastring);
								ble_state = BleState.SETTING_SHUFFLE_MODE;
						    	String setShuffle = "SET_SHUFFLE "+shuffleValue;
						    	Log.d("SettingBle", "Setting shuffle value "+setShuffle);
						        melodySmartDevice.getDataService().send(setShuffle.getBytes());
							}
						}else{
							Log.d("SettingBle", "GOT PASSWORD RESPONSE "+datastring);
							ble_state = BleState.SETTING_SHUFFLE_MODE;
					    	String setShuffle = "SET_SHUFFLE "+shuffleValue;
					    	Log.d("SettingBle", "Setting shuffle value "+setShuffle);
					        melodySmartDevice.getDataService().send(setShuffle.getBytes());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else if(datastring.startsWith("BEGIN_VERSION")){
					// The transfer starts here. isTrsReady is cleared so the next connect sends
					// TRS, and the first 100-byte packet goes out from offset 0.
					isTrsReady = false;
					ble_state = BleState.SENDING_VERSION;
					Log.d("firmware", "BEGIN VERSION");
					
					runOnUiThread(new Runnable() {public void run() {
						progressDialog = new ProgressDialog(Setings.this);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}});
					sendPacket(encbuffer,TRS_BUFFER_SIZE);
					
				}else if(datastring.startsWith("RSP_READY")){
					// RSP_READY here also skips straight to the settings sequence.
					isTrsReady =  true;
					if(connectingDialog.isShowing())connectingDialog.cancel();
					ble_state = BleState.SETTING_SHUFFLE_MODE;
			    	String setShuffle = "SET_SHUFFLE "+shuffleValue;
			    	Log.d("SettingBle", "Setting shuffle value "+setShuffle);
			        melodySmartDevice.getDataService().send(setShuffle.getBytes());
					
				}else{
					if(connectingDialog.isShowing())connectingDialog.cancel();
					runOnUiThread(new Runnable() {public void run() {
						Toast.makeText(Setings.this, "Settings couldn't send.", Toast.LENGTH_SHORT).show();
					}});
				}
				break;
			case SETTING_PASSWORD:
				// The space after RSP_PASS keeps RSP_PASSOK from matching, so the reply must echo
				// the new password.
				if(datastring.startsWith("RSP_PASS "+newpassword)){
					if(connectingDialog.isShowing())connectingDialog.cancel();
					settingPassword = false;
					// password and oldpassword are updated on the UI thread. password, the one in
					// force, is what the label reverts to if a later change is rejected.
					runOnUiThread(new Runnable() {public void run() {
						currentPasswordView.setText("Current Password: "+newpassword);
						oldpassword=password;
						password=newpassword;
						tinyDB.putString("password", password);
					}});
					handler.post(new Runnable() {
						@Override public void run() {
							alert("Your password was changed successfully.");
						}
					});
					Log.d("SettingBle","RSP_PASS");
				}else if(datastring.startsWith("RSP_INVALID")){
					if(connectingDialog.isShowing())connectingDialog.cancel();
					settingPassword = false;
					tinyDB.putString("password", password);
					runOnUiThread(new Runnable() {public void run() {
						currentPasswordView.setText("Current Password: "+password);
					}});
					handler.post(new Runnable() {
						@Override public void run() {
							alert("There was a problem with changing your password. Please try again.");
						}
					});
					Log.d("SettingBle", "RSP_INVALID SETTING PASSWORD");
				}else{
					Log.d("SettingBle", "UNKNOWN RESPONSE SETTING PASSWORD");
				}
				break;
			case SENDING_VERSION:
				if(datastring.startsWith("RSP_PACKETOK")){
					// Integer math: transfer_i 300 of transfer_size 1200 gives 25.
					if(transfer_i*100/transfer_size > prevpercent){
						prevpercent = transfer_i*100/transfer_size;
					}
					// Each RSP_PACKETOK sends the next window from the current transfer_i.
					sendPacket(encbuffer,TRS_BUFFER_SIZE);
	                Log.d("firmware", "RSP_PACKETOK");
				}else if(datastring.startsWith("RSP_PACKETBAD")){
					// A bad packet is sent again from savebuffer, and transfer_i is not moved
					// back.
					resendPacket();
				}else if(datastring.startsWith("RSP_VERSIONSENT")){
					Log.d("firmware", "RSP_VERSIONSENT");
					// A finished transfer stops further version checks and sends TRS. The
					// RSP_READY reply in IDLE then sends the settings.
					isSettingFirstLaunch=false;
					if(progressDialog.isShowing())progressDialog.dismiss();
					ble_state = BleState.IDLE;
					melodySmartDevice.getRemoteCommandsService().send("TRS");
				}else if(datastring.startsWith("RSP_TRANSFERFAIL")){
					// A failed transfer also goes to IDLE with TRS, but isSettingFirstLaunch stays
					// true, so the next password acceptance asks for the version again.
					if(progressDialog.isShowing())progressDialog.cancel();
					ble_state = BleState.IDLE;
					melodySmartDevice.getRemoteCommandsService().send("TRS");
				}
				break;
		}
	}
	@Override
	public void onMelodyScan(boolean isDevicePresent) {
        // Connects to the address held in GMTApplication.gMTDevice and shows any exception's
        // message. Without a device it closes the dialog and offers a retry.
        if (isDevicePresent) {try {
        	melodySmartDevice.connect(GMTApplication.gMTDevice.getAddress());}
        	catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
        }else{
			if(connectingDialog.isShowing())
				connectingDialog.cancel();
			Toast.makeText(Setings.this, "device not present.", Toast.LENGTH_LONG).show();
			dialogConnect();
        }
		
	}
	/**
	 * Entry point for each update or password change. Without Bluetooth support it only toasts,
	 * and with Bluetooth off it asks the system to enable it and stops. With no known device it
	 * scans and waits for onMelodyScan; otherwise it sends the first command at once.
	 */
	private void sendingData() {
		ScanMelody scanMelody = new ScanMelody(Setings.this);
		if (scanMelody.isDeviceSupport()) {
            if (scanMelody.isBluetoothEnabled()) {
            	if (GMTApplication.gMTDevice == null) {
            		scanMelody.startScaning();
            		// The dialog must exist before scanning, because the connection callbacks
            		// update and cancel it.
            		connectingDialog = new AlertDialog.Builder(Setings.this).setMessage("Scanning device...").setTitle(R.string.app_name).create();
					connectingDialog.show();
				}else{
					connectingDialog = new AlertDialog.Builder(Setings.this).setMessage("Updating Controller...").setTitle(R.string.app_name).create();
	            	connectingDialog.show();
					if(isTrsReady){
						ble_state = BleState.SENDING_PASSWORD;
		    			melodySmartDevice.getDataService().send(("PASSWORD "+ password).getBytes());
					}
	            	else{
	            		ble_state = BleState.IDLE;
	            		melodySmartDevice.getRemoteCommandsService().send("TRS");
	            	}
				}
			} else {
				final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, ScanMelody.REQUEST_ENABLE_BT);
			}
		} else {
			Toast.makeText(Setings.this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			
		}
	}
	private Dialog sendPatternDialog;
	private void dialogConnect(){
    	// Shown only while no device is known, and Continue runs sendingData again.
    	if (GMTApplication.gMTDevice == null) {
    		Log.d("STEPS", "step2");
    	     sendPatternDialog = new Dialog(this);
    	     sendPatternDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	     sendPatternDialog.setCancelable(false);
    	     sendPatternDialog.setTitle("SEND FILE");
    	     sendPatternDialog.setContentView(R.layout.dialog_connect);
    	        Button cntinuBtn = (Button) sendPatternDialog.findViewById(R.id.continueButton);
    	        cntinuBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendingData();
						sendPatternDialog.cancel();
					}
				});
    	 sendPatternDialog.show();
		}
    }
	/**
	 * Sends the pktsize-byte window at transfer_i and advances it, so transfer_i 200 sends bytes
	 * 200-299 and leaves 300. Arrays.copyOfRange pads with zero bytes past the end of msg, and
	 * encbuffer's spare tail keeps the last window's start inside the array.
	 */
	private void sendPacket(byte[] msg, int pktsize) {
		packetbuffer = Arrays.copyOfRange(msg, transfer_i, transfer_i+pktsize);
		melodySmartDevice.getDataService().send(packetbuffer);
		savebuffer = Arrays.copyOfRange(msg, transfer_i, transfer_i+pktsize);
		transfer_i+=pktsize;
	}
	
	private void resendPacket() {
		melodySmartDevice.getDataService().send(savebuffer);
	}
	private int webj=0;
    private InputStream webinput=null;
    private byte[] webbuffer;
    private byte[] encbuffer;
    /**
     * Reads the image twice: once to learn its length, then again into webbuffer after reset(). It
     * then escapes the image into encbuffer and sets transfer_i and transfer_size for the
     * transfer.
     */
    private void makePackets(InputStream inputStream){
    	webinput = inputStream;
		int dataread = 0;
		try {
			int BUFFER_SIZE = 1024;
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();     
		    byte[] buf = new byte[BUFFER_SIZE]; 
		    int len;
		    try {
		        while ((len = webinput.read(buf, 0, BUFFER_SIZE)) != -1) {
		            bos.write(buf, 0, len);
		        }
		    } catch (IOException e1) {e1.printStackTrace();}
		    // Here transfer_size is the raw length; it is replaced by the escaped length below.
		    transfer_size = bos.toByteArray().length;
		} catch (Exception e) { return; }
		webbuffer = new byte[transfer_size];
		webj=0;
        
        try {
			// The second read needs reset() to rewind the stream.
			webinput.reset();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Reads until webj reaches the raw length, then runs the escape step once and leaves the
		// loop.
		while (true) {
			if(webj>=transfer_size){
				// escape CR, LF and '/' as "/r", "/n" and "//"
				int i=0;
				int j=0;
				int numofspecialchar = 0;
				// Escape the raw image into encbuffer: CR becomes "/r", LF becomes "/n" and '/'
				// becomes "//". transfer_size becomes the escaped length. For example, raw
				// {0x41, 0x0A, 0x42} has one special byte, so transfer_size is 4 and the bytes sent
				// are "A/nB". encbuffer has TRS_BUFFER_SIZE spare bytes so the final packet's window
				// can run past the data.
				for(i=0;i<webj;i++){
					if(webbuffer[i] == 0x0D || webbuffer[i] == 0x0A || webbuffer[i] == 0x2F){numofspecialchar++;}
				}
				transfer_i = 0;
				transfer_size = webj + numofspecialchar;
				encbuffer = new byte[webj + numofspecialchar + TRS_BUFFER_SIZE];
				i=0;
				while(i<webj){
					if(webbuffer[i] == 0x0D){encbuffer[j++] = 0x2F;encbuffer[j++] = 0x72;i++;}
					else if(webbuffer[i] == 0x0A){encbuffer[j++] = 0x2F;encbuffer[j++] = 0x6E;i++;}
					else if(webbuffer[i] == 0x2F){encbuffer[j++] = 0x2F;encbuffer[j++] = 0x2F;i++;}
					else{encbuffer[j++] = webbuffer[i++];}
				}
				prevpercent = 0;
				break;
			}
			try {
				// read response
				dataread=webinput.read(webbuffer,webj,transfer_size-webj);
				webj+=dataread;
			} catch (Exception e) {break;}
		}
    }
}
