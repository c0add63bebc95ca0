/*
 * Handles intents handed over by GcmBroadcastReceiver and turns regular cloud messages into one
 * status-bar notification. The type, device UID and timestamp are taken from the message extras. A
 * pending count is fetched from MainActivity and stored in shared preferences. The notification
 * text accumulates across messages in a static string. Every message is posted under the same
 * notification ID, so each new one replaces the last.
 */
package com.lannovia.PhyCam;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService 
{
		
	public static final int NOTIFICATION_ID = 1;
	
    public static final String TAG = "GCMIntentService";
    
    /**
     * Static, so it lives only as long as the process. It holds "UID-timestamp" lines with the
     * newest first and is reset when the pending count is 1.
     */
    private static String pendingNotifStr = "";

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // When the intent is not null, the wake lock is released at the end whatever the message
        // type. Send-error and deleted messages, and intents with empty extras, post nothing.
        if (intent != null)
        {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        	if (!extras.isEmpty()) 
        	{  // has effect of unparcelling Bundle
        	        /*
        	    	 * Filter messages based on message type; only regular GCM messages are handled.
        	         **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
            	// Post notification of received message.
            	sendNotification(extras);
            }
        	}
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) 
    {
    	// A message without NTF_TYPE posts no notification. "1" maps to motion detection, "0" to
    	// offline and any other value to information.
    	if (extras.getString("NTF_TYPE") != null)
    	{
    	String notifType = "";
    	String notifUID = "";
    	String notifTime = "";
    	
    	if (extras.getString("NTF_TYPE").equalsIgnoreCase("1"))
    	{
    		notifType = this.getText(R.string.evttype_motion_detection).toString();
    	}
    	else if (extras.getString("NTF_TYPE").equalsIgnoreCase("0"))
    	{
    		notifType = this.getText(R.string.evttype_offline).toString();
    	} else 
    	{
    		notifType = this.getText(R.string.evttype_information).toString();
    	}
    	
    	notifUID = extras.getString("NTF_UID");
    	notifTime = extras.getString("NTF_TS");
    	
    	int pendingNotifs = MainActivity.receiveNotification();
    	
    	SharedPreferences pref = this.getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// The stored count is never below 1: a pending value of 0 is stored as 1, while 3 is
		// stored as 3. The notification title and badge still use the raw value.
		int notifCnt = 0;
		if (pendingNotifs > 0)
		{
			notifCnt = pendingNotifs;
		}
		else
		{
			notifCnt = 1;
		}
		
		editor.putInt(MainActivity.PROPERTY_PENDING_NOTIFICATION, notifCnt);
		editor.commit(); 
    	
		// A count of 1 starts a fresh batch, so earlier lines are dropped before the new line is
		// prepended.
		if (pendingNotifs == 1)
		{
			pendingNotifStr = "";
		}
		
		pendingNotifStr = notifUID + "-" + notifTime + "\n" + pendingNotifStr;
		
		// The text is cut to 123 characters and "..." is added. A 130-character string therefore
		// becomes 126 characters.
		if (pendingNotifStr.length() > 123)
		{
			pendingNotifStr = pendingNotifStr.substring(0, 123) + "...";
		}
            
            try
            {
            	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	        
            	Intent mainIntent = new Intent(this, MainActivity.class);
            	mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
            	// MainActivity in a new task.
            	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            	builder.setContentIntent(pendingIntent);
            	builder.setDefaults(Notification.DEFAULT_SOUND);
            	builder.setTicker(notifType + " : " + notifUID);
            	builder.setContentTitle(this.getText(R.string.app_name) + "  (" + pendingNotifs + ")");
            
            	// When more than one notification is pending, the collapsed text adds an ellipsis
            	// after the latest UID; the full list appears in the big-text style.
            	if (pendingNotifs > 1)
            	{
            		builder.setContentText(notifUID + " ......");
            	} else 
            	{
            		builder.setContentText(notifUID);
            	}
            
            	builder.setNumber(pendingNotifs);
            	builder.setSmallIcon(R.drawable.app_logo);
            	builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo));
            	builder.setAutoCancel(true);
            	
            	NotificationCompat.BigTextStyle bStyle = new NotificationCompat.BigTextStyle();
            	bStyle.bigText(pendingNotifStr);
            	builder.setStyle(bStyle);
            	
            	Notification notification = builder.build();
        
            	NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            	manager.notify(NOTIFICATION_ID, notification);
            }
            catch (Exception ex)
            {
            	// Any failure while building or posting is printed and swallowed, so the wake lock
            	// release above still runs.
            	ex.printStackTrace();
            }
    	}
    }

}
