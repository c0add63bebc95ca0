/*
 * Lists the alarm events stored for one camera in the local "event" table and lets the user select
 * and delete them. onCreate finds the camera and device by UID in MainActivity's shared lists and
 * finishes if either is missing. The first window-focus change loads rows on a worker thread; the
 * new list and the progress-close message go to the UI thread through the handler. The select
 * button switches to a panel where getView, reading isSelectedStatus, shows row checkboxes. In
 * that mode the options menu opens a bottom popup whose delete action removes checked events on a
 * worker thread and reloads the list.
 */
package com.lannovia.PhyCam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmViewActivity extends SherlockActivity {
	/**
	 * Static, so it is shared by all instances of this activity and keeps whichever camera was
	 * last matched in onCreate.
	 */
	static Camera mCamera = null;
	
    private DeviceInfo mDevice = null;
    private String mDevUID = "";
    private String mDevNickname;
    
    private Button btnBack;
	private Button btnSelect;
	private Button btnSelectCancel;
	private Button btnSelectAll;
	private RelativeLayout panelTitle;
	private RelativeLayout panelSelect;
	private TextView txtTag;
	private TextView selectedNum;
    private TextView txtCameraName;
    private ListView lstAlarmList;
    
	private boolean isTitlePannel = true;
	/**
	 * True while the selection panel is shown; getView reads it to decide whether row checkboxes
	 * are visible.
	 */
	private boolean isSelectedStatus = true;
	/**
	 * Cleared on the first focus change so the event list is loaded once per activity instance.
	 */
	private boolean mGetConfig = true;
	public PopupWindow mInProgressWindow;	
	private Toast mToast = null;
	public PopupWindow mPopupWindow;
	/**
	 * Sent by worker threads when loading or deleting finishes; the handler then closes the
	 * progress popup and refreshes the count.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

    public AlarmInfoAdapter alarmInfoAdapter;

    /**
     * The prefix contains the literal text "mDevUID" followed by the current UID value.
     */
    private void log_err(String msg) {
    	System.err.println("AlarmViewActivity[" + "mDevUID" + "-" + mDevUID + "]:" + msg);
    }
    
	/**
	 * Reuses a single Toast so repeated clicks replace its text instead of queuing new toasts.
	 */
	private void toastMsg(CharSequence msg) {
		if (mToast != null) {
			mToast.setText(msg);
		} else {
			mToast = Toast.makeText(this, msg,  Toast.LENGTH_SHORT);
		}
		mToast.show();
	}
	
	private OnClickListener btnSelectOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setPanelStat(false);
		}
	};
	
	private OnClickListener btnSelectCancelOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setPanelStat(true);
		}
	};
	
	/**
	 * Checks every row and updates the selected-count label.
	 */
	private OnClickListener btnSelectAllOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setAlarmSelectAllStat(true);
		}
	};
    
	private OnClickListener btnBackOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	quit();
        }
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		setContentView(R.layout.alarm_view);
		
		Bundle b = this.getIntent().getExtras();
    	// The intent must carry extras with dev_uid; the loops below call methods on mDevUID, so a
    	// missing value would throw there.
    	mDevUID = b.getString("dev_uid");
        mDevNickname = b.getString("dev_nickname");
        
        // Case-insensitive UID match; the first matching entry wins.
        for(Iterator<Camera> iter = MainActivity.CameraList.iterator(); iter.hasNext();) {
        	Camera cam = iter.next();
        	if(mDevUID.equalsIgnoreCase(cam.getUID())) {
        		mCamera = cam;
        		break;
        	}
        }
        
        for(Iterator<DeviceInfo> iter = MainActivity.DeviceList.iterator(); iter.hasNext();) {
        	DeviceInfo dev = iter.next();
        	if(mDevUID.equalsIgnoreCase(dev.UID)) {
        		mDevice = dev;
        		break;
        	}
        }

        // Returning before any view is bound ensures the code below only runs with both a camera
        // and a device.
        if(mDevice == null || mCamera == null) {
        	finish();
        	return;
        }
        
        btnBack = (Button) findViewById(R.id.btnBack);
	    btnBack.setOnClickListener(btnBackOnClickListener);
	    
        txtCameraName = (TextView) this.findViewById(R.id.txtCameraName);
        txtCameraName.setText(mDevNickname);
        
        btnSelect = (Button) findViewById(R.id.btnSelect);
	    btnSelect.setOnClickListener(btnSelectOnClickListener);
	    
	    btnSelectCancel = (Button) findViewById(R.id.btnSelectCancel);
	    btnSelectCancel.setOnClickListener(btnSelectCancelOnClickListener);
	    
	    selectedNum = (TextView) findViewById(R.id.selectedNum);
	    
	    btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
	    btnSelectAll.setOnClickListener(btnSelectAllOnClickListener);
	    
	    panelTitle = (RelativeLayout) findViewById(R.id.panelTitle);
	    panelSelect = (RelativeLayout) findViewById(R.id.panelSelect);
	    
	    txtTag = (TextView) findViewById(R.id.txtTag);
	    // Starts at zero because the rows are loaded later, in onWindowFocusChanged.
	    txtTag.setText("(0)");
	    
	    lstAlarmList = (ListView) this.findViewById(R.id.lstAlarmList);  
	    
	    alarmInfoAdapter = new AlarmInfoAdapter(this);
	    lstAlarmList.setAdapter(alarmInfoAdapter);
	    lstAlarmList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes AlarmInfoList directly, since getItemId returns the
				// position.
				toastMsg("clicked:" + position + "-" 
						+ alarmInfoAdapter.AlarmInfoList.get(position).getDiscription());
			}
		});
	    
	    // Starting in title mode also clears every selection and writes the current row count into
	    // txtTag.
	    setPanelStat(true);
	}
    
    /**
     * Sets each row's flag, redraws the list and shows the new count; with 3 rows, selecting all
     * gives "(3)".
     */
    private void setAlarmSelectAllStat(boolean isSelected) {
    	alarmInfoAdapter.setSelectAllStat(isSelected);
    	alarmInfoAdapter.notifyDataSetChanged();
		selectedNum.setText("(" + alarmInfoAdapter.getSelectedNum() + ")");
    }
    
    /**
     * Both directions clear all selections, so entering selection mode always starts at "(0)";
     * returning to the title panel refreshes the total row count.
     */
    private void setPanelStat(boolean isTitle) {
    	if(isTitle) {
    		panelTitle.setVisibility(View.VISIBLE);
    		panelSelect.setVisibility(View.GONE);
    		isSelectedStatus = false;
    		txtTag.setText("(" + alarmInfoAdapter.getCount() + ")");
    	}
    	else {
    		panelTitle.setVisibility(View.GONE);
    		panelSelect.setVisibility(View.VISIBLE);
    		isSelectedStatus = true;
    	}
    	
    	isTitlePannel = isTitle;
    	setAlarmSelectAllStat(false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {        
            case KeyEvent.KEYCODE_BACK:
                quit();
                break;
		
		    default:
			    break;
        }
        // The event is still passed to super, whose default back handling also finishes the
        // activity.
        return super.onKeyDown(keyCode, event);
    }   
    
    /**
     * Each call creates a new popup centred over the alarm_view root; mInProgressWindow keeps only
     * the latest one, which closeProgress dismisses.
     */
    private void showProgress() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.in_progress,null);
		mInProgressWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		mInProgressWindow.showAtLocation(findViewById(R.id.alarm_view), Gravity.CENTER, 0, 0);
	}
    
    private void closeProgress() {
		if (mInProgressWindow != null && mInProgressWindow.isShowing())
		    mInProgressWindow.dismiss();
	}
    
    /**
     * Called from worker threads; the message moves closing the popup and updating views onto the
     * handler's thread.
     */
    private void notifyDestroyProgressDlg() {
		Message msg = handler.obtainMessage();
		msg.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(msg);
	}
    
    private void queryConfig() {
		if(mCamera != null) {
			showProgress();
			new Thread(
				new Runnable(){
					@Override
					public void run(){
						alarmInfoAdapter.getAlarmInfoList();
						notifyDestroyProgressDlg();
					}
				}
			).start();
		}
	}

	/**
	 * Created during activity construction on the UI thread, so it is bound to the main looper.
	 * getAlarmInfoList posts its list swap to this handler before the worker sends
	 * DESTORY_PROGRESS_MESSAGE, and both are queued in order, so getCount below already sees the
	 * new list.
	 */
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg){
	    	switch (msg.what){
	    		case DESTORY_PROGRESS_MESSAGE:{
	    			closeProgress();
            		alarmInfoAdapter.notifyDataSetChanged();
            		txtTag.setText("(" + alarmInfoAdapter.getCount() + ")");
	    			break;
	    		}
        	}
        	super.handleMessage(msg);
		}
	};
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Later focus changes, such as closing a popup, do not reload because the flag is already
    	// false.
    	if(mGetConfig)
    	{
	    	mGetConfig = false;
	    	queryConfig();
    	}
    }
    
    @Override
	protected void onDestroy() {
		quit();
		super.onDestroy();
	}
	
	private void quit() {
		finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// A blank item is added; returning false keeps the framework menu hidden, and in selection
		// mode the custom bottom popup is shown instead.
		menu.add("");
		if(isSelectedStatus)
			showSelectedOptionMenu();
        return false;
    }
	
	/**
	 * Same effect as setAlarmSelectAllStat; used by the popup's select-all and clear-selection
	 * entries.
	 */
	private void setSelectAllStat(boolean isSelected) {
    	alarmInfoAdapter.setSelectAllStat(isSelected);
    	alarmInfoAdapter.notifyDataSetChanged();
		selectedNum.setText("(" + alarmInfoAdapter.getSelectedNum() + ")");
    }

    /**
     * Builds the bottom popup with delete, select-all, clear-selection and cancel entries, and
     * dims the activity window until it is dismissed.
     */
    private void showSelectedOptionMenu() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.selected_state_menu, null);
        TextView tvDelete = (TextView) layout.findViewById(R.id.tvDelete);
        tvDelete.setClickable(true);
        tvDelete.setFocusable(true);
        tvDelete.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(AlarmViewActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getText(R.string.tips_warning))
				.setMessage(getText(R.string.tips_delete_confirm)).setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
				    	showProgress();
				    	
						new Thread(
								new Runnable(){
									@Override
									public void run(){
										// Runs on the worker thread: each checked event is removed
										// by UID, timestamp and message text, and the list is then
										// reloaded from the database.
										DatabaseManager dbMgr = new DatabaseManager(AlarmViewActivity.this);
										for(int i = 0; i < alarmInfoAdapter.getCount(); i++){
											if(alarmInfoAdapter.AlarmInfoList.get(i).getSelectStat()) {
										    	dbMgr.removeSingleEvent(mDevUID, 
										    			alarmInfoAdapter.AlarmInfoList.get(i).time, 
										    			alarmInfoAdapter.AlarmInfoList.get(i).decription);
											}
										}
										alarmInfoAdapter.getAlarmInfoList();
										notifyDestroyProgressDlg();
									}
								}
							).start();
					}
				}).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
					}
				}).show();	
				// The popup closes right away, while the confirmation dialog stays on screen.
				mPopupWindow.dismiss();  
			}
        });
        TextView tvSelectAll = (TextView) layout.findViewById(R.id.tvSelectAll);
        tvSelectAll.setClickable(true);
        tvSelectAll.setFocusable(true);
        tvSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectAllStat(true);
				mPopupWindow.dismiss();
			}
        });
        TextView tvCancelSelect = (TextView) layout.findViewById(R.id.tvCancelSelect);
        tvCancelSelect.setClickable(true);
        tvCancelSelect.setFocusable(true);
        tvCancelSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectAllStat(false);
				mPopupWindow.dismiss();
			}
        });
        TextView tvCancel = (TextView) layout.findViewById(R.id.tvCancel);
        tvCancel.setClickable(true);
        tvCancel.setFocusable(true);
        tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
        });
        
        mPopupWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that touches outside the popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(findViewById(R.id.alarm_view), Gravity.BOTTOM, 0, 0);
        mPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores full opacity, undoing the dimming applied when the popup was shown.
				android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
        
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Half alpha makes the whole activity window translucent behind the popup.
		lp.alpha = 0.5f;
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
    }
    
    /**
     * One event row: its timestamp text, its message and a selection flag that starts as false.
     */
    class AlarmInfo {    
		public AlarmInfo(){		
		}
		
		public AlarmInfo(String time, String discription){  
			this.time = time; 
			this.decription = discription;
			this.isSelected = false;
		}    
		
		public boolean getSelectStat() {
			return isSelected;
		}
		
		public void setSelectStat(boolean isSelected) {
			this.isSelected = isSelected;
		}
		
		public String getTime() {
			return time;
		}
		
		public void setTime(String time) {
			this.time = time;
		}
		
		public String getDiscription() {
			return decription;
		}
		
		public void setDiscription(String corr_name) {
			this.decription = corr_name;
		}
		
		private String time; 
		private String decription;
		private boolean isSelected;
	}
    
    /**
     * Backs the alarm list. AlarmInfoList is replaced as a whole on the UI thread after each load,
     * never filled in place.
     */
    class AlarmInfoAdapter extends BaseAdapter {
    	public AlarmInfoAdapter(Context context){
    		this.inflater = LayoutInflater.from(context);
    	}

    	private LayoutInflater inflater;
    	public List<AlarmInfo> AlarmInfoList = new ArrayList<AlarmInfo>();
    	
    	/**
    	 * Runs on the calling worker thread and builds a fresh list, newest timestamp first.
    	 * Because the AlarmInfo objects are new, every selection is cleared after a reload. Only
    	 * the assignment is posted to the handler, so the ListView sees its data change on the UI
    	 * thread.
    	 */
    	private void getAlarmInfoList() {
    		final List<AlarmInfo> list = new ArrayList<AlarmInfo>();
			int cnt = 0;
			DatabaseManager dbMgr = new DatabaseManager(AlarmViewActivity.this);
			SQLiteDatabase db = dbMgr.getReadableDatabase();
			// Selects rows whose dev_uid equals this activity's UID, ordered by timestamp
			// descending.
			Cursor c = db.query("event", new String[]{"dev_uid", "timestamp", "msg", "ntftype", "isnew"}, "dev_uid = ?", new String[]{mDevUID}, null, null, "timestamp DESC");
			while(c.moveToNext()) {
				String dev_uid = c.getString(0);
				String ntf_timestamp = c.getString(1);
				String ntf_msg = c.getString(2);
				int ntf_type = c.getInt(3);
				int ntf_isnew = c.getInt(4);
				
				AlarmInfo alarmInfo = new AlarmInfo(ntf_timestamp, ntf_msg);
				list.add(alarmInfo);
				cnt++;
			}
			c.close();
			db.close();
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlarmInfoList = list;
					notifyDataSetChanged();
				}
			});
    	}
    	
    	@Override
    	public int getCount() {
    		// Returns 0 when the list is null, so an empty or unloaded adapter shows no rows.
    		return AlarmInfoList != null ? AlarmInfoList.size() : 0;
    	}
    	
    	@Override
    	public Object getItem(int position) {
    		return AlarmInfoList.get(position);
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	
    	/**
    	 * Counts checked rows and skips null entries; an empty list gives 0.
    	 */
    	public int getSelectedNum() {
    		int num = 0;
    		if(AlarmInfoList != null) {
    			for(AlarmInfo alarmInfo : AlarmInfoList) {
        			if(alarmInfo != null) {
        				if(alarmInfo.getSelectStat())
        					num++;
        			}
        		}
    		}
    		return num;
    	}
    	
    	private void setSelectAllStat(boolean isSelected) {
    		if(AlarmInfoList != null) {
    			for(AlarmInfo alarmInfo : AlarmInfoList) {
        			if(alarmInfo != null)
        				alarmInfo.setSelectStat(isSelected);
        		}
    		}
    	}
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = null;
    		
    		// A recycled row reuses the child views cached in its tag instead of looking them up
    		// again.
    		if (convertView == null) {
    			convertView = inflater.inflate(R.layout.alarm_item, null);
    			holder = new ViewHolder();
    			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.tvDecription = (TextView) convertView.findViewById(R.id.tvDecription);
                holder.cbSelectStat = (CheckBox) convertView.findViewById(R.id.cbSelectStat);
                convertView.setTag(holder);
    		}
    		else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		// The checkbox state is reset from the model each time, because a recycled row still
    		// shows the previous row's checked state.
    		if(isSelectedStatus) {
    			holder.cbSelectStat.setVisibility(View.VISIBLE);
    			holder.cbSelectStat.setChecked(AlarmInfoList.get(position).getSelectStat());
    		}
    		else
    			holder.cbSelectStat.setVisibility(View.GONE);
    		
    		// The listener is bound again on every call so it captures this row's position; a
    		// click updates the model and the selected-count label.
    		holder.cbSelectStat.setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					AlarmInfoList.get(position).setSelectStat(cb.isChecked());
					selectedNum.setText("(" + getSelectedNum() + ")");
				}
			});
    		
    		holder.tvTime.setText(AlarmInfoList.get(position).getTime());
    		holder.tvDecription.setText(AlarmInfoList.get(position).getDiscription());

			return convertView;
    	}
    }
    
    /**
     * Holds the child views of one row view, stored through setTag.
     */
    class ViewHolder {
		public TextView tvTime;
		public TextView tvDecription;
		public CheckBox cbSelectStat;
	}
}
