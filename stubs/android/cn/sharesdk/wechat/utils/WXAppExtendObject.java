/*
 * Stand-in for the WeChat app message object WXAppExtendObject (cn.sharesdk.wechat.utils),
 * which no package registry serves. Callers read only extInfo.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
	public String extInfo;
}
