/*
 * Application subclass that starts ACRA crash reporting when the process starts. The annotation
 * chooses the report fields, including stack trace and logcat, and the endpoint reports are posted
 * to.
 */
package com.lannovia.PhyCam;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	    formKey = "",
	    customReportContent = { ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
	    formUri = "http://crashreports.example:8080/crashreport/v211/report.php"
	)

public class PhyCam extends Application
{
	@Override
    public void onCreate() 
	{
        super.onCreate();

        // Start ACRA
        ACRA.init(this);
    }
}
