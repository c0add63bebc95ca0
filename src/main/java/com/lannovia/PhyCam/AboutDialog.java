/*
 * A plain alert dialog with a given title whose message is the app name, a space, then the version
 * string.
 */
package com.lannovia.PhyCam;

import android.app.AlertDialog;
import android.content.Context;

public class AboutDialog extends AlertDialog 
{
	public AboutDialog(Context context, String title, String version) 
	{
		super(context);
		
		setTitle(title);
		setMessage(context.getText(R.string.app_name) + " " + version);
	}
}
