/*
 * Shows and edits a camera's alarm e-mail settings, which are read from and written to the device
 * over URL commands on mCamera.mUrlCfg. onCreate finds the camera by UID and disables every field.
 * The first window-focus event starts queryConfig. The OK button starts setConfig. Both run the
 * device command on a worker thread, then hand the outcome to the UI handler through
 * urlCmd_refresh_ui. That method blocks the worker until the handler marks the UI update finished.
 * The shared AlarmEmail structure holds the settings, and its isValid flag decides whether the
 * form is editable and whether a save is attempted.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

/**
 * 该界面用来设置发送邮件的相关参数.
 * 
 */
public class CfgAlarmEmailSettingActivity extends Activity {

    /**
     * Message code that worker threads post through notifyDestroyProgressDlg, so the progress
     * popup is dismissed on the handler's thread rather than the worker's.
     */
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

    /**
     * Set once in onCreate from MainActivity.CameraList. It is read by the UI thread and by the
     * query/save worker threads.
     */
    private Camera mCamera = null;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast mToast = null;
    private ProgressDialog progressDialog;
    private Spinner spinEmailSend;
    private Spinner spinSnapshotStream;
    private Spinner spinSslConnetcion;
    private Spinner spinAuthentication;
    private EditText edtServer;
    private EditText edtPort;
    private EditText edtAccount;
    private EditText edtPassword;
    private EditText edtSender;
    private EditText edtReceiver1;
    private EditText edtReceiver2;
    private EditText edtReceiver3;
    private EditText edtSubject;
    private EditText edtMessage;
    private EditText edtEmailInterval;
    private Button btnOK;
    private Button btnBack;

    /**
     * Reads mCamera's UID. Its callers (the handler and setAlarmEmailParam) are reached only after
     * a camera was found in onCreate.
     */
    private void log_err(String str) {
        System.err.println("CfgAlarmEmailSettingActivity[UID-" + mCamera.getUID() + "]:" + str);
    }

    private void log_info(String str) {
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads; setAlarmEmailParam runs on
     * one and calls it on bad input.
     */
    private void toastMsg(final CharSequence text) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mToast != null) {
                    mToast.setText(text);
                } else {
                    mToast = Toast.makeText(CfgAlarmEmailSettingActivity.this, text, Toast.LENGTH_SHORT);
                }
                mToast.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.txtAlarmEmail));
        // Keeps the screen on while this form is open.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.cfg_alarm_email_setting);

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The launching Intent must carry a "dev_uid" extra. It is matched case-insensitively
        // against the camera list, and the first match wins.
        String devUid = bundle.getString("dev_uid");
        for (Camera cam : MainActivity.CameraList) {
            if (devUid.equalsIgnoreCase(cam.getUID())) {
                mCamera = cam;
                break;
            }
        }

        // With no matching camera the activity finishes before any view or listener is wired, so
        // neither the handler nor the worker threads ever run.
        if (mCamera == null) {
            this.finish();
        } else {
            btnOK = (Button) findViewById(R.id.btnOK);
            btnOK.setOnClickListener(btnOKOnClickListener);

            btnBack = (Button) findViewById(R.id.btnBack);
            btnBack.setOnClickListener(btnBackOnClickListener);

            edtEmailInterval = (EditText) findViewById(R.id.edtEmailInterval);
            edtServer = (EditText) findViewById(R.id.edtServer);
            edtPort = (EditText) findViewById(R.id.edtPort);
            edtAccount = (EditText) findViewById(R.id.edtAccount);
            edtPassword = (EditText) findViewById(R.id.edtPassword);
            edtSender = (EditText) findViewById(R.id.edtSender);
            edtReceiver1 = (EditText) findViewById(R.id.edtReceiver1);
            edtReceiver2 = (EditText) findViewById(R.id.edtReceiver2);
            edtReceiver3 = (EditText) findViewById(R.id.edtReceiver3);
            edtSubject = (EditText) findViewById(R.id.edtSubject);
            edtMessage = (EditText) findViewById(R.id.edtMessage);

            ArrayAdapter<CharSequence> adapter;
            spinEmailSend = (Spinner) findViewById(R.id.spinEmailSend);
            // Each spinner's position (0 or 1) is stored directly as the int field in
            // setAlarmEmailParam. The handler maps a device value of 0 to position 0 and any
            // nonzero value to position 1.
            adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinEmailSend.setAdapter(adapter);
            // Position 0 is only a placeholder until the device configuration arrives.
            spinEmailSend.setSelection(0);
            spinEmailSend.setOnItemSelectedListener(spinEmailSendItemSelectedListener);

            spinSnapshotStream = (Spinner) findViewById(R.id.spinSnapshotStream);
            adapter = ArrayAdapter.createFromResource(this, R.array.stream_type,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinSnapshotStream.setAdapter(adapter);
            spinSnapshotStream.setSelection(0);
            spinSnapshotStream.setOnItemSelectedListener(spinSnapshotStreamItemSelectedListener);

            spinSslConnetcion = (Spinner) findViewById(R.id.spinSslConnetcion);
            adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinSslConnetcion.setAdapter(adapter);
            spinSslConnetcion.setSelection(0);
            spinSslConnetcion.setOnItemSelectedListener(spinSslConnetcionItemSelectedListener);

            spinAuthentication = (Spinner) findViewById(R.id.spinAuthentication);
            adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinAuthentication.setAdapter(adapter);
            spinAuthentication.setSelection(0);
            spinAuthentication.setOnItemSelectedListener(spinAuthenticationItemSelectedListener);

            // 检查当前固件是否支持远程配置的URL命令
            if (mCamera.isChannelConnected()) {
                // A connected camera whose firmware lacks URL command support on channel 0 gets
                // mGetConfig cleared. queryConfig is then never called and the form stays
                // disabled.
                if (!mCamera.isSupportUrlCmd(0)) {
                    mGetConfig = false;
                    toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
                }
            } else {
                // Not connected: clearing mGetConfig likewise skips the query, leaving every field
                // disabled.
                mGetConfig = false;
                toastMsg(getText(R.string.connstus_connection_failed));
            }

            // Everything starts disabled. Only a successful get with a valid configuration
            // re-enables the fields, in handler case 11.
            spinEmailSend.setEnabled(false);
            spinSnapshotStream.setEnabled(false);
            spinSslConnetcion.setEnabled(false);
            spinAuthentication.setEnabled(false);
            edtServer.setEnabled(false);
            edtPort.setEnabled(false);
            edtAccount.setEnabled(false);
            edtPassword.setEnabled(false);
            edtSender.setEnabled(false);
            edtReceiver1.setEnabled(false);
            edtReceiver2.setEnabled(false);
            edtReceiver3.setEnabled(false);
            edtSubject.setEnabled(false);
            edtMessage.setEnabled(false);
            edtEmailInterval.setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * One-shot flag for the initial query. Field initializers run before onCreate, so the false
     * written in onCreate takes effect.
     */
    private boolean mGetConfig = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes can fire many times, including when the focusable progress popup takes
        // focus. Clearing the flag first makes queryConfig run once. Waiting for focus also means
        // the window is attached when showProgress anchors its popup.
        if (mGetConfig) {
            mGetConfig = false;
            queryConfig();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open progress popup before the activity is torn down.
        quit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back runs quit, and super.onKeyDown still receives the key afterwards.
                quit();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The result is always RESULT_CANCELED with an empty Intent, even after a successful save.
     */
    private void quit() {
        closeProgress();
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /* handler中通知的命令被执行后刷新UI */
    public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
    public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
    /**
     * Handshake between threads. urlCmd_refresh_ui sets START on the worker, and the handler sets
     * END once it has applied the result.
     */
    private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    /**
     * Name of the command whose result the handler is applying. It is set on the worker before the
     * message is posted.
     */
    private String curCmd = null;

    private void urlCmd_refresh_ui(String cmdName, boolean bResult) {
        // curCmd and the START state are written before the message is sent, so the handler sees
        // which command it is handling.
        curCmd = cmdName;
        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;

        // 11: command succeeded, 12: command failed
        int uimsg_cmdResult = bResult ? 11 : 12;
        Message msg = handler.obtainMessage();
        msg.what = uimsg_cmdResult;
        handler.sendMessage(msg);

        // Polls every GET_CMD_INTERVAL_TIME (100 ms) until the handler sets END. With retry 100
        // the loop stops after at most 100 sleeps, about 10 seconds, even if the handler never
        // answers.
        int retry = 100;
        do {
            try {
                // An interrupt only prints the trace; polling continues.
                Thread.sleep(GET_CMD_INTERVAL_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START && --retry > 0);
    }

    /**
     * Created anew on every showProgress call; closeProgress dismisses whichever popup was created
     * last.
     */
    public PopupWindow mInProgressWindow;

    /**
     * Must run on the UI thread; queryConfig and setConfig call it before starting their worker.
     * The popup is focusable, so showing it fires onWindowFocusChanged again, by which time
     * mGetConfig is already false.
     */
    private void showProgress() {
        View window_layout = getLayoutInflater().inflate(R.layout.in_progress, null);
        mInProgressWindow = new PopupWindow(window_layout, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);
        // Centres the popup over the activity's root layout.
        mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_alarm_email_setting),
                Gravity.CENTER, 0, 0);
    }

    /**
     * The isShowing check lets the handler and quit both call this without a second dismiss of the
     * popup.
     */
    private void closeProgress() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        if (mInProgressWindow != null && mInProgressWindow.isShowing()) {
            mInProgressWindow.dismiss();
        }
    }

    /**
     * Queued after the result message from urlCmd_refresh_ui, so the popup closes only after the
     * form has been refreshed.
     */
    private void notifyDestroyProgressDlg() {
        Message msg = handler.obtainMessage();
        msg.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(msg);
    }

    public static final int SET_CMD_INTERVAL_TIME = 100;
    /**
     * Poll period, in milliseconds, used by urlCmd_refresh_ui.
     */
    public static final int GET_CMD_INTERVAL_TIME = 100;
    /**
     * Created as a field initializer on the UI thread, so it handles messages there; every view
     * update after a device command happens here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11: {
                    // curCmd is only ever assigned from the string literals in this class, so
                    // these == comparisons match the same interned constants.
                    if (curCmd == "getEmailAlarmSending") {
                        // The device's isValid decides whether the whole form becomes editable. If
                        // it is false, the fields stay disabled and keep their placeholder values.
                        boolean bAlarmEmailEnable = mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid;

                        spinEmailSend.setEnabled(bAlarmEmailEnable);
                        spinSnapshotStream.setEnabled(bAlarmEmailEnable);
                        spinSslConnetcion.setEnabled(bAlarmEmailEnable);
                        spinAuthentication.setEnabled(bAlarmEmailEnable);
                        edtServer.setEnabled(bAlarmEmailEnable);
                        edtPort.setEnabled(bAlarmEmailEnable);
                        edtAccount.setEnabled(bAlarmEmailEnable);
                        edtPassword.setEnabled(bAlarmEmailEnable);
                        edtSender.setEnabled(bAlarmEmailEnable);
                        edtReceiver1.setEnabled(bAlarmEmailEnable);
                        edtReceiver2.setEnabled(bAlarmEmailEnable);
                        edtReceiver3.setEnabled(bAlarmEmailEnable);
                        edtSubject.setEnabled(bAlarmEmailEnable);
                        edtMessage.setEnabled(bAlarmEmailEnable);
                        edtEmailInterval.setEnabled(bAlarmEmailEnable);

                        if (mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid) {
                            // For example, enable 2 from the device shows position 1 and is saved
                            // back as 1.
                            spinEmailSend
                                    .setSelection(mCamera.mUrlCfg.CameraCfg.AlarmEmail.enable == 0 ? 0
                                            : 1);

                            spinSnapshotStream
                                    .setSelection(mCamera.mUrlCfg.CameraCfg.AlarmEmail.streamid == 0 ? 0
                                            : 1);

                            // Interval and port are shown as decimal text and parsed back with
                            // Integer.parseInt when saving.
                            edtEmailInterval.setText(String
                                    .valueOf(mCamera.mUrlCfg.CameraCfg.AlarmEmail.interval));
                            edtServer.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.servername);
                            edtPort.setText(String.valueOf(mCamera.mUrlCfg.CameraCfg.AlarmEmail.port));

                            spinSslConnetcion
                                    .setSelection(mCamera.mUrlCfg.CameraCfg.AlarmEmail.ssl == 0 ? 0
                                            : 1);
                            spinAuthentication
                                    .setSelection(mCamera.mUrlCfg.CameraCfg.AlarmEmail.auth == 0 ? 0
                                            : 1);

                            edtAccount.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.username);
                            edtPassword.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.password);
                            edtSender.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.sender);
                            edtReceiver1.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver1);
                            edtReceiver2.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver2);
                            edtReceiver3.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver3);
                            edtSubject.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.subject);
                            edtMessage.setText(mCamera.mUrlCfg.CameraCfg.AlarmEmail.message);
                        }
                    } else if (curCmd == "setEmailAlarmSending") {

                    } else {
                        // An unknown command skips the END marker, so the waiting worker runs its
                        // full ~10 s timeout.
                        log_err("not my cmd:" + curCmd);
                        break;
                    }
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                }
                    break;
                case 12: {
                    if (curCmd == "getEmailAlarmSending"
                            || curCmd == "setEmailAlarmSending") {
                        // A failed get or a failed save disables the whole form, so after a failed
                        // save the user cannot edit and resend without reopening the screen.
                        spinEmailSend.setEnabled(false);
                        spinSnapshotStream.setEnabled(false);
                        spinSslConnetcion.setEnabled(false);
                        spinAuthentication.setEnabled(false);
                        edtServer.setEnabled(false);
                        edtPort.setEnabled(false);
                        edtAccount.setEnabled(false);
                        edtPassword.setEnabled(false);
                        edtSender.setEnabled(false);
                        edtReceiver1.setEnabled(false);
                        edtReceiver2.setEnabled(false);
                        edtReceiver3.setEnabled(false);
                        edtSubject.setEnabled(false);
                        edtMessage.setEnabled(false);
                        edtEmailInterval.setEnabled(false);
                    } else {
                        log_err("not my cmd:" + curCmd);
                        break;
                    }

                    // END is set before the toast. The toast shows, for example,
                    // "setEmailAlarmSending:failed!".
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    toastMsg(curCmd + ":failed!");
                }
                    break;
                case DESTORY_PROGRESS_MESSAGE:
                    // Handled here, on the handler's thread, instead of on the worker that
                    // requested it.
                    closeProgress();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Order on the worker: fetch the config, wait for the handler to apply it, then ask for the
     * popup to close.
     */
    private void queryConfig() {
        if (mCamera != null) {

            showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean bResult = mCamera.mUrlCfg.cmd_getAlarmEmail();
                    urlCmd_refresh_ui("getEmailAlarmSending", bResult);

                    notifyDestroyProgressDlg();
                }
            }).start();

        }
    }

    /**
     * Runs on the save worker thread and reads the views from it. Fields are copied in order, so a
     * parse failure returns false after the earlier fields (enable, streamid, and possibly
     * interval and server) have already been overwritten. Nothing is sent in that case.
     */
    private boolean setAlarmEmailParam() {
        // isValid stays false while the structure is only partly written.
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = false;

        mCamera.mUrlCfg.CameraCfg.AlarmEmail.enable = spinEmailSend
                .getSelectedItemPosition();

        mCamera.mUrlCfg.CameraCfg.AlarmEmail.streamid = spinSnapshotStream
                .getSelectedItemPosition();

        try {
            // For example, "abc" or an empty box throws NumberFormatException, which makes the
            // method return false.
            mCamera.mUrlCfg.CameraCfg.AlarmEmail.interval = Integer.parseInt(edtEmailInterval
                    .getText().toString());
        } catch (Exception e) {
            log_err("setAlarmEmailParam,invalid edtEmailInterval:" + edtEmailInterval.getText());
            // isValid is restored so that setConfig's check passes on the next OK press.
            mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = true;
            toastMsg(getText(R.string.txtEmailInterval) + " invalid!");
            return false;
        }

        mCamera.mUrlCfg.CameraCfg.AlarmEmail.servername = edtServer.getText().toString();

        try {
            mCamera.mUrlCfg.CameraCfg.AlarmEmail.port = Integer.parseInt(edtPort.getText()
                    .toString());
        } catch (Exception e) {
            log_err("setAlarmEmailParam,invalid edtPort:" + edtPort.getText());
            mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = true;
            toastMsg(getText(R.string.txtPort) + " invalid!");
            return false;
        }

        mCamera.mUrlCfg.CameraCfg.AlarmEmail.ssl = spinSslConnetcion
                .getSelectedItemPosition();

        mCamera.mUrlCfg.CameraCfg.AlarmEmail.auth = spinAuthentication
                .getSelectedItemPosition();

        mCamera.mUrlCfg.CameraCfg.AlarmEmail.username = edtAccount.getText().toString();
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.password = edtPassword.getText().toString();
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.sender = edtSender.getText().toString();

        mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver1 = edtReceiver1.getText().toString();
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver2 = edtReceiver2.getText().toString();
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.receiver3 = edtReceiver3.getText().toString();

        // Only subject and message have spaces replaced by %20, e.g. "Motion alert" becomes
        // "Motion%20alert". The other text fields are stored exactly as typed.
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.subject = edtSubject.getText().toString()
                .replace(" ", "%20");
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.message = edtMessage.getText().toString()
                .replace(" ", "%20");
        mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid = true;
        return true;
    }

    /**
     * A save is attempted only when AlarmEmail.isValid is true, which requires an earlier valid
     * read or a previous successful setAlarmEmailParam call. Otherwise the worker just closes the
     * popup.
     */
    private void setConfig() {
        if (mCamera != null) {
            showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean bRet;
                    if (mCamera.mUrlCfg.CameraCfg.AlarmEmail.isValid) {
                        bRet = setAlarmEmailParam();
                        if (bRet) {
                            boolean bResult = mCamera.mUrlCfg.cmd_setAlarmEmail();
                            if (bResult) {
                                // After a successful set, the worker waits on waitAndReconnect
                                // with URLCmds.DEFAULT_SKIP_RECONN_MS before reporting the result,
                                // so the popup stays up through that wait.
                                mCamera.waitAndReconnect(URLCmds.DEFAULT_SKIP_RECONN_MS);
                            }
                            urlCmd_refresh_ui("setEmailAlarmSending", bResult);
                        }
                    }

                    // Runs on every path, including a skipped save or bad input, so the popup
                    // never stays open.
                    notifyDestroyProgressDlg();
                }
            }).start();
        }
    }

    /**
     * The four spinner listeners only pass text to log_info. The saved values are read later
     * through getSelectedItemPosition.
     */
    private AdapterView.OnItemSelectedListener spinEmailSendItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
            log_info("mEnvironment: " + ((pos == 0) ? "50hz" : "60hz"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    private AdapterView.OnItemSelectedListener spinSnapshotStreamItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
            log_info("SnapshotStream: " + ((pos == 0) ? "0" : "1"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    private AdapterView.OnItemSelectedListener spinSslConnetcionItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
            log_info("SSL: " + ((pos == 0) ? "OFF" : "ON"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    private AdapterView.OnItemSelectedListener spinAuthenticationItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
            log_info("Authentic: " + ((pos == 0) ? "OFF" : "ON"));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    /**
     * Each tap starts its own save thread.
     */
    private OnClickListener btnOKOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setConfig();
        }
    };

    /**
     * Same exit path as the back key, returning RESULT_CANCELED.
     */
    private OnClickListener btnBackOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            quit();
        }
    };

}
