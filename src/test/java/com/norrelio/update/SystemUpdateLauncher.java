/*
 * Runs the update activity once with inputs from the command line, then polls every 100 ms, idling
 * the main looper and printing each new progress-dialog message. It stops once
 * persist.update.state reads pending, the activity finishes, a reboot is requested or the time
 * limit passes, then prints the persisted update properties and reboot reasons.
 */
package com.norrelio.update;

// The start of the app: plays the launcher's part under Robolectric, which stands in for the device.
// mvn -q test -Dtest=SystemUpdateLauncher [-Durl=file:///tmp/update.pkg] [-Dtask_id=7] [-Dseconds=30]

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemUpdateLauncher {
	@Test
	public void start() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemUpdate.class);
		// System.getProperty gives null when the option is absent, so the extra is then null.
		intent.putExtra("url", System.getProperty("url"));
		intent.putExtra("task_id", System.getProperty("task_id"));
		ActivityController<SystemUpdate> controller = Robolectric.buildActivity(SystemUpdate.class, intent);
		SystemUpdate activity = controller.create().start().resume().get();
		List<String> reboots = shadowOf(activity.getSystemService(PowerManager.class)).getRebootReasons();

		// Defaults to 30 seconds; -Dseconds=5 gives a limit 5000 ms from now.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30);
		CharSequence shown = null;
		boolean done = false;
		while (!done) {
			// done is computed before idling, so one more idle and message check run after the
			// stop condition holds.
			done = SystemProperties.get("persist.update.state").equals("pending") || activity.isFinishing()
					|| !reboots.isEmpty() || System.currentTimeMillis() > end;
			shadowOf(Looper.getMainLooper()).idle();
			CharSequence message = shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage();
			// Only changed messages are printed, so a message repeated across polls shows once.
			if (!message.equals(shown)) {
				System.out.println(message);
				shown = message;
			}
			Thread.sleep(100);
		}

		System.out.println("persist.update.task_id  = " + SystemProperties.get("persist.update.task_id"));
		System.out.println("persist.update.pkg_file = " + SystemProperties.get("persist.update.pkg_file"));
		System.out.println("persist.update.state    = " + SystemProperties.get("persist.update.state"));
		System.out.println("reboot                  = " + reboots);
		controller.pause();
	}
}
