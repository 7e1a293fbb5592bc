/*
 * Shows live GPS speed, altitude, coordinates and the trip statistics held in Global, and starts
 * or stops SpeedService from its floating button. A LocationListener on the GPS provider formats
 * each fix and records maxima. Only while the service is not running does it also add to the
 * distance and average-speed totals. It then calls update(), which redraws unit labels and stored
 * statistics from Global. Location updates and the stop-broadcast receiver are registered in
 * onCreate and again in onResume, and removed in onPause. The theme is read from Global only in
 * onCreate, so a theme change is applied by starting a new instance and finishing this one.
 */
package mmi.android.speedtotext;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.getbase.floatingactionbutton.FloatingActionButton;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Displays the altitude.
     */
    private TextView tvAltitude;

    /**
     * The unit to use for altitude.
     */
    private TextView tvAltitudeUnit;

    /**
     * Displays the average speed.
     */
    private TextView tvAverageSpeed;

    /**
     * The unit to use for the average speed.
     */
    private TextView tvAverageSpeedUnit;

    /**
     * Displays the current speed.
     */
    private TextView tvCurrentSpeed;

    /**
     * Displays the travelled distance.
     */
    private TextView tvDistance;

    /**
     * The unit to use for the travelled distance.
     */
    private TextView tvDistanceUnit;

    /**
     * Displays the latitude.
     */
    private TextView tvLatitude;

    /**
     * Displays the longitude.
     */
    private TextView tvLongitude;

    /**
     * Displays the maximum altitude.
     */
    private TextView tvMaxAltitude;

    /**
     * The unit to use for the maximum altitude.
     */
    private TextView tvMaxAltitudeUnit;

    /**
     * Displays the maximum speed.
     */
    private TextView tvMaxSpeed;

    /**
     * The unit to use for the maximum speed.
     */
    private TextView tvMaxSpeedUnit;

    /**
     * TextView showing a text indicating that there is no GPS reception.
     */
    private TextView tvNoGPS;

    /**
     * The unit to use for the current speed.
     */
    private TextView tvSpeedUnit;

    /**
     * The global variables.
     */
    private Global global;

    /**
     * The NotificationManager used to cancel the notification started by the SpeedService.
     */
    private NotificationManager nm;

    /**
     * Listens for location updates and GPS status changes.
     */
    private LocationListener locationListener;

    /**
     * The receiver registered for the stop intent.
     */
    private BroadcastReceiver receiver;

    /**
     * The filter used to register the receiver.
     */
    private IntentFilter iFilter;

    /**
     * Kept in a field so onResume and onPause can add and remove the same listener.
     */
    private LocationManager locationManager;

    /**
     * Wall-clock time of the last fix used for distance; 0 means there is none, so the next fix
     * only starts the clock.
     */
    private long lastLocationTime;

    private FloatingActionButton fab;

    /**
     * Request code for SettingsActivity; onActivityResult restarts the activity only for this code
     * together with RESULT_OK.
     */
    public static final int REQUEST_CHANGE_THEME = 3;

    /**
     * Coordinates of the last fix; both stay 0 until the first fix, so update() and sharing show 0
     * before then.
     */
    private double latitude;

    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application object is cast to Global, so Global has to be the application class for
        // this cast to succeed.
        global = (Global) getApplicationContext();
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        setTheme(global.getSelectedTheme() == Global.DARK ? R.style.AppTheme : R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setTitle(R.string.no_gps);

        /*
         * Set the background color of the CardViews.
         */
        CardView cvCurrentSpeed = (CardView) findViewById(R.id.activity_main_cvCurrentSpeed);
        // Both cards pick the dark or light background from the saved theme; the second test is
        // written negated but gives the same result.
        cvCurrentSpeed.setCardBackgroundColor(getResources().getColor(global.getSelectedTheme() == Global.DARK ? R.color.cardview_background_dark : R.color.cardview_background_light));
        CardView cvStatistics = (CardView) findViewById(R.id.activity_main_cvStatistics);
        cvStatistics.setCardBackgroundColor(getResources().getColor(global.getSelectedTheme() != Global.DARK ? R.color.cardview_background_light : R.color.cardview_background_dark));

        /*
         * Initiate and set the FloatingActionButton.
         */
        fab = (FloatingActionButton) findViewById(R.id.activity_main_fab);
        fab.setOnClickListener(this);
        // The icon follows what SpeedService.isRunning() reports when the screen is created.
        fab.setIcon(SpeedService.isRunning() ? R.drawable.ic_stop : R.drawable.ic_start);

        /*
         * Initiate the TextViews.
         */
        tvCurrentSpeed = (TextView) findViewById(R.id.activity_main_tvCurrentSpeed);
        // A dim grey marks the speed as having no fix yet; onLocationChanged switches it to full
        // white or black.
        tvCurrentSpeed.setTextColor(global.getSelectedTheme() == Global.DARK ? 0xFF555555 : 0xFFDDDDDD);
        tvCurrentSpeed.setText(Tools.formatDecimal(0));

        // Set the font of tvCurrentSpeed to Roboto Thin or whatever placed into
        // "assets/fonts/"
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/roboto_thin.ttf");
        tvCurrentSpeed.setTypeface(tf);

        tvSpeedUnit = (TextView) findViewById(R.id.activity_main_tvSpeedUnit);

        // Set the font of tvSpeedUnit to Roboto or whatever placed into
        // "assets/fonts/"
        tf = Typeface.createFromAsset(getAssets(), "fonts/roboto.ttf");
        tvSpeedUnit.setTypeface(tf);

        tvNoGPS = (TextView) findViewById(R.id.activity_main_tvNoGPS);

        tvMaxSpeed = (TextView) findViewById(R.id.activity_main_tvMaxSpeed);
        tvMaxSpeedUnit = (TextView) findViewById(R.id.activity_main_tvMaxSpeedUnit);

        tvAverageSpeed = (TextView) findViewById(R.id.activity_main_tvAverageSpeed);
        tvAverageSpeedUnit = (TextView) findViewById(R.id.activity_main_tvAverageSpeedUnit);

        tvAltitude = (TextView) findViewById(R.id.activity_main_tvAltitude);
        tvAltitude.setText(Tools.formatInteger(0));
        tvAltitudeUnit = (TextView) findViewById(R.id.activity_main_tvAltitudeUnit);

        tvMaxAltitude = (TextView) findViewById(R.id.activity_main_tvMaxAltitude);
        tvMaxAltitudeUnit = (TextView) findViewById(R.id.activity_main_tvMaxAltitudeUnit);

        tvDistance = (TextView) findViewById(R.id.activity_main_tvDistance);
        tvDistanceUnit = (TextView) findViewById(R.id.activity_main_tvDistanceUnit);

        tvLatitude = (TextView) findViewById(R.id.activity_main_tvLatitude);
        tvLongitude = (TextView) findViewById(R.id.activity_main_tvLongitude);

        /*
         * Remove the elevation shadow of the action bar.
         */
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary)));

        /*
         * If GPS is off display a Alert dialog informing the user to turn on GPS.
         */
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // This only warns; location updates are still requested below even when GPS is off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new MaterialDialog.Builder(this).title(R.string.gps_disabled).content(R.string.message_enable_gps).negativeColorRes(R.color.accent).negativeText(R.string.ignore).positiveColorRes(R.color.accent).positiveText(R.string.action_settings).theme(global.getSelectedTheme() == Global.DARK ? Theme.DARK : Theme.LIGHT).callback(new MaterialDialog.ButtonCallback() {
                @Override public void onPositive(MaterialDialog dialog) {
                    Intent intent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // A negative request code means no result comes back to onActivityResult.
                    startActivityForResult(intent, -1);
                    super.onPositive(dialog);
                }
            }).build().show();
        }

        /*
         * Initiate the locationListener and start looking for a location.
         */
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                /*
                 * Distance based on formula s = v * t. Speed in m/s and time in milliseconds.
                 */
                if (!SpeedService.isRunning()) {
                    // Example: at 5 m/s with fixes 2000 ms apart, 5 * 2000 / 1000 adds 10 metres.
                    // The first fix only sets the clock, since there is no interval yet.
                    if (lastLocationTime == 0) {
                        lastLocationTime = System.currentTimeMillis();
                    } else {
                        long diff = System.currentTimeMillis() - lastLocationTime;
                        // getSpeed() is the speed of this fix alone, so the whole interval is
                        // counted as travelled at that speed.
                        float distance = location.getSpeed() * diff / 1000;
                        global.addDistance(distance);
                        lastLocationTime = System.currentTimeMillis();
                    }
                    // Every fix counted here adds one speed sample in m/s, including the first
                    // one, which adds no distance.
                    global.addTotalSpeeds(location.getSpeed());
                } else {
                    // The service counts these fixes, so the next one here starts the clock again.
                    lastLocationTime = 0;
                }

                float speed = location.getSpeed();

                String strSpeed;
                // Values of 10 or more in the chosen unit show as whole numbers and smaller ones
                // with decimals; e.g. 3 m/s in km/h is 10.8 and shows as 11, while 2 m/s is 7.2
                // and stays decimal.
                if (speed * global.getSpeedUnit() >= 10) {
                    strSpeed = Tools.formatInteger(Math.round(speed * global.getSpeedUnit()));
                } else {
                    strSpeed = Tools.formatDecimal(speed * global.getSpeedUnit());
                }

                // A fix means live data, so the text switches from grey to full contrast for the
                // theme.
                tvCurrentSpeed.setTextColor(global.getSelectedTheme() == Global.DARK ? 0xFFFFFFFF : 0xFF000000);
                tvCurrentSpeed.setText(strSpeed);

                setTitle(R.string.app_name);
                // The info block is revealed on the first fix, and nothing in this class hides it
                // again.
                findViewById(R.id.activity_main_llInfo).setVisibility(View.VISIBLE);

                // A fix with altitude 0 or below shows 0. Otherwise SEA_LEVEL metres are
                // subtracted before converting, e.g. 152 m becomes 100 m or 328 ft.
                if (location.getAltitude() > 0) {
                    tvAltitude.setText(Tools.formatInteger((int) Math.round((location.getAltitude() - Constants.SEA_LEVEL) * global.getAltitudeUnit())));
                } else {
                    tvAltitude.setText(Tools.formatInteger(0));
                }

                // The maximum is stored in m/s, rounded to a whole number, and converted only for
                // display.
                if (global.getMaxSpeed() < speed) {
                    global.setMaxSpeed(Math.round(speed));
                }

                // The raw GPS altitude is stored, and SEA_LEVEL is subtracted only when it is
                // displayed.
                if (global.getMaxAltitude() < location.getAltitude()) {
                    global.setMaxAltitude((int) Math.round(location.getAltitude()));
                }

                // update() at the end of this method rewrites this text through
                // Tools.formatDecimal.
                tvMaxSpeed.setText(Tools.formatInteger(Math.round(global.getMaxSpeed() * global.getSpeedUnit())));

                if (global.getMaxAltitude() > 0) {
                    tvMaxAltitude.setText(Tools.formatInteger(Math.round((global.getMaxAltitude() - Constants.SEA_LEVEL) * global.getAltitudeUnit())));
                }

                latitude = location.getLatitude();
                // Saved in fields so update(), the share action and later redraws can reuse the
                // last fix.
                longitude = location.getLongitude();

                tvLatitude.setText(global.getDegreeFormatString(latitude));
                tvLongitude.setText(global.getDegreeFormatString(longitude));

                // Refreshes units, averages and distance from Global after the values above have
                // changed.
                update();
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Losing the provider greys the speed out again and restores the no-GPS title,
                // while the last values stay on screen.
                tvCurrentSpeed.setTextColor(global.getSelectedTheme() == Global.DARK ? 0xFF555555 : 0xFFDDDDDD);
                setTitle(R.string.no_gps);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extra) {
                // TEMPORARILY_UNAVAILABLE matches neither branch and leaves the display as it was.
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    tvCurrentSpeed.setTextColor(global.getSelectedTheme() == Global.DARK ? 0xFF555555 : 0xFFDDDDDD);
                    setTitle(R.string.no_gps);
                } else if (status == LocationProvider.AVAILABLE) {
                    tvCurrentSpeed.setTextColor(global.getSelectedTheme() == Global.DARK ? 0xFFFFFFFF : 0xFF000000);
                    setTitle(R.string.app_name);
                }
            }
        };

        // A minimum time and distance of zero ask for every fix the provider delivers.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener);

        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        /*
         * Register a receiver to change the icon of the MainActivity when the SpeedService broadcasts the
         * stop intent.
         */
        receiver = new BroadcastReceiver() {
            // Only STOP_INTENT is in the filter, so this resets the button icon only when the
            // service broadcasts that it has stopped.
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(SpeedService.STOP_INTENT)) {
                    fab.setIcon(R.drawable.ic_start);
                }
            }
        };

        iFilter = new IntentFilter(SpeedService.STOP_INTENT);
        registerReceiver(receiver, iFilter);

        // Fills the statistics and unit labels from stored values before any fix arrives.
        update();
    }

    /**
     * Updates all views' content.
     */
    private void update() {
        // The unit labels are rewritten on every call, so a unit changed in settings appears
        // without recreating views.
        tvSpeedUnit.setText(global.getSpeedUnitString());

        tvMaxSpeedUnit.setText(global.getSpeedUnitString());
        tvAverageSpeedUnit.setText(global.getSpeedUnitString());
        tvAltitudeUnit.setText(global.getAltitudeUnitString());
        tvMaxAltitudeUnit.setText(global.getAltitudeUnitString());
        tvDistanceUnit.setText(global.getDistanceUnitString());

        // Max speed is stored in m/s and the average is derived in m/s, so both use the speed
        // factor.
        tvMaxSpeed.setText(Tools.formatDecimal(global.getMaxSpeed() * global.getSpeedUnit()));
        if (global.getMaxAltitude() > 0) {
            tvMaxAltitude.setText(Tools.formatInteger(Math.round((global.getMaxAltitude() - Constants.SEA_LEVEL) * global.getAltitudeUnit())));
        } else {
            tvMaxAltitude.setText(Tools.formatInteger(0));
        }
        tvAverageSpeed.setText(Tools.formatDecimal(global.getAverageSpeed() * global.getSpeedUnit()));
        // Distance is stored in metres and converted here; km and mi pass 2 as the second argument
        // and m and yd pass 0, e.g. 1234 m * KILOMETER is 1.234.
        tvDistance.setText(Tools.formatDecimal(global.getDistance() * global.getDistanceUnit(), global.getDistanceUnit() == Global.KILOMETER || global.getDistanceUnit() == Global.MILE ? 2 : 0));

        tvLatitude.setText(global.getDegreeFormatString(latitude));
        tvLongitude.setText(global.getDegreeFormatString(longitude));
    }

    @Override
    public void onClick(View view) {
        int resId;
        // The choice follows SpeedService.isRunning(), not the icon being shown.
        if (SpeedService.isRunning()) {
            Intent stop = new Intent(this, SpeedService.class);
            stopService(stop);
            resId = R.drawable.ic_start;
            // Cancels the notification posted under NOTIFICATION_KEY when the service is stopped
            // from here.
            nm.cancel(Constants.NOTIFICATION_KEY);
        } else {
            Intent start = new Intent(MainActivity.this, SpeedService.class);
            startService(start);
            resId = R.drawable.ic_stop;
        }
        fab.setIcon(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        // The four boxes start checked, so confirming without changes resets all four statistics.
        if (id == R.id.menu_main_reset) {

            final TextView tvContent = new TextView(this);
            tvContent.setText(R.string.confirm_reset_statistics);

            final CheckBox cbMaxSpeed = new CheckBox(this);
            cbMaxSpeed.setText(R.string.max_speed);
            cbMaxSpeed.setChecked(true);

            final CheckBox cbAverageSpeed = new CheckBox(this);
            cbAverageSpeed.setText(R.string.average_speed);
            cbAverageSpeed.setChecked(true);

            final CheckBox cbMaxAltitude = new CheckBox(this);
            cbMaxAltitude.setText(R.string.max_altitude);
            cbMaxAltitude.setChecked(true);

            final CheckBox cbTravelled = new CheckBox(this);
            cbTravelled.setText(R.string.travelled_distance);
            cbTravelled.setChecked(true);

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(tvContent);
            ll.addView(cbMaxSpeed);
            ll.addView(cbAverageSpeed);
            ll.addView(cbMaxAltitude);
            ll.addView(cbTravelled);

            new MaterialDialog.Builder(this).customView(ll, false).title(R.string.reset_statistics).negativeColorRes(R.color.accent).positiveColorRes(R.color.accent).theme(global.getSelectedTheme() == Global.DARK ? Theme.DARK : Theme.LIGHT).positiveText(R.string.reset).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
                @Override public void onNegative(MaterialDialog materialDialog) {
                }

                @Override public void onPositive(MaterialDialog materialDialog) {
                    // Only the checked statistics are cleared, and update() then redraws from the
                    // stored values.
                    if (cbMaxSpeed.isChecked())
                        global.setMaxSpeed(0);
                    if (cbMaxAltitude.isChecked())
                        global.setMaxAltitude(0);
                    if (cbTravelled.isChecked())
                        global.setDistance(0);
                    if (cbAverageSpeed.isChecked())
                        global.resetAverageSpeed();
                    update();
                }
            }).build().show();

        } else if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            i.putExtra(SettingsActivity.STARTED_FROM_MAIN, true);
            startActivityForResult(i, REQUEST_CHANGE_THEME);
        } else if (id == R.id.menu_main_share_location) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // Shares the latest coordinates in the current degree format, separated by a space;
            // before a fix both are 0.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, global.getDegreeFormatString(latitude) + " " + global.getDegreeFormatString(longitude));
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_location)));
        } else {

            // Any other menu item opens the info dialog with HTML-formatted text.
            new MaterialDialog.Builder(this).title(R.string.info).positiveColorRes(R.color.accent).positiveText(R.string.ok).content(Html.fromHtml(getString(R.string.info_text))).theme(global.getSelectedTheme() == Global.DARK ? Theme.DARK : Theme.LIGHT).build().show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The theme is only applied in onCreate, so a new instance is started and this one
        // finished to redraw with it.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHANGE_THEME) {

            Intent i = new Intent(this, getClass());
            startActivity(i);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed runs first, and moveTaskToBack then sends the whole task to the
        // background.
        super.onBackPressed();

        /*
         * Move the task to the back.
         */
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before restarting so the new instance does not restart again. This
        // method keeps running after finish(), so the registrations below still happen on this
        // instance until onPause.
        if (global.isThemeChanged()) {
            global.setThemeChanged(false);

            Intent i = new Intent(this, getClass());
            startActivity(i);
            finish();
        }

        // The speed shows 0 until the next fix arrives.
        tvCurrentSpeed.setText(Tools.formatDecimal(0));

        /*
         * Start looking for a location again.
         */
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener);

        /*
         * Register the receiver again
         */
        registerReceiver(receiver, iFilter);

        update();
    }

    @Override
    protected void onPause() {
        super.onPause();

        /*
         * Stop looking for a location when on background.
         */
        locationManager.removeUpdates(locationListener);
        // No fix is heard while away, so the first one after resuming starts the clock again.
        lastLocationTime = 0;
        // Paired with registerReceiver in onResume; the STOP_INTENT broadcast is not received
        // while the screen is paused.
        unregisterReceiver(receiver);
    }
}
