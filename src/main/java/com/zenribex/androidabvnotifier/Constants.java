package com.zenribex.androidabvnotifier;

/**
 *
 * The preference keys handled in this application:
 * <ul>
 *     <li>The interval between email checks</li>
 *     <li>If the notification should be made only while connected to Wifi</li>
 *     <li>If the notification should be made only while connected to a 3G network</li>
 *     <li>The IMAP server that the mail check logs in to, as protocol://host:port</li>
 * </ul>
 *
 */
public class Constants
{
	public static final String CHECK_INTERVAL = "checkInterval";	
	public static final String IS_WIFI_ONLY = "isWifiOnly";
	protected static final String IS_3G_ONLY = "is3GOnly";
	public static final String MAIL_SERVER = "mailServer";
	public static final String DEFAULT_MAIL_SERVER = "imaps://imap.abv.bg:993";
}
