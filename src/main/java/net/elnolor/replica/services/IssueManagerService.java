/*
 * Runs a bound and started Android service that takes commands as parceled AbstractCommand objects
 * in Message bundles, either from clients through its Messenger or from Intents, and dispatches
 * them on a dedicated handler thread. Each command either runs inline on that thread or is handed
 * to one of three CommandManager pools, which share one AtomicLong command id counter. Progress,
 * statistics, audio rows and pending commands live in content provider tables keyed by publication
 * name and issue date in epoch milliseconds, and the static helpers here read and write those
 * rows. A MonitorHandler polls every ten seconds and stops the service and releases its wake and
 * wifi locks once nothing is queued, bound or busy.
 */
package net.elnolor.replica.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.elnolor.replica.IssuePagePreviewCreator;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.parser.ManifestParser;
import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.replica.services.commands.BuildPage;
import net.elnolor.replica.services.commands.DownloadChunk;
import net.elnolor.replica.services.commands.LoadIssueIntoService;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.replica.services.commands.UpgradeCommand;
import net.elnolor.ui.page.PdfAdapter;
import net.elnolor.utils.ImageCache;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  This service is responsible for:
  - downloading chunks;
  - building pages;
  - launching parsing and purging commands;
  - tracking the log for errors and progress

  Commands arrive at CommandHandler; some run on its thread, the others go into one of the thread pool managers:
     downloadPageMng - two threads,
     buildPageMng - a single thread,
     downloadMng - three threads.
 */
public class IssueManagerService extends Service {

    /**
     * Bundle and Intent key under which a parceled AbstractCommand travels; processMsg and
     * onStartCommand read the command back from it, and the reply helpers below reuse it to carry
     * a page path.
     */
    public static final String PARAM_COMMAND = "PARAM_COMMAND";
    /**
     * Intent extra key that onStartCommand reads to get the client Messenger that replies go to.
     */
    public static final String PARAM_REPLY_TO = "PARAM_REPLY_TO";
    public static final String PARAM_PAGE_PATH = "PARAM_COMMAND";
    public static final String PARAM_CHUNK_NAME = "PARAM_CHUNK_NAME";
    public static final String PARAM_CHUNK_TYPE = "PARAM_CHUNK_TYPE";
    public static final String FIRST_CHUNK = "001";

    /**
     * Upper bound on the number of parsed issues kept in the issues list by getIssue.
     */
    private static final int ISSUE_CASH_SIZE = 10;
    private static Logger logger = LoggerFactory.getLogger(S.log.issueManagerService);
    public static final boolean debug = false;

    /**
     * Opened in onCreate from the private "issueMng" preferences file.
     */
    public SharedPreferences preferences;
    PdfAdapter pdfAdapter;
    /**
     * Client Messengers added on register, create-issue and purge messages and removed on cancel;
     * being a HashSet, registering the same Messenger twice keeps one entry.
     */
    Set<Messenger> clients;
    public interface Preferences{
        String MOST_RECENT_RSS_TIME = "MOST_RECENT_RSS_TIME";
    }

    /**
     * Command codes serve as the Message what value, as the switch key in processMsg and as the
     * command column value that inStack and getNotBuiltIssues match in the command_stack table.
     */
    public interface Command {

        int MSG_PING = 1;
        int MSG_CREATE_ISSUE = 3;
        int MSG_DOWNLOAD_CHUNK = 5;
        int MSG_PICK_UP_PAGE = 6;
        int MSG_BUILD_PAGE = 8;
        int MSG_LOAD_ISSUE_INTO_SERVICE = 9;
        int MSG_SEND_TO_CLIENTS = 10;
        int MSG_LOG_PROGRESS = 11;
        int MSG_TERMINATE_DOWNLOAD=12;
        int MSG_CANCEL_NOTIFICATION=13;
        int MSG_REGISTER_CLIENT = 14;
        int MSG_CANCEL_CLIENT = 15;
        int MSG_PURGE_ISSUE =16;
        int MSG_PRIORITIZE_ISSUE=17;
        int MSG_DOWNLOAD_RSS=18;
        int MSG_DOWNLOAD_ISSUE_PREVIEW=19;
        int MSG_UPGRADE=20;

    }

    /**
     * Reports whether command_stack holds at least one row for this issue and command code; the
     * issue date is matched as its epoch-millisecond value in text form. The query must return a
     * cursor, since getCount is called on it directly.
     */
    public static boolean inStack(Context context, IssueKey issKey, int messageType) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection="pub_name =?  AND issue_date =?  AND command =? ";
        String[] selectionArgs=new String[]{issKey.getPubName(), String.valueOf(issKey.getIssDate().getTime()), String.valueOf(messageType)};

        Cursor cur = contentResolver.query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack"),
                new String[]{"_id"},
                selection,
                selectionArgs,
                null);
        boolean retVal = cur.getCount() > 0;
        cur.close();
        return retVal;
    }

    /**
     * Same check as above but over all issues, matching on the command code only.
     */
    public static boolean inStack(Context context, int messageType) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection="command =? ";
        String[] selectionArgs=new String[]{String.valueOf(messageType)};
        Cursor cur = contentResolver.query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack"),
                new String[]{"_id"},
                selection,
                selectionArgs,
                null);
        boolean retVal = cur.getCount() > 0;
        cur.close();
        return retVal;
    }




    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Created once in onCreate with default ImageCacheParams and exposed through getImageCache.
     */
    ImageCache imageCache;


    /**
     * Passed to each command through set before it runs; replyTo stays null when built with the
     * one-argument constructor, so such commands have no client to answer.
     */
    public static class CommandContext{
        public Messenger replyTo;
        public IssueManagerService service;

        public CommandContext(IssueManagerService service, Messenger replyTo) {
            this.replyTo = replyTo;
            this.service = service;
        }

        public CommandContext(IssueManagerService service) {
            this.service = service;
        }
    }


    /**
     * Sends ENTITY_NOT_FOUND with the path and issue key in the message bundle; a dead client is
     * logged, not thrown.
     */
    public static void sendEntityNotFound(Messenger replyTo, IssueKey issuekey, String path) {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, DownloaderMessage.ENTITY_NOT_FOUND);
        msg.setData(bundle);
        bundle.putString(PARAM_COMMAND, path);
        bundle.putParcelable("ISSUE_KEY", issuekey);
        sendSilently(replyTo, msg);
    }

    /**
     * Same shape as sendEntityNotFound but signals PAGE_IS_BUILD, so a client tells the two apart
     * only by the message what value.
     */
    public static void sendPageIsBuilt(Messenger replyTo, IssueKey issuekey, String path) {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, DownloaderMessage.PAGE_IS_BUILD);
        msg.setData(bundle);
        bundle.putString(PARAM_COMMAND, path);
        bundle.putParcelable("ISSUE_KEY", issuekey);
        sendSilently(replyTo, msg);
    }


    /**
     * A RemoteException means the client process is gone; it is logged and swallowed so one dead
     * client cannot break the calling command.
     */
    private static void sendSilently(Messenger replyTo, Message msg) {
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            logger.error("Dead object", e);
        }
    }


    public Set<Messenger> getClients() {
        return clients;
    }

    /**
     * The three worker pools built and started in onCreate and stopped in onDestroy;
     * MonitorHandler keeps the service alive while any of them is not idle.
     */
    public CommandManager<AbstractCommand> downloadPageMng;
    public CommandManager<AbstractCommand> downloadMng;
    public CommandManager<AbstractCommand> buildPageMng;
    Messenger mMessenger;
    /**
     * Both locks are reference counted, yet accrueWakeLock and accrueWifiLock acquire only when
     * not held, so this class holds at most one count of each.
     */
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    // separate monitors for the wake lock and the wifi lock
    final Object wakeLockMonitor = new Object();
    final Object wifiLockMonitor = new Object();
    /**
     * Looper thread behind commandHandler; every message sent to the service, from a client or
     * from sendToServer, is processed here one at a time in order.
     */
    HandlerThread handlerThread;
    CommandHandler commandHandler;


    /**
     * Queues the command on the given pool with a context that has no replyTo, so the command runs
     * later on one of that pool's threads rather than on the caller's.
     */
    public void runAsync(AbstractCommand command, CommandManager<AbstractCommand> commandManager) {
        command.set(new CommandContext(this));
        commandManager.add(command);
    }

    /**
     * Runs the command synchronously on the calling thread with the given context.
     */
    public void run(CommandContext context, AbstractCommand command) {
        command.set(context);
        command.run();
    }

    public Map<IssueKey, TaskState> getStateMap() {
        return stateMap;
    }

    /**
     * Per-issue notification state keyed by IssueKey; a plain HashMap, so callers on different
     * threads share it without locking here.
     */
    Map<IssueKey, TaskState> stateMap;

    /**
     * Handler on handlerThread that counts messages in flight so MonitorHandler can tell whether
     * commands are still pending.
     */
    class CommandHandler extends Handler {
        /**
         * Incremented when a message is queued and decremented after it is handled; zero means the
         * handler queue is empty and no message is running.
         */
        public AtomicLong commandCounter=new AtomicLong();

        public CommandHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handler.sendMessage, sendMessageDelayed and Messenger.send all end in sendMessageAtTime,
         * so overriding here counts every enqueue path; the counter moves only when the queue
         * accepted the message.
         */
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            boolean sendMessageAtTime = super.sendMessageAtTime(msg, uptimeMillis);
            if (sendMessageAtTime){
                commandCounter.getAndIncrement();
            }
            return sendMessageAtTime;
        }

        @Override
        public void handleMessage(Message msg) {
            // The decrement sits in finally so that a command throwing does not leave the counter
            // above zero and keep the service alive forever.
            try{
                processMsg(msg);
            }finally{
                commandCounter.getAndDecrement();
            }
        }

        private void processMsg(Message msg) {
            Bundle data = msg.getData();
            // The class loader must be set before getParcelable, otherwise unparcelling a concrete
            // AbstractCommand subclass can fail to find its class.
            data.setClassLoader(AbstractCommand.class.getClassLoader());
            AbstractCommand command = data.getParcelable(PARAM_COMMAND);
            // Codes not listed here, such as MSG_DOWNLOAD_CHUNK, MSG_BUILD_PAGE or
            // MSG_DOWNLOAD_RSS, fall out of the switch and the command is dropped without running.
            switch (command.getCommand()){
                case Command.MSG_PING:
                    logger.debug("MSG_PING ping");
                    return;
                case Command.MSG_DOWNLOAD_ISSUE_PREVIEW:
                    runAsync(command, downloadMng);
                    return;
                case Command.MSG_PURGE_ISSUE:
                    // Purge runs inline on the handler thread, so every later message waits until
                    // it finishes; the sender is then registered as a client.
                    PurgeIssue purgeIssue= (PurgeIssue) command;
                    command.set(new CommandContext(IssueManagerService.this));
                    purgeIssue.run();
                    if (msg.replyTo != null) {
                        clients.add(msg.replyTo);
                    }
                    return;
                // These two run inline with the sender's replyTo so the command can answer that
                // client directly.
                case Command.MSG_PICK_UP_PAGE:
                case Command.MSG_LOAD_ISSUE_INTO_SERVICE:
                    run(msg, command);
                    return;
                // Issue creation is queued on downloadPageMng; its context has no replyTo, so the
                // sender gets updates only by being added to clients.
                case Command.MSG_CREATE_ISSUE:
                    runAsync(command, downloadPageMng);
                    if (msg.replyTo != null) {
                        clients.add(msg.replyTo);
                    }
                    break;
                case Command.MSG_SEND_TO_CLIENTS:
                case Command.MSG_CANCEL_NOTIFICATION:
                case Command.MSG_LOG_PROGRESS:
                case Command.MSG_TERMINATE_DOWNLOAD:
                case Command.MSG_PRIORITIZE_ISSUE:
                    // Bookkeeping commands run inline with no replyTo; any reply they make must go
                    // through the clients set.
                    run(new CommandContext(IssueManagerService.this), command);
                    return;
                case Command.MSG_REGISTER_CLIENT:
                    clients.add(msg.replyTo);
                    break;
                case Command.MSG_CANCEL_CLIENT:
                    clients.remove(msg.replyTo);
                    break;
                case Command.MSG_UPGRADE:
                    run(new CommandContext(IssueManagerService.this), command);
                    return;
            }
        }

        private void run(Message msg, AbstractCommand command) {
            command.set(new CommandContext(IssueManagerService.this, msg.replyTo));
            command.run();
        }

        private void run(CommandContext replyTo, AbstractCommand command) {
            command.set(replyTo);
            command.run();
        }
    }

    /**
     * Holds one notification id and builder per issue; the builder uses the "ISSUE_MANAGER"
     * channel, auto-cancels on tap and takes the application icon.
     */
    public static class TaskState {
        public int id;

        public NotificationCompat.Builder builder;

        public TaskState(Context context) {
            // The id is a random int from getId, not derived from the issue key.
            id = getId();
            final ApplicationInfo appinfo = context.getApplicationInfo();
            builder = new NotificationCompat.Builder(context, "ISSUE_MANAGER")
                    .setAutoCancel(true)
                    .setSmallIcon(appinfo.icon)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
    }

    /**
     * Parcelable description of one downloadable chunk: type, name, source url, local path and a
     * spread-mode flag.
     */
    public static class Chunk implements Parcelable {
        public String type;
        public String name;
        public String url;
        public String path;
        public boolean spreadMode;

        public Chunk() {
        }
        public Chunk(String type, String name, String url, String path, boolean spreadMode) {
            this.type=type;
            this.name=name;
            this.url=url;
            this.path=path;
            this.spreadMode=spreadMode;
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them; spreadMode is stored
         * as a byte, 1 for true and 0 for false.
         */
        public Chunk(Parcel in) {
            type = in.readString();
            name = in.readString();
            url =in.readString();
            path = in.readString();
            spreadMode =in.readByte()!=0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Chunk> CREATOR = new Creator<Chunk>() {
            @Override
            public Chunk createFromParcel(Parcel in) {
                return new Chunk(in);
            }

            @Override
            public Chunk[] newArray(int size) {
                return new Chunk[size];
            }

        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(path);
            dest.writeByte((byte) (spreadMode ? 1 : 0));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Chunk)) return false;

            Chunk chunk = (Chunk) o;

            return name.equals(chunk.name);

        }
    }

    public NotificationManagerCompat getNotificationMng() {
        return notificationMng;
    }

    NotificationManagerCompat notificationMng;
    MonitorHandler monitorHandler;



    /**
     * Fields start at sentinel extremes so prepareStatistic can take a minimum start and maximum
     * end over rows, and isValidReport can spot untouched values.
     */
    public static class StatisticReport{
        public long startDate=Long.MAX_VALUE;
        public long endDate=Long.MIN_VALUE;
        public int code=Integer.MAX_VALUE;
        public boolean success=true;

        @Override
        public String toString() {
            return "StatisticReport{" +
                    "startDate=" + startDate +
                    ", endDate=" + endDate +
                    ", code=" + code +
                    ", success=" + success +
                    "} " + super.toString();
        }

        private StatisticReport() {
        }

        /**
         * Returns whole seconds, negative on failure. Example: start 1000, end 3500 gives 2500 /
         * 1000 = 2, or -2 when success is false; start equal to end gives 0, which becomes 1.
         */
        public long getDuration(){
            long seconds = (endDate - startDate) / 1000;
            if (seconds==0){
                // never report a zero duration
                seconds=1;
            }
            if (!success){
                // failures are reported as negative durations
                seconds*=-1;
            }
            return seconds;
        }

        /**
         * Valid only when start, end and code have all left their sentinel values, which an empty
         * progress table never does.
         */
        public boolean isValidReport(){
            return startDate !=Long.MAX_VALUE && endDate !=Long.MIN_VALUE && code !=Integer.MAX_VALUE;
        }
    }

    /**
     * Built with the no-argument Handler constructor in onCreate, so it runs on the looper of the
     * thread that creates the service rather than on handlerThread.
     */
    class MonitorHandler extends Handler {
        /**
         * Idle-check period in milliseconds, ten seconds.
         */
        int delay = 10000;

        /**
         * Counts pending idle checks so start does not schedule a second loop while one is already
         * queued.
         */
        public AtomicLong msgCounter = new AtomicLong();
        public MonitorHandler() {
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            boolean sendMessageAtTime = super.sendMessageAtTime(msg, uptimeMillis);
            if (sendMessageAtTime){
                msgCounter.incrementAndGet();
            }
            return sendMessageAtTime;
        }

        @Override
        public void handleMessage(Message msg) {
            // Decrements first, so a rescheduled check counts again through sendMessageAtTime and
            // the counter stays at one while the loop lives.
            msgCounter.decrementAndGet();
            // Keeps polling while any message is queued or running, a client is bound or any of
            // the three pools is busy; otherwise the service stops itself and drops its locks.
            if (commandHandler.commandCounter.get()!=0 || isBound || !downloadPageMng.isIdle() || !downloadMng.isIdle() || !buildPageMng.isIdle()) {
                sendEmptyMessageDelayed(0, delay);
            }else{
                stopSelf();
                releaseLocks();
            }
        }

        /**
         * Begins the polling loop only when no check is pending, so repeated startCommand calls do
         * not multiply the loops.
         */
        public void start() {
            if (msgCounter.get()==0){
                sendEmptyMessageDelayed(0, delay);
            }
        }
    }

    /**
     * Draws a fresh Random each call and returns any int, negatives included.
     */
    protected static int getId() {
        return new Random().nextInt();
    }

    public PdfAdapter getPdfAdapter() {
        return pdfAdapter;
    }

    /**
     * Issues that still had MSG_BUILD_PAGE rows in command_stack when the service was created;
     * onStartCommand rebuilds them when started without a command.
     */
    Set<IssueKey> notBuiltIssues;

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug("onCreate");
        // The handler thread must be running before its looper is handed to CommandHandler, and
        // mMessenger wraps that handler so client messages land on it.
        handlerThread = new HandlerThread("CommandHandler");
        handlerThread.start();
        commandHandler = new CommandHandler(handlerThread.getLooper());
        mMessenger = new Messenger(commandHandler);
        monitorHandler = new MonitorHandler();

        IssuePagePreviewCreator.setDisplay(((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
        // One id counter is shared by all three managers; downloadPageMng also receives
        // buildPageMng.
        AtomicLong commandId = new AtomicLong(0);
        buildPageMng =new CommandManager<AbstractCommand>(this, commandId);
        downloadPageMng =new CommandManager<AbstractCommand>(commandId,buildPageMng);
        downloadMng =new CommandManager<AbstractCommand>(this, commandId);
        downloadPageMng.start(2);
        buildPageMng.start(1);
        downloadMng.start(3);

        imageCache = new ImageCache(new ImageCache.ImageCacheParams());
        pdfAdapter = PdfAdapter.getInstance();
        issues = new LinkedList<SIssue>();
        clients = new HashSet<Messenger>();
        stateMap = new HashMap<IssueKey, TaskState>();
        notificationMng = NotificationManagerCompat.from(this);
        // Partial wake lock keeps the CPU on; the wifi lock below keeps the radio in full mode
        // while downloads run.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, IssueManagerService.class.getName() + ".power");
        wakeLock.setReferenceCounted(true);
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, IssueManagerService.class.getName() + ".wifi");
        wifiLock.setReferenceCounted(true);
        // This must run before command_stack is cleared below, or the unfinished builds recorded
        // by an earlier run would be lost.
        notBuiltIssues=getNotBuiltIssues();
        preferences =getSharedPreferences("issueMng", MODE_PRIVATE);

        ContentResolver contentResolver = getContentResolver();
        // clear stale progress records
        contentResolver.delete(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"), null, null);
        // clear stale command records
        contentResolver.delete(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack"), null, null);


        // Pending one-time upgrade tasks are sent as commands; the two that need a network are
        // deferred to the connectivity receiver when offline, while audio sync is sent regardless.
        ArrayList<AbstractCommand> commands;
        if (PublicationsDbHelper.isEnableSwitchToAndroidUserId(this)) {
            if (isConnectionAvailable()) {
                commands =new ArrayList<AbstractCommand>();
                commands.add(UpgradeCommand.create(UpgradeCommand.SWITCH_TO_ANDROID_USER_ID));
                startCommand(commands, null);
            }else{
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(getReceiver(), intentFilter);
            }
        }

        if (PublicationsDbHelper.isSynchronizeAudioSet(this)) {
            commands=new ArrayList<AbstractCommand>();
            commands.add(UpgradeCommand.create(UpgradeCommand.SYNCHRONIZE_AUDIO));
            startCommand(commands, null);
        }

        if (PublicationsDbHelper.isPropertySet(this, "SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID")) {
            if (isConnectionAvailable()) {
                commands =new ArrayList<AbstractCommand>();
                commands.add(UpgradeCommand.create(UpgradeCommand.SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID));
                startCommand(commands, null);
            }else{
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(getReceiver(), intentFilter);
            }
        }
    }

    /**
     * Created lazily by getReceiver and registered only when an upgrade had to wait for a network;
     * onDestroy unregisters it only if it exists.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Returns one shared receiver, so both offline branches in onCreate register the same
     * instance.
     */
    private BroadcastReceiver getReceiver() {
        if (broadcastReceiver != null){
            return broadcastReceiver;
        }
        return broadcastReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<AbstractCommand>commands;
                logger.info("Connectivity broadcast received {}; sticky={}",
                        intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO),
                        isInitialStickyBroadcast());
                // Connectivity broadcasts are sticky, so this also fires right after registration;
                // with a network up it re-sends whichever upgrades are still flagged, and it stays
                // registered until onDestroy.
                if (isConnectionAvailable()){

                    if (PublicationsDbHelper.isEnableSwitchToAndroidUserId(IssueManagerService.this) || PublicationsDbHelper.isPropertySet(IssueManagerService.this, "SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID")) {
                        commands =new ArrayList<AbstractCommand>();
                        if (PublicationsDbHelper.isEnableSwitchToAndroidUserId(IssueManagerService.this)) {
                            commands.add(UpgradeCommand.create(UpgradeCommand.SWITCH_TO_ANDROID_USER_ID));
                        }if (PublicationsDbHelper.isPropertySet(IssueManagerService.this, "SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID")) {
                            commands.add(UpgradeCommand.create(UpgradeCommand.SYNCHRONIZE_ONE_ACCOUNT_ANALYTICS_ID));
                        }
                        if (!commands.isEmpty()) {
                            startCommand(commands, null);
                        }
                    }
                }
            }
        };
    }

    /**
     * True only when an active network exists and reports itself available; no active network
     * gives false.
     */
    public boolean isConnectionAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo!=null && networkInfo.isAvailable();
    }

    /**
     * Small cache of parsed issues searched by key in getIssue.
     */
    LinkedList<SIssue> issues;
    /**
     * Set on bind and cleared on unbind; MonitorHandler keeps the service alive while it is true.
     */
    boolean isBound;

    /**
     * Synchronized so concurrent callers share one list scan; a cache miss parses the manifest at
     * path and appends the result.
     */
    public synchronized SIssue getIssue(IssueKey issueKey, String path){
        for (SIssue issue : issues) {
            if (issueKey.equals(issue.getIssueKey())) {
                return issue;
            }
        }
        SIssue issue=getIssue(this, issueKey, path);
        issues.add(issue);
        // Trims from the tail until the list holds at most ISSUE_CASH_SIZE entries; the issue just
        // parsed is returned either way.
        while (issues.size()>ISSUE_CASH_SIZE) {
            issues.pollLast();
        }
        return issue;
    }


    /**
     * Builds a fresh SIssue and fills it from the manifest file at path, without touching any
     * cache.
     */
    public static SIssue getIssue(Context context, IssueKey issueKey, String path){
        SIssue issue=new SIssue(issueKey);
        ManifestParser.parseFile(context, issue, path);
        return issue;
    }

    /**
     * Asks downloadPageMng to rearrange around the DownloadChunk whose chunk name and issue key
     * both match; the declared exception comes from that call.
     */
    public boolean rearrangeDownloadQueue(final IssueKey issueKey, final String chunk) throws IssueManagerServiceException {

        return downloadPageMng.rearrange(new Checker<AbstractCommand>() {
            @Override
            public boolean check(AbstractCommand command) {
                if (command instanceof DownloadChunk){
                    DownloadChunk dc= (DownloadChunk) command;
                    return chunk.equals(dc.chunk.name) && issueKey.equals(dc.issueKey);
                }
                return false;
            }
        }, issueKey);
    }

    /**
     * Matches the first command of any type in downloadPageMng whose issue key equals the given
     * one.
     */
    public boolean rearrangeDownloadQueue(final IssueKey issueKey) {
        return downloadPageMng.findFirstAndRearrange(new Checker<AbstractCommand>() {
            @Override
            public boolean check(AbstractCommand command) {
                return issueKey.equals(command.issueKey);
            }

        }, issueKey);
    }

    /**
     * Matches the first BuildPage command in buildPageMng for the given issue.
     */
    public boolean rearrangeBuildQueue(final IssueKey issueKey) {
        return buildPageMng.findFirstAndRearrange(new Checker<AbstractCommand>() {
            @Override
            public boolean check(AbstractCommand command) {
                return command instanceof BuildPage &&
                  issueKey.equals(command.issueKey);
            }
        }, issueKey);
    }

    /**
     * Matches a BuildPage by page path alone; the issue key is passed only to the manager, not
     * used in the predicate.
     */
    public boolean rearrangeBuildQueue(final IssueKey issueKey, final String page) {
        return buildPageMng.rearrange(new Checker<AbstractCommand>() {
            @Override
            public boolean check(AbstractCommand command) {
                if (!(command instanceof BuildPage)) {
                    return false;
                }

                BuildPage buildPage = (BuildPage) command;
                return page.equals(buildPage.path);
            }
        }, issueKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLocks();
        downloadPageMng.stop();
        downloadMng.stop();
        buildPageMng.stop();
        handlerThread.quit();
        monitorHandler.removeMessages(0);
        if (broadcastReceiver!=null){
            unregisterReceiver(broadcastReceiver);
        }
        logger.debug("onDestroy");
    }

    /**
     * Acquires only when not already held, so calling it once per batch in startCommand keeps at
     * most one count on the reference-counted lock.
     */
    public void accrueWakeLock() {
        synchronized (wakeLockMonitor) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    public void accrueWifiLock() {
        synchronized (wifiLockMonitor) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    /**
     * Loops until neither lock is held, dropping every outstanding count; the two monitors mirror
     * those taken in the acquire methods.
     */
    public void releaseLocks() {
        synchronized (wifiLockMonitor) {
            while (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        synchronized (wakeLockMonitor) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder mBinder = mMessenger.getBinder();
        isBound = true;
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<AbstractCommand> emptyList = new ArrayList<AbstractCommand>();
        Messenger replyTo = null;
        if (intent != null && intent.getParcelableExtra(PARAM_COMMAND) != null) {
            emptyList.add(intent.<AbstractCommand>getParcelableExtra(PARAM_COMMAND));
            replyTo=intent.getParcelableExtra(PARAM_REPLY_TO);
        }else{
            // With no command in the intent, each unfinished issue from notBuiltIssues gets a
            // LoadIssueIntoService command using the stored spread mode; an empty set leaves the
            // list empty.
            String spreadMode=PROPERTY.SPREAD_MODE.get(this, Context.MODE_MULTI_PROCESS);
            for (IssueKey issueKey : notBuiltIssues) {
                AbstractCommand command = LoadIssueIntoService.create(issueKey, spreadMode, false, null, null, null, null, null);
                emptyList.add(command);
                logger.info("Restoring service to built {} "+ issueKey);
            }
        }

        // Nothing to send: locks are not taken and the monitor loop is not started.
        if (emptyList.isEmpty()) {
            return START_STICKY;
        }
        startCommand(emptyList, replyTo);
        return START_STICKY;
    }

    /**
     * Locks are taken if at least one send succeeded; the idle monitor is started even when every
     * send failed.
     */
    private void startCommand(Collection<AbstractCommand> emptyList, Messenger replyTo) {
        boolean toAccrueLocks=false;
        for (AbstractCommand command : emptyList) {
            toAccrueLocks|= startCommand(command, replyTo);
        }
        if (toAccrueLocks){
            accrueWakeLock();
            accrueWifiLock();
        }
        monitorHandler.start();
    }

    /**
     * Wraps the command in a bundle under PARAM_COMMAND with the command code as what and sends it
     * through mMessenger; returns false only when the send throws.
     */
    private boolean startCommand(AbstractCommand command, Messenger replyTo){
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, command.getCommand());
        bundle.putParcelable(IssueManagerService.PARAM_COMMAND, command);
        msg.setData(bundle);
        msg.replyTo=replyTo;
        try {
            mMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            logger.error("", e);
        }
        return false;
    }


    /**
     * Builds the Intent that onStartCommand expects, with the command under PARAM_COMMAND and no
     * reply Messenger.
     */
    public static Intent getIntentIssueCreatorService(Context context, AbstractCommand command) {
        Intent intent = new Intent(context, IssueManagerService.class);
        intent.putExtra(PARAM_COMMAND, command);
        return intent;
    }


    /**
     * Queues the command on commandHandler with no delay.
     */
    public void addToQueue(AbstractCommand command) {
        sendToServer(command, -1);
    }

    public void addToQueue(AbstractCommand command, long when) {
        sendToServer(command, when);
    }

    /**
     * Posts straight to commandHandler, bypassing mMessenger, with no replyTo set; when is a delay
     * in milliseconds from now, and -1 means no delay.
     */
    public void sendToServer(AbstractCommand command, long when) {
        Bundle bundle = new Bundle();
        Message msg = Message.obtain(null, command.getCommand());
        bundle.putParcelable(IssueManagerService.PARAM_COMMAND, command);
        msg.setData(bundle);
        // -1 means send without delay
        if (when==-1){
            commandHandler.sendMessage(msg);

        }else{
            commandHandler.sendMessageDelayed(msg, when);
        }

    }


    /**
     * Selection for one chunk's progress row; arguments go in the order publication name, issue
     * date in epoch milliseconds, chunk name.
     */
    public static final String FIND_ISSUE_PROGRESS="pub_name =?  AND issue_date =?  AND name =? ";


    /**
     * Reads the distinct issues with MSG_BUILD_PAGE rows in command_stack; a null or empty cursor
     * yields an empty set.
     */
    private Set<IssueKey> getNotBuiltIssues(){
        String selection="command =? ";
        String[] selectionArgs=new String[]{String.valueOf(Command.MSG_BUILD_PAGE)};
        Cursor cursor = getContentResolver().query(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "command_stack"),
                new String[]{"DISTINCT pub_name", "issue_date"},
                selection,
                selectionArgs,
                null);

        Set<IssueKey> fakeIssueKeys = new HashSet<IssueKey>(2);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                IssueKey issueKey=new IssueKey(
                        cursor.getString(cursor.getColumnIndex("pub_name")),
                        cursor.getLong(cursor.getColumnIndex("issue_date")));
                // The set already drops duplicate keys, so the contains check only skips a
                // redundant add.
                if (!fakeIssueKeys.contains(issueKey)) {
                    fakeIssueKeys.add(issueKey);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return fakeIssueKeys;
    }

    /**
     * Sums issue_percent over all chunk rows of the issue and truncates. Example: rows 12.5 and
     * 30.7 sum to 43.2 and return 43; no rows return 0.
     */
    public static int getIssuePercent(Context context, IssueKey issuekey){
        float sum=0;
        String selection="pub_name =?  AND issue_date =? ";
        String[] selectionArgs=new String[]{issuekey.getPubName(), String.valueOf(issuekey.getIssDate().getTime())};

        Cursor cursor = context.getContentResolver().query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"),
                new String[]{"issue_percent"},
                selection,
                selectionArgs,
                null);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                do {
                    sum += cursor.getFloat(cursor.getColumnIndex("issue_percent"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return (int) sum;
    }

    /**
     * Reads chunk_percent from the first matching row only, truncated to int; a missing row gives
     * 0.
     */
    public static int getChunkPercent(Context context, IssueKey issueKey, String chunkName){
        float retVal=0;
        String selection=FIND_ISSUE_PROGRESS;
        String[] selectionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime()),chunkName};

        Cursor cursor = context.getContentResolver().query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"),
                new String[]{"chunk_percent"},
                selection,
                selectionArgs,
                null);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                retVal += cursor.getFloat(cursor.getColumnIndex("chunk_percent"));
            }
            cursor.close();
        }
        return (int) retVal;
    }

    /**
     * Deletes every progress row of the issue, whatever its chunk.
     */
    public static void clearLogIssueProgress(Context context, IssueKey issueKey) {
        String selection="pub_name =?  AND issue_date =? ";
        String[] selectionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime())};
        context.getContentResolver().delete(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"),
                selection,
                selectionArgs);
    }


    /**
     * Returns the number of audio rows deleted for the issue.
     */
    public static int deleteAudio(Context context, IssueKey issueKey) {
        String selection="pub_name =?  AND issue_date =? ";
        String[] selectionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime())};
        return context.getContentResolver().delete(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "audio"),
                selection,
                selectionArgs);
    }

    /**
     * True when at least one audio row exists for the issue; the query must return a cursor.
     */
    public static boolean hasAudio(Context context, IssueKey issueKey) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection="pub_name =?  AND issue_date =? ";
        String[] selectionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime())};

        Cursor cur = contentResolver.query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "audio"),
                new String[]{"_id"},
                selection,
                selectionArgs,
                null);
        boolean retVal = cur.getCount() > 0;
        cur.close();
        return retVal;
    }

    /**
     * Writes issue_percent on this chunk's row, which logStartProgress must have created or
     * nothing is updated.
     */
    public static void logIssueProgress(Context context, IssueKey issueKey, String chunk, float val) {
        logProgress(context, issueKey, chunk, "issue_percent", val);
    }

    /**
     * Writes chunk_percent on this chunk's row, with the same requirement as logIssueProgress.
     */
    public static void logChunkProgress(Context context, IssueKey issueKey, String chunk, float percent) {
        logProgress(context, issueKey, chunk, "chunk_percent", percent);
    }



    /**
     * Stamps code, success and the current time as end_date on an existing chunk row; without a
     * row from logStartProgress the update matches nothing.
     */
    public static void logEndProgress(Context context, IssueKey issueKey, String chunk, int code, boolean success) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection=FIND_ISSUE_PROGRESS;
        String[] selectionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime()),chunk};

        ContentValues contentValues = new ContentValues();
        contentValues.put("code", code);
        contentValues.put("success", success);
        contentValues.put("end_date", System.currentTimeMillis());
        contentResolver.update(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"),
                contentValues,
                selection,
                selectionArgs);
    }


    /**
     * Inserts a row with the current start time only when none exists for this chunk, so a
     * repeated start keeps the first start_date.
     */
    public static void logStartProgress(Context context, IssueKey issueKey, String chunk) {
        ContentResolver contentResolver = context.getContentResolver();

        String selection=FIND_ISSUE_PROGRESS;
        String[] selectionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime()),chunk};
        Cursor cur = contentResolver.query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"),
                new String[]{"_id"},
                selection,
                selectionArgs,
                null);
        if (cur.getCount() == 0) {
            cur.close();

            ContentValues contentValues = new ContentValues();

            contentValues.put("pub_name", issueKey.getPubName());
            contentValues.put("issue_date", issueKey.getIssDate().getTime());
            contentValues.put("name", chunk);
            contentValues.put("start_date", System.currentTimeMillis());
            contentResolver.insert(PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"), contentValues);
        } else {
            cur.close();
        }
    }


    /**
     * Aggregates all chunk rows of the issue into one report with the earliest start and latest
     * end. With no rows the sentinels remain and isValidReport returns false.
     */
    public static StatisticReport prepareStatistic(Context context, IssueKey issueKey) {
        ContentResolver contentResolver = context.getContentResolver();

        String selection="pub_name =?  AND issue_date =? ";
        String[] selctionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime())};
        Cursor cursor = contentResolver.query(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"),
                new String[]{
                  "start_date",
                  "end_date",
                  "code",
                  "success"},
                selection,
                selctionArgs,
                null);
        StatisticReport report = new StatisticReport();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long startDate = cursor.getLong(cursor.getColumnIndex("start_date"));
                    long endDate = cursor.getLong(cursor.getColumnIndex("end_date"));
                    if (startDate < report.startDate) {
                        report.startDate = startDate;
                    }
                    if (endDate > report.endDate) {
                        report.endDate = endDate;
                    }
                    // success is stored as an integer; only the value 1 counts as success.
                    boolean success=cursor.getInt(cursor.getColumnIndex("success"))==1;
                    if (!success){
                        report.success=false;
                        report.code=cursor.getInt(cursor.getColumnIndex("code"));
                        // The first failed row fixes the code and stops the scan, so later rows
                        // cannot widen the start or end; when all succeed, code is that of the
                        // last row read.
                        break;
                    }
                    // When every row succeeds, each row overwrites the code, so the last row read
                    // wins.
                    report.code=cursor.getInt(cursor.getColumnIndex("code"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return report;
    }


    /**
     * Updates the single column named by tag on the matching chunk row; tag must be a real column,
     * such as issue_percent or chunk_percent.
     */
    public static void logProgress(Context context, IssueKey issueKey, String chunk, String tag, float val) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection=FIND_ISSUE_PROGRESS;
        String[] selectionArgs=new String[]{issueKey.getPubName(), String.valueOf(issueKey.getIssDate().getTime()),chunk};
        ContentValues contentValues = new ContentValues();
        contentValues.put(tag, val);
        contentResolver.update(
                PublicationContract.getURI(PublicationProvider.CONTENT_URI, "download_issue_progress"),
                contentValues,
                selection,
                selectionArgs);
    }


    /**
     * An issue counts as loading when command_stack holds a create, download or build row for it;
     * up to three queries run, stopping at the first hit.
     */
    public static boolean isIssueBeingLoaded(Context context, IssueKey issueKey) {
        return inStack(context, issueKey, Command.MSG_CREATE_ISSUE) || inStack(context, issueKey, Command.MSG_DOWNLOAD_CHUNK) || inStack(context, issueKey, Command.MSG_BUILD_PAGE);
    }

    /**
     * Same three checks across all issues.
     */
    public static boolean isIssueBeingLoaded(Context context) {
        return inStack(context, Command.MSG_CREATE_ISSUE) || inStack(context, Command.MSG_DOWNLOAD_CHUNK) || inStack(context, Command.MSG_BUILD_PAGE);
    }
}
