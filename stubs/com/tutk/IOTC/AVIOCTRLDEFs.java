/*
 * Stand-in for TUTK's AVIOCTRLDEFs (IOCtrl message types and layouts of the P2P SDK, not served anywhere),
 * with the members the app uses. Layouts follow TUTK's: strings in fixed 32-byte fields, ints little-endian.
 */
package com.tutk.IOTC;

public class AVIOCTRLDEFs {

	public static final int IOTYPE_USER_IPCAM_START = 0x01FF;
	public static final int IOTYPE_USER_IPCAM_STOP = 0x02FF;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x0301;
	public static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 0x0350;
	public static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 0x0351;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 0x031A;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 0x031B;

	public static class SMsgAVIoctrlSetPasswdReq {
		public static byte[] parseContent(String oldPwd, String newPwd) {
			byte[] result = new byte[64];
			byte[] old = oldPwd.getBytes();
			byte[] pwd = newPwd.getBytes();
			System.arraycopy(old, 0, result, 0, Math.min(old.length, 32));
			System.arraycopy(pwd, 0, result, 32, Math.min(pwd.length, 32));
			return result;
		}
	}

	public static class SMsgAVIoctrlDeviceInfoReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}
}
