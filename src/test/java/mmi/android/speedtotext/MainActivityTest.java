/*
 * Drives the main screen as a user would, through the Screens helpers, and checks what it shows
 * and starts. The tests cover the GPS-off prompt, starting and stopping SpeedService with the
 * floating button, resetting statistics, sharing the location, and the info dialog. They also
 * cover the restart after a theme change, the back button, and the number formats for speed,
 * altitude, coordinates and distance. Fixes go through Screens.fix, which advances the main looper
 * first, so every distance below comes from the speed multiplied by the time passed.
 */
package mmi.android.speedtotext;

import static mmi.android.speedtotext.Screens.fix;
import static mmi.android.speedtotext.Screens.global;
import static mmi.android.speedtotext.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServiceController<SpeedService> service;

    @After
    public void stopService() {
        // Tests that never start the service leave the field null, so it is destroyed only while
        // running, which also removes its notification.
        if (SpeedService.isRunning())
            service.destroy();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the drawable id held in the button's private mIcon field by reflection, so tests can
     * compare it with R.drawable ids.
     */
    private static int icon(MainActivity main) {
        return ReflectionHelpers.getField(main.findViewById(R.id.activity_main_fab), "mIcon");
    }

    @Test
    public void gpsOffPromptOpensTheLocationSettingsOrIsIgnored() throws Exception {
        Screens.gps(false);
        Activity main = Screens.launch().get();
        assertEquals("GPS disabled", dialog().getTitleView().getText().toString());
        // The positive button has to start the system location settings screen.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // A second launch shows the prompt again, this time to dismiss it with the negative
        // button.
        Screens.launch();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog().isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void floatingButtonStartsAndStopsTheService() throws Exception {
        MainActivity main = Screens.main();
        assertEquals(R.drawable.ic_start, icon(main));
        main.findViewById(R.id.activity_main_fab).performClick();
        Intent started = shadowOf(global()).getNextStartedService();
        assertEquals(SpeedService.class.getName(), started.getComponent().getClassName());
        assertEquals(R.drawable.ic_stop, icon(main));

        // The click only records the start intent, so the test builds and starts the service
        // itself from that intent, and the service then posts its notification.
        service = Robolectric.buildService(SpeedService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) global().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // A second click stops the service; the button's icon returns to start and the
        // notification is gone.
        main.findViewById(R.id.activity_main_fab).performClick();
        assertEquals(SpeedService.class.getName(), shadowOf(global()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_start, icon(main));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void resetClearsTheCheckedStatisticsOnly() throws Exception {
        MainActivity main = Screens.main();
        // Two fixes 5 s apart at 10 m/s add 50 m.
        fix(10, 100, 0);
        fix(10, 100, 5000);
        shadowOf(main).clickMenuItem(R.id.menu_main_reset);
        LinearLayout boxes = (LinearLayout) dialog().getCustomView();
        // Child 0 of the dialog's view is not one of the boxes, so the four statistic boxes are
        // children 1 to 4.
        String[] labels = {"Max speed", "Average speed", "Max altitude", "Travelled distance"};
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], ((CheckBox) boxes.getChildAt(i + 1)).getText().toString());
        ((CheckBox) boxes.getChildAt(4)).setChecked(false);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("0.0", text(main, R.id.activity_main_tvMaxSpeed));
        assertEquals("0.0", text(main, R.id.activity_main_tvAverageSpeed));
        assertEquals("0", text(main, R.id.activity_main_tvMaxAltitude));
        assertEquals("0.05", text(main, R.id.activity_main_tvDistance));

        shadowOf(main).clickMenuItem(R.id.menu_main_reset);
        // Cancelling the dialog resets nothing.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(50f, global().getDistance(), 1f);
    }

    @Test
    public void distanceLeavesOutTheTimeAwayFromTheScreen() throws Exception {
        ActivityController<MainActivity> main = Screens.mainController();
        fix(10, 0, 0);
        // Pause and resume make the next fix count as a new start, so the 10 minutes away add no
        // distance instead of 10 m/s × 600 s = 6000 m.
        main.pause().resume();
        fix(10, 0, 600000);
        assertEquals(0, global().getDistance(), 0);
        // A fix 1 s later adds 10 m/s × 1 s = 10 m again.
        fix(10, 0, 1000);
        assertEquals(10, global().getDistance(), 0.5f);
    }

    @Test
    public void shareLocationSendsTheFormattedPosition() throws Exception {
        MainActivity main = Screens.main();
        fix(0, 0, 0);
        shadowOf(main).clickMenuItem(R.id.menu_main_share_location);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the latitude and the longitude in the seconds format, separated by a
        // space.
        assertEquals("52°31'12\" 13°24'18\"", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoShowsTheInfoText() throws Exception {
        MainActivity main = Screens.main();
        shadowOf(main).clickMenuItem(R.id.menu_main_info);
        assertEquals("Info", dialog().getTitleView().getText().toString());
        assertTrue(dialog().getContentView().getText().toString().startsWith("Speed to Text shows your speed"));
    }

    @Test
    public void comingBackFromAThemeChangeRestartsInTheNewTheme() throws Exception {
        ActivityController<MainActivity> controller = Screens.mainController();
        MainActivity main = controller.get();
        ActivityController<SettingsActivity> settings = Screens.settings(main);
        // Picking the light theme in settings makes the main screen, on its next resume, finish
        // and start itself again.
        Screens.pick(settings.get(), "theme", Global.LIGHT);
        controller.pause().resume();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // The restarted screen is built from the recorded intent; its card takes the light card
        // background colour.
        MainActivity light = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        CardView card = (CardView) light.findViewById(R.id.activity_main_cvCurrentSpeed);
        assertEquals(light.getResources().getColor(R.color.cardview_background_light), card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void backMovesTheAppToTheBackground() throws Exception {
        MainActivity main = Screens.main();
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void speedIsWholeFromTenUpAndHasADecimalBelowInTheChosenUnit() throws Exception {
        MainActivity main = Screens.main();
        // 3 m/s is 10.8 km/h, shown whole as "11"; 2 m/s is 7.2 km/h and keeps its decimal.
        fix(3, 0, 0);
        assertEquals("11", text(main, R.id.activity_main_tvCurrentSpeed));
        fix(2, 0, 0);
        assertEquals("7.2", text(main, R.id.activity_main_tvCurrentSpeed));
    }

    @Test
    public void altitudeIsShownLessSeaLevelInTheChosenUnit() throws Exception {
        MainActivity main = Screens.main();
        // 40 − 52 = −12 m; a fix at −5 m shows "0" rather than −57.
        fix(0, 40, 0);
        assertEquals("-12", text(main, R.id.activity_main_tvAltitude));
        fix(0, -5, 0);
        assertEquals("0", text(main, R.id.activity_main_tvAltitude));
        global().setAltitudeUnit(Global.FEET);
        // In feet, 152 − 52 = 100 m is 328 ft, for both the current and the maximum altitude.
        fix(0, 152, 0);
        assertEquals("328", text(main, R.id.activity_main_tvAltitude));
        assertEquals("328", text(main, R.id.activity_main_tvMaxAltitude));
        assertEquals("ft", text(main, R.id.activity_main_tvAltitudeUnit));
    }

    @Test
    public void degreeFormats() {
        global().setDegreeFormat(Global.DEGREE_FORMAT_SECONDS);
        // Seconds: 0.52° = 31.2' = 31' 12"; minutes: 31.2'; degrees: the decimal value as it is.
        assertEquals("52°31'12\"", global().getDegreeFormatString(52.52));
        global().setDegreeFormat(Global.DEGREE_FORMAT_MINUTES);
        assertEquals("52°31.2'", global().getDegreeFormatString(52.52));
        global().setDegreeFormat(Global.DEGREE_FORMAT_DEGREES);
        assertEquals("52.52", global().getDegreeFormatString(52.52));
    }

    @Test
    public void distanceHasTwoDecimalsInKilometresAndMilesAndNoneInMetresAndYards() throws Exception {
        // 1234 m shows as 1.23 km, 0.77 mi (about 1234 / 1609), 1234 m and 1350 yd (about 1234 ×
        // 1.094), with a fresh main screen for each unit.
        global().addDistance(1234);
        float[] units = {Global.KILOMETER, Global.MILE, Global.METER, Global.YARD};
        String[] shown = {"1.23 km", "0.77 mi", "1234 m", "1350 yd"};
        for (int i = 0; i < units.length; i++) {
            global().setDistanceUnit(units[i]);
            MainActivity main = Screens.main();
            assertEquals(shown[i], text(main, R.id.activity_main_tvDistance) + " " + text(main, R.id.activity_main_tvDistanceUnit));
        }
    }

    @Test
    public void averageWithNoSamplesIsZero() throws Exception {
        // With no speed samples yet, the average shows 0.0.
        assertEquals("0.0", text(Screens.main(), R.id.activity_main_tvAverageSpeed));
    }
}
