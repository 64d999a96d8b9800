/*
 * Holds an ad slot's pixel width and height, with four shared preset sizes; there are no setters,
 * so a size never changes after construction.
 */
package com.android.adcnx.adlib;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50); // 320x50
																// mobile
																// banner
	public static final AdSize TABLET_LEADERBOARD = new AdSize(728, 90); // 728x90
																			// tablet
	public static final AdSize TABLET_BANNER = new AdSize(468, 60);// 468x60
																		// tablet
	public static final AdSize TABLET_RECT = new AdSize(300, 250);// 300x250
																// tablet

	private int width;
	private int height;

	/**
	 * Values are stored unchecked, so zero or negative sizes are kept.
	 */
	public AdSize(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public String toString() {
		// Width comes first; BANNER prints "AdSize ( 320, 50)".
		return "AdSize ( " + width + ", " + height + ")";
	}
}
