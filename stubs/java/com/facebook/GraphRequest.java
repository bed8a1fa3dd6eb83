/* Stand-in for the Facebook SDK (not served by any registry): a request to the in-memory Graph
 * stand-in (Graph). executeAsync answers off the caller's thread and calls back on the main
 * thread, as the SDK does. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /**
     * One daemon thread answers async requests strictly in the order sent; the SDK runs them on a
     * shared pool, where answers may arrive in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "facebook-graph");
        thread.setDaemon(true);
        return thread;
    });
    private static final Object PENDING_LOCK = new Object();
    private static int pending = 0;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** Answers on this thread and calls the callback here too. */
    public GraphResponse executeAndWait() {
        GraphResponse response = Graph.answer(accessToken, graphPath, parameters, httpMethod);
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /** Answers on the Graph thread; the callback runs on the main thread. */
    public void executeAsync() {
        synchronized (PENDING_LOCK) {
            pending++;
        }
        EXECUTOR.execute(() -> {
            try {
                final GraphResponse response = Graph.answer(accessToken, graphPath, parameters, httpMethod);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
                }
            } finally {
                synchronized (PENDING_LOCK) {
                    pending--;
                    PENDING_LOCK.notifyAll();
                }
            }
        });
    }

    /** Waits until every executeAsync request has been answered (callbacks posted). */
    static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (PENDING_LOCK) {
            while (pending > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                PENDING_LOCK.wait(left);
            }
        }
        return true;
    }
}
