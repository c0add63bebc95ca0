/*
 * Shows the model, firmware version, SD storage, local address and UPnP remote address of one
 * camera, picked from MainActivity.CameraList by the dev_uid extra, and lets the user reboot it.
 * Queries run on a worker thread once the window first gains focus. Firmware that supports URL
 * commands is asked through mCamera.mUrlCfg one command at a time; older firmware gets a single IO
 * control request whose reply comes back through receiveIOCtrlData. The worker and the UI handler
 * share curCmd and mUrlCmdUpdateUIStat as a handshake: the worker sets START and posts a message,
 * then polls until the handler sets END or the wait runs out.
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the camera's IOTC listener in onCreate, so IO control replies reach the
 * handler below; quit unregisters it.
 */
public class CfgAboutDeviceActivity extends Activity implements IRegisterIOTCListener {

	private String devUID;
	private Camera mCamera = null;
	private String txtDeviceModel;
	private String txtDeviceVersion;
	private String txtStorageTotalSize;
	private String txtStorageFreeSize;
	/**
	 * Both parts start as "NA" because the IP and the port are queried separately, so tvLocal can
	 * show, for example, "NA:" plus the port when only the port query succeeds.
	 */
	private String txtLocalIp = "NA";
	private String txtLocalPort = "NA";
	private Toast mToast = null;
	/**
	 * Starts true and is cleared either by the first focus change or in onCreate when the channel
	 * is not connected, so the query runs at most once per activity instance.
	 */
	private boolean mGetConfig = true;
	/**
	 * The START and END markers form the handshake flag: the worker thread sets START before
	 * posting, and the handler sets END once it has finished with the current command.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
	public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
	private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
	/**
	 * Names the command whose result the handler is about to show; it is written by the worker
	 * thread and read in handleMessage.
	 */
	private String curCmd = null;
	/**
	 * Serves both as the sleep length in milliseconds and as the maximum number of polls in each
	 * wait loop, so one wait lasts up to 100 × 100 ms.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100;
	public static final int SET_CMD_INTERVAL_TIME = 100;
	/**
	 * A message code for the handler that is outside the small codes used for results and IO
	 * control types, so it is never mistaken for them.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
	private ProgressDialog progressDialog;
	public PopupWindow mInProgressWindow;
	/**
	 * Set by the legacy query path and cancelled by the handler once the device info reply
	 * arrives, which stops the 5-second failure report.
	 */
	public TimerTask ioCtrlTimerTask;
	
	private void log_err(String err_msg){
		System.err.println("CfgAboutDeviceActivity[UID-" + devUID + "]:" + err_msg);
	}
	
	/**
	 * Reuses one Toast instance, so a new message replaces the text on screen instead of queuing
	 * behind the previous toast.
	 */
	private void toastMsg(CharSequence msg){
		if(mToast != null){
			mToast.setText(msg);
		}
		else{
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.txtDeviceInfo));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_about_device);
        
        // Looks the camera up by a case-insensitive UID match; if no entry matches, the activity
        // closes before it touches any views.
        devUID = getIntent().getExtras().getString("dev_uid");
        for(Camera camera: MainActivity.CameraList){
			if(devUID.equalsIgnoreCase(camera.getUID())){
				mCamera = camera;
				break;
			}
		}
        if(mCamera == null){ 
        	finish();
        	return;
        }
        mCamera.registerIOTCListener(this);
        
        btnReboot = (Button)findViewById(R.id.btnReboot);
        btnReboot.setOnClickListener(btnRebootOnClickListener);
        
        btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClickListener);
        
        tvDeviceModel  = (TextView)findViewById(R.id.tvDeviceModel);
        tvDeviceVersion  = (TextView)findViewById(R.id.tvDeviceVersion);
        tvStorageTotalSize  = (TextView)findViewById(R.id.tvStorageTotalSize);
        tvStorageFreeSize  = (TextView)findViewById(R.id.tvStorageFreeSize);
        tvLocal  = (TextView)findViewById(R.id.tvLocal);
        tvRemote  = (TextView)findViewById(R.id.tvRemote);
        
        // A connected channel without URL command support on channel 0 still gets queried, but
        // through the legacy IO control path in queryConfig; the toast only warns the user.
        if(true == mCamera.isChannelConnected()){
        	if(!mCamera.isSupportUrlCmd(0)){
        		toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
        	}
        }
        else{
        	mGetConfig = false;
        	toastMsg(getText(R.string.connstus_connection_failed));
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// The query is deferred to focus because showProgress anchors a PopupWindow to the content
		// layout, which needs the view attached to a window.
		if(mGetConfig == true){
			mGetConfig = false;
			queryConfig();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){  
        switch(keyCode){  
        // Back closes through quit so the listener is unregistered and the result is set before
        // the default key handling runs.
        case KeyEvent.KEYCODE_BACK:
        	quit();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);  
    }   
	
	/**
	 * Unregisters the listener first so no more IO control messages are posted, then closes any
	 * progress indicator and finishes with RESULT_CANCELED.
	 */
	private void quit() {
		if(mCamera != null){
			mCamera.unregisterIOTCListener(this);
		}
		closeProgress();
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	private TextView tvDeviceModel, tvDeviceVersion, tvStorageTotalSize,
			tvStorageFreeSize, tvLocal, tvRemote;
	private Button btnReboot, btnBack;

	private View.OnClickListener btnRebootOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Asks for confirmation; only the positive button starts rebootDevice, and cancel just
			// closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(CfgAboutDeviceActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getText(R.string.tips_warning));
			builder.setMessage(getText(R.string.tips_reboot_confirm));
			builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rebootDevice();
				}
			});
			builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			builder.show();
		}
	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			quit();
		}
	};
	
	/**
	 * Runs on the worker thread: it posts code 11 on success or 12 on failure, then blocks until
	 * the handler reports END. Because of this, the commands in queryConfig update the UI strictly
	 * one after another.
	 */
	private void urlCmd_refresh_ui(String cmd, boolean isSuccess){
		int waitCnt = GET_CMD_INTERVAL_TIME;
		curCmd = cmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
    	Message msg = handler.obtainMessage();
    	msg.what = isSuccess ? 11 : 12;
    	handler.sendMessage(msg);
    	// wait until the handler has updated the UI, or give up after about 10 seconds
    	while(true){
    		try {
				Thread.sleep(GET_CMD_INTERVAL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		// Trace: waitCnt starts at 100 and drops by one after each 100 ms sleep. The loop
    		// leaves early when the handler sets END; otherwise it leaves after the 100th sleep,
    		// when waitCnt reaches 0.
    		if(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --waitCnt > 0){
    			continue;
    		}else{
    			break;
    		}
    	}
	}
	
	/**
	 * Created while the activity is constructed, so its messages run on the main thread, where the
	 * views may be changed. Code 11 shows the parsed results for curCmd, code 12 shows a failure,
	 * and other codes are IO control types forwarded by receiveIOCtrlData.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage (Message msg) {
			switch(msg.what)
			{
				case 11:{
					if(curCmd == "getSystemInformation"){
						if(mCamera.mUrlCfg.CameraCfg.SysInfo.isValid){
							tvDeviceModel.setText(mCamera.mUrlCfg.CameraCfg.SysInfo.Model);
							tvDeviceVersion.setText(mCamera.mUrlCfg.CameraCfg.SysInfo.FirmwareVer);
						}
						else{
							tvDeviceModel.setText(R.string.txtQueryFailed);
							tvDeviceVersion.setText(R.string.txtQueryFailed);
							log_err(curCmd + "failed");
						}
					}
					else if(curCmd == "getStorageStatus"){
						if(mCamera.mUrlCfg.CameraCfg.StorageStatus.isValid){
							if(mCamera.mUrlCfg.CameraCfg.StorageStatus.enable.equalsIgnoreCase("enable")){
								if(mCamera.mUrlCfg.CameraCfg.StorageStatus.ready.equalsIgnoreCase("yes")){
									tvStorageTotalSize.setText(mCamera.mUrlCfg.CameraCfg.StorageStatus.total + " MB");
									tvStorageFreeSize.setText(mCamera.mUrlCfg.CameraCfg.StorageStatus.available + " MB");
								}
								else{
									tvStorageTotalSize.setText(getText(R.string.txtSDNotReady));
									tvStorageFreeSize.setText(getText(R.string.txtSDNotReady));
								}
							}
							else{
								tvStorageTotalSize.setText(getText(R.string.txtSDDisabled));
								tvStorageFreeSize.setText(getText(R.string.txtSDDisabled));
							}
						}
						else{
							tvStorageTotalSize.setText(getText(R.string.txtQueryFailed));
							tvStorageFreeSize.setText(getText(R.string.txtQueryFailed));
							log_err(curCmd + "failed");
						}
					}
					else if(curCmd == "getTcpipStatus"){
						if(mCamera.mUrlCfg.CameraCfg.TcpipStatus.isValid){
							// The IP and port replies each redraw tvLocal from both cached parts,
							// so whichever reply arrives last shows the full address.
							txtLocalIp = new String(mCamera.mUrlCfg.CameraCfg.TcpipStatus.ipaddr);
						}
						else{
							log_err(curCmd + "failed");
						}
						tvLocal.setText(txtLocalIp + ":" + txtLocalPort);
					}
					else if(curCmd == "getHttpPort"){
						if(mCamera.mUrlCfg.CameraCfg.HttpPort.isValid){
							txtLocalPort = new String(mCamera.mUrlCfg.CameraCfg.HttpPort.port);
						}
						else{
							log_err(curCmd + "failed");
						}
						tvLocal.setText(txtLocalIp + ":" + txtLocalPort);
					}
					else if(curCmd == "getUpnpStatus" ){
						if(mCamera.mUrlCfg.CameraCfg.UpnpStatus.isValid){
							// Only status values 0, 1 and 2 change tvRemote; any other value
							// leaves the text the layout set.
							if(mCamera.mUrlCfg.CameraCfg.UpnpStatus.status == 0){
								tvRemote.setText(getText(R.string.txtUpnpDisabled));
							}
							else if(mCamera.mUrlCfg.CameraCfg.UpnpStatus.status == 1){
								tvRemote.setText(getText(R.string.txtUpnpFailed));
							}
							else if(mCamera.mUrlCfg.CameraCfg.UpnpStatus.status == 2){
								tvRemote.setText(mCamera.mUrlCfg.CameraCfg.UpnpStatus.extip + ":" +  mCamera.mUrlCfg.CameraCfg.UpnpStatus.extport);
							}
						}
						else{
							tvRemote.setText(getText(R.string.txtQueryFailed));
							log_err(curCmd + " failed");
						}
					}
					else if(curCmd == "sysReboot"){
					}
					else{
						// Breaking here skips setting END, so the waiting worker keeps polling
						// until its full timeout.
						log_err("not my cmd:" + curCmd);
						break;
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					break;
				}
				// Code 12 also comes from the legacy timer task after 5 seconds, which ends the
				// legacy wait loop with curCmd equal to "getSystemInformation".
				case 12:{
					if(curCmd == "getSystemInformation"){
						tvDeviceModel.setText("failed!");
						tvDeviceVersion.setText("failed!");
					}
					else if(curCmd == "getStorageStatus"){
						tvStorageTotalSize.setText("failed!");
						tvStorageFreeSize.setText("failed!");
					}
					else if(curCmd == "getTcpipStatus"){
						tvLocal.setText("failed!");
					}
					else if(curCmd == "getHttpPort"){
						tvLocal.setText("failed!");
					}
					else if(curCmd == "getUpnpStatus"){
						tvRemote.setText("failed!");
					}
					else if(curCmd == "sysReboot"){
					}
					else{
						log_err("not my cmd:" + curCmd);
						break;
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
					toastMsg(curCmd + ":failed!");
					break;
				}
				
				// device info response for firmware without URL command support
				case 817:	
				{
					// Reply layout as read here: model text in bytes 0–15, a second 16-byte text
					// field in bytes 16–31, then little-endian ints for the version at offset 32,
					// the total capacity at 40 and the free capacity at 44.
					byte[] byDeviceModel = new byte[16];
					byte[] byVender = new byte[16];
					
					Bundle bd = msg.getData();
					byte[] data = bd.getByteArray("data");
					System.arraycopy(data, 0, byDeviceModel, 0, 16);
					System.arraycopy(data, 16, byVender, 0, 16);
					txtDeviceModel = new String(byDeviceModel);
					int version_number = Packet.byteArrayToInt_Little(data, 32);
					int free_capacity = Packet.byteArrayToInt_Little(data, 44);
					int total_capacity = Packet.byteArrayToInt_Little(data, 40);
					txtDeviceVersion = "";
					byte temp = (byte) (version_number >> 24);
					txtDeviceVersion += String.valueOf(temp)
							+ ".";
					temp = (byte) (version_number >> 16);
					txtDeviceVersion += String.valueOf(temp)
							+ ".";
					temp = (byte) (version_number >> 8);
					txtDeviceVersion += String.valueOf(temp)
							+ ".";
					temp = (byte) (version_number >> 0);
					txtDeviceVersion += String.valueOf(temp);
					
					txtStorageTotalSize =  String.valueOf(total_capacity) + " MB";
					txtStorageFreeSize = String.valueOf(free_capacity) + " MB";
					
					tvDeviceModel.setText(txtDeviceModel);
					tvDeviceVersion.setText(txtDeviceVersion);
					tvStorageTotalSize.setText(txtStorageTotalSize);
					tvStorageFreeSize.setText(txtStorageFreeSize);
					ioCtrlTimerTask.cancel();
					
					// Setting END here releases the legacy wait loop in queryConfig, which then
					// cancels its timer and closes the progress popup.
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				}
				break;
				
				case DESTORY_PROGRESS_MESSAGE:
					closeProgress();
					break;
				
				default:{
					break;
				}
			}
			super.handleMessage(msg);	
		}
	};
	
	/**
	 * The popup is focusable and dismisses itself when the user touches outside it, so it can
	 * vanish before the worker thread finishes.
	 */
	private void showProgress(){
		View popupView = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_about_device), Gravity.CENTER, 0, 0);
	}

	/**
	 * Checks isShowing before dismissing, so a second call from quit, from onDestroy or from the
	 * handler does nothing.
	 */
	private void closeProgress(){
		if(null != progressDialog){
			progressDialog.dismiss();
		}
		
		if(null != mInProgressWindow && mInProgressWindow.isShowing()){
			mInProgressWindow.dismiss();
		}
	}
	
	/**
	 * Posts the close request to the handler instead of calling closeProgress, because it is
	 * called from worker threads and the popup must be dismissed on the main thread.
	 */
	private void notifyDestroyProgressDlg(){
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
	
	/**
	 * Chooses the path per call with isSupportUrlCmd(0). Both paths end by posting the
	 * close-progress message, whether the queries succeeded, failed or timed out.
	 */
	private void queryConfig() {
		if(mCamera != null)
		{
			showProgress();
			new Thread(){
				public void run(){
					if(false == mCamera.isSupportUrlCmd(0)){
						curCmd = "getSystemInformation";
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
						
						// report a failure if no device info response arrives within 5 seconds
						Timer ioCtrlTimer = new Timer();
						// The timer posts the same failure code as a failed URL command, so the
						// legacy path shows failure text when the device does not answer within 5
						// seconds.
						ioCtrlTimerTask = new TimerTask() {
							
							@Override
							public void run() {
								Message msg = handler.obtainMessage();
								msg.what = 12;
								handler.sendMessage(msg);
							}
						};
						ioCtrlTimer.schedule(ioCtrlTimerTask, 5000);
						// The reply does not return here; it arrives later through
						// receiveIOCtrlData and is handled by case 817.
						mCamera.sendIOCtrl(816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
						int waitCnt = GET_CMD_INTERVAL_TIME;
						while(true){
				    		try {
								Thread.sleep(GET_CMD_INTERVAL_TIME);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				    		if(mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --waitCnt > 0){
				    			continue;
				    		}else{
				    			break;
				    		}
				    	}
						// Cancelling the Timer also ends its background thread, whichever of the
						// reply, the timeout message or the poll limit ended the loop.
						ioCtrlTimer.cancel();
					}
					else{
					
						// Each getter blocks on the device and stores its result in
						// mCamera.mUrlCfg.CameraCfg before urlCmd_refresh_ui asks the handler to
						// read it; one failed command does not stop the later ones.
						boolean isSuccess = mCamera.mUrlCfg.cmd_getSysInfo();
						urlCmd_refresh_ui("getSystemInformation", isSuccess);
						
						isSuccess = mCamera.mUrlCfg.cmd_getStorageStatus();
						urlCmd_refresh_ui("getStorageStatus", isSuccess);
						
						isSuccess = mCamera.mUrlCfg.cmd_getTcpipStatus();
						urlCmd_refresh_ui("getTcpipStatus", isSuccess);
						
						isSuccess = mCamera.mUrlCfg.cmd_getHttpPort();
						urlCmd_refresh_ui("getHttpPort", isSuccess);
						
						isSuccess = mCamera.mUrlCfg.cmd_getUpnpStatus();
						urlCmd_refresh_ui("getUpnpStatus", isSuccess);
					}
					notifyDestroyProgressDlg();
				}
			}.start();
		}
		
	}

	/**
	 * Runs off the main thread because the reboot command and the reconnect wait both block.
	 */
	private void rebootDevice() {
		if(mCamera != null)
		{
			showProgress();
			new Thread(){
				public void run(){
					boolean isSuccess = mCamera.mUrlCfg.cmd_sysReboot();
					if(isSuccess){
						// Reconnects only after a successful reboot command. The following refresh
						// call makes the handler set END for "sysReboot"; on failure it also shows
						// the "sysReboot:failed!" toast.
						mCamera.waitAndReconnect(URLCmds.DEFAULT_REBOOT_WAIT_MS);
					}
					urlCmd_refresh_ui("sysReboot", isSuccess);
					notifyDestroyProgressDlg();
				}
			}.start();
		}
	}

	/**
	 * Called by the camera library outside the main thread; it copies the payload into a Bundle
	 * under "data" and uses the IO control type as msg.what, so the handler's switch dispatches on
	 * it.
	 */
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		Message msg = handler.obtainMessage();
		msg.what = avIOCtrlMsgType;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * This screen uses no video, snapshot, session or channel callbacks, so these interface
	 * methods are empty.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int frameCount) {
	}

	@Override
	public void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp) {
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
	}
}
