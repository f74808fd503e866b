/*
 * Checks how ProgramMonitorProvider answers each broadcast it handles. Each test sends the real
 * intent through the application, idles the main looper, and then reads what was left behind:
 * shared preferences, the services and activities recorded by the shadow application, and the
 * widget views held by ShadowAppWidgetManager. The provider keeps its state in static fields that
 * outlive a single test, so setUp resets them by reflection. Several tests call restartProcess
 * again partway through, which mimics a new process that still has the saved preferences and the
 * placed widgets. Small helpers build each intent, and text, textColor and image read back one
 * widget's views.
 */
package com.sec.android.widgetapp.activeapplicationwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.widgetapp.activeapplicationwidget.taskcloser.TaskCloserActivity;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemProperties;

/** Each job of the widget, sent as Android delivers it: a broadcast to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ProgramMonitorProviderTest {

	private static final String TASK_MANAGER = "com.sec.android.app.taskmanager";
	private static final String CONTROL_PANEL = "com.sec.android.app.controlpanel";
	/**
	 * Prefix shared by the control panel service's action names and class names; the tests append
	 * RUNNING_COUNT, CPU_USAGE_WARN and the other suffixes.
	 */
	private static final String SERVICE = "com.sec.android.app.controlpanel.service.";
	/**
	 * The action the test expects a tap on the widget layout to broadcast.
	 */
	private static final String CLICK_WIDGET = "com.sec.android.widgetapp.activeapplicationwidget.taskcloser.CLICK_WIDGET";

	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		// Must come before any broadcast in the test; statics left by an earlier test would
		// otherwise let a broadcast find views or counts that this test never created.
		restartProcess();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** The provider keeps its state in static fields, as one process does: this empties them. */
	private static void restartProcess() {
		// Each name must be a field declared on the class itself; a missing name fails setUp with
		// an AssertionError wrapping NoSuchFieldException.
		for (String name : new String[] {"mCtxt", "mRes", "mTaskCloser", "mProgramMonitorUtil", "appWidgetManager", "mViews1x1"}) {
			setStatic(ProgramMonitorProvider.class, name, null);
		}
		for (String name : new String[] {"mHomeGridMode", "mRunningCount", "isWidgetEnabled", "mPrevOrientation"}) {
			// Field.set unboxes the Integer 0 into each primitive field.
			setStatic(ProgramMonitorProvider.class, name, 0);
		}
		for (String name : new String[] {"isWarning", "isConfiguration", "mNeedUpdate"}) {
			setStatic(ProgramMonitorProvider.class, name, false);
		}
		// The span maps get fresh empty maps rather than null, so entries from an earlier test are
		// gone.
		setStatic(ProgramMonitorProvider.class, "mSpanMapX", new HashMap<String, Integer>());
		setStatic(ProgramMonitorProvider.class, "mSpanMapY", new HashMap<String, Integer>());
		// ProgramMonitorUtil keeps its own copies of the count and the warning, which must be
		// reset too.
		setStatic(ProgramMonitorUtil.class, "sRunningCount", 0);
		setStatic(ProgramMonitorUtil.class, "sWarningCpu", false);
	}

	@Test
	public void enableSavesStateAndStartsTheInstalledManagersService() {
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));

		// 2 is the saved value for the enabled state; disable stores 1, as a later test shows.
		assertEquals(2, prefs("PrefWidgetEnabled").getInt("WidgetEnabled", 0));
		// With no task manager installed, the control panel's remote service is started with an
		// extra asking it to broadcast its answer.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SERVICE + "ControlPanelRemoteService", started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("startBroadcastResponse", false));

		// Once the task manager package exists, enabling again starts its service instead.
		install(TASK_MANAGER);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals("com.sec.android.app.taskmanager.service.TaskManagerRemoteService",
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void updateStoresOneByOneSpansAndWiresTheTap() {
		int[] ids = place(2);
		// createWidgets has already sent an update, so the spans are cleared to prove that this
		// update writes them.
		prefs("ActiveApplicationWidgetSizeX").edit().clear().commit();
		prefs("ActiveApplicationWidgetSizeY").edit().clear().commit();

		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));

		for (int id : ids) {
			assertEquals(1, prefs("ActiveApplicationWidgetSizeX").getInt(Integer.toString(id), -1));
			assertEquals(1, prefs("ActiveApplicationWidgetSizeY").getInt(Integer.toString(id), -1));
		}
		// With no options received, the 1x1 views use the 4x4 home grid layout.
		assertEquals(R.layout.program_monitor_widget_1x1_for_home_grid_4x4, ProgramMonitorProvider.mViews1x1.getLayoutId());
		// Cleared so that get(0) below is the broadcast caused by the tap.
		shadowOf(app).clearBroadcastIntents();
		tap(ids[1]);
		assertEquals(CLICK_WIDGET, shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void turnOfTheScreenHoldsTheUpdateUntilHomeResume() {
		place(1);
		count(4);
		// The display turns after the first widget exists. The widget placed after the turn shows
		// an empty number until HOME_RESUME pushes the held count of 4.
		display().setRotation(Surface.ROTATION_90);
		int[] placedAfterTurn = place(1);

		assertEquals("", text(placedAfterTurn[0], R.id.number_view));

		send(new Intent("com.sec.android.intent.action.HOME_RESUME"));
		assertEquals("4", text(placedAfterTurn[0], R.id.number_view));
	}

	@Test
	public void runningCountShowsTheNumberAndItsDropToZeroRestoresTheDefaultLook() {
		int id = place(1)[0];

		count(5);
		assertEquals("5", text(id, R.id.number_view));

		warn("level2");
		count(6);
		// Rebuilds the host view from the last RemoteViews, as a rotation would, so the check sees
		// the full look the provider last pushed.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals("6", text(id, R.id.number_view));
		assertEquals(R.drawable.widget_cpu_step_03_1x1, image(id));

		// A count of 0 brings back the step 01 image even though the level2 warning was never
		// cleared.
		count(0);
		assertEquals("0", text(id, R.id.number_view));
		assertEquals(R.drawable.widget_cpu_step_01_1x1, image(id));
	}

	@Test
	public void defaultLabelColourFollowsTheRunningCount() {
		int id = place(1)[0];

		count(12);
		// After a count of 12 and a cleared warning, the label takes the noti_1 colour; a count of
		// 0 then returns it to the normal colour.
		send(new Intent(SERVICE + "CPU_USAGE_WARN").putExtra("cpu_warning", false));
		assertEquals(color(R.color.program_monitor_slide_text_color_noti_1), textColor(id, R.id.slide_text_view));

		count(0);
		assertEquals(color(R.color.program_monitor_slide_text_color_normal), textColor(id, R.id.slide_text_view));
	}

	@Test
	public void cpuWarningLevelsSetColoursAndStepImage() {
		int id = place(1)[0];
		// The widget stays placed, but the provider's statics are emptied, so it holds no views.
		restartProcess();
		// Cleared so that the service check below sees only what the warning started.
		shadowOf(app).clearStartedServices();

		// The first warning finds no views yet: the widget is rebuilt and the service started.
		warn("level1");
		assertTrue(shadowOf(app).getNextStartedService() != null);
		assertLook(id, R.color.program_monitor_number_text_color, R.color.program_monitor_slide_text_color_noti_2, R.drawable.widget_cpu_step_02_1x1);

		// level1 gives the noti_2 label and step 02 image. level2 colours both the number and the
		// label noti_3 and shows step 03. An unknown level such as level9 falls back to noti_1 and
		// step 01.
		warn("level2");
		assertLook(id, R.color.program_monitor_slide_text_color_noti_3, R.color.program_monitor_slide_text_color_noti_3, R.drawable.widget_cpu_step_03_1x1);

		warn("level9");
		assertLook(id, R.color.program_monitor_number_text_color, R.color.program_monitor_slide_text_color_noti_1, R.drawable.widget_cpu_step_01_1x1);

		// On a tablet build, level2 leaves the number in its normal colour while the label and
		// image still change.
		ShadowSystemProperties.override("ro.build.characteristics", "tablet");
		warn("level2");
		assertLook(id, R.color.program_monitor_number_text_color, R.color.program_monitor_slide_text_color_noti_3, R.drawable.widget_cpu_step_03_1x1);
	}

	@Test
	public void tapChecksProcessesAndOpensTaskManagerElseJobManagerElseNothing() {
		int id = place(1)[0];

		// With neither package installed, a tap only broadcasts CHECK_PROCESS and opens nothing.
		tap(id);
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.sec.minimode.taskcloser.CHECK_PROCESS", last.getAction());
		assertNull(shadowOf(app).getNextStartedActivity());

		// With only the control panel installed, a tap opens JobManagerActivity flagged with
		// monitor_widget_start.
		install(CONTROL_PANEL);
		tap(id);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("com.sec.android.app.controlpanel.activity.JobManagerActivity", opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("monitor_widget_start", false));

		// When the task manager is installed alongside the control panel, it wins.
		install(TASK_MANAGER);
		tap(id);
		assertEquals("com.sec.android.app.taskmanager.activity.TaskManagerActivity",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resizeStoresSpansOfKnownWidgetsAndLeavesTallOnesAsTheyAre() {
		int id = place(1)[0];
		// Every pushed update now builds a new view, so assertSame shows that nothing was pushed
		// and assertNotSame shows that something was.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		View before = widgets.getViewFor(id);

		// A resize to 2x2 stores the spans but pushes no update; going back to 1x1 does push one.
		resize(id, 2, 2);
		assertEquals(2, prefs("ActiveApplicationWidgetSizeX").getInt(Integer.toString(id), -1));
		assertEquals(2, prefs("ActiveApplicationWidgetSizeY").getInt(Integer.toString(id), -1));
		assertSame(before, widgets.getViewFor(id));

		resize(id, 1, 1);
		assertEquals(1, prefs("ActiveApplicationWidgetSizeY").getInt(Integer.toString(id), -1));
		assertNotSame(before, widgets.getViewFor(id));

		// Id 99 was never placed, so its resize stores nothing.
		resize(99, 1, 1);
		assertFalse(prefs("ActiveApplicationWidgetSizeX").contains("99"));
		assertFalse(prefs("ActiveApplicationWidgetSizeY").contains("99"));
	}

	@Test
	public void homeGridModeFollowsTheWidgetsMaximumSize() {
		int id = place(1)[0];

		// Only these points are tested: a maximum width of 64 selects the 5x5 grid, 65 with height
		// 80 selects 4x5, and 80 by 81 selects 4x4.
		options(id, 64, 80);
		assertEquals(R.layout.program_monitor_widget_1x1_for_home_grid_5x5, ProgramMonitorProvider.mViews1x1.getLayoutId());
		options(id, 65, 80);
		assertEquals(R.layout.program_monitor_widget_1x1_for_home_grid_4x5, ProgramMonitorProvider.mViews1x1.getLayoutId());
		options(id, 80, 81);
		assertEquals(R.layout.program_monitor_widget_1x1_for_home_grid_4x4, ProgramMonitorProvider.mViews1x1.getLayoutId());
	}

	@Test
	public void localeChangeRestoresTheDefaultLookWithThePolishLabel() {
		int id = place(1)[0];
		warn("level2");

		// Switches the resource configuration so that getString below returns the Polish text. The
		// rebuild after the locale change also drops the level2 warning image back to step 01.
		RuntimeEnvironment.setQualifiers("pl");
		send(new Intent(Intent.ACTION_LOCALE_CHANGED));

		assertEquals(app.getString(R.string.active_apps_newline), text(id, R.id.slide_text_view));
		assertEquals(R.drawable.widget_cpu_step_01_1x1, image(id));
	}

	@Test
	public void launcherBackOrChangedStartsTheServiceAgain() {
		place(1);
		shadowOf(app).clearStartedServices();
		// Each of these three actions starts the service again, while HOME_PAUSE starts nothing.
		for (String action : new String[] {"com.sec.android.intent.action.HOME_RESUME",
				"com.sec.android.intent.action.LAUNCHER_CHANGED", SERVICE + "TASKMANAGER_STARTED"}) {
			send(new Intent(action));
			assertTrue(action, shadowOf(app).getNextStartedService() != null);
		}
		send(new Intent("com.sec.android.intent.action.HOME_PAUSE"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void homeResumeAfterRestartRebuildsFromTheSavedState() {
		int id = place(1)[0];
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		View before = widgets.getViewFor(id);
		shadowOf(app).clearStartedServices();

		restartProcess();
		// A saved value of 1, the disabled state, makes HOME_RESUME neither rebuild the widget nor
		// start the service. A value of 2 does both.
		prefs("PrefWidgetEnabled").edit().putInt("WidgetEnabled", 1).commit();
		send(new Intent("com.sec.android.intent.action.HOME_RESUME"));
		assertSame(before, widgets.getViewFor(id));
		assertNull(shadowOf(app).getNextStartedService());

		restartProcess();
		prefs("PrefWidgetEnabled").edit().putInt("WidgetEnabled", 2).commit();
		send(new Intent("com.sec.android.intent.action.HOME_RESUME"));
		assertNotSame(before, widgets.getViewFor(id));
		assertTrue(shadowOf(app).getNextStartedService() != null);
	}

	@Test
	public void checkProcessRestartsTheWidgetOnlyWithoutViews() {
		int id = place(1)[0];
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		View before = widgets.getViewFor(id);
		restartProcess();
		// Cleared so that the 2 read afterwards can only have been written by CHECK_PROCESS.
		prefs("PrefWidgetEnabled").edit().clear().commit();
		shadowOf(app).clearStartedServices();

		send(new Intent(SERVICE + "CHECK_PROCESS"));
		assertEquals(2, prefs("PrefWidgetEnabled").getInt("WidgetEnabled", 0));
		assertTrue(shadowOf(app).getNextStartedService() != null);
		assertNotSame(before, widgets.getViewFor(id));

		// The first CHECK_PROCESS rebuilt the views, so a second one finds them and starts
		// nothing.
		send(new Intent(SERVICE + "CHECK_PROCESS"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void disableSavesStateStopsTheServiceAndClearsSpans() {
		// Installed so that the stopped service is the task manager's rather than the control
		// panel's.
		install(TASK_MANAGER);
		place(2);

		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

		assertEquals(1, prefs("PrefWidgetEnabled").getInt("WidgetEnabled", 0));
		assertEquals("com.sec.android.app.taskmanager.service.TaskManagerRemoteService",
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(prefs("ActiveApplicationWidgetSizeX").getAll().isEmpty());
		assertTrue(prefs("ActiveApplicationWidgetSizeY").getAll().isEmpty());
	}

	@Test
	public void deleteForgetsOnlyThatWidgetsSpans() {
		int[] ids = place(2);

		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));

		assertFalse(prefs("ActiveApplicationWidgetSizeX").contains(Integer.toString(ids[0])));
		assertFalse(prefs("ActiveApplicationWidgetSizeY").contains(Integer.toString(ids[0])));
		assertTrue(prefs("ActiveApplicationWidgetSizeX").contains(Integer.toString(ids[1])));
	}

	@Test
	public void endAllClearsTheFlagAndPushesTheWidget() throws Exception {
		int id = place(1)[0];
		// mTaskCloser was set by the broadcasts that place() caused; the field write below needs
		// it to be non-null.
		TaskCloserActivity taskCloser = (TaskCloserActivity) staticField(ProgramMonitorProvider.class, "mTaskCloser").get(null);
		taskCloser.mEndAllPressed_Flag = true;

		send(new Intent(SERVICE + "ENDALL_PROCESS_REFRESH"));
		assertFalse(taskCloser.mEndAllPressed_Flag);

		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		View before = widgets.getViewFor(id);
		// ACTION_ENDALL pushes an update, which shows up here as a new view.
		send(new Intent("com.sec.android.widgetapp.activeapplicationwidget.taskcloser.ACTION_ENDALL"));
		assertNotSame(before, widgets.getViewFor(id));
	}

	@Test
	public void intentWithoutActionChangesNothing() {
		place(1);
		restartProcess();
		shadowOf(app).clearStartedServices();

		// An explicit intent with no action must leave the statics empty and start no service.
		send(new Intent(app, ProgramMonitorProvider.class));

		assertNull(ProgramMonitorProvider.mViews1x1);
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Text colours are compared as resolved ARGB values, and the image by the resource id it was
	 * created from.
	 */
	private void assertLook(int id, int numberColor, int labelColor, int drawable) {
		assertEquals(color(numberColor), textColor(id, R.id.number_view));
		assertEquals(color(labelColor), textColor(id, R.id.slide_text_view));
		assertEquals(drawable, image(id));
	}

	/** The launcher places widgets: Robolectric, as Android, sends APPWIDGET_ENABLED and APPWIDGET_UPDATE. */
	private int[] place(int howMany) {
		return widgets.createWidgets(ProgramMonitorProvider.class, R.layout.program_monitor_widget_1x1, howMany);
	}

	private void count(int runningApps) {
		send(new Intent(SERVICE + "RUNNING_COUNT").putExtra("runningAppsCount", runningApps));
	}

	private void warn(String level) {
		send(new Intent(SERVICE + "CPU_USAGE_WARN").putExtra("cpu_warning", true).putExtra("cpu_warning_level", level));
	}

	private void resize(int id, int spanX, int spanY) {
		send(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").putExtra("widgetId", id)
				.putExtra("widgetspanx", spanX).putExtra("widgetspany", spanY));
	}

	private void options(int id, int maxWidth, int maxHeight) {
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
	}

	private void tap(int id) {
		// The click fires the pending intent the provider set on this layout; idle then delivers
		// any broadcast that results.
		widgets.getViewFor(id).findViewById(R.id.program_monitor_layout).performClick();
		idle();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Every send idles, so the receiver has finished before the test reads any state.
		idle();
	}

	private void install(String packageName) {
		shadowOf(app.getPackageManager()).addPackage(packageName);
	}

	private String text(int id, int viewId) {
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	private int textColor(int id, int viewId) {
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getCurrentTextColor();
	}

	private int image(int id) {
		return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.image_noti)).getDrawable()).getCreatedFromResId();
	}

	private int color(int colorId) {
		// Resolves the colour resource to the same ARGB int that getCurrentTextColor reports.
		return app.getResources().getColor(colorId);
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private org.robolectric.shadows.ShadowDisplay display() {
		return shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setStatic(Class<?> owner, String name, Object value) {
		try {
			// The receiver argument is null because the fields are static.
			staticField(owner, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure fails the test outright instead of being passed on as a
			// checked exception.
			throw new AssertionError(e);
		}
	}

	private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		// The provider's fields are private to the test's view, so access checks are switched off.
		field.setAccessible(true);
		return field;
	}
}
