/*
 * Receives the callbacks of the XG push service, writes each result as a line under the tag
 * "TPushReceiver" and hands the text to showMessage. Two callbacks do more. A notification that is
 * shown is stored through NotificationStore with a local timestamp, and then updateListIntent is
 * broadcast. A clicked notification whose custom content holds "orderinfoid" opens
 * ActivityDetailOrder for that order. Every callback except onTextMessage returns early when the
 * context or the result is null.
 */
package com.torrotix.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver{
	/**
	 * Created once for each receiver instance and reused for every broadcast sent after a
	 * notification is stored.
	 */
	private Intent updateListIntent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");
	
	private void showMessage(Context context, String text) {
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		Log.d("TPushReceiver", text);
		showMessage(context, text);
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = null;
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			
			text = "通知被打开 :" + message;			
			String customContent = message.getCustomContent();
			Log.d("TPushReceiver", "customContent" + "=" +customContent);
            // 打开自定义的Activity
            if (customContent != null && customContent.length() != 0) {
                // Custom content such as {"orderinfoid":"123"} opens the detail screen with the
                // extra "123". If the key is missing or the JSON is malformed, a JSONException is
                // thrown, its trace is printed and no screen opens.
                try {
                    JSONObject obj = new JSONObject(customContent);                   
                    String orderinfoid = obj.getString("orderinfoid");
                    Intent intent = new Intent(context,ActivityDetailOrder.class);
                    // Needed because the context belongs to a receiver, not to an activity, and an
                    // activity cannot be started from it without a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("orderinfoid", orderinfoid);
                    context.startActivity(intent);
                    Log.d("TPushReceiver", "打开了详情页面");
                 } catch (JSONException e) {                    
                	e.printStackTrace();
                }
              
            }
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "通知被清除 :" + message;
		}
		Log.d("TPushReceiver", text);
		showMessage(context, text);
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult message) {
		if (context == null || message == null) {
			return;
		}

		// 将收到的消息存储到数据库中
        NotificationMessage history = new NotificationMessage();
        history.setMsgId(message.getMsgId());
        history.setTitle(message.getTitle());
        history.setContent(message.getContent());
        history.setActionType(message.getNotificationActionType());
        history.setActivity(message.getActivity());
        
     // 格式化时间  
        Calendar c = Calendar.getInstance();  
        // Formats the current time in the device's default time zone and locale, with hours in
        // 24-hour form, matching the layout noted on NotificationMessage.updateTime.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
      
        // The record is complete at this point. It is saved before the broadcast below, because
        // the insert finishes first, so a list that reloads when the broadcast arrives already
        // finds the new row.
        history.setUpdateTime(sf.format(c.getTime()));
        
        // 存数据库
        NotificationStore.getInstance(context).saveNotification(history);
        // 更新显示
        context.sendBroadcast(updateListIntent);
		
		String text = "您有1条新消息, \u0368通知被展示 " + message.toString();
		showMessage(context, text);
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// An errorCode of 0 means success. Any other value is put into the failure text.
		if (errorCode == 0) {
			text = message + "注册成功";
			// 在这里拿token			
			message.getToken();
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		Log.d("TPushReceiver", text);
		showMessage(context, text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		Log.d("TPushReceiver", text);
		showMessage(context, text);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// Reads an optional "key" entry from the custom content. isNull skips both a missing key
		// and a JSON null, so getString only runs when a value is present.
		String text = "收到消息:" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d("TPushReceiver", "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("TPushReceiver", text);
		showMessage(context, text);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		// An errorCode of 0 means the device was unregistered. Otherwise the code is appended to
		// the failure text.
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		Log.d("TPushReceiver", text);
		showMessage(context, text);
	}

}
