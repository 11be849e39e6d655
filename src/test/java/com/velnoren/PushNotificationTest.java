/*
 * Tests PushNotificationTaskService under Robolectric in three areas: boot broadcasts, the guards
 * on start, and the headless task the service hands to React Native. The service keeps a static
 * scheduler field that the tests read and reset by reflection. A first boot broadcast only creates
 * that scheduler. A later one, with the scheduler already there, starts the service with the extra
 * "key" set to "value". start checks the foreground process, the active network and a "lastStart"
 * time kept in the "pushNotification" preferences.
 */
package com.velnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The Robolectric runner gives each test a simulated Application, plus shadows of ActivityManager,
 * ConnectivityManager and the main looper that the tests drive directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Because the field is static it outlives each test, so tearDown must clear it; the tests
	 * reach it only through this reflected handle.
	 */
	private Field scheduler;

	@Before
	public void setUp() throws Exception {
		// If the service has no field named "scheduler", getDeclaredField throws
		// NoSuchFieldException and every test fails at setup.
		scheduler = PushNotificationTaskService.class.getDeclaredField("scheduler");
		scheduler.setAccessible(true);
	}

	@After
	public void tearDown() throws Exception {
		// The null receiver reads the static field. A scheduler left running from one test would
		// otherwise still be there in the next, whose first boot expects to create a new one.
		ScheduledExecutorService running = (ScheduledExecutorService) scheduler.get(null);
		if (running != null) running.shutdownNow();
		scheduler.set(null, null);
	}

	/** The process of this name is the one in the foreground. */
	private void foreground(String processName) {
		// The test sets only the name and importance; the pid is arbitrary and the package list is
		// null.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(processName, 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// setProcesses replaces the whole list, so each call drops the process named by the
		// previous call.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
	}

	private Intent startedCheck() {
		// Each call takes one queued start intent off the shadow's queue, so null means nothing
		// has been started since the last call.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheSchedulerAndAnotherBroadcastAChecks() throws Exception {
		foreground("other.process");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcast delivery is queued on the main looper; until idle runs it, no receiver has
		// been called.
		shadowOf(Looper.getMainLooper()).idle();
		Object first = scheduler.get(null);
		assertNotNull(first);
		assertNull("the first check waits for the scheduler", startedCheck());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame shows that the second boot reuses the scheduler instead of replacing it.
		assertSame(first, scheduler.get(null));
		Intent check = startedCheck();
		assertEquals(PushNotificationTaskService.class.getName(), check.getComponent().getClassName());
		assertEquals("value", check.getStringExtra("key"));
	}

	@Test
	public void startIsGuardedByForegroundNetworkAndThirtyMinutes() {
		foreground(app.getPackageName());
		PushNotificationTaskService.start(app);
		assertNull("app in the foreground", startedCheck());

		foreground("other.process");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the default network info so it can be restored after the offline case.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PushNotificationTaskService.start(app);
		assertNull("offline", startedCheck());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// 29 minutes is 1,740,000 ms before now, which falls inside the 30-minute window.
		long recent = System.currentTimeMillis() - 29 * 60 * 1000;
		app.getSharedPreferences("pushNotification", 0).edit().putLong("lastStart", recent).commit();
		PushNotificationTaskService.start(app);
		assertNull("within 30 minutes", startedCheck());

		// Two minutes earlier than recent makes 31 minutes ago, which is outside the window, so
		// start goes ahead.
		app.getSharedPreferences("pushNotification", 0).edit().putLong("lastStart", recent - 2 * 60 * 1000).commit();
		long before = System.currentTimeMillis();
		PushNotificationTaskService.start(app);
		assertNotNull(startedCheck());
		// start writes the time it ran to lastStart. That time is read after before was taken, so
		// it cannot be smaller.
		assertTrue(app.getSharedPreferences("pushNotification", 0).getLong("lastStart", 0) >= before);
	}

	/** HeadlessJsTaskConfig's getters are package-private. */
	private static Object field(HeadlessJsTaskConfig config, String name) throws Exception {
		Field field = HeadlessJsTaskConfig.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(config);
	}

	@Test
	public void serviceShowsItsNotificationAndGivesTheHeadlessTask() throws Exception {
		Intent intent = new Intent(app, PushNotificationTaskService.class).putExtra("key", "value");
		PushNotificationTaskService service = Robolectric.buildService(PushNotificationTaskService.class, intent).create().get();
		HeadlessJsTaskConfig config = service.getTaskConfig(intent);
		assertEquals("PushNotification", field(config, "mTaskKey"));
		assertEquals("value", ((ReadableMap) field(config, "mData")).getString("key"));
		// 60000 ms gives the headless task one minute.
		assertEquals(60000L, field(config, "mTimeout"));
		assertEquals(true, field(config, "mAllowedInForeground"));

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Lokke", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.push_notification_checking), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// An intent without the "key" extra yields no config at all.
		assertNull(service.getTaskConfig(new Intent(app, PushNotificationTaskService.class)));
	}
}
