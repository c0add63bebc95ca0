/*
 * Callbacks through which a Camera reports frames, frame and bit rates, snapshots, session and
 * channel results, and IOCtrl data to a listener registered with registerIOTCListener.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {

    void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int frameCount);

    void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp);

    void receiveSessionInfo(Camera camera, int resultCode);

    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
