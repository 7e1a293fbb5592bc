/*
 * Shows the settings screen and keeps each preference widget in step with the values held by the
 * application-wide Global object. onCreate reads each stored value from Global, selects the
 * matching list entry and summary, and attaches listeners that parse the picked entry as an
 * integer index, write the mapped value to Global and refresh the widget by hand. The update
 * helpers turn a Global value into a list position and summary; some run only at start-up, others
 * also after a change. A theme change restarts the activity and raises a flag in Global that
 * survives the restart, and leaving by back or the toolbar reports RESULT_OK while that flag is
 * set.
 */
package mmi.android.speedtotext;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public class SettingsActivity extends BasePreferenceActivity {

	/**
	 * Intent extra key; only a true value makes onCreate clear the theme-changed flag in Global.
	 */
	public static final String STARTED_FROM_MAIN = "started_from_main";

	/**
	 * Application object cast in onCreate; it is the single store that every listener reads and
	 * writes.
	 */
	private Global global;

	/**
	 * Kept as fields because the update helpers and listeners outside onCreate refresh them after
	 * a change.
	 */
	private ListPreference lpNotificationContent;
	private Preference pInterval;
	private ListPreference lpDegreeFormat;
	private ListPreference lpDistanceUnit;
	private ListPreference lpAltitudeUnit;
	private ListPreference lpTheme;
	private ListPreference lpAnnouncement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		global = (Global) getApplicationContext();
		// The theme must be set before super.onCreate inflates any views, or the new style would
		// not apply. Global.DARK selects the dark theme and any other value selects the light one.
		setTheme(global.getSelectedTheme() == Global.DARK ? R.style.AppTheme : R.style.AppTheme_Light);
		// Wraps the title in a font tag so it is drawn in white whatever theme was chosen.
		setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.action_settings) + "</font>"));
		setPreferencesResource(R.xml.settings);

		// The flag is cleared only when the screen is opened from the main screen. When a theme
		// change recreates this activity, the extra is absent, so the flag set by the theme
		// listener below survives into the new instance.
		if (getIntent().getBooleanExtra(SettingsActivity.STARTED_FROM_MAIN, false))
			global.setThemeChanged(false);

		super.onCreate(savedInstanceState);

		final ListPreference lpSpeedUnit = (ListPreference) findPreference("speed_unit");
		int speedUnitIndex;
		// Exact float comparison works here only because Global is expected to hold one of the
		// constants written by the listener below. Any other value falls through to the
		// meters-per-second branch.
		if (global.getSpeedUnit() == Global.KILOMETER_PER_HOUR) {
			speedUnitIndex = 0;
			lpSpeedUnit.setSummary(R.string.kilometer_per_hour);
		} else if (global.getSpeedUnit() == Global.MILES_PER_HOUR) {
			speedUnitIndex = 1;
			lpSpeedUnit.setSummary(R.string.miles_per_hour);
		} else {
			speedUnitIndex = 2;
			lpSpeedUnit.setSummary(R.string.meter_per_second);
		}
		// The stored unit is mapped back to a list position, so a stored miles-per-hour value
		// selects entry 1.
		lpSpeedUnit.setValueIndex(speedUnitIndex);
		lpSpeedUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The entry values are parsed as integers, so they must be index strings; a
				// non-numeric value would throw NumberFormatException here.
				int index = Integer.parseInt((String) newValue);
				float speedUnit;
				int summary;
				lpSpeedUnit.setValueIndex(index);
				switch (index) {
					case 0:
						speedUnit = Global.KILOMETER_PER_HOUR;
						summary = R.string.kilometer_per_hour;
						break;
					case 1:
						speedUnit = Global.MILES_PER_HOUR;
						summary = R.string.miles_per_hour;
						break;
					default:
						speedUnit = Global.METER_PER_SECOND;
						summary = R.string.meter_per_second;
				}
				global.setSpeedUnit(speedUnit);
				lpSpeedUnit.setSummary(summary);
				// Returning false stops the framework from applying newValue itself; the listener
				// has already set the selected entry, summary and Global value.
				return false;
			}
		});
		// Unlike the speed list, the start-up mapping is in updateLpAltitudeUnit, which the
		// listener does not call and instead repeats inline.
		lpAltitudeUnit = (ListPreference) findPreference("altitude_unit");
		updateLpAltitudeUnit();
		lpAltitudeUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = Integer.parseInt((String) newValue);
				float altitudeUnit;
				int summary;
				lpAltitudeUnit.setValueIndex(index);
				switch (index) {
					case 0:
						altitudeUnit = Global.METER;
						summary = R.string.meter;
						break;
					default:
						altitudeUnit = Global.FEET;
						summary = R.string.feet;
				}
				lpAltitudeUnit.setSummary(summary);
				global.setAltitudeUnit(altitudeUnit);
				return false;
			}
		});
		lpDistanceUnit = (ListPreference) findPreference("distance_unit");
		updateLpDistanceUnit();
		lpDistanceUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = Integer.parseInt((String) newValue);
				float distanceUnit;
				int summary;
				switch (index) {
					case 0:
						// These are multipliers from meters, for example 5000 m × 0.001 = 5 km,
						// 5000 × 0.00062 = 3.1 mi, and 5000 × 1.0936 ≈ 5468 yd. updateLpDistanceUnit
						// matches on the same constants exactly.
						distanceUnit = Global.KILOMETER;
						summary = R.string.kilometer;
						break;
					case 1:
						distanceUnit = Global.MILE;
						summary = R.string.mile;
						break;
					case 2:
						distanceUnit = Global.METER;
						summary = R.string.meter;
						break;
					default:
						distanceUnit = Global.YARD;
						summary = R.string.yard;
				}
				lpDistanceUnit.setSummary(summary);
				lpDistanceUnit.setValueIndex(index);
				global.setDistanceUnit(distanceUnit);
				return false;
			}
		});
		// The degree format is stored as the raw list index, so the listener simply saves it and
		// lets updateLpDegreeFormat redraw the entry and summary.
		lpDegreeFormat = (ListPreference) findPreference("degree_format");
		updateLpDegreeFormat();
		lpDegreeFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = Integer.parseInt((String) newValue);
				global.setDegreeFormat(index);
				updateLpDegreeFormat();
				return false;
			}
		});
		lpTheme = (ListPreference) findPreference("theme");
		// The theme value is used directly as the list position, so Global's theme constants must
		// follow the order of the entries.
		lpTheme.setValueIndex(global.getSelectedTheme());
		if (global.getSelectedTheme() == Global.DARK)
			lpTheme.setSummary(R.string.dark);
		else
			lpTheme.setSummary(R.string.light);
		lpTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Saves the theme first so the restarted instance reads it in onCreate before
				// calling setTheme.
				global.setSelectedTheme(Integer.parseInt((String) newValue));
				// The new intent carries no STARTED_FROM_MAIN extra, so the new instance keeps the
				// flag set two lines below; the new instance's onCreate runs only after this
				// handler returns.
				startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
				finish();
				global.setThemeChanged(true);
				return false;
			}
		});
		lpNotificationContent = (ListPreference) findPreference("notification_content");
		updateLpNotificationContent();
		lpNotificationContent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				global.setNotificationContent(Integer.parseInt((String) newValue));
				updateLpNotificationContent();
				return false;
			}
		});
		final SwitchPreference spNotification = (SwitchPreference) findPreference("notification");
		// Clicks arrive after the switch has toggled, so isChecked in the listener already holds
		// the new state.
		spNotification.setChecked(global.showNotification());
		spNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				global.setShowNotification(spNotification.isChecked());
				return false;
			}
		});
		pInterval = findPreference("time_interval");
		// The stored interval is an integer inserted into the x_seconds format string, for example
		// 10 gives that string with 10 in place.
		pInterval.setSummary(String.format(getString(R.string.x_seconds), global.getTimeInterval()));
		pInterval.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the input dialog; the summary and Global are updated only from its
				// positive button.
				setTimeInterval();
				return false;
			}
		});
		lpAnnouncement = (ListPreference) findPreference("announcement");
		updateLpAnnouncement();
		lpAnnouncement.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				global.setAnnouncement(Integer.parseInt((String) newValue));
				updateLpAnnouncement();
				return false;
			}
		});
		final SwitchPreference spIncludeUnit = (SwitchPreference) findPreference("include_unit");
		spIncludeUnit.setChecked(global.isIncludeUnit());
		spIncludeUnit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				global.setIncludeUnit(spIncludeUnit.isChecked());
				return false;
			}
		});
		// Turning speech output off disables the interval and include-unit preferences; the switch
		// click is the only place here that changes their enabled state.
		final SwitchPreference spEnableSpeechOutput = (SwitchPreference) findPreference("enable_speech_output");
		spEnableSpeechOutput.setChecked(global.isSpeechOutput());
		spEnableSpeechOutput.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final boolean checked = spEnableSpeechOutput.isChecked();
				global.setEnableSpeechOutput(checked);
				pInterval.setEnabled(checked);
				spIncludeUnit.setEnabled(checked);
				return false;
			}
		});
		// Toolbar navigation mirrors onBackPressed so both exits report the same result.
		getSupportActionBar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a theme change the result stays at the activity default,
				// RESULT_CANCELED.
				if (global.isThemeChanged())
					setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or it would not
		// reach the caller.
		if (global.isThemeChanged())
			setResult(RESULT_OK);
		super.onBackPressed();
	}

	private void updateLpNotificationContent() {
		// Uses the stored integer as the list position, so Global's content constants must match
		// the entries order.
		lpNotificationContent.setValueIndex(global.getNotificationContent());
		int summary;
		switch (global.getNotificationContent()) {
			case Global.MAX_SPEED:
				summary = R.string.max_speed;
				break;
			case Global.AVERAGE_SPEED:
				summary = R.string.average_speed;
				break;
			case Global.CURRENT_SPEED:
				summary = R.string.current_speed;
				break;
			case Global.TRAVELLED_DISTANCE:
				summary = R.string.travelled_distance;
				break;
			// Any value not matched above, including one out of range, is shown as altitude.
			default:
				summary = R.string.altitude;
		}
		lpNotificationContent.setSummary(summary);
	}

	private void setTimeInterval() {
		final EditText et = new EditText(this);
		// The signed flag allows a leading minus sign, so onPositive reopens the dialog for any entry
		// that is not a whole number of seconds above zero.
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Builds a dark-themed dialog with the EditText as its only content and accent-coloured
		// buttons.
		new MaterialDialog.Builder(this).title(R.string.time_interval).customView(et, false)
			.positiveColorRes(R.color.accent).negativeColorRes(R.color.accent).positiveText(R.string.ok)
			.negativeText(R.string.cancel).theme(Theme.DARK).callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// An empty, lone minus, zero, negative or too large entry reopens the dialog instead
				// of saving anything, so the user cannot confirm without a valid value.
				int time;
				try {
					// Integer.parseInt rejects empty text, a lone minus and values beyond int
					// range, and the catch turns all of these into 0.
					time = Integer.parseInt(et.getText().toString());
				} catch (NumberFormatException e) {
					time = 0;
				}
				// Calling setTimeInterval opens a fresh dialog with an empty field rather than
				// keeping the rejected text.
				if (time <= 0)
					setTimeInterval();
				else {
					pInterval.setSummary(String.format(getString(R.string.x_seconds), time));
					global.setTimeInterval(time);
				}
				// Runs the base callback for both the accepted and rejected cases.
				super.onPositive(dialog);
			}
		}).build().show();
	}

	/**
	 * Called once from onCreate; the altitude listener sets the entry and summary itself.
	 */
	private void updateLpAltitudeUnit() {
		int altitudeUnitIndex;
		int summary;
		// Only exactly Global.METER maps to meters. Every other stored value is shown as feet.
		if (global.getAltitudeUnit() == Global.METER) {
			altitudeUnitIndex = 0;
			summary = R.string.meter;
		} else {
			altitudeUnitIndex = 1;
			summary = R.string.feet;
		}
		lpAltitudeUnit.setValueIndex(altitudeUnitIndex);
		lpAltitudeUnit.setSummary(summary);
	}

	/**
	 * Reads the unit once into a local so all three exact comparisons test the same value.
	 */
	private void updateLpDistanceUnit() {
		final float distanceUnit = global.getDistanceUnit();
		int summary;
		int index;
		if (distanceUnit == Global.KILOMETER) {
			summary = R.string.kilometer;
			index = 0;
		} else if (distanceUnit == Global.MILE) {
			summary = R.string.mile;
			index = 1;
		} else if (distanceUnit == Global.METER) {
			summary = R.string.meter;
			index = 2;
		} else {
			summary = R.string.yard;
			index = 3;
		}
		lpDistanceUnit.setValueIndex(index);
		lpDistanceUnit.setSummary(summary);
	}

	/**
	 * The stored format doubles as the list index; a value matching none of the three cases leaves
	 * the previous summary in place.
	 */
	private void updateLpDegreeFormat() {
		lpDegreeFormat.setValueIndex(global.getDegreeFormat());
		switch (global.getDegreeFormat()) {
			case Global.DEGREE_FORMAT_SECONDS:
				lpDegreeFormat.setSummary(R.string.degree_format_seconds);
				break;
			case Global.DEGREE_FORMAT_MINUTES:
				lpDegreeFormat.setSummary(R.string.degree_format_minutes);
				break;
			case Global.DEGREE_FORMAT_DEGREES:
				lpDegreeFormat.setSummary(R.string.degree_format_degrees);
		}
	}

	private void updateLpAnnouncement() {
		// Like the other integer settings, the announcement value is also the list position, so
		// the Global constants must follow the entries order.
		lpAnnouncement.setValueIndex(global.getAnnouncement());
		int summary;
		switch (global.getAnnouncement()) {
			case Global.MAX_SPEED_TIME_INTERVAL:
				summary = R.string.max_speed_time_interval;
				break;
			case Global.TOTAL_MAX_SPEED:
				summary = R.string.total_max_speed;
				break;
			case Global.AVERAGE_SPEED_TIME_INTERVAL:
				summary = R.string.average_speed_time_interval;
				break;
			case Global.TOTAL_AVERAGE_SPEED:
				summary = R.string.total_average_speed;
				break;
			case Global.TRAVELLED_DISTANCE_TIME_INTERVAL:
				summary = R.string.travelled_distance_time_interval;
				break;
			// Every value not listed above, including unknown ones, shows the total travelled
			// distance summary.
			default:
				summary = R.string.total_travelled_distance;
		}
		lpAnnouncement.setSummary(summary);
	}

}
