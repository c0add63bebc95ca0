/*
 * Lets the user view and change a camera's video settings (horizontal and vertical flip,
 * environment frequency, on-screen display, power LED, infrared LED) and a locally stored
 * primary-viewing choice. onCreate finds the Camera and DeviceInfo whose UID matches the "dev_uid"
 * extra in MainActivity's shared lists, fills the spinners and decides whether the camera can be
 * queried. On the first window focus, queryConfig runs the camera's get commands on a worker
 * thread. After each command, urlCmd_refresh_ui posts the result to the handler on the UI thread
 * and waits until the handler marks it done, so curCmd and mUrlCmdUpdateUIStat act as a handshake
 * between the two threads. OK runs setConfig the same way but sends only changed values, and the
 * back button, back key and onDestroy all go through quit.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

public class CfgVideoSettingActivity extends Activity  {
    /**
     * Handler message code that closes the progress popup; it differs from the 0x0b/0x0c result
     * codes handled in the same switch.
     */
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
    /**
     * Values for mUrlCmdUpdateUIStat: START while a command result waits for the UI thread, END
     * once the handler has applied it.
     */
    public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
    public static final int URL_CMD_UPDATE_UI_END = 0xa5a5;

    /**
     * Both are filled by UID in onCreate; if either is not found, the activity finishes before any
     * listener is set.
     */
    private DeviceInfo mDevice = null;
    private Camera mCamera = null;


    private Button btnOK;
    private Button btnBack;
    private RelativeLayout pnlSecondaryStream;
    private RelativeLayout pnlPrimaryStream;
    private Spinner spinOnScreenDisplay;
    private Spinner spinEnvironment;
    private Spinner spinHorizontalVideoFlip;
    private Spinner spinVerticalVideoFlip;
    private Spinner spinPowerLED;
    private Spinner spinInfraredLED;
    private Spinner spinPrimaryViewing;
    private ProgressDialog progressDialog;
    /**
     * Spinner index last read from the camera's OSD settings; it stays -1 until getOsd succeeds,
     * and setConfig compares it with the current selection to decide whether to send setOsd.
     */
    private int osdItemIndx = -1;

    private Toast mToast = null;
    /**
     * Written by the worker thread (START) and by the handler on the UI thread (END);
     * urlCmd_refresh_ui polls it to know when the UI update has run.
     */
    private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    /**
     * Name of the command whose result the handler is about to apply; the worker sets it before
     * posting, and the handler compares it with the same string literals the worker passes in.
     */
    private String curCmd = null;

    /**
     * True until the one query is launched; onCreate clears it when the channel is not connected
     * or the firmware lacks URL command support, so the remote-backed spinners then stay disabled.
     */
    private boolean mGetConfig = true;

    private void log_info(String msg) {
    }

    private void log_err(String msg) {
        // Reads mCamera's UID, so it relies on onCreate having found the camera; it is only called
        // from the handler, which runs after that check.
        System.err.println("CfgVideoSettingActivity[UID-" + mCamera.getUID() + "]:" + msg);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * another toast behind it.
     */
    private void toastMsg(CharSequence msg) {
        if (mToast != null) {
            mToast.setText(msg);
        } else{
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getText(R.string.txtVideoSetting));

        // Keeps the screen on while the slow remote commands run.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_video_setting);

        Bundle bundle = this.getIntent().getExtras();
        String dev_uid = bundle.getString("dev_uid");

        // Case-insensitive linear search of the shared lists; the first match wins.
        for (Camera camera : MainActivity.CameraList) {
            if (dev_uid.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                break;
            }
        }
        for (DeviceInfo devInfo : MainActivity.DeviceList) {
            if (dev_uid.equalsIgnoreCase(devInfo.UID)) {
                mDevice = devInfo;
                break;
            }
        }

        // Every later step dereferences both objects, so the screen closes at once when either is
        // missing.
        if (mDevice == null || mCamera == null) {
            this.finish();
            return;
        }

        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClickListener);

        spinOnScreenDisplay = (Spinner) findViewById(R.id.spinOnScreenDisplay);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(this, R.array.osd,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Index 0 of each spinner starts selected, which stands for "off", 50 Hz or OSD off until
        // the camera's real values arrive.
        spinOnScreenDisplay.setAdapter(adapter);
        spinOnScreenDisplay.setSelection(0);

        spinEnvironment = (Spinner) findViewById(R.id.spinEnvironment);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.environment_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinEnvironment.setAdapter(adapter);
        spinEnvironment.setSelection(0);

        spinHorizontalVideoFlip = (Spinner) findViewById(R.id.spinHorizontalVideoFlip);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // For the switch_mode spinners, setConfig maps index 0 to "off" and 1 to "on" for the
        // flips, and stores the index itself as the power LED value.
        spinHorizontalVideoFlip.setAdapter(adapter);
        spinHorizontalVideoFlip.setSelection(0);

        spinVerticalVideoFlip = (Spinner) findViewById(R.id.spinVerticalVideoFlip);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinVerticalVideoFlip.setAdapter(adapter);
        spinVerticalVideoFlip.setSelection(0);

        spinPowerLED = (Spinner) findViewById(R.id.spinPowerLED);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPowerLED.setAdapter(adapter);
        spinPowerLED.setSelection(0);

        spinInfraredLED = (Spinner) findViewById(R.id.spinInfraredLED);
        // The infrared spinner's index is written straight into NightVision.irLed, so its item
        // order must match the values the camera uses.
        adapter = ArrayAdapter.createFromResource(this,
                R.array.on_off_auto, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinInfraredLED.setAdapter(adapter);
        spinInfraredLED.setSelection(0);

        spinPrimaryViewing = (Spinner) findViewById(R.id.spinPrimaryViewing);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinPrimaryViewing.setAdapter(adapter);

        // Any positive HDview shows as index 1. For example, HDview 2 appears as 1, and setConfig
        // then sees 2 != 1 and stores 1.
        spinPrimaryViewing.setSelection((mDevice.HDview > 0)? 1:0);
        // Primary viewing is a local setting, so it stays editable even when the camera cannot be
        // reached.
        spinPrimaryViewing.setEnabled(true);

        pnlPrimaryStream = (RelativeLayout) findViewById(R.id.panelPrimaryStream);
        pnlPrimaryStream.setOnClickListener(pnlPrimaryStreamOnClickListener);
        pnlSecondaryStream = (RelativeLayout) findViewById(R.id.panelSecondaryStream);
        pnlSecondaryStream.setOnClickListener(pnlSecondaryStreamOnClickListener);

        // Remote querying needs both a connected channel and URL command support on channel 0;
        // otherwise a toast explains why the settings stay unavailable.
        if(mCamera.isChannelConnected()){
            if(! mCamera.isSupportUrlCmd(0)){
                mGetConfig = false;
                toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
            }
        }
        else{
            mGetConfig = false;
            toastMsg(getText(R.string.connstus_connection_failed));
        }
        // The remote-backed spinners start disabled; the handler enables each one only after its
        // get command returns valid data.
        spinHorizontalVideoFlip.setEnabled(false);
        spinVerticalVideoFlip.setEnabled(false);
        spinEnvironment.setEnabled(false);
        spinOnScreenDisplay.setEnabled(false);
        spinPowerLED.setEnabled(false);
        spinInfraredLED.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Focus changes can happen many times, and the flag limits the query to one. Waiting for
        // focus also means the progress popup is shown over a view that is already attached to a
        // window.
        if(mGetConfig){
            mGetConfig = false;
            queryConfig();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any open popup before the activity goes away.
        quit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // quit finishes the activity and sets RESULT_CANCELED; the key is still passed to
                // super afterwards.
                quit();
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public static final int REQUEST_CODE_VIDEO_STREAM = 0;

    /**
     * Opens the stream settings screen for stream 0 with the same dev_uid; the secondary panel
     * below does the same for stream 1.
     */
    private View.OnClickListener pnlPrimaryStreamOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", mDevice.UID);
            bundle.putInt("stream_id", 0);
            Intent intent = new Intent();
            intent.setClass(CfgVideoSettingActivity.this, CfgVideoStreamSettingActivity.class);
            intent.putExtras(bundle);
            CfgVideoSettingActivity.this.startActivityForResult(intent, REQUEST_CODE_VIDEO_STREAM);
        }
    };

    private View.OnClickListener pnlSecondaryStreamOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("dev_uid", mDevice.UID);
            bundle.putInt("stream_id", 1);
            Intent intent = new Intent();
            intent.setClass(CfgVideoSettingActivity.this, CfgVideoStreamSettingActivity.class);
            intent.putExtras(bundle);
            CfgVideoSettingActivity.this.startActivityForResult(intent, REQUEST_CODE_VIDEO_STREAM);
        }
    };

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sends only the changed settings, on a worker thread.
            setConfig();
        }
    };

    private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            quit();
        }
    };

    /**
     * Created as a field while the activity is being built on the UI thread, so its messages run
     * there and may touch the views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DESTORY_PROGRESS_MESSAGE:
                    closeProgress();
                    break;

                // Success. For a get command, the handler copies the camera's config into the
                // spinners when that group is marked valid and otherwise disables them. For a set
                // command, it only releases the waiting worker.
                case 0x0b:{      //success
                        if(curCmd == "getVideo"){
                            if(mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid){
                                // A flip value of "off" in any letter case selects index 0, and
                                // any other text selects 1.
                                spinHorizontalVideoFlip.setSelection(mCamera.mUrlCfg.CameraCfg.VideoMisc.flipH.equalsIgnoreCase("off")?0:1);
                                spinVerticalVideoFlip.setSelection(mCamera.mUrlCfg.CameraCfg.VideoMisc.flipV.equalsIgnoreCase("off")?0:1);
                                // Exactly 50 selects index 0; any other frequency selects 1, which
                                // setConfig writes back as 60.
                                spinEnvironment.setSelection(mCamera.mUrlCfg.CameraCfg.VideoMisc.envFreq == 50 ? 0:1);
                                spinHorizontalVideoFlip.setEnabled(true);
                                spinVerticalVideoFlip.setEnabled(true);
                                spinEnvironment.setEnabled(true);
                            }
                            else {
                                spinHorizontalVideoFlip.setEnabled(false);
                                spinVerticalVideoFlip.setEnabled(false);
                                spinEnvironment.setEnabled(false);
                                log_err(curCmd + "failed");
                            }
                        }
                        else if(curCmd == "getLed"){
                            if(mCamera.mUrlCfg.CameraCfg.PowerLed.isValid){
                                // led_on and irLed are used directly as spinner positions, so a
                                // value outside the list's range does not match any item.
                                spinPowerLED.setSelection(mCamera.mUrlCfg.CameraCfg.PowerLed.led_on);
                                spinPowerLED.setEnabled(true);
                            }
                            else {
                                spinPowerLED.setEnabled(false);
                                log_err(curCmd + "failed");
                            }
                        }
                        else if(curCmd == "getNightVision"){
                            if(mCamera.mUrlCfg.CameraCfg.NightVision.isValid){
                                spinInfraredLED.setSelection(mCamera.mUrlCfg.CameraCfg.NightVision.irLed);
                                spinInfraredLED.setEnabled(true);
                            }
                            else {
                                spinInfraredLED.setEnabled(false);
                                log_err(curCmd + "failed");
                            }
                        }
                        else if(curCmd == "getOsd"){
                            if(mCamera.mUrlCfg.CameraCfg.Osd.isValid){
                                // Kept so that setConfig can tell whether the user changed the OSD
                                // choice.
                                osdItemIndx = getOsdSelection();
                                spinOnScreenDisplay.setSelection(osdItemIndx);
                                spinOnScreenDisplay.setEnabled(true);
                            }
                            else {
                                spinOnScreenDisplay.setEnabled(false);
                                log_err(curCmd + "failed");
                            }
                        }
                        else if(curCmd == "setVideo" ||
                                curCmd == "setLed" ||
                                curCmd == "setNightVision" ||
                                curCmd == "setOsd"){
                            // Set commands change no spinner on success; they only let the worker
                            // continue.
                            mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                            break;
                        }
                        else{
                            // An unknown name breaks without setting END, so the worker keeps
                            // polling until all 100 of its tries are used.
                            log_err("not my cmd:" + curCmd);
                            break;
                        }
                        // Reached only by the get branches, which release the worker after the
                        // spinners are updated.
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    break;

                // Failure. The handler disables the spinners for the group that could not be read
                // or written, so the user cannot edit a value that is out of step with the camera,
                // and then shows a toast naming the command.
                case 0x0c:{     //failed
                        if(curCmd == "getVideo"){
                            spinHorizontalVideoFlip.setEnabled(false);
                            spinVerticalVideoFlip.setEnabled(false);
                            spinEnvironment.setEnabled(false);
                        }
                        else if(curCmd == "getLed"){
                            spinPowerLED.setEnabled(false);
                        }
                        else if(curCmd == "getNightVision"){
                            spinInfraredLED.setEnabled(false);
                        }
                        else if(curCmd == "getOsd"){
                            spinOnScreenDisplay.setEnabled(false);
                        }
                        else if(curCmd == "setVideo"){
                            spinHorizontalVideoFlip.setEnabled(false);
                            spinVerticalVideoFlip.setEnabled(false);
                            spinEnvironment.setEnabled(false);
                        }
                        else if(curCmd == "setLed"){
                            spinPowerLED.setEnabled(false);
                        }
                        else if(curCmd == "setNightVision"){
                            spinInfraredLED.setEnabled(false);
                        }
                        else if(curCmd == "setOsd"){
                            spinOnScreenDisplay.setEnabled(false);
                        }
                        else{
                            log_err("not my cmd:" + curCmd);
                            break;
                        }
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                        toastMsg(curCmd + ":" + "failed!");
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Shared exit path: it closes the popup, reports RESULT_CANCELED to the caller, then finishes.
     */
    private void quit() {
        closeProgress();
        Intent mIntent = new Intent();
        setResult(RESULT_CANCELED, mIntent);
        finish();
    }

    /**
     * Runs on the worker thread. curCmd and START are set before the message is sent, so the
     * handler reads the right name. The loop checks every 100 ms and returns early once the
     * handler sets END. For example, if the handler runs after 250 ms, the third check exits the
     * loop.
     */
    private void urlCmd_refresh_ui(String cmdName, boolean bOK) {
        curCmd = cmdName;
        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
        // 0x0b and 0x0c are the success and failure codes that the handler switches on.
        int msgType = bOK? 0x0b:0x0c;
        Message msg = handler.obtainMessage();
        msg.what = msgType;
        handler.sendMessage(msg);
        // wait up to 10 seconds for the UI thread to handle the message
        for(int i = 100; i > 0; i --) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(mUrlCmdUpdateUIStat != URL_CMD_UPDATE_UI_START) {
                break;
            }
        }
    }

    public PopupWindow mInProgressWindow;
    /**
     * Shows a focusable popup centred over the root layout while commands run; it stays until
     * closeProgress dismisses it.
     */
    private void showProgress() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.in_progress, null);
        mInProgressWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);
        mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_video_setting), Gravity.CENTER, 0, 0);
    }

    /**
     * Checks for null and whether the popup is showing, so it can run from quit and from the
     * handler's close message in either order.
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
     * The worker cannot touch views, so closing the popup is posted to the UI thread.
     */
    private void notifyDestroyProgressDlg() {
        Message msg = handler.obtainMessage();
        msg.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(msg);
    }

    /**
     * Runs the four get commands one after another on a new thread. Each call to urlCmd_refresh_ui
     * waits for the handler, so curCmd is not overwritten before its result is applied. The popup
     * is closed after the last command.
     */
    private void queryConfig() {
        if(mCamera != null) {
            showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    {
                        boolean bResult = mCamera.mUrlCfg.cmd_getVideoMisc();
                        urlCmd_refresh_ui("getVideo", bResult);
                    }
                    {
                        boolean bResult = mCamera.mUrlCfg.cmd_getOsd();
                        urlCmd_refresh_ui("getOsd", bResult);
                    }
                    {
                        boolean bResult = mCamera.mUrlCfg.cmd_getPowerLed();
                        urlCmd_refresh_ui("getLed", bResult);
                    }
                    {
                        boolean bResult = mCamera.mUrlCfg.cmd_getNightVision();
                        urlCmd_refresh_ui("getNightVision", bResult);
                    }
                    notifyDestroyProgressDlg();
                }
            }).start();
        }
    }

    /**
     * The primary-viewing choice is saved to the database first, if it changed. Then each remote
     * group is sent only when its last read was valid and the spinner differs from the stored
     * value. After each successful set, the worker waits for the camera to reconnect before moving
     * to the next group.
     */
    private void setConfig() {
        if(mCamera != null) {
            showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    {
                        // Spinner positions are read from the worker thread here and in each check
                        // below.
                        if (mDevice.HDview != spinPrimaryViewing.getSelectedItemPosition()) {
                            mDevice.HDview = spinPrimaryViewing.getSelectedItemPosition();

                            DatabaseManager mDBManager = new DatabaseManager(CfgVideoSettingActivity.this);
                            mDBManager.updateHdviewingByUID(mDevice.UID, mDevice.HDview);
                        }
                    }

                    // Any difference in the three video fields sends all three. For example, flipH
                    // "off" with the horizontal spinner at 1 gives "on", so the check is true and
                    // flipH, flipV and envFreq are all written.
                    if (mCamera.mUrlCfg.CameraCfg.VideoMisc.isValid &&
                            ((!mCamera.mUrlCfg.CameraCfg.VideoMisc.flipH.equalsIgnoreCase((spinHorizontalVideoFlip.getSelectedItemPosition() == 0) ? "off" : "on"))
                                    || (!mCamera.mUrlCfg.CameraCfg.VideoMisc.flipV.equalsIgnoreCase((spinVerticalVideoFlip.getSelectedItemPosition() == 0) ? "off" : "on"))
                                    || (mCamera.mUrlCfg.CameraCfg.VideoMisc.envFreq != ((spinEnvironment.getSelectedItemPosition() == 0) ? 50 : 60)))) {
                        mCamera.mUrlCfg.CameraCfg.VideoMisc.flipH = (spinHorizontalVideoFlip.getSelectedItemPosition() == 0) ? "off" : "on";
                        mCamera.mUrlCfg.CameraCfg.VideoMisc.flipV = (spinVerticalVideoFlip.getSelectedItemPosition() == 0) ? "off" : "on";
                        mCamera.mUrlCfg.CameraCfg.VideoMisc.envFreq = (spinEnvironment.getSelectedItemPosition() == 0) ? 50 : 60;

                        boolean bResult = mCamera.mUrlCfg.cmd_setVideoMisc();
                        if (bResult) {
                            // Waits for the camera to reconnect before the next command, using the
                            // library's default skip time.
                            mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
                        }
                        urlCmd_refresh_ui("setVideo", bResult);
                    }

                    // The OSD check compares with osdItemIndx, not the camera fields, because one
                    // spinner position covers the three fields that setOsdParam then writes.
                    if (mCamera.mUrlCfg.CameraCfg.Osd.isValid &&
                            (osdItemIndx != spinOnScreenDisplay.getSelectedItemPosition())) {
                        setOsdParam();
                        boolean bResult = mCamera.mUrlCfg.cmd_setOsd();
                        if (bResult) {
                            mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
                        }
                        urlCmd_refresh_ui("setOsd", bResult);
                    }

                    if (mCamera.mUrlCfg.CameraCfg.PowerLed.isValid &&
                            mCamera.mUrlCfg.CameraCfg.PowerLed.led_on != spinPowerLED.getSelectedItemPosition()) {
                        mCamera.mUrlCfg.CameraCfg.PowerLed.led_on = spinPowerLED.getSelectedItemPosition();
                        boolean bResult = mCamera.mUrlCfg.cmd_setPowerLed();
                        if (bResult) {
                            mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
                        }
                        urlCmd_refresh_ui("setLed", bResult);
                    }

                    if (mCamera.mUrlCfg.CameraCfg.NightVision.isValid &&
                            mCamera.mUrlCfg.CameraCfg.NightVision.irLed != spinInfraredLED.getSelectedItemPosition()) {
                        mCamera.mUrlCfg.CameraCfg.NightVision.irLed = spinInfraredLED.getSelectedItemPosition();
                        boolean bResult = mCamera.mUrlCfg.cmd_setNightVision();
                        if (bResult) {
                            mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
                        }
                        urlCmd_refresh_ui("setNightVision", bResult);
                    }

                    notifyDestroyProgressDlg();
                }
            }).start();
        }
    }

    /**
     * Maps the camera's OSD flags to a spinner index: 0 when the OSD is off, 1 for time only, 2
     * for name only and 3 for both. If enable is nonzero but neither flag is set, the result is 0.
     */
    private int getOsdSelection(){
        int osdIndx = 0;
        if(mCamera.mUrlCfg.CameraCfg.Osd.enable != 0){
            if(mCamera.mUrlCfg.CameraCfg.Osd.timeOn !=0 && mCamera.mUrlCfg.CameraCfg.Osd.nameOn != 0){
                osdIndx = 3;
            }
            else if(mCamera.mUrlCfg.CameraCfg.Osd.timeOn != 0){
                osdIndx = 1;
            }
            else if(mCamera.mUrlCfg.CameraCfg.Osd.nameOn != 0){
                osdIndx = 2;
            }
        }
        return osdIndx;
    }

    /**
     * Reverse of getOsdSelection. Index 0 only clears enable and leaves timeOn and nameOn as they
     * were. It returns true in every case, and setConfig ignores the result.
     */
    private boolean setOsdParam()
    {
        int indx = spinOnScreenDisplay.getSelectedItemPosition();
        if(indx == 0){
            mCamera.mUrlCfg.CameraCfg.Osd.enable = 0;
        }
        else{
            mCamera.mUrlCfg.CameraCfg.Osd.enable = 1;
            if(indx == 1){
                mCamera.mUrlCfg.CameraCfg.Osd.timeOn = 1;
                mCamera.mUrlCfg.CameraCfg.Osd.nameOn = 0;
            }
            else if(indx == 2){
                mCamera.mUrlCfg.CameraCfg.Osd.nameOn = 1;
                mCamera.mUrlCfg.CameraCfg.Osd.timeOn = 0;
            }
            else if(indx == 3){
                mCamera.mUrlCfg.CameraCfg.Osd.timeOn = 1;
                mCamera.mUrlCfg.CameraCfg.Osd.nameOn = 1;
            }
        }

        return true;
    }
}
