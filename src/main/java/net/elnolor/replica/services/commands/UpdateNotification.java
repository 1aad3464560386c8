/*
 * Keeps one progress notification per issue in step with download progress, and keeps the service
 * in the foreground while any issue has one. UPDATE creates a TaskState for a new issue, puts it
 * in the service's state map and starts the foreground with its notification, or refreshes the
 * percentage of a known issue. CANCEL removes the issue's state, cancels its notifications, may
 * record a download statistic and leaves the foreground once the map is empty. The state map from
 * service.getStateMap is the shared link between the two paths.
 */
package net.elnolor.replica.services.commands;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;

import java.util.Map;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.ui.R;

public class UpdateNotification extends AbstractCommand {

    public static final int UPDATE = 1;
    public static final int CANCEL = 2;

    int notificationId;
    boolean disableStatistics;
    /**
     * Chooses the branch in run, either UPDATE or CANCEL. Any other value makes run do nothing.
     */
    int innerCommand;
    boolean autoCancel;

    public UpdateNotification(IssueKey issueKey, String uniqueIssueKey) {
        super(issueKey);
    }

    /**
     * The read order differs from the declaration order but matches writeToParcel: innerCommand,
     * notificationId, autoCancel, disableStatistics.
     */
    public UpdateNotification(Parcel in) {
        super(in);
        innerCommand = in.readInt();
        notificationId = in.readInt();
        autoCancel = in.readByte() == 1;
        disableStatistics = in.readByte() == 1;
    }

    @Override
    public int getCommand() {
        return 11;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(innerCommand);
        dest.writeInt(notificationId);
        dest.writeByte((byte) (autoCancel ? 1 : 0));
        dest.writeByte((byte) (disableStatistics ? 1 : 0));
    }

    @Override
    public void run() {
        switch (innerCommand) {
            case UPDATE:
                update();
                break;
            case CANCEL:
                cancel();
                break;
        }
    }

    private void cancel() {
        Map<IssueKey, IssueManagerService.TaskState> stateMap = service.getStateMap();
        // remove both fetches and drops the state, so a second cancel for the same issue finds
        // null.
        IssueManagerService.TaskState state = stateMap.remove(issueKey);
        if (state == null) {
            // -1 means there is no extra id. Any other id, such as the one a Cancel action's
            // TerminateDownload carries, is cancelled as well.
            if (notificationId != -1) {
                service.getNotificationMng()
                        .cancel(notificationId);
            }
        } else {
            // When a state existed, its own notification is cancelled.
            service.getNotificationMng().cancel(state.id);
            if (notificationId != -1) {
                service.getNotificationMng()
                        .cancel(notificationId);
            }
        }

        if (!disableStatistics) {
            IssueManagerService.StatisticReport sr = IssueManagerService.prepareStatistic(service, issueKey);
            // A statistic is written only for a valid report; otherwise nothing is sent or logged.
            if (sr.isValidReport()) {
                Intent intent = StatisticsService.writeIssueDownload(service, issueKey, sr.getDuration());
                service.startService(intent);
                if (sr.success) {
                    logger.info(String.format("Download - finish %s", issueKey));
                } else {
                    logger.info(String.format("Download - finish %s success=%s, code=%s",
                            issueKey, sr.success, sr.code));
                }
            }
        }

        // Runs whether or not a state or statistic existed.
        IssueManagerService.clearLogIssueProgress(service, issueKey);

        // The foreground ends only when no issue keeps a state. With two downloads, the first
        // cancel leaves the service in the foreground.
        if (stateMap.isEmpty()) {
            service.stopForeground(true);
        }
    }

    private void update() {
        Map<IssueKey, IssueManagerService.TaskState> stateMap = service.getStateMap();
        // Read before branching, so a new notification starts at the current percentage, not zero.
        int progress = IssueManagerService.getIssuePercent(service, issueKey);
        if (!stateMap.containsKey(issueKey)) {
            IssueManagerService.TaskState state = new IssueManagerService.TaskState(service);
            // On Android O and later, the first issue into an empty map also starts the service
            // through startForegroundService, ahead of the startForeground call below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (stateMap.isEmpty()) {
                    Intent intent = new Intent(service, service.getClass());
                    service.startForegroundService(intent);
                }
            }
            // The state is stored before the notification is built, so a later update for the same
            // key takes the refresh branch.
            stateMap.put(issueKey, state);

            String title = service.getString(R.string.download_issue_started, issueKey.getPubName(),
                    issueKey.getIssDateString());
            state.builder.setContentTitle(title)
                    .setContentText("Download in progress")
                    .setProgress(100, progress, false)
                    .setTicker("Start downloading " + title);

            // The Cancel action's PendingIntent uses state.id as request code, giving each issue
            // its own intent. It carries a TerminateDownload with that same id, which in turn
            // cancels this notification.
            state.builder.addAction(new NotificationCompat.Action.Builder(0, "Cancel",
                    PendingIntent.getService(service, state.id,
                            IssueManagerService.getIntentIssueCreatorService(service, TerminateDownload.create(issueKey, state.id)),
                            PendingIntent.FLAG_UPDATE_CURRENT)).build());

            Notification n = state.builder.build();
            // The notification is marked ongoing on each build, here and on refresh.
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            service.startForeground(state.id, n);
        } else {
            IssueManagerService.TaskState state = stateMap.get(issueKey);
            state.builder.setProgress(100, progress, false);
            Notification n = state.builder.build();
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            // The notification is reposted under the same id, so it replaces the earlier one in
            // place.
            service.getNotificationMng().notify(state.id, n);
        }
        // With autoCancel, if the stack holds no code 3 or 5 entry for the issue, a cancel is
        // queued right after this update. It carries -1 as id and keeps statistics enabled.
        if (autoCancel && !IssueManagerService.inStack(service, issueKey, 3)
                && !IssueManagerService.inStack(service, issueKey, 5)) {
            service.addToQueue(UpdateNotification.cancelProgress(issueKey, -1, false));
        }
        logger.debug(String.format("Download %s Progress: %s%%", issueKey, progress));
    }

    @Override
    public void onTerminate() {

    }

    /**
     * Factory for UPDATE. The notification id stays 0 because update takes its id from the
     * TaskState instead.
     */
    public static UpdateNotification showProgress(IssueKey issueKey, boolean autoCancel) {
        UpdateNotification command = new UpdateNotification(issueKey, null);
        command.innerCommand = UPDATE;
        command.autoCancel = autoCancel;
        return command;
    }

    /**
     * Factory for CANCEL. Pass -1 as notificationId when there is no extra notification to cancel.
     */
    public static UpdateNotification cancelProgress(IssueKey issueKey, int notificationId, boolean disableStatistics) {
        UpdateNotification command = new UpdateNotification(issueKey, null);
        command.innerCommand = CANCEL;
        command.notificationId = notificationId;
        command.disableStatistics = disableStatistics;
        return command;
    }
}
