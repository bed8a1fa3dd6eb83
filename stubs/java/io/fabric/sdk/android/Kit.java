/* Stand-in for the Fabric SDK (not served by any registry): a kit Fabric.with starts. */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called by Fabric.with when it starts this kit. */
    protected void onStart(Context context) {
    }
}
