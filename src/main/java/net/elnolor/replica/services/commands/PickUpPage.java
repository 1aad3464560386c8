/*
 * Answers a client's request for one page or a two-page spread. It checks whether both preview
 * renderings of a page already exist on disk. If they do not, it asks the service to move that
 * page's chunk download or build work forward. The page paths and chunk names travel through the
 * parcel, but replyTo is filled later by set from the command context and is never parcelled. For
 * a spread, the left page is handled first, and the right page is looked at only once the left one
 * is on disk.
 */
package net.elnolor.replica.services.commands;

import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceException;
import net.elnolor.utils.FileHelpers;

public class PickUpPage extends AbstractCommand {
    /**
     * Filled only in set from the command context and not written to the parcel, so a command
     * rebuilt from a parcel has null here until set runs.
     */
    public Messenger replyTo;

    public String leftPath;
    public String rightPath;
    public String leftChunkName;
    public String rightChunkName;

    /**
     * Carried through the parcel and shown by toString, but run never reads it.
     */
    public String spreadProp;

    public PickUpPage(IssueKey issueKey) {
        super(issueKey);
    }

    /**
     * Read order must match writeToParcel after the base fields: leftPath, rightPath,
     * leftChunkName, rightChunkName, spreadProp.
     */
    public PickUpPage(Parcel in) {
        super(in);
        leftPath = in.readString();
        rightPath = in.readString();
        leftChunkName = in.readString();
        rightChunkName = in.readString();
        spreadProp = in.readString();
    }

    @Override
    public int getCommand() {
        return 6;
    }

    @Override
    public void set(IssueManagerService.CommandContext context) {
        super.set(context);
        replyTo = context.replyTo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(leftPath);
        dest.writeString(rightPath);
        dest.writeString(leftChunkName);
        dest.writeString(rightChunkName);
        dest.writeString(spreadProp);
    }

    @Override
    public void run() {
        try {
            // A null rightPath means a single page, so only the left side is checked and reported.
            if (rightPath == null) {
                boolean isOnDisk = checkPageOnDisk(leftPath);
                if (isOnDisk) {
                    IssueManagerService.sendPageIsBuilt(replyTo, issueKey, leftPath);
                } else {
                    // Short-circuit order: the download queue is tried only when a chunk name is
                    // known, and the build queue only when that did not rearrange anything. For
                    // example, a null leftChunkName goes straight to rearrangeBuildQueue.
                    boolean rearranged = (leftChunkName != null && service.rearrangeDownloadQueue(issueKey, leftChunkName))
                            || service.rearrangeBuildQueue(issueKey, leftPath);
                    // When nothing was moved, the page is checked again in case it finished
                    // meanwhile. A successful rearrangement sends no reply from here.
                    if (!rearranged) {
                        isOnDisk = checkPageOnDisk(leftPath);
                        if (isOnDisk) {
                            IssueManagerService.sendPageIsBuilt(replyTo, issueKey, leftPath);
                        } else {
                            IssueManagerService.sendEntityNotFound(replyTo, issueKey, leftPath);
                        }
                    }
                }
            } else {
                boolean isOnDisk = checkPageOnDisk(leftPath);
                // In a spread, the right page is examined only after the left page exists, and the
                // built reply names rightPath.
                if (isOnDisk) {
                    isOnDisk = checkPageOnDisk(rightPath);
                    if (isOnDisk) {
                        IssueManagerService.sendPageIsBuilt(replyTo, issueKey, rightPath);
                    } else {
                        boolean rearranged = (rightChunkName != null && service.rearrangeDownloadQueue(issueKey, rightChunkName))
                                || service.rearrangeBuildQueue(issueKey, rightPath);
                        if (!rearranged) {
                            isOnDisk = checkPageOnDisk(rightPath);
                            if (isOnDisk) {
                                IssueManagerService.sendPageIsBuilt(replyTo, issueKey, rightPath);
                            } else {
                                IssueManagerService.sendEntityNotFound(replyTo, issueKey, rightPath);
                            }
                        }
                    }
                } else {
                    // The left page of the spread is missing, so it goes through the same
                    // rearrange-or-report steps as a single page, and the right page is not looked
                    // at.
                    boolean rearranged = (leftChunkName != null && service.rearrangeDownloadQueue(issueKey, leftChunkName))
                            || service.rearrangeBuildQueue(issueKey, leftPath);
                    if (!rearranged) {
                        isOnDisk = checkPageOnDisk(leftPath);
                        if (isOnDisk) {
                            IssueManagerService.sendPageIsBuilt(replyTo, issueKey, leftPath);
                        } else {
                            IssueManagerService.sendEntityNotFound(replyTo, issueKey, leftPath);
                        }
                    }
                }
            }
        } catch (IssueManagerServiceException e) {
            // Any service exception is logged, and the client gets a not-found reply naming
            // leftPath, whichever side was being handled.
            logger.warn(toString(), e);
            IssueManagerService.sendEntityNotFound(replyTo, issueKey, leftPath);
        }
    }

    /**
     * A page counts as on disk only when both the 800 and the 128 preview files exist. If either
     * one is missing, the result is false.
     */
    private boolean checkPageOnDisk(String path) {
        String p800 = fileStructure.getIssuePagePreviewPath800(path);
        String p128 = fileStructure.getIssuePagePreviewPath128(path);
        return FileHelpers.exists(p800) && FileHelpers.exists(p128);
    }

    @Override
    public void onTerminate() {

    }

    @Override
    public String toString() {
        return "PickUpPage{" +
                "leftPagePath='" + leftPath + '\'' +
                ", rightPagePath='" + rightPath + '\'' +
                ", spreadProp='" + spreadProp + '\'' +
                ", replyTo=" + replyTo +
                "} " + super.toString();
    }

    /**
     * Builds the command on the client side. replyTo stays null until the service calls set.
     */
    public static PickUpPage create(IssueKey issueKey,
                                    String leftPath, String rightPath,
                                    String leftChunkName, String rightChunkName,
                                    String spreadProp) {
        PickUpPage command = new PickUpPage(issueKey);
        command.leftPath = leftPath;
        command.rightPath = rightPath;
        command.leftChunkName = leftChunkName;
        command.rightChunkName = rightChunkName;
        command.spreadProp = spreadProp;
        return command;
    }

    /**
     * Rebuilds the command through the Parcel constructor, so the field order there must stay in
     * step with writeToParcel.
     */
    public static final Parcelable.Creator<PickUpPage> CREATOR = new Parcelable.Creator<PickUpPage>() {
        @Override
        public PickUpPage createFromParcel(Parcel in) {
            return new PickUpPage(in);
        }

        @Override
        public PickUpPage[] newArray(int size) {
            return new PickUpPage[size];
        }
    };
}
