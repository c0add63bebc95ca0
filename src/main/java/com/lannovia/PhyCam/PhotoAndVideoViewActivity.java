/*
 * Shows one camera's locally saved snapshots and recorded clips in two switchable grids, where the
 * user can open an item in another app or select and delete items. onCreate finds the camera and
 * device whose UID came in the intent extras, wires the buttons and builds one adapter per media
 * type. The first window focus change shows a progress popup and loads both lists on a worker
 * thread. Each adapter reads the device's rows from the "snapshot" table, drops rows whose files
 * are gone, decodes thumbnails and hands its new list to the main thread through the handler.
 * Deletion follows the same worker-thread, handler-message path, and the flags isSelectedStatus
 * and mIsPhotoViewSelected decide whether checkboxes show and which adapter the select and delete
 * actions use.
 */
package com.lannovia.PhyCam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.tutk.IOTC.Camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhotoAndVideoViewActivity extends SherlockActivity {
	/**
	 * Built by showSelectedOptionMenu; every item listener in that popup dismisses it.
	 */
	public PopupWindow mPopupMenu;
	/**
	 * Overwritten by each showProgress call; the handler dismisses whichever window is current
	 * when a load or delete finishes.
	 */
	public PopupWindow mProgressWindow;
	
	private GridView gvPhotoList;
	private GridView gvVideoList;
	private Button btnBack;
	private Button btnSelect;
	private Button btnSelectCancel;
	private Button btnSelectAll;
	private Button btnDelete;
	private Button btnPhoto;
	private Button btnVideo;
	private RelativeLayout panelTitle;
	private RelativeLayout panelSelect;
	private TextView txtCameraName;
	private TextView txtTag;
	private TextView selectedNum;
	
	/**
	 * Message codes sent to handler by worker threads once a list load or a deletion has finished.
	 */
	private final int MESSAGE_GET_FILE_INFO_OK = 0;
	private final int MESSAGE_DELETE_FILE_OK = 2;
	private Camera mCamera = null;
	private DeviceInfo mDevice = null;
	
	private String mDevUID;
	private String mDevNickname;
	/**
	 * Read by getView to show or hide the per-item checkboxes. onCreate calls setPanelStat(true),
	 * so it is false by the time the grids first draw, despite this initializer.
	 */
	private boolean isSelectedStatus = true;
	/**
	 * Which grid is visible; select-all, delete and the delete-done message all act on the
	 * matching adapter.
	 */
	private boolean mIsPhotoViewSelected = true;
	
	private Toast mToast = null;
	
	public final static int MEDIA_TYPE_PHOTO = 0;
	public final static int MEDIA_TYPE_VIDEO = 1;
	
	/**
	 * Compared case-insensitively against the text after the last dot by isImageFile.
	 */
	private static final String imageFormatSet[] = {"jpg", "jpeg", "png", "tmp"};
    private static final String videoFormatSet[] = {"avi", "mp4", "mov"};
	
    /**
     * Makes the initial load run once, on the first focus change, and not each time focus comes
     * back, for example after returning from a viewer app.
     */
    private boolean mGetFile = true;
    
    public MediaFileInfoAdapter photoInfoAdapter;
    public MediaFileInfoAdapter videoInfoAdapter;
	
	private void log_err(String msg) {
		System.err.println("PhotoAndVideoViewActivity[mDevUID-" + mDevUID + "]:" + msg);
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text of the one already showing instead of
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_photo_view);
		
		Intent myIntent = getIntent();
		Bundle bd = myIntent.getExtras();
		// The launching intent must carry "dev_uid", "dev_nickname" and "default_view" extras;
		// missing extras leave nulls that the lines below dereference.
		mDevUID = bd.getString("dev_uid");
		mDevNickname = bd.getString("dev_nickname");
		String defaultView = bd.getString("default_view");
		
		// Looks up the live camera and the stored device in MainActivity's shared lists by
		// case-insensitive UID match.
		for (Camera camera : MainActivity.CameraList) 
		{
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {				
				mCamera = camera;
				break;
			}
		}	
		for (DeviceInfo device : MainActivity.DeviceList) {
			if (mDevUID.equalsIgnoreCase(device.UID)) {				
				mDevice = device;
				break;
			}
		}	
		
		// Finishing here leaves every view and adapter field null, which is why quit checks
		// photoInfoAdapter for null.
		if (mDevice == null || mCamera == null) {
			finish();
			return;
		}
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		txtCameraName = (TextView) findViewById(R.id.txtCameraName);
		txtCameraName.setText(mDevNickname);
		txtTag = (TextView) findViewById(R.id.txtTag);
		txtTag.setText("(" + getText(R.string.txtLocal) + ")");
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
		    		    
		gvPhotoList = (GridView)findViewById(R.id.gvPhotoList);
		// Both adapters start empty and are filled later by getList.
		photoInfoAdapter = new MediaFileInfoAdapter(this, PhotoAndVideoViewActivity.MEDIA_TYPE_PHOTO);
		gvPhotoList.setAdapter(photoInfoAdapter);
		gvPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
		        Uri photoUri = Uri.fromFile(new File(photoInfoAdapter.mediaFileInfoList.get(position).getPath()));
		        intent.setDataAndType(photoUri, "image/*");  
		        startActivity(intent);  
			}
		});
		gvVideoList = (GridView)findViewById(R.id.gvVideoList);
		videoInfoAdapter = new MediaFileInfoAdapter(this, PhotoAndVideoViewActivity.MEDIA_TYPE_VIDEO);
		gvVideoList.setAdapter(videoInfoAdapter);
		gvVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				Uri videoUri =  Uri.fromFile(new File(videoInfoAdapter.mediaFileInfoList.get(position).getPath()));
			    intent.setDataAndType(videoUri, "video/*");  
			    startActivity(intent);  
			}
		});
				
		// "photo" in any case shows the photo grid; any other value shows the video grid.
		setChoiceButtonStat(defaultView.equalsIgnoreCase("photo"));	
		// Starts in browse mode: title bar shown, selection bar hidden, no item selected.
		setPanelStat(true);
	}
	
	/**
	 * Inflates the in_progress layout into a focusable popup centred on the root view; each call
	 * creates a new window.
	 */
	private void showProgress() {
		View vMenu = getLayoutInflater().inflate(R.layout.in_progress, null);
		mProgressWindow = new PopupWindow(vMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);	
		mProgressWindow.setTouchable(true);
		mProgressWindow.setOutsideTouchable(true);
		mProgressWindow.setFocusable(true);
		mProgressWindow.showAtLocation(this.findViewById(R.id.video_photo_view), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Loads photos then videos on one worker thread. Each load posts its own list swap to handler
	 * before the done message is sent, and the main looper runs them in order, so
	 * MESSAGE_GET_FILE_INFO_OK is handled only after both lists are swapped in.
	 */
	private void getList() {
		new Thread(new Runnable() {
			@Override
			public void run() {			
				photoInfoAdapter.getMediaFileInfoList();
				videoInfoAdapter.getMediaFileInfoList();
		    	
		    	Bundle bd = new Bundle();					   	
		    	Message msg = handler.obtainMessage();   	
		    	msg.what = MESSAGE_GET_FILE_INFO_OK;
		    	msg.setData(bd);
		    	handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * Sets every item's flag, redraws the grid and shows that adapter's selected count, for
	 * example "(0)" after clearing.
	 */
	private void setSelectAllStat(MediaFileInfoAdapter adapter, boolean stat) {
		adapter.setSelectAllStat(stat);
		adapter.notifyDataSetChanged();
		selectedNum.setText("(" + adapter.getSelectedNum() + ")");
	}
	
	/**
	 * Removes the selected files and rows on the calling thread without reloading the adapter's
	 * list.
	 */
	private void deleteSelectFile(MediaFileInfoAdapter adapter) {
		adapter.deleteSelect();
		adapter.notifyDataSetChanged();
		selectedNum.setText("(" + adapter.getSelectedNum() + ")");
	}
	
	/**
	 * Created during construction on the main thread, so it is bound to the main looper;
	 * completion messages and the adapters' list swaps all run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{  
			switch (msg.what) {
				case MESSAGE_GET_FILE_INFO_OK:
				{
					photoInfoAdapter.notifyDataSetChanged();
					videoInfoAdapter.notifyDataSetChanged();
					if (mProgressWindow != null && mProgressWindow.isShowing()) {
						mProgressWindow.dismiss();
					}
					break;
				}
				case MESSAGE_DELETE_FILE_OK:
				{
					// A deletion reloads only the visible type's adapter, so only that grid and
					// its count are refreshed.
					if (mIsPhotoViewSelected) {
						photoInfoAdapter.notifyDataSetChanged();
						selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
					} else {
						videoInfoAdapter.notifyDataSetChanged();					
						selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
					}
					if (mProgressWindow != null && mProgressWindow.isShowing()) {
						mProgressWindow.dismiss();
					}
					toastMsg(getText(R.string.tips_delete_done));
					break;
				}
				default: 
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Switches between the title bar and the selection bar and clears every selection in both
	 * adapters, so entering or leaving selection mode always starts from a count of zero.
	 */
	private void setPanelStat(boolean isTitle) {
		if (isTitle) {
			panelTitle.setVisibility(View.VISIBLE);
			panelSelect.setVisibility(View.GONE);
			isSelectedStatus = false;
		} else {
			panelTitle.setVisibility(View.GONE);
			panelSelect.setVisibility(View.VISIBLE);
			isSelectedStatus = true;
		}
		// isSelectedStatus is set above before these calls, because their notifyDataSetChanged
		// makes getView redraw checkboxes using the new mode.
		setSelectAllStat(photoInfoAdapter, false);
		setSelectAllStat(videoInfoAdapter, false);
	}
	
	/**
	 * Highlights the chosen segment, swaps which grid is visible and shows the selected count of
	 * the newly visible adapter; selections are kept per adapter, so switching clears nothing.
	 */
	private void setChoiceButtonStat(boolean isPhoto) {
		if (isPhoto) {
			btnPhoto.setBackgroundResource(R.drawable.left_corner_button_chosed);
			btnPhoto.setTextColor(Color.parseColor("#ffffff"));
			btnVideo.setBackgroundResource(R.drawable.right_corner_button);
			btnVideo.setTextColor(Color.parseColor("#000000"));
			
			gvPhotoList.setVisibility(View.VISIBLE);
			gvVideoList.setVisibility(View.GONE);
			
			selectedNum.setText("(" + photoInfoAdapter.getSelectedNum() + ")");
		} else {
			btnPhoto.setBackgroundResource(R.drawable.left_corner_button);
			btnPhoto.setTextColor(Color.parseColor("#000000"));
			btnVideo.setBackgroundResource(R.drawable.right_corner_button_chosed);
			btnVideo.setTextColor(Color.parseColor("#ffffff"));
			
			gvPhotoList.setVisibility(View.GONE);
			gvVideoList.setVisibility(View.VISIBLE);
			
			selectedNum.setText("(" + videoInfoAdapter.getSelectedNum() + ")");
		}
		// Recorded last; the label update above reads the adapters directly and does not depend on
		// this flag.
		mIsPhotoViewSelected = isPhoto;
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event){  
		switch (keyCode) {
		// Back runs quit, so photo thumbnails are recycled while isFinishing still applies, before
		// default back handling.
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		}
		return super.onKeyDown(keyCode, event);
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
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on the first focus gain, when the activity window is attached and showProgress can
		// anchor its popup to the root view.
		if (mGetFile) {
			mGetFile = false;
			showProgress();
			getList();
		}
	}
	
	@Override 
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// When the activity is finishing, quit frees the photo thumbnails here too.
		quit();
		super.onDestroy();
	}
	
	/**
	 * Only while finishing, recycles every photo thumbnail so its pixel memory is freed at once;
	 * the isRecycled check keeps a second call, from Back and then onDestroy, from recycling a
	 * bitmap twice.
	 */
	private void quit() {
		if (photoInfoAdapter != null && isFinishing()) {
			for (MediaFileInfo info : photoInfoAdapter.mediaFileInfoList) {
				if (info != null) {
					Bitmap bitmap = info.getThumbnail();
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
		}
		finish();		
	}

	private View.OnClickListener btnSelectOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Enters selection mode, which shows checkboxes with every item unselected.
	    	setPanelStat(false);
	    }
	};
	
	private View.OnClickListener btnSelectCancelOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	setPanelStat(true);
	    }
	};
	
	private View.OnClickListener btnSelectAllOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	if (mIsPhotoViewSelected) {
	    		setSelectAllStat(photoInfoAdapter, true);
	    	} else {
	    		setSelectAllStat(videoInfoAdapter, true);
	    	}
	    }
	};
	
	private View.OnClickListener btnDeleteOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Does nothing when the visible grid has no item selected.
	    	if (mIsPhotoViewSelected) {
	    		if (photoInfoAdapter.getSelectedNum() <= 0) {
	    			return;
	    		}
	    	} else {
	    		if (videoInfoAdapter.getSelectedNum() <= 0) {
	    			return;
	    		}
	    	}
	    	new AlertDialog.Builder(PhotoAndVideoViewActivity.this)
			.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getText(R.string.tips_warning))
				.setMessage(getText(R.string.tips_delete_confirm))
				.setPositiveButton(getText(R.string.ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The progress popup stays up until MESSAGE_DELETE_FILE_OK reaches
							// handler.
							showProgress();
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The flag is read on the worker thread when it runs, so the
									// grid visible at that moment decides which type is deleted
									// and reloaded.
									if (mIsPhotoViewSelected) {
										photoInfoAdapter.deleteSelect();
										photoInfoAdapter.getMediaFileInfoList();
									} else {
										videoInfoAdapter.deleteSelect();
										videoInfoAdapter.getMediaFileInfoList();									
									}
							    	Bundle bd = new Bundle();					   	
							    	Message msg = handler.obtainMessage();   	
							    	msg.what = MESSAGE_DELETE_FILE_OK;
							    	msg.setData(bd);
							    	handler.sendMessage(msg);
								};
							}).start();	
						}
					}
				)
			.setNegativeButton(getText(R.string.cancel), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}
			)
			.show();
	    }
	};
	
	private View.OnClickListener btnPhotoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setChoiceButtonStat(true);
	    }
	};
	
	private View.OnClickListener btnVideoOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setChoiceButtonStat(false);
	    }
	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	quit();
	    }
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Returning false keeps the menu from being shown, so the placeholder item never appears.
		menu.add("");   
		if (isSelectedStatus) {}
		return false;   
	}
	
	/**
	 * Bottom popup offering delete, select all, clear selection and cancel for the visible grid,
	 * while the activity window is dimmed.
	 */
	private void showSelectedOptionMenu() {
		View vMenu = getLayoutInflater().inflate(R.layout.selected_state_menu, null);
		TextView tvDelete = (TextView)vMenu.findViewById(R.id.tvDelete);
		tvDelete.setClickable(true);
		tvDelete.setFocusable(true);
		tvDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same empty-selection check as the delete button, but the popup is dismissed
				// before returning.
				if (mIsPhotoViewSelected) {
					if (photoInfoAdapter.getSelectedNum() <= 0) {
						mPopupMenu.dismiss();
						return;
					}
				} else {
					videoInfoAdapter.getSelectedNum();
					if (videoInfoAdapter.getSelectedNum() <= 0) {
						mPopupMenu.dismiss();
						return;
					}
				}
		    	new AlertDialog.Builder(PhotoAndVideoViewActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.tips_warning))
					.setMessage(getText(R.string.tips_delete_confirm))
					.setPositiveButton(getText(R.string.ok), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showProgress();
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (mIsPhotoViewSelected) {
											photoInfoAdapter.deleteSelect();
											photoInfoAdapter.getMediaFileInfoList();
										} else {
											videoInfoAdapter.deleteSelect();
											videoInfoAdapter.getMediaFileInfoList();									
										}
								    	Bundle bd = new Bundle();					   	
								    	Message msg = handler.obtainMessage();   	
								    	msg.what = MESSAGE_DELETE_FILE_OK;
								    	msg.setData(bd);
								    	handler.sendMessage(msg);
									};
								}).start();	
							}
						}
					)
				.setNegativeButton(getText(R.string.cancel), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						}
				)
				.show();
		    	// The popup closes as soon as the dialog is shown; the dialog's buttons act on
		    	// their own.
		    	mPopupMenu.dismiss();
			}
		});
		TextView tvSelectAll = (TextView)vMenu.findViewById(R.id.tvSelectAll);
		tvSelectAll.setClickable(true);
		tvSelectAll.setFocusable(true);
		tvSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsPhotoViewSelected) {
		    		setSelectAllStat(photoInfoAdapter, true);
		    	} else {
		    		setSelectAllStat(videoInfoAdapter, true);
		    	}
				mPopupMenu.dismiss();
			}
		});
		TextView tvCancelSelect = (TextView)vMenu.findViewById(R.id.tvCancelSelect);
		tvCancelSelect.setClickable(true);
		tvCancelSelect.setFocusable(true);
		tvCancelSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsPhotoViewSelected) {
		    		setSelectAllStat(photoInfoAdapter, false);
		    	} else {
		    		setSelectAllStat(videoInfoAdapter, false);
		    	}
				mPopupMenu.dismiss();
			}
		});
		TextView tvCancel = (TextView)vMenu.findViewById(R.id.tvCancel);
		tvCancel.setClickable(true);
		tvCancel.setFocusable(true);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPopupMenu.dismiss();
			}
		});
		mPopupMenu = new PopupWindow(vMenu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopupMenu.setTouchable(true);
		mPopupMenu.setOutsideTouchable(true);
		mPopupMenu.setFocusable(true);
		mPopupMenu.showAtLocation(this.findViewById(R.id.video_photo_view), Gravity.BOTTOM, 0, 0);
		// Undoes the dimming below once the popup closes by any route.
		mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Half-transparent activity window while the popup is open.
		lp.alpha = 0.5f;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Returns the name between the last slash and the last dot: "/sdcard/cam/IMG_01.jpg" gives
	 * "IMG_01". Without a slash or dot, or with the last dot before the last slash, as in
	 * "/a.b/file" (slash at 4, dot at 2), it returns null.
	 */
	private String getFileName(String filePath) { 
		int start = filePath.lastIndexOf( "/" );
		int end = filePath.lastIndexOf( "." );

		return ((start >= 0 && end >= 0 && end > start)
				? filePath.substring( start + 1, end ) : null); 
	}
	
	/**
	 * "shot.JPG" gives "JPG", which matches "jpg", so true; "a.tar.gz" gives "gz", so false;
	 * "name." gives an empty extension, so false.
	 */
	public static boolean isImageFile(String path){
		int index = path.lastIndexOf(".");
		if (index < 0) {
			return false;
		}
		String ext = path.substring(index + 1);
		if (ext == null) {
			return false;
		}
		for (String format : imageFormatSet) {
			if (ext.equalsIgnoreCase(format)) {
				return true;
			}
		}
	    return false;
	}
	
	/**
	 * Same extension test as isImageFile, against the video extensions.
	 */
	public static boolean isVideoFile(String path){
		int index = path.lastIndexOf(".");
		if (index < 0) {
			return false;
		}
		String ext = path.substring(index + 1);
		if (ext == null) {
			return false;
		}
		for (String format : videoFormatSet) {
			if (ext.equalsIgnoreCase(format)) {
				return true;
			}
		}
	    return false;
	}
	
	/**
	 * inSampleSize 4 decodes at a quarter of the width and height, a sixteenth of the pixels, so
	 * 1920x1080 becomes 480x270. Returns null after logging when the file cannot be decoded.
	 */
	private Bitmap getImgThumbnail(String imgPath) {
		Bitmap bm = null;  	   
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		bm = BitmapFactory.decodeFile(imgPath, options); 
		if (bm == null) {
			log_err("BitmapFactory.decodeFile fail:" + imgPath);
		}
		return bm;
	}
	
	/**
	 * Decodes the whole file at full size; width and height play no part in the result.
	 */
	private Bitmap getVideoThumbnail(String imgPath, int width, int height) {
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(imgPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Bitmap bm = BitmapFactory.decodeStream(fileStream);
		return bm;
	}
	
	/**
	 * Caches a grid cell's child views in its tag so recycled cells skip findViewById.
	 */
	class ViewHolder {  
	    public TextView title;  
	    public ImageView image;  
	    public CheckBox selectStat;
	}
	
	/**
	 * One adapter per media type. Its list is replaced as a whole on the main thread, and loaders
	 * build a separate list.
	 */
	class MediaFileInfoAdapter extends BaseAdapter {
		private int mediaType = 0;
		private LayoutInflater inflater;
		/**
		 * Read directly by the grid click listeners and by quit.
		 */
		public List<MediaFileInfo> mediaFileInfoList = new ArrayList<MediaFileInfo>();
		
		public MediaFileInfoAdapter(Context context, int type){  
	        inflater = LayoutInflater.from(context);
	        mediaType = type;
	    }
		
		/**
		 * Swaps the last extension for ".mov": "/x/clip.jpg" gives "/x/clip.mov", or null when
		 * that file does not exist. The path must contain a dot, because substring(0, -1) throws.
		 */
		String getVideoFileName(String thumbnail) {
			int dot = thumbnail.lastIndexOf(".");
			String filePath = thumbnail.substring(0, dot) + ".mov";
			File file = new File(filePath);
			if (!file.exists()) {
				filePath = null;
			}
			return filePath;
		}
		
		/**
		 * Runs on the calling thread, normally a worker: queries, checks files and decodes
		 * thumbnails into a fresh list, then posts the swap to the main thread.
		 */
		public void getMediaFileInfoList(){ 
			final List<MediaFileInfo> list = new ArrayList<MediaFileInfo>();
			if (MEDIA_TYPE_PHOTO == mediaType) {				
				DatabaseManager dbMgr = new DatabaseManager(PhotoAndVideoViewActivity.this);
				SQLiteDatabase db = dbMgr.getReadableDatabase();
				// Photo rows for this device, newest first by _id.
				Cursor cur = db.query(
						"snapshot", 
						new String[] { "file_path", "time_stamp" }, 
						"dev_uid = ? AND is_video=0", 
						new String[] { mDevUID }, null, null, 
						"_id DESC"
				);
				while (cur.moveToNext()) {
					String filePath = cur.getString(0);
					File tmpFile = new File(filePath);
					// A row whose file is gone is deleted from the database, keeping the table in
					// step with storage.
					if (!tmpFile.exists()) {
						dbMgr.removeSnapshotByFile(filePath);
						continue;
					}					
					MediaFileInfo mediaFileInfo =  new MediaFileInfo(filePath, getImgThumbnail(filePath));
		            list.add(mediaFileInfo);
				}
				cur.close();
				db.close();
				
			} else if (MEDIA_TYPE_VIDEO == mediaType) {
				DatabaseManager dbMgr = new DatabaseManager(PhotoAndVideoViewActivity.this);
				SQLiteDatabase db = dbMgr.getReadableDatabase();
				Cursor cur = db.query(
						"snapshot", 
						new String[] { "file_path", "time_stamp" }, 
						"dev_uid = ? AND is_video=1", 
						new String[] { mDevUID }, null, null, 
						"_id DESC"
				);
				while (cur.moveToNext()) {
					String filePath = cur.getString(0);
					// a clip's thumbnail is stored next to it as <clip path>.jpg
					String thumbnailPath = filePath + ".jpg"; 
					File videoFile = new File(filePath);
					File thumbnailFile = new File(thumbnailPath);
					// A clip is kept only when both the clip and its .jpg exist; otherwise the row
					// and whichever file remains are deleted. For example, clip present and .jpg
					// missing removes the row and the clip.
					if (!videoFile.exists() || !thumbnailFile.exists()) {
						dbMgr.removeSnapshotByFile(filePath);
						if (videoFile.exists()) {
							videoFile.delete();
						}
						if (thumbnailFile.exists()) {
							thumbnailFile.delete();
						}
						continue;
					}					
					// The grid shows the decoded .jpg, while the stored path stays the clip's, so
					// a tap opens the video.
					MediaFileInfo mediaFileInfo =  new MediaFileInfo(filePath, getImgThumbnail(thumbnailPath));
		            list.add(mediaFileInfo);
				}
				cur.close();
				db.close();
			}
			// The swap and notifyDataSetChanged run together on the main thread, so the grid never
			// reads a list while it is being built.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mediaFileInfoList = list;
					notifyDataSetChanged();
				}
			});
	    } 
		
		@Override
		public int getCount() {  					
			return (mediaFileInfoList != null) ? mediaFileInfoList.size() : 0;  
		} 
		
		@Override
		public Object getItem(int position) {  					
			return mediaFileInfoList.get(position);  
		} 
		
		@Override
		public long getItemId(int position) {  
			return position;  
		}  	
		
		/**
		 * Counts the selected flags in the current list, for example 3 of 10 gives 3.
		 */
		public int getSelectedNum() {
			int num = 0;
			if (mediaFileInfoList != null) {
				for (MediaFileInfo info : mediaFileInfoList) {
					if (info != null && info.getSelectStat()) {
						++num;
					}
				}
			}
			return num;
		}
		
		private void setSelectAllStat(boolean stat) {		
			if (mediaFileInfoList != null) {
				for (MediaFileInfo info : mediaFileInfoList) {
					if (info != null) {
						info.setSelectStat(stat);
					}
				}
			}
		}
		
		/**
		 * For each selected item, removes its database row and file, and for videos also the
		 * "<path>.jpg" thumbnail. The in-memory list is left as it is; callers reload it
		 * afterwards.
		 */
		private void deleteSelect() {
			if (mediaFileInfoList != null) {
				for (MediaFileInfo info : mediaFileInfoList) {
					if (info != null && info.getSelectStat()) {
						DatabaseManager dbMgr = new DatabaseManager(PhotoAndVideoViewActivity.this);	
						dbMgr.removeSnapshotByFile(info.getPath());
						File file = new File(info.getPath());
						if (file.exists()) {
							file.delete();
						}
						if (mediaType == MEDIA_TYPE_VIDEO) {
							file = new File(info.getPath() + ".jpg");
							if (file.exists()) {
								file.delete();
							}
						}
					}
				}
			}
		}
		
		@Override  
		public View getView(final int position, View convertView, ViewGroup parent) { 
			
			final int pos = position;
			ViewHolder holder = null; 
			// Inflates and caches child views only for a new cell; a recycled cell reuses the
			// holder in its tag.
			if(convertView == null){  
				convertView = inflater.inflate(R.layout.picture_item, null); 
				holder = new ViewHolder(); 
				
				holder.title = (TextView) convertView.findViewById(R.id.title);  
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.selectStat = (CheckBox) convertView.findViewById(R.id.selectStat);
				
				convertView.setTag(holder); 
			} else {
				holder = (ViewHolder) convertView.getTag();  
			}    	
			 
			// Checkbox shown only in selection mode; its checked state is restored from the item
			// because a recycled cell still shows its last item's state.
			if (isSelectedStatus) {
				holder.selectStat.setVisibility(View.VISIBLE);
				holder.selectStat.setChecked(mediaFileInfoList.get(pos).getSelectStat());
			} else {
				holder.selectStat.setVisibility(View.GONE);
			}
			// Set again on every bind so pos refers to the item now shown, not the one the
			// recycled cell held before.
			holder.selectStat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					mediaFileInfoList.get(pos).setSelectStat(cb.isChecked());
					selectedNum.setText("(" + getSelectedNum() + ")");
				}
			});
			// getFileName may return null, which leaves the title empty.
			holder.title.setText(getFileName(mediaFileInfoList.get(position).getPath())); 
			
			if (mediaFileInfoList.get(position).getThumbnail() != null) {
				holder.image.setImageBitmap(mediaFileInfoList.get(position).getThumbnail());
			} else {
				// Clears the image so a recycled cell does not keep the previous item's thumbnail.
				holder.image.setImageBitmap(null);
			}
			
			return convertView;  
		} 
	}
	
	/**
	 * One grid entry: file path, decoded thumbnail (null if decoding failed) and a selection flag
	 * that starts false in the two-argument constructor.
	 */
	class MediaFileInfo {
		private String path;
		private Bitmap thumbnail;
		private boolean isSelected;
		
		public MediaFileInfo() {}
		
		public MediaFileInfo(String path, Bitmap thumbnail) {
			this.path = path;
			this.thumbnail = thumbnail;
			this.isSelected = false;
		}
			
		public boolean getSelectStat() {
			return this.isSelected;
		}
		
		public void setSelectStat(boolean stat) {
			this.isSelected = stat;
		}
		
		public String getPath() {
			return this.path;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public Bitmap getThumbnail() {
			return this.thumbnail;
		}
		
		public void setThumbnail(Bitmap thumbnail) {
			this.thumbnail = thumbnail;
		}
	}
}
