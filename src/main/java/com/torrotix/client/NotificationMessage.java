/*
 * Holds one push notification as it is copied from the shown result by MessageReceiver and then
 * read by NotificationStore to fill one database row. msgId is a boxed Long, so it can be null.
 * updateTime is kept as preformatted text rather than as a timestamp.
 */
package com.torrotix.client;

public class NotificationMessage {

	private Long msgId;
	private String title;
	private String content;
	private String updateTime; // yyyy-MM-dd HH:mm:ss
	private String activity;
	private int actionType;

	public Long getMsgId() {
		return msgId;
	}
	
	public void setActionType(int type){
		this.actionType = type;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getActivity() {
		return activity;
	}
	
	public int getActionType() {
		return actionType;
	}

}
