/*
 * Shows the stored notification events for one device and lets the user mark them read, delete
 * them, or block and resume that device's push events. onCreate reads the device UID from the
 * intent, finds the matching Camera, and loads that UID's rows from the "event" table into
 * mEventList, newest first. mEventList is the adapter's data source and is changed directly by the
 * dialog callbacks, so each change is followed by adapter.notifyDataSetChanged(). The Back button,
 * the back key and onDestroy all call quit().
 */
package com.lannovia.PhyCam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

import java.util.ArrayList;

public class EventListActivity extends Activity 
{
	private Button btnOnOff = null;
	private Button btnDelete = null;
	private Button btnBack = null;
	
	private Camera mCamera = null;
	
	private ListView eventListView; 
	private EventListAdapter adapter;
	
	private String mDevUID;
	private String mDevNickName;
	
	private Toast mToast = null;
	
	/**
	 * Backing list for EventListAdapter, in query order (descending timestamp); any add, remove or
	 * clear must be followed by notifyDataSetChanged() so the ListView stays in step.
	 */
	ArrayList<NtfEvent> mEventList = new ArrayList<NtfEvent>();
	
	/**
	 * Set by QueryDBEvents to the number of rows it loaded, for example 0 when the device has no
	 * stored events.
	 */
	Integer mEventCnt = 0;
	
	/**
	 * The event last tapped. The detail dialog's buttons read this field when they are clicked
	 * rather than capturing the row.
	 */
	NtfEvent selectedEvent;
	
	/**
	 * One row of the "event" table. ntfType 0 means offline, 1 means motion detection and any
	 * other value means information; ntfIsNew greater than 0 marks an unread event.
	 */
	private class NtfEvent 
	{
		public int ntfType;
		public int ntfIsNew;
		public String ntfTStamp;
		public String ntfMsg;
		public String ntfUID;
		
		public NtfEvent(int ntf_type, int ntf_isnew, String ntf_ts, String ntf_msg, String ntf_UID)
		{
			ntfType = ntf_type;
			ntfIsNew = ntf_isnew;
			ntfTStamp = ntf_ts;
			ntfMsg = ntf_msg;
			ntfUID = ntf_UID;
		}
	}
	
	/**
	 * Reads mEventList directly on each call, so it shows whatever the activity has put in the
	 * list at the last notifyDataSetChanged().
	 */
	private class EventListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public EventListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mEventList.size();
		}

		@Override
		public Object getItem(int position) {
			return mEventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position itself, so after a removal the following rows take lower ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = null;
			final NtfEvent evt = mEventList.get(position);
			String strNotif = "";
			if (evt != null)
			{
				// Picks the short label from the event type, using the same 0, 1, other mapping as
				// the detail dialog below.
				if (evt.ntfType == 0)
				{
					strNotif = EventListActivity.this.getText(R.string.evttype_offline).toString();
				}
				else if (evt.ntfType == 1)
				{
					strNotif = EventListActivity.this.getText(R.string.evttype_motion_detection).toString();
				}
				else
				{
					strNotif = EventListActivity.this.getText(R.string.evttype_information).toString();
				}
				
				ViewHolder holder; 
				// Inflates event_view only when the ListView offers no recycled row; a recycled
				// row reuses the TextViews cached in its ViewHolder tag.
				if (convertView == null) 
				{ 
					convertView = mInflater.inflate(R.layout.event_view, null);
					
					holder = new ViewHolder(); 
					holder.ts = (TextView)convertView.findViewById(R.id.timestamp); 
					holder.msg = (TextView)convertView.findViewById(R.id.message);
					
					convertView.setTag(holder); 
				} 
				else 
				{ 
					holder = (ViewHolder)convertView.getTag(); 
				}
				
				if (holder != null)
				{
					holder.ts.setText(evt.ntfTStamp);
					// Unread events show the timestamp in red and read ones in black. Both
					// branches set the colour because a recycled row may still carry the other
					// colour.
					if (evt.ntfIsNew > 0)
					{
						holder.ts.setTextColor(Color.RED);
					}
					else
					{
						holder.ts.setTextColor(Color.BLACK);
					}
					holder.msg.setText(strNotif);
				}
				view = convertView;
			}
			return view;
		}

		// Item View
		public final class ViewHolder
		{
			public TextView ts;
			public TextView msg;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = this.getIntent().getExtras();
		// Expects the launching intent to carry "dev_uid" and "dev_nickname" extras; the title
		// becomes, for example, "Porch(ABC123)".
		mDevUID = bundle.getString("dev_uid");
		mDevNickName = bundle.getString("dev_nickname");
		
		setTitle(mDevNickName + "(" + mDevUID + ")");
		
		setContentView(R.layout.event_list);
		
		btnOnOff = (Button)this.findViewById(R.id.btnOnOff);
  		btnDelete = (Button)this.findViewById(R.id.btnDelete);
  		btnBack = (Button)this.findViewById(R.id.btnBack);
  		btnOnOff.setOnClickListener(btnOnOffOnClickListener);
  		btnDelete.setOnClickListener(btnDeleteOnClickListener);
  		btnBack.setOnClickListener(btnBackOnClickListener);
  		
		// Matches the UID case-insensitively against MainActivity.CameraList. If nothing matches,
		// mCamera stays null, the on/off button keeps its layout text and its click does nothing.
		for (Camera camera : MainActivity.CameraList)
		{
			if (mDevUID.equalsIgnoreCase(camera.getUID()))
			{
				mCamera = camera;
				break;
			}
		}
				
		eventListView = (ListView)findViewById(R.id.lstEventList); 
		// The adapter has to exist before QueryDBEvents runs, because that method calls
		// adapter.notifyDataSetChanged() for each row.
		adapter = new EventListAdapter(this);
		eventListView.setAdapter(adapter);
		eventListView.setOnItemClickListener(EventListViewOnItemClickListener);
		
		QueryDBEvents(mDevUID);
		
		if (mCamera != null) 
		{
			// A true push mask means events are blocked, so the button offers Resume; false means
			// it offers Block.
			if (mCamera.getPushMask()) 
			{
				btnOnOff.setText(R.string.resume);
			} 
			else 
			{
				btnOnOff.setText(R.string.block);
			}
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	} 

	protected void onDestroy() 
	{
		super.onDestroy();
		
		quit();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
				quit();
				break;
			case KeyEvent.KEYCODE_HOME:
				break;
			case KeyEvent.KEYCODE_SEARCH:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Asks for confirmation and then flips the push mask. The new value is written to the database
	 * (0 or 1) and to the Camera, and the button label is updated.
	 */
	private View.OnClickListener btnOnOffOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			if (mCamera != null) 
			{
				int msgID;
				if (mCamera.getPushMask()) 
				{
					msgID = R.string.tips_resume_events;
				}
				else
				{
					msgID = R.string.tips_block_events;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				
				builder.setMessage(msgID)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
	                   // The mask is read again at confirm time. Clearing it re-registers the
	                   // device and setting it unregisters the device, each on a new thread so the
	                   // dialog callback returns without waiting.
	                   if (mCamera.getPushMask())
	                   {
	                	   DatabaseManager dbOnOff = new DatabaseManager(EventListActivity.this);
	                	   dbOnOff.updatePushMaskByUID(mDevUID, 0);
	                	   mCamera.setPushMask(false);
	                	   btnOnOff.setText(R.string.block);
	                	   
	                	   new Thread(new Runnable() 
	                	   {
	                		   public void run() {
	                			   mCamera.RegisterDevice(mDevUID);
	                		   }
	                	   }).start();
	                   } 
	                   else 
	                   {
	                	   DatabaseManager dbOnOff = new DatabaseManager(EventListActivity.this);
	                	   dbOnOff.updatePushMaskByUID(mDevUID, 1);
	                       mCamera.setPushMask(true);
	                       btnOnOff.setText(R.string.resume);
	                       
	                       new Thread(new Runnable() 
	                	   {
	                		   public void run() {
	                			   mCamera.UnRegisterDevice(mDevUID);
	                		   }
	                	   }).start();
	                   }
	                }
	            })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int id) 
	                {
	                }
	            });
				
				builder.show();
			}
		}

	};
	
	/**
	 * After confirmation, removes every stored event for this UID from the database and then
	 * empties the in-memory list so the ListView shows no rows.
	 */
	private View.OnClickListener btnDeleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(EventListActivity.this);
            
			builder.setMessage(EventListActivity.this.getText(R.string.tips_delete_all_events))
		           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		           {
		               public void onClick(DialogInterface dialog, int id) 
		               {
		            	   DatabaseManager dbDeleteAll = new DatabaseManager(EventListActivity.this);
		            	   dbDeleteAll.removeAllEvents(mDevUID);
		            	   
		            	   mEventList.clear();
		            	   adapter.notifyDataSetChanged();
		               }
		           })
		           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		           {
		               public void onClick(DialogInterface dialog, int id) 
		               {
		               }
		           });
			
			builder.show();
		}
	};
	
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			quit();
		}
	};
	
	private AdapterView.OnItemClickListener EventListViewOnItemClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
		{
			// Ignores a tap whose position is past the end of the list.
			if (position < mEventList.size())
			{
				selectedEvent = mEventList.get(position);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EventListActivity.this);
				
				String fullNotifStr;
				if (selectedEvent.ntfType == 0)
				{
					fullNotifStr = String.format(EventListActivity.this.getText(R.string.evt_offline_full_desc).toString(), 
												 selectedEvent.ntfUID, selectedEvent.ntfTStamp);
				}
				else if (selectedEvent.ntfType == 1)
				{
					// The motion description is formatted with UID, timestamp and an empty third
					// argument; the stored message is used only for information events.
					fullNotifStr = String.format(EventListActivity.this.getText(R.string.evt_motion_full_desc).toString(),
												 selectedEvent.ntfUID, selectedEvent.ntfTStamp, "");
				}
				else
				{
					fullNotifStr = String.format(EventListActivity.this.getText(R.string.evt_info_full_desc).toString(),
												 selectedEvent.ntfUID, selectedEvent.ntfTStamp, selectedEvent.ntfMsg);
				}
				
				builder.setMessage(fullNotifStr)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						DatabaseManager dbUpdateSingle = new DatabaseManager(EventListActivity.this);
						// OK marks the event read. The database row is matched by UID, timestamp
						// and message, and the local ntfIsNew is zeroed so the timestamp redraws
						// in black without reloading.
						dbUpdateSingle.updateSingleEvent(selectedEvent.ntfUID, selectedEvent.ntfTStamp, selectedEvent.ntfMsg);
						selectedEvent.ntfIsNew = 0;
						adapter.notifyDataSetChanged();
	               }
	           })
	           .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() 
	           {
	                public void onClick(DialogInterface dialog, int id) 
	                {
	                	DatabaseManager dbRmvSingle = new DatabaseManager(EventListActivity.this);
	                	// Delete removes the database row matched by the same UID, timestamp and
	                	// message, then removes that exact object from the list.
	                	dbRmvSingle.removeSingleEvent(selectedEvent.ntfUID, selectedEvent.ntfTStamp, selectedEvent.ntfMsg);
	                	mEventList.remove(selectedEvent);
	                	adapter.notifyDataSetChanged();
	                }
	           });
				
				builder.show();
			}
		}
	};

	/**
	 * Keeps one Toast and replaces its text, so rapid calls update a single toast instead of
	 * queueing several.
	 */
	private void toastMsg(CharSequence msg) 
	{
		if (mToast != null) 
		{
			mToast.setText(msg);
		} 
		else 
		{
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}

		mToast.show();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) 
		{	
			case RESULT_OK:
				break;
			case RESULT_CANCELED:
				break;
		}
	}

	/**
	 * Returns RESULT_OK with an empty intent to the caller and closes the activity.
	 */
	private void quit() 
	{
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void QueryDBEvents(String UID)
	{
		// An empty UID loads nothing and leaves mEventCnt at its previous value.
		if (UID.isEmpty()) return;
		
		// get events from database
		String ntfMsg;
		String ntfTStamp;
		String ntfUID;
		int ntfType;
		int ntfIsNew;
		int cnt = 0;
		
		DatabaseManager dbQryEvents = new DatabaseManager(EventListActivity.this);
		SQLiteDatabase db = dbQryEvents.getReadableDatabase();
		
		// The column order here fixes the cursor indexes read below: 0 UID, 1 timestamp, 2
		// message, 3 type, 4 new flag. Only rows for this UID are returned, sorted by timestamp
		// descending.
		Cursor cursor = db.query("event", new String[] {"dev_uid", "timestamp", "msg", "ntftype", "isnew"}, 
				"dev_uid = ?", new String[] {UID}, null, null, "timestamp DESC");
		
		while (cursor.moveToNext())
		{
			ntfUID = cursor.getString(0);
			ntfTStamp = cursor.getString(1);
			ntfMsg = cursor.getString(2);
			ntfType = cursor.getInt(3);
			ntfIsNew = cursor.getInt(4);
			
			NtfEvent evt = new NtfEvent(ntfType, ntfIsNew, ntfTStamp, ntfMsg, ntfUID);
			
			// Appending at the end keeps the cursor's newest-first order in the list.
			mEventList.add(mEventList.size(), evt);
			adapter.notifyDataSetChanged();
			
			cnt += 1;
		}
		
		mEventCnt = cnt;
		
		// The cursor is closed before its database.
		cursor.close();
		
		db.close();
	}

}
