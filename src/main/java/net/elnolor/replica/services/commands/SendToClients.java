/*
 * Broadcasts one android.os.Message to every client Messenger the service holds. The what, arg1,
 * arg2, object and data bundle are set by a create factory and survive the parcel. Before sending,
 * run puts the command's issue key into the bundle under "ISSUE_KEY", and sendMessage puts all of
 * them into the Message. A client whose send fails is dropped from the service's collection.
 */
package net.elnolor.replica.services.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.Iterator;

import net.elnolor.replica.model.IssueKey;

public class SendToClients extends AbstractCommand {
    Bundle bundle;
    int what;
    int arg1;
    int arg2;
    Parcelable parcelable;

    public SendToClients(IssueKey issueKey, String uniqueIssueKey) {
        super(issueKey);
    }

    public SendToClients(Parcel in) {
        super(in);
        // Read in the same order writeToParcel writes: bundle, what, arg1, arg2, parcelable.
        bundle = in.readBundle();
        what = in.readInt();
        arg1 = in.readInt();
        arg2 = in.readInt();
        parcelable = in.readParcelable(Parcelable.class.getClassLoader());
    }

    @Override
    public int getCommand() {
        return 10;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBundle(bundle);
        dest.writeInt(what);
        dest.writeInt(arg1);
        dest.writeInt(arg2);
        dest.writeParcelable(parcelable, flags);
    }

    @Override
    public void run() {
        Iterator<Messenger> iterator = service.getClients().iterator();
        // A null bundle is replaced so the key can always be attached. A caller's bundle is
        // changed in place.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("ISSUE_KEY", issueKey);

        while (iterator.hasNext()) {
            try {
                sendMessage(iterator.next());
            } catch (RemoteException e) {
                // Removal goes through the iterator of the service's own collection, so later
                // broadcasts skip this client.
                iterator.remove();
            }
        }
    }

    public void sendMessage(Messenger messenger) throws RemoteException {
        // Obtained with no target handler; messenger.send delivers it to the client's handler.
        Message message = Message.obtain(null, what, arg1, arg2, parcelable);
        message.setData(bundle);
        messenger.send(message);
    }

    @Override
    public void onTerminate() {

    }

    public static SendToClients create(int what, IssueKey issueKey, Bundle bundle) {
        SendToClients command = new SendToClients(issueKey, null);
        command.what = what;
        command.bundle = bundle;
        return command;
    }

    public static SendToClients create(int what, int arg1, int arg2, Parcelable parcelable,
                                       Bundle bundle) {
        // Both this factory and create(int) give the command a key built with -1. create(int,
        // IssueKey, Bundle) uses the caller's key instead.
        SendToClients command = new SendToClients(new IssueKey("", -1L), null);
        command.what = what;

        command.arg1 = arg1;
        command.arg2 = arg2;
        command.parcelable = parcelable;
        command.bundle = bundle;
        return command;
    }

    public static SendToClients create(int what) {
        SendToClients command = new SendToClients(new IssueKey("", -1L), null);
        command.what = what;
        return command;
    }
}
