package com.torrotix.model;

public class UserInfo
{
	public String userinfoid;
	public String nickname;
	public String headpicurl;
	public String clienttype;//0：iphone 1:android 
	public String telphone;
	public String password;
	public String token; //每次登录刷新
	public String longitude; //每次登录刷新
	public String latitude; //每次登录刷新
	public String isnewinfoalert;//客户端是否有小红点  0:无 1:有
	public String personcredit;
}
