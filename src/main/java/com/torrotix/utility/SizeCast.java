/*
 * Scales pixel sizes drawn for a 720-px-wide screen to the width passed to init; getInstance
 * returns null until init has run.
 */
package com.torrotix.utility;

public class SizeCast {
	private int dstScreenWidth;
	private int baseScreenWidth = 720;
	private static SizeCast uniqueInstance = null;
	
	private SizeCast(int dstScreenWidth) {
		this.dstScreenWidth = dstScreenWidth;
	}

	public static SizeCast getInstance() {
		return SizeCast.uniqueInstance;
	}

	public static SizeCast init(int dstScreenWidth) {
		if (SizeCast.uniqueInstance == null) {
			SizeCast.uniqueInstance = new SizeCast(dstScreenWidth);
		}
		return SizeCast.uniqueInstance;
	}

	/**
	 * Integer division truncates: width 480 and px 100 give 48000 / 720 = 66.
	 */
	public int cast(int px) {
		return (dstScreenWidth * px) / baseScreenWidth;
	}
}
