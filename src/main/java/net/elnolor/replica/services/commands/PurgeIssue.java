/*
 * Deletes the stored files of one or more issues, each given as a Bundle holding an IssueKey and
 * an optional preview flag. An issue whose download, build or audio work is still running is asked
 * to stop, and its bundle is kept. An idle issue has its folder cleared and its bundle removed.
 * While anything needed stopping, a copy with the same id and the same bundle list is resent to
 * the service after a delay, so the purge repeats until every issue is idle. On that final pass,
 * matching temp download files are removed and clients are told the purge finished.
 */
package net.elnolor.replica.services.commands;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.CommandManager;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.audio.MediaPlayerService;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;

public class PurgeIssue extends AbstractCommand {

    public static final String PARAM_PURGE_PREVIEW = "PARAM_PURGE_PREVIEW";

    public static final String PARAM_ISSUE_KEY = "ISSUE_KEY";

    /**
     * Copied from the service in set, so set must run before run.
     */
    CommandManager<AbstractCommand> buildPageMng;

    /**
     * One Bundle per issue to purge. Entries are removed as their files are deleted, so a retried
     * copy sees only the leftovers.
     */
    ArrayList<Bundle> bundles;

    public PurgeIssue(IssueKey issueKey) {
        super(issueKey);
    }

    /**
     * The typed list is read at the same position where writeToParcel writes it.
     */
    public PurgeIssue(Parcel in) {
        super(in);
        bundles = new ArrayList<>();
        in.readTypedList(bundles, Bundle.CREATOR);
    }

    @Override
    public int getCommand() {
        return 16;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(bundles);
    }

    @Override
    public void set(IssueManagerService.CommandContext context) {
        super.set(context);
        buildPageMng = service.buildPageMng;
    }

    @Override
    public void run() {
        // Paired with onRemoveCommandFromStack, which is reached only on a pass where no issue
        // needed stopping.
        onAddCommandToStack();

        boolean hasInnerCommands = false;
        Iterator<Bundle> iterator = bundles.iterator();
        while (iterator.hasNext()) {
            Bundle eb = iterator.next();
            // The class loader lets the IssueKey parcelable inside the bundle be unmarshalled.
            eb.setClassLoader(IssueKey.class.getClassLoader());
            IssueKey issueKey = eb.getParcelable(PARAM_ISSUE_KEY);

            boolean isAlive = IssueManagerService.inStack(service, issueKey, 3)
                    || IssueManagerService.inStack(service, issueKey, 5)
                    || IssueManagerService.inStack(service, issueKey, 19);

            if (isAlive) {
                hasInnerCommands = true;

                // Queues a TerminateDownload with -1 as notification id and keeps the bundle, so a
                // later pass deletes the files.
                service.addToQueue(TerminateDownload.create(issueKey, -1));

            } else {
                boolean removePreview = IssueManagerService.inStack(service, issueKey, 8);
                if (removePreview) {
                    hasInnerCommands = true;
                    // Page building for the issue is stopped. Its files are left for the retry.
                    buildPageMng.terminate(issueKey);
                } else {

                    boolean isServiceRunning = IssueManagerService.hasAudio(service, issueKey);
                    if (isServiceRunning) {
                        hasInnerCommands = true;
                        // Asks the media player service to purge this issue; the files are deleted
                        // on a later pass once no audio is reported.
                        Intent intent = new Intent(service, MediaPlayerService.class);
                        intent.setAction("net.elnolor.replica.services.PURGE");
                        intent.putExtra("net.elnolor.replica.services.ISSUE_KEY", issueKey);
                        service.startService(intent);
                    } else {

                        String interstitialAdsFolder = fileStructure.issueInterstitialAdsFolder(issueKey);
                        FileHelpers.delete(interstitialAdsFolder);
                        FileHelpers.delete(fileStructure.interstitialAdsDownloadFile(issueKey));

                        String issueFolder = fileStructure.issueFolder(issueKey);
                        String issueIsArchivedFile = fileStructure.issueIsArchivedFile(issueKey);
                        boolean isArchived = FileHelpers.exists(issueIsArchivedFile);
                        logger.info(String.format("Removing old issue folder (archived=%s) %s", isArchived, issueFolder));
                        // If the flag is missing, it is false, and file names containing "preview"
                        // are then kept.
                        boolean justPreview = eb.getBoolean(PARAM_PURGE_PREVIEW, false);
                        // File.list returns null for a missing or unreadable folder. The empty
                        // array turns the loop into a no-op, and the bundle is still removed.
                        String[] fileNames = new File(issueFolder).list();
                        if (fileNames == null) {
                            fileNames = new String[0];
                        }
                        for (String fileName : fileNames) {

                            // For an archived issue, every entry is deleted regardless of the
                            // flag. The archive marker is deleted again on each iteration, which
                            // has an effect only the first time.
                            if (isArchived) {
                                FileHelpers.delete(issueFolder + File.separator + fileName);
                                FileHelpers.delete(issueIsArchivedFile);
                            } else {
                                // With the flag true, every entry goes. With it false, names
                                // containing "preview" are skipped, e.g. a preview image stays
                                // while the other files go.
                                if (justPreview) {
                                    FileHelpers.delete(issueFolder + File.separator + fileName);
                                } else {
                                    if (fileName.contains("preview")) {
                                        continue;
                                    } else {
                                        FileHelpers.delete(issueFolder + File.separator + fileName);
                                    }
                                }
                            }
                        }

                        // Iterator.remove drops the finished bundle while iterating without a
                        // ConcurrentModificationException.
                        iterator.remove();
                    }
                }
            }
        }

        // The copy is resent after 3000 ms. This pass ends without calling
        // onRemoveCommandFromStack or notifying clients.
        if (hasInnerCommands) {
            // Retry later, once the running commands for these issues have stopped
            service.sendToServer(clone(this), 3000L);
        } else {

            FilenameFilter filter = new FilenameFilter() {
                // Group 2 captures the text between the prefix and the last three hyphen-separated
                // digit runs, and group 3 captures those runs. Together they rebuild the issue
                // key.
                Pattern p = Pattern.compile("(downloading_issue_(.*)_(\\d*-\\d*-\\d*).*)");

                @Override
                public boolean accept(File dir, String filename) {
                    Matcher m = p.matcher(filename);
                    boolean matches = m.matches();
                    if (matches == false) {
                        return false;
                    }
                    IssueKey key = new IssueKey(m.group(2), DateHelpers.dateFromString(m.group(3)));

                    boolean isAlive =
                            IssueManagerService.inStack(service, key, 3)
                                    || IssueManagerService.inStack(service, key, 5);

                    // Temp files of an issue still having a stack entry with code 3 or 5 are kept.
                    // Names that do not match the pattern are always kept.
                    return !isAlive;

                }
            };
            // listFiles returns null when the temp folder is missing, which is handled as no
            // files.
            File[] files = new File(fileStructure.folderTemp()).listFiles(filter);
            if (files == null) {
                files = new File[0];
            }
            for (File file : files) {
                FileHelpers.deleteFile(file);
            }

            onRemoveCommandFromStack();

            service.addToQueue(SendToClients.create(DownloaderMessage.ISSUES_WERE_PURGED, null, null));
        }
    }

    @Override
    public void onTerminate() {

    }

    /**
     * run selects issues only by the keys in the bundles, never by the command's own key.
     */
    public static PurgeIssue purgeIssue(ArrayList<Bundle> bundles) {
        PurgeIssue command = new PurgeIssue(new IssueKey("", new Date()));
        command.bundles = bundles;
        return command;
    }

    /**
     * Keeps the id and shares the same bundle list object, so removals made by one pass are seen
     * by the next.
     */
    public static PurgeIssue clone(PurgeIssue cmd) {
        PurgeIssue command = new PurgeIssue(cmd.issueKey);
        command.id = cmd.id;
        command.bundles = cmd.bundles;
        return command;
    }

    public static final Parcelable.Creator<PurgeIssue> CREATOR = new Parcelable.Creator<PurgeIssue>() {
        @Override
        public PurgeIssue createFromParcel(Parcel in) {
            return new PurgeIssue(in);
        }

        @Override
        public PurgeIssue[] newArray(int size) {
            return new PurgeIssue[size];
        }
    };
}
