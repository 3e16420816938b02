/*
 * Drives the update activity under Robolectric with url and task_id extras and checks its
 * progress-dialog messages, the persist.update properties it sets, back and cancel handling, and
 * the watchdog reboot. Helpers start the activity, read properties and poll with a bounded wait;
 * after each test the activity is paused and the scan directory under /mnt is removed.
 */
package com.norrelio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SystemUpdateTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private static final String MISSING = "/no/such/update.pkg";

	/**
	 * scansUsbDriveForOnePackage fills this directory with packages and expects the activity to
	 * find them when started with no url; tearDown empties and removes it.
	 */
	private final File mDrive = new File("/mnt/sdy1");
	private ActivityController<SystemUpdate> mController;

	private SystemUpdate start(String url, String taskId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemUpdate.class);
		intent.putExtra("url", url);
		intent.putExtra("task_id", taskId);
		mController = Robolectric.buildActivity(SystemUpdate.class, intent);
		return mController.create().start().resume().get();
	}

	private static String property(String name) {
		return SystemProperties.get("persist.update." + name);
	}

	private static String message() {
		// Idles the main looper first so posted dialog updates have run before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 50 polls of 100 ms, about 5 seconds; it returns without failing on timeout,
		// leaving the following assertions to report it.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	private void pauseWithUpdatePosted() throws InterruptedException {
		// Waits until work is queued on the main looper, pauses, then idles so that queued work
		// runs with the activity already paused.
		waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
		mController.pause();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		// Every test calls start, so mController is set; deleting the files first lets the
		// directory delete succeed.
		mController.pause();
		File[] files = mDrive.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		mDrive.delete();
	}

	@Test
	public void updatesFromNamedPackage() throws Exception {
		File pkg = mFolder.newFile("update.pkg");
		start("file://" + pkg.getPath(), "7");
		waitFor(() -> property("state").equals("pending"));

		assertEquals("Performing firmware update...\nDO NOT POWER-DOWN", message());
		assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		assertEquals("7", property("task_id"));
		assertEquals(pkg.getPath(), property("pkg_file"));

		mController.pause();
		File plain = mFolder.newFile("plain.pkg");
		start(plain.getPath(), null);
		waitFor(() -> property("pkg_file").equals(plain.getPath()));
		assertEquals(plain.getPath(), property("pkg_file"));
		// A null task id is stored as n/a.
		assertEquals("n/a", property("task_id"));
		pauseWithUpdatePosted();
	}

	@Test
	public void reportsMissingPackage() throws Exception {
		String url = "file://" + MISSING;
		start(url, "7");
		// The missing-package message is checked after a pause and resume cycle, and state must
		// stay empty.
		pauseWithUpdatePosted();
		mController.resume();
		waitFor(() -> message().startsWith("Firmware"));

		assertEquals("Firmware package is missing. " + url, message());
		assertEquals("", property("state"));
	}

	@Test
	public void scansUsbDriveForOnePackage() throws Exception {
		File pkg = new File(mDrive, "update.pkg");
		File unused = new File(mDrive, "old.pkg");
		assertTrue(mDrive.mkdir() && pkg.createNewFile() && unused.createNewFile());
		start(null, null);
		waitFor(() -> message().startsWith("More than one"));

		assertEquals("More than one update package found on the USB drive.\n"
				+ "Please unplug the USB drive, remove the unused packages and insert back in.", message());
		assertEquals("", property("state"));
		pauseWithUpdatePosted();
		mController.resume();

		// With only one package left, the resumed activity moves to pending with that file.
		unused.delete();
		waitFor(() -> property("state").equals("pending"));
		assertEquals(pkg.getPath(), property("pkg_file"));
	}

	@Test
	public void backIsBlockedWhileUpdatePending() {
		SystemUpdate activity = start(MISSING, null);
		// Back is ignored while state is pending and finishes the activity once state is cleared.
		SystemProperties.set("persist.update.state", "pending");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		SystemProperties.set("persist.update.state", "");
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelFinishes() {
		SystemUpdate activity = start(null, null);
		ShadowDialog.getLatestDialog().cancel();
		// Idling runs the cancel callback, which must finish the activity.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void watchdogRebootsAfterTenMinutes() throws Exception {
		SystemUpdate activity = start(MISSING, null);
		Field field = SystemUpdate.class.getDeclaredField("mWatchdogThread");
		field.setAccessible(true);
		Thread watchdog = (Thread) field.get(activity);
		// Interrupts the private watchdog thread repeatedly for up to 10 seconds until it exits;
		// the thread must then have requested a reboot with the 600-second timeout reason.
		for (long end = System.currentTimeMillis() + 10000; watchdog.isAlive() && System.currentTimeMillis() < end;) {
			watchdog.interrupt();
		}

		assertEquals(List.of("SystemUpdate timeout for over 600 seconds."),
				shadowOf(activity.getSystemService(PowerManager.class)).getRebootReasons());
	}
}
