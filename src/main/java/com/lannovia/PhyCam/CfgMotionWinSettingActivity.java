/*
 * Lets the user view and edit one camera motion-detection window: on/off, sensitivity, threshold
 * and a rectangle that is dragged or pinched on an overlay above a snapshot. onCreate finds the
 * camera and device from the "dev_uid" extra and shows the snapshot. The first window-focus event
 * fits the overlay to the drawn picture and starts a getMotion query. Each command runs on a
 * worker thread that posts 11 or 12 to the main-thread handler, waits in urlCmd_refresh_ui until
 * the handler marks the refresh done, then posts the message that closes the progress popup.
 * Overlay bounds map to a fixed 640x480 space in mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgMotionWinSettingActivity extends Activity{
	private void log_info(String str)
	{
	}
	/**
	 * Prefixes each message with the camera UID, so mCamera must already be set when this is
	 * called.
	 */
	private void log_err(String str)
	{
		System.err.println("CfgMotionWinSettingActivity[UID-" + mCamera.getUID() + "]:" + str);
	}
	
	/**
	 * Touch gesture states kept in mPinchedMode: NONE between gestures, DRAG for one finger, ZOOM
	 * after a second finger lands.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	
	/**
	 * Divisor that turns a change in finger spread into a change in overlay size, so a 90 px wider
	 * spread grows the overlay by 30 px.
	 */
	private static final int ZOOM_RATIO = 3;
	/**
	 * Applied separately to width and height in zoomMaskWin, measured in screen pixels.
	 */
	private static final int MIN_MASK_WIN = 100;	//the size of smallest MASK window
	
	private Toast mToast = null;
	/**
	 * Reuses one Toast, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null) {
			mToast.setText(msg);
		} else {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}
		mToast.show();	
	}
	

	/**
	 * Handler message code kept apart from the command result codes 11 and 12.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
	
	private Camera mCamera = null;
	private DeviceInfo mDevice;
	
	private Button btnOK;
	private Button btnBack;
	private Button btnDefault;
	
	private Spinner spinWindowIdx;
	private Spinner spinDetectionOn;
	
	private ImageView ivPic;
	private ImageView maskView;
	/**
	 * On-screen bounds of the drawn picture inside ivPic, set by matchMaskWithPic; the overlay is
	 * kept inside these.
	 */
	private int imgLeft;
	private int imgRight;
	private int imgTop;
	private int imgBottom;
	/**
	 * Pixel size of the snapshot bitmap, or 0 when there is no snapshot.
	 */
	private int imgW;
	private int imgH;
	
	private SeekBar  sbSensitivity;
	private SeekBar  sbThreshold;
	
	/**
	 * Touch point from the last applied drag step; each move is measured from here.
	 */
	private PointF mStartPoint = new PointF();
	private int mPinchedMode = NONE;
	private PointF mZoomP1Start = new PointF();
	private PointF mZoomP2Start = new PointF();
	private PointF mZoomP1End = new PointF();
	private PointF mZoomP2End = new PointF();
	
	/**
	 * Holds the time of the last applied move or zoom; events less than 33 ms after it are
	 * dropped.
	 */
	private long mLastActionTime;	//make the window move effect more soft
	
	/**
	 * Distance between the first two pointers, so the event must carry at least two.
	 */
	private float spacing(MotionEvent event) {  
		float x = event.getX(0) - event.getX(1);  
		float y = event.getY(0) - event.getY(1);  
		return (float)Math.sqrt(x * x + y * y);  
	}
	
	//for remote configuration
	public static final int SET_CMD_INTERVAL_TIME = 100;
	public static final int GET_CMD_INTERVAL_TIME = 100;
	/**
	 * Values of mUrlCmdUpdateUIStat: START while a worker waits for the handler, END once the
	 * handler has refreshed the UI.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;
	/**
	 * Shared by a worker thread, which sets START and polls it, and the handler, which sets END.
	 */
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result the next 11 or 12 message reports.
	 */
	private String curCmd = new String();
	/**
	 * When true, the first window-focus event fits the overlay and queries the camera; onCreate
	 * clears it if the channel is down or URL commands are not supported.
	 */
	private boolean mGetConfig = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtMotionDetection));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.cfg_motion_win_setting);
		
		// Finds the camera and the device whose UID matches the extra, ignoring case; the first
		// match in each list is used.
		String devUID = getIntent().getExtras().getString("dev_uid");
		for (Camera cam : MainActivity.CameraList){
			if(devUID.equalsIgnoreCase(cam.getUID()) == true){
				mCamera = cam;
				break;
			}
		}
		for (DeviceInfo dev : MainActivity.DeviceList) {
			if (devUID.equalsIgnoreCase(dev.UID) == true) {
				mDevice = dev;
				break;
			}
		}
		// Both are needed for every later step, so the activity closes before touching any view.
		if(mDevice == null || mCamera == null)
		{
			finish();
			return;
		}
		
		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		btnDefault = (Button)findViewById(R.id.btnDefaultCoordinates);
		btnDefault.setOnClickListener(btnDefaultOnClickListener);
		
		ivPic = (ImageView) findViewById(R.id.ivPic);
		// Only the returned bitmap's null check is used; the image shown and its size come from
		// mDevice.Snapshot.
		Bitmap bm = mDevice.updSnapshot(1);
		if(bm != null){
			ivPic.setImageBitmap(mDevice.Snapshot);
			imgW = mDevice.Snapshot.getWidth();
			imgH = mDevice.Snapshot.getHeight();
		}
		else{
			ivPic.setImageResource(R.drawable.no_snapshot);
			// With zero sizes both aspect tests in matchMaskWithPic compare 0 with 0, so the
			// overlay is not fitted.
			imgW = 0;
			imgH = 0;
		}
		
		maskView = (ImageView) findViewById(R.id.maskView);
		maskView.setOnTouchListener(maskViewOnTouchListener);
		
		spinWindowIdx = (Spinner)findViewById(R.id.spinMotionWindow);
		ArrayAdapter<CharSequence> adapter;
		adapter = ArrayAdapter.createFromResource(this,
		        R.array.motion_win_idx, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinWindowIdx.setAdapter(adapter);
		// Spinner position p stands for window p + 1 in the config.
		spinWindowIdx.setSelection(0);
		spinWindowIdx.setOnItemSelectedListener(spinWindowIdxItemSelectedListener);
		
		spinDetectionOn = (Spinner)findViewById(R.id.spinMotionWinOn);
		adapter = ArrayAdapter.createFromResource(this,
		        R.array.switch_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDetectionOn.setAdapter(adapter);
		spinDetectionOn.setSelection(0);
		// These controls stay disabled until a getMotion returns valid data.
		spinDetectionOn.setEnabled(false);
		
		sbSensitivity = (SeekBar)findViewById(R.id.sbSensitivity);
		// Slider range 0 to 100; setConfig stores a 0 as 1.
		sbSensitivity.setMax(100);
		sbSensitivity.setProgress(0);
		sbSensitivity.setEnabled(false);
		
		sbThreshold = (SeekBar)findViewById(R.id.sbThreshold);
		sbThreshold.setMax(100);
		sbThreshold.setProgress(0);
		sbThreshold.setEnabled(false);
		
		// Decides whether the first focus event will query the camera; in both failing cases a
		// toast explains why not.
		if(mCamera.isChannelConnected() == true){
			if(mCamera.isSupportUrlCmd(0) == false){
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		}
		else{
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		Configuration cfg = getResources().getConfiguration();
		if( cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			
		}
		else if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			
		}
	}
	
	private OnClickListener btnOKOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setConfig();
		}
	};
	
	private OnClickListener btnBackOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};
	
	private OnClickListener btnDefaultOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Default corners in the 640x480 space: window 1 is the whole frame, 2 the top-right
			// quarter, 3 the bottom-left and 4 the bottom-right. They change only the local config
			// and overlay; nothing is sent until OK.
			switch(spinWindowIdx.getSelectedItemPosition()){
			case 0:
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 639;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 479;
				break;
			case 1:
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 320;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 639;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 240;
				break;
			case 2:
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 0;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 320;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 240;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 479;
				break;
			case 3:
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = 320;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = 639;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = 240;
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = 479;
				break;
			}
			matchMaskWithCfg();
		}
	};
	
	private AdapterView.OnItemSelectedListener spinWindowIdxItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Writes the new window index first, because cmd_getMotion fetches the window named in
			// the config; choosing the window already stored there sends nothing.
			if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window != position + 1){
				mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = position + 1;
				showProgress();
				// The command runs off the main thread; the progress popup closes only after the
				// UI refresh has finished or timed out.
				new Thread(new Runnable(){
					@Override
					public void run() {
						boolean bResult = mCamera.mUrlCfg.cmd_getMotion();
						urlCmd_refresh_ui("getMotion", bResult);
						notifyDestroyProgressDlg();
					}
				}).start();
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {} //ignore
	};

	@Override
	protected void onDestroy() 
	{
		// Closes any progress popup that is still showing before the activity goes away.
		quit();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dismisses progress, returns RESULT_CANCELED with an empty intent and finishes.
	 */
	private void quit(){
		closeProgress();
		Intent intent = new Intent();
		CfgMotionWinSettingActivity.this.setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * Runs on a worker thread: posts 11 for success or 12 for failure, then sleeps in 100 ms steps
	 * until the handler sets END. The counter starts at 100, so the wait lasts at most about 100 x
	 * 100 ms = 10 s.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean success){
		int timeout100ms = GET_CMD_INTERVAL_TIME;
		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		int uiMsg;
		if(success == true)
			uiMsg = 11;		//command success
		else
			uiMsg = 12;		//command failed
		Message msg = handler.obtainMessage();
		msg.what = uiMsg;
		handler.sendMessage(msg);
		do{
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && (--timeout100ms) > 0);
	}
	/**
	 * Created while the activity is constructed, so its messages run on the main thread and may
	 * touch views.
	 */
	private Handler handler = new Handler() 	
	{
        public void handleMessage(Message msg) {	
        	switch(msg.what){
        	case 11:	//refresh ui
    			// For getMotion, valid data enables the controls and loads them from the config,
    			// including the overlay position; invalid data disables them.
    			if(curCmd == "getMotion"){
    				if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == true){
    					spinDetectionOn.setEnabled(true);
    					if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable == 0){
    						spinDetectionOn.setSelection(0);
    					}
    					else{
    						spinDetectionOn.setSelection(1);
    					}
    					sbSensitivity.setEnabled(true);
    					sbSensitivity.setProgress(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity);
    					sbThreshold.setEnabled(true);
    					sbThreshold.setProgress(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold);
    					matchMaskWithCfg();
    				}
    				else{
						spinDetectionOn.setEnabled(false);
						sbSensitivity.setEnabled(false);
						sbThreshold.setEnabled(false);
    					log_err(curCmd + "failed");
    				}
    			}
    			else if(curCmd == "setMotion"){
    				
    			}
    			else{
    				// An unknown command leaves the state at START, so the worker waits out its
    				// full timeout.
    				log_err("not my cmd:" + curCmd);
    				break;
    			}
    			// Releases the worker polling in urlCmd_refresh_ui.
    			mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    			break;
        	case 12:	//cmd "curCmd" failed
    			// A failed get or set disables the controls and shows the command name in a toast.
    			if(curCmd == "getMotion" || curCmd == "setMotion"){
					spinDetectionOn.setEnabled(false);
					sbSensitivity.setEnabled(false);
					sbThreshold.setEnabled(false);
    				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    				toastMsg(curCmd + ":failed!");
    			}
    			else{
    				log_err("not my cmd:" + curCmd);
    				break;
    			}
    			break;
        	case DESTORY_PROGRESS_MESSAGE:
    			closeProgress();
    			break;
        	}
        	super.handleMessage(msg);
        }
	};

	/**
	 * Each call creates a new focusable popup centred on the root layout and replaces the field's
	 * reference to any earlier one.
	 */
	private void showProgress() {
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
    	mInProgressWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, 
    										LinearLayout.LayoutParams.WRAP_CONTENT,true);
    	mInProgressWindow.setTouchable(true);
    	mInProgressWindow.setOutsideTouchable(true);
    	mInProgressWindow.setFocusable(true);
    	mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_motion_win_setting), Gravity.CENTER, 0, 0);
	}

	/**
	 * Does nothing when no popup is showing.
	 */
	private void closeProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}	
		if(mInProgressWindow != null && mInProgressWindow.isShowing()){
			mInProgressWindow.dismiss();
		}
	}
	
	/**
	 * Posting through the handler makes the dismissal run on the main thread, after the result
	 * message posted earlier by the same worker.
	 */
	private void notifyDestroyProgressDlg(){
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
	
	/**
	 * Always asks for window 1, matching the spinner's initial position 0.
	 */
	private void queryConfig(){
		if(mCamera != null){
			showProgress();
			new Thread(new Runnable() {
				@Override
				public void run() {
					mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = 1;	//must assign a window index
					boolean bResult = mCamera.mUrlCfg.cmd_getMotion();
					urlCmd_refresh_ui("getMotion", bResult);
					notifyDestroyProgressDlg();
				}
			}).start();
		}
	}
	
	/**
	 * Runs only when a previous getMotion returned valid data. Copies the controls into the config
	 * and sends setMotion only when on/off, sensitivity, threshold or the overlay bounds changed;
	 * a change of window index alone does not set bChanged. After a successful set it calls
	 * waitAndReconnect before refreshing the UI.
	 */
	private void setConfig(){
		if(mCamera != null){
			showProgress();
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.isValid == true){
						boolean bChanged = false;
						if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window != spinWindowIdx.getSelectedItemPosition() + 1)
							mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.window = spinWindowIdx.getSelectedItemPosition() + 1;
						if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable != spinDetectionOn.getSelectedItemPosition()){
							mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.enable = spinDetectionOn.getSelectedItemPosition();
							bChanged = true;
						}
						if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity != sbSensitivity.getProgress()){
							mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity = sbSensitivity.getProgress();
							// A slider at 0 is stored as 1.
							if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity == 0)
								mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.sensitivity = 1;
							bChanged = true;
						}
						if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold != sbThreshold.getProgress()){
							mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold = sbThreshold.getProgress();
							if(mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold == 0)
								mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.threshold = 1;
							bChanged = true;
						}
						if(updateMaskWin() == true || bChanged) {
							boolean bResult = mCamera.mUrlCfg.cmd_setMotion();
							if(bResult == true)
								mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
							urlCmd_refresh_ui("setMotion", bResult);
						}
					}
					// Runs even when nothing was sent, so the popup opened by showProgress still
					// closes.
					notifyDestroyProgressDlg();	//must be called in paired
				}
			}).start();
		}
	}
	
	/**
	 * Turns the overlay's screen bounds into 640x480 config corners and returns true if any corner
	 * changed. Example: picture left 100 and right 420 (width 320), overlay left 180 gives
	 * (180-100)*640/320-1 = 159, and overlay right 420 gives 639.
	 */
	private boolean updateMaskWin(){
		boolean needs_update = false;
		int maskW = imgRight - imgLeft;
		int maskH = imgBottom - imgTop;
		// Zero size means the picture bounds were never fitted, so the config is left as it is.
		if(maskW == 0 || maskH == 0)	//invalid window
			return needs_update;
		int maskL = (maskView.getLeft() - imgLeft) * 640 / maskW - 1;
		if(maskL < 0)
			maskL =0;
		int maskR = (maskView.getRight() - imgLeft) * 640 / maskW - 1;
		if(maskR > 639)
			maskR = 639;
		int maskT = (maskView.getTop() - imgTop) * 480 /maskH - 1;
		if(maskT < 0)
			maskT = 0;
		int maskB = (maskView.getBottom() - imgTop) * 480 / maskH - 1;
		if(maskB > 479)
			maskB = 479;
		if(maskL != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left){
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left = maskL;
			needs_update = true;
		}
		if(maskR != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right){
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right = maskR;
			needs_update = true;
		}
		if(maskT != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top){
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top = maskT;
			needs_update = true;
		}
		if(maskB != mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom){
			mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom = maskB;
			needs_update = true;
		}
		return needs_update;
	}
	
	/**
	 * Shifts the overlay without resizing it, shortening the step so no edge leaves the picture.
	 * Example: overlay left 110, imgLeft 100, x = -30 becomes -10.
	 */
	private void moveMaskWin(int x, int y){
		if(maskView.getLeft() + x < imgLeft){
			x = imgLeft - maskView.getLeft();
		}
		if(maskView.getRight() + x > imgRight){
			x = imgRight - maskView.getRight();
		}
		int maskL = maskView.getLeft() + x;
		int maskR = maskView.getRight() + x;
		
		if(maskView.getTop() + y < imgTop){
			y = imgTop - maskView.getTop();
		}
		if(maskView.getBottom() + y > imgBottom){
			y = imgBottom - maskView.getBottom();
		}
		int maskT = maskView.getTop() + y;
		int maskB = maskView.getBottom() + y;
		maskView.layout(maskL, maskT, maskR, maskB);
	}
	
	/**
	 * Grows or shrinks the overlay about its centre by one third of the change in finger spread on
	 * each axis. The spread is measured from the pinch's start points, which stay fixed until the
	 * next pointer-down. Example: the horizontal spread goes from 200 to 290, so deltaW = 30 and
	 * each side moves 15 px.
	 */
	private void zoomMaskWin(){
		int maskW = maskView.getRight() - maskView.getLeft();
		int maskH = maskView.getBottom() - maskView.getTop();
		
		float hS = Math.abs(mZoomP1Start.y - mZoomP2Start.y);
		float hE = Math.abs(mZoomP1End.y - mZoomP2End.y);
		
	    float wS = Math.abs(mZoomP1Start.x - mZoomP2Start.x);
	    float wE = Math.abs(mZoomP1End.x - mZoomP2End.x);

	    int deltaW = ((int)(wE - wS))/ZOOM_RATIO;
	    int deltaH = ((int)(hE - hS))/ZOOM_RATIO;
	    
	    // Keeps width and height at least 100 px before the result is clipped to the picture.
	    if((maskW + deltaW) < MIN_MASK_WIN){
	    	deltaW = MIN_MASK_WIN - maskW;
	    }
	    if((maskH + deltaH) < MIN_MASK_WIN){
	    	deltaH = MIN_MASK_WIN - maskH;
	    }
	    
	    // Half the delta goes to each side; integer division drops the odd pixel, so a delta of 31
	    // moves each side by 15.
	    int maskL = maskView.getLeft() - deltaW/2;
	    int maskR = maskView.getRight() + deltaW/2;
	    int maskT = maskView.getTop() - deltaH/2;
	    int maskB = maskView.getBottom() + deltaH/2;
	    
	    if(maskL < imgLeft)
	    	maskL = imgLeft;
	    if(maskR > imgRight)
	    	maskR = imgRight;
	    if(maskT < imgTop)
	    	maskT = imgTop;
	    if(maskB > imgBottom)
	    	maskB =imgBottom;
		maskView.layout(maskL, maskT, maskR, maskB);
	}
	
	/**
	 * Inverse of updateMaskWin; the +1 undoes its -1. Example: left 159, right 639, picture left
	 * 100, width 320 gives 100+160*320/640 = 180 and 180+480*320/640 = 420.
	 */
	private void matchMaskWithCfg(){
		int maskW = imgRight - imgLeft;
		int maskH = imgBottom - imgTop;
		
		int maskL = imgLeft + (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left + 1) * maskW / 640;
		int maskR = maskL + (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.right - mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.left) * maskW / 640;
		int maskT = imgTop + (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top + 1) * maskH / 480;
		int maskB = maskT + (mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.bottom - mCamera.mUrlCfg.CameraCfg.MotionDetectionWin.top) * maskH / 480;
		maskView.layout(maskL, maskT, maskR, maskB);
	}
	
	/**
	 * Finds where the bitmap is drawn when centred and scaled to fit ivPic, and lays the overlay
	 * over it. Example: a 600x400 view and a 640x480 bitmap give 480*600 > 640*400, so the drawn
	 * width is 640*400/480 = 533 and (600-533)/2 = 33 px is trimmed from each side. Equal aspect
	 * ratios leave the bounds at the view's edges without relaying out the overlay.
	 */
	private void matchMaskWithPic(){
		imgLeft = ivPic.getLeft();
		imgRight = ivPic.getRight();
		imgTop = ivPic.getTop();
		imgBottom = ivPic.getBottom();
		int maskW = ivPic.getRight() - ivPic.getLeft();
		int maskH = ivPic.getBottom() - ivPic.getTop();
	
		if(imgH * maskW > imgW * maskH){
			imgLeft += (maskW - imgW * maskH / imgH)/2;
			imgRight -= (maskW - imgW * maskH / imgH)/2;
			maskView.layout(imgLeft, imgTop, imgRight, imgBottom);
		}
		else if((imgH * maskW < imgW * maskH)){
			imgTop += (maskH - imgH * maskW / imgW)/2;
			imgBottom -= (maskH - imgH * maskW / imgW)/2;
			maskView.layout(imgLeft, imgTop, imgRight, imgBottom);
		}
	}
	
	/**
	 * One finger drags, a second finger more than 10 px away starts a pinch, and lifting any
	 * finger ends the gesture. Returning true keeps the move and up events coming to this
	 * listener.
	 */
	private View.OnTouchListener maskViewOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:	
				mPinchedMode = DRAG;
				mStartPoint.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(spacing(event) > 10){
					mPinchedMode = ZOOM;
					mZoomP1Start.set(event.getX(0), event.getY(0));
					mZoomP2Start.set(event.getX(1), event.getY(1));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mPinchedMode == DRAG){
					// The 33 ms gap limits updates to about 30 a second.
					if(System.currentTimeMillis() - mLastActionTime < 33){
						break;	//make the window move soft
					}
					PointF currentPoint = new PointF();
					currentPoint.set(event.getX(), event.getY());
					
					// Each coordinate is cut to an int before subtracting, so the step is in whole
					// pixels.
					int deltaX = (int)currentPoint.x - (int)mStartPoint.x;
					int deltaY = (int)currentPoint.y - (int)mStartPoint.y;
					
					moveMaskWin(deltaX, deltaY);
					mStartPoint = currentPoint;
					mLastActionTime = System.currentTimeMillis();
				}
				else if(mPinchedMode == ZOOM){
					if(System.currentTimeMillis() - mLastActionTime < 33){
						break;	//make the window zoom soft
					}
					// Zooming needs two pointers; a move with one finger left is ignored.
					if(event.getPointerCount() != 1){
						mZoomP1End.set(event.getX(0), event.getY(0));
						mZoomP2End.set(event.getX(1), event.getY(1));
						zoomMaskWin();
						mLastActionTime = System.currentTimeMillis();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mPinchedMode = NONE;
				break;
			}
			return true;
		}
	};

	/**
	 * Views have their laid-out sizes by the first focus event, which matchMaskWithPic needs;
	 * clearing the flag first makes this run only once.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(mGetConfig == true){
			mGetConfig = false;
			matchMaskWithPic();
			queryConfig();
		}
	}
}
