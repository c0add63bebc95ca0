/*
 * Sends HTTP-style configuration commands to a camera over an RDT control channel and keeps the
 * parsed answers in a tree of per-feature records. Each public cmd_ method follows one path:
 * setCmdToken resets the shared request state, setCmdParam or setCmdParamInt queue NAME=value
 * pairs, and IssueCmd opens the channel through the Camera, writes the request built by
 * constructCmd, reads until the reply is complete and splits it into lines. getParamInt and
 * getParamStr then pull values by key out of that same list. A get method clears its record's
 * isValid flag first and sets it only when every required key was found; the matching set method
 * refuses to run until that flag is true and clears it again when the write fails. Because
 * cmdToken, reqParamsCnt and CmdRawParamList are shared by all methods, calls on one instance must
 * not overlap.
 */
package com.tutk.IOTC;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Holds one camera's command state and its cached settings; the record classes below are inner,
 * non-static classes, so each instance is tied to an instance of this class and is created through
 * Struct_CameraConfig's field initializers.
 */
public final class URLCmds {

    /**
     * The string value, not the constant's name, is what goes on the wire: constructCmd places it
     * right after GET /form/, so CMD_GET_MOTION produces the request line GET /form/getMotion
     * HTTP/1.1. Changing any value here changes the command the camera receives.
     */
    public final static String CMD_GET_MOTION = "getMotion";
    public final static String CMD_SET_MOTION = "setMotion";
    public final static String CMD_GET_STORAGE_ALARM_RECORD = "getStorageAlarmRecord";
    public final static String CMD_SET_STORAGE_ALARM_RECORD = "setStorageAlarmRecord";
    public final static String CMD_GET_STORAGE_ALARM_SNAPSHOT = "getStorageAlarmSnapshot";
    public final static String CMD_SET_STORAGE_ALARM_SNAPSHOT = "setStorageAlarmSnapshot";
    public final static String CMD_GET_SPEAKER = "getSpeaker";
    public final static String CMD_SET_SPEAKER = "setSpeaker";
    public final static String CMD_GET_MICROPHONE = "getMicrophone";
    public final static String CMD_SET_MICROPHONE = "setMicrophone";
    public final static String CMD_GET_SYSTEM_INFOMATION = "getSystemInformation";
    public final static String CMD_GET_STORAGE_STATUS = "getStorageStatus";
    public final static String CMD_GET_TCPIP_STATUS = "getTcpipStatus";
    public final static String CMD_GET_HTTP_PORT = "getHttpPort";
    public final static String CMD_GET_UPNP_STATUS = "getUpnpStatus";
    public final static String CMD_GET_VIDEO = "getVideo";
    public final static String CMD_SET_VIDEO = "setVideo";
    public final static String CMD_GET_OSD = "getOsd";
    public final static String CMD_SET_OSD = "setOsd";
    /**
     * Sent bare by cmd_sysReboot, with no parameters and no prior read.
     */
    public final static String CMD_SET_SYS_REBOOT = "sysReboot";
    public final static String CMD_GET_STREAM = "getStream";
    public final static String CMD_SET_STREAM = "setStream";
    public final static String CMD_GET_ALARM_EMAIL = "getEmailAlarmSending";
    public final static String CMD_SET_ALARM_EMAIL = "setEmailAlarmSending";
    public final static String CMD_GET_USER_LIST = "getUserList";
    public final static String CMD_ADD_USER = "addUser";
    public final static String CMD_DELETE_USER = "deleteUser";
    public final static String CMD_EDIT_USER = "editUser";
    /**
     * The link test is a two-step exchange: cmd_startWifiLinkTest sends wlanTestStart, then
     * cmd_getWifiLinkTestResult polls getWlanTestStatus for the outcome.
     */
    public final static String CMD_WIFI_LINK_TEST_RESULT = "getWlanTestStatus";
    public final static String CMD_WIFI_LINK_TEST = "wlanTestStart";
    public final static String CMD_GET_WIFI_LINK_STATUS = "getWlanStatus";
    public final static String CMD_GET_WIFI_PARAMS = "getWlan";
    public final static String CMD_SET_WIFI_PARAMS = "setWlan";
    /**
     * Another start-then-read pair: wlanScan begins a scan through cmd_scanWifi, and getWlanList
     * is read by cmd_scanWifiResult, which also sorts the networks by signal.
     */
    public final static String CMD_SCAN_WIFI = "wlanScan";
    public final static String CMD_SCAN_WIFI_RESULT = "getWlanList";
    /**
     * Quick setup also runs in two steps: cmd_WifiQuickSet sends SSID and KEY, then
     * cmd_WifiQuickSetResult asks for the result.
     */
    public final static String CMD_WIFI_QUICK_SET = "wirelessSetupStart";
    public final static String CMD_WIFI_QUICK_SET_RESULT = "getWirelessSetupResult";
    public final static String CMD_RESUME_PUSH = "resumeiOSPush";
    /**
     * Formatting is started by cmd_startSDFormat and its status read back by
     * cmd_getSDFormatResult.
     */
    public final static String CMD_SD_FORMAT = "sdFormat";
    public final static String CMD_SD_FORMAT_RESULT = "getSdFormatStatus";
    public final static String CMD_GET_STORAGE_FILE_LIST = "getStorageFileList";
    public final static String CMD_GET_STORAGE_FILE_COUNT = "getStorageFileCount";
    /**
     * Used by cmd_deleteStorageFiles, which names every file in CameraCfg.StorageFileList as
     * FILENAME0, FILENAME1 and so on.
     */
    public final static String CMD_DELETE_STORAGE_FILE_LIST = "deleteStorageFiles";
    public final static String CMD_GET_SYSTEM_FEATURE = "getFeatures";
    public final static String CMD_GET_LIGHT_STAT = "getLightStatus";
    public final static String CMD_SET_LIGHT_STAT = "setLightStatus";
    public final static String CMD_GET_TEMPERATURE = "getTemperature";
    public final static String CMD_GET_MUSIC_STAT = "getMp3PlayerStatus";
    public final static String CMD_SET_MUSIC_PLAY = "setMp3PlayerPlay";
    public final static String CMD_SET_MUSIC_STOP = "setMp3PlayerStop";
    public final static String CMD_SET_MUSIC_PREV = "setMp3PlayerPrevious";
    public final static String CMD_SET_MUSIC_NEXT = "setMp3PlayerNext";
    public final static String CMD_GET_POWER_LED = "getLed";
    public final static String CMD_SET_POWER_LED = "setLed";
    public final static String CMD_SET_NIGHT_VISION = "setNightVision";
    public final static String CMD_GET_NIGHT_VISION = "getNightVision";
    public final static String CMD_GET_VOICE_DETECTION = "getVad";
    public final static String CMD_SET_VOICE_DETECTION = "setVad";
    public final static String CMD_GET_STORAGE_PARAMS = "getStorage";
    public final static String CMD_SET_STORAGE_PARAMS = "setStorage";
    public final static String CMD_GET_FTP_UPLOAD = "getStorageFtpSending";
    public final static String CMD_SET_FTP_UPLOAD = "setStorageFtpSending";
    public final static String CMD_GET_GLOBAL_ONOFF = "getGlobalOnOff";
    public final static String CMD_SET_GLOBAL_ONOFF = "setGlobalOnOff";
    public static final String CMD_GET_PRIVACY_MODE = "getPrivacy";
    public static final String CMD_SET_PRIVACY_MODE = "setPrivacy";
    public final static String CMD_GET_AUTH_MODE = "getAuthMethod";
    public final static String CMD_SET_AUTH_MODE = "setAuthMethod";

    /**
     * Date, date-format and NTP commands each have a get/set pair backed by the DateTime,
     * DateFormat and Ntp records.
     */
    public final static String CMD_GET_DATE_TIME = "getDateTime";
    public final static String CMD_SET_DATE_TIME = "setDateTime";
    public final static String CMD_GET_DATE_FORMAT = "getDateFormat";
    public final static String CMD_SET_DATE_FORMAT = "setDateFormat";
    public final static String CMD_GET_NTP = "getNtp";
    public final static String CMD_SET_NTP = "setNtp";

    public final static String CMD_GET_DIGITAL_IO = "getDigitalIo";
    public final static String CMD_SET_DIGITAL_IO = "setDigitalIo";
    /**
     * Sent with no parameters by cmd_setDateDummy, unlike setDateTime, which carries TIMEZONE,
     * DAYLIGHT and SECOND.
     */
    public final static String CMD_SET_DATE = "setDate";

    /**
     * Source of everything outside this class: the UID in error logs, the account and password for
     * the Authorization header, the RDT control channel index and the call that opens that
     * channel. Every command and every error log dereferences it, so it must be non-null before
     * either runs.
     */
    private Camera mCamera = null;

    boolean isSetCmd = false;
    /**
     * Name of the command in progress; constructCmd puts it in the request path and the log
     * messages prefix it, so setCmdToken must set it before any parameter is queued.
     */
    String cmdToken = "";
    /**
     * Number of parameters the request must carry; sendRequestCmd rejects the call when it is
     * positive and differs from the size of CmdRawParamList, and constructCmd appends exactly this
     * many entries to the query string.
     */
    int reqParamsCnt = 0;
    /**
     * Serves two roles in turn: before sending it holds the encoded NAME=value request pairs,
     * constructCmd empties it, and parseAckParam then fills it with every line of the reply, which
     * the getParam helpers search. Being public, it lets callers read the raw reply lines until
     * the next setCmdToken clears them.
     */
    public ArrayList<String> CmdRawParamList = new ArrayList<String>();

    public static final int DEFAULT_SKIP_RECONN_MS = 2000;
    public static final int DEFAULT_RECONN_WAIT_MS = 15000;
    public static final int DEFAULT_REBOOT_WAIT_MS = 45000;

    /**
     * Binds the helper to one camera; CameraCfg and all its records come from the field
     * initializers with isValid false, so every set method returns false until its matching get
     * has succeeded.
     */
    public URLCmds(Camera camera) {
        mCamera = camera;
    }

    private void log_info(String msg) {
    }

    /**
     * Writes to standard error with the camera UID and the current command in front, in the form
     * URLCmds[UID-<uid>,cmd-getMotion]:message, so output from several cameras and commands can be
     * told apart.
     */
    private void log_err(String msg) {
        System.err.println("URLCmds[UID-" + mCamera.getUID() + ",cmd-" + cmdToken + "]:" + msg);
    }

    /**
     * Repoints the helper at another camera; later commands use that camera's channel and
     * credentials, while values already stored in CameraCfg stay as they are and keep their
     * isValid flags, so they may still describe the previous camera.
     */
    public void setCameraInfo(Camera owner) {
        mCamera = owner;
    }

    /**
     * Starts a new command and must come before any setCmdParam call, because it empties
     * CmdRawParamList; calling it after queuing would drop the queued pairs and make the count
     * check in sendRequestCmd fail. It also throws away the previous reply lines, so read any
     * reply values before starting the next command.
     */
    private void setCmdToken(String cmd, boolean isSetCmd, int reqParamsCnt) {
        this.cmdToken = cmd;
        this.isSetCmd = isSetCmd;
        this.reqParamsCnt = reqParamsCnt;
        CmdRawParamList.clear();
    }

    /**
     * Queues one text parameter as NAME=value with the value URL-encoded, so spaces, ampersands
     * and equals signs in user text cannot break the query; for example an SSID of my cam&1 is
     * queued as SSID=my+cam%261.
     */
    private void setCmdParam(String param, String value) {
        String paramStr = param + "=" + encodeParamValue(value);
        CmdRawParamList.add(paramStr);
    }

    /**
     * Encodes with URLEncoder in UTF-8, which turns spaces into plus signs and other reserved or
     * non-ASCII bytes into percent escapes, so the result is always plain ASCII.
     */
    private String encodeParamValue(String value) {
        // A null value is not encoded; String.valueOf turns it into the four-letter text null,
        // which is then sent as the value.
        if (value == null)
            return String.valueOf(value);
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime is required to support UTF-8, so this branch cannot be reached in
            // practice; rethrowing unchecked keeps the callers free of a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Numbers are sent in plain decimal without encoding, because digits and the minus sign need
     * no escaping; a value of -1 is queued as NAME=-1.
     */
    private void setCmdParamInt(String param, int intValue) {
        String paramStr = param + "=" + String.valueOf(intValue);
        CmdRawParamList.add(paramStr);
    }

    /**
     * Looks up a reply value by exact key: only a line that starts with NAME= matches, so
     * searching USERNAME does not pick up USERNAME0=admin, and the first matching line wins when a
     * key repeats. The value is returned exactly as received, without URL decoding; a bare NAME=
     * yields an empty string, and a missing key yields null after an error log.
     */
    private String getParamStr(String param) {
        String retValue = null;
        String cmpStr = param + "=";

        for (int idx = 0; idx < CmdRawParamList.size(); idx++) {
             String paramStr = CmdRawParamList.get(idx);
             int pos = paramStr.indexOf(cmpStr);
             // The key must sit at position 0 rather than anywhere in the line, so a key name that
             // happens to appear inside another line's value is not mistaken for a match.
             if (pos == 0) {
            	 log_info(cmdToken+",[" + param + "]:" + paramStr.substring(cmpStr.length()+pos));
                // The value starts right after the equals sign; for the line VOLUME=80 the prefix
                // VOLUME= is 7 characters long, so the substring from index 7 gives 80.
                return paramStr.substring(cmpStr.length()+pos);
             }
        }
    
        log_err(cmdToken+",no param:" + param);
        return retValue;
    }

    /**
     * Returns the number through the one-element array so the boolean result can report success;
     * the array keeps its previous contents when the key is missing or unparsable. A bare key such
     * as ENABLE= reads as 0, while text Integer.parseInt rejects, such as 1.5 or a value beyond
     * the int range, makes the lookup fail.
     */
    private boolean getParamInt(String param, int[] retIntValue) {
        String cmpStr = param + "=";

        for (int idx = 0; idx < CmdRawParamList.size(); idx++) {
             String paramStr = CmdRawParamList.get(idx);
             int pos = paramStr.indexOf(cmpStr);
             if (pos == 0) { 
             	// The empty case is handled before parsing because Integer.parseInt throws on an
             	// empty string; here an empty value is taken as 0 instead.
             	if (paramStr.length()==cmpStr.length())
             		retIntValue[0]=0;
             	else
					try { retIntValue[0] = Integer.parseInt(paramStr.substring(cmpStr.length()+pos)); }
					catch (Exception e)	{
                		// A bad number fails only this key, but every caller treats that as a
                		// failed read and leaves its record invalid.
                		log_err(cmdToken+"getParamInt,invalid param:" + param + "-" + paramStr);
                		return false;
					}
    			
            	log_info(cmdToken + ",[" + param + "]:" + retIntValue[0]);
            	return true;	
             }
        }
            
        log_err(cmdToken+",no param:" + param);
        return false;
    }

    /**
     * Builds the Basic credential by joining the camera's account and password with a colon and
     * Base64-encoding the bytes of that text, so account user and password pass go in as
     * user:pass.
     */
    private String getAuthString() {
        String forEncode = mCamera.getAcc() + ":" + mCamera.getPwd();
        String authStr = Base64.encodeToString(forEncode.getBytes(), Base64.DEFAULT);

        return authStr;
    }

    /**
     * Assembles the whole request text: GET /form/, the command, an optional query, the HTTP/1.1
     * version, one Authorization header and a blank line. With token setMicrophone and two queued
     * pairs the request line reads GET /form/setMicrophone?ENABLE=1&VOLUME=80 HTTP/1.1. It takes
     * the first reqParamsCnt entries in the order they were queued.
     */
    private String constructCmd() {
        String startStr = "GET /form/";
        String endStr = " HTTP/1.1\r\nAuthorization: Basic " + getAuthString() + "\r\n\r\n";
        String ret;
        String cmdStr = this.cmdToken;


        // With a declared count of 0 no question mark is written and no queued entry is used, so
        // parameter-free commands produce just GET /form/<command>.
        if (reqParamsCnt > 0) {
            cmdStr += "?";

            for (int i = 0; i < reqParamsCnt; i++) {
                cmdStr += CmdRawParamList.get(i);
                // The ampersand goes only between entries, so with three pairs the query is
                // a=1&b=2&c=3 with nothing after the last pair.
                if (i < reqParamsCnt - 1)
                    cmdStr += "&";
            }
        }

        ret = startStr + cmdStr + endStr;

        // Emptying the list here is what lets the same list hold the reply next; without it a
        // reply lookup for a key like VOLUME could match the request pair instead of the camera's
        // answer.
        CmdRawParamList.clear();
        return ret;
    }

    /**
     * Writes the request to the Camera's first RDT control channel and returns false without
     * writing when the channel index is negative or the declared parameter count does not match
     * the queue; it also returns false when RDT_Write reports an error.
     */
    private boolean sendRequestCmd() {
        int rdtCtrlChIndx = mCamera.getRdtCtrlChIdx(0);
        int nRet = -1;

        // A negative index means no control channel is available, so nothing is sent and the
        // caller reports the command as failed.
        if (rdtCtrlChIndx < 0) {
            log_err("sendRequestCmd:RdtCtrlChIdx invalid:" + rdtCtrlChIndx);
            return false;
        }

        // Confirms that the set method queued exactly the number it declared; for example
        // cmd_setGlobalOnOff declares 3 only when it also queues ALARMDELAYTIME. A declared count
        // of 0 skips this check entirely.
        if ((this.reqParamsCnt > 0) && (this.reqParamsCnt != this.CmdRawParamList.size())) {
            System.err.println("ReqParamsCnt[" + this.reqParamsCnt + "] != ParamListSize[" + this.CmdRawParamList.size() + "]");
            return false;
        }

        String sCmd = this.constructCmd();
        // Every part of the request is ASCII by this point, since values are URL-encoded or
        // decimal and the credentials are Base64, so the default charset used by getBytes yields
        // the same bytes everywhere.
        byte[] bCmd = sCmd.getBytes();

        // The whole request goes out in one write; a negative return is an RDT error code, logged
        // together with the channel and command.
        nRet = RDTAPIs.RDT_Write(rdtCtrlChIndx, bCmd, bCmd.length);
        log_info("IssueCmd:RDT_Write, cmd:" + sCmd);

        if (nRet < 0) {
            log_err("sendRequestCmd:RDT_Write err, ret-rdtCtrlCh-cmd:" + nRet + "-" + rdtCtrlChIndx + "-" + cmdToken);
            return false;
        }
        return true;
    }

    /**
     * Collects the reply from the same control channel, appending each chunk to totAck until the
     * end marker has arrived, and returns null when the channel index is invalid or any read
     * returns a negative code. Each read asks for at most 1024 bytes and passes 5000 as the
     * timeout argument.
     */
    private String receiveAckPack() {
        int pktCnt = 0;
        int totalLen = 0;
        int searchedPos = 0;
        String onePack;
        String totAck = "";
        byte[] recvBuf = new byte[1200];
        int rdtCtrlChIndx = mCamera.getRdtCtrlChIdx(0);
        
        if (rdtCtrlChIndx<0) {
            log_err("receiveAckPack:RdtCtrlChIdx invalid:" + rdtCtrlChIndx);
            return null;
		}
        do {
            totalLen = RDTAPIs.RDT_Read(rdtCtrlChIndx, recvBuf, 1024, 5000);

            // One failed read abandons the whole reply, even if earlier chunks arrived; the
            // partial text is discarded and IssueCmd reports -1.
            if (totalLen < 0) {
                log_err("IssueCmd:RDT_Read fail,ret:" + totalLen);

                return null;
            }
            // Only the totalLen bytes just read are decoded, so bytes left in recvBuf by a longer
            // earlier chunk are never appended again.
            onePack = new String(recvBuf, 0, totalLen);

            totAck += onePack;
            log_info("receiveAckPack:rcv pkt,len-pktCnt-data:" + totalLen + "-" + pktCnt + "-" + onePack);
            pktCnt++;
            // For a reply such as head\n\n000 Success\nVOLUME=80\n\n the first blank line is found
            // here and the loop ends once a second one follows it; a reply with only one blank
            // line keeps the loop reading until a read fails.
            searchedPos = totAck.indexOf("\n\n");
        } while ((searchedPos < 0) || searchedPos >= 0 && totAck.substring(searchedPos + 2).indexOf("\n\n") < 0);
        //looking for "\n\n" token appear twice that indicate end of response frame
       
        log_info("receiveAckPack:totAck:" + totAck);

        return totAck;
    }

    /**
     * Turns the raw reply into a status code: -1 for null, -2 for an empty string, -100 when it
     * contains 100 Fail, -101 for 101 Busy, -3 when 000 Success is absent, and otherwise the
     * number of lines, each appended to CmdRawParamList. The tests run in that order, so a reply
     * that mentions both 100 Fail and 000 Success counts as a failure.
     */
    private int parseAckParam(String ackCmdStr) {
        int totalLen = 0;
        int lineIdx = 0;
        int paramCnt = 0;
        int ret = -1;

        if (ackCmdStr == null) {
            log_err("parseAckParam:ackCmdStr == null");
            return ret;
        }

        totalLen = ackCmdStr.length();
        if ((totalLen) <= 0) {
            log_err("parseAckParam,ackCmdStr.length:" + totalLen);
            ret = -2;
        } else if (ackCmdStr.contains("100 Fail")) {
            log_err("100 Fail");
            ret = -100;
        } else if (ackCmdStr.contains("101 Busy")) {
            log_info("101 Busy");
            ret = -101;
        } else if (!ackCmdStr.contains("000 Success")) {
            log_err("response err");
            ret = -3;
        } else {
            // The pattern treats CRLF as one break and also accepts a lone CR or LF, so each reply
            // line becomes one entry; blank lines inside the reply become empty entries, which no
            // key lookup can match.
            String[] lines = ackCmdStr.split("\r\n|\r|\n");

            for (lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                CmdRawParamList.add(lines[lineIdx]);
                paramCnt++;
            }

            // A reply that contains 000 Success always splits into at least one line, so the
            // success path returns a positive count.
            if (paramCnt > 0)
                ret = paramCnt;
        }

        return ret;
    }

    /**
     * Runs one full exchange in a fixed order: make sure the control connection exists, send the
     * request, read the reply and parse it. A failing transport step returns -1; otherwise the
     * result is the code from parseAckParam, and every caller treats any negative value, including
     * the busy answer -101, as failure and any non-negative value as success.
     */
    private int IssueCmd() {
        int paramCnt = -1;

        // Opening the connection is handed to the Camera and done before every send;
        // sendRequestCmd and receiveAckPack then ask the Camera for the channel index on their
        // own.
        boolean bRet = mCamera.urlEstablishRdtCtrlConn();

        if( bRet==false ) {
            log_err(cmdToken + "IssueCmd:urlEstablishRdtCtrlConn fail");
            return paramCnt;
		}
        if ( !sendRequestCmd() ) {
            log_err(cmdToken+"IssueCmd:sendRequestCmd fail");
            return paramCnt;
		}
        String sRcvTotalPkt = receiveAckPack();  
        
        if (sRcvTotalPkt==null) {
            log_err(cmdToken+"IssueCmd:receiveAckPack fail");
            return paramCnt;
		}
        
        // A negative parse result is returned unchanged, so callers receive -100, -101 or -3
        // rather than a flat -1 and can tell a refusal from a busy camera.
        paramCnt = parseAckParam(sRcvTotalPkt);
        if (paramCnt < 0)
        	log_info(cmdToken+"parseAckParam fail");

        return paramCnt;
    }

    /**
     * Groups one record per camera feature; each record has its own isValid flag, filled by the
     * matching cmd_get method and read by the matching cmd_set method. Speaker and Microphone
     * share one record type but are separate instances, filled by cmd_getSpeaker and
     * cmd_getMicrophone.
     */
    public final class Struct_CameraConfig {
        public CmdStruct_MotionDetection   MotionDetectionWin = new CmdStruct_MotionDetection();
        public CmdStruct_AlarmRecording    AlarmRecording     = new CmdStruct_AlarmRecording();
        public CmdStruct_AlarmSnapshot     AlarmSnapshot      = new CmdStruct_AlarmSnapshot();
        public CmdStruct_AlarmEmail        AlarmEmail         = new CmdStruct_AlarmEmail();
        public CmdStruct_Speaker_Microphone Speaker           = new CmdStruct_Speaker_Microphone();
        public CmdStruct_Speaker_Microphone Microphone        = new CmdStruct_Speaker_Microphone();
        public CmdStruct_SysInfo           SysInfo            = new CmdStruct_SysInfo();
        public CmdStruct_SysFeature        SysFeature         = new CmdStruct_SysFeature();
        public CmdStruct_StorageStatus     StorageStatus      = new CmdStruct_StorageStatus();
        public CmdStruct_UpnpStatus        UpnpStatus         = new CmdStruct_UpnpStatus();
        public CmdStruct_TcpipStatus       TcpipStatus        = new CmdStruct_TcpipStatus();
        public CmdStruct_HttpPort          HttpPort           = new CmdStruct_HttpPort();
        public CmdStruct_UserList          UserList           = new CmdStruct_UserList();
        public CmdStruct_WifiLinkStatus    WifiLinkStatus     = new CmdStruct_WifiLinkStatus();
        public CmdStruct_WifiParams        WifiParam          = new CmdStruct_WifiParams();
        public CmdStruct_WifiList          WifiList           = new CmdStruct_WifiList();
        public CmdStruct_VideoMisc         VideoMisc          = new CmdStruct_VideoMisc();
        public CmdStruct_OSD               Osd                = new CmdStruct_OSD();
        public CmdStruct_VideoStream       VideoStream        = new CmdStruct_VideoStream();
        public CmdStruct_StorageFileList   StorageFileList    = new CmdStruct_StorageFileList();
        public CmdStruct_StorageFileCount  StorageFileCount   = new CmdStruct_StorageFileCount();
        public CmdStruct_LightStatus       LightStatus        = new CmdStruct_LightStatus();
        public CmdStruct_Temperature       Temperature        = new CmdStruct_Temperature();
        public CmdStruct_MusicStatus       MusicStatus        = new CmdStruct_MusicStatus();
        public CmdStruct_PowerLED          PowerLed           = new CmdStruct_PowerLED();
        public CmdStruct_NightVision       NightVision        = new CmdStruct_NightVision();
        public CmdStruct_VoiceDetection    VoiceDetection     = new CmdStruct_VoiceDetection();
        public CmdStruct_StorageParams     StorageParams      = new CmdStruct_StorageParams();
        public CmdStruct_FtpUpload         FtpUpload          = new CmdStruct_FtpUpload();
        public CmdStruct_GlobalOnOff       GlobalOnOff        = new CmdStruct_GlobalOnOff();
        public CmdStruct_PrivacyMode       PrivacyMode        = new CmdStruct_PrivacyMode();
        public CmdStruct_AuthMode          AuthMode           = new CmdStruct_AuthMode();
        public CmdStruct_DateTime          DateTime           = new CmdStruct_DateTime();
        public CmdStruct_DateFormat        DateFormat         = new CmdStruct_DateFormat();
        public CmdStruct_Ntp               Ntp                = new CmdStruct_Ntp();
        public CmdStruct_DigitalIO         DigitalIO          = new CmdStruct_DigitalIO();
    }

    /**
     * The single store that every cmd_ method reads from and writes to; callers edit its fields
     * between a get and a set, and a set sends exactly what is stored there at that moment.
     */
    public Struct_CameraConfig CameraCfg = new Struct_CameraConfig();

    /**
     * Filled by cmd_getMotion for the window whose number already sits in window, since that value
     * goes out as the WINDOW parameter; left, top, right and bottom map to the LEFT, TOP, RIGHT
     * and BOTTOM keys.
     */
    public final class CmdStruct_MotionDetection {
        public boolean isValid = false;
        public int     window;
        public int     enable;
        public int     left;
        public int     top;
        public int     right;
        public int     bottom;
        public int     threshold;
        public int     sensitivity;
    }

    /**
     * Mirrors getStorageAlarmRecord: seven integer keys, the FILENAME text and SUFFIX;
     * cmd_setAlarmRecording sends all nine back in the same order.
     */
    public final class CmdStruct_AlarmRecording {
        public boolean isValid = false;
        public int     enable;
        public int     sched;
        public int     schedid;
        public int     streamid;
        public int     duration;
        public int     splitduration;
        public int     thumbnail;
        public String  filename = "";
        public int     suffix;
    }

    /**
     * Same layout as the recording record except that FRAMERATE and INTERVAL take the place of
     * SPLITDURATION and THUMBNAIL; nine keys travel each way.
     */
    public final class CmdStruct_AlarmSnapshot {
        public boolean isValid = false;
        public int     enable;
        public int     sched;
        public int     schedid;
        public int     streamid;
        public int     duration;
        public int     framerate;
        public int     interval;
        public String  filename = "";
        public int     suffix;
    }

    /**
     * Holds the nineteen keys of the alarm e-mail settings; a read succeeds only if all are
     * present, the text fields are stored as the camera sent them and are sent back URL-encoded,
     * and servername maps to the SERVER key.
     */
    public final class CmdStruct_AlarmEmail {
        public boolean isValid = false;
        public int     enable;
        public int     sched;
        public int     schedid;
        public int     streamid;
        public int     duration;
        public int     framerate;
        public int     interval;
        public String  servername = "";
        public int     port;
        public int     ssl;
        public int     auth;
        public String  username = "";
        public String  password = "";
        public String  sender = "";
        public String  receiver1 = "";
        public String  receiver2 = "";
        public String  receiver3 = "";
        public String  subject = "";
        public String  message = "";
    }

    /**
     * Shared shape for speaker and microphone settings: ENABLE and VOLUME, both read and written
     * as integers.
     */
    public final class CmdStruct_Speaker_Microphone {
        public boolean isValid = false;
        public int     enable;
        public int     volume;
    }

    /**
     * Read-only device information; each field is the raw text after the equals sign of its key,
     * and no set command exists for it.
     */
    public final class CmdStruct_SysInfo {
        public boolean isValid = false;
        public String  Vendor = "";
        public String  Model = "";
        public String  HwAddr = "";
        public String  LoaderVer = "";
        public String  FirmwareVer = "";
        public String  ActivexVer = "";
        public String  UpTime = "";
    }

    /**
     * Capability values from getFeatures; the first nine are required, while elight, tsensor,
     * voicedetector and mp3player come from the LIGHT, TEMPERATURE, VAD and MP3PLAYER keys and
     * fall back to 0 when absent.
     */
    public final class CmdStruct_SysFeature {
        public boolean isValid = false;
        public int     speaker;
        public int     extio;
        public int     irled;
        public int     ircut;
        public int     pantilt;
        public int     wlan;
        public int     pppoe;
        public int     ppp;
        public int     sdslot;
        public int     elight;
        public int     tsensor;
        public int     voicedetector;
        public int     mp3player;
    }

    /**
     * enable, device and ready are kept as text; total, used and available are updated only when
     * ready reads yes, so otherwise they keep earlier values, and sdExist becomes 1 when its key
     * is missing.
     */
    public final class CmdStruct_StorageStatus {
        public boolean isValid = false;
        public String  enable = "";
        public String  device = "";
        public String  ready = "";
        public int     total;
        public int     used;
        public int     available;
        public int     sdExist;
    }

    /**
     * extip and extport are read only when status is 2; for any other status they keep whatever
     * they held before.
     */
    public final class CmdStruct_UpnpStatus {
        public boolean isValid = false;
        public int     status;
        public String  extip = "";
        public String  extport = "";
    }

    /**
     * Read-only network settings from the PROTO, IPADDR, NETMASK, GATEWAY, DNS1 and DNS2 keys, all
     * stored as text.
     */
    public final class CmdStruct_TcpipStatus {
        public boolean isValid = false;
        public String  protocol = "";
        public String  ipaddr = "";
        public String  netmask = "";
        public String  gateway = "";
        public String  dns1 = "";
        public String  dns2 = "";
    }

    /**
     * The port is kept as the text the camera returned, not parsed as a number.
     */
    public final class CmdStruct_HttpPort {
        public boolean isValid = false;
        public String  port = "";
    }

    /**
     * One account entry, built by cmd_getUserList from a numbered USERNAMEn and PASSWORDn pair.
     */
    public final class CmdStruct_User {
        public String  username = "";
        public String  password = "";
    }

    /**
     * userCnt is the NUM value the camera reported and user holds that many entries in index
     * order; isValid also gates cmd_addUser, cmd_editUser and cmd_deleteUser.
     */
    public final class CmdStruct_UserList {
        public boolean isValid = false;
        public int     currentIdx;
        public int     userCnt = 0;
        public ArrayList<CmdStruct_User> user = new ArrayList<CmdStruct_User>();
    }

    /**
     * Current wireless link from the LINK, SSID and MODE keys; no set command exists for it.
     */
    public final class CmdStruct_WifiLinkStatus {
        public boolean isValid = false;
        public int     linked;
        public String  ssid = "";
        public String  mode = "";
    }

    /**
     * Ten keys read by cmd_getWifiParams and written back by cmd_setWifiParams in the same order:
     * ENABLE, SSID, MODE, SECURITY, ENCRYPTION, AUTHTYPE, KEYTYPE, WEPIDX, WEPKEY and WPAKEY;
     * enabled maps to ENABLE and encrypt to ENCRYPTION.
     */
    public final class CmdStruct_WifiParams {
        public boolean isValid = false;
        public int     enabled;
        public String  ssid = "";
        public String  mode = "";
        public String  security = "";
        public String  encrypt = "";
        public String  authType = "";
        public String  keyType = "";
        public int     wepidx;
        public String  wepKey = "";
        public String  wpaKey = "";
    }

    /**
     * One scanned network; signal comes from the QUALITYn key and decides where the entry lands in
     * the sorted list.
     */
    public final class CmdStruct_WifiEntry{
        public String  ssid = "";
        public String  mode = "";
        public int     signal;
        public String  auth = "";
        public String  encrypt = "";
    }

    /**
     * cnt is the NUM value the camera reported and WifiAP holds the entries sorted by signal,
     * strongest first.
     */
    public final class CmdStruct_WifiList {
        public boolean isValid = false;
        public int     cnt = 0;
        public ArrayList<CmdStruct_WifiEntry> WifiAP = new ArrayList<CmdStruct_WifiEntry>();
    }

    /**
     * envFreq maps to LIGHTFREQ and the two flips to HFLIP and VFLIP; sensorSize is read only,
     * because cmd_setVideoMisc sends just the other three.
     */
    public final class CmdStruct_VideoMisc {
        public boolean isValid = false;
        public String  flipH = "";
        public String  flipV = "";
        public int     envFreq;
        public String  sensorSize = "";
    }

    /**
     * Overlay switches from ENABLE, ENABLETIME, ENABLESYSTEMNAME and ENABLESTRING, plus the
     * overlay text from the STRING key.
     */
    public final class CmdStruct_OSD {
        public boolean isValid = false;
        public int     enable;
        public int     timeOn;
        public int     nameOn;
        public int     stringOn;
        public String  customStr = "";
    }

    /**
     * idx selects the stream and is sent as TYPE by both the get and the set, so set it before
     * calling cmd_getStream; it is never overwritten from the reply.
     */
    public final class CmdStruct_VideoStream {
        public boolean isValid = false;
        public int     idx;
        public int     enable;
        public String  imagesize = "";
        public int     framerate;
        public int     h264bitrate;
        public int     mpeg4bitrate;
        public int     mjpegquality;
        public int     jpegquality;
        public String  audiocodec = "";
        public int     audiobitrate;
        public int     auth;
        /**
         * Travels as the H264BUFFERSEC key in both directions.
         */
        public int     prerecord;      //pre-recording
    }

    /**
     * Names collected by cmd_getStorageFileList; cmd_deleteStorageFiles deletes every name in this
     * list, so trim it to just the files to remove before calling it.
     */
    public final class CmdStruct_StorageFileList {
        public boolean isValid       = false;
        public ArrayList<String> mStorageFileList = new ArrayList<String>();
    }

    /**
     * Filled from the NUM key of getStorageFileCount.
     */
    public final class CmdStruct_StorageFileCount {
        public boolean isValid       = false;
        public int     count         = 0;
    }

    /**
     * status travels as the LIGHT key in both directions.
     */
    public final class CmdStruct_LightStatus {
        public boolean isValid       = false;
        public int     status        = 0;
    }
  
    /**
     * Read-only value from the TEMPERATURE key.
     */
    public final class CmdStruct_Temperature {
        public boolean isValid       = false;
        public int     temperature   = 0;
    }

    /**
     * playing comes from the STATUS key and songName from NAME; isValid also gates the play, stop,
     * previous and next commands, which send no parameters.
     */
    public final class CmdStruct_MusicStatus {
        public boolean isValid       = false;
        public int     playing       = 0;
        public String  songName      = "";
    }

    /**
     * led_on travels as the ENABLE key in both directions.
     */
    public final class CmdStruct_PowerLED {
        public boolean isValid       = false;
        public int     led_on        = 0;
    }

    /**
     * Four integers that travel as IRLED, BWMODE, MOONLIGHT and IRCUT in both directions.
     */
    public final class CmdStruct_NightVision {
        public boolean isValid       = false;
        public int     irLed         = 0;
        public int     bwMode        = 0;
        public int     moonlight     = 0;
        public int     irCut         = 0;
    }

    /**
     * sensitivity travels as the THRESHOLD key, not as a key named SENSITIVITY.
     */
    public final class CmdStruct_VoiceDetection {
        public boolean isValid       = false;
        public int     enable        = 0;
        public int     sensitivity   = 0;
    }

    /**
     * Nine keys each way; nasUser, nasPass and dirPath map to NASUSERNAME, NASPASSWORD and
     * DIRECTORY.
     */
    public final class CmdStruct_StorageParams {
        public boolean isValid       = false;
        public int     enable        = 0;
        public String  device        = "";
        public String  nasPath       = "";
        public int     nasAuth       = 0;
        public String  nasUser       = "";
        public String  nasPass       = "";
        public String  dirPath       = "";
        public int     maxSpace      = 0;
        public int     maxFiles      = 0;
    }

    /**
     * Nine keys each way, with servername mapped to SERVER and remotepath to REMOTEPATH.
     */
    public final class CmdStruct_FtpUpload {
        public boolean isValid       = false;
        public int     enable        = 0;
        public int     sched         = 0;
        public int     schedid       = 0;

        public String  servername   = "";
        public int     port         = 0;
        public int     auth         = 0;
        public String  username     = "";
        public String  password     = "";
        public String  remotepath   = "";
    }

    /**
     * motionLength starts at -1, which means the ALARMDELAYTIME key was not reported; while it
     * stays negative cmd_setGlobalOnOff leaves that key out of the request.
     */
    public final class CmdStruct_GlobalOnOff {
        public boolean isValid       = false;
        public int     alarmOn       = 0;
        public int     taskOn        = 0;
        public int     motionLength  = -1;
    }

    public final class CmdStruct_PrivacyMode {
        public boolean isValid       = false;
        public int     enable        = 0;
    }

    /**
     * auth_mode travels as the AUTHMETHOD key in both directions.
     */
    public final class CmdStruct_AuthMode {
        public boolean isValid       = false;
        public int     auth_mode     = 0;
    }

    /**
     * timezone, daylightsaving and seconds travel as TIMEZONE, DAYLIGHT and SECOND.
     */
    public final class CmdStruct_DateTime {
        public boolean isValid       = false;
        public int     timezone      = 0;
        public int     daylightsaving= 0;
        public int     seconds       = 0;
    }

    public final class CmdStruct_DateFormat {
        public boolean isValid       = false;
        public int     format        = 0;
    }

    /**
     * InputOn and OutputOn map to INPUT and OUTPUT, and the two Active fields to INPUTACTIVE and
     * OUTPUTACTIVE.
     */
    public final class CmdStruct_DigitalIO {
        public boolean isValid       = false;
        public int     InputOn       = 0;
        public int     InputActive   = 0;
        public int     OutputOn      = 0;
        public int     OutputActive  = 0;
    }

    /**
     * servername travels as the SERVER key.
     */
    public final class CmdStruct_Ntp {
        public boolean isValid       = false;
        public int     enable        = 0;
        public String  servername   = "";
    }

    /**
     * Reads ENABLE and VOLUME into the microphone record; isValid is cleared first, so a failed or
     * partial read blocks cmd_setMicrophone even though a value read before the failure keeps its
     * new content.
     */
    public boolean cmd_getMicrophone() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_MICROPHONE;
        CameraCfg.Microphone.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        // Any non-negative code means the reply contained 000 Success; only then are the keys
        // searched.
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.Microphone.enable = intValue[0];
                if (getParamInt("VOLUME", intValue)) {
                    CameraCfg.Microphone.volume = intValue[0];
                    CameraCfg.Microphone.isValid = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends the stored ENABLE and VOLUME back; the declared count 2 must match the two queued
     * pairs or the request is never written.
     */
    public boolean cmd_setMicrophone() {
        final String cmd = CMD_SET_MICROPHONE;

        // No request goes out until a get has filled the record, so the untouched defaults of a
        // fresh record are never written to the camera.
        if (CameraCfg.Microphone.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 2);
        setCmdParamInt("ENABLE", CameraCfg.Microphone.enable);
        setCmdParamInt("VOLUME", CameraCfg.Microphone.volume);
        nRet = IssueCmd();
        // A failed write clears the flag, which forces a fresh read before the next write so the
        // record is reloaded from the camera.
        if (nRet < 0) {
            CameraCfg.Microphone.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Same exchange as cmd_getMicrophone, but against the speaker command and the Speaker record.
     */
    public boolean cmd_getSpeaker() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_SPEAKER;
        CameraCfg.Speaker.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.Speaker.enable = intValue[0];
                if (getParamInt("VOLUME", intValue)) {
                    CameraCfg.Speaker.volume = intValue[0];
                    CameraCfg.Speaker.isValid = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the speaker record back; it refuses to run unless cmd_getSpeaker has succeeded since
     * the last failure.
     */
    public boolean cmd_setSpeaker() {
        final String cmd = CMD_SET_SPEAKER;

        if (CameraCfg.Speaker.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 2);
        setCmdParamInt("ENABLE", CameraCfg.Speaker.enable);
        setCmdParamInt("VOLUME", CameraCfg.Speaker.volume);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.Speaker.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Asks for the motion window numbered in MotionDetectionWin.window and reads eight keys in a
     * fixed nesting; the first missing or unparsable key ends the method with false.
     */
    public boolean cmd_getMotion() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_MOTION;
        CameraCfg.MotionDetectionWin.isValid = false;
        int nRet;
        // This get carries one parameter, so it declares a count of 1 instead of the usual 0.
        setCmdToken(cmd, false, 1);
        setCmdParamInt("WINDOW", CameraCfg.MotionDetectionWin.window);
        nRet = IssueCmd();

        if (nRet >= 0) {
            // WINDOW is read back as well, so the record names the window the camera actually
            // answered for.
            if (getParamInt("WINDOW", intValue)) {
                CameraCfg.MotionDetectionWin.window = intValue[0];
                if (getParamInt("ENABLE", intValue)) {
                    CameraCfg.MotionDetectionWin.enable = intValue[0];
                    if (getParamInt("TOP", intValue)) {
                        CameraCfg.MotionDetectionWin.top = intValue[0];
                        if (getParamInt("LEFT", intValue)) {
                            CameraCfg.MotionDetectionWin.left = intValue[0];
                            if (getParamInt("BOTTOM", intValue)) {
                                CameraCfg.MotionDetectionWin.bottom = intValue[0];
                                if (getParamInt("RIGHT", intValue)) {
                                    CameraCfg.MotionDetectionWin.right = intValue[0];
                                    if (getParamInt("THRESHOLD", intValue)) {
                                        CameraCfg.MotionDetectionWin.threshold = intValue[0];
                                        if (getParamInt("SENSITIVITY", intValue)) {
                                            CameraCfg.MotionDetectionWin.sensitivity = intValue[0];
                                            CameraCfg.MotionDetectionWin.isValid = true;
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends all eight motion values; the queue order here, with LEFT before TOP, sets the order of
     * pairs in the query text.
     */
    public boolean cmd_setMotion() {
        final String cmd = CMD_SET_MOTION;

        if (CameraCfg.MotionDetectionWin.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 8);
        setCmdParamInt("WINDOW", CameraCfg.MotionDetectionWin.window);
        setCmdParamInt("ENABLE", CameraCfg.MotionDetectionWin.enable);
        setCmdParamInt("LEFT", CameraCfg.MotionDetectionWin.left);
        setCmdParamInt("TOP", CameraCfg.MotionDetectionWin.top);
        setCmdParamInt("RIGHT", CameraCfg.MotionDetectionWin.right);
        setCmdParamInt("BOTTOM", CameraCfg.MotionDetectionWin.bottom);
        setCmdParamInt("THRESHOLD", CameraCfg.MotionDetectionWin.threshold);
        setCmdParamInt("SENSITIVITY", CameraCfg.MotionDetectionWin.sensitivity);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.MotionDetectionWin.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads seven integers, FILENAME as text and SUFFIX; any missing key fails the read.
     */
    public boolean cmd_getAlarmRecording() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_STORAGE_ALARM_RECORD;
        CameraCfg.AlarmRecording.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.AlarmRecording.enable = intValue[0];
                if (getParamInt("SCHED", intValue)) {
                    CameraCfg.AlarmRecording.sched = intValue[0];
                    if (getParamInt("SCHEDID", intValue)) {
                        CameraCfg.AlarmRecording.schedid = intValue[0];
                        if (getParamInt("STREAMID", intValue)) {
                            CameraCfg.AlarmRecording.streamid = intValue[0];
                            if (getParamInt("DURATION", intValue)) {
                                CameraCfg.AlarmRecording.duration = intValue[0];
                                if (getParamInt("SPLITDURATION", intValue)) {
                                    CameraCfg.AlarmRecording.splitduration = intValue[0];
                                    if (getParamInt("THUMBNAIL", intValue)) {
                                        CameraCfg.AlarmRecording.thumbnail = intValue[0];
                                        // FILENAME is only compared to null, so a bare FILENAME=
                                        // still counts as present and stores an empty name.
                                        strValue = getParamStr("FILENAME");
                                        if (strValue != null) {
                                            CameraCfg.AlarmRecording.filename = strValue;
                                            if (getParamInt("SUFFIX", intValue)) {
                                                CameraCfg.AlarmRecording.suffix = intValue[0];
                                                CameraCfg.AlarmRecording.isValid = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends nine parameters, FILENAME URL-encoded and the rest in decimal; the count 9 must change
     * whenever a pair is added or removed below.
     */
    public boolean cmd_setAlarmRecording() {
        final String cmd = CMD_SET_STORAGE_ALARM_RECORD;

        if (CameraCfg.AlarmRecording.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 9);
        setCmdParamInt("ENABLE", CameraCfg.AlarmRecording.enable);
        setCmdParamInt("SCHED", CameraCfg.AlarmRecording.sched);
        setCmdParamInt("SCHEDID", CameraCfg.AlarmRecording.schedid);
        setCmdParamInt("STREAMID", CameraCfg.AlarmRecording.streamid);
        setCmdParamInt("DURATION", CameraCfg.AlarmRecording.duration);
        setCmdParamInt("SPLITDURATION", CameraCfg.AlarmRecording.splitduration);
        setCmdParamInt("THUMBNAIL", CameraCfg.AlarmRecording.thumbnail);
        setCmdParam("FILENAME", CameraCfg.AlarmRecording.filename);
        setCmdParamInt("SUFFIX", CameraCfg.AlarmRecording.suffix);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.AlarmRecording.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads the snapshot settings with the same chain as the recording read, taking FRAMERATE and
     * INTERVAL where that one takes SPLITDURATION and THUMBNAIL.
     */
    public boolean cmd_getAlarmSnapshot() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_STORAGE_ALARM_SNAPSHOT;
        CameraCfg.AlarmSnapshot.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.AlarmSnapshot.enable = intValue[0];
                if (getParamInt("SCHED", intValue)) {
                    CameraCfg.AlarmSnapshot.sched = intValue[0];
                    if (getParamInt("SCHEDID", intValue)) {
                        CameraCfg.AlarmSnapshot.schedid = intValue[0];
                        if (getParamInt("STREAMID", intValue)) {
                            CameraCfg.AlarmSnapshot.streamid = intValue[0];
                            if (getParamInt("DURATION", intValue)) {
                                CameraCfg.AlarmSnapshot.duration = intValue[0];
                                if (getParamInt("FRAMERATE", intValue)) {
                                    CameraCfg.AlarmSnapshot.framerate = intValue[0];
                                    if (getParamInt("INTERVAL", intValue)) {
                                        CameraCfg.AlarmSnapshot.interval = intValue[0];
                                        strValue = getParamStr("FILENAME");
                                        if (strValue != null) {
                                            CameraCfg.AlarmSnapshot.filename = strValue;
                                            if (getParamInt("SUFFIX", intValue)) {
                                                CameraCfg.AlarmSnapshot.suffix = intValue[0];
                                                CameraCfg.AlarmSnapshot.isValid = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the nine snapshot values back in the same order they are read.
     */
    public boolean cmd_setAlarmSnapshot() {
        final String cmd = CMD_SET_STORAGE_ALARM_SNAPSHOT;

        if (CameraCfg.AlarmSnapshot.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 9);
        setCmdParamInt("ENABLE", CameraCfg.AlarmSnapshot.enable);
        setCmdParamInt("SCHED", CameraCfg.AlarmSnapshot.sched);
        setCmdParamInt("SCHEDID", CameraCfg.AlarmSnapshot.schedid);
        setCmdParamInt("STREAMID", CameraCfg.AlarmSnapshot.streamid);
        setCmdParamInt("DURATION", CameraCfg.AlarmSnapshot.duration);
        setCmdParamInt("FRAMERATE", CameraCfg.AlarmSnapshot.framerate);
        setCmdParamInt("INTERVAL", CameraCfg.AlarmSnapshot.interval);
        setCmdParam("FILENAME", CameraCfg.AlarmSnapshot.filename);
        setCmdParamInt("SUFFIX", CameraCfg.AlarmSnapshot.suffix);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.AlarmSnapshot.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads seven text keys; every one must be present, and each is stored exactly as received.
     */
    public boolean cmd_getSysInfo() {
        String strValue;

        final String cmd = CMD_GET_SYSTEM_INFOMATION;
        CameraCfg.SysInfo.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            strValue = getParamStr("VENDOR");
            if (strValue != null) {
                CameraCfg.SysInfo.Vendor = strValue;
                strValue = getParamStr("MODEL");
                if (strValue != null) {
                    CameraCfg.SysInfo.Model = strValue;
                    strValue = getParamStr("HWADDR");
                    if (strValue != null) {
                        CameraCfg.SysInfo.HwAddr = strValue;
                        strValue = getParamStr("LOADERVERSION");
                        if (strValue != null) {
                            CameraCfg.SysInfo.LoaderVer = strValue;
                            strValue = getParamStr("FIRMWAREVERSION");
                            if (strValue != null) {
                                CameraCfg.SysInfo.FirmwareVer = strValue;
                                strValue = getParamStr("ACTIVEXVERSION");
                                if (strValue != null) {
                                    CameraCfg.SysInfo.ActivexVer = strValue;
                                    strValue = getParamStr("UPTIME");
                                    if (strValue != null) {
                                        CameraCfg.SysInfo.UpTime = strValue;
                                        CameraCfg.SysInfo.isValid = true;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads ENABLE, DEVICE and READY as text, the three sizes only when READY says yes, and
     * SDEXIST as an optional value.
     */
    public boolean cmd_getStorageStatus() {
        String strValue;
        int[] intValue = new int[1];

        final String cmd = CMD_GET_STORAGE_STATUS;
        CameraCfg.StorageStatus.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            strValue = getParamStr("ENABLE");
            if (strValue != null) {
                CameraCfg.StorageStatus.enable = strValue;

                strValue = getParamStr("DEVICE");
                if (strValue != null) {
                    CameraCfg.StorageStatus.device = strValue;
                    strValue = getParamStr("READY");
                    if (strValue != null) {
                        CameraCfg.StorageStatus.ready = strValue;

                        // Case is ignored, so YES and Yes also enable the size keys; for any other
                        // READY value total, used and available stay untouched and the record can
                        // still become valid.
                        if (strValue.equalsIgnoreCase("yes")) {
                            if (getParamInt("TOTAL", intValue))
                                CameraCfg.StorageStatus.total = intValue[0];
                            else
                                return false;
                            if (getParamInt("USED", intValue))
                                CameraCfg.StorageStatus.used = intValue[0];
                            else
                                return false;

                            if (getParamInt("AVAILABLE", intValue))
                                CameraCfg.StorageStatus.available = intValue[0];
                            else
                                return false;
                        }
                        // A missing SDEXIST key is stored as 1, though getParamInt still prints
                        // its error line.
                        if (!getParamInt("SDEXIST", intValue))
                            CameraCfg.StorageStatus.sdExist = 1;
                        else
                            CameraCfg.StorageStatus.sdExist = intValue[0];

                        CameraCfg.StorageStatus.isValid = true;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads six network text keys in a chain; the first missing one fails the whole read.
     */
    public boolean cmd_getTcpipStatus() {
        String strValue;

        final String cmd = CMD_GET_TCPIP_STATUS;

        CameraCfg.TcpipStatus.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            strValue = getParamStr("PROTO");
            if (strValue != null) {
                CameraCfg.TcpipStatus.protocol = strValue;
                strValue = getParamStr("IPADDR");
                if (strValue != null) {
                    CameraCfg.TcpipStatus.ipaddr = strValue;
                    strValue = getParamStr("NETMASK");
                    if (strValue != null) {
                        CameraCfg.TcpipStatus.netmask = strValue;
                        strValue = getParamStr("GATEWAY");
                        if (strValue != null) {
                            CameraCfg.TcpipStatus.gateway = strValue;
                            strValue = getParamStr("DNS1");
                            if (strValue != null) {
                                CameraCfg.TcpipStatus.dns1 = strValue;
                                strValue = getParamStr("DNS2");
                                if (strValue != null) {
                                    CameraCfg.TcpipStatus.dns2 = strValue;
                                    CameraCfg.TcpipStatus.isValid = true;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the single PORT key and keeps it as text.
     */
    public boolean cmd_getHttpPort() {
        String strValue;

        final String cmd = CMD_GET_HTTP_PORT;

        CameraCfg.HttpPort.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            strValue = getParamStr("PORT");
            if (strValue != null) {
                CameraCfg.HttpPort.port = strValue;
                CameraCfg.HttpPort.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * STATUS is required; only a STATUS of 2 also requires EXTIPADDR and EXTPORT, so for example
     * STATUS=1 succeeds without them.
     */
    public boolean cmd_getUpnpStatus() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_UPNP_STATUS;

        CameraCfg.UpnpStatus.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("STATUS", intValue)) {
                CameraCfg.UpnpStatus.status = intValue[0];
                // With status 2 both external keys must be present, otherwise the method returns
                // false with the record still invalid.
                if (intValue[0] == 2) {
                    strValue = getParamStr("EXTIPADDR");
                    if (strValue != null) {
                        CameraCfg.UpnpStatus.extip = strValue;
                        strValue = getParamStr("EXTPORT");
                        if (strValue != null)
                            CameraCfg.UpnpStatus.extport = strValue;
                        else
                            return false;
                    } else
                        return false;
                }

                CameraCfg.UpnpStatus.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads LIGHTFREQ as a number and HFLIP, VFLIP and SENSORSIZE as text.
     */
    public boolean cmd_getVideoMisc() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_VIDEO;

        CameraCfg.VideoMisc.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("LIGHTFREQ", intValue)) {
                CameraCfg.VideoMisc.envFreq = intValue[0];
                strValue = getParamStr("HFLIP");
                if (strValue != null) {
                    CameraCfg.VideoMisc.flipH = strValue;
                    strValue = getParamStr("VFLIP");
                    if (strValue != null) {
                        CameraCfg.VideoMisc.flipV = strValue;
                        strValue = getParamStr("SENSORSIZE");
                        if (strValue != null) {
                            CameraCfg.VideoMisc.sensorSize = strValue;
                            CameraCfg.VideoMisc.isValid = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends three parameters; sensorSize is not part of the write.
     */
    public boolean cmd_setVideoMisc() {
        final String cmd = CMD_SET_VIDEO;

        if (CameraCfg.VideoMisc.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 3);
        setCmdParamInt("LIGHTFREQ", CameraCfg.VideoMisc.envFreq);
        setCmdParam("HFLIP", CameraCfg.VideoMisc.flipH);
        setCmdParam("VFLIP", CameraCfg.VideoMisc.flipV);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.VideoMisc.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads four overlay switches and then the STRING text, which may be empty.
     */
    public boolean cmd_getOsd() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_OSD;

        CameraCfg.Osd.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.Osd.enable = intValue[0];
                if (getParamInt("ENABLETIME", intValue)) {
                    CameraCfg.Osd.timeOn = intValue[0];
                    if (getParamInt("ENABLESYSTEMNAME", intValue)) {
                        CameraCfg.Osd.nameOn = intValue[0];
                        if (getParamInt("ENABLESTRING", intValue)) {
                            CameraCfg.Osd.stringOn = intValue[0];
                            strValue = getParamStr("STRING");
                            if (strValue != null) {
                                CameraCfg.Osd.customStr = strValue;
                                CameraCfg.Osd.isValid = true;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends the four switches as numbers and the overlay text URL-encoded, five pairs in all.
     */
    public boolean cmd_setOsd() {
        final String cmd = CMD_SET_OSD;

        if (CameraCfg.Osd.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 5);
        setCmdParamInt("ENABLE", CameraCfg.Osd.enable);
        setCmdParamInt("ENABLETIME", CameraCfg.Osd.timeOn);
        setCmdParamInt("ENABLESYSTEMNAME", CameraCfg.Osd.nameOn);
        setCmdParamInt("ENABLESTRING", CameraCfg.Osd.stringOn);
        setCmdParam("STRING", CameraCfg.Osd.customStr);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.Osd.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Sends sysReboot with no parameters and needs no prior read; true only means the camera
     * answered with a success code.
     */
    public boolean cmd_sysReboot() {
        final String cmd = CMD_SET_SYS_REBOOT;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        return true;
    }

    /**
     * Reads eleven keys for one stream, including SIZE and AUDIOCODEC as text and H264BUFFERSEC
     * into prerecord.
     */
    public boolean cmd_getStream() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_STREAM;

        CameraCfg.VideoStream.isValid = false;

        int nRet;
        // The single parameter TYPE comes from VideoStream.idx, so the caller picks the stream by
        // setting idx before this call.
        setCmdToken(cmd, false, 1);
        setCmdParamInt("TYPE", CameraCfg.VideoStream.idx);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.VideoStream.enable = intValue[0];
                strValue = getParamStr("SIZE");
                if (strValue != null) {
                    CameraCfg.VideoStream.imagesize = strValue;
                    if (getParamInt("FRAMERATE", intValue)) {
                        CameraCfg.VideoStream.framerate = intValue[0];
                        if (getParamInt("H264BITRATE", intValue)) {
                            CameraCfg.VideoStream.h264bitrate = intValue[0];
                            if (getParamInt("MPEG4BITRATE", intValue)) {
                                CameraCfg.VideoStream.mpeg4bitrate = intValue[0];
                                if (getParamInt("MJPEGQUALITY", intValue)) {
                                    CameraCfg.VideoStream.mjpegquality = intValue[0];
                                    if (getParamInt("JPEGQUALITY", intValue)) {
                                        CameraCfg.VideoStream.jpegquality = intValue[0];
                                        strValue = getParamStr("AUDIOCODEC");
                                        if (strValue != null) {
                                            CameraCfg.VideoStream.audiocodec = strValue;
                                            if (getParamInt("AUDIOBITRATE", intValue)) {
                                                CameraCfg.VideoStream.audiobitrate = intValue[0];
                                                if (getParamInt("AUTH", intValue)) {
                                                    CameraCfg.VideoStream.auth = intValue[0];
                                                    if (getParamInt("H264BUFFERSEC", intValue)) {
                                                        CameraCfg.VideoStream.prerecord = intValue[0];
                                                        CameraCfg.VideoStream.isValid = true;
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends all twelve stream parameters with TYPE first; SIZE and AUDIOCODEC are URL-encoded
     * text, the rest decimal.
     */
    public boolean cmd_setStream() {
        final String cmd = CMD_SET_STREAM;

        if (CameraCfg.VideoStream.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 12);
        setCmdParamInt("TYPE", CameraCfg.VideoStream.idx);
        setCmdParamInt("ENABLE", CameraCfg.VideoStream.enable);
        setCmdParam("SIZE", CameraCfg.VideoStream.imagesize);
        setCmdParamInt("FRAMERATE", CameraCfg.VideoStream.framerate);
        setCmdParamInt("H264BITRATE", CameraCfg.VideoStream.h264bitrate);
        setCmdParamInt("MPEG4BITRATE", CameraCfg.VideoStream.mpeg4bitrate);
        setCmdParamInt("MJPEGQUALITY", CameraCfg.VideoStream.mjpegquality);
        setCmdParamInt("JPEGQUALITY", CameraCfg.VideoStream.jpegquality);
        setCmdParam("AUDIOCODEC", CameraCfg.VideoStream.audiocodec);
        setCmdParamInt("AUDIOBITRATE", CameraCfg.VideoStream.audiobitrate);
        setCmdParamInt("AUTH", CameraCfg.VideoStream.auth);
        setCmdParamInt("H264BUFFERSEC", CameraCfg.VideoStream.prerecord);

        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.VideoStream.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads all nineteen e-mail keys in one chain; the first missing key makes the read fail,
     * though fields read before it keep their new values.
     */
    public boolean cmd_getAlarmEmail() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_ALARM_EMAIL;
        CameraCfg.AlarmEmail.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.AlarmEmail.enable = intValue[0];
                if (getParamInt("SCHED", intValue)) {
                    CameraCfg.AlarmEmail.sched = intValue[0];
                    if (getParamInt("SCHEDID", intValue)) {
                        CameraCfg.AlarmEmail.schedid = intValue[0];
                        if (getParamInt("STREAMID", intValue)) {
                            CameraCfg.AlarmEmail.streamid = intValue[0];
                            if (getParamInt("DURATION", intValue)) {
                                CameraCfg.AlarmEmail.duration = intValue[0];
                                if (getParamInt("FRAMERATE", intValue)) {
                                    CameraCfg.AlarmEmail.framerate = intValue[0];
                                    if (getParamInt("INTERVAL", intValue)) {
                                        CameraCfg.AlarmEmail.interval = intValue[0];
                                        strValue = getParamStr("SERVER");
                                        if (strValue != null) {
                                            CameraCfg.AlarmEmail.servername = strValue;
                                            if (getParamInt("PORT", intValue)) {
                                                CameraCfg.AlarmEmail.port = intValue[0];
                                                if (getParamInt("SSL", intValue)) {
                                                    CameraCfg.AlarmEmail.ssl = intValue[0];
                                                    if (getParamInt("AUTH", intValue)) {
                                                        CameraCfg.AlarmEmail.auth = intValue[0];
                                                        strValue = getParamStr("USERNAME");
                                                        if (strValue != null) {
                                                            CameraCfg.AlarmEmail.username = strValue;
                                                            strValue = getParamStr("PASSWORD");
                                                            if (strValue != null) {
                                                                CameraCfg.AlarmEmail.password = strValue;
                                                                strValue = getParamStr("SENDER");
                                                                if (strValue != null) {
                                                                    CameraCfg.AlarmEmail.sender = strValue;
                                                                    strValue = getParamStr("RECEIVER1");
                                                                    if (strValue != null) {
                                                                        CameraCfg.AlarmEmail.receiver1 = strValue;
                                                                        strValue = getParamStr("RECEIVER2");
                                                                        if (strValue != null) {
                                                                            CameraCfg.AlarmEmail.receiver2 = strValue;
                                                                            strValue = getParamStr("RECEIVER3");
                                                                            if (strValue != null) {
                                                                                CameraCfg.AlarmEmail.receiver3 = strValue;
                                                                                strValue = getParamStr("SUBJECT");
                                                                                if (strValue != null) {
                                                                                    CameraCfg.AlarmEmail.subject = strValue;
                                                                                    strValue = getParamStr("MESSAGE");
                                                                                    if (strValue != null) {
                                                                                        CameraCfg.AlarmEmail.message = strValue;
                                                                                        CameraCfg.AlarmEmail.isValid = true;
                                                                                        return true;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes nineteen parameters; the count passed to setCmdToken must stay equal to the number of
     * queued pairs if keys are ever added or removed.
     */
    public boolean cmd_setAlarmEmail() {
        final String cmd = CMD_SET_ALARM_EMAIL;

        if (CameraCfg.AlarmEmail.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 19);
        setCmdParamInt("ENABLE", CameraCfg.AlarmEmail.enable);
        setCmdParamInt("SCHED", CameraCfg.AlarmEmail.sched);
        setCmdParamInt("SCHEDID", CameraCfg.AlarmEmail.schedid);
        setCmdParamInt("STREAMID", CameraCfg.AlarmEmail.streamid);
        setCmdParamInt("DURATION", CameraCfg.AlarmEmail.duration);
        setCmdParamInt("FRAMERATE", CameraCfg.AlarmEmail.framerate);
        setCmdParamInt("INTERVAL", CameraCfg.AlarmEmail.interval);
        setCmdParam("SERVER", CameraCfg.AlarmEmail.servername);
        setCmdParamInt("PORT", CameraCfg.AlarmEmail.port);
        setCmdParamInt("SSL", CameraCfg.AlarmEmail.ssl);
        setCmdParamInt("AUTH", CameraCfg.AlarmEmail.auth);
        setCmdParam("USERNAME", CameraCfg.AlarmEmail.username);
        setCmdParam("PASSWORD", CameraCfg.AlarmEmail.password);
        setCmdParam("SENDER", CameraCfg.AlarmEmail.sender);
        setCmdParam("RECEIVER1", CameraCfg.AlarmEmail.receiver1);
        setCmdParam("RECEIVER2", CameraCfg.AlarmEmail.receiver2);
        setCmdParam("RECEIVER3", CameraCfg.AlarmEmail.receiver3);
        setCmdParam("SUBJECT", CameraCfg.AlarmEmail.subject);
        setCmdParam("MESSAGE", CameraCfg.AlarmEmail.message);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.AlarmEmail.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads NUM, then USERNAMEn and PASSWORDn for n from 0 to NUM-1; with NUM=2 it looks for
     * USERNAME0, PASSWORD0, USERNAME1 and PASSWORD1.
     */
    public boolean cmd_getUserList() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_USER_LIST;
        CameraCfg.UserList.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("NUM", intValue)) {
                CameraCfg.UserList.userCnt = intValue[0];
                // The old entries are cleared before the loop, so a read that fails partway leaves
                // only the users found so far, with isValid still false.
                CameraCfg.UserList.user.clear();
                // A NUM of 0 or less skips the loop and yields an empty list that is still marked
                // valid.
                for (int cnt = 0; cnt < CameraCfg.UserList.userCnt; cnt++) {
                    String tmpParam = "USERNAME" + String.valueOf(cnt);
                    String strName = getParamStr(tmpParam);
                    if (strName == null)
                        return false;

                    tmpParam = "PASSWORD" + String.valueOf(cnt);
                    String strPasswd = getParamStr(tmpParam);
                    if (strPasswd == null)
                        return false;

                    CmdStruct_User tmp = new CmdStruct_User();
                    tmp.password = strPasswd;
                    tmp.username = strName;
                    CameraCfg.UserList.user.add(tmp);
                }
                CameraCfg.UserList.isValid = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a username and its new password; it requires a successful cmd_getUserList but does not
     * change UserList, so read the list again to see the result.
     */
    public boolean cmd_editUser(String username, String password) {
        final String cmd = CMD_EDIT_USER;
        if (CameraCfg.UserList.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 2);
        setCmdParam("USERNAME", username);
        setCmdParam("PASSWORD", password);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Adds an account with two URL-encoded parameters; like the edit, it leaves the cached
     * UserList unchanged.
     */
    public boolean cmd_addUser(String username, String password) {
        final String cmd = CMD_ADD_USER;

        if (CameraCfg.UserList.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 2);
        setCmdParam("USERNAME", username);
        setCmdParam("PASSWORD", password);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Deletes an account by USERNAME alone; the cached list still shows the user until it is read
     * again.
     */
    public boolean cmd_deleteUser(String username) {
        final String cmd = CMD_DELETE_USER;

        if (CameraCfg.UserList.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 1);
        setCmdParam("USERNAME", username);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Starts the link test with no parameters; poll cmd_getWifiLinkTestResult afterwards.
     */
    public boolean cmd_startWifiLinkTest() {
        final String cmd = CMD_WIFI_LINK_TEST;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Returns the negative code from IssueCmd on failure and 1 for any success, without reading a
     * key; the reply lines stay in CmdRawParamList for the caller to inspect.
     */
    public int cmd_getWifiLinkTestResult() {
        final String cmd = CMD_WIFI_LINK_TEST_RESULT;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return nRet;
        else return 1;
    }

    /**
     * Reads LINK as a number and SSID and MODE as text.
     */
    public boolean cmd_getWifiLinkStatus() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_WIFI_LINK_STATUS;

        CameraCfg.WifiLinkStatus.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("LINK", intValue)) {
                CameraCfg.WifiLinkStatus.linked = intValue[0];
                strValue = getParamStr("SSID");
                if (strValue != null) {
                    CameraCfg.WifiLinkStatus.ssid = strValue;
                    strValue = getParamStr("MODE");
                    if (strValue != null) {
                        CameraCfg.WifiLinkStatus.mode = strValue;
                        CameraCfg.WifiLinkStatus.isValid = true;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads ten keys in a chain; WEPIDX is the only number besides ENABLE, and every key must be
     * present.
     */
    public boolean cmd_getWifiParams() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_WIFI_PARAMS;

        CameraCfg.WifiParam.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.WifiParam.enabled = intValue[0];
                strValue = getParamStr("SSID");
                if (strValue != null) {
                    CameraCfg.WifiParam.ssid = strValue;
                    strValue = getParamStr("MODE");
                    if (strValue != null) {
                        CameraCfg.WifiParam.mode = strValue;
                        strValue = getParamStr("SECURITY");
                        if (strValue != null) {
                            CameraCfg.WifiParam.security = strValue;
                            strValue = getParamStr("ENCRYPTION");
                            if (strValue != null) {
                                CameraCfg.WifiParam.encrypt = strValue;
                                strValue = getParamStr("AUTHTYPE");
                                if (strValue != null) {
                                    CameraCfg.WifiParam.authType = strValue;
                                    strValue = getParamStr("KEYTYPE");
                                    if (strValue != null) {
                                        CameraCfg.WifiParam.keyType = strValue;
                                        if (getParamInt("WEPIDX", intValue)) {
                                            CameraCfg.WifiParam.wepidx = intValue[0];
                                            strValue = getParamStr("WEPKEY");
                                            if (strValue != null) {
                                                CameraCfg.WifiParam.wepKey = strValue;
                                                strValue = getParamStr("WPAKEY");
                                                if (strValue != null) {
                                                    CameraCfg.WifiParam.wpaKey = strValue;
                                                    CameraCfg.WifiParam.isValid = true;
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Writes the ten wireless values back, with every text field URL-encoded.
     */
    public boolean cmd_setWifiParams() {
        final String cmd = CMD_SET_WIFI_PARAMS;

        if (CameraCfg.WifiParam.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 10);
        setCmdParamInt("ENABLE", CameraCfg.WifiParam.enabled);
        setCmdParam("SSID", CameraCfg.WifiParam.ssid);
        setCmdParam("MODE", CameraCfg.WifiParam.mode);
        setCmdParam("SECURITY", CameraCfg.WifiParam.security);
        setCmdParam("ENCRYPTION", CameraCfg.WifiParam.encrypt);
        setCmdParam("AUTHTYPE", CameraCfg.WifiParam.authType);
        setCmdParam("KEYTYPE", CameraCfg.WifiParam.keyType);
        setCmdParamInt("WEPIDX", CameraCfg.WifiParam.wepidx);
        setCmdParam("WEPKEY", CameraCfg.WifiParam.wepKey);
        setCmdParam("WPAKEY", CameraCfg.WifiParam.wpaKey);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.WifiParam.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Starts a scan with no parameters; results are fetched later by cmd_scanWifiResult.
     */
    public boolean cmd_scanWifi() {
        final String cmd = CMD_SCAN_WIFI;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Returns the number of networks on success, 0 when NUM or any entry key is missing, and the
     * negative IssueCmd code when the exchange fails. Each entry needs ESSIDn, MODEn, QUALITYn,
     * AUTHn and ENCRYPTn, with n counting from 0.
     */
    public int cmd_scanWifiResult() {
        int[] intValue = new int[1];

        final String cmd = CMD_SCAN_WIFI_RESULT;
        CameraCfg.WifiList.isValid = false;
        int signalQuality;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("NUM", intValue)) {
                CameraCfg.WifiList.cnt = intValue[0];
                // Old results are cleared first, so an entry that fails partway leaves only the
                // networks parsed so far, with isValid false.
                CameraCfg.WifiList.WifiAP.clear();
                for (int cnt = 0; cnt < CameraCfg.WifiList.cnt; cnt++) {
                    String tmpParam = "ESSID" + String.valueOf(cnt);
                    String strSSID = getParamStr(tmpParam);
                    if (strSSID == null)
                        return 0;

                    tmpParam = "MODE" + String.valueOf(cnt);
                    String strMode = getParamStr(tmpParam);
                    if (strMode == null)
                        return 0;

                    tmpParam = "QUALITY" + String.valueOf(cnt);
                    if (getParamInt(tmpParam, intValue))
                        signalQuality = intValue[0];
                    else
                        return 0;

                    tmpParam = "AUTH" + String.valueOf(cnt);
                    String strAuth = getParamStr(tmpParam);
                    if (strAuth == null)
                        return 0;

                    tmpParam = "ENCRYPT" + String.valueOf(cnt);
                    String strEncrypt = getParamStr(tmpParam);
                    if (strEncrypt == null)
                        return 0;

                    CmdStruct_WifiEntry tmp = new CmdStruct_WifiEntry();
                    tmp.ssid = strSSID;
                    tmp.mode = strMode;
                    tmp.signal = signalQuality;
                    tmp.auth = strAuth;
                    tmp.encrypt = strEncrypt;

                    //descend insert order
                    int insPos;
                    // Inserts each entry before the first weaker one, keeping the list strongest
                    // first; with signals 40, 70 and 55 arriving in that order the list goes [40],
                    // then [70, 40], then [70, 55, 40]. The test is strictly greater, so equal
                    // signals keep their arrival order.
                    for (insPos = 0; insPos < cnt; insPos++) {
                        if (tmp.signal > CameraCfg.WifiList.WifiAP.get(insPos).signal)
                            break;
                    }
                    CameraCfg.WifiList.WifiAP.add(insPos, tmp);
                }
                CameraCfg.WifiList.isValid = true;
                return CameraCfg.WifiList.cnt;
            }
            // A reply without NUM also returns 0 and leaves the list invalid.
            return 0;
        }

        return nRet;
    }

    /**
     * Sends SSID and KEY URL-encoded to start wireless setup; the outcome is read with
     * cmd_WifiQuickSetResult.
     */
    public boolean cmd_WifiQuickSet(String ssid, String passkey) {
        final String cmd = CMD_WIFI_QUICK_SET;

        int nRet;
        setCmdToken(cmd, true, 2);
        setCmdParam("SSID", ssid);
        setCmdParam("KEY", passkey);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Returns the negative IssueCmd code on failure and 1 for any success, reading no key; the
     * reply lines remain in CmdRawParamList.
     */
    public int cmd_WifiQuickSetResult() {
        final String cmd = CMD_WIFI_QUICK_SET_RESULT;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return nRet;
        else return 1;
    }

    /**
     * Sends resumeiOSPush with no parameters; true only means the camera answered with a success
     * code.
     */
    public boolean cmd_resumePush() {
        final String cmd = CMD_RESUME_PUSH;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Starts formatting with no parameters; progress is read by cmd_getSDFormatResult.
     */
    public boolean cmd_startSDFormat() {
        final String cmd = CMD_SD_FORMAT;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }

    /**
     * Returns the negative IssueCmd code on failure and 1 for any success, without reading a key;
     * the reply lines stay available in CmdRawParamList.
     */
    public int cmd_getSDFormatResult() {
        final String cmd = CMD_SD_FORMAT_RESULT;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return nRet;
        else return 1;
    }

    /**
     * Clears the stored list, runs the command and then scans the reply lines that contain NAME
     * anywhere, keeping the text after the first equals sign; for a line FILENAME3=rec001.mp4 that
     * is rec001.mp4. The record is marked valid even when no line matches, which leaves an empty
     * list.
     */
    public boolean cmd_getStorageFileList() {
        final String cmd = CMD_GET_STORAGE_FILE_LIST;

        CameraCfg.StorageFileList.isValid = false;
        CameraCfg.StorageFileList.mStorageFileList.clear();

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();

        if (nRet < 0) {
            return false;
        }

        for( int cnt=0; (cnt<CmdRawParamList.size()) && (cnt<CmdRawParamList.size()); cnt++ ) {
             String paramStr = CmdRawParamList.get(cnt);
             if (paramStr == null)
                 continue;
             if (paramStr.contains("NAME")) {
                 // indexOf returns -1 when a line has no equals sign, so adding 1 gives 0 and the
                 // whole line is kept.
                 int namePosStart = paramStr.indexOf("=")+1;
                 CameraCfg.StorageFileList.mStorageFileList.add(paramStr.substring(namePosStart));
             
                 cnt++;
             }
        }
        CameraCfg.StorageFileList.isValid = true;

        return true;
    }

    /**
     * Sends every stored name as FILENAME0, FILENAME1 and so on; with two names a and b the query
     * is ?FILENAME0=a&FILENAME1=b. An empty list still sends the command, with no query.
     */
    public boolean cmd_deleteStorageFiles() {
        final String cmd = CMD_DELETE_STORAGE_FILE_LIST;
        // The size is taken before the validity check; the list holds whatever the last
        // cmd_getStorageFileList filled plus any edits the caller made since.
        int size = CameraCfg.StorageFileList.mStorageFileList.size();

        if (CameraCfg.StorageFileList.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, size);

        for (int cnt = 0; cnt < size; cnt++)
            setCmdParam("FILENAME" + cnt, CameraCfg.StorageFileList.mStorageFileList.get(cnt));

        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.StorageFileList.isValid = false;
            return false;
        } else
            return true;
    }

    /**
     * Reads the NUM key as the file count.
     */
    public boolean cmd_getStorageFileCount() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_STORAGE_FILE_COUNT;

        CameraCfg.StorageFileCount.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("NUM", intValue)) {
                CameraCfg.StorageFileCount.count = intValue[0];
                CameraCfg.StorageFileCount.isValid = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the LIGHT key into the light status record.
     */
    public boolean cmd_getLightStatus() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_LIGHT_STAT;
        CameraCfg.LightStatus.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("LIGHT", intValue)) {
                CameraCfg.LightStatus.status = intValue[0];
                CameraCfg.LightStatus.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the stored status as the single LIGHT parameter.
     */
    public boolean cmd_setLightStatus() {
        final String cmd = CMD_SET_LIGHT_STAT;

        if (CameraCfg.LightStatus.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 1);
        setCmdParamInt("LIGHT", CameraCfg.LightStatus.status);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.LightStatus.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads the TEMPERATURE key; no set command exists for it.
     */
    public boolean cmd_getTemperature() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_TEMPERATURE;
        CameraCfg.Temperature.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("TEMPERATURE", intValue)) {
                CameraCfg.Temperature.temperature = intValue[0];
                CameraCfg.Temperature.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads STATUS into playing and NAME into songName; both must be present.
     */
    public boolean cmd_getMusicStatus() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_MUSIC_STAT;
        CameraCfg.MusicStatus.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("STATUS", intValue)) {
                CameraCfg.MusicStatus.playing = intValue[0];
                strValue = getParamStr("NAME");
                if (strValue != null) {
                    CameraCfg.MusicStatus.songName = strValue;
                    CameraCfg.MusicStatus.isValid = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a valid music status but sends no parameters; a failure clears MusicStatus.isValid,
     * which also blocks stop, previous and next until cmd_getMusicStatus succeeds again.
     */
    public boolean cmd_setMusicPlay() {
        final String cmd = CMD_SET_MUSIC_PLAY;

        if (CameraCfg.MusicStatus.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.MusicStatus.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Same gate and failure rule as cmd_setMusicPlay, for the stop command.
     */
    public boolean cmd_setMusicStop() {
        final String cmd = CMD_SET_MUSIC_STOP;

        if (CameraCfg.MusicStatus.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.MusicStatus.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Same gate and failure rule as cmd_setMusicPlay, for the previous-track command.
     */
    public boolean cmd_setMusicPrev() {
        final String cmd = CMD_SET_MUSIC_PREV;

        if (CameraCfg.MusicStatus.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.MusicStatus.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Same gate and failure rule as cmd_setMusicPlay, for the next-track command.
     */
    public boolean cmd_setMusicNext() {
        final String cmd = CMD_SET_MUSIC_NEXT;

        if (CameraCfg.MusicStatus.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.MusicStatus.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads nine required capability keys in a chain, then four optional ones; the read fails only
     * when one of the first nine is missing or unparsable.
     */
    public boolean cmd_getSysFeature() {
        int[] intValue = new int[1];
        boolean bRet;

        final String cmd = CMD_GET_SYSTEM_FEATURE;

        CameraCfg.SysFeature.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            bRet = getParamInt("SPEAKER", intValue);
            if (bRet == true) {
                CameraCfg.SysFeature.speaker = intValue[0];
                if (getParamInt("EXTIO", intValue)) {
                    CameraCfg.SysFeature.extio = intValue[0];
                    if (getParamInt("IRLED", intValue)) {
                        CameraCfg.SysFeature.irled = intValue[0];
                        if (getParamInt("IRCUT", intValue)) {
                            CameraCfg.SysFeature.ircut = intValue[0];
                            if (getParamInt("PANTILT", intValue)) {
                                CameraCfg.SysFeature.pantilt = intValue[0];
                                if (getParamInt("WLAN", intValue)) {
                                    CameraCfg.SysFeature.wlan = intValue[0];
                                    if (getParamInt("PPPOE", intValue)) {
                                        CameraCfg.SysFeature.pppoe = intValue[0];
                                        if (getParamInt("PPP", intValue)) {
                                            CameraCfg.SysFeature.ppp = intValue[0];
                                            if (getParamInt("SDSLOT", intValue)) {
                                                CameraCfg.SysFeature.sdslot = intValue[0];
                                                // From here on keys are optional: a missing one is
                                                // stored as 0 and does not fail the read, though
                                                // getParamInt still logs it.
                                                if (!getParamInt("LIGHT", intValue))
                                                    CameraCfg.SysFeature.elight = 0;
                                                else
                                                    CameraCfg.SysFeature.elight = intValue[0];
                                                if (!getParamInt("TEMPERATURE", intValue))
                                                    CameraCfg.SysFeature.tsensor = 0;
                                                else
                                                    CameraCfg.SysFeature.tsensor = intValue[0];
                                                if (!getParamInt("VAD", intValue))
                                                    CameraCfg.SysFeature.voicedetector = 0;
                                                else
                                                    CameraCfg.SysFeature.voicedetector = intValue[0];
                                                if (!getParamInt("MP3PLAYER", intValue))
                                                    CameraCfg.SysFeature.mp3player = 0;
                                                else
                                                    CameraCfg.SysFeature.mp3player = intValue[0];

                                                CameraCfg.SysFeature.isValid = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads the ENABLE key into led_on.
     */
    public boolean cmd_getPowerLed() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_POWER_LED;
        CameraCfg.PowerLed.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.PowerLed.led_on = intValue[0];
                CameraCfg.PowerLed.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Sends led_on back as the single ENABLE parameter.
     */
    public boolean cmd_setPowerLed() {
        final String cmd = CMD_SET_POWER_LED;

        if (CameraCfg.PowerLed.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 1);
        setCmdParamInt("ENABLE", CameraCfg.PowerLed.led_on);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.PowerLed.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads four night-vision keys in a chain; all must be present.
     */
    public boolean cmd_getNightVision() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_NIGHT_VISION;
        CameraCfg.NightVision.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("IRLED", intValue)) {
                CameraCfg.NightVision.irLed = intValue[0];
                if (getParamInt("BWMODE", intValue)) {
                    CameraCfg.NightVision.bwMode = intValue[0];
                    if (getParamInt("MOONLIGHT", intValue)) {
                        CameraCfg.NightVision.moonlight = intValue[0];
                        if (getParamInt("IRCUT", intValue)) {
                            CameraCfg.NightVision.irCut = intValue[0];
                            CameraCfg.NightVision.isValid = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the four night-vision values back in the order they are read.
     */
    public boolean cmd_setNightVision() {
        final String cmd = CMD_SET_NIGHT_VISION;

        if (CameraCfg.NightVision.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 4);
        setCmdParamInt("IRLED", CameraCfg.NightVision.irLed);
        setCmdParamInt("BWMODE", CameraCfg.NightVision.bwMode);
        setCmdParamInt("MOONLIGHT", CameraCfg.NightVision.moonlight);
        setCmdParamInt("IRCUT", CameraCfg.NightVision.irCut);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.NightVision.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads ENABLE and THRESHOLD; THRESHOLD is stored in the sensitivity field.
     */
    public boolean cmd_getVoiceDetection() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_VOICE_DETECTION;
        CameraCfg.VoiceDetection.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.VoiceDetection.enable = intValue[0];
                if (getParamInt("THRESHOLD", intValue)) {
                    CameraCfg.VoiceDetection.sensitivity = intValue[0];
                    CameraCfg.VoiceDetection.isValid = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends sensitivity back under the THRESHOLD key, next to ENABLE.
     */
    public boolean cmd_setVoiceDetection() {
        final String cmd = CMD_SET_VOICE_DETECTION;

        if (CameraCfg.VoiceDetection.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 2);
        setCmdParamInt("ENABLE", CameraCfg.VoiceDetection.enable);
        setCmdParamInt("THRESHOLD", CameraCfg.VoiceDetection.sensitivity);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.VoiceDetection.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads nine storage keys mixing numbers and text; NASPASSWORD and the other text values are
     * stored exactly as received.
     */
    public boolean cmd_getStorageParams() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_STORAGE_PARAMS;
        CameraCfg.StorageParams.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.StorageParams.enable = intValue[0];
                strValue = getParamStr("DEVICE");
                if (strValue != null) {
                    CameraCfg.StorageParams.device = strValue;
                    strValue = getParamStr("NASPATH");
                    if (strValue != null) {
                        CameraCfg.StorageParams.nasPath = strValue;
                        if (getParamInt("NASAUTH", intValue)) {
                            CameraCfg.StorageParams.nasAuth = intValue[0];
                            strValue = getParamStr("NASUSERNAME");
                            if (strValue != null) {
                                CameraCfg.StorageParams.nasUser = strValue;
                                strValue = getParamStr("NASPASSWORD");
                                if (strValue != null) {
                                    CameraCfg.StorageParams.nasPass = strValue;
                                    strValue = getParamStr("DIRECTORY");
                                    if (strValue != null) {
                                        CameraCfg.StorageParams.dirPath = strValue;
                                        if (getParamInt("MAXSPACE", intValue)) {
                                            CameraCfg.StorageParams.maxSpace = intValue[0];
                                            if (getParamInt("MAXFILES", intValue)) {
                                                CameraCfg.StorageParams.maxFiles = intValue[0];
                                                CameraCfg.StorageParams.isValid = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the nine storage values back, text fields URL-encoded.
     */
    public boolean cmd_setStorageParams() {
        final String cmd = CMD_SET_STORAGE_PARAMS;

        if (CameraCfg.StorageParams.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 9);
        setCmdParamInt("ENABLE", CameraCfg.StorageParams.enable);
        setCmdParam("DEVICE", CameraCfg.StorageParams.device);
        setCmdParam("NASPATH", CameraCfg.StorageParams.nasPath);
        setCmdParamInt("NASAUTH", CameraCfg.StorageParams.nasAuth);
        setCmdParam("NASUSERNAME", CameraCfg.StorageParams.nasUser);
        setCmdParam("NASPASSWORD", CameraCfg.StorageParams.nasPass);
        setCmdParam("DIRECTORY", CameraCfg.StorageParams.dirPath);
        setCmdParamInt("MAXSPACE", CameraCfg.StorageParams.maxSpace);
        setCmdParamInt("MAXFILES", CameraCfg.StorageParams.maxFiles);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.StorageParams.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads nine upload keys in a chain; the first missing one fails the read.
     */
    public boolean cmd_getFtpUpload() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_FTP_UPLOAD;
        CameraCfg.FtpUpload.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.FtpUpload.enable = intValue[0];
                if (getParamInt("SCHED", intValue)) {
                    CameraCfg.FtpUpload.sched = intValue[0];
                    if (getParamInt("SCHEDID", intValue)) {
                        CameraCfg.FtpUpload.schedid = intValue[0];
                        strValue = getParamStr("SERVER");
                        if (strValue != null) {
                            CameraCfg.FtpUpload.servername = strValue;
                            if (getParamInt("PORT", intValue)) {
                                CameraCfg.FtpUpload.port = intValue[0];
                                if (getParamInt("AUTH", intValue)) {
                                    CameraCfg.FtpUpload.auth = intValue[0];
                                    strValue = getParamStr("USERNAME");
                                    if (strValue != null) {
                                        CameraCfg.FtpUpload.username = strValue;
                                        strValue = getParamStr("PASSWORD");
                                        if (strValue != null) {
                                            CameraCfg.FtpUpload.password = strValue;
                                            strValue = getParamStr("REMOTEPATH");
                                            if (strValue != null) {
                                                CameraCfg.FtpUpload.remotepath = strValue;
                                                CameraCfg.FtpUpload.isValid = true;
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the nine upload values back, text fields URL-encoded.
     */
    public boolean cmd_setFtpUpload() {
        final String cmd = CMD_SET_FTP_UPLOAD;
        if (CameraCfg.FtpUpload.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 9);
        setCmdParamInt("ENABLE", CameraCfg.FtpUpload.enable);
        setCmdParamInt("SCHED", CameraCfg.FtpUpload.sched);
        setCmdParamInt("SCHEDID", CameraCfg.FtpUpload.schedid);
        setCmdParam("SERVER", CameraCfg.FtpUpload.servername);
        setCmdParamInt("PORT", CameraCfg.FtpUpload.port);
        setCmdParamInt("AUTH", CameraCfg.FtpUpload.auth);
        setCmdParam("USERNAME", CameraCfg.FtpUpload.username);
        setCmdParam("PASSWORD", CameraCfg.FtpUpload.password);
        setCmdParam("REMOTEPATH", CameraCfg.FtpUpload.remotepath);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.FtpUpload.isValid = false;
            return false;
        } else return true;
    }

    /**
     * ALARM and TASK are required; ALARMDELAYTIME is optional and stored as -1 when absent, which
     * the set method reads as leave the key out.
     */
    public boolean cmd_getGlobalOnOff() {
        int[] intValue = new int[1];
        boolean bRet;

        final String cmd = CMD_GET_GLOBAL_ONOFF;
        CameraCfg.GlobalOnOff.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            bRet = getParamInt("ALARM", intValue);
            if (bRet == true) {
                CameraCfg.GlobalOnOff.alarmOn = intValue[0];
                if (getParamInt("TASK", intValue)) {
                    CameraCfg.GlobalOnOff.taskOn = intValue[0];
                    if (!getParamInt("ALARMDELAYTIME", intValue))
                        CameraCfg.GlobalOnOff.motionLength = -1;
                    else
                        CameraCfg.GlobalOnOff.motionLength = intValue[0];
                    CameraCfg.GlobalOnOff.isValid = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Declares 2 or 3 parameters depending on motionLength, matching whether ALARMDELAYTIME is
     * queued below; with alarmOn 1, taskOn 0 and motionLength 30 the query is
     * ?ALARM=1&TASK=0&ALARMDELAYTIME=30.
     */
    public boolean cmd_setGlobalOnOff() {
        final String cmd = CMD_SET_GLOBAL_ONOFF;
        if (CameraCfg.GlobalOnOff.isValid == false)
            return false;

        int nRet;
        if (CameraCfg.GlobalOnOff.motionLength < 0)
            setCmdToken(cmd, true, 2);
        else
            setCmdToken(cmd, true, 3);
        setCmdParamInt("ALARM", CameraCfg.GlobalOnOff.alarmOn);
        setCmdParamInt("TASK", CameraCfg.GlobalOnOff.taskOn);

        // Must use the same test as the count chosen above, or sendRequestCmd would see a mismatch
        // and send nothing.
        if (CameraCfg.GlobalOnOff.motionLength >= 0)
            setCmdParamInt("ALARMDELAYTIME", CameraCfg.GlobalOnOff.motionLength);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.GlobalOnOff.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads the ENABLE key into the privacy record.
     */
    public boolean cmd_getPrivacyMode() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_PRIVACY_MODE;
        CameraCfg.PrivacyMode.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.PrivacyMode.enable = intValue[0];
                CameraCfg.PrivacyMode.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the privacy flag back as the single ENABLE parameter.
     */
    public boolean cmd_setPrivacyMode() {
        final String cmd = CMD_SET_PRIVACY_MODE;
        if (CameraCfg.PrivacyMode.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 1);
        setCmdParamInt("ENABLE", CameraCfg.PrivacyMode.enable);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.PrivacyMode.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads the AUTHMETHOD key into auth_mode.
     */
    public boolean cmd_getAuthMode() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_AUTH_MODE;
        CameraCfg.AuthMode.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("AUTHMETHOD", intValue)) {
                CameraCfg.AuthMode.auth_mode = intValue[0];
                CameraCfg.AuthMode.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Sends auth_mode back as the single AUTHMETHOD parameter.
     */
    public boolean cmd_setAuthMode() {
        final String cmd = CMD_SET_AUTH_MODE;
        if (CameraCfg.AuthMode.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 1);
        setCmdParamInt("AUTHMETHOD", CameraCfg.AuthMode.auth_mode);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.AuthMode.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads TIMEZONE, DAYLIGHT and SECOND in a chain; all three must be present.
     */
    public boolean cmd_getDateTime() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_DATE_TIME;
        CameraCfg.DateTime.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("TIMEZONE", intValue)) {
                CameraCfg.DateTime.timezone = intValue[0];
                if (getParamInt("DAYLIGHT", intValue)) {
                    CameraCfg.DateTime.daylightsaving = intValue[0];
                    if (getParamInt("SECOND", intValue)) {
                        CameraCfg.DateTime.seconds = intValue[0];
                        CameraCfg.DateTime.isValid = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the three date-time values back in the order they are read.
     */
    public boolean cmd_setDateTime() {
        final String cmd = CMD_SET_DATE_TIME;
        if (CameraCfg.DateTime.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 3);
        setCmdParamInt("TIMEZONE", CameraCfg.DateTime.timezone);
        setCmdParamInt("DAYLIGHT", CameraCfg.DateTime.daylightsaving);
        setCmdParamInt("SECOND", CameraCfg.DateTime.seconds);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.DateTime.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads the FORMAT key into the date-format record.
     */
    public boolean cmd_getDateFormat() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_DATE_FORMAT;
        CameraCfg.DateFormat.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("FORMAT", intValue)) {
                CameraCfg.DateFormat.format = intValue[0];
                CameraCfg.DateFormat.isValid = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the stored format back as the single FORMAT parameter.
     */
    public boolean cmd_setDateFormat() {
        final String cmd = CMD_SET_DATE_FORMAT;
        if (CameraCfg.DateFormat.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 1);
        setCmdParamInt("FORMAT", CameraCfg.DateFormat.format);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.DateFormat.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads ENABLE as a number and SERVER as text.
     */
    public boolean cmd_getNtp() {
        int[] intValue = new int[1];
        String strValue;

        final String cmd = CMD_GET_NTP;
        CameraCfg.Ntp.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("ENABLE", intValue)) {
                CameraCfg.Ntp.enable = intValue[0];
                strValue = getParamStr("SERVER");
                if (strValue != null) {
                    CameraCfg.Ntp.servername = strValue;
                    CameraCfg.Ntp.isValid = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends ENABLE in decimal and the server name URL-encoded.
     */
    public boolean cmd_setNtp() {
        final String cmd = CMD_SET_NTP;
        if (CameraCfg.Ntp.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 2);
        setCmdParamInt("ENABLE", CameraCfg.Ntp.enable);
        setCmdParam("SERVER", CameraCfg.Ntp.servername);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.Ntp.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Reads INPUT, INPUTACTIVE, OUTPUT and OUTPUTACTIVE in a chain; all four must be present.
     */
    public boolean cmd_getDigitalIO() {
        int[] intValue = new int[1];

        final String cmd = CMD_GET_DIGITAL_IO;
        CameraCfg.DigitalIO.isValid = false;

        int nRet;
        setCmdToken(cmd, false, 0);
        nRet = IssueCmd();
        if (nRet >= 0) {
            if (getParamInt("INPUT", intValue)) {
                CameraCfg.DigitalIO.InputOn = intValue[0];
                if (getParamInt("INPUTACTIVE", intValue)) {
                    CameraCfg.DigitalIO.InputActive = intValue[0];
                    if (getParamInt("OUTPUT", intValue)) {
                        CameraCfg.DigitalIO.OutputOn = intValue[0];
                        if (getParamInt("OUTPUTACTIVE", intValue)) {
                            CameraCfg.DigitalIO.OutputActive = intValue[0];
                            CameraCfg.DigitalIO.isValid = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the four digital I/O values back in the order they are read.
     */
    public boolean cmd_setDigitalIO() {
        final String cmd = CMD_SET_DIGITAL_IO;
        if (CameraCfg.DigitalIO.isValid == false)
            return false;

        int nRet;
        setCmdToken(cmd, true, 4);
        setCmdParamInt("INPUT", CameraCfg.DigitalIO.InputOn);
        setCmdParamInt("INPUTACTIVE", CameraCfg.DigitalIO.InputActive);
        setCmdParamInt("OUTPUT", CameraCfg.DigitalIO.OutputOn);
        setCmdParamInt("OUTPUTACTIVE", CameraCfg.DigitalIO.OutputActive);
        nRet = IssueCmd();
        if (nRet < 0) {
            CameraCfg.DigitalIO.isValid = false;
            return false;
        } else return true;
    }

    /**
     * Sends setDate with no parameters and needs no prior read; true only means the camera
     * answered with a success code.
     */
    public boolean cmd_setDateDummy() {
        final String cmd = CMD_SET_DATE;

        int nRet;
        setCmdToken(cmd, true, 0);
        nRet = IssueCmd();
        if (nRet < 0)
            return false;
        else return true;
    }
};
