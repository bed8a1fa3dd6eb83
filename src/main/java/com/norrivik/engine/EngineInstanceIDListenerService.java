/*
 * Fetches a fresh instance ID token whenever the token is refreshed and registers it with the
 * Facebook app-events logger for push notifications, logging each step through the package's Log
 * wrapper. The fetch runs on a new thread because getToken does blocking I/O. A private helper
 * does a similar fetch for any entity, scope and extras on an AsyncTask, but only logs the token
 * it gets.
 */
package com.norrivik.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.io.IOException;

public class EngineInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is generated or updated; fetches the token
     * and passes it to Facebook.
     */
    @Override
    public void onTokenRefresh()
    {
        try {
            synchronized (this) {
                // The synchronized block covers only creating and starting the thread, not the
                // token fetch, so overlapping refreshes can still run their fetches at the same
                // time.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        String token = "";
                        try{
                            // Get updated InstanceID token.
                            token = InstanceID.getInstance(EngineInstanceIDListenerService.this).getToken("YOUR_GCM_SENDER_ID", "GCM");
                            Log.w("Push", "Token: " + token);
                            // Reached only when getToken returns without throwing; on an
                            // IOException nothing is sent to the logger.
                            AppEventsLogger.setPushNotificationsRegistrationId(token);
                            Log.w("Push", "Sended Id to Facebook");
                        } catch (IOException e) {
                            Log.e("Push", "Failed to complete token refresh");
                        }
                    }
                });
                thread.start();
            }
        }
        catch (Exception e){
            // Catches failures in creating or starting the thread; errors inside run are handled
            // by the inner catch instead.
            Log.e("Push", "Failed to complete token refresh");
        }


    }

    private void getTokenInBackground(Context context, String authorizedEntity, String scope, Bundle extras)
    {
        // The task's result is always null, so the token is only written to the log and never
        // returned to the caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String token = "";
                try {
                    // Get updated InstanceID token.
                    token = InstanceID.getInstance(context).getToken(authorizedEntity, scope, extras);
                    Log.w("Test", "Token: " + token);
                } catch (IOException e) {
                    Log.e("test", "Failed to complete token refresh");
                }
                return null;
            }
        }.execute();
    }

}
