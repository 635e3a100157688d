/*
 * Handles requests that arrive from WeChat through ShareSDK's handler activity. A request to open
 * the app starts its normal launch intent, and a request to show a message pops up the extInfo
 * text of an app-extend media object.
 */
package com.torrotix.client.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

//重写WXEntryActivity类，使互动的消息能够正常分享  
public class WXEntryActivity extends WechatHandlerActivity
{
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) 
    {  
    	//从微信主动启动ilingjie时，应该启动类似于启动图标进入ilingjie那样的动作
    	Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(intent);   
    }  
  
    /**
     * A null message, a missing media object or any other media type shows nothing.
     */
    @Override  
    public void onShowMessageFromWXReq(WXMediaMessage msg) 
    {  
        //从微信分享内容到ilingjie时，Extra内容会返回到这里
        if (msg != null && msg.mediaObject != null  
                && (msg.mediaObject  instanceof  WXAppExtendObject)) 
        {  
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;  
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show(); 
        }  
    }  
}
