/*
 * A background service that turns GPS fixes into speed, distance and altitude figures, keeps both
 * per-announcement and application-wide statistics (the latter in Global), and reports one chosen
 * figure in an ongoing notification and, at most once per configured interval, by speech.
 * onStartCommand creates the speech engine, the location listener, the notification and a receiver
 * for the notification's stop and mute buttons, and onDestroy releases them. Each GPS fix drives
 * all the work through onLocationChanged. That method shares the interval fields maxSpeed,
 * allSpeeds, amountSpeeds and distance, which are reset after the figure they feed has been
 * spoken. The static running flag stops a second setup and is exposed through isRunning.
 */
package mmi.android.speedtotext;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

public class SpeedService extends Service {

	private TextToSpeech tts;
	private LocationManager manager;
	private LocationListener listener;
	/**
	 * Highest speed since the last spoken output, in the units of Location.getSpeed. -1 marks no
	 * fix since then, and the value is set back to -1 after every announcement.
	 */
	private float maxSpeed = -1.0f;
	/**
	 * Sum and count of speeds since the last announcement, gathered only in the per-interval
	 * average mode. The count is a float so the division stays in floating point.
	 */
	private float allSpeeds = 0.0f;
	private float amountSpeeds = 0.0f;
	private float currentSpeed = 0.0f;
	/**
	 * Stays 0 until the first fix, so that fix only records a timestamp and adds no distance.
	 */
	private long lastLocationTime;
	/**
	 * Distance since the last announcement, built from speed times elapsed seconds.
	 */
	private float distance;
	/**
	 * Starts at 0, so the first fix with speech enabled always passes the interval check and is
	 * spoken at once.
	 */
	private long lastOutput;
	private Global global;
	private NotificationManager nm;
	private Notification.Builder builder;
	private BroadcastReceiver receiver;
	private boolean noGPS = true;

	public static final String STOP_INTENT = "stop_intent";
	public static final String MUTE_INTENT = "mute_intent";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while running keeps the first one's listener, receiver and speech engine.
		if (running)
			return START_STICKY;
		global = (Global) getApplicationContext();
		
		tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
			}
		});
		setLanguage();
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		listener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					if (global.showNotification()) {
						// Notifications may have been turned on after the start, before any builder.
						if (builder == null)
							setupNotificationBuilder();
						builder.setContentText(getString(R.string.no_gps));
						nm.notify(Constants.NOTIFICATION_KEY, builder.build());
					}
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				if (lastLocationTime == 0) {
					lastLocationTime = System.currentTimeMillis();
				} else {
					long diff = System.currentTimeMillis() - lastLocationTime;
					// Distance comes from reported speed times wall-clock time between fixes, not
					// from position differences. For example, 10 m/s with 1500 ms between fixes
					// adds 15.
					float cDist = (location.getSpeed() * diff / 1000);
					global.addDistance(cDist);
					distance = distance + cDist;
					lastLocationTime = System.currentTimeMillis();
				}
				noGPS = false;
				currentSpeed = location.getSpeed();
				if (global.showNotification()) {
					if (builder == null)
						setupNotificationBuilder();
					String text;
					switch (global.getNotificationContent()) {
					case Global.MAX_SPEED:
						text = String.format(getString(R.string.max_speed_),
								Tools.formatDecimal(global.getMaxSpeed()
										* global.getSpeedUnit())
										+ " "
										+ global.getSpeedUnitString());
						break;
					case Global.AVERAGE_SPEED:
						text = String
								.format(getString(R.string.average_speed_),
										Tools.formatDecimal(global
												.getAverageSpeed()
												* global.getSpeedUnit())
												+ " "
												+ global.getSpeedUnitString());
						break;
					case Global.CURRENT_SPEED:
						text = Tools.formatDecimal(location.getSpeed()
								* global.getSpeedUnit())
								+ " " + global.getSpeedUnitString();
						break;
					case Global.TRAVELLED_DISTANCE:
						// Two decimals for kilometres or miles, otherwise a whole number.
						text = Tools.formatDecimal(global.getDistance()
								* global.getDistanceUnit(),
								global.getDistanceUnit() == Global.KILOMETER
										|| global.getDistanceUnit() == Global.MILE ? 2
										: 0)
								+ " " + global.getDistanceUnitString();
						break;
					default:
						// Altitude is measured against Constants.SEA_LEVEL, scaled by the altitude
						// unit factor and rounded to an integer.
						text = Tools.formatInteger((int) Math
								.round((location.getAltitude() - Constants.SEA_LEVEL)
										* global.getAltitudeUnit()))
								+ " " + global.getAltitudeUnitString();
						break;
					}
					builder.setContentText(text);
					nm.notify(Constants.NOTIFICATION_KEY, builder.build());
				}
				// The interval maximum is updated first, then copied into the global maximum only
				// when it beats it.
				if (currentSpeed > maxSpeed) {
					maxSpeed = currentSpeed;
				}
				if (maxSpeed > global.getMaxSpeed()) {
					global.setMaxSpeed(maxSpeed);
				}
				if (global.getAnnouncement() == Global.AVERAGE_SPEED_TIME_INTERVAL) {
					allSpeeds = allSpeeds + currentSpeed;
					amountSpeeds++;
				}
				global.addTotalSpeeds(location.getSpeed());
				if (global.getMaxAltitude() < location.getAltitude()) {
					global.setMaxAltitude((int) Math.round(location
							.getAltitude()));
				}
				// The interval is in seconds. For example, 10 requires at least 10000 ms since the
				// previous spoken output, and the check runs only when a fix arrives.
				if (global.isSpeechOutput() && (System.currentTimeMillis() - lastOutput) >= global
						.getTimeInterval() * 1000) {
					lastOutput = System.currentTimeMillis();
					String text;
					if (maxSpeed == -1.0f && !noGPS) {
						tts.setLanguage(getString(R.string.no_gps_spoken).equals(
								"No GPS signal") ? Locale.ENGLISH : Locale.GERMAN);
						text = getString(R.string.no_gps_spoken);
						noGPS = true;
					} else {
						// When units are off, the suffix is empty, so only the number is spoken.
						// When units are on, the suffix starts with a space.
						String speedUnit = global.isIncludeUnit() ? (" " + global
								.getSpeedUnitStringLong()) : "";
						String distanceUnit = global.isIncludeUnit() ? (" " + global
								.getDistanceUnitStringLong()) : "";
						switch (global.getAnnouncement()) {
						case Global.MAX_SPEED_TIME_INTERVAL:
							text = Tools.formatInteger(Math.round(maxSpeed
									* global.getSpeedUnit()))
									+ speedUnit;
							break;
						case Global.TOTAL_MAX_SPEED:
							text = Tools.formatInteger(Math.round(global
									.getMaxSpeed() * global.getSpeedUnit()))
									+ speedUnit;
							break;
						case Global.AVERAGE_SPEED_TIME_INTERVAL:
							// For example, speeds 10, 12 and 14 give 36 / 3 = 12 before the unit
							// factor. The sum and count then restart for the next interval.
							text = Tools
									.formatInteger(Math.round(allSpeeds
											/ amountSpeeds
											* global.getSpeedUnit()))
									+ speedUnit;
							allSpeeds = 0.0f;
							amountSpeeds = 0.0f;
							break;
						case Global.TOTAL_AVERAGE_SPEED:
							text = Tools.formatInteger(Math.round(global
									.getAverageSpeed() * global.getSpeedUnit()))
									+ speedUnit;
							break;
						case Global.TRAVELLED_DISTANCE_TIME_INTERVAL:
							text = Tools.formatDecimal(distance
									* global.getDistanceUnit(),
									global.getDistanceUnit() == Global.KILOMETER
											|| global.getDistanceUnit() == Global.MILE ? 2
											: 0)
									+ distanceUnit;
							// Only the per-interval distance is cleared; the global total kept in
							// Global keeps growing.
							distance = 0.0f;
							break;
						default:
							text = Tools.formatDecimal(global.getDistance()
									* global.getDistanceUnit(),
									global.getDistanceUnit() == Global.KILOMETER
											|| global.getDistanceUnit() == Global.MILE ? 2
											: 0)
									+ distanceUnit;
							break;
						}
					}
					// QUEUE_FLUSH drops any utterance still playing, so a new figure replaces an
					// unfinished one.
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
					maxSpeed = -1.0f;
					// Restores the normal speech language after any switch made for the no-signal
					// message.
					setLanguage();
				}
			}
		};
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				listener);
		// Set even with notifications off, as they may be turned on while the service runs.
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification shows the no-signal text until a fix replaces it.
		if (global.showNotification()) {
			setupNotificationBuilder();
			nm.notify(Constants.NOTIFICATION_KEY, builder.build());
		}
		running = true;
		Toast.makeText(this, R.string.background_service_started,
				Toast.LENGTH_SHORT).show();
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// stopService leads to onDestroy, which removes the location updates, the receiver
				// and the speech engine.
				if (intent.getAction().equals(STOP_INTENT)) {
					nm.cancel(Constants.NOTIFICATION_KEY);
					stopService(new Intent(SpeedService.this,SpeedService.class));
				} else {
					// The builder is rebuilt so the button flips between mute and unmute. The new
					// notification appears only at the next notify, from a fix or a status change.
					global.setEnableSpeechOutput(!global.isSpeechOutput());
					setupNotificationBuilder();
				}
			}
		};
		// One receiver handles both actions; any action other than stop is treated as mute.
		IntentFilter filter = new IntentFilter(STOP_INTENT);
		filter.addAction(MUTE_INTENT);
        registerReceiver(receiver, filter);
		return START_STICKY;
	}

	/**
	 * Falls back to English if the device locale is unsupported. If units are spoken, it picks
	 * German when the lang resource is "1" and English otherwise, so the unit words match. Without
	 * units it uses the device locale.
	 */
	@SuppressLint("NewApi")
	private void setLanguage() {
		if (tts.isLanguageAvailable(Locale.getDefault()) == TextToSpeech.LANG_NOT_SUPPORTED)
			tts.setLanguage(Locale.ENGLISH);
		else
			if (global.isIncludeUnit()) {
				if (getString(R.string.lang).equals("1"))
					tts.setLanguage(Locale.GERMAN);
				else
					tts.setLanguage(Locale.ENGLISH);
			} else {
				tts.setLanguage(Locale.getDefault());
			}
	}

	/**
	 * Creates a fresh builder on every call but does not post it; callers notify. Both broadcast
	 * PendingIntents use request code 0 but differ by action, so they stay distinct. Tapping the
	 * notification opens MainActivity.
	 */
	@SuppressLint("NewApi")
	private void setupNotificationBuilder() {
		Intent stopIntent = new Intent(STOP_INTENT);
		PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent muteIntent = new Intent(MUTE_INTENT);
		PendingIntent pendingIntentMute = PendingIntent.getBroadcast(this, 0, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent openIntent = new Intent(this,MainActivity.class);
		PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		int speechImage;
		String speechText;
		if (!global.isSpeechOutput()) {
			speechImage = R.drawable.ic_unmute;
			speechText = getString(R.string.unmute);
		} else {
			speechImage = R.drawable.ic_mute;
			speechText = getString(R.string.mute);
		}
		builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_notification_small).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large)).setContentTitle(getString(R.string.app_name)).addAction(R.drawable.ic_stop, getString(R.string.stop), pendingIntentStop).addAction(speechImage, speechText, pendingIntentMute).setContentText(getString(R.string.no_gps)).setOngoing(true).setContentIntent(openPendingIntent);
	}

	/**
	 * Clears the flag first, so a later start runs the full setup again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
		manager.removeUpdates(listener);
		unregisterReceiver(receiver);
		tts.shutdown();
		Toast.makeText(this, R.string.background_service_stopped, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @return Whether or not the service is running.
	 */
	public static boolean isRunning() {
		// The flag is static, so it reflects the service instance across the whole process.
		return running;
	}

	private static boolean running;

}
