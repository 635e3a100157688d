/*
 * Stand-in for the WeChat message WXMediaMessage (cn.sharesdk.wechat.utils), which no package
 * registry serves. Callers read only mediaObject.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
	public Object mediaObject;
}
