/*
 * Manages one connection to a networked camera through the IOTC session, AV channel and RDT
 * channel libraries, which the static init must set up first. connect starts a thread that opens
 * the session and AV channel, sets up the RDT channel and starts a reader for control replies;
 * video, listening and speaking each add a thread bound to the AV index current when they start.
 * closeChannels, run under the object's lock, winds all of them down by resetting mAVIndex to -1
 * and clearing the show, listen and speak flags. Results reach registered IRegisterIOTCListener
 * objects on the threads that produce them, control commands leave through one shared
 * single-thread executor, and getRemoteFile runs HTTP-style requests over the RDT channel.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class Camera {

    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;
    public static final int CONNECTION_STATE_NETWORK_UNREACHABLE = 10;

    public static final int VENDOR_NAME_INDEX = 0;
    public static final int SERVER_URL_INDEX = 1;

    /**
     * Used for both playback and microphone capture; with 16-bit mono PCM that is 16000 bytes per
     * second.
     */
    private static final int AUDIO_SAMPLE_RATE = 8000;

    private static String sAppName = "";
    private static String sVendor = "";
    /**
     * Static, so control commands from every Camera instance go out one at a time, in the order
     * sendIOCtrl queued them.
     */
    private static final ExecutorService sIOCtrlSender = Executors.newSingleThreadExecutor();

    public URLCmds mUrlCfg;
    public int LastAudioMode = 0;

    private String mUID;
    private String mAcc;
    private String mPwd;
    /**
     * Empty means there is no push registration id, and callPushServer then does nothing.
     */
    private String mDevRegID = "";
    private boolean mPushMask = false;

    /**
     * Starts at 0, which matches none of the state constants, until the first connect attempt;
     * volatile because worker threads write it while UI code reads it.
     */
    private volatile int mConnectStat = 0;
    /**
     * -1 marks that no session, AV channel or RDT channel is open; closeChannels returns all three
     * to -1.
     */
    private volatile int mSID = -1;
    private volatile int mAVIndex = -1;
    private volatile int mRdtID = -1;
    private volatile boolean mSupportUrlCmd = false;
    private volatile boolean mShowing = false;
    private volatile boolean mListening = false;
    private volatile boolean mSpeaking = false;
    private volatile boolean mSnapshotRequested = false;

    /**
     * Copy-on-write, so worker threads can loop over the listeners while other code registers or
     * unregisters them.
     */
    private final List<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();

    private void log_err(String msg) {
        System.err.println("Camera[UID-" + mUID + "]:" + msg);
    }

    public Camera(String uid, String acc, String pwd) {
        mUID = uid;
        mAcc = acc;
        mPwd = pwd;
        mUrlCfg = new URLCmds(this);
    }

    /**
     * IOTC must start first, and its error is returned without touching AV or RDT; otherwise the
     * RDT result becomes the return value.
     */
    public static int init() {
        int nRet = IOTCAPIs.IOTC_Initialize2(0);
        if (nRet < 0)
            return nRet;
        AVAPIs.avInitialize(32);
        return RDTAPIs.RDT_Initialize();
    }

    public static int uninit() {
        RDTAPIs.RDT_DeInitialize();
        AVAPIs.avDeInitialize();
        return IOTCAPIs.IOTC_DeInitialize();
    }

    public String getUID() {
        return mUID;
    }

    public String getAcc() {
        return mAcc;
    }

    public String getPwd() {
        return mPwd;
    }

    public void setPwd(String pwd) {
        mPwd = pwd;
    }

    public int getConnectStat() {
        return mConnectStat;
    }

    /**
     * After a lost link, receiveIOCtrl clears mAVIndex before it reports DISCONNECTED, so checking
     * the index as well covers that gap.
     */
    public boolean isChannelConnected() {
        return mConnectStat == CONNECTION_STATE_CONNECTED && mAVIndex >= 0;
    }

    public boolean isSupportUrlCmd(int channel) {
        return mSupportUrlCmd;
    }

    public boolean getPushMask() {
        return mPushMask;
    }

    public void setPushMask(boolean mask) {
        mPushMask = mask;
    }

    public void setDevRegID(String regid) {
        mDevRegID = regid;
    }

    public void registerIOTCListener(IRegisterIOTCListener listener) {
        if (!mIOTCListeners.contains(listener))
            mIOTCListeners.add(listener);
    }

    public void unregisterIOTCListener(IRegisterIOTCListener listener) {
        mIOTCListeners.remove(listener);
    }

    /**
     * Returns at once; doConnect runs on a new thread, and the outcome arrives only through
     * listener callbacks.
     */
    public void connect(String uid, String acc, String pwd) {
        mUID = uid;
        mAcc = acc;
        mPwd = pwd;
        new Thread(new Runnable() {
            public void run() {
                doConnect();
            }
        }).start();
    }

    /**
     * Synchronized and a no-op while an AV channel is open, so overlapping calls from connect and
     * waitAndReconnect can't open two channels.
     */
    private synchronized void doConnect() {
        if (mAVIndex >= 0)
            return;
        setSessionState(CONNECTION_STATE_CONNECTING);
        // Unlicensed maps to UNKNOWN_DEVICE, an unreachable network to NETWORK_UNREACHABLE, and
        // any other error to CONNECT_FAILED.
        int sid = IOTCAPIs.IOTC_Connect_ByUID(mUID);
        if (sid < 0) {
            log_err("IOTC_Connect_ByUID failed " + sid);
            if (sid == IOTCAPIs.IOTC_ER_UNLICENSE)
                setSessionState(CONNECTION_STATE_UNKNOWN_DEVICE);
            else if (sid == IOTCAPIs.IOTC_ER_NETWORK_UNREACHABLE)
                setSessionState(CONNECTION_STATE_NETWORK_UNREACHABLE);
            else
                setSessionState(CONNECTION_STATE_CONNECT_FAILED);
            return;
        }
        final int avIndex = AVAPIs.avClientStart(sid, mAcc, mPwd, 20, new int[1], 0);
        if (avIndex < 0) {
            log_err("avClientStart failed " + avIndex);
            // sid is not stored on this path, so the session opened above has to be closed here.
            IOTCAPIs.IOTC_Session_Close(sid);
            setSessionState((avIndex == AVAPIs.AV_ER_WRONG_VIACCOUNT_OR_PWD) ? CONNECTION_STATE_WRONG_PASSWORD : CONNECTION_STATE_CONNECT_FAILED);
            return;
        }
        // mSID has to be set before urlEstablishRdtCtrlConn, which refuses to create the RDT
        // channel while mSID is negative.
        mSID = sid;
        mAVIndex = avIndex;
        mSupportUrlCmd = urlEstablishRdtCtrlConn();
        new Thread(new Runnable() {
            public void run() {
                receiveIOCtrl(avIndex);
            }
        }).start();
        // Listeners hear CONNECTED only after the reader thread is running, so replies to commands
        // they send in response are read.
        setSessionState(CONNECTION_STATE_CONNECTED);
        for (IRegisterIOTCListener listener : mIOTCListeners)
            listener.receiveChannelInfo(this, 0, CONNECTION_STATE_CONNECTED);

        // Push registration runs on the thread running doConnect and blocks it until the HTTP call
        // ends; it is skipped when there is no registration id or when mPushMask is set.
        if (!mDevRegID.isEmpty() && !mPushMask)
            RegisterDevice(mUID);
    }

    private void setSessionState(int state) {
        mConnectStat = state;
        for (IRegisterIOTCListener listener : mIOTCListeners)
            listener.receiveSessionInfo(this, state);
    }

    /**
     * buf is reused for every read, so each message is copied to its exact length before listeners
     * see it.
     */
    private void receiveIOCtrl(int avIndex) {
        int[] ioType = new int[1];
        byte[] buf = new byte[1024];
        // A timeout only means nothing arrived in this wait and the loop goes on; any other error
        // ends the connection.
        while (mAVIndex == avIndex) {
            int nRet = AVAPIs.avRecvIOCtrl(avIndex, ioType, buf, buf.length, 1000);
            if (nRet >= 0) {
                byte[] data = Arrays.copyOf(buf, nRet);
                for (IRegisterIOTCListener listener : mIOTCListeners)
                    listener.receiveIOCtrlData(this, 0, ioType[0], data);
            } else if (nRet != AVAPIs.AV_ER_TIMEOUT) {
                // If disconnect has already closed this channel, mAVIndex no longer matches, and
                // the thread leaves without reporting a second disconnection.
                synchronized (this) {
                    if (mAVIndex != avIndex)
                        return;
                    closeChannels();
                }
                setSessionState(CONNECTION_STATE_DISCONNECTED);
                for (IRegisterIOTCListener listener : mIOTCListeners)
                    listener.receiveChannelInfo(this, 0, CONNECTION_STATE_DISCONNECTED);
                return;
            }
        }
    }

    public synchronized void disconnect() {
        // Only a pending or active connection becomes DISCONNECTED, so failure states such as
        // WRONG_PASSWORD stay readable; this path gives listeners no callback.
        closeChannels();
        if (mConnectStat == CONNECTION_STATE_CONNECTING || mConnectStat == CONNECTION_STATE_CONNECTED)
            mConnectStat = CONNECTION_STATE_DISCONNECTED;
    }

    /**
     * Both callers hold the object's lock. mAVIndex is cleared before anything closes, so readers
     * comparing it against their own index stop; the channels then close innermost first: RDT,
     * then AV, then the session.
     */
    private void closeChannels() {
        int avIndex = mAVIndex;
        mAVIndex = -1;
        mShowing = false;
        mListening = false;
        mSpeaking = false;
        if (mRdtID >= 0)
            RDTAPIs.RDT_Destroy(mRdtID);
        mRdtID = -1;
        if (avIndex >= 0)
            AVAPIs.avClientStop(avIndex);
        if (mSID >= 0)
            IOTCAPIs.IOTC_Session_Close(mSID);
        mSID = -1;
    }

    // Settings that only take a moment leave the session up; a camera that restarts is reconnected.
    public void waitAndReconnect(int ms) {
        // Example: if ms is at most URLCmds.DEFAULT_SKIP_RECONN_MS, the session stays up and this
        // only sleeps. Above that, each attempt waits 1000 ms and calls doConnect, until a channel
        // is up or ms has passed, and at least one attempt always runs.
        if (ms <= URLCmds.DEFAULT_SKIP_RECONN_MS) {
            sleep(ms);
            return;
        }
        disconnect();
        long deadline = System.currentTimeMillis() + ms;
        do {
            sleep(1000);
            doConnect();
        } while (!isChannelConnected() && System.currentTimeMillis() < deadline);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The AV index is read when the command is queued, not when it runs, so the command goes to
     * the channel that was open at that moment; a send failure is only logged.
     */
    public void sendIOCtrl(final int type, final byte[] data) {
        final int avIndex = mAVIndex;
        sIOCtrlSender.execute(new Runnable() {
            public void run() {
                int nRet = AVAPIs.avSendIOCtrl(avIndex, type, data, data.length);
                if (nRet < 0)
                    log_err("avSendIOCtrl failed " + nRet);
            }
        });
    }

    public int getRdtCtrlChIdx(int channel) {
        return mRdtID;
    }

    /**
     * An open RDT channel is reused, and without a session the method returns false without
     * trying; doConnect stores the result as mSupportUrlCmd.
     */
    public synchronized boolean urlEstablishRdtCtrlConn() {
        if (mRdtID >= 0)
            return true;
        if (mSID < 0)
            return false;
        int rdtId = RDTAPIs.RDT_Create(mSID, 5000, 0);
        if (rdtId < 0)
            return false;
        mRdtID = rdtId;
        return true;
    }

    // Fetches a file of the camera's storage through the control channel, or null when it can't be had.
    public synchronized byte[] getRemoteFile(String path) {
        // The whole exchange runs under the object's lock, so only one request at a time uses the
        // RDT channel and disconnect can't close it midway.
        if (!urlEstablishRdtCtrlConn())
            return null;
        // The account and password are Base64-encoded for Basic authorization; NO_WRAP keeps the
        // value on one header line.
        String auth = Base64.encodeToString((mAcc + ":" + mPwd).getBytes(), Base64.NO_WRAP);
        byte[] req = ("GET " + path + " HTTP/1.1\r\nAuthorization: Basic " + auth + "\r\n\r\n").getBytes();
        if (RDTAPIs.RDT_Write(mRdtID, req, req.length) < 0)
            return null;

        ByteArrayOutputStream ack = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int bodyStart = -1;
        int length = 0;
        // Reading goes on until the header has been parsed and the buffer holds the whole body;
        // any read error or timeout gives null.
        while (bodyStart < 0 || ack.size() < bodyStart + length) {
            int nRet = RDTAPIs.RDT_Read(mRdtID, buf, buf.length, 5000);
            if (nRet < 0)
                return null;
            ack.write(buf, 0, nRet);
            if (bodyStart < 0) {
                // Until the blank line shows up, the whole buffer is decoded again after each read
                // to search for it.
                String head = new String(ack.toByteArray());
                int end = head.indexOf("\n\n");
                if (end < 0)
                    continue;
                int pos = head.indexOf("Content-Length: ");
                // A status other than 200, or a Content-Length missing from the header, gives
                // null.
                if (!head.startsWith("HTTP/1.1 200") || pos < 0 || pos > end)
                    return null;
                // The length text runs from just past the 16-character label to the next newline,
                // and trim drops a trailing carriage return; a non-numeric value throws
                // NumberFormatException out of this method.
                length = Integer.parseInt(head.substring(pos + 16, head.indexOf('\n', pos)).trim());
                // Example: with the blank line found at index 60 and a Content-Length of 1000, the
                // body starts at 62, and reading goes on until 1062 bytes are buffered.
                bodyStart = end + 2;
            }
        }
        // Any bytes that arrived after the declared length are dropped.
        return Arrays.copyOfRange(ack.toByteArray(), bodyStart, bodyStart + length);
    }

    public void startShow(String streamName) {
        if (mShowing || mAVIndex < 0)
            return;
        // The flag is set before the thread starts, because receiveVideo loops only while it is
        // true.
        mShowing = true;
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, streamName.getBytes());
        final int avIndex = mAVIndex;
        new Thread(new Runnable() {
            public void run() {
                receiveVideo(avIndex);
            }
        }).start();
    }

    public void stopShow() {
        if (!mShowing)
            return;
        mShowing = false;
        // Clearing the flag ends receiveVideo at its next loop check; the stop command carries 8
        // zero bytes.
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, new byte[8]);
    }

    public void requestSnapshot() {
        // Served by receiveVideo from the next frame that decodes; with no video running, the
        // request stays pending.
        mSnapshotRequested = true;
    }

    private void receiveVideo(int avIndex) {
        // A frame longer than this 512 KB buffer can't be received whole.
        byte[] buf = new byte[512 * 1024];
        byte[] frameInfo = new byte[16];
        int[] frmNo = new int[1];
        int frames = 0;
        long bytes = 0;
        long start = System.currentTimeMillis();
        while (mShowing) {
            int nRet = AVAPIs.avRecvFrameData(avIndex, buf, buf.length, frameInfo, frameInfo.length, frmNo);
            if (nRet == AVAPIs.AV_ER_DATA_NOREADY) {
                sleep(20);
                continue;
            }
            if (nRet < 0)
                break;
            // Frames are decoded as compressed images; any frame that fails to decode is skipped
            // and left out of the statistics.
            Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, nRet);
            if (bmp == null)
                continue;
            frames++;
            bytes += nRet;
            for (IRegisterIOTCListener listener : mIOTCListeners)
                listener.receiveFrameData(this, 0, bmp);
            if (mSnapshotRequested) {
                // The flag is cleared before delivery, so one request gives exactly one snapshot.
                mSnapshotRequested = false;
                for (IRegisterIOTCListener listener : mIOTCListeners)
                    listener.receiveSnapshot(this, 0, bmp);
            }
            // Statistics go out once at least a second has passed. bytes*8/elapsed gives kilobits
            // per second: 250000 bytes over 1000 ms gives 2000, and 15 frames over the same time
            // give 15 fps.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= 1000) {
                for (IRegisterIOTCListener listener : mIOTCListeners)
                    listener.receiveFrameInfo(this, 0, bytes * 8 / elapsed, (int) (frames * 1000 / elapsed), frmNo[0]);
                frames = 0;
                bytes = 0;
                start = System.currentTimeMillis();
            }
        }
    }

    public void startListening() {
        if (mListening || mAVIndex < 0)
            return;
        mListening = true;
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, new byte[8]);
        final int avIndex = mAVIndex;
        new Thread(new Runnable() {
            public void run() {
                // At least 3200 bytes, which is 200 ms of 8000 Hz 16-bit mono audio.
                int size = Math.max(AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                track.play();
                byte[] buf = new byte[4096];
                int[] frmNo = new int[1];
                while (mListening) {
                    int nRet = AVAPIs.avRecvAudioData(avIndex, buf, buf.length, new byte[16], 16, frmNo);
                    if (nRet == AVAPIs.AV_ER_DATA_NOREADY) {
                        sleep(20);
                        continue;
                    }
                    if (nRet < 0)
                        break;
                    track.write(buf, 0, nRet);
                }
                track.stop();
                track.release();
            }
        }).start();
    }

    public void stopListening() {
        if (!mListening)
            return;
        mListening = false;
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, new byte[8]);
    }

    public void startSpeaking() {
        if (mSpeaking || mAVIndex < 0)
            return;
        mSpeaking = true;
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, new byte[8]);
        final int avIndex = mAVIndex;
        new Thread(new Runnable() {
            public void run() {
                int size = Math.max(AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, size);
                recorder.startRecording();
                // 640 bytes is 320 samples, so each send carries 40 ms of audio.
                byte[] buf = new byte[640];
                while (mSpeaking) {
                    int nRet = recorder.read(buf, 0, buf.length);
                    // Empty reads are skipped, and a failed send ends the capture.
                    if (nRet > 0 && AVAPIs.avSendAudioData(avIndex, buf, nRet, new byte[16], 16) < 0)
                        break;
                }
                recorder.stop();
                recorder.release();
            }
        }).start();
    }

    public void stopSpeaking() {
        if (!mSpeaking)
            return;
        mSpeaking = false;
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, new byte[8]);
    }

    public static void SetVendorParams(String appName, String vendor) {
        sAppName = appName;
        sVendor = vendor;
    }

    public static String GetVendorParams(int index) {
        // The server URL comes from the phycam.push.url system property, with a built-in default
        // when the property is unset.
        if (index == SERVER_URL_INDEX)
            return System.getProperty("phycam.push.url", "http://localhost:8601/");
        return (index == VENDOR_NAME_INDEX) ? sVendor : sAppName;
    }

    public static void ClearVendorParams() {
        sAppName = "";
        sVendor = "";
    }

    public void RegisterDevice(String uid) {
        callPushServer("andreg.php", uid);
    }

    public void UnRegisterDevice(String uid) {
        callPushServer("andunreg.php", uid);
    }

    private void callPushServer(String page, String uid) {
        // Without a registration id there is nothing to send.
        if (mDevRegID.isEmpty())
            return;
        // The check token is the SHA-1 of a fixed-format string holding the app name, UID and
        // registration id, written as 40 lowercase hex digits, two for each digest byte.
        String token = "robin" + sAppName + "lo" + uid + "tamsin" + mDevRegID;
        StringBuilder tk = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (byte b : md.digest(token.getBytes()))
                tk.append(String.format("%02x", b));
        } catch (NoSuchAlgorithmException e) {
            return;
        }
        String uri = GetVendorParams(SERVER_URL_INDEX) + page + "?APP=" + sAppName + "&UID=" + uid + "&Dev=" + mDevRegID + "&TK=" + tk;
        HttpClient client = new DefaultHttpClient();
        try {
            // BasicResponseHandler throws for a non-2xx status; that lands in the IOException
            // branch and is only logged.
            client.execute(new HttpPost(uri), new BasicResponseHandler());
        } catch (IOException e) {
            log_err(page + " failed: " + e.getMessage());
        } finally {
            // Each call creates its own client and shuts its connection manager down afterwards,
            // whatever the outcome.
            client.getConnectionManager().shutdown();
        }
    }
}
