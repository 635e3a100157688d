/*
 * Stand-in for the share library's ShareSDK (cn.sharesdk), which no package registry serves.
 * Sharing goes through Android's own share chooser, which needs no setup.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
