/*
 * Stand-in for the Helpshift FAQ screens (not served by any registry): shows, as plain text,
 * which screen, section or question it was asked for and with which options (the extras that
 * Support puts in its intent), and keeps that text (getShownText()).
 */
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

public class FaqActivity extends Activity {

    public static final String EXTRA_SCREEN = "com.helpshift.support.SCREEN";
    public static final String EXTRA_PUBLISH_ID = "com.helpshift.support.PUBLISH_ID";
    public static final String EXTRA_TEXT = "com.helpshift.support.TEXT";

    private static final String TAG = "Helpshift";

    private String shownText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String screen = getIntent().getStringExtra(EXTRA_SCREEN);
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        shownText = text != null ? text : "";

        if (FaqRequest.SCREEN_SECTION.equals(screen)) {
            setTitle("FAQ section");
        } else if (FaqRequest.SCREEN_QUESTION.equals(screen)) {
            setTitle("FAQ");
        } else {
            setTitle("FAQs");
        }

        // The screen is plain text only and no FAQ content is loaded, unlike the Helpshift SDK's
        // own FAQ screens.
        TextView view = new TextView(this);
        view.setText(shownText);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);

        Log.i(TAG, "FAQ screen shown: " + shownText.replace('\n', ';'));
    }

    public String getShownText() {
        return shownText;
    }
}
