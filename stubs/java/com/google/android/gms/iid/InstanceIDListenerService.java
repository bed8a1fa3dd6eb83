/* Stand-in for the GCM InstanceID listener service (play-services-iid, not served by any registry): the
 * system starts it when the InstanceID token must be refreshed; each start calls onTokenRefresh().
 * Logs under tag "InstanceID". */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class InstanceIDListenerService extends Service {
    /** The action the service's intent-filter names. */
    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("InstanceID", "token refresh asked of " + getClass().getSimpleName());
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
