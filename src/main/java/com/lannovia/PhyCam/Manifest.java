/*
 * Exposes the package's cloud-message permission name as a constant.
 */
package com.lannovia.PhyCam;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.lannovia.PhyCam.permission.C2D_MESSAGE";
	}
}
