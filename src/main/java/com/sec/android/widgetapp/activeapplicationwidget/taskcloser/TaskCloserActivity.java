/*
 * Handles the widget-click action by first sending a check-process broadcast. It then checks which
 * of two manager packages is installed and starts an activity in one of them, trying the task
 * manager first. The launch intent carries a boolean extra marking it as started from the monitor
 * widget. A null action is logged and returns, and any other action is only logged.
 */
package com.sec.android.widgetapp.activeapplicationwidget.taskcloser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class TaskCloserActivity {
	/**
	 * A compile-time constant false, so the guarded debug logs below never run unless this value
	 * is changed.
	 */
	private final boolean DBG = false;
	
	/**
	 * Built once per instance, so every click sends this same Intent object.
	 */
	private Intent checkProcessIntent = new Intent ("com.sec.minimode.taskcloser.CHECK_PROCESS");
	
	public boolean mEndAllPressed_Flag = false;

	/**
	 * The context is not stored here, because onReceive is given its own context on each call.
	 */
	public TaskCloserActivity(Context context) {
		Log.v("TaskCloserActivity", "TaskCloserActivity enter()");
	}

	/**
	 * Although the signature declares NameNotFoundException, both package lookups in the body
	 * catch it themselves.
	 */
	public void onReceive(Context context, Intent intent) throws PackageManager.NameNotFoundException
    {
        final String action = intent.getAction();
        if (action == null) {
            Log.d("TaskCloserActivity", "TaskCloserActivity onReceive : action is null");
            return;
        }
    
        Log.v("TaskCloserActivity", "TaskCloserActivity onReceive() - " + action);
        
        if (action.equals("com.sec.android.widgetapp.activeapplicationwidget.taskcloser.CLICK_WIDGET")) {
        	
        	Log.v("TaskCloserActivity", "CLICK_WIDGET - Send CHECK_PROCESS broadcast by clicking widget: " + checkProcessIntent);
            // Sent before the package lookups, so it goes out even when neither manager package is
            // installed.
            context.sendBroadcast(checkProcessIntent);
            
        	Intent startActivityIntent = new Intent("android.intent.action.MAIN");
        	
        	boolean isTaskmanager = false;
        	boolean isJobmanager = false;
        	startActivityIntent.putExtra("monitor_widget_start", true);
        	try {
        		// Used only as an existence check: the returned info is dropped, and a missing
        		// package leaves the flag false through the catch.
        		context.getPackageManager().getPackageInfo("com.sec.android.app.taskmanager", PackageManager.GET_ACTIVITIES);
        		isTaskmanager = true;
        	} catch (PackageManager.NameNotFoundException e) {
        		Log.v("TaskCloserActivity", "taskmanager is missed");
        	}
        	
        	try {
        		context.getPackageManager().getPackageInfo("com.sec.android.app.controlpanel", PackageManager.GET_ACTIVITIES);
        		isJobmanager = true;
        	} catch (PackageManager.NameNotFoundException e) {
        	}
        	
        	if(DBG)Log.v("TaskCloserActivity", "TaskCloserAcivity isTaskmanager = "+isTaskmanager);
        	if(DBG)Log.v("TaskCloserActivity", "TaskCloserAcivity isJobmanager = "+isJobmanager);
            
        	// Prefer the task manager; fall back to the control panel's job manager.
        	if(isTaskmanager){
        		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that may
        		// not be an Activity.
        		startActivityIntent.setClassName("com.sec.android.app.taskmanager", "com.sec.android.app.taskmanager.activity.TaskManagerActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(startActivityIntent);
        	} else if(isJobmanager){
        		// If neither package is found, no activity starts, and the click produces only the
        		// broadcast.
        		startActivityIntent.setClassName("com.sec.android.app.controlpanel", "com.sec.android.app.controlpanel.activity.JobManagerActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(startActivityIntent);
        	}
        } 
    }
}
