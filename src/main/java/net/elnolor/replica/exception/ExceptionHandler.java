/*
 * An uncaught-exception handler that chooses how to report a crash from the classes in its stack
 * trace, then ends the process. It scans the exception and its whole cause chain for frames from
 * the two issue services and from the error dialog or error-handler service. A crash whose trace
 * passes through the error dialog or error service goes straight to the wrapped default handler,
 * so reporting is never started from inside the reporting code. Otherwise the CRASH_REPORT
 * property decides whether a service crash is only logged or sent as a log, and whether other
 * crashes go to the default handler or an error dialog. Every path ends in killProcess.
 */
package net.elnolor.replica.exception;

import android.content.Context;
import android.os.Process;

import net.elnolor.replica.services.DownloadIssueService;
import net.elnolor.replica.services.ErrorHandlerService;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.ui.ActivityErrorDialog;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    private Context context;

    public ExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
        this.context = context;
        this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
    }

    public void uncaughtException(Thread thread, Throwable exception) {
        Logger log = LoggerFactory.getLogger(S.log.excHandler);
        // A match anywhere in the cause chain counts, not only in the top-level exception.
        boolean isServiceException = classExistsInStackTrace(exception, DownloadIssueService.class) || classExistsInStackTrace(exception, IssueManagerService.class);
        boolean isServiceWhichEntryExtern = classExistsInStackTrace(exception, ActivityErrorDialog.class) || classExistsInStackTrace(exception, ErrorHandlerService.class);
        if (isServiceWhichEntryExtern) {
            // If the default handler returns, killProcess ends the process here, so none of the
            // reporting below runs for these crashes.
            defaultUncaughtExceptionHandler.uncaughtException(thread, exception);
            Process.killProcess(Process.myPid());
        }

        if (!PROPERTY.CRASH_REPORT.isSet(context)) {
            // With reporting off, a service crash skips the default handler and is only logged
            // before the kill at the end.
            if (isServiceException) {
                log.debug("The process will be killed silently", exception);
            } else {
                log.debug("The process will be killed", exception);
                defaultUncaughtExceptionHandler.uncaughtException(thread, exception);
            }
        } else {
            if (isServiceException) {
                log.debug("Service exception", exception);
                log.debug("The process will be killed");
                ErrorHandlerService.runSendLog(context, exception);
                // Killing the process here means runErrorDialog below is reached only for
                // exceptions outside the two services.
                Process.killProcess(Process.myPid());
            }
            ErrorHandlerService.runErrorDialog(context, exception);
            log.debug("The process will be killed", exception);
        }
        Process.killProcess(Process.myPid());

    }

    /**
     * Compares the class's canonical name with each frame's class name, then recurses into
     * getCause. The recursion stops on a match or when the cause is null.
     */
    private boolean classExistsInStackTrace(Throwable exception, Class cl) {
        if (exception == null) return false;

        String className = cl.getCanonicalName();
        StackTraceElement[] elements = exception.getStackTrace();
        for (StackTraceElement element : elements) {
            if (className.equals(element.getClassName())) {
                return true;
            }
        }

        return classExistsInStackTrace(exception.getCause(), cl);
    }


}
