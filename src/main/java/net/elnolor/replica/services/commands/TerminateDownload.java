/*
 * Stops an issue's download. It terminates the issue's work in both the page download manager and
 * the issue download manager, and queues a cancel of the progress notification. When the stack
 * held a code 3 entry for the issue before termination, it also tells clients the download ended
 * without success.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.CommandManager;
import net.elnolor.replica.services.IssueManagerService;

public class TerminateDownload extends AbstractCommand {
    /**
     * Passed on to the notification cancel. When it is -1, UpdateNotification.cancel makes no
     * separate cancel call for it.
     */
    int notificationId;

    CommandManager<AbstractCommand> downloadMng;
    CommandManager<AbstractCommand> downloadPageMng;

    public TerminateDownload(Parcel in) {
        super(in);
        notificationId = in.readInt();
    }

    public TerminateDownload(IssueKey issueKey) {
        super(issueKey);
    }

    /**
     * Both managers come from the service here, so run needs set to have been called first.
     */
    @Override
    public void set(IssueManagerService.CommandContext context) {
        super.set(context);
        downloadPageMng = service.downloadPageMng;
        downloadMng = service.downloadMng;
    }

    @Override
    public int getCommand() {
        return 12;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(notificationId);
    }

    @Override
    public void run() {
        // Read before terminating, so the answer reflects the stack as it was when this command
        // started.
        boolean informClients = IssueManagerService.inStack(service, issueKey, 3);

        downloadPageMng.terminate(issueKey);
        downloadMng.terminate(issueKey);
        logger.debug("Terminate " + issueKey);

        // Statistics are left enabled, so the cancel may record a download statistic.
        service.addToQueue(UpdateNotification.cancelProgress(issueKey, notificationId, false));

        if (informClients) {
            Bundle b = new Bundle();
            // Clients receive code 0 with success false under DOWNLOAD_ISSUE.
            b.putInt("DownloadIssue.CODE", 0);
            b.putBoolean("DownloadIssue.SUCCESS", false);
            service.addToQueue(SendToClients.create(DownloaderMessage.DOWNLOAD_ISSUE, issueKey, b));
        }
    }

    @Override
    public void onTerminate() {

    }

    public static TerminateDownload create(IssueKey issueKey, int notificationId) {
        TerminateDownload command = new TerminateDownload(issueKey);
        command.notificationId = notificationId;
        return command;
    }

    public static final Parcelable.Creator<TerminateDownload> CREATOR = new Parcelable.Creator<TerminateDownload>() {
        @Override
        public TerminateDownload createFromParcel(Parcel in) {
            return new TerminateDownload(in);
        }

        @Override
        public TerminateDownload[] newArray(int size) {
            return new TerminateDownload[size];
        }
    };
}
