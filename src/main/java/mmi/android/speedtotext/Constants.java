package mmi.android.speedtotext;

/**
 * Abstract, so it cannot be instantiated. MainActivity cancels the service notification by
 * NOTIFICATION_KEY.
 */
public abstract class Constants {

	/**
	 * Offset subtracted from the GPS altitude to get the displayed altitude.
	 */
	public static final int SEA_LEVEL = 52;
	
	/**
	 * The notification key.
	 */
	public static final int NOTIFICATION_KEY = 43;
	
}
