/*
 * Drives the widget provider end to end under Robolectric, as a launcher and the task manager
 * would. It installs the task manager package, places two widgets and broadcasts update and
 * enable. It then sends a running-app count read from the system property count, which defaults to
 * 3. After idling the main looper it prints each widget's number, its label text and colour, and
 * its image, then every service started, then what a tap on the first widget opened. It asserts
 * nothing; the output is for reading.
 */
package com.sec.android.widgetapp.activeapplicationwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the launcher and the task manager around the widget, no more.
 * Run: mvn -q test -Dtest=ExampleLauncher -Dcount=7 (the number of running apps)
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// The task manager is installed on this phone.
		shadowOf(app.getPackageManager()).addPackage("com.sec.android.app.taskmanager");

		// The launcher places two widgets and sends them APPWIDGET_UPDATE and APPWIDGET_ENABLED.
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
		// createWidgets returns the new ids, which are used for every later lookup.
		int[] ids = launcher.createWidgets(ProgramMonitorProvider.class, R.layout.program_monitor_widget_1x1, 2);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

		// The task manager's service answers with the number of running apps.
		int count = Integer.getInteger("count", 3);
		app.sendBroadcast(new Intent("com.sec.android.app.controlpanel.service.RUNNING_COUNT").putExtra("runningAppsCount", count));
		// sendBroadcast only queues delivery on the main looper, so without idle() the receivers
		// would not have run and the views would still show the inflated layout.
		shadowOf(app.getMainLooper()).idle();

		for (int id : ids) {
			View widget = launcher.getViewFor(id);
			TextView label = widget.findViewById(R.id.slide_text_view);
			ImageView image = widget.findViewById(R.id.image_noti);
			// getCurrentTextColor is an ARGB int, so the hex printed carries the alpha byte first.
			System.out.println("widget " + id + ": number " + ((TextView) widget.findViewById(R.id.number_view)).getText()
					+ ", label \"" + label.getText() + "\" #" + Integer.toHexString(label.getCurrentTextColor())
					+ ", image " + app.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
		}
		// Lists every service start recorded since the application began, including those caused
		// by the enable broadcast.
		for (Intent service : shadowOf(app).getAllStartedServices()) {
			System.out.println("service started: " + service.getComponent().getClassName());
		}

		// The user taps the first widget.
		launcher.getViewFor(ids[0]).findViewById(R.id.program_monitor_layout).performClick();
		shadowOf(app.getMainLooper()).idle();
		// This is null when the tap started no activity, hence the check below.
		Intent opened = shadowOf(app).getNextStartedActivity();
		System.out.println("tap opened: " + (opened == null ? "nothing" : opened.getComponent().getClassName()));
	}
}
