package com.zenribex.androidabvnotifier.model;

import android.graphics.Bitmap;

/**
 * The ad the ad server asks the mail screen to show: G the ad banner, W a web ad, A an app ad,
 * N none.
 */
public class CustomAd {

	public enum ShowType {
		G, W, N, A
	}

	private ShowType showType;
	private boolean removeAd;
	private boolean showCreatedBy;
	private String content;
	private String imageUrl;
	private Bitmap bitmap;
	private long delay;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public boolean isRemoveAd() {
		return removeAd;
	}

	public void setRemoveAd(boolean removeAd) {
		this.removeAd = removeAd;
	}

	public boolean isShowCreatedBy() {
		return showCreatedBy;
	}

	public void setShowCreatedBy(boolean showCreatedBy) {
		this.showCreatedBy = showCreatedBy;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}
}
