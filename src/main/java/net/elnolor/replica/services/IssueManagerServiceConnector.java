/*
 * Sends commands to IssueManagerService by starting it with an intent that carries the command and
 * a Messenger for replies. register sends RegisterClient and also binds to the service. cancel
 * sends CancelClient and unbinds if still bound. The one intent is reused, so each run overwrites
 * the previous command extra.
 */
package net.elnolor.replica.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.replica.services.commands.CancelClient;
import net.elnolor.replica.services.commands.RegisterClient;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueManagerServiceConnector implements ServiceConnection {
    
    /**
     * Passed with every command so IssueManagerService can reply to the caller's handler.
     */
    private Messenger mMessenger;
    private Logger logger;
    /**
     * Keeps cancel from unbinding a connection that is not bound, such as a second cancel.
     */
    private boolean isBound;
    private Context ctx;
    private Intent intent;
    
    public IssueManagerServiceConnector(Context context, Intent intent, int priorityStack, Messenger messenger) {
        this.logger = LoggerFactory.getLogger(S.log.issueManagerService);
        
        this.mMessenger = messenger;
        this.ctx = context;
        this.intent = intent;
    }
    
    public void run(AbstractCommand command) {
        intent.putExtra("PARAM_COMMAND", command);
        intent.putExtra("PARAM_REPLY_TO", mMessenger);
        ctx.startService(intent);
    }
    
    public void register(Context context) {
        run(RegisterClient.create());
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        isBound = true;
    }
    
    public void cancel(Context context) {
        run(CancelClient.create());
        if (isBound) {
            context.unbindService(this);
            isBound = false;
        }
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        
    }
}
