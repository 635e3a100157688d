/*
 * Stand-in for the share library's ShareContentCustomizeCallback (cn.sharesdk.onekeyshare),
 * which no package registry serves: fills in what is shared to a platform.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, ShareParams paramsToShare);
}
