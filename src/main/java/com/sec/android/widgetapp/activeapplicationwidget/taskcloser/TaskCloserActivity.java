package com.sec.android.widgetapp.activeapplicationwidget.taskcloser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class TaskCloserActivity {
	private final boolean DBG = false;
	
	/**
	 * One intent instance is reused for every CLICK_WIDGET broadcast.
	 */
	private Intent checkProcessIntent = new Intent ("com.sec.minimode.taskcloser.CHECK_PROCESS");
	
	public boolean mEndAllPressed_Flag = false;

	public TaskCloserActivity(Context context) {
		Log.v("TaskCloserActivity", "TaskCloserActivity enter()");
	}

	/**
	 * Actions other than CLICK_WIDGET are logged and otherwise ignored.
	 */
	public void onReceive(Context context, Intent intent) throws PackageManager.NameNotFoundException
    {
        final String action = intent.getAction();
        // Without this early return, action.equals below would throw on a null action.
        if (action == null) {
            Log.d("TaskCloserActivity", "TaskCloserActivity onReceive : action is null");
            return;
        }
    
        Log.v("TaskCloserActivity", "TaskCloserActivity onReceive() - " + action);
        
        if (action.equals("com.sec.android.widgetapp.activeapplicationwidget.taskcloser.CLICK_WIDGET")) {
        	
        	Log.v("TaskCloserActivity", "CLICK_WIDGET - Send CHECK_PROCESS broadcast by clicking widget: " + checkProcessIntent);
            // Sent before the lookups, so it goes out even when neither manager is installed.
            context.sendBroadcast(checkProcessIntent);
            
        	Intent startActivityIntent = new Intent("android.intent.action.MAIN");
        	
        	boolean isTaskmanager = false;
        	boolean isJobmanager = false;
        	startActivityIntent.putExtra("monitor_widget_start", true);
        	try {
        		// NameNotFoundException means the package is absent; the catch leaves the flag
        		// false.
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
        		// NEW_TASK is needed because the context need not be an Activity.
        		startActivityIntent.setClassName("com.sec.android.app.taskmanager", "com.sec.android.app.taskmanager.activity.TaskManagerActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(startActivityIntent);
        	} else if(isJobmanager){
        		// If neither package is installed, no activity is started.
        		startActivityIntent.setClassName("com.sec.android.app.controlpanel", "com.sec.android.app.controlpanel.activity.JobManagerActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(startActivityIntent);
        	}
        } 
    }
}
