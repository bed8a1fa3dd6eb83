/* Stand-in for the Adjust SDK (plain in-process stand-in): told of a deep link Adjust delivers; true lets Adjust open it. */
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
