/*
 * Queues HttpConnection jobs in priority order and runs up to five at once, each on its own
 * minimum-priority thread. push registers the manager as the job's callback, inserts the job and
 * tries to start one. When a job finishes, onComplete removes it from the active list, records
 * whether that result was a download error, and tries to start the next. isConnectionProcessing
 * checks both lists for a URL.
 */
package net.elnolor.replica;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpConnectionManager implements HttpConnection.ICallback {

    private static final int MAX_CONNECTIONS = 5;
    private List<HttpConnection> active = new CopyOnWriteArrayList<HttpConnection>();
    private List<HttpConnection> queue = new CopyOnWriteArrayList<HttpConnection>();
    private boolean isInternetConnectionAvailable = true;

    public void push(HttpConnection connection) {
        connection.setCallback(this);
        int index = 0;
        List<HttpConnection> connectionQueue = queue;
        // Walks past every queued entry with priority less than or equal to the new one, so lower
        // values run first and equal priorities keep arrival order; e.g. queued priorities [1,3,3]
        // and new 3 gives index 3, the end.
        for (; index < connectionQueue.size() && connectionQueue.get(index).getPriority() <= connection.getPriority(); index++)
            ;
        queue.add(index, connection);
        tryStartNext();
    }

    @Override
    public void onComplete(HttpConnection connection, HttpConnection.CallbackParam msg) {
        // Only the most recent completion decides this flag.
        isInternetConnectionAvailable = msg.code != HttpConnection.DOWNLOAD_ERROR;
        active.remove(connection);
        tryStartNext();
    }

    private synchronized void tryStartNext() {
        // Starts at most one connection per call, and push and onComplete each call it once.
        if (active.size() < MAX_CONNECTIONS && queue.size() > 0) {
            HttpConnection connection = queue.get(0);
            queue.remove(0);
            active.add(connection);
            Thread thread = new Thread(connection);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    public boolean isConnectionProcessing(String url) {
        List<HttpConnection> tmpQueue = queue;
        List<HttpConnection> tmpActiveQueue = active;
        for (HttpConnection conn : tmpQueue) {
            if (conn.isUrlTheSame(url)) return true;
        }
        for (HttpConnection conn : tmpActiveQueue) {
            if (conn.isUrlTheSame(url)) return true;
        }
        return false;
    }

    public boolean isInternetConnectionAvailable() {
        return isInternetConnectionAvailable;
    }

}
