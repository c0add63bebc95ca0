/*
 * Shows and changes the quality level and pre-recording setting of one video stream of a camera,
 * picked by UID from MainActivity.CameraList. On first window focus a worker thread reads the
 * video and stream configuration. Each result is posted to the UI-thread handler through
 * urlCmd_refresh_ui, which blocks the worker until the handler marks the update done or about 10
 * seconds pass. Picking a level in the spinner previews its size, frame rate and bitrate without
 * keeping them in the shared config. OK sends the presets and the pre-recording value with
 * cmd_setStream on a worker, then refreshes the labels; a progress popup covers each worker run.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgVideoStreamSettingActivity extends Activity {
	/**
	 * Shared camera object; its mUrlCfg.CameraCfg is read and written by both the UI thread and
	 * the worker threads started here.
	 */
	private Camera mCamera = null; 
	/**
	 * 0 or 1 once onCreate has mapped values above 1 to 0; selects which preset column setQuality
	 * and getQuality use.
	 */
	private int mStreamId = -1;
	/**
	 * Level last confirmed by the camera, from a read or a successful set; -1 when unknown.
	 * setConfig uses it to detect an unchanged choice, and the level listener uses it to skip the
	 * preview.
	 */
	private int mRealQuality = -1;
	/**
	 * Level chosen in the spinner (0..3), or -1 after a failed read or set.
	 */
	private int mQualityLevel = -1;
	/**
	 * Pre-recording spinner position 0..3, matching prerecord values 0, 3, 5 and 10; -1 when
	 * unknown.
	 */
	private int mPreRecording = -1;
	
	private Toast mToast = null;
	
	private Spinner spinStreamLevel;
	private TextView tvImageSize;
	private TextView tvFramePerSec;
	private TextView tvBitRate;
	private Spinner spinPreRecording;
	private Button btnOK;
	private Button btnBack;
	
	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
	
	/**
	 * Used both as the sleep in ms and as the poll count in urlCmd_refresh_ui: 100 polls of 100 ms
	 * give the roughly 10 second limit.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100;
	/**
	 * Multiplied by 20, giving the 2000 passed to waitAndReconnect after a successful set.
	 */
	public static final int SET_CMD_INTERVAL_TIME = 100;
	
	/**
	 * Handshake values for mUrlCmdUpdateUIStat: the worker sets START before posting a result, and
	 * the handler sets END once it has applied it.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
	/**
	 * Starts at END, so no update is pending before the first command.
	 */
	private int mUrlCmdUpdateUIStat 	= URL_CMD_UPDATE_UI_END;
	/**
	 * Name of the command whose result the handler is about to apply; written by the worker just
	 * before it posts the message.
	 */
	private String curCmd = null;
	
	/**
	 * When true, queryConfig runs once on the first window focus; onCreate clears it if the
	 * channel is down or URL command 0 is unsupported.
	 */
	private boolean mGetConfig = true;
	
	/**
	 * Message code that closes the progress popup; kept apart from the result codes 11 and 12.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE 		= 0x100001;
	
	private void log_info(String msg){
	}

	private void log_err(String msg){
		// Reads mCamera.getUID(), so it can only be called once mCamera has been found.
		System.err.println("CfgVideoStreamSettingActivity[UID-"+mCamera.getUID()+",Stream-"+mStreamId+"]:" + msg);
	}
	
	/**
	 * Reuses a single Toast, so a new message replaces the text shown rather than queuing behind
	 * it.
	 */
	private void toastMsg(CharSequence str){
		if(mToast != null)
			mToast.setText(str);
		else
			mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
        					 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_video_stream_setting);
        
        Bundle bundle = this.getIntent().getExtras();
        String uid = bundle.getString("dev_uid");
        // Bundle.getInt returns 0 when the key is absent, which selects the primary stream.
        mStreamId = bundle.getInt("stream_id");
        if(mStreamId > 1){
        	mStreamId = 0;
        }
        String streamId = (mStreamId == 0)?"Primary":"Secondary";
        setTitle(getText(R.string.txtVideoSetting) + "(" + streamId + ")" );
        // Linear search with a case-insensitive UID match; the first matching camera wins.
        for(int i = 0; i < MainActivity.CameraList.size(); i++) {
			Camera camera = MainActivity.CameraList.get(i);

			if(uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
        // With no matching camera the activity finishes at once, and none of the views or
        // listeners below are set up.
        if(mCamera == null){
    		finish();
    	}
        else{
	        btnOK = (Button) findViewById(R.id.btnOK);
	        btnOK.setOnClickListener(btnOKOnClickListener);
	        
	        btnBack = (Button) findViewById(R.id.btnBack);
	        btnBack.setOnClickListener(btnBackOnClickListener);
			
	        tvImageSize = (TextView) findViewById(R.id.tvImageSize);
	        tvFramePerSec = (TextView) findViewById(R.id.tvFramePerSec);
	        tvBitRate = (TextView) findViewById(R.id.tvBitRate);
			
	        spinStreamLevel = (Spinner) findViewById(R.id.spinStreamLevel);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_quality, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinStreamLevel.setAdapter(adapter);
	    	spinStreamLevel.setSelection(0);
	    	spinStreamLevel.setOnItemSelectedListener(spinStreamLevelItemSelectedListener);
	    	
	        spinPreRecording = (Spinner) findViewById(R.id.spinPreRecording);
	    	adapter = ArrayAdapter.createFromResource(this, R.array.prerecording, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinPreRecording.setAdapter(adapter);
	        spinPreRecording.setSelection(0);
	    	spinPreRecording.setOnItemSelectedListener(spinPreRecordingItemSelectedListener);
	        
	        // With no query run, the labels keep the "Failed" text set just below.
	        if(mCamera.isChannelConnected()){
	        	if(!mCamera.isSupportUrlCmd(0)){
	        		mGetConfig = false;
	        		toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
	        	}
	        }
	        else{
	        	mGetConfig = false;
	        	toastMsg(getText(R.string.connstus_connection_failed));
	        } 
	        
	        // Placeholder state until a successful getStream result fills the labels and enables
	        // the spinners.
	        tvImageSize.setText("Failed");
			tvFramePerSec.setText("Failed");
			tvBitRate.setText("Failed");
			spinStreamLevel.setEnabled(false);
			spinPreRecording.setEnabled(false);
	    }
    }
    
    @Override
    protected void onStart(){
        super.onStart();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    	super.onWindowFocusChanged(hasFocus);
    	if(mGetConfig){
    		mGetConfig = false;
    		queryConfig();
    	}
    }
    
    @Override
	protected void onDestroy(){
		// quit also calls finish, which does nothing more when the activity is already being
		// destroyed.
		quit();
		super.onDestroy();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// quit sets the result, and super.onKeyDown still handles the key normally.
    	switch(keyCode){
    		case KeyEvent.KEYCODE_BACK:
				quit();
				break;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Closes the popup and always returns RESULT_CANCELED to the caller, whether or not a set
     * succeeded.
     */
    private void quit(){
    	closeProgress();
		
        Intent result = new Intent();
        setResult(RESULT_CANCELED, result);
		finish();
    }
    
    /**
     * Runs on a worker thread. It posts 11 for success or 12 for failure, then sleeps in 100 ms
     * steps until the handler sets END. That stops the worker from overwriting curCmd or the
     * config with the next command before the handler has read them.
     */
    private void urlCmd_refresh_ui(String urlCmdName, boolean bResult){
		int UI_UpdateMsg = bResult ? 11 : 12;
		curCmd = urlCmdName;
		// Set before the message is sent, so the handler's END cannot be overwritten by a late
		// START.
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		Message msg = handler.obtainMessage();
		msg.what = UI_UpdateMsg;
		handler.sendMessage(msg);
		
		// wait until the UI thread has handled the result, at most about 10 seconds
		int retry = GET_CMD_INTERVAL_TIME;
		do{
			try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --retry > 0);
	}
    
    /**
     * Builds a new focusable popup centred over the layout root on each call; mInProgressWindow
     * keeps only the latest one.
     */
    private void showProgress() {
    	View view = getLayoutInflater().inflate(R.layout.in_progress, null); 
    	mInProgressWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_video_stream_setting), Gravity.CENTER, 0, 0);
	}
    
    /**
     * The isShowing check means a second call, such as the handler's close followed by quit,
     * dismisses nothing again.
     */
    private void closeProgress(){
		if(progressDialog != null)
			progressDialog.dismiss();
		if(mInProgressWindow != null && mInProgressWindow.isShowing())
			mInProgressWindow.dismiss();
	}
    
    /**
     * Worker threads call this so that the popup is closed on the UI thread that owns it.
     */
    private void notifyDestroyProgressDlg(){
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
    }
    
    /**
     * getVideoMisc runs first because the handler's getStream branch needs VideoMisc.isValid and
     * sensorSize. The stream index must be set before cmd_getStream so the camera reports the
     * right stream.
     */
    private void queryConfig(){
    	if(mCamera != null){
	    	showProgress();
	    	(new Thread(new Runnable(){
	    		public void run() {
	    			boolean b = mCamera.mUrlCfg.cmd_getVideoMisc();
        			urlCmd_refresh_ui("getVideo", b);
        			mCamera.mUrlCfg.CameraCfg.VideoStream.idx = mStreamId;
        			b = mCamera.mUrlCfg.cmd_getStream();
        			urlCmd_refresh_ui("getStream", b);
	        		notifyDestroyProgressDlg();
	    		}})).start();
    	}
    }
    
    /**
     * Runs on the main thread. 11 applies a successful result for curCmd and 12 a failed one. Each
     * known command ends by setting END, which releases the waiting worker.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				// Frame rate, bitrate and pre-recording are shown whenever the stream data is
				// valid; the size and level also need valid VideoMisc.
				if(curCmd == "getStream"){
					if(mCamera.mUrlCfg.CameraCfg.VideoStream.isValid){
						if(mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid){
							tvImageSize.setText(translateImageSize());
							// This reading becomes the baseline that setConfig and the level
							// listener compare against.
							mQualityLevel = getQuality(); 
							mRealQuality = mQualityLevel; 
							// getQuality gives -1 for an unknown sensor or stream, which leaves
							// the spinner disabled. Setting the selection fires the level
							// listener; since the position equals mRealQuality, it redisplays the
							// values without applying presets.
							if(mQualityLevel >= 0 && mQualityLevel < 4){
								spinStreamLevel.setSelection(mQualityLevel);
								spinStreamLevel.setEnabled(true);
							}
							else
								spinStreamLevel.setEnabled(false);
						}
						else{
							tvImageSize.setText("Failed");
							spinStreamLevel.setEnabled(false);
							mQualityLevel = -1;
							mPreRecording = -1;
						}
						tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
						tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
						// Maps the prerecord values 0, 3, 5 and 10 to spinner positions 0 to 3;
						// any other value shows position 0.
						if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 0)
							mPreRecording = 0;
						else if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 3)
							mPreRecording = 1;
						else if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 5)
							mPreRecording = 2;
						else if(mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord == 10)
							mPreRecording = 3;
						else
							mPreRecording = 0;	
						spinPreRecording.setEnabled(true);
						spinPreRecording.setSelection(mPreRecording);
					}
					else{
						tvImageSize.setText("Failed");
						tvFramePerSec.setText("Failed");
						tvBitRate.setText("Failed");
						spinStreamLevel.setEnabled(false);
						spinPreRecording.setEnabled(false);
						mQualityLevel = -1;
						mPreRecording = -1;
						log_err(curCmd+"failed");
					}
				}
				else if(curCmd == "getVideo"){
				}
				else if(curCmd == "setStream"){
					// A successful set makes the chosen level the new baseline, and the labels
					// show the values setQuality wrote.
					mRealQuality = mQualityLevel;
					tvImageSize.setText(translateImageSize());
					tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
					tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
				}
				else{
					// The break skips setting END, so the worker keeps polling until its roughly
					// 10 second limit runs out.
					log_err("not my cmd:" + curCmd);
					break;
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				break;
			case 12:
				if(curCmd == "getStream"){
					tvImageSize.setText("Failed");
					tvFramePerSec.setText("Failed");
					tvBitRate.setText("Failed");
					spinStreamLevel.setEnabled(false);
					spinPreRecording.setEnabled(false);
					mQualityLevel = -1;
					mPreRecording = -1;
				}
				else if(curCmd == "getVideo"){
				}
				else if(curCmd == "setStream"){
					tvImageSize.setText("Failed");
					tvFramePerSec.setText("Failed");
					tvBitRate.setText("Failed");
					spinStreamLevel.setEnabled(false);
					spinPreRecording.setEnabled(false);
					mQualityLevel = -1;
					mPreRecording = -1;
				}
				else{
					log_err("not my cmd:" + curCmd);
					break;
				}
				mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				// The text has the form "getStream:failed!"; a failed getVideo also reaches here
				// and shows a toast.
				toastMsg(curCmd+":failed!");
				
				break;
			case DESTORY_PROGRESS_MESSAGE:{
				// Closes the progress popup opened before the worker started.
				closeProgress();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
    };
    
    /**
     * Writes the preset imagesize, frame rate and h264 bitrate into the shared VideoStream for
     * sensor, level and stream. An unknown sensor or a level outside 0..3 leaves it unchanged.
     * Example: HD720P, level 1, stream 1 gives FSIZE, 10 and 256. Each preset bitrate maps back
     * through getQuality to the same level.
     */
    private void setQuality(){
    	log_info("setQuality. mQualityLevel-"+mQualityLevel+",sensorSize-"+mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize);
    	if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")){
    		if(mQualityLevel == 0){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"HHDSIZE":
    					"FSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 15;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 4096 : 512;
    		}
			else if(mQualityLevel == 1){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"HDSIZE":
    					"FSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 : 10;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 2048 : 256;
    		}
    		else if(mQualityLevel == 2){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"FSIZE":
    					"QSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
    		}
    		else if(mQualityLevel == 3){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"QSIZE":
    					"QQSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 : 5;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
    		}
    	}
    	else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")){
    		if(mQualityLevel == 0){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"HDSIZE":
    					"FSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 : 15;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 2048 : 512;
    		}
    		else if(mQualityLevel == 1){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"HDSIZE":
    					"FSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 : 256;
    		}
    		else if(mQualityLevel == 2){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"FSIZE":
    					"QSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
    		}
    		else if(mQualityLevel == 3){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"QSIZE":
    					"QQSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 : 5;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
    		}
    	}
    	else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")){
    		if(mQualityLevel == 0){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"FSIZE":
    					"FSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 30 : 15;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 2048 : 512;
    		}
    		else if(mQualityLevel == 1){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"FSIZE":
    					"QSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 1024 : 256;
    		}
    		else if(mQualityLevel == 2){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"QSIZE":
    					"QSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 15 : 10;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 512 : 128;
    		}
    		else if(mQualityLevel == 3){
    			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = (mStreamId == 0) ? 
    					"QSIZE":
    					"QQSIZE";
    			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = (mStreamId == 0) ? 10 : 5;
    			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = (mStreamId == 0) ? 256 : 64;
    		}
    	}
    }
    
    /**
     * Needs both config parts to be valid. If the level and pre-recording match the baseline it
     * only shows a toast; otherwise it takes both spinner positions and sends them on a worker
     * thread.
     */
    private void setConfig(){
    	if(mCamera != null){
    		if(mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid &&
    		   mCamera.mUrlCfg.CameraCfg.VideoStream.isValid){
    			// mQualityLevel already holds the spinner position, because the level listener
    			// stores it on each selection.
    			if(mQualityLevel == mRealQuality && 
    			   mPreRecording == spinPreRecording.getSelectedItemPosition()){
    				toastMsg(getText(R.string.tips_identical_cfg_already));
    			}
    			else{
    				mQualityLevel = spinStreamLevel.getSelectedItemPosition();
    				mPreRecording = spinPreRecording.getSelectedItemPosition();
    		    	showProgress();
    		    	(new Thread(new Runnable(){
    		    		public void run() {
    		        		setQuality();
    		        		
    		        		// The inverse of the handler's mapping: positions 0 to 3 become
    		        		// prerecord 0, 3, 5 and 10; -1 leaves the current value.
    		        		if(mPreRecording == 0){
    		        			mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 0;
    		        		}
    		        		else if(mPreRecording == 1){
    		        			mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 3;
    		        		}
    		        		else if(mPreRecording == 2){
    		        			mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 5;
    		        		}
    		        		else if(mPreRecording == 3){
    		        			mCamera.mUrlCfg.CameraCfg.VideoStream.prerecord = 10;
    		        		} 
    		        		
    		        		// Selects the stream the set applies to, matching what queryConfig
    		        		// read.
    		        		mCamera.mUrlCfg.CameraCfg.VideoStream.idx = mStreamId; 
    		        		boolean b = mCamera.mUrlCfg.cmd_setStream();	
    		        		if(b){
    		        			// Runs before urlCmd_refresh_ui, so the labels and the popup close
    		        			// wait until waitAndReconnect returns.
    		        			mCamera.waitAndReconnect(SET_CMD_INTERVAL_TIME * 20);
    		        		}
    		        		urlCmd_refresh_ui("setStream", b);
    		        		notifyDestroyProgressDlg();
    		    		}})).start();
    				
    			}
    		}
    	    else{
    		    // Both flags are logged to show which config part was missing.
    		    log_err("invalid.VideoMisc-VideoStream:"+mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid+"-"+mCamera.mUrlCfg.CameraCfg.VideoStream.isValid);
    	    }
    	}
    }
    
    /**
     * Turns the imagesize token and the sensor, plus stream 0 for HHDSIZE and HDSIZE, into a
     * resolution string. Any pair not listed gives "Unrecognized"; for example HDSIZE on stream 1
     * does.
     */
    private String translateImageSize(){
    	String res = "Unrecognized";
		if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HHDSIZE")){
			if(mStreamId == 0 && mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P"))
				res = "1920x1080";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HDSIZE")){
			if(mStreamId == 0 && 
			   (mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") ||
					   mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")))
				res = "1280x720";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("FSIZE")){
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))
				res = "640x480";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") ||
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P") )
				res = "768x432";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("HSIZE")){
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))
				res = "480x360";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") ||
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P") )
				res = "768x432";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QSIZE")){
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))
				res = "320x240";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") ||
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P") )
				res = "512x288";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QHSIZE")){
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") ||
				mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P") )
				res = "480x270";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QQSIZE")){
			if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA"))
				res = "160x120";
			else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P") ||
					mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P") )
				res = "256x144";
		}
		else if(mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize.equalsIgnoreCase("QQSIZE")){
			res = "176x144";
		}
    		
    	return res;
    }
    
    /**
     * Derives the level from the bitrate thresholds for each sensor and stream. Example: HD1080P
     * stream 0 at 3000 is below 4096 but at least 2048, so level 1. An unknown sensor or stream
     * gives -1.
     */
    private int getQuality(){
    	int level = -1;
    	int bitrate = mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate;
    	
    	if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD1080P")){
        	if(mStreamId == 0){
        		level = (bitrate >= 4096) ? 0 : ((bitrate >= 2048) ? 1 : ((bitrate >= 512) ? 2 : 3));
        	}
        	else if(mStreamId == 1){
        		level = (bitrate >= 512) ? 0 : ((bitrate >= 256) ? 1 : ((bitrate >= 128) ? 2 : 3));
        	}
    	}
    	else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("HD720P")){
        	if(mStreamId == 0){
        		level = (bitrate >= 2048) ? 0 : ((bitrate >= 1024) ? 1 : ((bitrate >= 512) ? 2 : 3));
        	}
        	else if(mStreamId == 1){
        		level = (bitrate >= 512) ? 0 : ((bitrate >= 256) ? 1 : ((bitrate >= 128) ? 2 : 3));
        	}
    	}
    	else if(mCamera.mUrlCfg.CameraCfg.VideoMisc.sensorSize.equalsIgnoreCase("VGA")){
        	if(mStreamId == 0){
        		level = (bitrate >= 2048) ? 0 : ((bitrate >= 1024) ? 1 : ((bitrate >= 512) ? 2 : 3));
        	}
        	else if(mStreamId == 1){
        		level = (bitrate >= 512) ? 0 : ((bitrate >= 256) ? 1 : ((bitrate >= 128) ? 2 : 3));
        	}
    	}
    	return level;
    }
    
    /**
     * Previews a level: it saves the camera's current values, applies the presets only when the
     * position differs from the baseline, shows them, then restores the saved values. The shared
     * config therefore keeps the camera's settings until OK.
     */
    private OnItemSelectedListener spinStreamLevelItemSelectedListener = new OnItemSelectedListener(){
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		mQualityLevel = position;
    		String imagesize = mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize;
    		int framerate = mCamera.mUrlCfg.CameraCfg.VideoStream.framerate;
    		int h264bitrate = mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate;
    		if(position != mRealQuality)
    			setQuality();
			tvImageSize.setText(translateImageSize());
			tvFramePerSec.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.framerate));
			tvBitRate.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate));
			mCamera.mUrlCfg.CameraCfg.VideoStream.imagesize = imagesize;
			mCamera.mUrlCfg.CameraCfg.VideoStream.framerate = framerate;
			mCamera.mUrlCfg.CameraCfg.VideoStream.h264bitrate = h264bitrate;
    	}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
    };
    
    /**
     * Does nothing; setConfig reads the pre-recording position directly from the spinner.
     */
    private OnItemSelectedListener spinPreRecordingItemSelectedListener = new OnItemSelectedListener(){
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
    };
    
    private OnClickListener btnOKOnClickListener = new OnClickListener(){
	    @Override
	    public void onClick(View v) {
	    	// Sends the chosen settings to the camera.
	    	setConfig();
	    }
    };
    
    private OnClickListener btnBackOnClickListener = new OnClickListener(){
	    @Override
	    public void onClick(View v) {
	    	// Leaves without sending anything and returns RESULT_CANCELED.
	    	quit();
	    }
    };
}
