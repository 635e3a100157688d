/*
 * Stand-in for the share library's OnekeyShare (cn.sharesdk.onekeyshare), which no package
 * registry serves. show() asks the customize callback for the share params of the one
 * platform, "Wechat", and hands their title, text and url to Android's ACTION_SEND chooser.
 * The chooser tells nothing of the outcome, so the PlatformActionListener is never called.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback;

	public void setDialogMode() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void show(Context context) {
		ShareParams params = new ShareParams();
		if (customizeCallback != null) {
			customizeCallback.onShare(new Platform("Wechat"), params);
		}
		String text = params.getText() == null ? "" : params.getText();
		if (params.getUrl() != null) {
			text = text + " " + params.getUrl();
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(send, "分享"));
	}
}
