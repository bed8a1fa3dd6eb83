/*
 * Declares the contract for an ad provider: loading, showing and checking ads, plus hooks that
 * mirror Android activity lifecycle callbacks and activity results.
 */
package com.norrivik.engine.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface AdManager {
    public final static int AD_MANAGER_VIDEO_REQUEST_CODE = 3200;

    public void showAd();
    public void showAdWithPreload();
    public void loadAd();
    public boolean isAvailable();
    public boolean isLoading();
    public void onCreate(Context context);
    public void onStart(Activity activity);
    public void onResume(Context context);
    public void onPause(Context context);
    public void onDestroy(Context context);
    /**
     * Implementations can compare requestCode with AD_MANAGER_VIDEO_REQUEST_CODE to pick out their
     * own results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void updateUserInformation(String userInformation);
}
