/*
 * Wraps one of three one-off maintenance tasks in a parcelable command, chosen by innerCommand and
 * dispatched from run(). The first task asks the proxy to copy transactions from an old user id to
 * the current one. The second rebuilds the audio rows from every issue found on disk. The third
 * fetches an analytics id and starts the statistics service with it. Each task reads settings
 * through PublicationsDbHelper and clears its own flag or property once it has run, so later runs
 * skip it. The service, fileStructure and logger used throughout are inherited from
 * AbstractCommand.
 */
package net.elnolor.replica.services.commands;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.elnolor.replica.HttpConnection;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SAudio;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.parser.RSSParser;
import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class UpgradeCommand extends AbstractCommand {

    /**
     * Rebuilds commands sent through a Parcel by delegating to the Parcel constructor, which
     * restores innerCommand along with the inherited state.
     */
    public static final Parcelable.Creator<UpgradeCommand> CREATOR = new Parcelable.Creator<UpgradeCommand>() {
        @Override
        public UpgradeCommand createFromParcel(Parcel parcel) {
            return new UpgradeCommand(parcel);
        }

        @Override
        public UpgradeCommand[] newArray(int i) {
            return new UpgradeCommand[i];
        }
    };
    /**
     * Values for innerCommand; create() sets one, and run() matches against these three.
     */
    public static final int SWITCH_TO_ANDROID_USER_ID = 1;
    public static final int SYNCHRONIZE_AUDIO = 2;
    public static final int SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID = 3;
    /**
     * Stays 0 when built through the IssueKey constructor, so run() does nothing unless create()
     * or the Parcel constructor supplies a value.
     */
    int innerCommand;

    public UpgradeCommand(Parcel parcel) {
        super(parcel);
        // Read after the superclass state, in the same order writeToParcel writes it; swapping the
        // order would misread the parcel.
        innerCommand = parcel.readInt();
    }

    public UpgradeCommand(IssueKey key) {
        super(key);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(innerCommand);
    }

    @Override
    public void run() {
        // A value matching none of the cases falls through silently, and the command finishes
        // without doing any work.
        switch (innerCommand) {
            case SWITCH_TO_ANDROID_USER_ID:
                switchToAndroidUserId();
                break;

            case SYNCHRONIZE_AUDIO:
                synchronizeAudio();
                break;

            case SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID:
                synchronizeOneAccountAnalyticsId();
                break;
        }
    }

    @Override
    public void onTerminate() {
    }

    /**
     * Runs only while the switch flag is enabled, and disables it on every path past that check,
     * including after the request, without looking at the response.
     */
    private void switchToAndroidUserId() {
        if (!PublicationsDbHelper.isEnableSwitchToAndroidUserId(service)) {
            return;
        }

        String USER_ID = PublicationsDbHelper.getProperty(service, "USER_ID");
        String USER_ID_OLD = PublicationsDbHelper.getProperty(service, "USER_ID_OLD");
        // With either id absent there is nothing to copy from or to, so the flag is turned off to
        // stop later attempts.
        if (USER_ID == null || USER_ID_OLD == null) {
            logger.warn("Can't migrate from {} to {}", USER_ID_OLD, USER_ID);
            PublicationsDbHelper.disableSwitchToAndroidUserId(service);
            return;
        }

        // The response goes to a unique temp file that is deleted right after run(), because only
        // the side effect on the server matters here.
        String responseFile = fileStructure.getUniqueTempFile("%s/copyTransaction_%s.txt");
        HttpConnection conn = new HttpConnection(service, PublicationsDbHelper.getProperty(service, "PROXY_URL", service.getString(R.string.app_proxy_url)) + "?methodName=copyTransaction", responseFile);
        // Form-style body, e.g. old id "a1" and new id "b2" give "from=a1&to=b2".
        conn.setBody("from=" + USER_ID_OLD + "&to=" + USER_ID);
        conn.run();
        FileHelpers.delete(responseFile);

        PublicationsDbHelper.disableSwitchToAndroidUserId(service);
    }

    /**
     * Parses the issue directory into a map, reloads each issue by its key, flattens all its
     * audios into ContentValues rows, then bulk-saves them to the audio URI. The SYNCHRONIZE_AUDIO
     * property is removed only after the save, so an exception thrown earlier leaves it set.
     */
    private void synchronizeAudio() {
        logger.info("synchronizeAudio");
        Map<IssueKey, SIssue> allIssues = new HashMap<IssueKey, SIssue>();
        RSSParser.parseDirectory(fileStructure, allIssues);

        ArrayList<ContentValues> audios = new ArrayList<ContentValues>();
        for (Map.Entry<IssueKey, SIssue> pair : allIssues.entrySet()) {
            IssueKey key = pair.getKey();
            SIssue issue = IssueManagerService.getIssue(service, key, "1");
            SAudio.transform(issue.getAllAudios(), audios, issue);
        }

        PublicationsDbHelper.saveBulk(service, PublicationContract.getURI(PublicationProvider.CONTENT_URI, "audio"), audios);
        PublicationsDbHelper.deleteProperty(service, "SYNCHRONIZE_AUDIO");
    }

    private void synchronizeOneAccountAnalyticsId() {
        logger.info("synchronizeOneAccountAnalyticsId");
        // Returns at once unless the property is set; it is deleted only after a successful parse,
        // so a failed request leaves it set for a later run.
        if (!PublicationsDbHelper.isPropertySet(service, "SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID")) {
            return;
        }

        final String USER_ID = PublicationsDbHelper.getProperty(service, "USER_ID");

        String responseFile = fileStructure.getUniqueTempFile("%s/getAnalyticsId_%s.txt");
        // Anonymous subclass so the response can be handled in onComplete; nothing happens when
        // callbackParam.success is false.
        HttpConnection conn = new HttpConnection(service, PublicationsDbHelper.getProperty(service, "PROXY_URL", service.getString(R.string.app_proxy_url)) + "?methodName=getAnalyticsId", responseFile, false) {
            @Override
            public void onComplete(CallbackParam callbackParam) {
                if (callbackParam.success) {
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        try {
                            // Refuses documents that contain a DOCTYPE declaration; if the parser
                            // does not know this feature, parsing goes on without it.
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                            // the platform parser does not support this feature
                        }
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document dom = db.parse(new InputSource(new StringReader(callbackParam.response)));
                        Element root = dom.getDocumentElement();
                        Element analyticsId = XmlHelpers.FirstChildElement(root, "analyticsId");
                        Element status = XmlHelpers.FirstChildElement(root, "loginStatus");

                        // Falls back to USER_ID when analyticsId is absent or empty, and passes a
                        // null status when loginStatus is absent; e.g. an empty analyticsId and no
                        // loginStatus give (USER_ID, null).
                        UpgradeCommand.this.service.startService(StatisticsService.initMixpanel(UpgradeCommand.this.service, analyticsId != null && !TextUtils.isEmpty(analyticsId.getTextContent()) ? analyticsId.getTextContent() : USER_ID, status != null ? status.getTextContent() : null));
                        PublicationsDbHelper.deleteProperty(UpgradeCommand.this.service, "SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID");
                    } catch (Exception e) {
                        // Any parse or startup failure is only logged and the property stays set.
                        logger.warn("cant parse getAnalyticsId response", e);
                    }
                }
            }
        };

        conn.setWriteToResponse(true);
        // The current user id is sent as the "id" query parameter.
        conn.appendQueryParameter("id", USER_ID);
        conn.run();
        FileHelpers.delete(responseFile);
    }

    @Override
    public int getCommand() {
        // Fixed code returned for every UpgradeCommand, whatever innerCommand holds.
        return 20;
    }

    public static UpgradeCommand create(int command) {
        // The key carries an empty name and the current time; the task is then chosen only by the
        // command argument.
        UpgradeCommand result = new UpgradeCommand(new IssueKey("", new Date()));
        result.innerCommand = command;
        return result;
    }
}
