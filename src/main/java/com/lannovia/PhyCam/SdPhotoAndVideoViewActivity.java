/*
 * Shows the photo and video files stored on a remote camera's SD card in two switchable lists, and
 * lets the user open, multi-select and delete them. onCreate finds the camera and device by UID in
 * MainActivity's shared lists and wires the buttons; on first window focus, queryConfig runs the
 * storage commands on a worker thread. Worker threads hand results to the UI thread through the
 * handler: urlCmd_refresh_ui posts a success or failure message and polls mUrlCmdUpdateUIStat
 * until the handler resets it, while each adapter's getMediaFileInfoList posts its own list swap.
 * Selection state lives in MediaFileInfo items and is shown or hidden by isSelectedStatus;
 * mIsPhotoViewSelected decides which list select-all and delete act on.
 */
package com.lannovia.PhyCam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.List;

public class SdPhotoAndVideoViewActivity extends SherlockActivity {

    /**
     * Type codes passed to MediaFileInfoAdapter and getMediaFileInfoList; the photo code filters
     * names with isImageFile, and any other value filters with isVideoFile.
     */
    private final int MEDIA_TYPE_PHOTO = 0;
    private final int MEDIA_TYPE_VIDEO = 1;
    /**
     * Device entry matched by UID in onCreate; its remoteFileCnt is updated after each successful
     * file listing.
     */
    private DeviceInfo mDevice = null;

    /**
     * When true, list rows show their check boxes. onCreate calls setPanelStat(true), which sets
     * this to false, so the lists start without check boxes.
     */
    private boolean isSelectedStatus = true;

    public MediaFileInfoAdapter photoInfoAdapter;
    public MediaFileInfoAdapter videoInfoAdapter;

    private ListView lvPhotoList;
    private ListView lvVideoList;

    /**
     * Chooses which adapter select-all and delete work on; setChoiceButtonStat keeps it in step
     * with the visible list.
     */
    private boolean mIsPhotoViewSelected = true;

    /**
     * Writes to standard error with the device UID as a prefix; the handler uses it for command
     * names it does not handle.
     */
    private void log_err(String str)
    {
        System.err.println("SdPhotoAndVideoViewActivity[mDevUID-" + mDevUID + "]:" + str);
    }
    
    private RelativeLayout panelTitle;
    private RelativeLayout panelSelect;
    private Button btnSelect;
    private Button btnSelectCancel;
    private Button btnSelectAll;
    private Button btnDelete;
    private Button btnPhoto;
    private Button btnVideo;
    private Button btnBack;
    private TextView selectedNum;
    private TextView txtCameraName;
    private TextView txtTag;

    private String mDevUID;
    private String mDevNickname;
    /**
     * Static, so it is shared by every instance of this activity; onCreate sets it from
     * MainActivity.CameraList.
     */
    static Camera mCamera = null;
    private ProgressDialog progressDialog;

    public PopupWindow mInProgressWindow;
    public PopupWindow mPopupWindow;
    
    /**
     * Two distinct flag values for mUrlCmdUpdateUIStat: urlCmd_refresh_ui sets START before
     * posting, and the handler sets END once it has refreshed the lists.
     */
    public static final int URL_CMD_UPDATE_UI_START = 0x5A5A;
    public static final int URL_CMD_UPDATE_UI_END = 0xA5A5;
    /**
     * Written by worker threads and by the UI thread; urlCmd_refresh_ui polls it to learn when the
     * handler has finished.
     */
    private int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    /**
     * Name of the command whose result is being delivered. The handler compares it by reference,
     * which matches here because urlCmd_refresh_ui is only called with string literals of this
     * class, and equal literals are the same interned object.
     */
    private String curCmd = null;
    /**
     * True until queryConfig has been started; onCreate clears it when the channel is down or the
     * firmware lacks URL commands, so no query runs in those cases.
     */
    private boolean mGetConfig = true;
    private Toast mToast = null;

    /**
     * Message code the handler treats as "close the progress popup and redraw both lists";
     * notifyDestroyProgressDlg sends it at the end of each worker thread.
     */
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;
    /**
     * Reuses a single Toast, so a later message replaces the text of the existing toast instead of
     * queueing a new one.
     */
    private void toastMsg(CharSequence msg)
    {
    	if(null != mToast)
    	{
    		mToast.setText(msg);
    	}
    	else
    	{
    		mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    	}
    	mToast.show();
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Both window calls come before setContentView, since requestWindowFeature must run before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_photo_view);
		Bundle extras = this.getIntent().getExtras();
		mDevUID = extras.getString("dev_uid");
		mDevNickname = extras.getString("dev_nickname");
		
		// UID matching is case-insensitive and stops at the first match, both here and in the
		// device search below.
		for (Camera cam : MainActivity.CameraList) {
			if (mDevUID.equalsIgnoreCase(cam.getUID())) {
				mCamera = cam;
				break;
			}
		}
		
		for(DeviceInfo devChk : MainActivity.DeviceList)
		{
			if (mDevUID.equalsIgnoreCase(devChk.UID)) {
				mDevice = devChk;
				break;
			}
		}
		
		// Without both the camera and its device entry, the listeners below would have nothing to
		// act on, so the activity closes at once.
		if(null==mDevice || null==mCamera)
		{
			finish();
			return;
		}
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		txtCameraName = (TextView) findViewById(R.id.txtCameraName);
		txtCameraName.setText(mDevNickname);
		txtTag = (TextView) findViewById(R.id.txtTag);
		txtTag.setText("("+getText(R.string.txtRemote)+")");
		
		btnSelect = (Button) findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(btnSelectOnClickListener);
		
		btnSelectCancel = (Button) findViewById(R.id.btnSelectCancel);
		btnSelectCancel.setOnClickListener(btnSelectCancelOnClickListener);
		selectedNum = (TextView) findViewById(R.id.selectedNum);
	
		btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnClickListener(btnSelectAllOnClickListener);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(btnDeleteOnClickListener);
		btnPhoto = (Button) findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(btnPhotoOnClickListener);
		btnVideo = (Button) findViewById(R.id.btnVideo);
		btnVideo.setOnClickListener(btnVideoOnClickListener);

		panelTitle = (RelativeLayout) findViewById(R.id.panelTitle);
		panelSelect = (RelativeLayout) findViewById(R.id.panelSelect);

		lvPhotoList = (ListView) findViewById(R.id.lstPhotoList);
		photoInfoAdapter = new MediaFileInfoAdapter(this, MEDIA_TYPE_PHOTO);
		lvPhotoList.setAdapter(photoInfoAdapter);
		lvPhotoList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Any name containing ".tmp" anywhere, e.g. "a.tmp.jpg", is refused with a toast
				// and not opened.
				if(photoInfoAdapter.mediaFileInfoList.get(position).getFileName().indexOf(".tmp")>=0)
				{
					toastMsg(photoInfoAdapter.mediaFileInfoList.get(position).getFileName()+" is not in valid format!");
					return;
				}
				
				// Storage parameters are fetched on the UI thread if the startup query has not
				// made them valid; if they are still invalid afterwards, the tap does nothing.
				if(!mCamera.mUrlCfg.CameraCfg.StorageParams.isValid)
				{
					System.err.println("get storage directory now!");
					mCamera.mUrlCfg.cmd_getStorageParams();
				}
				
				if(mCamera.mUrlCfg.CameraCfg.StorageParams.isValid)
				{
					Bundle bundle = new Bundle();
					bundle.putString("dev_uid", mDevice.UID);
					bundle.putString("file_name", photoInfoAdapter.mediaFileInfoList.get(position).getFileName());
					// The directory is built as "/disk/" + dirPath + "/"; for example, a dirPath
					// of "snap" gives "/disk/snap/".
					bundle.putString("store_directory", "/disk/"+mCamera.mUrlCfg.CameraCfg.StorageParams.dirPath+"/");
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(SdPhotoAndVideoViewActivity.this,
							RemoteSnapshotActivity.class);
					startActivity(intent);
				}
			}
		});

		lvVideoList = (ListView) findViewById(R.id.lstVideoList);
		videoInfoAdapter = new MediaFileInfoAdapter(this, MEDIA_TYPE_VIDEO);
		lvVideoList.setAdapter(videoInfoAdapter);
		lvVideoList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
			  // Passes the device's viewing account and password, plus a stream path made from
			  // "/disk/rtsp/" and the file name, so "a.mp4" becomes "/disk/rtsp/a.mp4".
			  Bundle extras = new Bundle();
			  extras.putString("dev_uid", mDevice.UID);
			  extras.putString("dev_nickname", mDevice.NickName);
			  extras.putString("view_acc", mDevice.View_Account);
			  extras.putString("view_pwd", mDevice.View_Password);
			  extras.putString("stream_name", "/disk/rtsp/"+videoInfoAdapter.mediaFileInfoList.get(position).getFileName());
			  Intent intent = new Intent();
			  intent.putExtras(extras);
			  intent.setClass(SdPhotoAndVideoViewActivity.this,
				VideoScreenActivity.class);
			  startActivity(intent);
			}
		});

		// Starts on the video list in normal, non-selecting mode with both selections cleared.
		setChoiceButtonStat(false);
		setPanelStat(true);
		
		// A connected camera without URL command support (checked with argument 0) gets a toast
		// and no query; a disconnected one gets the connection-failed toast.
		if (mCamera.isChannelConnected()) {
			if(!mCamera.isSupportUrlCmd(0))
			{
				mGetConfig = false;
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
			}
		} else {
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	
    	// The query starts on first focus rather than in onCreate because showProgress anchors a
    	// popup to this window's view, which needs the window to be attached. Clearing mGetConfig
    	// first keeps later focus changes from repeating the query.
    	if(mGetConfig)
    	{
    		mGetConfig = false;
    		
    		queryConfig();
    	}
    }
    private OnClickListener btnSelectOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Entering selection mode shows the selection panel and the check boxes; setPanelStat
			// also clears every selection.
			setPanelStat(false);
		}
    };

    private OnClickListener btnSelectCancelOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setPanelStat(true);
		}
    };

    private OnClickListener btnSelectAllOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Select-all acts only on the list currently shown.
			if (mIsPhotoViewSelected) {
				setPhotoSelectAllStat(true);
			} else {
				setVideoSelectAllStat(true);
			}
		}
    };

    private OnClickListener btnDeleteOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing happens unless at least one item is selected in the visible list; otherwise
			// a confirmation dialog runs the deletion.
			if (mIsPhotoViewSelected) {
				if(photoInfoAdapter.getSelectedNum()<=0)
					return;
			} else {
				videoInfoAdapter.getSelectedNum();
				if(videoInfoAdapter.getSelectedNum()<=0)
					return;
			}
			
			new AlertDialog.Builder(SdPhotoAndVideoViewActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.tips_warning))
					.setMessage(getText(R.string.tips_delete_confirm))
					.setPositiveButton(getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showProgress();
									// The network commands run off the UI thread;
									// urlCmd_refresh_ui blocks this thread while the handler
									// refreshes the UI.
									new Thread(new Runnable() {
										public void run() {
											boolean bResult;
										  	// The camera's storage file list is emptied and
										  	// refilled with the full names of the items selected
										  	// in the visible list, then the delete command is
										  	// sent.
										  	mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.clear();
										  	if (mIsPhotoViewSelected) {
												for (int cnt = 0; cnt < photoInfoAdapter.mediaFileInfoList.size(); cnt++) {
													if (photoInfoAdapter.mediaFileInfoList.get(cnt)
															.getSelectStat()) {
														mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(photoInfoAdapter.mediaFileInfoList.get(cnt).getFileName());
													}
												}
											} else {
												for (int cnt = 0; cnt < videoInfoAdapter.mediaFileInfoList.size(); cnt++) {
													if (videoInfoAdapter.mediaFileInfoList.get(cnt)
															.getSelectStat()) {
														mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(videoInfoAdapter.mediaFileInfoList.get(cnt).getFileName());
													}
												}
											}
											bResult = mCamera.mUrlCfg.cmd_deleteStorageFiles();
											urlCmd_refresh_ui("deleteStorageFiles", bResult);

											// After deleting, the listing is fetched again and
											// split into the two adapters. getMediaFileInfoList
											// posts its list swaps before urlCmd_refresh_ui posts
											// its message to the same queue, so the swaps run
											// first and the handler redraws and recounts
											// selections with the new lists.
											bResult = mCamera.mUrlCfg.cmd_getStorageFileList();
											int photoCnt = photoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_PHOTO);
											int videoCnt = videoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_VIDEO);
											urlCmd_refresh_ui("getStorageFileList", bResult);
											
											//record files count.
											if(bResult)
											{
												// The stored count changes only when the listing
												// succeeded; for example, 3 photos and 2 videos
												// record 5.
												mDevice.remoteFileCnt = photoCnt + videoCnt;
											}
											// Sent whatever the results were, so the progress
											// popup is closed in every case.
											notifyDestroyProgressDlg();
										}
									}).start();
								}
							})
					.setNegativeButton(getText(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	};

	private OnClickListener btnPhotoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The photo and video tabs only switch which list is visible; neither one clears
			// selections.
			setChoiceButtonStat(true);
		}
	};

	private OnClickListener btnVideoOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setChoiceButtonStat(false);
		}
	};

	private OnClickListener btnBackOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};

	/**
	 * Created during construction on the main thread, so its messages and posted runnables run on
	 * the UI thread. This is the only thread that may touch the views and replace the adapters'
	 * lists.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		  	switch (msg.what) {
				// 11 and 12 are the success and failure codes posted by urlCmd_refresh_ui. Both
				// paths set END, which releases the worker waiting there, then redraw both lists
				// and recount the visible list's selection; failure also shows
				// "<command>:failed!".
				case 11: // url command succeeded
					if((curCmd == "getStorageFileList") || (curCmd == "deleteStorageFiles"))
					{
						if(mCamera.mUrlCfg.CameraCfg.StorageFileList.isValid)
						{
							
						}
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
						photoInfoAdapter.notifyDataSetChanged();
						videoInfoAdapter.notifyDataSetChanged();
						if(mIsPhotoViewSelected)
						{
							selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
						}
						else
						{
							selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
						}
					}
					else
					{
						// For any other command name, mUrlCmdUpdateUIStat stays at START, so the
						// waiting worker gives up only after its 100 polls.
						log_err("not my cmd:"+curCmd);
					}
					break;	
				case 12: // url command failed
					if((curCmd == "getStorageFileList") || (curCmd == "deleteStorageFiles"))
					{
						mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
						photoInfoAdapter.notifyDataSetChanged();
						videoInfoAdapter.notifyDataSetChanged();
						if(mIsPhotoViewSelected)
						{
							selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
						}
						else
						{
							selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
						}
						toastMsg(curCmd+":"+"failed!");
					}
					else
					{
						log_err("not my cmd:"+curCmd);
					}
					break;
				// Closing the popup here, after the worker's final step, keeps the indicator up
				// for the whole command sequence.
				case DESTORY_PROGRESS_MESSAGE: {
					closeProgress();
					photoInfoAdapter.notifyDataSetChanged();
					videoInfoAdapter.notifyDataSetChanged();
				}
				break;
		  	}

			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity, and the event is still passed on to super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}

    private void quit() {
        this.finish();
    }

    /**
     * Each call creates a new popup and keeps only the latest one in mInProgressWindow, so
     * closeProgress dismisses just that one.
     */
    private void showProgress() {
        LayoutInflater inflater = getLayoutInflater();
        final View popupView = inflater.inflate(R.layout.in_progress, null);
        mInProgressWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);
        mInProgressWindow.showAtLocation(findViewById(R.id.video_photo_view), Gravity.CENTER, 0, 0);
    }

    private void closeProgress() {
        // Either indicator may be absent, so each is checked before it is dismissed.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (mInProgressWindow != null && mInProgressWindow.isShowing()) {
            mInProgressWindow.dismiss();
        }
    }

    /**
     * Lets a worker thread close the progress popup, since that has to happen on the UI thread.
     */
    private void notifyDestroyProgressDlg() {
        Message msg = handler.obtainMessage();
        msg.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(msg);
    }
    
    /**
     * Runs the status, parameter and file-list commands in that order on a worker thread. Here
     * urlCmd_refresh_ui runs before the adapters are rebuilt, so the handler first redraws the old
     * lists; the posted swap runnables then redraw with the new data, and the close message
     * follows.
     */
    private void queryConfig() {
		if (mCamera != null) {
			showProgress();
			new Thread(new Runnable() {
				public void run() {
					
			      mCamera.mUrlCfg.cmd_getStorageStatus();
				  mCamera.mUrlCfg.cmd_getStorageParams();
				  boolean bResult = mCamera.mUrlCfg.cmd_getStorageFileList();
				  
				  urlCmd_refresh_ui("getStorageFileList", bResult);
				  
				  int photoCnt = photoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_PHOTO);
				  int videoCnt = videoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_VIDEO);
				  
				  if(bResult)
				  {
					  mDevice.remoteFileCnt = photoCnt + videoCnt;
				  }
				  
				  notifyDestroyProgressDlg();
				}
			}).start();
		}
	}

    /**
     * Sets every photo item's check state, redraws, and shows the new count, e.g. "(7)" after
     * selecting seven photos.
     */
    private void setPhotoSelectAllStat(boolean selected) {
        photoInfoAdapter.setSelectAllStat(selected);
        photoInfoAdapter.notifyDataSetChanged();
        selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
    }

    private void setVideoSelectAllStat(boolean selected) {
        videoInfoAdapter.setSelectAllStat(selected);
        videoInfoAdapter.notifyDataSetChanged();
        selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
    }

    /**
     * true means normal mode (title panel shown, check boxes hidden); false means selection mode.
     * Either way both lists lose their selections, and because the video call runs last, the
     * counter shows the video count, which is then 0.
     */
    private void setPanelStat(boolean selected) {
        if (selected) {
            panelTitle.setVisibility(View.VISIBLE);
            panelSelect.setVisibility(View.GONE);
            isSelectedStatus = false;
        } else {
            panelTitle.setVisibility(View.GONE);
            panelSelect.setVisibility(View.VISIBLE);
            isSelectedStatus = true;
        }
        setPhotoSelectAllStat(false);
        setVideoSelectAllStat(false);
    }

    /**
     * Highlights the chosen tab with white text on the chosen background, shows only its list and
     * that list's selection count, and sets mIsPhotoViewSelected last.
     */
    private void setChoiceButtonStat(boolean selectPhoto) {
        if (selectPhoto) {
            btnPhoto.setBackgroundResource(R.drawable.left_corner_button_chosed);
            btnPhoto.setTextColor(Color.parseColor("#ffffff"));
            btnVideo.setBackgroundResource(R.drawable.right_corner_button);
            btnVideo.setTextColor(Color.parseColor("#000000"));
            
            lvPhotoList.setVisibility(View.VISIBLE);
            lvVideoList.setVisibility(View.GONE);
            selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
        } else {
            btnPhoto.setBackgroundResource(R.drawable.left_corner_button);
            btnPhoto.setTextColor(Color.parseColor("#000000"));
            btnVideo.setBackgroundResource(R.drawable.right_corner_button_chosed);
            btnVideo.setTextColor(Color.parseColor("#ffffff"));
            
            lvPhotoList.setVisibility(View.GONE);
            lvVideoList.setVisibility(View.VISIBLE);
            selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
        }
        mIsPhotoViewSelected = selectPhoto;
    }
    
    /**
     * One listed remote file: its full path name, its icon resource and whether it is checked;
     * every new item starts unchecked.
     */
    class MediaFileInfo {

        private String fileName;
        private int imgID;
        private boolean isSelected;

        public MediaFileInfo(String name, int resId) {
            fileName = name;
            imgID = resId;
            isSelected = false;
        }

        public boolean getSelectStat() {
            return isSelected;
        }

        public void setSelectStat(boolean selected) {
            isSelected = selected;
        }

        public String getFileName() {
            return fileName;
        }

        public int getImgID() {
            return imgID;
        }
    }

    /**
     * Adapter for one media type. getMediaFileInfoList replaces its list rather than editing it,
     * and the replacement happens on the UI thread.
     */
    class MediaFileInfoAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int mediaType = 0;
        public List<MediaFileInfo> mediaFileInfoList;

        public MediaFileInfoAdapter(Context context, int type) {
            mediaFileInfoList = new ArrayList<MediaFileInfo>();
            inflater = LayoutInflater.from(context);
            mediaType = type;
        }

        /**
         * Builds a fresh list on the calling thread from the camera's storage file list, keeping
         * the names that isImageFile or isVideoFile accepts for the type; an invalid or empty
         * listing gives an empty list. The returned count is known at once, before the posted swap
         * shows it. Earlier selections are dropped because the new items start unchecked.
         */
        private int getMediaFileInfoList(int type) {
        	final List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
            int size = mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.size();
            if(mCamera.mUrlCfg.CameraCfg.StorageFileList.isValid && size>0)
            {
		   		for(int i=0;i<size;i++)
		   		{
		   			String filename = mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.get(i);
		   			if (type == MEDIA_TYPE_PHOTO) {
				   		if(PhotoAndVideoViewActivity.isImageFile(filename))
				        {
				           	MediaFileInfo info = new MediaFileInfo(filename, R.drawable.img_icon);
				           	list.add(info);
				        }
				   	}
				    else
				    {
				       	if(PhotoAndVideoViewActivity.isVideoFile(filename))
					    {
				       		MediaFileInfo info = new MediaFileInfo(filename, R.drawable.video_icon);
				       		list.add(info);   				       		
					    }   				
				    }
		   		}
            }
            // mediaFileInfoList is read by the UI thread while drawing, so it is replaced there
            // and not on the worker thread.
            handler.post(new Runnable() {
            	public void run() {
            		mediaFileInfoList = list;
            		notifyDataSetChanged();
            	}
            });
            return list.size();
		}

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mediaFileInfoList != null ? mediaFileInfoList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mediaFileInfoList.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * Counts checked items, skipping null entries; a null list gives 0.
         */
        public int getSelectedNum() {
            int count = 0;
            if (mediaFileInfoList != null) {
                for (MediaFileInfo item : mediaFileInfoList) {
                    if (item != null) {
                        if (item.getSelectStat()) {
                            count++;
                        }
                    }
                }
            }
            return count;
        }

        /**
         * Called with true by select-all, and with false when the mode changes or a selection is
         * cancelled.
         */
        private void setSelectAllStat(boolean selected) {
            if (mediaFileInfoList != null) {
                for (MediaFileInfo item : mediaFileInfoList) {
                    if (item != null) {
                        item.setSelectStat(selected);
                    }
                }
            }
        }
        /**
         * Rows are recycled, and each recycled row finds its views through the ViewHolder stored
         * as its tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int pos = position;
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // 通过LayoutInflater实例化布局
                convertView = inflater.inflate(R.layout.sd_picture_item, null);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.selectStat = (CheckBox) convertView.findViewById(R.id.cbSelectStat);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            /* 该列表的视图根据不同状态（选择或编辑删除） 来 显示不同的样式,
             * 这里的 isSelectedStatus 是个全局变量, 表示当前界面所处的状态*/
            if (isSelectedStatus) {
                viewHolder.selectStat.setVisibility(View.VISIBLE);
                viewHolder.selectStat.setChecked(mediaFileInfoList.get(pos).getSelectStat());
            } else {
                viewHolder.selectStat.setVisibility(View.GONE);
            }

            // A new listener is set on every bind, so a recycled check box writes to the item at
            // its current position. The size check guards against the list having been replaced by
            // a shorter one.
            viewHolder.selectStat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    // 设置列表项的选择装态
                    if (pos < mediaFileInfoList.size()) {
						mediaFileInfoList.get(pos).setSelectStat(cb.isChecked());
						selectedNum.setText("("+getSelectedNum() + ")");
					}
                }
            });
            
            // Only the part after the last '/' is shown, e.g. "DCIM/a.jpg" shows "a.jpg"; names
            // without '/' are shown whole.
            int pathIdx = mediaFileInfoList.get(position).getFileName().lastIndexOf("/");
            if(pathIdx>=0)
            {
            	viewHolder.title.setText(mediaFileInfoList.get(position).getFileName().substring(pathIdx+1));
            }
            else
            {
	            // 设置列表文件名
	            viewHolder.title.setText(mediaFileInfoList.get(position).getFileName());
            }
            // 设置列表图标
            viewHolder.image.setBackgroundResource(mediaFileInfoList.get(position).getImgID());
            return convertView;
        }
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        public TextView title;
        public ImageView image;
        public CheckBox selectStat;
    }

	/**
	 * Called only from worker threads. It posts 11 on success or 12 on failure, then sleeps 100 ms
	 * at a time until the handler sets END, giving up after 100 tries (about 10 seconds). On the
	 * UI thread it would block the very handler it waits for.
	 */
	private void urlCmd_refresh_ui(String curCmd, boolean bResult)
	{
		int i = 0;
		// Set before posting so the handler reads this call's command name.
		SdPhotoAndVideoViewActivity.this.curCmd = curCmd;
		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
		
		int message = 12;
		if(bResult)
		{
			message = 11;
		}
		Message msg = handler.obtainMessage();
		msg.what = message;
		handler.sendMessage(msg);

		// wait up to 100 * 100ms for the UI thread to handle the message
		do
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt is only printed; the loop keeps counting.
				e.printStackTrace();
			}

			if(mUrlCmdUpdateUIStat==URL_CMD_UPDATE_UI_END)
			{
				break;
			}
			else
			{
				i++;
			}
		}while(i<100);
	}

	/**
	 * Builds a bottom popup with delete, select-all, clear-selection and cancel entries that act
	 * on the visible list, and dims the window while the popup is shown.
	 */
	private void showSelectedOptionMenu() {
		LayoutInflater inflater = getLayoutInflater();
		final View popupView = inflater.inflate(R.layout.selected_state_menu, null);
		     
		TextView tvDelete = (TextView)popupView.findViewById(R.id.tvDelete);
		tvDelete.setClickable(true);
		tvDelete.setFocusable(true);
		tvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rules and deletion sequence as btnDeleteOnClickListener, and the popup is
				// dismissed on every path.
				if (mIsPhotoViewSelected) {
					if(photoInfoAdapter.getSelectedNum()<=0)
					{
						mPopupWindow.dismiss();
						return;
					}
				} else {
					videoInfoAdapter.getSelectedNum();
					if(videoInfoAdapter.getSelectedNum()<=0)
					{
						mPopupWindow.dismiss();
						return;
					}
				}
					
				new AlertDialog.Builder(SdPhotoAndVideoViewActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getText(R.string.tips_warning))
						.setMessage(getText(R.string.tips_delete_confirm))
						.setPositiveButton(getText(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showProgress();
										new Thread(new Runnable() {
											public void run() {
												boolean bResult;

											  	mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.clear();
											  	if (mIsPhotoViewSelected) {
													for (int cnt = 0; cnt < photoInfoAdapter.mediaFileInfoList.size(); cnt++) {
														if (photoInfoAdapter.mediaFileInfoList.get(cnt)
																.getSelectStat()) {
															mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(photoInfoAdapter.mediaFileInfoList.get(cnt).getFileName());
														}
													}
												} else {
													for (int cnt = 0; cnt < videoInfoAdapter.mediaFileInfoList.size(); cnt++) {
														if (videoInfoAdapter.mediaFileInfoList.get(cnt)
																.getSelectStat()) {
															mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(videoInfoAdapter.mediaFileInfoList.get(cnt).getFileName());
														}
													}
												}
												bResult = mCamera.mUrlCfg.cmd_deleteStorageFiles();
												urlCmd_refresh_ui("deleteStorageFiles", bResult);

												bResult = mCamera.mUrlCfg.cmd_getStorageFileList();
												int photoCnt = photoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_PHOTO);
												int videoCnt = videoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_VIDEO);
												urlCmd_refresh_ui("getStorageFileList", bResult);
												//record files count.
												if(bResult)
												{
													mDevice.remoteFileCnt = photoCnt + videoCnt;
												}
												notifyDestroyProgressDlg();
											}
										}).start();
									}
								})
						.setNegativeButton(getText(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
				// The popup closes as soon as the dialog is shown; the deletion continues from the
				// dialog's OK button.
				mPopupWindow.dismiss();
			}
		});
		
		TextView tvSelectAll = (TextView)popupView.findViewById(R.id.tvSelectAll);
		tvSelectAll.setClickable(true);
		tvSelectAll.setFocusable(true);
		tvSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPhotoViewSelected) {
					setPhotoSelectAllStat(true);
				} else {
					setVideoSelectAllStat(true);
				}
				mPopupWindow.dismiss();
			}
		});
		
		TextView tvCancelSelect = (TextView)popupView.findViewById(R.id.tvCancelSelect);
		tvCancelSelect.setClickable(true);
		tvCancelSelect.setFocusable(true);
		tvCancelSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsPhotoViewSelected) {
					setPhotoSelectAllStat(false);
				} else {
					setVideoSelectAllStat(false);
				}
				
				mPopupWindow.dismiss();
			}
		});
		
		TextView tvCancel = (TextView)popupView.findViewById(R.id.tvCancel);
		tvCancel.setClickable(true);
		tvCancel.setFocusable(true);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		
		
		mPopupWindow = new PopupWindow(popupView,
		  		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		
		// A background drawable is set so that touches outside the popup and the back key can
		// dismiss it.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0)); 
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		
		mPopupWindow.showAtLocation(findViewById(R.id.video_photo_view), Gravity.BOTTOM, 0, 0);
		// Restores full window opacity when the popup closes, undoing the 0.5 alpha set below.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 1.0f;
			getWindow().setAttributes(lp);
			}
		});
		// Makes the activity window half transparent while the popup is shown.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
	    lp.alpha = 0.5f;
	    lp.dimAmount=0.3f;
	    getWindow().setAttributes(lp);
	}
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning false keeps the options menu from being shown, so the added item never
	    // appears.
	    menu.add("");
	    if(isSelectedStatus) {}

	    return false;
	}
}
