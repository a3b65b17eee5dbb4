/*
 * Stand-in for the ad SDK (not rebuilt here): the banner size the mail screen asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
