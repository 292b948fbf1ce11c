/*
 * Builds and posts the foreground media notification for RadioService, with play or pause, stop
 * and optional previous and next buttons that each send an action string back to the service.
 * startNotify rebuilds everything, registers the channel on newer systems and calls
 * startForeground. updateNotify then reuses the stored builder to refresh only the title and
 * subtitle from Config, so it does nothing until startNotify has run once. All three methods use
 * the same notification ID, so each post replaces the previous one, and cancelNotify removes it by
 * leaving the foreground state.
 */
package com.daltalor.daltalor.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.daltalor.daltalor.MainActivity;
import com.daltalor.daltalor.R;
import com.daltalor.daltalor.settings.Config;
import com.daltalor.daltalor.utilities.PendingIntentCompat;

public class MediaNotificationManager {

    /**
     * Serves as the Context for intents, resources and the channel service, and as the target of
     * startForeground, stopForeground and getMediaSession.
     */
    private RadioService service;

    private final String PRIMARY_CHANNEL ="PRIMARY_CHANNEL_ID";
    private final String PRIMARY_CHANNEL_NAME ="PRIMARY";
    /**
     * Shared by startForeground, notify and cancel, so every post or removal acts on the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 556;

    private Resources resources;
    private NotificationManagerCompat notificationManager;
    /**
     * Null until the first startNotify; kept afterwards so updateNotify can rebuild the
     * notification with new text but the same actions and style.
     */
    NotificationCompat.Builder builder;

    public MediaNotificationManager(RadioService service) {
        this.service = service;
        resources = service.getResources();
        notificationManager = NotificationManagerCompat.from(service);
    }

    /**
     * playbackStatus must be non-null, since equals is called on it; only PlaybackStatus.PAUSED
     * shows the play button, and every other status shows pause.
     */
    public void startNotify(String playbackStatus) {

        Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_foreground);

        int icon = R.drawable.ic_pause_white;

        Intent playPauseIntent = new Intent(service, RadioService.class);
        playPauseIntent.setAction("com.daltalor.daltalor.player.ACTION_PAUSE");
        PendingIntent playPausePendingIntent = PendingIntentCompat.getServiceCompat
                (
                        service,
                        1,
                        playPauseIntent
                );

        // The same Intent is switched to ACTION_PLAY and wrapped again under request code 2, so
        // the service receives play instead of pause; each button uses its own request code from 1
        // to 5.
        if(playbackStatus.equals(PlaybackStatus.PAUSED)){
            icon = R.drawable.ic_play_white;
            playPauseIntent.setAction("com.daltalor.daltalor.player.ACTION_PLAY");
            playPausePendingIntent = PendingIntentCompat.getServiceCompat
                    (
                            service,
                            2,
                            playPauseIntent
                    );
        }

        Intent stopIntent = new Intent(service, RadioService.class);
        stopIntent.setAction("com.daltalor.daltalor.player.ACTION_STOP");
        PendingIntent stopPendingIntent = PendingIntentCompat.getServiceCompat
                (
                        service,
                        3,
                        stopIntent
                );

        Intent prevIntent = new Intent(service, RadioService.class);
        prevIntent.setAction("com.daltalor.daltalor.player.ACTION_PREV");
        PendingIntent prevPendingIntent = PendingIntentCompat.getServiceCompat
                (
                        service,
                        4,
                        prevIntent
                );

        Intent nextIntent = new Intent(service, RadioService.class);
        nextIntent.setAction("com.daltalor.daltalor.player.ACTION_NEXT");
        PendingIntent nextPendingIntent = PendingIntentCompat.getServiceCompat
                (
                        service,
                        5,
                        nextIntent
                );

        //touch
        Intent onTouchIntent = new Intent(service, MainActivity.class);
        // The main action with the launcher category makes a tap on the notification open
        // MainActivity the way the launcher icon does.
        onTouchIntent.setAction(Intent.ACTION_MAIN);
        onTouchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent onTouchPendingIntent =
                PendingIntentCompat.getActivityCompat(
                        service,
                        0,
                        onTouchIntent
                );


        // Clears any notification already posted under this ID before the new one is built.
        notificationManager.cancel(NOTIFICATION_ID);

        //define channel notification
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            // Channels exist only from API 26; creating one with an existing ID does not add a
            // duplicate, so repeating this on every call leaves one channel.
            NotificationManager channelManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel primaryChannel =
                    new NotificationChannel
                            (
                                    PRIMARY_CHANNEL,
                                    PRIMARY_CHANNEL_NAME,
                                    NotificationManager.IMPORTANCE_LOW
                            );

            primaryChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            channelManager.createNotificationChannel(primaryChannel);

        }

        // A fresh builder on each call matters because addAction appends, and reusing the old
        // builder would repeat the buttons.
        builder = new NotificationCompat.Builder(service, PRIMARY_CHANNEL);

        builder.setAutoCancel(false);
        builder.setContentTitle(Config.PLAYER_TITLE);
        builder.setContentText(Config.PLAYER_SUBTITLE);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(onTouchPendingIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(android.R.drawable.stat_sys_headset);

        // Action order sets the action indexes. With prev/next, prev=0, play/pause=1, next=2 and
        // stop=3. Without them, play/pause=0 and stop=1. The compact view lists only indexes that exist.
        int[] compact = Config.PLAYER_PREV_NEXT ? new int[]{0, 1, 2} : new int[]{0, 1};
        if (Config.PLAYER_PREV_NEXT){
            builder.addAction(R.drawable.exo_icon_previous, "prev", prevPendingIntent);
        }

        builder.addAction(icon, "pause", playPausePendingIntent);

        if (Config.PLAYER_PREV_NEXT){
            builder.addAction(R.drawable.exo_icon_next, "next", nextPendingIntent);
        }

        builder.addAction(R.drawable.ic_close_white, "stop", stopPendingIntent);

        // Below API 26 this priority, not the channel importance, decides how the notification is
        // ranked.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setWhen(System.currentTimeMillis());

        // From API 30 the style gets no media session token; older versions link it to the
        // service's session and also show the cancel button, and both send the stop intent when
        // cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            builder.setStyle(
                    new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(compact)
                            .setCancelButtonIntent(stopPendingIntent)
                            );
        }else{
            builder.setStyle(
                    new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(service.getMediaSession().getSessionToken())
                            .setShowActionsInCompactView(compact)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(stopPendingIntent)
            );

        }
        // Promotes the service to the foreground with this notification, which also posts it.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Reads Config again, so changing PLAYER_TITLE or PLAYER_SUBTITLE and then calling this
     * updates the text in place.
     */
    public void updateNotify(){
        if (!(builder == null)){
            builder.setContentTitle(Config.PLAYER_TITLE);
            builder.setContentText(Config.PLAYER_SUBTITLE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    public void cancelNotify(){
        // Passing true removes the notification as the service leaves the foreground; the builder
        // is kept, so a later updateNotify posts it again.
        service.stopForeground(true);
    }
}
