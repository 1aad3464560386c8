/*
 * Downloads a given publication issue in the background, several requests at a time, one per
 * IssueKey. onStartCommand checks the extras, skips keys already running, turns the service
 * foreground on newer systems, takes the wake and Wi-Fi locks, and posts START_DOWNLOAD to a
 * handler thread. That handler asks RSSManager for the most recent rss and receives the reply; if
 * the issue is listed and has no manifest file yet, it hands a DownloadMainPartOfIssue command to
 * IssueManagerService, otherwise it retries. A DOWNLOAD_ISSUE reply from IssueManagerService, or
 * running out of attempts, ends that key through stop, which stops the service once no key
 * remains.
 */
package net.elnolor.replica.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.services.commands.CancelClient;
import net.elnolor.replica.services.commands.DownloadMainPartOfIssue;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the most recent issue in rss if an issue is invalid then the service repeats the downloading
 * 3 times with interval in a second.
 */
public class DownloadIssueService extends Service {
	public static final String PUB_NAME_PARAM = "PUB_NAME_PARAM";
	public static final String ISSUE_DATE_PARAM = "ISSUE_DATE_PARAM";
	public static final String LOCK_WIFI = "LOCK_WIFI";
    protected static final int NOTIFICATION_ID = 2;
    private static final String SERVICE_NAME  = "net.elnolor.services.DownloadIssueService";

    /**
     * Message code for a request posted by startDownload; handled on the service's own handler
     * thread.
     */
    private final static int START_DOWNLOAD = 99911;
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	private RSSManager rssMng;
	private PublicationManager pubMng;
	private FileStructure fileStructure;
	/**
	 * Keys currently being handled; a concurrent set because onStartCommand and onDestroy run on
	 * the main thread while stop runs on the handler thread.
	 */
	private Set<IssueKey> issueKeys;
	/**
	 * Static and reference counted, so it is shared by every key and instance: one acquire per
	 * started key, one release per stopped key.
	 */
	private static WifiManager.WifiLock wifiLock;
	/** wake lock used to prevent the CPU from sleeping */
	private static PowerManager.WakeLock wakeLock;
	/**
	 * Number of rss requests made per key; read and written only on the handler thread.
	 */
	private Map<IssueKey, Integer> attempts;
	
	private IssueManagerServiceConnector issueMng;
    /**
     * Makes sure startForeground and stopForeground are each called once per foreground period,
     * however many keys start or stop.
     */
    AtomicBoolean isForeground;
	
	private static Logger logger = LoggerFactory.getLogger(S.log.downloadIssueService);

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final Bundle params = msg.getData();
			switch (msg.what) {
				case START_DOWNLOAD: {
					String publicationName = params.getString(DownloadIssueService.PUB_NAME_PARAM);
					// A missing date reads as -1.
					long issueDate = params.getLong(DownloadIssueService.ISSUE_DATE_PARAM, -1);
					IssueKey issueKey = new IssueKey(publicationName, issueDate);
					downloadMostRecentRss(issueKey);
					
					break;
				}
                
                // see downloadMostRecentRss
	            case DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG: {
                    IssueKey issueKey = (IssueKey) msg.obj;
                    SIssue issue = pubMng.getIssue(issueKey);

	                // manifest file exist means the issue already has been downloaded
	            	if (msg.arg1 == 2) {
	            		rssMng.downloadRSSMostRecent(mServiceHandler, issueKey, true);
	            	} else if (msg.arg1 == 1 && issue != null && 
	            			!FileHelpers.exists(fileStructure.issueManifestFile(issueKey))) {
    					downloadIssue(issue);

	            	} else {
	            		if (issue == null) {
	            			logger.warn("Issue {} can't be found in rss ", issueKey);
						}
	            		
	            		// execute downloadMostRecentRss no more than 3 times
	            		Integer attemptsAmount = attempts.get(issueKey);
	            		if (attemptsAmount == null) {
	            			logger.warn("It seems as if the service was destroyed");
	            		} else if (attemptsAmount == 3) {
	            			stop(issueKey);
	            		} else {
	            			startDownload(issueKey.getPubName() , issueKey.getIssDate().getTime() , 1000);
	            		}
	            	}
                    
	            	break;
                }
                
                // The key is read as a Parcelable, so the bundle needs IssueKey's class loader
                // before it is unpacked.
                case DownloaderMessage.DOWNLOAD_ISSUE: {
                    params.setClassLoader(IssueKey.class.getClassLoader());
					IssueKey issueKey = (IssueKey) params.getParcelable("ISSUE_KEY");
					stop(issueKey);
					
					break;
                }
                
	            default: {
                    break;
                }
			}
		}
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		// Rss requests and replies are handled on this thread, away from the main thread.
		HandlerThread thread = new HandlerThread("IntentService[" + SERVICE_NAME + "]");
	    thread.start();
        
        isForeground = new AtomicBoolean(false);
		RSSManager.setUserId(this, logger);
	    
	    mServiceLooper = thread.getLooper();
	    mServiceHandler = new ServiceHandler(mServiceLooper);
	    
	    rssMng = RSSManager.getInstance(getApplicationContext());
	    pubMng = PublicationManager.getInstance(getApplicationContext());
	    fileStructure = FileStructure.getInstance(getApplicationContext());
	    issueKeys = Collections.newSetFromMap(new ConcurrentHashMap<IssueKey, Boolean>());
	    attempts = new HashMap<IssueKey, Integer>();
	    
        // Replies from IssueManagerService are sent to mServiceHandler through this Messenger,
        // which is how DOWNLOAD_ISSUE reaches handleMessage.
        issueMng = new IssueManagerServiceConnector(this, 
                new Intent(this, IssueManagerService.class), 
                1, 
                new Messenger(mServiceHandler));
        issueMng.register(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String pubName = intent.getStringExtra(DownloadIssueService.PUB_NAME_PARAM);
		long issueDateMillisec = intent.getLongExtra(DownloadIssueService.ISSUE_DATE_PARAM, -1);
		boolean lockWiffi = intent.getBooleanExtra(DownloadIssueService.LOCK_WIFI, false);
		
		// With bad extras the service stops only when no other key is in progress.
		if(issueDateMillisec == -1 || pubName == null) {
			logger.warn("Input parameters invalid");
			logger.warn("Issue date " + issueDateMillisec);
			logger.warn("Publication name " + pubName);

			if (this.issueKeys.size() == 0) {
				stopSelf();
			}
			
			return START_NOT_STICKY;
		}

		IssueKey issueKey = new IssueKey(pubName, issueDateMillisec);
		if (this.issueKeys.contains(issueKey)) {
			logger.warn("The service with the same input parameters has already been started");

			if (this.issueKeys.size() == 0) {
				stopSelf();
			}
			return START_NOT_STICKY;
		}
        
		// On these versions start uses startForegroundService, and the platform expects the
		// service to then call startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		   if (isForeground.compareAndSet(false, true)) {
		        ApplicationInfo application = getApplicationInfo();
		        Notification notification = new NotificationCompat.Builder(this,
		                "AUTO_DOWNLOAD_ISSUE_MANAGER")
		                .setAutoCancel(true)
		                .setSmallIcon(application.icon)
		                .setContentTitle("Getting the latest issue")
		                .build();
		        startForeground(NOTIFICATION_ID, notification);
            }
		}
		
		// The key is recorded before locks are taken, so stop can later release exactly one lock
		// count for it.
		this.issueKeys.add(issueKey);
		acquireLock(this, lockWiffi);
		startService(StatisticsService.writeReceiveDownload(this, issueKey));
				
		startDownload(pubName, issueDateMillisec, 0);
		
		logger.debug("Start " + startId);
		
		// Every path returns START_NOT_STICKY, so the system does not recreate the service after
		// killing it unless start intents are pending.
		return START_NOT_STICKY;
	}
	
	/**
	 * Used both for the first request (delay 0) and for retries (delay 1000 ms); the key's fields
	 * travel in the message bundle.
	 */
	public void startDownload(String publicationName, long issueDateMillisec , long delay) {
		Message msg = mServiceHandler.obtainMessage();
		msg.what = START_DOWNLOAD;
		Bundle bundle = msg.getData();
		bundle.putString(DownloadIssueService.PUB_NAME_PARAM, publicationName);
		bundle.putLong(DownloadIssueService.ISSUE_DATE_PARAM, issueDateMillisec);
		
		if (delay == 0) {
			mServiceHandler.sendMessage(msg);
		} else {
			mServiceHandler.sendMessageDelayed(msg, delay);
		}
        
	}

	@Override
	public void onDestroy() {
        issueMng.cancel(this);
		// Quitting the looper drops pending messages, including any delayed retry.
		mServiceLooper.quit();
        issueKeys.clear();
        
        issueMng.run(CancelClient.create());
        // Drains every remaining hold on both locks, whatever count is left from keys that never
        // reached stop.
        releaseAllLocks();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Requests the most recent rss and counts the attempt
	 */
	private void downloadMostRecentRss(IssueKey issueKey) {
        rssMng.downloadRSSMostRecent(mServiceHandler, issueKey, true);
        
        Integer attemptsAmount = attempts.get(issueKey);
        if (attemptsAmount == null) {
        	attempts.put(issueKey, 1);
        } else {
        	attemptsAmount += 1;
        	attempts.put(issueKey, attemptsAmount);
        }
	}

	private void downloadIssue(SIssue issue) {
	    // The command goes through IssueManagerService, which later answers with DOWNLOAD_ISSUE.
	    issueMng.run(DownloadMainPartOfIssue.create(this, 
	            issue.getIssueKey(), 
	            issue.contentUrl, 
	            rssMng.getUserId(), 
	            PROPERTY.SPREAD_MODE.get(this), 
	            PROPERTY.TOTAL_NUMBER_OF_DOWNLOADED_ISSUES.get(this), 
	            false, 
	            3));
        
	}
	
    /**
     * Releases one hold on each lock for this key; the last remaining key also ends foreground
     * mode and the service.
     */
    private void stop(IssueKey issueKey) {
        issueKeys.remove(issueKey);
        attempts.remove(issueKey);
        releaseLock();
        if (issueKeys.size() == 0) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (isForeground.compareAndSet(true, false)) {
                    stopForeground(true);
                }
            }

            logger.debug("stopSelf");
            stopSelf();
        }
    }

    private static synchronized void acquireLock(Context ctx, boolean lockWifi) {

		// Once the Wi-Fi lock exists, every later start acquires it, whatever lockWifi says.
		if (lockWifi && wifiLock == null) {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	    	wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "net.elnolor.replica.services.DownloadIssueService.wifi");
	    	wifiLock.setReferenceCounted(true);
		}
		
		if (wakeLock == null) {
			PowerManager pwm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
	    	wakeLock = pwm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "net.elnolor.replica.services.DownloadIssueService.power");
	    	wakeLock.setReferenceCounted(true);
		}
		
		if (wifiLock != null) {
			wifiLock.acquire();	
		} 
		
		wakeLock.acquire();
		
		logger.debug("Acquire locks");
	}
	
	private static synchronized void releaseLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
	    	wifiLock.release();
	    }

	    if (wakeLock.isHeld()) {
	    	wakeLock.release();
	    }
	    
	    logger.debug("Release locks");
	}

	private static synchronized void releaseAllLocks() {
		if (wifiLock != null) {
			while (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		
		if (wakeLock != null) {
		    while (wakeLock.isHeld()) {
		    	wakeLock.release();
		    }
		}

	    logger.debug("Release all locks");
	}
	
	public static void start(Context context, String pubName, Date issueDate, boolean lockWiffi) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(createIntent(context,
					pubName,
					issueDate,
					lockWiffi));
		} else {
			context.startService(createIntent(context,
					pubName,
					issueDate,
					lockWiffi));
		}
	}
	
	/**
	 * issueDate must not be null; the extras built here are the ones onStartCommand reads back.
	 */
	public static Intent createIntent(Context ctx, String pubName, Date issueDate, boolean lockWiffi) {
		Bundle params = new Bundle();
		params.putString(DownloadIssueService.PUB_NAME_PARAM, pubName);
		params.putLong(DownloadIssueService.ISSUE_DATE_PARAM, issueDate.getTime());
		params.putBoolean(DownloadIssueService.LOCK_WIFI, lockWiffi);
		
		Intent downloadService = new Intent(ctx, DownloadIssueService.class);
		downloadService.putExtras(params);
		
		return downloadService;					
	}

}
