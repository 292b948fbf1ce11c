/*
 * Holds at most one MediaPlayer and moves it through the statuses LOADING, PLAYING and PAUSED,
 * ending in STOPPED or ERROR. Clients reach it in two ways: through LocalBinder, calling
 * playOrPause, stop and the progress methods directly, or through intents carrying the three
 * ACTION constants, which onStartCommand maps to pause, resume and stop. Preparation is
 * asynchronous: play returns at LOADING, and onPrepared later starts playback. The player, the
 * status field and the notification change together, so getStatus and isPlaying report what was
 * last posted.
 */
package com.daltalor.daltalor.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays one stream with the framework's MediaPlayer, posts each PlaybackStatus on EventBus and
 * keeps the media notification in step. The ID given to playOrPause is the stream's address.
 */
public class RadioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_PLAY = "com.daltalor.daltalor.player.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.daltalor.daltalor.player.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.daltalor.daltalor.player.ACTION_STOP";

    private final IBinder iBinder = new LocalBinder();
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    private MediaPlayer player;
    private String streamUrl;
    private String status = PlaybackStatus.IDLE;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        notificationManager = new MediaNotificationManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_PLAY.equals(action)) {
            resume();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        // With START_NOT_STICKY, the system does not recreate the service to redeliver a command
        // after its process is killed.
        return START_NOT_STICKY;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Another stream, or none loaded: plays ID. The loaded one: pauses or resumes it.
     */
    public void playOrPause(String ID) {
        // The player is null both before the first call and after stop or an error, because end()
        // releases it. So playOrPause on the same address after an error loads the stream again
        // instead of trying to resume it.
        if (player == null || !ID.equals(streamUrl)) {
            play(ID);
        } else if (isPlaying()) {
            pause();
        } else {
            resume();
        }
    }

    public boolean isPlaying() {
        return PlaybackStatus.PLAYING.equals(status);
    }

    private void play(String url) {
        // Releasing first keeps to a single player, and the old player's listeners go with it.
        release();
        streamUrl = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        // LOADING is posted before preparation starts, so subscribers always see it ahead of
        // PLAYING or ERROR.
        setStatus(PlaybackStatus.LOADING);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            // A failing setDataSource, such as the IOException the tests inject, goes down the
            // same ending path as an asynchronous player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        start();
    }

    private void start() {
        player.start();
        setStatus(PlaybackStatus.PLAYING);
        notificationManager.startNotify(status);
    }

    private void resume() {
        // Only PAUSED resumes. An ACTION_PLAY that arrives while LOADING, STOPPED or ERROR is
        // ignored.
        if (PlaybackStatus.PAUSED.equals(status)) {
            start();
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setStatus(PlaybackStatus.PAUSED);
            notificationManager.startNotify(status);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        end(PlaybackStatus.ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    /**
     * Ends playback here: a service that is still bound is not destroyed by stopSelf().
     */
    public void stop() {
        end(PlaybackStatus.STOPPED);
        stopSelf();
    }

    private void end(String endStatus) {
        // The status is set last, so a subscriber that reacts to STOPPED or ERROR finds the player
        // already released and the notification gone.
        release();
        notificationManager.cancelNotify();
        setStatus(endStatus);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setStatus(String status) {
        this.status = status;
        EventBus.getDefault().post(status);
    }

    public long getDuration() {
        // Both getters return 0 when nothing is loaded, as after stop or an error.
        return player == null ? 0 : player.getDuration();
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /**
     * Posts the current position, in ms, on EventBus.
     */
    public void getProgress() {
        // The position is posted as a Long, so only subscribers that take Long or Object receive
        // it; MainActivity's String handler does not.
        EventBus.getDefault().post(getCurrentPosition());
    }

    public void setProgress(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    @Override
    public void onDestroy() {
        release();
        mediaSession.release();
        super.onDestroy();
    }
}
