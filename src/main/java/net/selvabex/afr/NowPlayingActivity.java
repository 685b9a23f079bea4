/*
 * Acts as a pass-through launcher: onCreate builds an Intent for RadioActivity, copies the
 * incoming action and any "query" string extra onto it, starts it, and finishes itself so it does
 * not stay on the back stack.
 */
package net.selvabex.afr;

import app.device.TagLogger;
import app.log.NowPlayingActivityTag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.selvabex.afr.ui.RadioActivity;

public final class NowPlayingActivity extends Activity {
    public static final int DEFAULT_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TagLogger.INSTANCE.debug(NowPlayingActivityTag.getLogTag(), "onCreate");
        TagLogger.INSTANCE.debug(NowPlayingActivityTag.getLogTag(), "Running on a TV Device");
        Intent startMainActivity = new Intent(this, RadioActivity.class);
        startMainActivity.setAction(getIntent().getAction());
        // Copied only when present, so a launch without a search gives RadioActivity an intent
        // with no query extra.
        if (getIntent().hasExtra("query")) {
            TagLogger.INSTANCE.debug(NowPlayingActivityTag.getLogTag(), "search string " + getIntent().getStringExtra("query"));
            startMainActivity.putExtra("query", getIntent().getStringExtra("query"));
        }
        startActivity(startMainActivity);
        finish();
    }
}
