/*
 * Opens the settings screen from the main screen's menu and works its preferences through the
 * Screens helpers. The tests check three things after each change: the preference summary, the
 * value Global returns, and what the main screen shows on its next resume. A theme change reopens
 * settings in the new theme and reports RESULT_OK when the screen is left, which MainActivity
 * takes as the cue to restart. The interval dialog has to reject bad input by showing itself
 * again. Greying out follows the speech switch.
 */
package mmi.android.speedtotext;

import static mmi.android.speedtotext.Screens.fix;
import static mmi.android.speedtotext.Screens.global;
import static mmi.android.speedtotext.Screens.pick;
import static mmi.android.speedtotext.Screens.summary;
import static mmi.android.speedtotext.Screens.tap;
import static mmi.android.speedtotext.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every call launches a fresh main screen and opens settings from its menu, so each call
     * returns a new settings screen.
     */
    private static SettingsActivity settings() throws Exception {
        return Screens.settings(Screens.main()).get();
    }

    @Test
    public void unitsAreSavedShownAndUsedByTheMainScreen() throws Exception {
        ActivityController<MainActivity> main = Screens.mainController();
        SettingsActivity settings = Screens.settings(main.get()).get();
        // List indices: speed 1 is miles per hour, altitude 1 is feet, distance 3 is yards.
        pick(settings, "speed_unit", 1);
        pick(settings, "altitude_unit", 1);
        pick(settings, "distance_unit", 3);
        assertEquals("miles per hour", summary(settings, "speed_unit"));
        assertEquals("feet", summary(settings, "altitude_unit"));
        assertEquals("yards", summary(settings, "distance_unit"));
        assertEquals(Global.MILES_PER_HOUR, global().getSpeedUnit(), 0);
        assertEquals(Global.FEET, global().getAltitudeUnit(), 0);
        assertEquals(Global.YARD, global().getDistanceUnit(), 0);

        // The main screen picks up the new units only on resume, so it is paused and resumed
        // before its unit labels are read.
        main.pause().resume();
        assertEquals("mph", text(main.get(), R.id.activity_main_tvSpeedUnit));
        assertEquals("ft", text(main.get(), R.id.activity_main_tvAltitudeUnit));
        assertEquals("yd", text(main.get(), R.id.activity_main_tvDistanceUnit));
    }

    @Test
    public void degreeFormatIsSavedAndShown() throws Exception {
        MainActivity main = Screens.main();
        fix(0, 0, 0);
        SettingsActivity settings = Screens.settings(main).get();
        // The degree format constant is also the list index of that entry.
        pick(settings, "degree_format", Global.DEGREE_FORMAT_MINUTES);
        assertEquals("Degrees and minutes", summary(settings, "degree_format"));
        // A new fix is needed before the latitude is shown again in the new format.
        fix(0, 0, 0);
        assertEquals("52°31.2'", text(main, R.id.activity_main_tvLatitude));
    }

    @Test
    public void themeChangeReopensTheScreenInItAndIsReportedOnLeaving() throws Exception {
        SettingsActivity dark = settings();
        // Picking the light theme stores it in Global, finishes this screen and starts it again
        // through an intent.
        pick(dark, "theme", Global.LIGHT);
        assertEquals(Global.LIGHT, global().getSelectedTheme());
        assertTrue(dark.isFinishing());
        Intent reopen = shadowOf(dark).getNextStartedActivity();
        SettingsActivity light = Robolectric.buildActivity(SettingsActivity.class, reopen).setup().get();
        TypedValue isLight = new TypedValue();
        // The reopened screen resolves the AppCompat isLightTheme attribute to a nonzero value, so
        // it runs under a light theme.
        light.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, isLight, true);
        assertTrue(isLight.data != 0);
        assertEquals("Light", summary(light, "theme"));

        // Leaving after a theme change sets RESULT_OK for the main screen.
        light.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(light).getResultCode());
    }

    @Test
    public void notificationCanBeTurnedOffAndItsContentChosen() throws Exception {
        SettingsActivity settings = settings();
        // A single tap on the checkbox turns the notification off.
        tap(settings, "notification");
        assertFalse(global().showNotification());
        // The notification content constant is also the list index of that entry.
        pick(settings, "notification_content", Global.TRAVELLED_DISTANCE);
        assertEquals("Travelled distance", summary(settings, "notification_content"));
        assertEquals(Global.TRAVELLED_DISTANCE, global().getNotificationContent());
    }

    @Test
    public void speechSettingsAndTheIntervalDialog() throws Exception {
        SettingsActivity settings = settings();
        pick(settings, "announcement", Global.TRAVELLED_DISTANCE_TIME_INTERVAL);
        assertEquals("Distance travelled in the time interval", summary(settings, "announcement"));
        assertEquals(Global.TRAVELLED_DISTANCE_TIME_INTERVAL, global().getAnnouncement());
        tap(settings, "include_unit");
        assertTrue(global().isIncludeUnit());

        // The dialog has to reject "-" and "0" by showing a new dialog, so each pass takes the
        // latest dialog rather than the first one.
        tap(settings, "time_interval");
        for (String wrong : new String[] {"-", "0"}) {
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.getCustomView()).setText(wrong);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertNotSame(dialog, ShadowDialog.getLatestDialog());
        }
        MaterialDialog reopened = (MaterialDialog) ShadowDialog.getLatestDialog();
        // After both rejected inputs the interval is still 30 s; only "45" is stored, and the
        // summary then shows it in seconds.
        assertEquals(30, global().getTimeInterval());
        ((EditText) reopened.getCustomView()).setText("45");
        reopened.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(45, global().getTimeInterval());
        assertEquals("45 seconds", summary(settings, "time_interval"));
    }

    @Test
    public void speechOffGreysOutTheIntervalAndIncludeUnit() throws Exception {
        SettingsActivity settings = settings();
        // Turning speech off disables the time_interval and include_unit preferences; turning it
        // back on enables them again.
        tap(settings, "enable_speech_output");
        assertFalse(global().isSpeechOutput());
        assertFalse(settings.findPreference("time_interval").isEnabled());
        assertFalse(settings.findPreference("include_unit").isEnabled());
        tap(settings, "enable_speech_output");
        assertTrue(settings.findPreference("time_interval").isEnabled());
    }

    @Test
    public void toolbarShowsTheTitleAndItsUpArrowClosesTheScreen() throws Exception {
        SettingsActivity settings = settings();
        Toolbar toolbar = (Toolbar) settings.findViewById(R.id.activity_settings_toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        // The theme-changed flag is set so that leaving through the up arrow returns RESULT_OK.
        global().setThemeChanged(true);
        // The up arrow has no id, so every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void eachUnitIndexMapsToItsFactorAndBack() throws Exception {
        String[] keys = {"speed_unit", "altitude_unit", "distance_unit"};
        // Rows follow the order of keys; each row lists the factors in their list order.
        float[][] factors = {{Global.KILOMETER_PER_HOUR, Global.MILES_PER_HOUR, Global.METER_PER_SECOND},
                {Global.METER, Global.FEET}, {Global.KILOMETER, Global.MILE, Global.METER, Global.YARD}};
        for (int k = 0; k < keys.length; k++) {
            for (int i = 0; i < factors[k].length; i++) {
                // Each pick uses a fresh settings screen, and the stored ListPreference value is
                // the index as a string.
                pick(settings(), keys[k], i);
                float unit = k == 0 ? global().getSpeedUnit() : k == 1 ? global().getAltitudeUnit() : global().getDistanceUnit();
                assertEquals(factors[k][i], unit, 0);
                assertEquals(String.valueOf(i), ((ListPreference) settings().findPreference(keys[k])).getValue());
            }
        }
    }
}
