/*
 * Stand-in for the Helpshift SDK core (not served by any registry): checks and keeps what
 * Core.install is given and the user Core.login is given, and logs each under tag "Helpshift".
 * Tests read the state through the getters and clear it with reset().
 */
package com.helpshift;

import android.app.Application;
import android.util.Log;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

public final class Core {

    private static final String TAG = "Helpshift";

    private static Support provider;
    private static boolean installed;
    private static String apiKey;
    private static String domainName;
    private static String appId;
    private static InstallConfig installConfig;
    private static HelpshiftUser loggedInUser;

    private Core() {
    }

    public static synchronized void init(Support apiProvider) {
        provider = apiProvider;
        Log.i(TAG, "init with " + (apiProvider != null ? apiProvider.getClass().getName() : "no provider"));
    }

    public static void install(Application application, String key, String domain, String id,
                               InstallConfig config) throws InstallException {
        synchronized (Core.class) {
            if (provider == null) {
                throw failed("Core.init must be called before Core.install");
            }
            if (application == null) {
                throw failed("the application is null");
            }
            if (isEmpty(key)) {
                throw failed("the API key is empty");
            }
            if (isEmpty(domain)) {
                throw failed("the domain name is empty");
            }
            if (isEmpty(id)) {
                throw failed("the app id is empty");
            }
            apiKey = key;
            domainName = domain;
            appId = id;
            installConfig = config;
            // In this stub install only records the values and contacts nothing, whereas the real
            // SDK sets itself up with the Helpshift servers.
            installed = true;
        }
        Log.i(TAG, "installed: apiKey=" + key + ", domain=" + domain + ", appId=" + id + ", " + config);
    }

    public static void login(HelpshiftUser user) {
        if (user == null) {
            Log.i(TAG, "login refused: no user");
            return;
        }
        synchronized (Core.class) {
            loggedInUser = user;
        }
        Log.i(TAG, "login: " + user);
    }

    private static InstallException failed(String reason) {
        Log.i(TAG, "install failed: " + reason);
        return new InstallException("Helpshift install failed: " + reason);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    // Read by tests and by the support screens.

    public static synchronized boolean isInstalled() {
        return installed;
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized String getDomainName() {
        return domainName;
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized InstallConfig getInstallConfig() {
        return installConfig;
    }

    public static synchronized HelpshiftUser getLoggedInUser() {
        return loggedInUser;
    }

    public static synchronized void reset() {
        provider = null;
        installed = false;
        apiKey = null;
        domainName = null;
        appId = null;
        installConfig = null;
        loggedInUser = null;
    }
}
