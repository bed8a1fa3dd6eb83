/*
 * Blocks startup until external storage read permission is held, then hands off to the OBB
 * downloader activity along with the launching intent's data URI. Each onResume checks the
 * permission. If it is missing, onResume picks one of three dialogs from the system rationale
 * flag, the denial counter mAttempt and a stored flag that records whether the settings route was
 * offered. The dialog's button either starts the system permission request, whose result arrives
 * in onRequestPermissionsResult, or opens this app's settings page, after which the activity
 * resumes and checks again. Once the permission is granted, or on API levels below 23, the
 * activity finishes itself and starts the downloader.
 */
package com.norrivik.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.norrivik.obb.ObbDownloaderActivity;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code passed to every permission request; onRequestPermissionsResult does not compare
     * it.
     */
    private int mPermissionRequestCode = 0;
    /**
     * Number of denials seen in onRequestPermissionsResult; it is held only in this instance, so
     * it starts again at 0 when the activity is recreated.
     */
    private int mAttempt = 0;
    /**
     * Stored under SHOW_SETTINGS, so once the settings dialog has been offered, later launches go
     * straight back to it while the permission is still missing.
     */
    private boolean mSettingsShowed = false;
    private AlertDialog mAlertDlg = null;
    /**
     * Data URI of the launching intent, passed unchanged to ObbDownloaderActivity; may be null.
     */
    private Uri mStartUri = null;

    private final static String LOCAL_PREFS  = "LOCAL_PREFS";
    private final static String SHOW_SETTINGS = "SHOW_SETTINGS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
        // Restores the settings-offered flag saved by an earlier run; it defaults to false on
        // first launch.
        mSettingsShowed = sp.getBoolean(SHOW_SETTINGS, false);

        mStartUri = getIntent().getData();

        try {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification posted by this app on creation; the catch covers a null
            // system service.
            notificationManager.cancelAll();
        } catch (NullPointerException e) {
            Log.e("PermissionActivity", "Notification manager cannot be obtained.");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        // Permissions are automatically granted on API < 23 so let's run now
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // If user declined permission we can show an explanation message to him
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    // Show explanation. After user presses the button the permission is requested again.
                    showPermissionExplanationDlg(true, false);

                    // Check if user declined but "never ask again" --> 1st time mAttempt is 0 shouldShowRequestPermissionRationale returns 0 as well.
                } else if ((mAttempt > 0) && (!mSettingsShowed)
                    || mSettingsShowed) {

                    // The condition reduces to mAttempt > 0 || mSettingsShowed. It holds once at
                    // least one denial has been counted and no rationale is shown, or when
                    // settings were offered before. commit writes synchronously, so the flag is
                    // stored before the dialog appears.
                    mSettingsShowed = true;
                    SharedPreferences sp = getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(SHOW_SETTINGS, mSettingsShowed);
                    editor.commit();

                    // Offer to open application settings. After returning from there Activity is resumed from onResume()
                    showPermissionExplanationDlg(true, true); // TRUE means second time

                } else if (mAttempt == 0){
                    // First pass, with mAttempt at 0 and no rationale: the default message, whose
                    // button requests the permission.
                    showPermissionExplanationDlg(false, false);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, mPermissionRequestCode);
                }

            } else {
                // Permission already held, so go straight on.
                startObbDownloaderActivity();
            }
        } else {
            startObbDownloaderActivity();
        }
    }

    /**
     * again selects the message text and showSettings selects the button action. Any open dialog
     * is dismissed first so that repeated onResume calls do not stack dialogs.
     */
    private void showPermissionExplanationDlg(boolean again, boolean showSettings) {
        if (mAlertDlg != null) {
            mAlertDlg.dismiss();
            mAlertDlg = null;
        }

        // Get application package name in order to run settings perform in it.
        final Uri uri = Uri.fromParts("package", getPackageName(), null);

        // The dialog is built and shown on the UI thread, and mAlertDlg is assigned there so that
        // onDestroy or the next call can dismiss it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String buttonText = showSettings ? getResources().getString(R.string.goto_settings) : getResources().getString(R.string.grant_text);
                int messageId = again ? R.string.permission_request_text_again : R.string.permission_request_text_default;
                AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(PermissionActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                alertDlgBuilder.setTitle(R.string.permission_request_title).setMessage(messageId).setCancelable(false).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The click closes the dialog, so the reference is dropped first.
                        mAlertDlg = null;

                        if (showSettings) { // Open application settings
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(uri);
                            // Opens the app details page in its own task; coming back from it
                            // resumes this activity, and onResume checks the permission again.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PermissionActivity.this.startActivity(intent);

                        } else { // Launch Android permission window
                            // Only the read permission is requested from this button.
                            ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, mPermissionRequestCode);
                        }
                    }
                });

                mAlertDlg = alertDlgBuilder.create();
                mAlertDlg.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog so no dialog window stays attached to a destroyed activity.
        if (mAlertDlg != null) {
            mAlertDlg.dismiss();
            mAlertDlg = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request gives empty results; nothing is counted then. Only the first
        // entry is examined, which is READ_EXTERNAL_STORAGE at both request sites.
        if (grantResults.length == 0) return;
        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // On the next onResume, a nonzero count with no rationale selects the settings dialog.
            ++mAttempt; // Increase attempts counter
        } else { // Permission granted. Launch OBB downloader
            startObbDownloaderActivity();
        }
    }

    private void startObbDownloaderActivity() {
        // finish comes before the launch, so Back from the downloader does not return to this
        // screen.
        finish();

        Intent intent = new Intent(this, ObbDownloaderActivity.class);
        // SINGLE_TOP reuses a downloader instance that is already on top instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setData(mStartUri);
        startActivity(intent);
    }
}
