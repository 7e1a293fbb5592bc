/*
 * Starts SpeedService with the main screen's floating button and checks its work through Global,
 * the notification manager and the TextToSpeech shadow. The service turns each GPS fix into
 * statistics, so main-screen samples are not added a second time. It also keeps a notification
 * with Stop and Mute actions, and speaks the chosen value at each time interval. Fixes go through
 * Screens.fix, which advances the main looper first, so distances and intervals follow from the
 * milliseconds passed.
 */
package mmi.android.speedtotext;

import static mmi.android.speedtotext.Screens.fix;
import static mmi.android.speedtotext.Screens.global;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeedServiceTest {

    private MainActivity main;

    private ServiceController<SpeedService> service;

    @After
    public void stopService() {
        if (SpeedService.isRunning())
            service.destroy();
    }

    /** Starts the service with the main screen's floating button, Robolectric hosting it. */
    private void start() throws Exception {
        // The click only records the start intent; Robolectric builds the service from it and
        // delivers one start command.
        main = Screens.main();
        main.findViewById(R.id.activity_main_fab).performClick();
        service = Robolectric.buildService(SpeedService.class, shadowOf(global()).getNextStartedService()).create().startCommand(0, 1);
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) global().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up by Constants.NOTIFICATION_KEY; it is null once
        // the notification has been removed.
        return shadowOf(nm).getNotification(Constants.NOTIFICATION_KEY);
    }

    private static String spoken() {
        // Reads the last text spoken by the most recent TextToSpeech instance; it is null after
        // clearLastSpokenText if nothing has been spoken since.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void trackingAddsEachFixToTheStatistics() throws Exception {
        start();
        assertEquals("Background service started", ShadowToast.getTextOfLatestToast());
        // A second start, as from a quick second tap, counts each fix once all the same.
        service.startCommand(0, 2);
        // The first fix adds no distance; the second adds 20 m/s × 3 s = 60 m.
        fix(10, 100, 0);
        assertEquals(0, global().getDistance(), 0);
        fix(20, 150, 3000);
        assertEquals(60, global().getDistance(), 0.5f);
        assertEquals(20, global().getMaxSpeed(), 0);
        assertEquals(150, global().getMaxAltitude());
        // The main screen, which hears the same fixes, leaves the samples to the service.
        assertEquals(2, global().getAmountSpeeds(), 0);
        assertEquals(15, global().getAverageSpeed(), 0);
        service.destroy();
        assertEquals("Background service stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationShowsTheChosenContentAndActions() throws Exception {
        global().setShowNotification(false);
        start();
        fix(12.5f, 0, 0);
        // While notifications are off, no notification is posted; the next fix after switching
        // them on posts one.
        assertNull(notification());
        global().setShowNotification(true);
        fix(12.5f, 0, 0);
        Notification n = notification();
        assertEquals("Speed to Text", n.extras.getString(Notification.EXTRA_TITLE));
        // 12.5 m/s × 3.6 is shown as 45.0 km/h.
        assertEquals("45.0 km/h", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Mute", n.actions[1].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        global().setNotificationContent(Global.TRAVELLED_DISTANCE);
        fix(12.5f, 0, 4000);
        // After a further 4 s at 12.5 m/s the distance is 50 m, shown as 0.05 km.
        assertEquals("0.05 km", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theChosenValueIsSpokenWithTheUnitsName() throws Exception {
        global().setAnnouncement(Global.TOTAL_MAX_SPEED);
        global().setIncludeUnit(true);
        start();
        // The test clock starts near 0, so the first interval has to pass first.
        fix(10, 0, 30000);
        // 10 m/s is 36 km/h, spoken with the unit's full name because include_unit is on.
        assertEquals("36 kilometers per hour", spoken());

        global().setEnableSpeechOutput(false);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        fix(10, 0, 60000);
        assertNull(spoken());
    }

    @Test
    public void stopActionStopsTheServiceAndMuteTogglesSpeech() throws Exception {
        start();
        fix(10, 0, 0);
        // Action 1 (Mute) turns speech off; the next fix redraws the notification with an Unmute
        // action and icon.
        notification().actions[1].actionIntent.send();
        Screens.idle();
        assertFalse(global().isSpeechOutput());
        fix(10, 0, 0);
        assertEquals("Unmute", notification().actions[1].title.toString());
        assertEquals(R.drawable.ic_unmute, notification().actions[1].getIcon().getResId());

        // Action 0 (Stop) stops the service, removes its notification and sets the main screen's
        // button icon back to start.
        notification().actions[0].actionIntent.send();
        Screens.idle();
        assertEquals(SpeedService.class.getName(), shadowOf(global()).getNextStoppedService().getComponent().getClassName());
        assertNull(notification());
        int icon = ReflectionHelpers.getField(main.findViewById(R.id.activity_main_fab), "mIcon");
        assertEquals(R.drawable.ic_start, icon);
    }

    @Test
    public void intervalDistanceAndAverageStartAgainAfterEachAnnouncement() throws Exception {
        global().setTimeInterval(10);
        global().setAnnouncement(Global.TRAVELLED_DISTANCE_TIME_INTERVAL);
        start();
        // A 10 s interval. At the first announcement there is no distance yet; after the next 10 s
        // at 10 m/s it is 100 m (0.10 km).
        fix(10, 0, 10000);
        assertEquals("0.00", spoken());
        fix(10, 0, 10000);
        assertEquals("0.10", spoken());
        fix(10, 0, 10000);
        // The third announcement is 0.10 again because the interval distance starts over, while
        // the total has grown to 200 m.
        assertEquals("0.10", spoken());
        assertEquals(200, global().getDistance(), 1);

        global().setAnnouncement(Global.AVERAGE_SPEED_TIME_INTERVAL);
        fix(10, 0, 10000);
        assertEquals("36", spoken());
        fix(20, 0, 5000);
        fix(30, 0, 5000);
        // The 10 m/s sample is dropped at its announcement, so the next one is (20 + 30) / 2 = 25
        // m/s = 90 km/h.
        assertEquals("90", spoken());
    }
}
