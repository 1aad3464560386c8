/*
 * Runs error-related work off the main thread: each start intent carries a COMMAND code that
 * selects either sending the application log through RSSManager or opening the error dialog for a
 * Throwable. runSendLog and runErrorDialog build and send those intents. An IntentService handles
 * them one at a time on a worker thread.
 */
package net.elnolor.replica.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import net.elnolor.replica.RSSManager;
import net.elnolor.ui.ActivityErrorDialog;

public class ErrorHandlerService extends IntentService{
    public static final String COMMAND = "COMMAND";

    /**
     * Command codes, plus the extra key used for the error.
     */
    public interface Command {
        int SEND_APPLICATION_LOG = 1;
        int RUN_ERROR_DIALOG = 2;
        
        // data
        String PARAM_THROWABLE = "PARAM_THROWABLE";
    }
    
    RSSManager rssMng;
    
    public ErrorHandlerService() {
        super("net.elnolor.replica.services.ErrorHandlerService");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        rssMng = RSSManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing COMMAND extra reads as -1 and, like any unknown code, falls through to default
        // and does nothing.
        int command = intent.getIntExtra(COMMAND, -1);
        
        switch (command) {
            case Command.SEND_APPLICATION_LOG: {
                rssMng.sendApplicationLog();
                break;
            }
            
            case Command.RUN_ERROR_DIALOG: {
                Serializable error = intent.getSerializableExtra(Command.PARAM_THROWABLE);
                // The dialog is opened only when the extra is a Throwable; anything else, null
                // included, is skipped.
                if (error instanceof Throwable) {
                    ActivityErrorDialog.start(this, (Throwable)error);
                }
                
                break;
            }
            
            default: {
                break;
            }
        }
    }
    
    /**
     * Adds the throwable as an extra; the SEND_APPLICATION_LOG branch reads only COMMAND.
     */
    public static void runSendLog(Context ctx, Throwable throwable) {
        Intent faultToRssService = new Intent(ctx, ErrorHandlerService.class);
        faultToRssService.putExtra(COMMAND, Command.SEND_APPLICATION_LOG);
        faultToRssService.putExtra(Command.PARAM_THROWABLE, throwable);
        ctx.startService(faultToRssService);
    }
    
    public static void runErrorDialog(Context ctx, Throwable throwable) {
        Intent intent = new Intent(ctx, ErrorHandlerService.class);
        intent.putExtra(COMMAND, Command.RUN_ERROR_DIALOG);
        intent.putExtra(Command.PARAM_THROWABLE, throwable);
        
        ctx.startService(intent);
    }
}
