/*
 * Drives a one-cell home-screen widget that shows how many apps are running and a CPU-warning
 * indicator. onReceive dispatches broadcasts: enable and disable persist a state flag and start or
 * stop a remote monitoring service, while count and CPU-warning broadcasts edit one shared
 * RemoteViews that updateWidget pushes to every bound instance. State is kept in static fields so
 * it outlives any single receiver instance, and init must run before most paths because it sets
 * mViews1x1, mRes and appWidgetManager. Per-widget cell spans live in two maps mirrored in two
 * SharedPreferences files, and updateWidget reads them to choose which instances receive the
 * layout. Every broadcast is also passed on to TaskCloserActivity.
 */
package com.sec.android.widgetapp.activeapplicationwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.secutil.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.sec.android.widgetapp.activeapplicationwidget.taskcloser.TaskCloserActivity;

import java.util.HashMap;
import java.util.Map;

public class ProgramMonitorProvider extends AppWidgetProvider {

	/**
	 * First non-null context seen in the process; later calls never replace it.
	 */
	static Context mCtxt;
	static Resources mRes;
	private static TaskCloserActivity mTaskCloser;
	private static ProgramMonitorUtil mProgramMonitorUtil;
	/**
	 * 0 when the home screen has no grid mode; otherwise 44, 45 or 55 as set by
	 * onAppWidgetOptionsChanged, and init picks the layout from it.
	 */
	private static int mHomeGridMode = 0;
	static AppWidgetManager appWidgetManager;
	private static int mNumberView = R.id.number_view;
	private static int mSlideTextView = R.id.slide_text_view;
	private static int mImageNotiView = R.id.image_noti;
	/**
	 * Last reported count, kept so that a change from non-zero to zero can be detected.
	 */
	public static int mRunningCount = 0;
	/**
	 * Span maps keyed by the widget id as a decimal string; they mirror the
	 * "ActiveApplicationWidgetSizeX" and "ActiveApplicationWidgetSizeY" preference files.
	 */
	public static Map<String, Integer> mSpanMapX = new HashMap<String, Integer>();
	public static Map<String, Integer> mSpanMapY = new HashMap<String, Integer>();
	private static boolean isWarning = false;
	private static int WIDGET_INIT = 0;
	private static int WIDGET_DISABLED = 1;
	private static int WIDGET_ENABLED = 2;
	/**
	 * INIT means the state is not yet known in this process; ENABLED and DISABLED are also
	 * persisted under "WidgetEnabled" so HOME_RESUME can recover them.
	 */
	private static int isWidgetEnabled = WIDGET_INIT;
	/**
	 * Display rotation recorded on ENABLED and compared on each APPWIDGET_UPDATE.
	 */
	private static int mPrevOrientation;
	/**
	 * Set when a resize broadcast had to run init; the next CHECK_PROCESS then calls forceRestart,
	 * which clears it.
	 */
	private static boolean isConfiguration = false;
	/**
	 * Marks an update skipped on rotation change, to be pushed on the next HOME_RESUME.
	 */
	private static boolean mNeedUpdate = false;
	protected Handler mHandler;

	private final int PROCESS_CPU_WARNING = 1;

	private int [] appWidgetIds;
	/**
	 * Reused for every CPU-warning message and cleared before each fill.
	 */
	Bundle data = new Bundle();
	/**
	 * Shared layout for all instances; null means init has not run in this process, and many
	 * branches test this.
	 */
	static RemoteViews mViews1x1 = null;

	/**
	 * Builds a fresh RemoteViews on every call, so colors and text set earlier are lost until the
	 * next count or warning update, then attaches the click intent, reloads spans and pushes the
	 * result.
	 */
	private void init(Context context) {
		Log.secD("ActiveApplication", " START init()");

		if (mCtxt == null) {
			mCtxt = context;
		}

		if (mRes == null) {
			mRes = mCtxt.getResources();
		}

		// Grid mode 45 picks the 4x5 layout and 55 the 5x5 layout; every other value, including 0
		// and 44, falls back to the 4x4 layout.
		if (mRes.getBoolean(R.bool.homescreen_has_gridmode)) {
			Log.secD("ActiveApplication", "mHomeGridMode : "+mHomeGridMode );
			if (mHomeGridMode == 45) {
				mViews1x1 = new RemoteViews(mCtxt.getPackageName(),
						R.layout.program_monitor_widget_1x1_for_home_grid_4x5);
			} else if (mHomeGridMode == 55) {
				mViews1x1 = new RemoteViews(mCtxt.getPackageName(),
						R.layout.program_monitor_widget_1x1_for_home_grid_5x5);
			} else {
				mViews1x1 = new RemoteViews(mCtxt.getPackageName(),
						R.layout.program_monitor_widget_1x1_for_home_grid_4x4);
			}
		} else {
			mViews1x1 = new RemoteViews(mCtxt.getPackageName(),
					R.layout.program_monitor_widget_1x1);
		}

		if (mProgramMonitorUtil == null) {
			mProgramMonitorUtil = new ProgramMonitorUtil(mCtxt);
		}

		if (appWidgetManager == null) {
			appWidgetManager = AppWidgetManager.getInstance(mCtxt);
		}

		Intent clickWidgetIntent = new Intent(mCtxt, ProgramMonitorProvider.class);
		clickWidgetIntent.setAction("com.sec.android.widgetapp.activeapplicationwidget.taskcloser.CLICK_WIDGET");
		// Uses the intent's own URI as its data; data takes part in Intent equality, which
		// PendingIntent uses to match an existing entry.
		clickWidgetIntent.setData(Uri.parse(clickWidgetIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// Lets the broadcast reach this package even while it is in the stopped state.
		clickWidgetIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated init calls refresh one
		// PendingIntent rather than creating new ones.
		PendingIntent  clickWidgetPendingIntent = PendingIntent.getBroadcast(mCtxt, 0 , clickWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mViews1x1.setOnClickPendingIntent(R.id.program_monitor_layout, clickWidgetPendingIntent);

		// Replaces both span maps with values read from preferences for the ids now bound.
		initSpanMap(context);

		updateWidget(mViews1x1);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
				newOptions);

		if (mRes == null) {
			mRes = context.getResources();
		}

		// Classifies the widget by its maximum size in pixels, and the first test that fits wins.
		// For example, with 5x5 cells of 100x120 and options of 95x110, the mode becomes 55 even
		// if the size also fits the 4x5 cell.
		if (mRes.getBoolean(R.bool.homescreen_has_gridmode)) {
			int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

			Log.secD("ActiveApplication", "onAppWidgetOptionsChanged  maxWidth: " + maxWidth + " maxHeight: "+maxHeight);

			int grid55width = mRes.getDimensionPixelSize(R.dimen.home_grid_5x5_cell_width);
			int grid55height = mRes.getDimensionPixelSize(R.dimen.home_grid_5x5_cell_height);
			int grid45width = mRes.getDimensionPixelSize(R.dimen.home_grid_4x5_cell_width);
			int grid45height = mRes.getDimensionPixelSize(R.dimen.home_grid_4x5_cell_height);

			if (maxWidth <= grid55width && maxHeight <= grid55height) {
				mHomeGridMode = 55;
			} else if (maxWidth <= grid45width && maxHeight <= grid45height) {
				mHomeGridMode = 45;
			} else {
				mHomeGridMode = 44;
			}
			// Rebuilds the layout for the new grid mode; without grid mode the mode is reset to 0
			// and the views are left alone.
			init(context);
		} else {
			mHomeGridMode = 0;
		}
	}

	protected void updateNumberText(int runningCount) {
		String count = toDigitString(runningCount);
		Log.secD("ActiveApplication", "Active Applications count = " + count);
		// Before init has run the count is dropped, since there is no layout to write it into.
		if (mViews1x1 != null) {
			mViews1x1.setTextViewText(mNumberView, count);
			updateWidget(mViews1x1);
		}
	}

	/**
	 * A null bundle means "no warning" and restores the default look. When a warning arrives
	 * without a level, nothing is changed. level1 and level2 pick step 2 and step 3 images, and
	 * any other level picks step 1. This always edits mViews1x1 directly, so callers must have run
	 * init first.
	 */
	static RemoteViews updateSlideText(Bundle data) {
		Log.secD("ActiveApplication", "START updateSlideText()");

		String warning_level;

		if (data == null) {
			isWarning=false;
		} else {
			isWarning = data.getBoolean("warning");
		}

		if (isWarning) {
			warning_level = data.getString("warning_level");

			if (warning_level != null) {
				if (warning_level.equals("level1")) {
					mViews1x1.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
					mViews1x1.setTextColor(mSlideTextView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_2));
					mViews1x1.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_02_1x1);
				} else if (warning_level.equals("level2")) {
					// On level 2 only non-tablets also color the number with the warning color.
					if (!isTablet()) {
						mViews1x1.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
					} else {
						mViews1x1.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
					}
					mViews1x1.setTextColor(mSlideTextView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
					mViews1x1.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_03_1x1);
				} else {
					mViews1x1.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
					mViews1x1.setTextColor(mSlideTextView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_1));
					mViews1x1.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_01_1x1);
				}
			}
		} else {
			updateDefaultText(mViews1x1, 1);
		}
		return mViews1x1;
	}

	/**
	 * Only spanX 1 resets the indicator image; the slide text color depends on whether
	 * ProgramMonitorUtil reports any running packages.
	 */
	protected static RemoteViews updateDefaultText(RemoteViews views,
			int spanX) {
		Log.secD("ActiveApplication", "START updateDefaultText()");
		views.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));

		if (ProgramMonitorUtil.getRunningPackageCount()>0) {
			views.setTextColor(mSlideTextView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_1));
		} else {
			views.setTextColor(mSlideTextView, mRes.getColor(R.color.program_monitor_slide_text_color_normal));
		}

		if (spanX == 1) {
			views.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_01_1x1);
		}

		// Only for the "pl" language is the slide text replaced, with the active_apps_newline
		// string; other locales keep the layout's text.
		if ("pl".equals(mCtxt.getResources().getConfiguration().locale.getLanguage())) {
			views.setTextViewText(mSlideTextView, mRes.getText(R.string.active_apps_newline));
		}

		return views;
	}

	/**
	 * Reused by both start and stop, so the stop in the DISABLED branch targets the same component
	 * that startWidgetsUpdating chose.
	 */
	private Intent serviceIntent = new Intent();

	private void startWidgetsUpdating() {
		Log.secD("ActiveApplication", "startWidgetsUpdating()");
		// Prefers the taskmanager service when that package is installed, otherwise the
		// controlpanel service; the extra asks it to reply with broadcasts.
		if (hasPackage(mCtxt, "com.sec.android.app.taskmanager")) {
			serviceIntent.setClassName("com.sec.android.app.taskmanager", "com.sec.android.app.taskmanager.service.TaskManagerRemoteService");
		} else {
			serviceIntent.setClassName("com.sec.android.app.controlpanel",
					"com.sec.android.app.controlpanel.service.ControlPanelRemoteService");
		}
		serviceIntent.putExtra("startBroadcastResponse", true);

		try {
			mCtxt.getApplicationContext().startService(serviceIntent);
		} catch (SecurityException e) {
			Log.secD("ActiveApplication", " SecurityException ");
			e.printStackTrace();
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.secD("ActiveApplication", "START onReceive()" + "_intent : " + intent);

		// With a null context only the action-null check runs, and nothing is handled or
		// forwarded.
		if (context != null) {
			if (mCtxt == null) {
				mCtxt = context;
			}
			if (mTaskCloser == null) {
				mTaskCloser = new TaskCloserActivity(context);
			}

			appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context,this.getClass()));
		}

		String action = intent.getAction();
		if (action == null) {
			Log.secD("ActiveApplication", "ProgramMonitorProvider onReceive : action is null");
		} else if (context != null) {

			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
				// widget started
				Log.secD("ActiveApplication", "ACTION_APPWIDGET_ENABLED");
				// Records the rotation for later UPDATE comparisons and persists ENABLED before
				// starting the service.
				isWidgetEnabled = WIDGET_ENABLED;
				mPrevOrientation = ((WindowManager) mCtxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
				SharedPreferences pref = context.getSharedPreferences("PrefWidgetEnabled", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putInt("WidgetEnabled", isWidgetEnabled);
				edit.commit();

				startWidgetsUpdating();
			} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				// widget status change
				Log.secD("ActiveApplication", "ACTION_APPWIDGET_UPDATE");
				Display display = ((WindowManager) mCtxt
						.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// A rotation change defers the push. For example, ENABLED at rotation 0 and then
				// UPDATE at rotation 1 sets mNeedUpdate and stores 1 without calling init; a later
				// UPDATE at rotation 1 runs init.
				if (mPrevOrientation != display.getRotation()) {
					mNeedUpdate = true;
					mPrevOrientation = display.getRotation();
				} else {
					init(context);
				}
			} else if (action
					.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
				Log.secD("ActiveApplication", "APPWIDGET_RESIZE");
				SharedPreferences spfX = context
						.getSharedPreferences("ActiveApplicationWidgetSizeX", Context.MODE_PRIVATE);
				SharedPreferences spfY = context
						.getSharedPreferences("ActiveApplicationWidgetSizeY", Context.MODE_PRIVATE);
				Editor editX = spfX.edit();
				Editor editY = spfY.edit();

				if (mViews1x1 == null) {
					init(context);
					// Marks that the layout was built here, so the next CHECK_PROCESS forces a
					// full restart.
					isConfiguration = true;
				}
				int spanX = intent.getIntExtra("widgetspanx", 0);
				int spanY = intent.getIntExtra("widgetspany", 0);
				int wId = intent.getIntExtra("widgetId", -1);
				int containX = spfX.getInt(Integer.toString(wId), -1);
				int containY = spfY.getInt(Integer.toString(wId), -1);

				if (mSpanMapX == null || mSpanMapY == null) {
					initSpanMap(context);
				}
				Log.secI("ActiveApplication", "wId=" + wId + ", spanX=" + spanX + ", spanY=" + spanY);
				// Spans are written only for an axis that already has a stored entry. For example,
				// widget 12 with a stored X but no Y gets only X updated; a widget with neither
				// entry is ignored.
				if (wId > -1 && containX > -1 && containY > -1) {
					mSpanMapX.put(Integer.toString(wId), spanX);
					editX.putInt(Integer.toString(wId), spanX);
					editX.commit();
					mSpanMapY.put(Integer.toString(wId), spanY);
					editY.putInt(Integer.toString(wId), spanY);
					editY.commit();
					updateWidget(mViews1x1);
				} else if (wId > -1 && containX > -1) {
					mSpanMapX.put(Integer.toString(wId), spanX);
					editX.putInt(Integer.toString(wId), spanX);
					editX.commit();
					updateWidget(mViews1x1);
				} else if (wId > -1 && containY > -1) {
					mSpanMapY.put(Integer.toString(wId), spanY);
					editY.putInt(Integer.toString(wId), spanY);
					editY.commit();
					updateWidget(mViews1x1);
				}

			} else if (action.equals("com.sec.android.intent.action.HOME_RESUME")) {
				Log.secD("ActiveApplication", "LAUNCHER_RESUME");

				// After a process restart the state is INIT, so the persisted flag is read and
				// init runs only if it was ENABLED.
				if (mViews1x1 == null && isWidgetEnabled == WIDGET_INIT) {
					SharedPreferences pref = context.getSharedPreferences("PrefWidgetEnabled", Context.MODE_PRIVATE);
					isWidgetEnabled = pref.getInt("WidgetEnabled", WIDGET_INIT);
					if (isWidgetEnabled == WIDGET_ENABLED) {
						init(context);
					}
				}

				// Each home resume restarts the service so counts keep arriving, and pushes any
				// update deferred by rotation.
				if ((mViews1x1 != null) && (isWidgetEnabled != WIDGET_DISABLED)) {

					if (mNeedUpdate) {
						updateWidget(mViews1x1);
						mNeedUpdate = false;
					}

					startWidgetsUpdating();
				}
			} else if (action.equals("com.sec.android.intent.action.HOME_PAUSE")) {
				if (mViews1x1 != null) {
					Log.secD("ActiveApplication", "Widget update running on LAUNCHER_PAUSE");
				}
			} else if (action.equals("com.sec.android.app.controlpanel.service.CPU_USAGE_WARN")) {
				// A warning that arrives before setup forces a restart, which sets ENABLED, so the
				// check below passes.
				if (mViews1x1 == null || isWidgetEnabled == WIDGET_INIT) {
					forceRestart(context);
				}
				if ((mViews1x1 != null) && (isWidgetEnabled != WIDGET_DISABLED)) {
					ProgramMonitorUtil.setCpuWarning(intent.getBooleanExtra("cpu_warning", false));

					// Rendering is posted to mHandler and runs after onReceive returns;
					// updateSlideText reads the bundle fields "warning" and "warning_level".
					Message msg = mHandler.obtainMessage(PROCESS_CPU_WARNING);
					data.clear();
					data.putBoolean("warning", intent.getBooleanExtra("cpu_warning", false));
					data.putString("warning_level", intent.getStringExtra("cpu_warning_level"));
					data.putString("warning_msg", intent.getStringExtra("cpu_warning_msg"));
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
				// widget disabled
				Log.secD("ActiveApplication", "ACTION_APPWIDGET_DISABLED");
				isWidgetEnabled = WIDGET_DISABLED;
				SharedPreferences pref = context.getSharedPreferences("PrefWidgetEnabled", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putInt("WidgetEnabled", isWidgetEnabled);
				edit.commit();


				if (hasPackage(mCtxt, "com.sec.android.app.taskmanager")) {
					serviceIntent.setClassName("com.sec.android.app.taskmanager", "com.sec.android.app.taskmanager.service.TaskManagerRemoteService");
				} else {
					serviceIntent.setClassName("com.sec.android.app.controlpanel", "com.sec.android.app.controlpanel.service.ControlPanelRemoteService");
				}
				// Stops whichever service the package check selects, matching the one
				// startWidgetsUpdating started.
				mCtxt.getApplicationContext().stopService(serviceIntent);
			} else if (action.equals("com.sec.android.app.controlpanel.service.CHECK_PROCESS")) {
				// restart service
				if (mViews1x1 == null || isConfiguration) {
					forceRestart(context);
				}
			} else if (action.equals("com.sec.android.app.controlpanel.service.RUNNING_COUNT")) {
				Log.secD("ActiveApplication", "RUNNING_APPS_COUNT");
				// A drop from non-zero to zero posts a message with null data, which resets the
				// warning look. For example, a count of 3 followed by 0 clears the warning. The
				// handler runs after init below has set the views.
				if (mRunningCount != 0 && intent.getIntExtra("runningAppsCount", 0) == 0) {
					Message msg = mHandler.obtainMessage(PROCESS_CPU_WARNING);
					msg.setData(null);
					mHandler.sendMessage(msg);
				}
				mRunningCount = intent.getIntExtra("runningAppsCount", 0);
				// Mirrors the count into ProgramMonitorUtil so other code reads the same value.
				ProgramMonitorUtil.sRunningCount = mRunningCount;
				Log.secD("ActiveApplication", "runningCount" + mRunningCount);
				if (mViews1x1 == null) {
					init(context);
				}
				updateNumberText(mRunningCount);
			} else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				if (mViews1x1!=null && isWidgetEnabled != WIDGET_DISABLED) {
					Log.secD("ActiveApplication", "CHANGE_LOCALE");
					// Null data re-applies the default look, which includes the locale-dependent
					// slide text.
					updateWidget(updateSlideText(null));
				}
			} else if ("com.sec.android.app.controlpanel.service.TASKMANAGER_STARTED".equals(action)) {
				Log.secD("ActiveApplication", "TASKMANAGER_STARTED_NOTIFICATION mViews = " + mViews1x1 + "isWidgetEnabled = " + isWidgetEnabled);
				if ((mViews1x1 != null) && (isWidgetEnabled != WIDGET_DISABLED)) {

					Log.secD("ActiveApplication", "---startWidgetsUpdating");

					startWidgetsUpdating();
				}
			} else if (action.equals("com.sec.android.app.controlpanel.service.ENDALL_PROCESS_REFRESH")) {
				// mTaskCloser is non-null here, since it was created above whenever the context is
				// non-null.
				mTaskCloser.mEndAllPressed_Flag = false;
			} else if (action.equals("com.sec.android.widgetapp.activeapplicationwidget.taskcloser.ACTION_ENDALL")) {
				updateWidget(mViews1x1);
			} else if (action.equals("com.sec.android.intent.action.LAUNCHER_CHANGED")) {
				if (mViews1x1 != null && isWidgetEnabled != WIDGET_DISABLED) {
					init(context);
					startWidgetsUpdating();
				}
			}

			// Every intent is forwarded, including those handled above; a missing package is only
			// logged.
			if (mTaskCloser != null) {
				try {
					mTaskCloser.onReceive(context, intent);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Re-reads the bound ids and pushes views1x1 by span: an id with no spans is updated; spanY
	 * above 1 is skipped; otherwise spanX of 1 or less is updated; a spanY that isn't 1 is
	 * updated. So (1,1) is updated while (2,1) and (1,2) are skipped. This needs appWidgetManager
	 * from init.
	 */
	protected void updateWidget(RemoteViews views1x1) {
		appWidgetIds = AppWidgetManager.getInstance(mCtxt).getAppWidgetIds(new ComponentName(mCtxt, this.getClass()));
		if (mSpanMapX == null || mSpanMapY == null) {
			initSpanMap(mCtxt);
		}

		if (appWidgetIds.length > 0) {
			try {
				Log.secD("ActiveApplication", "updateWidget() - appWidgetIds.length:" + appWidgetIds.length);
				for(int i = 0; i < appWidgetIds.length; i++){
					int appWidgetId = appWidgetIds[i];
					Log.secD("ActiveApplication", "START updateWidget() - appWidgetId:" + appWidgetId);
					Log.secD("ActiveApplication", "mSpanMapX:"+mSpanMapX.get(Integer.toString(appWidgetId))+" mSpanMapY:"+mSpanMapY.get(Integer.toString(appWidgetId)));

					if (mSpanMapX.get(Integer.toString(appWidgetId)) == null && mSpanMapY.get(Integer.toString(appWidgetId)) == null) {
						appWidgetManager.updateAppWidget(appWidgetId, views1x1);
					} else if (mSpanMapY.get(Integer.toString(appWidgetId)) > 1){
						// widgets taller than one cell are left as they are
					} else if (mSpanMapX.get(Integer.toString(appWidgetId)) <= 1){
						appWidgetManager.updateAppWidget(appWidgetId, views1x1);
					} else if (mSpanMapY.get(Integer.toString(appWidgetId)) != 1){
						appWidgetManager.updateAppWidget(appWidgetId, views1x1);
					}
				}
			} catch (RuntimeException r) {
				Log.i("ActiveApplication", "pass updateWidget() - system server not available");
			}
		} else {
			Log.secD("ActiveApplication", "updateWidget() - appWidgetIds.length == 0");
		}
	}

	public ProgramMonitorProvider() {
		// Created on the constructing thread and bound to its looper, so posted messages run after
		// the current broadcast finishes.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case PROCESS_CPU_WARNING:
						RemoteViews views = updateSlideText(msg.getData());
						updateWidget(views);
						break;
					default:
						break;
				}
			}
		};
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.secD("ActiveApplication", "START onUpdate()");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		if (mSpanMapX == null || mSpanMapY == null) {
			initSpanMap(context);
		}

		SharedPreferences spfX = context
				.getSharedPreferences("ActiveApplicationWidgetSizeX", Context.MODE_PRIVATE);
		SharedPreferences spfY = context
				.getSharedPreferences("ActiveApplicationWidgetSizeY", Context.MODE_PRIVATE);
		Editor editX = spfX.edit();
		Editor editY = spfY.edit();

		// Seeds a span of 1 for each axis with no stored value; a stored Y is loaded into the map,
		// while a stored X leaves the map as it was.
		for (int widgetId : appWidgetIds) {
			String widgetIdStr = Integer.toString(widgetId);
			int spanX = spfX.getInt(widgetIdStr, -1);
			int spanY = spfY.getInt(widgetIdStr, -1);

			if (spanX == -1) {
				mSpanMapX.put(widgetIdStr, 1);
				editX.putInt(widgetIdStr, 1);
			}
			if (spanY == -1) {
				mSpanMapY.put(widgetIdStr, 1);
				editY.putInt(widgetIdStr, 1);
			} else {
				mSpanMapY.put(widgetIdStr, spanY);
			}
		}
		editX.commit();
		editY.commit();

		// Makes the task closer available even when onUpdate arrives before any onReceive setup.
		if (mTaskCloser == null) {
			mTaskCloser = new TaskCloserActivity(context);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences spfX = context
				.getSharedPreferences("ActiveApplicationWidgetSizeX", Context.MODE_PRIVATE);
		SharedPreferences spfY = context
				.getSharedPreferences("ActiveApplicationWidgetSizeY", Context.MODE_PRIVATE);
		Editor edit_X = spfX.edit();
		Editor edit_Y = spfY.edit();
		if (mSpanMapX == null || mSpanMapY == null) {
			initSpanMap(context);
		}
		// Removes each deleted id from both maps and both preference files, so a reused id starts
		// without stale spans.
		for (int widgetId : appWidgetIds) {
			if (mSpanMapX.containsKey(Integer.toString(widgetId))) {
				mSpanMapX.remove(Integer.toString(widgetId));
				edit_X.remove(Integer.toString(widgetId));
			}
			if (mSpanMapY.containsKey(Integer.toString(widgetId))) {
				mSpanMapY.remove(Integer.toString(widgetId));
				edit_Y.remove(Integer.toString(widgetId));
			}
		}
		edit_X.commit();
		edit_Y.commit();
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// The last instance is gone, so all spans in memory and in both files are dropped.
		if (mSpanMapX != null) {
			mSpanMapX.clear();
		}
		if (mSpanMapY != null) {
			mSpanMapY.clear();
		}
		SharedPreferences spfX = context
				.getSharedPreferences("ActiveApplicationWidgetSizeX", Context.MODE_PRIVATE);
		SharedPreferences spfY = context
				.getSharedPreferences("ActiveApplicationWidgetSizeY", Context.MODE_PRIVATE);
		Editor edit_X = spfX.edit();
		edit_X.clear();
		edit_X.commit();
		Editor edit_Y = spfY.edit();
		edit_Y.clear();
		edit_Y.commit();
		super.onDisabled(context);
	}

	/**
	 * With a null context the maps are left unchanged. Otherwise both maps are rebuilt from
	 * scratch, so ids no longer bound vanish from memory but stay in the files; a missing stored
	 * value defaults to 1.
	 */
	private void initSpanMap(Context context) {
		if (context != null) {
			SharedPreferences spfX = context
					.getSharedPreferences("ActiveApplicationWidgetSizeX", Context.MODE_PRIVATE);
			SharedPreferences spfY = context
					.getSharedPreferences("ActiveApplicationWidgetSizeY", Context.MODE_PRIVATE);
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName thisWidget = new ComponentName(context,
					ProgramMonitorProvider.class);
			int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			mSpanMapX = new HashMap<String, Integer>();
			mSpanMapY = new HashMap<String, Integer>();
			for (int widgetId : widgetIds) {
				String str_widgetId = Integer.toString(widgetId);
				Log.secI("ActiveApplication", "widgetIds=" + str_widgetId);
				int spanX = spfX.getInt(str_widgetId, -1);
				int spanY = spfY.getInt(str_widgetId, -1);

				if (spanX != -1) {
					mSpanMapX.put(str_widgetId, spanX);
				} else {
					mSpanMapX.put(str_widgetId, 1);
				}
				if (spanY != -1) {
					mSpanMapY.put(str_widgetId, spanY);
				} else {
					mSpanMapY.put(str_widgetId, 1);
				}
			}
		}
	}

	/**
	 * Persists ENABLED, rebuilds the layout and restarts the service, then clears isConfiguration
	 * so CHECK_PROCESS stops forcing restarts.
	 */
	private void forceRestart(Context context) {
		Log.secD("ActiveApplication", "Restart widget by broadcast intent sent from ControlPanelRemoteService");
		isWidgetEnabled = WIDGET_ENABLED;
		SharedPreferences pref = context.getSharedPreferences("PrefWidgetEnabled", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("WidgetEnabled", isWidgetEnabled);
		edit.commit();

		init(context);
		startWidgetsUpdating();

		isConfiguration = false;
	}

	/**
	 * String.format uses the default locale, so the digits follow its numbering system.
	 */
	public static final String toDigitString(int number) {
		return String.format("%d", number);
	}

	/**
	 * A plain substring test on the ro.build.characteristics system property.
	 */
	public static final boolean isTablet()
	{
		String deviceType = SystemProperties.get("ro.build.characteristics");

		if ( deviceType != null && deviceType.contains("tablet"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean hasPackage(Context c, String packageName)
	{
		PackageManager pm = c.getPackageManager();
		boolean hasPkg = true;
		try
		{
			// getApplicationInfo throws NameNotFoundException when the package is absent, which
			// turns the result false.
			pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
		}
		catch (NameNotFoundException e)
		{
			hasPkg = false;
		}
		return hasPkg;
	}

}
