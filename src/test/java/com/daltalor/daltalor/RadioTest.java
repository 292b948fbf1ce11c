/*
 * Drives RadioService, RadioManager and MainActivity under Robolectric. ShadowMediaPlayer serves
 * the two test addresses, the shadow application hands the service's binder to every bindService
 * call, and the main looper is idled by hand so that preparation, seeks and scheduled errors
 * happen at known times. Each test checks the events collected in order by onEvent, the service
 * status, or the last foreground notification.
 */
package com.daltalor.daltalor;

import static com.daltalor.daltalor.player.PlaybackStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.daltalor.daltalor.player.MediaNotificationManager;
import com.daltalor.daltalor.player.RadioManager;
import com.daltalor.daltalor.player.RadioService;
import com.daltalor.daltalor.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    static final String URL = Config.STREAM_URL, BAD = "http://localhost/missing";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Object> events = new ArrayList<>();
    RadioService service;
    RadioManager manager;

    @Before
    public void setUp() throws Exception {
        // Setting these two RadioManager fields with a null target works only because they are
        // static. Clearing them means no test inherits another test's manager or service.
        for (String name : new String[] {"instance", "service"}) {
            Field field = RadioManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // MediaInfo(60000, 100) describes a 60000 ms stream whose asynchronous preparation
        // completes after 100 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, 100));
        // setDataSource on BAD throws this IOException, which sends RadioService down its
        // synchronous error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException());
        service = Robolectric.setupService(RadioService.class);
        // Every bindService call for RadioService then receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(null));
        manager = RadioManager.with(app);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void play(String url) {
        manager.bind();
        // idle(0) runs the pending connection callback before playOrPause is called. idle(200)
        // outlasts the 100 ms preparation, so the stream is already PLAYING when play returns.
        idle(0);
        manager.playOrPause(url);
        idle(200);
    }

    Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    void press(int button, String action) throws Exception {
        // Clearing first makes getNextStartedService return the intent this button sent.
        // Robolectric only records started services, so the test passes the intent to
        // onStartCommand itself.
        shadowOf(app).clearStartedServices();
        notification().actions[button].actionIntent.send();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void mainActivityPlaysAndPauses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        Button button = activity.findViewById(R.id.play_button);
        button.performClick();
        idle(200);
        assertEquals("Pause", button.getText().toString());
        assertTrue(service.isPlaying());
        // The pause is synchronous, and EventBus delivers MAIN-mode events immediately when they
        // are posted from the main thread, so no idle is needed before the label is read.
        button.performClick();
        assertEquals("Play", button.getText().toString());

        notification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void playPostsLoadingThenPlayingAndNotifies() {
        play(URL);
        // The list must hold exactly these two events: binding and preparing may post nothing
        // else.
        assertEquals(List.of(LOADING, PLAYING), events);
        Notification n = notification();
        assertEquals(Config.PLAYER_TITLE, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Config.PLAYER_SUBTITLE, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("pause", n.actions[0].title);
        assertEquals("stop", n.actions[1].title);
        assertEquals(2, n.actions.length);
        // Rebuilding the content view checks that the notification's layout can be created without
        // throwing.
        Notification.Builder.recoverBuilder(app, n).createContentView();
    }

    @Test
    public void sameStreamPausesAndResumes() {
        play(URL);
        manager.playOrPause(URL);
        assertFalse(manager.isPlaying());
        assertEquals(R.drawable.ic_play_white, notification().actions[0].getIcon().getResId());
        manager.playOrPause(URL);
        assertTrue(manager.isPlaying());
        assertEquals(R.drawable.ic_pause_white, notification().actions[0].getIcon().getResId());
    }

    @Test
    public void notificationButtonsPausePlayAndStop() throws Exception {
        play(URL);
        press(0, RadioService.ACTION_PAUSE);
        assertEquals(PAUSED, service.getStatus());
        press(0, RadioService.ACTION_PLAY);
        assertEquals(PLAYING, service.getStatus());
        press(1, RadioService.ACTION_STOP);
        assertEquals(STOPPED, service.getStatus());
    }

    @Test
    public void updateNotifyRepostsTheTitleOnlyAfterStartNotify() {
        NotificationManager system = app.getSystemService(NotificationManager.class);
        MediaNotificationManager notifier = new MediaNotificationManager(service);
        // Before startNotify, updateNotify must post nothing.
        notifier.updateNotify();
        assertEquals(0, shadowOf(system).size());
        String title = Config.PLAYER_TITLE;
        notifier.startNotify(PLAYING);
        Config.PLAYER_TITLE = "Evening show";
        notifier.updateNotify();
        // The title is restored before the assertion, so a failing test cannot leave the changed
        // title behind for later tests.
        Config.PLAYER_TITLE = title;
        Notification n = shadowOf(system).getNotification(MediaNotificationManager.NOTIFICATION_ID);
        assertEquals("Evening show", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void progressFollowsThePlayer() {
        play(URL);
        // Preparation ends 100 ms into play's 200 ms idle, which leaves 100 ms of playback; adding
        // the 900 ms here gives the 1000 ms position checked below.
        idle(900);
        assertEquals(60000, manager.getDuration());
        assertEquals(1000, manager.getCurrentPosition());
        manager.setProgress(30000);
        // idle(0) lets the seek complete before the position is read.
        idle(0);
        manager.getProgress();
        // getProgress posts a Long, hence 30000L. Posting is synchronous, so this value is the
        // last event in the list.
        assertEquals(30000L, events.get(events.size() - 1));
    }

    @Test
    public void stopEndsPlaybackAndRemovesTheNotification() {
        play(URL);
        manager.stop();
        assertEquals(STOPPED, service.getStatus());
        assertNull(notification());
    }

    @Test
    public void bindAgainPostsTheStatusAndUnbindReleases() {
        play(URL);
        events.clear();
        manager.bind();
        // Binding again while the stream is playing reposts the current status exactly once.
        assertEquals(List.of(PLAYING), events);
        manager.unbind();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void badOrFailingStreamGivesError() {
        play(BAD);
        assertEquals(List.of(LOADING, ERROR), events);
        // This registration for BAD prepares with no delay and schedules an error (what 1, extra
        // 0) 500 ms into playback. The 1000 ms idle below passes that point, after which the
        // status must be ERROR and no notification may remain.
        MediaInfo failing = new MediaInfo(60000, 0);
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BAD), failing);
        play(BAD);
        idle(1000);
        assertEquals(ERROR, service.getStatus());
        assertNull(notification());
    }
}
