/*
 * Checks both routes ExceptionHandler gives an uncaught exception. The handler is built with a
 * fallback handler that records each throwable in platform. With the crash report property at "1"
 * and a top stack frame in DownloadIssueService, the test expects a SEND_APPLICATION_LOG service
 * start, the process killed and the log posted to the test server, with the fallback unused. With
 * the property left unset, the same throwable is expected at the fallback and no service start.
 */
package net.elnolor.replica.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import net.elnolor.host.AppHost;
import net.elnolor.replica.services.DownloadIssueService;
import net.elnolor.replica.services.ErrorHandlerService;
import net.elnolor.utils.PROPERTY;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Where an uncaught exception goes: the crash report property and the download services' own path. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {
    private AppHost host;
    private final List<Throwable> platform = new ArrayList<Throwable>();
    private ExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The posted application log is expected to go to this proxy URL and to carry this USER_ID
        // as its "id" parameter.
        host.app.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit()
                .putString("PROXY_URL", host.server.getProxyUrl()).putString("USER_ID", "user-1").commit();
        // The lambda takes the place of the platform's default handler, so the test can see
        // whether the exception was passed on.
        handler = new ExceptionHandler(host.app, (thread, e) -> platform.add(e));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void crashInDownloadServiceSendsTheLogWithoutAsking() {
        PROPERTY.CRASH_REPORT.set(host.app, "1");
        Throwable e = new IllegalStateException("download failed");
        // A single frame naming DownloadIssueService as its class is what selects the
        // download-service path in this test.
        e.setStackTrace(new StackTraceElement[] {
                new StackTraceElement(DownloadIssueService.class.getName(), "onStartCommand", "DownloadIssueService.java", 1)});
        handler.uncaughtException(Thread.currentThread(), e);

        // Peeking leaves the intent in the started-services queue.
        Intent first = shadowOf(host.app).peekNextStartedService();
        assertEquals(ErrorHandlerService.Command.SEND_APPLICATION_LOG, first.getIntExtra(ErrorHandlerService.COMMAND, -1));
        // Only a kill of the app's own pid satisfies this check.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue("log posted", host.settle(10000, () -> host.server.getApplicationLogs().size() == 1));
        assertEquals("user-1", host.server.getApplicationLogs().get(0).params.get("id"));
        // The fallback must not also receive the exception once the download-service path has
        // handled it.
        assertTrue(platform.isEmpty());
    }

    @Test
    public void withoutCrashReportThePlatformHandlerHasIt() {
        Throwable e = new IllegalStateException("screen failed");
        // CRASH_REPORT is not set in this test.
        handler.uncaughtException(Thread.currentThread(), e);
        assertSame(e, platform.get(0));
        // A null here means no service was started at all.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
