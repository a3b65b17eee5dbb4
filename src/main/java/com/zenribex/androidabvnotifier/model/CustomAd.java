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
	private boolean a;
	private boolean b;
	private String stuff;
	private String stuff1;
	private Bitmap bitmap;
	private long s;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public boolean isA() {
		return a;
	}

	public void setA(boolean a) {
		this.a = a;
	}

	public boolean isB() {
		return b;
	}

	public void setB(boolean b) {
		this.b = b;
	}

	public String getStuff() {
		return stuff;
	}

	public void setStuff(String stuff) {
		this.stuff = stuff;
	}

	public void setStuff1(String stuff1) {
		this.stuff1 = stuff1;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public long getS() {
		return s;
	}

	public void setS(long s) {
		this.s = s;
	}
}
