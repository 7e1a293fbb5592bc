/*
 * Holds application-wide settings and trip statistics in the private "settings" SharedPreferences
 * that onCreate opens, so all preference getters and setters need onCreate to have run first.
 * Persisted setters go through saveDecimal, saveInteger or saveBoolean, and each of those commits
 * at once, so values survive the process; themeChanged alone lives only in memory. A unit setting
 * is stored as the multiplier itself. Speeds in m/s, and altitudes and distances in metres, are
 * multiplied by the stored factor. The unit-string methods map a factor back to a label by exact
 * float comparison against the constants below, and activities read these values to format what
 * they show.
 */
package mmi.android.speedtotext;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;

public class Global extends Application {

    /**
     * The shared preferences.
     */
    private SharedPreferences sp;

    /**
     * The maximum speed measured.
     */
    private int maxSpeed;

    /**
     * The maximum altitude measured.
     */
    private int maxAltitude;

    /**
     * The unit to use for speeds.
     */
    private float speedUnit;

    /**
     * The unit to use for altitudes.
     */
    private float altitudeUnit;

    /**
     * A flag indicating whether the theme has been changed.
     */
    private boolean themeChanged;

    /**
     * These are conversion factors stored as-is by the unit setters; e.g. 5 m/s *
     * KILOMETER_PER_HOUR gives 18 km/h, and 100 m * FEET gives 328 ft. The label methods match a
     * stored factor with ==, which works because the very same constant is stored and read back.
     */
    public static final float METER_PER_SECOND = 1f;
    public static final float KILOMETER_PER_HOUR = 18f / 5f;
    public static final float MILES_PER_HOUR = 2.237f;
    public static final float METER = 1;
    public static final float FEET = 3.28f;
    public static final float KILOMETER = 0.001f;
    public static final float MILE = 0.00062f;
    public static final float YARD = 1.0936f;
    /**
     * These are choice codes for the integer settings. Values repeat across groups (MAX_SPEED,
     * MAX_SPEED_TIME_INTERVAL and DARK are all 0), so a code only has meaning against the setting
     * it was saved for.
     */
    public static final int DEGREE_FORMAT_SECONDS = 0;
    public static final int DEGREE_FORMAT_MINUTES = 1;
    public static final int DEGREE_FORMAT_DEGREES = 2;
    public static final int MAX_SPEED = 0;
    public static final int AVERAGE_SPEED = 1;
    public static final int CURRENT_SPEED = 2;
    public static final int ALTITUDE = 4;
    public static final int AVERAGE_SPEED_TIME_INTERVAL = 2;
    public static final int MAX_SPEED_TIME_INTERVAL = 0;
    public static final int TRAVELLED_DISTANCE_TIME_INTERVAL = 4;
    public static final int TOTAL_MAX_SPEED = 1;
    public static final int TOTAL_AVERAGE_SPEED = 3;
    public static final int TOTAL_TRAVELLED_DISTANCE = 5;
    public static final int TRAVELLED_DISTANCE = 3;
    public static final int LIGHT = 1;
    public static final int DARK = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The preference methods all read or write sp, so none of them may be called before this
        // line has run.
        sp = getSharedPreferences("settings", MODE_PRIVATE);
    }

    /**
     * Sets the unit to use for speeds.
     * 
     * @param speedUnit
     *            the speed unit
     */
    public void setSpeedUnit(float speedUnit) {
        saveDecimal("speed_unit", speedUnit);
    }

    /**
     * Gets the unit to use for speeds.
     * 
     * @return the unit
     */
    public float getSpeedUnit() {
        // Km/h is the default when nothing has been saved yet.
        return sp.getFloat("speed_unit", KILOMETER_PER_HOUR);
    }

    /**
     * Sets the unit to use for altitudes.
     * 
     * @param altitudeUnit
     *            the altitude unit
     */
    public void setAltitudeUnit(float altitudeUnit) {
        saveDecimal("altitude_unit", altitudeUnit);
    }

    /**
     * Gets the unit to use for altitudes.
     * 
     * @return the altitude unit
     */
    public float getAltitudeUnit() {
        return sp.getFloat("altitude_unit", METER);
    }

    /**
     * Sets the maximum speed.
     * 
     * @param maxSpeed
     *            the maximum speed
     */
    public void setMaxSpeed(float maxSpeed) {
        saveDecimal("max_speed", maxSpeed);
    }

    /**
     * Gets the maximum speed.
     * 
     * @return the maximum speed
     */
    public float getMaxSpeed() {
        return sp.getFloat("max_speed", 0);
    }

    /**
     * Sets the maximum altitude.
     * 
     * @param maxAltitude
     *            the maximum altitude
     */
    public void setMaxAltitude(int maxAltitude) {
        saveInteger("max_altitude", maxAltitude);
    }

    /**
     * Gets the maximum altitude.
     * 
     * @return the maximum altitude
     */
    public int getMaxAltitude() {
        return sp.getInt("max_altitude", 0);
    }

    /**
     * Returns an empty string when the stored factor matches none of the three speed constants.
     */
    public String getSpeedUnitString() {
        String s = "";
        if (getSpeedUnit() == METER_PER_SECOND)
            s = getString(R.string.ms);
        else if (getSpeedUnit() == KILOMETER_PER_HOUR)
            s = getString(R.string.kph);
        else if (getSpeedUnit() == MILES_PER_HOUR)
            s = getString(R.string.mph);
        return s;
    }

    public String getSpeedUnitStringLong() {
        String s = "";
        if (getSpeedUnit() == METER_PER_SECOND)
            s = getString(R.string.meter_per_second);
        else if (getSpeedUnit() == KILOMETER_PER_HOUR)
            s = getString(R.string.kph_spoken);
        else if (getSpeedUnit() == MILES_PER_HOUR)
            s = getString(R.string.miles_per_hour);
        return s;
    }

    /**
     * Any factor other than METER, FEET included, is labelled as feet.
     */
    public String getAltitudeUnitString() {
        if (getAltitudeUnit() == METER)
            return getString(R.string.m);
        else
            return getString(R.string.ft);
    }

    /**
     * The flag is kept only in memory, not in preferences, so it is lost if the process ends;
     * MainActivity.onResume clears it and restarts itself when it is set.
     */
    public void setThemeChanged(boolean themeChanged) {
        this.themeChanged = themeChanged;
    }

    public boolean isThemeChanged() {
        return themeChanged;
    }

    public boolean isSpeechOutput() {
        return sp.getBoolean("speech_output", true);
    }

    public void setEnableSpeechOutput(boolean b) {
        saveBoolean("speech_output", b);
    }

    public int getTimeInterval() {
        return sp.getInt("time_interval", 30);
    }

    public void setTimeInterval(int interval) {
        saveInteger("time_interval", interval);
    }

    public void setShowNotification(boolean b) {
        saveBoolean("show_notification", b);
    }

    public boolean showNotification() {
        return sp.getBoolean("show_notification", true);
    }

    public void setDistanceUnit(float unit) {
        saveDecimal("distance_unit", unit);
    }

    public float getDistanceUnit() {
        return sp.getFloat("distance_unit", KILOMETER);
    }

    /**
     * Stored under the key "include_boolean", which isIncludeUnit reads with false as its default.
     */
    public void setIncludeUnit(boolean is) {
        saveBoolean("include_boolean", is);
    }

    public void setDegreeFormat(int i) {
        saveInteger("degree_format", i);
    }

    public int getDegreeFormat() {
        return sp.getInt("degree_format", DEGREE_FORMAT_SECONDS);
    }

    public void setNotificationContent(int i) {
        saveInteger("notification_content", i);
    }

    public int getNotificationContent() {
        return sp.getInt("notification_content", CURRENT_SPEED);
    }

    public void setAnnouncement(int i) {
        saveInteger("announcement", i);
    }

    public int getAnnouncement() {
        return sp.getInt("announcement", MAX_SPEED);
    }

    /**
     * Both halves of the average are zeroed together, so getAverageSpeed drops to 0 instead of
     * dividing stale totals.
     */
    public void resetAverageSpeed() {
        saveInteger("amount_speeds", 0);
        saveDecimal("total_speeds", 0);
    }

    public float getAverageSpeed() {
        // Returns the mean of all speeds added through addTotalSpeeds, in m/s; e.g. a total of 30
        // over 3 samples gives 10. The count check returns 0 instead of dividing by zero.
        return getAmountSpeeds() != 0 ? getTotalSpeeds() / getAmountSpeeds() : 0;
    }

    public float getTotalSpeeds() {
        return sp.getFloat("total_speeds", 0);
    }

    public void addTotalSpeeds(float speed) {
        // This is a read-modify-write of the running sum, followed by a second commit for the
        // count, so each call adds exactly one sample.
        saveDecimal("total_speeds", sp.getFloat("total_speeds", 0) + speed);
        increaseAmountSpeeds();
    }

    /**
     * The count is stored as an int and widened to float, so the division in getAverageSpeed is
     * not integer division.
     */
    public float getAmountSpeeds() {
        return sp.getInt("amount_speeds", 0);
    }

    public void increaseAmountSpeeds() {
        saveInteger("amount_speeds", sp.getInt("amount_speeds", 0) + 1);
    }

    public void setSelectedTheme(int i) {
        saveInteger("theme", i);
    }

    public int getSelectedTheme() {
        return sp.getInt("theme", DARK);
    }

    public String getDegreeFormatString(double d) {
        String s = null;
        // An unknown stored format falls through every case and leaves s null.
        switch (getDegreeFormat()) {
        case DEGREE_FORMAT_SECONDS:
            s = Location.convert(d, Location.FORMAT_SECONDS);
            // The two replaceFirst calls run in order on the "DDD:MM:SS.SSSSS" output, so
            // 52:31:12.5 becomes 52°31'12.5".
            s = s.replaceFirst(":", "°");
            s = s.replaceFirst(":", "'");
            s += "\"";
            break;
        case DEGREE_FORMAT_MINUTES:
            // FORMAT_MINUTES gives "DDD:MM.MMMMM", so only one separator is replaced, e.g. 52:31.2
            // becomes 52°31.2'.
            s = Location.convert(d, Location.FORMAT_MINUTES);
            s = s.replaceFirst(":", "°");
            s += "'";
            break;
        case DEGREE_FORMAT_DEGREES:
            // FORMAT_DEGREES output is a plain decimal with no separator to replace.
            s = Location.convert(d, Location.FORMAT_DEGREES);
            break;
        }

        return s;
    }

    public boolean isIncludeUnit() {
        return sp.getBoolean("include_boolean", false);
    }

    public String getDistanceUnitString() {
        float unit = sp.getFloat("distance_unit", KILOMETER);
        // KILOMETER is the default, and any factor that is none of KILOMETER, MILE or METER is
        // labelled as yards.
        return unit == KILOMETER ? getString(R.string.km) : unit == MILE ? getString(R.string.mi) : unit == METER ? getString(R.string.m) : getString(R.string.yd);
    }

    public String getDistanceUnitStringLong() {
        float unit = sp.getFloat("distance_unit", KILOMETER);
        return unit == KILOMETER ? getString(R.string.kilometer) : unit == MILE ? getString(R.string.mile) : unit == METER ? getString(R.string.meter) : getString(R.string.yard);
    }

    public void addDistance(float distance) {
        // Adds metres to the stored trip distance; callers convert to the display unit only when
        // showing it.
        saveDecimal("distance", sp.getFloat("distance", 0) + distance);
    }

    public float getDistance() {
        return sp.getFloat("distance", 0);
    }

    public void setDistance(int distance) {
        // Takes an int but stores a float under the same key that addDistance and getDistance use;
        // MainActivity passes 0 to reset.
        saveDecimal("distance", distance);
    }

    /**
     * Saves a decimal.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    private void saveDecimal(String key, float value) {
        // commit() writes synchronously on the calling thread, so the value is stored when the
        // method returns; the same holds for the two savers below.
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Saves an integer.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    private void saveInteger(String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Saves a boolean.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    private void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
