/*
 * Sets up the process when it starts: it stores the global context, installs an uncaught-exception
 * handler, starts logging and gives the provider its context. It also marks a flag in the private
 * "iReplica_prefs" file and registers a receiver that sets another flag in that same file whenever
 * the screen turns off.
 */
package net.elnolor.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.exception.ExceptionHandler;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationReplica extends Application {

	private Logger logger;

	@Override
	public void onCreate() {
		super.onCreate();
		S.setContext(this);
		// The current default handler is handed to the new one, so the earlier handler stays
		// reachable.
		Thread.setDefaultUncaughtExceptionHandler(
				new ExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		U.initLogs(this);
		PublicationProvider.setContext(this);
		// The logger is created only after U.initLogs, so it sees the logging setup.
		logger = LoggerFactory.getLogger(S.log.activityMain);
		SharedPreferences prefs = getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("PROCESS_CREATED", true);
		// commit writes synchronously, so the flag is on disk before startup goes on.
		edit.commit();
		// Screen-off broadcasts reach only receivers registered in code, so the receiver is
		// registered here for the life of the process.
		registerReceiver(new ScreenSwitchBroadcastReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
		CommonUtils.createNotificationChannels(this);
		logger.debug("+++++++++++++++++++++  New Application is created "+this);
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		logger.debug("+++++++++++++++++++++  Application is running on low memory");
	}

	@Override
	public void onTerminate() {
		logger.debug("+++++++++++++++++++++  Application is terminated");
		super.onTerminate();
	}

	public void logInfo(String message) {
		logger.info(message);
	}

	private static class ScreenSwitchBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Mode 0 is MODE_PRIVATE, the same file and mode used in onCreate.
				SharedPreferences prefs = context.getSharedPreferences("iReplica_prefs", 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("RUN_WELCOME_OR_CAN_RUN_SCREEN", true);
				edit.commit();
			}

		}

	}

}
