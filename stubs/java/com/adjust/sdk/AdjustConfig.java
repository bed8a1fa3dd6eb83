/* Stand-in for the Adjust SDK (plain in-process stand-in): what Adjust.onCreate starts with (app token, environment, app secret, deep-link listener). */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_PRODUCTION = "production";
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    final Context context;
    private final String appToken;
    private final String environment;
    private long[] appSecret;
    private OnDeeplinkResponseListener deeplinkListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context != null && context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.deeplinkListener = listener;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        this.appSecret = new long[] { secretId, info1, info2, info3, info4 };
    }

    /** Why Adjust cannot start with this config, or null when it can. */
    String problem() {
        if (context == null) {
            return "no context";
        }
        if (appToken == null || appToken.trim().isEmpty()) {
            return "no app token";
        }
        if (!ENVIRONMENT_PRODUCTION.equals(environment) && !ENVIRONMENT_SANDBOX.equals(environment)) {
            return "unknown environment " + environment;
        }
        return null;
    }

    OnDeeplinkResponseListener getDeeplinkListener() {
        return deeplinkListener;
    }

    // Read by tests.

    public String getAppToken() {
        return appToken;
    }

    public String getEnvironment() {
        return environment;
    }

    /** secret id, info1..info4; null when none was set. */
    public long[] getAppSecret() {
        return appSecret != null ? appSecret.clone() : null;
    }
}
