/*
 * Stand-in for the Helpshift support API (not served by any registry): each FAQ call, once
 * Helpshift is installed, is kept as the last FaqRequest (getLastRequest(), for tests), logged
 * under tag "Helpshift", and opens FaqActivity on the given activity to show it.
 */
package com.helpshift.support;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.helpshift.Core;

public final class Support {

    private static final String TAG = "Helpshift";

    private static final Support INSTANCE = new Support();

    private static FaqRequest lastRequest;

    public static final class EnableContactUs {
        public static final Integer ALWAYS = 0;
        public static final Integer NEVER = 1;
        public static final Integer AFTER_VIEWING_FAQS = 2;
        public static final Integer AFTER_MARKING_ANSWER_UNHELPFUL = 3;

        private EnableContactUs() {
        }
    }

    private Support() {
    }

    public static Support getInstance() {
        return INSTANCE;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        show(activity, FaqRequest.SCREEN_FAQS, null, config);
    }

    public static void showFAQSection(Activity activity, String sectionPublishId, ApiConfig config) {
        show(activity, FaqRequest.SCREEN_SECTION, sectionPublishId, config);
    }

    public static void showSingleFAQ(Activity activity, String questionPublishId, ApiConfig config) {
        show(activity, FaqRequest.SCREEN_QUESTION, questionPublishId, config);
    }

    private static void show(Activity activity, String screen, String publishId, ApiConfig config) {
        if (!Core.isInstalled()) {
            Log.i(TAG, "FAQ screen not shown: Helpshift is not installed");
            return;
        }
        FaqRequest request = new FaqRequest(screen, publishId, config, Core.getLoggedInUser());
        synchronized (Support.class) {
            lastRequest = request;
        }
        Log.i(TAG, "show FAQ screen: " + request);
        if (activity == null) {
            Log.i(TAG, "FAQ screen not opened: no activity");
            return;
        }
        // In this stub the call opens the plain-text FaqActivity instead of the Helpshift SDK's
        // own support screens.
        Intent intent = new Intent(activity, FaqActivity.class);
        intent.putExtra(FaqActivity.EXTRA_SCREEN, request.getScreen());
        intent.putExtra(FaqActivity.EXTRA_PUBLISH_ID, request.getPublishId());
        intent.putExtra(FaqActivity.EXTRA_TEXT, request.describe());
        activity.startActivity(intent);
    }

    // Read by tests.

    public static synchronized FaqRequest getLastRequest() {
        return lastRequest;
    }

    public static synchronized void reset() {
        lastRequest = null;
    }
}
