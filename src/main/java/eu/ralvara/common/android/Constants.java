package eu.ralvara.common.android;

/**
 * Constants used throughout on Android environment.
 */
public class Constants {
	/**
	 * Tag for Log calls; keep it within 23 characters, the limit older Android releases place on
	 * tags.
	 */
	public static final String LOG_TAG = "notime common Android";
}
