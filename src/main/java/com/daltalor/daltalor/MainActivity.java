/*
 * Shows one button that hands the configured stream to RadioManager's playOrPause and relabels
 * itself from the status strings that arrive on EventBus. The EventBus subscription and the
 * RadioManager binding are set up in onStart and undone in reverse order in onStop, so the label
 * follows the player only while the activity is visible.
 */
package com.daltalor.daltalor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.daltalor.daltalor.player.PlaybackStatus;
import com.daltalor.daltalor.player.RadioManager;
import com.daltalor.daltalor.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The app's start: one button that plays or pauses the stream in Config.
 */
public class MainActivity extends Activity {

    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(v -> radioManager().playOrPause(Config.STREAM_URL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        radioManager().bind();
    }

    @Override
    protected void onStop() {
        radioManager().unbind();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String status) {
        // Every status other than PLAYING, including LOADING, STOPPED and ERROR, shows Play.
        // Because the thread mode is MAIN, the button can be changed safely from here.
        playButton.setText(PlaybackStatus.PLAYING.equals(status) ? R.string.pause : R.string.play);
    }

    private RadioManager radioManager() {
        return RadioManager.with(getApplicationContext());
    }
}
