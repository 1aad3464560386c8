/*
 * Shows an error, passed in as a serialized Throwable, as a single alert dialog; any Context can
 * start it through start. The cause chain is searched for an AppException. One with error code 1
 * gets its message and an OK button, while an error with no AppException in its chain is logged as
 * a crash and the user is offered to send a report through ErrorHandlerService or skip it. An
 * AppException with any other code gets only the application icon and title. Each button closes
 * the dialog and finishes the activity.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.Serializable;

import net.elnolor.replica.exception.AppException;
import net.elnolor.replica.services.ErrorHandlerService;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityErrorDialog extends Activity {
	/**
	 * The Throwable travels in the intent because Throwable is Serializable.
	 */
	private static final String PARAM_THROWABLE = "PARAM_THROWABLE";
	private Logger logger = LoggerFactory.getLogger(S.log.activityErrorDlg);
	private Throwable error = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		Serializable s = extras.getSerializable(PARAM_THROWABLE);
		// Any other value leaves error null, so findAppException returns null and the crash branch
		// runs with a null error.
		if(s instanceof Throwable)
			error = (Throwable)s;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		try {
			// If the package lookup fails, only a warning is logged and the dialog gets no
			// application icon or title.
			builder.setIcon(getPackageManager().getApplicationIcon(getPackageName()));
			builder.setTitle(getPackageManager().getApplicationLabel(getApplicationInfo()));
		} catch (PackageManager.NameNotFoundException e) {
			logger.warn("NameNotFoundException", e);
		}

		AppException ae = findAppException(error);

		if(ae != null){
			if(ae.getErrorCode() == 1){
				builder.setCancelable(false)
					   .setMessage(ae.getMessage())
		               .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dlg, int id) {
		                	   dlg.dismiss();
		                	   finish();
		                   }
		               });
			}
		}
		else {
			logger.error(getResources().getString(getApplicationInfo().labelRes) + " crashed", error);
			builder.setCancelable(false)
					.setTitle(R.string.dialog_crash_report_title)
					.setMessage(R.string.dialog_crash_report_message)
					.setPositiveButton(R.string.dialog_crash_report_button_send_report, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dlg, int id) {
		                	// Sends the same throwable the dialog was shown for, before the
		                	// activity finishes.
		                	ErrorHandlerService.runSendLog(ActivityErrorDialog.this, error);
		                	dlg.cancel();
		                	finish();
		                }
		            })
		            .setNegativeButton(R.string.dialog_crash_report_button_do_not_send, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dlg, int id) {
		                	dlg.cancel();
		                	finish();
		                }
		            });
		}

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Walks the cause chain recursively. For a RuntimeException wrapping an IOException that wraps
	 * an AppException, it returns the AppException on the third call, and it returns null when the
	 * chain ends.
	 */
	private AppException findAppException(Throwable error){
		if(error == null)
			return null;
		else if(error instanceof AppException){
			return (AppException) error;
		}
		else {
			return findAppException(error.getCause());
		}
	}
	
	public static void start(Context context, Throwable t) {
		Intent intent = new Intent(context, ActivityErrorDialog.class);
		// NEW_TASK is required when the context is not an Activity, such as an application or
		// service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(PARAM_THROWABLE, t);
		context.startActivity(intent);
	}
}
