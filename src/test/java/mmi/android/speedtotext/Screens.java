package mmi.android.speedtotext;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * What the tests do as a user would: start the app from its launcher entry, get GPS fixes, tap
 * preferences and pick list entries.
 */
final class Screens {

    static Global global() {
        // The cast holds only while the manifest names Global as the application.
        return (Global) RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager() {
        return (LocationManager) global().getSystemService(Context.LOCATION_SERVICE);
    }

    static void gps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // Listeners run on the main looper; idling delivers the change before the caller goes on
        // to assert.
        idle();
    }

    /** Starts the activity that the manifest's launcher entry names, as the launcher does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // The activity is resolved from the manifest's launcher entry, so mainController's cast
        // holds only while that entry names MainActivity.
        Intent intent = global().getPackageManager().getLaunchIntentForPackage(global().getPackageName());
        String name = global().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    /** The main screen, started from the launcher entry with GPS on. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> mainController() throws ClassNotFoundException {
        gps(true);
        return (ActivityController<MainActivity>) launch();
    }

    static MainActivity main() throws ClassNotFoundException {
        return mainController().get();
    }

    /** Opens the settings screen from the main screen's menu. */
    static ActivityController<SettingsActivity> settings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** A GPS fix, delivered after the given time has passed. */
    static void fix(float speed, double altitude, long afterMillis) {
        // The clock is advanced first, so the fix carries the later time and the gap counts as
        // elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(speed);
        location.setAltitude(altitude);
        // Every fix has this position; the expected formatted strings in the tests rest on it.
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference with that key in the settings list. */
    static void tap(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Preferences are matched by identity; a key with no list entry clicks nothing and
            // fails no check here.
            if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Taps a list preference and picks the entry at index. */
    static void pick(PreferenceActivity activity, String key, int index) {
        tap(activity, key);
        // The list preference's dialog opened by the tap is taken as the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    static String summary(PreferenceActivity activity, String key) {
        return activity.findPreference(key).getSummary().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
