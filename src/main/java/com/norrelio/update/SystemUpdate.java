/*
 * Shows a firmware update screen that, on resume, starts a worker thread and a watchdog thread.
 * The worker takes a package path from the intent's url or polls USB mounts under /mnt for one,
 * then writes the task id, path and a pending state to persistent system properties. The watchdog
 * reboots the device if ten minutes pass without a pause. Both threads stop on the volatile
 * mCanceled flag set in onPause, and they post dialog changes through mHandler.
 */
package com.norrelio.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

public class SystemUpdate extends Activity {
	private static void Logd(String msg) {
		Log.d("SystemUpdate", msg);
	}

	private static void Logw(String msg) {
		Log.w("SystemUpdate", msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		// A null url makes Worker scan USB drives instead of using a given path.
		mTaskId = intent.getStringExtra("task_id");
		Logd("task_id = " + mTaskId);
		mUrl = intent.getStringExtra("url");
		Logd("url     = " + mUrl);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mCanceled = false;

		ProgressDialog dialog = new ProgressDialog(this,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		if (dialog != null) {
			dialog.setIndeterminate(true);
			dialog.setTitle("System update");
			dialog.setMessage("Scanning USB drives for firmware package");
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(true);
			// Cancelling finishes the activity, and its onPause then stops both threads.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SystemUpdate.this.finish();
				}
			});
			dialog.show();
		}
		mDialog = dialog;

		// Marker file signalling that a firmware update is in progress
		try {
			File f = new File("/norrelio_hack/firmware_updating");
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Worker();
			}
		});
		mThread.start();

		mWatchdogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				WatchDog();
			}
		});
		mWatchdogThread.start();
	}

	@Override
	protected void onPause() {
		// Set first so both loops exit at their next check, within about 100 ms, and the 500 ms
		// joins usually return early.
		mCanceled = true;

		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		if (mThread != null) {
			mThread.interrupt();
			try {
				mThread.join(500);
			} catch (InterruptedException e) {
				// ignore
			}
			mThread = null;
		}

		if (mWatchdogThread != null) {
			mWatchdogThread.interrupt();
			try {
				mWatchdogThread.join(500);
			} catch (InterruptedException e) {
				// ignore
			}
			mWatchdogThread = null;
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Once Worker has set the state to pending, back is ignored.
		if (!SystemProperties.get("persist.update.state").equals("pending")) {
			super.onBackPressed();
		}
		Logd("Update service has began. Block the back action.");
	}

	private void Worker() {
		String pkg_file = null;

		if (mUrl == null) {
			long count = 0;
			File dir_mnt = new File("/mnt");
			// Matches mount directories such as sda or sdb1; the package filter takes non-hidden
			// files ending in .pkg in any case, with at least two characters before the dot.
			FilenamePatternFilter filter_sd = new FilenamePatternFilter(
					"sd[a-z]([0-9])*", FilenamePatternFilter.IS_DIRECTORY);
			FilenamePatternFilter filter_pkg = new FilenamePatternFilter(
					"[^\\.].+\\.[pP][kK][gG]", FilenamePatternFilter.IS_FILE);
			while (!mCanceled) {
				count++;
				// The first pass scans at once; each later pass first waits one second in ten 100
				// ms sleeps, checking cancel between them.
				if (count != 1) {
					for (int i = 0; i < 10; i++) {
						if (mCanceled) {
							return;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}

				if (!dir_mnt.exists()) {
					continue;
				}
				if (!dir_mnt.isDirectory()) {
					continue;
				}
				for (File dir_sd : dir_mnt.listFiles(filter_sd)) {
					if (mCanceled) {
						return;
					}
					File[] pkg = dir_sd.listFiles(filter_pkg);
					if (pkg.length < 1) {
						continue;
					}
					// A drive holding several packages is skipped with a message, and polling goes
					// on.
					if (pkg.length != 1) {
						if (mDialog != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (mDialog != null) {
										mDialog.setMessage("More than one update package found on the USB drive.\n"
												+ "Please unplug the USB drive, remove the unused packages and insert back in.");
									}
								}
							});
						}
						continue;
					}
					pkg_file = pkg[0].getAbsolutePath();
					break;
				}

				if (pkg_file != null) {
					break;
				}
			}
		} else {
			String file;
			if (mUrl.startsWith("file://")) {
				file = mUrl.substring("file://".length());
			} else {
				file = mUrl;
			}
			File f = new File(file);
			if (!f.exists()) {
				final String text = "Firmware package is missing. " + mUrl;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.setMessage(text);
						}
					}
				});
				// Returns without writing properties; the error stays shown and the watchdog keeps
				// running.
				return;
			}
			pkg_file = file;
		}

		// A cancel during the search skips the update; otherwise the dialog becomes
		// non-cancelable.
		if (!mCanceled) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mDialog != null) {
						mDialog.setCancelable(false);
						mDialog.setMessage("Performing firmware update...\n"
								+ "DO NOT POWER-DOWN");
					}
				}
			});

			Logd("Firmware is updating...");
			Logd("------ PKG: " + pkg_file);
			Logd("-- Task ID: " + (mTaskId != null ? mTaskId : "n/a"));

			SystemProperties.set("persist.update.task_id", mTaskId != null ? mTaskId: "n/a");
			SystemProperties.set("persist.update.pkg_file", pkg_file);
			// The state is written after the task id and path.
			SystemProperties.set("persist.update.state", "pending");
		}
	}

	private void WatchDog() {
		int count;
		// Each tick is 100 ms, so len is 6000 ticks (600 s) and warning_len 3000 ticks (300 s);
		// after that a warning is logged every 10 ticks, once per second.
		int len = (1000 * 60 * 10) / 100; // 10 minutes
		int warning_secs = 300;
		int warning_len = warning_secs * (1000 / 100);
		for (count = 0; count < len; count++) {
			if (mCanceled) {
				return;
			}

			if (count > warning_len) {
				if (count % (1000 / 100) == 0) {
					Logw("Firmware updating already started " + (count / (1000 / 100)) + " seconds");
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		// Reached only after all ticks run without cancel; the reboot reason states 600 seconds.
		if (!mCanceled) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			pm.reboot("SystemUpdate timeout for over " + (len * 100 / 1000) + " seconds.");
		}
	}

	/**
	 * Created with the activity on the main thread, so posted runnables touch the dialog there; it
	 * handles no messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}

			super.handleMessage(msg);
		}
	};

	private String mTaskId;
	private String mUrl;
	private volatile boolean mCanceled;
	private ProgressDialog mDialog;
	private Thread mThread;
	private Thread mWatchdogThread;
}
