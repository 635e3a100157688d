/*
 * Stand-in for the WeChat entry screen WechatHandlerActivity (cn.sharesdk.wechat.utils), which
 * no package registry serves. The starting intent carries the request: EXTRA_REQUEST is
 * REQUEST_SHOW (onShowMessageFromWXReq) or REQUEST_GET (onGetMessageFromWXReq), and
 * EXTRA_EXT_INFO, when present, becomes the message's WXAppExtendObject.extInfo. It shows
 * nothing and finishes after the call.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

	public static final String EXTRA_REQUEST = "wx_request";
	public static final String EXTRA_EXT_INFO = "wx_ext_info";
	public static final String REQUEST_SHOW = "show";
	public static final String REQUEST_GET = "get";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXMediaMessage msg = new WXMediaMessage();
		String extInfo = getIntent().getStringExtra(EXTRA_EXT_INFO);
		if (extInfo != null) {
			WXAppExtendObject obj = new WXAppExtendObject();
			obj.extInfo = extInfo;
			msg.mediaObject = obj;
		}
		String request = getIntent().getStringExtra(EXTRA_REQUEST);
		if (REQUEST_SHOW.equals(request)) {
			onShowMessageFromWXReq(msg);
		} else if (REQUEST_GET.equals(request)) {
			onGetMessageFromWXReq(msg);
		}
		finish();
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
