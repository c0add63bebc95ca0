/*
 * Shows and edits a camera's time zone, daylight-saving, date-format and automatic-time settings
 * for the device whose UID comes in the launching intent. onCreate finds the matching Camera and
 * DeviceInfo in MainActivity's static lists, builds all inputs disabled and decides whether a
 * query may run; the first window-focus change then runs queryConfig on a worker thread. Each
 * remote get or set on that thread passes its outcome to the UI handler through urlCmd_refresh_ui,
 * which blocks until the handler sets mUrlCmdUpdateUIStat back to END or about ten seconds pass,
 * so views are updated before the next command starts. The OK button runs setConfig, which sends a
 * settings group only when it is valid and its value differs from the camera's cached config.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

import java.util.Iterator;
import java.util.TimeZone;

public class CfgDateTimeActivity extends Activity {
	
	/**
	 * The body is empty, so every info message passed here, including the time zone traces, is
	 * discarded.
	 */
	private void log_info(String info)
	{
    }

	private void log_err(String err)
	{
		// Prefixes the camera UID so lines from different devices can be told apart on stderr;
		// callers only reach it after onCreate has found mCamera.
		System.err.println("CfgDateTimeActivity[UID-"+mCamera.getUID()+"]:"+err);
    }

	private void toastMsg(CharSequence cs)
	{
		// One Toast is reused, so a new message replaces the text on screen instead of queueing
		// another toast behind it.
		if (mToast != null)
			mToast.setText(cs);
		else
			mToast = Toast.makeText(this, cs, Toast.LENGTH_SHORT);
		mToast.show();
    }

	private Button btnBack;
	private TextView tvTimeZone;
	private Spinner spinDayLightSaving;
	private Spinner spinDateFormat;
	private Spinner spinAutomaticTime;
	private Button btnOK;
	private ProgressDialog progressDialog;
	
	private DeviceInfo mDevice;
    private Camera mCamera = null;
    
    /**
     * Time zone ID that setConfig will send; filled from the camera after a successful getDateTime
     * or by the phone-sync dialog. Its initial 0 renders as "(UTC-12:00)" in convTimeZoneToStr.
     */
    private int tzSelected = 0;
    private Toast mToast = null;
    
    /**
     * Handshake between the worker thread and the handler: urlCmd_refresh_ui sets START before
     * posting, and the handler sets END once it has updated the views for curCmd.
     */
    private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;//URL_CMD_UPDATE_UI_START, URL_CMD_UPDATE_UI_END
    /**
     * Command whose result the next 11 or 12 message reports; the handler matches it with ==
     * against the same string literals the worker passes, which works because Java interns
     * identical literals.
     */
    private String curCmd = null;
    public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
    public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;

	/**
	 * Message code for closing the progress popup, kept apart from the 11 and 12 result codes.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
    /**
     * True means the first focus change should query the camera; onCreate clears it when the
     * channel is down or URL commands are unsupported, leaving every input disabled.
     */
    private boolean mGetConfig = true;
    public PopupWindow mInProgressWindow;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtDateTime));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.cfg_date_time);    
		
		// The UID is matched case-insensitively against both lists; the first match in each list
		// wins.
		String devUID = getIntent().getExtras().getString("dev_uid");
		for (Iterator<Camera> it = MainActivity.CameraList.iterator(); it.hasNext();)
		{
			Camera camera = it.next();

			if(devUID.equalsIgnoreCase(camera.getUID())) 
			{
				mCamera = camera;
				break;
			}
		}
		
		for(Iterator<DeviceInfo> it = MainActivity.DeviceList.iterator(); it.hasNext();)
		{
			DeviceInfo dev = it.next();

			if(devUID.equalsIgnoreCase(dev.UID))
			{
				mDevice = dev;
				break;
			}
		}
		// Everything below dereferences both objects, so the screen closes at once if either list
		// lacks the UID.
		if(mDevice == null || mCamera == null)
		{
			finish();
			return;
		}
		
		// 提交
		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		// 退出
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		tvTimeZone = (TextView) findViewById(R.id.tvTimeZone);
		tvTimeZone.setOnClickListener(timezoneOnClickListener);
		
		spinDayLightSaving = (Spinner) findViewById(R.id.spinDayLightSaving);
		// The switch_mode adapter is shared with the automatic-time spinner; the selected position
		// itself is the value exchanged with the camera, as the handler and setConfig use
		// positions directly.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDayLightSaving.setAdapter(adapter);
		// Position 0 is only a placeholder until the matching get succeeds.
		spinDayLightSaving.setSelection(0);
		
		spinDateFormat = (Spinner) findViewById(R.id.spinDateFormat);
		adapter = ArrayAdapter.createFromResource(this, R.array.date_format, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDateFormat.setAdapter(adapter);
		spinDateFormat.setSelection(0);
		
		spinAutomaticTime = (Spinner) findViewById(R.id.spinAutomaticTime);
		adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinAutomaticTime.setAdapter(adapter);
		spinAutomaticTime.setSelection(0);

		// Each of the two failure paths shows a toast explaining why no configuration will be
		// loaded.
		if(mCamera.isChannelConnected() == true) {
			if(mCamera.isSupportUrlCmd(0) == false) {
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}

		// Inputs stay disabled until the handler enables each group after its own successful get,
		// so a group whose get fails cannot be edited.
		tvTimeZone.setEnabled(false);
		spinDayLightSaving.setEnabled(false);
		spinDateFormat.setEnabled(false);
		spinAutomaticTime.setEnabled(false);
    }

    protected void onStart()
	{
    	super.onStart();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once; waiting for window focus gives showProgress an attached window for the popup,
		// which showAtLocation needs. The flag is cleared first so later focus changes do not
		// query again.
		if(true == mGetConfig) {
			mGetConfig = false;
	    	queryConfig();
		}
	}

    protected void onDestroy() {
    	// quit dismisses the progress popup so it does not outlive the activity's window;
    	// finishing again during destruction has no further effect.
    	quit();
    	super.onDestroy();
    }
       
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
		// quit finishes the activity before the default back handling runs, which would finish it
		// too.
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
    	
		return super.onKeyDown(keyCode, event);
    }


	private void quit() 
	{
		closeProgress();
		Intent intent = new Intent();
		// Every exit path reports RESULT_CANCELED with an empty intent, even after settings were
		// sent.
		CfgDateTimeActivity.this.setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{	
			setConfig();
		}
	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{	
			quit();
		}
	};

    /**
     * Runs on the worker thread. It posts the result, then polls every 100 ms up to 100 times,
     * about ten seconds, for the handler to mark END. For an unknown curCmd the handler leaves the
     * flag at START, so the wait runs its full length.
     */
    private void urlCmd_refresh_ui(String cmd, boolean result) {
		final int UI_TIMEOUT = 100;
		int retryCount;
		
    	curCmd = cmd;
    	mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
    	int what = (true == result) ? 11 : 12;//SUCCESS:11 FAIL:12
    	Message msg = handler.obtainMessage();
    	msg.what = what;
    	handler.sendMessage(msg);
    	retryCount = UI_TIMEOUT;
    	do {
    		try{Thread.sleep(100);}catch(InterruptedException e){e.printStackTrace();}
    		if (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_END)
    			break;
    	} while(--retryCount > 0);
    }
    
    /**
     * Created as a field during construction on the main thread, so handleMessage runs on the UI
     * thread where views may be touched. Message 11 copies the cached camera config into the views
     * for curCmd; 12 disables the affected group and shows a toast.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case DESTORY_PROGRESS_MESSAGE:
				closeProgress();
				break;
			case 11:	
				// The camera's daylightsaving value is used as a spinner position, so it must be 0
				// or 1 to match switch_mode.
				if (curCmd == "getDateTime")
				{
					if (mCamera.mUrlCfg.CameraCfg.DateTime.isValid)
					{
						tzSelected = mCamera.mUrlCfg.CameraCfg.DateTime.timezone;
						tvTimeZone.setText(convTimeZoneToStr(tzSelected));
						spinDayLightSaving.setSelection(mCamera.mUrlCfg.CameraCfg.DateTime.daylightsaving);
						tvTimeZone.setEnabled(true);
						spinDayLightSaving.setEnabled(true);
	    			} else {
	    				tvTimeZone.setText("");
	    				tvTimeZone.setEnabled(false);
	    				spinDayLightSaving.setEnabled(false);
	    				log_err(curCmd+"failed");
	    			}
				} else if (curCmd == "getDateFormat") {
					if (mCamera.mUrlCfg.CameraCfg.DateFormat.isValid)
					{
		    			spinDateFormat.setSelection(mCamera.mUrlCfg.CameraCfg.DateFormat.format);
						spinDateFormat.setEnabled(true);
	    			} else {
	    				spinDateFormat.setEnabled(false);
	    				log_err(curCmd+"failed");
	    			}
				} else if (curCmd == "getNtp") {
					if (mCamera.mUrlCfg.CameraCfg.Ntp.isValid)
					{
		    			spinAutomaticTime.setSelection(mCamera.mUrlCfg.CameraCfg.Ntp.enable);
						spinAutomaticTime.setEnabled(true);
	    			} else {
	    				spinAutomaticTime.setEnabled(false);
	    				log_err(curCmd+"failed");
	    			}
				} else if (curCmd == "setDateTime" || curCmd == "setDateFormat" || curCmd == "setNtp") {
					// nothing to refresh after a successful set
				} else {
					log_err("not my cmd:"+curCmd);
					break;
				}
				// Releases the worker waiting in urlCmd_refresh_ui; the unknown-command branch
				// above breaks before this line.
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			case 12:
				// A failed set disables its group just like a failed get, so that group cannot be
				// retried until the screen is reopened.
				if (curCmd == "getDateTime" || curCmd == "setDateTime") {
					tvTimeZone.setText("");
					tvTimeZone.setEnabled(false);
					spinDayLightSaving.setEnabled(false);
				} else if (curCmd == "getDateFormat" || curCmd == "setDateFormat") {
					spinDateFormat.setEnabled(false);
				} else if (curCmd == "getNtp" || curCmd == "setNtp") {
					spinAutomaticTime.setEnabled(false);
				} else {
					log_err("not my cmd:"+curCmd);
					break;
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				toastMsg(curCmd+":failed!");
				break;
			}
			// Called for every message, including the unknown-command breaks.
			super.handleMessage(msg);
		}
	};
	
	private View.OnClickListener timezoneOnClickListener = new View.OnClickListener() 
	{		
		public void onClick(View v) 
		{
	    	// Asks whether to copy the phone's time zone; the camera is not changed until the user
	    	// presses OK on the main screen.
	    	new AlertDialog.Builder(CfgDateTimeActivity.this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(getText(R.string.txtTimeZone))
	        .setMessage(getText(R.string.txtSyncTimeZoneWithPhone))
	        .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() 
	        {
                public void onClick(DialogInterface dialog, int whichButton) 
	            {
                	// convTimeZoneToIntID returns false when the phone's zone maps to the camera's
                	// current ID, leaving tzSelected and the label as they were.
                	if (convTimeZoneToIntID()) {
    					log_info("change timezone from["+ mCamera.mUrlCfg.CameraCfg.DateTime.timezone +
    							"] to ["+ tzSelected +"]");
    					tvTimeZone.setText(convTimeZoneToStr(tzSelected));
                	}
                	// Daylight saving is copied from the phone whether or not the zone changed:
                	// position 1 when the phone's zone uses daylight time, else 0.
                	spinDayLightSaving.setSelection((TimeZone.getDefault().useDaylightTime()) ? 1 : 0);
                }
            })
	        .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() 
	        {
                public void onClick(DialogInterface dialog, int whichButton) 
	            {
                	/* User clicked Cancel */
                }
            })
	        .show();
		}
	};

    /**
     * Each call inflates a new focusable popup centered over the root layout; mInProgressWindow
     * keeps only the latest one for closeProgress.
     */
    private void showProgress() {
		View popupView= this.getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
 		mInProgressWindow.setTouchable(true);
 		mInProgressWindow.setOutsideTouchable(true);
 		mInProgressWindow.setFocusable(true);
        mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_date_time_setting), Gravity.CENTER, 0, 0);
    }


	/**
	 * Does nothing when no popup is showing, so quit may call it whether or not a query is
	 * running.
	 */
	private void closeProgress() {
		if (progressDialog != null)
			progressDialog.dismiss();
		if(mInProgressWindow != null && mInProgressWindow.isShowing()) {
			mInProgressWindow.dismiss();
		}
	}
	
	/**
	 * The worker cannot dismiss the popup itself, because PopupWindow must be touched on the UI
	 * thread, so it posts this message instead.
	 */
	private void notifyDestroyProgressDlg()
	{
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
	
	/**
	 * The three gets run in a fixed order, and each waits in urlCmd_refresh_ui for its UI refresh
	 * before the next command starts; the popup closes only after the last one.
	 */
	private void queryConfig()
	{
		if (mCamera != null) {
        	showProgress();
        	new Thread(new Runnable() 
    		{
    			public void run() 
    			{	
    				boolean bResult = false;
    				
    				bResult = mCamera.mUrlCfg.cmd_getDateTime();
    				urlCmd_refresh_ui("getDateTime", bResult);

    				bResult = mCamera.mUrlCfg.cmd_getDateFormat();
    				urlCmd_refresh_ui("getDateFormat", bResult);
    				
    				bResult = mCamera.mUrlCfg.cmd_getNtp();
    				urlCmd_refresh_ui("getNtp", bResult);

    				notifyDestroyProgressDlg();
    			}
    		}).start();
        }
	}
	
    /**
     * Spinner positions are read on the worker thread. A group is sent only if its last get marked
     * it valid and the value differs; the new value is written into the cached config first, and
     * the cmd_set call sends that cache. For example, if only the date format moves from 0 to 1,
     * cmd_setDateFormat alone runs.
     */
    private void setConfig() {
		if (mCamera != null) {
        	showProgress();
        	new Thread(new Runnable() 
    		{
    			public void run() 
    			{	
    				boolean bResult = false;
					if (mCamera.mUrlCfg.CameraCfg.DateTime.isValid && 
						(mCamera.mUrlCfg.CameraCfg.DateTime.timezone!=tzSelected ||
						mCamera.mUrlCfg.CameraCfg.DateTime.daylightsaving != spinDayLightSaving.getSelectedItemPosition())) {
						mCamera.mUrlCfg.CameraCfg.DateTime.timezone = tzSelected;
						mCamera.mUrlCfg.CameraCfg.DateTime.daylightsaving = spinDayLightSaving.getSelectedItemPosition();
    					bResult = mCamera.mUrlCfg.cmd_setDateTime();
						// After a successful set the camera connection is waited on and
						// reconnected before the next command or refresh.
						if (bResult)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
        				urlCmd_refresh_ui("setDateTime", bResult);
					}

					if (mCamera.mUrlCfg.CameraCfg.DateFormat.isValid && 
							mCamera.mUrlCfg.CameraCfg.DateFormat.format != spinDateFormat.getSelectedItemPosition()) {
						mCamera.mUrlCfg.CameraCfg.DateFormat.format = spinDateFormat.getSelectedItemPosition();
						bResult = mCamera.mUrlCfg.cmd_setDateFormat();
						if (bResult)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
	    				urlCmd_refresh_ui("setDateFormat", bResult);
					}
    					
					if (mCamera.mUrlCfg.CameraCfg.Ntp.isValid && 
							mCamera.mUrlCfg.CameraCfg.Ntp.enable != spinAutomaticTime.getSelectedItemPosition()) {
						mCamera.mUrlCfg.CameraCfg.Ntp.enable = spinAutomaticTime.getSelectedItemPosition();
						bResult = mCamera.mUrlCfg.cmd_setNtp();
						if (bResult)
							mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
	    				urlCmd_refresh_ui("setNtp", bResult);
					}
    				
    				notifyDestroyProgressDlg();
    			}
    		}).start();
        }
	}

	/**
	 * Maps a camera time zone ID to its UTC label; many IDs share one label, and any ID not
	 * listed, including -1 from convTimeZoneToIntID, falls to the default "(UTC)". For example
	 * 1720 gives "(UTC+05:30)" and 2000 gives "(UTC+08:00)".
	 */
	private String convTimeZoneToStr(int tzID) 
	{
		String tzstr;
		
		switch (tzID)
		{
			case 0:		tzstr = "(UTC-12:00)"; break;
			case 110:	tzstr = "(UTC-11:00)"; break;
			case 200:	tzstr = "(UTC-10:00)"; break;
			case 300:	tzstr = "(UTC-09:00)"; break;
			case 400:
			case 410:	tzstr = "(UTC-08:00)"; break;
			case 500:
			case 510:
			case 520:	tzstr = "(UTC-07:00)"; break;
			case 600:
			case 610:
			case 620:
			case 630:	tzstr = "(UTC-06:00)"; break;
			case 700:
			case 710:
			case 720:	tzstr = "(UTC-05:00)"; break;
			case 800:
			case 810:
			case 820:
			case 830:
			case 850:	tzstr = "(UTC-04:00)"; break;
			case 840:	tzstr = "(UTC-04:30)"; break;
			case 900:	tzstr = "(UTC-03:30)"; break;
			case 910:
			case 920:
			case 930:
			case 940:
			case 950:
			case 960:	tzstr = "(UTC-03:00)"; break;
			case 1000:
			case 1010:	tzstr = "(UTC-02:00)"; break;
			case 1100:
			case 1110:	tzstr = "(UTC-01:00)"; break;
			case 1200:
			case 1210:
			case 1220:
			case 1230:	tzstr = "(UTC)"; break;
			case 1300:
			case 1310:
			case 1320:
			case 1330:
			case 1340:
			case 1350:
			case 1360:	tzstr = "(UTC+01:00)"; break;
			case 1400:
			case 1410:
			case 1420:
			case 1430:
			case 1440:
			case 1450:
			case 1460:
			case 1470:
			case 1480:
			case 1490:	tzstr = "(UTC+02:00)"; break;
			case 1500:
			case 1510:
			case 1520:
			case 1530:	tzstr = "(UTC+03:00)"; break;
			case 1540:
			case 1600:
			case 1610:
			case 1620:
			case 1640:
			case 1650:	tzstr = "(UTC+04:00)"; break;
			case 1550:	tzstr = "(UTC+03:30)"; break;
			case 1630:	tzstr = "(UTC+04:30)"; break;
			case 1700:
			case 1800:
			case 1830:	tzstr = "(UTC+06:00)"; break;
			case 1710:
			case 1750:	tzstr = "(UTC+05:00)"; break;
			case 1720:
			case 1730:	tzstr = "(UTC+05:30)"; break;
			case 1740:	tzstr = "(UTC+05:45)"; break;
			case 1810:
			case 1910:	tzstr = "(UTC+07:00)"; break;
			case 1820:	tzstr = "(UTC+06:30)"; break;
			case 1900:
			case 2000:
			case 2020:
			case 2030:
			case 2040:
			case 2050:	tzstr = "(UTC+08:00)"; break;
			case 2010:
			case 2100:
			case 2110:	tzstr = "(UTC+09:00)"; break;
			case 2120:
			case 2200:
			case 2210:
			case 2220:
			case 2240:	tzstr = "(UTC+10:00)"; break;
			case 2130:
			case 2140:	tzstr = "(UTC+09:30)"; break;
			case 2230:
			case 2300:	tzstr = "(UTC+11:00)"; break;
			case 2310:
			case 2400:
			case 2410:
			case 2420:	tzstr = "(UTC+12:00)"; break;	
			case 2500:
			case 2510:	tzstr = "(UTC+13:00)"; break;
			default:
				    	tzstr = "(UTC)"; break;
		}
		return tzstr;
	}

	/**
	 * Picks a camera time zone ID for the phone's zone, first from the table below and otherwise
	 * from the raw UTC offset. It returns true and sets tzSelected only when the result differs
	 * from the camera's current timezone, otherwise it returns false with tzSelected unchanged.
	 */
	private boolean convTimeZoneToIntID()
	{
		// timezone map
		final String tzMapping[] = {
			"Africa/Cairo=1410",
			"Africa/Casablanca=1220",
			"Africa/Harare=1470",
			"Africa/Monrovia=1210",
			"Africa/Nairobi=1520",
			"Africa/Tripoli=1360",
			"Africa/Windhoek=1350",
			"America/Argentina/Buenos_Aires=950",
			"America/Argentina/Catamarca=950",
			"America/Argentina/Cordoba=950",
			"America/Argentina/Jujuy=950",
			"America/Argentina/La_Rioja=950",
			"America/Argentina/Mendoza=950",
			"America/Argentina/Rio_Gallegos=950",
			"America/Argentina/Salta=950",
			"America/Argentina/San_Juan=950",
			"America/Argentina/San_Luis=950",
			"America/Argentina/Tucuman=950",
			"America/Argentina/Ushuaia=950",
			"America/Asuncion=850",
			"America/Bahia=960",
			"America/Bogota=710",
			"America/Caracas=840",
			"America/Cayenne=940",
			"America/Chihuahua=510",
			"America/Cuiaba=810",
			"America/Fortaleza=940",
			"America/Indiana/Indianapolis=720",
			"America/Indiana/Knox=720",
			"America/Indiana/Marengo=720",
			"America/Indiana/Petersburg=720",
			"America/Indiana/Tell_City=720",
			"America/Indiana/Vevay=720",
			"America/Indiana/Vincennes=720",
			"America/Indiana/Winamac=720",
			"America/La_Paz=510",
			"America/Lima=710",
			"America/Manaus=830",
			"America/Mazatlan=510",
			"America/Mexico_City=630",
			"America/Monterrey=630",
			"America/Montevideo=930",
			"America/Santiago=820",
			"Asia/Amman=1450",
			"Asia/Baghdad=1510",
			"Asia/Baku=1610",
			"Asia/Bangkok=1910",
			"Asia/Beirut=1460",
			"Asia/Chongqing=2000",
			"Asia/Damascus=1480",
			"Asia/Dhaka=1830",
			"Asia/Harbin=2000",
			"Asia/Hong_Kong=2000",
			"Asia/Irkutsk=2010",
			"Asia/Jakarta=1910",
			"Asia/Jerusalem=1440",
			"Asia/Kabul=1630",
			"Asia/Karachi=1750",
			"Asia/Kathmandu=1740",
			"Asia/Kolkata=1720",
			"Asia/Krasnoyarsk=1900",
			"Asia/Kuala_Lumpur=2020",
			"Asia/Kuwait=1500",
			"Asia/Macau=2000",
			"Asia/Magadan=2310",
			"Asia/Muscat=1600",
			"Asia/Novosibirsk=1810",
			"Asia/Rangoon=1820",
			"Asia/Riyadh=1500",
			"Asia/Seoul=2100",
			"Asia/Shanghai=2000",
			"Asia/Singapore=2020",
			"Asia/Taipei=2030",
			"Asia/Tashkent=1710",
			"Asia/Tbilisi=1640",
			"Asia/Tehran=1550",
			"Asia/Tokyo=2110",
			"Asia/Ulaanbaatar=2050",
			"Asia/Urumqi=2000",
			"Asia/Vladivostok=2230",
			"Asia/Yakutsk=2120",
			"Asia/Yerevan=1620",
			"Atlantic/Azores=1100",
			"Atlantic/Cape_Verde=1110",
			"Atlantic/Reykjavik=1210",
			"Australia/Adelaide=2140",
			"Australia/Brisbane=2210",
			"Australia/Darwin=2130",
			"Australia/Hobart=2220",
			"Australia/Melbourne=2200",
			"Australia/Perth=2040",
			"Australia/Sydney=2200",
			"Europe/Amsterdam=1340",
			"Europe/Athens=1430",
			"Europe/Belgrade=1300",
			"Europe/Berlin=1340",
			"Europe/Bratislava=1300",
			"Europe/Brussels=1320",
			"Europe/Bucharest=1430",
			"Europe/Budapest=1300",
			"Europe/Copenhagen=1320",
			"Europe/Dublin=1200",
			"Europe/Helsinki=1420",
			"Europe/Istanbul=1490",
			"Europe/Kaliningrad=1530",
			"Europe/Lisbon=1200",
			"Europe/Ljubljana=1300",
			"Europe/London=1200",
			"Europe/Madrid=1320",
			"Europe/Minsk=1400",
			"Europe/Moscow=1540",
			"Europe/Paris=1320",
			"Europe/Prague=1300",
			"Europe/Riga=1420",
			"Europe/Rome=1340",
			"Europe/Sarajevo=1310",
			"Europe/Skopje=1310",
			"Europe/Sofia=1420",
			"Europe/Stockholm=1340",
			"Europe/Tallinn=1420",
			"Europe/Vienna=1340",
			"Europe/Vilnius=1420",
			"Europe/Volgograd=1540",
			"Europe/Warsaw=1310",
			"Europe/Zagreb=1310",
			"GMT=1200",
			"Indian/Mauritius=1650",
			"Pacific/Auckland=2410",
			"Pacific/Fiji=2400",
			"Pacific/Guam=2240",
			"Pacific/Port_Moresby=2240",
		};		

		String tzIDstr = TimeZone.getDefault().getID();
		log_info("phone timezone is: " + tzIDstr );
		for (int i=0; i<tzMapping.length; i++)
		{
			// Matching is by substring and the first entry containing the phone's ID wins; for
			// "Asia/Tokyo" the entry "Asia/Tokyo=2110" yields 2110.
			if (tzMapping[i].contains(tzIDstr))
			{
				int idoffset = tzMapping[i].indexOf("=");
				// Every table entry has an "=", so parseInt always gets the digits after it.
				if (idoffset >= 0)
				{
					int tzIDfound = Integer.parseInt(tzMapping[i].substring(idoffset+1));
					if (tzIDfound == mCamera.mUrlCfg.CameraCfg.DateTime.timezone)
						return false;
					else
						tzSelected = tzIDfound;
					return true;
				}
			}
		}

		// propose a timezone id from the raw offset for cities not in the map
		int offsetsec = TimeZone.getDefault().getRawOffset()/1000;
		int offsethour = offsetsec/3600;
		int offsetmin= (offsetsec-(offsetsec/3600*3600))/60;
		// Stays -1 for hours outside -12..13, for example +14; tzSelected then becomes -1, which
		// convTimeZoneToStr shows as "(UTC)".
		int proprosedTZid = -1;
		
		if (offsethour == -12)
			proprosedTZid = 0;
		else if (offsethour == -11)
			proprosedTZid = 110;
		else if (offsethour == -10)
			proprosedTZid = 200;
		else if (offsethour == -9)
			proprosedTZid = 300;
		else if (offsethour == -8)
			proprosedTZid = 400;
		else if (offsethour == -7)
			proprosedTZid = 500;
		else if (offsethour == -6)
			proprosedTZid = 620;
		else if (offsethour == -5)
			proprosedTZid = 700;
		else if (offsethour == -4)
			proprosedTZid = (offsetmin != 0) ? 840 : 800;
		else if (offsethour == -3)
			proprosedTZid = (offsetmin != 0) ? 900 : 910;
		else if (offsethour == -2)
			proprosedTZid = 1000;
		else if (offsethour == -1)
			proprosedTZid = 1100;
		else if (offsethour == 0)
			proprosedTZid = 1200;
		else if (offsethour == 1)
			proprosedTZid = 1340;
		else if (offsethour == 2)
			proprosedTZid = 1400;
		else if (offsethour == 3)
			proprosedTZid = (offsetmin != 0) ? 1550 : 1500;
		else if (offsethour == 4)
			proprosedTZid = (offsetmin != 0) ? 1630 : 1600;
		else if (offsethour == 5)
			proprosedTZid = (offsetmin != 0) ? ((offsetmin != 45) ? 1720 : 1740) : 1710;//+5:30 : 
		else if (offsethour == 6)
			proprosedTZid = (offsetmin != 0) ? 1820 : 1800;//+6:30:
		else if (offsethour == 7)
			proprosedTZid = 1910;
		else if (offsethour == 8)
			proprosedTZid = 2000;
		else if (offsethour == 9)
			proprosedTZid = (offsetmin != 0) ? 2130 : 2100;
		else if (offsethour == 10)
			proprosedTZid = 2200;
		else if (offsethour == 11)
			proprosedTZid = 2300;
		else if (offsethour == 12)
			proprosedTZid = 2410;
		else if (offsethour == 13)
			proprosedTZid = 2500;
		
		// Same rule as the table match: no change is proposed when the fallback ID equals the
		// camera's current timezone.
		if (proprosedTZid == mCamera.mUrlCfg.CameraCfg.DateTime.timezone)
			return false;
		else
			tzSelected = proprosedTZid;
		return true;
	}
}
