/*
 * Stand-in for the ad SDK (not rebuilt here): a plain view of the banner's size that shows no
 * ad and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		setMinimumHeight(adSize == null ? 0 : adSize.getHeight());
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
