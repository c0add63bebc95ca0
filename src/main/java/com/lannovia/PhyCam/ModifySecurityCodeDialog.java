/*
 * Builds an alert dialog whose body is the inflated modify_security_code layout and whose title is
 * the given camera name. It sets no buttons or listeners, so callers must add any actions.
 */
package com.lannovia.PhyCam;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ModifySecurityCodeDialog extends AlertDialog 
{
	protected ModifySecurityCodeDialog(Context context, String camera_name) 
	{
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = layoutInflater.inflate(R.layout.modify_security_code, null);
		
		setView(v);
		setTitle(camera_name);
	}
}
