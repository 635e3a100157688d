/*
 * A user message with sender, title, content, type and status.
 */
package com.torrotix.model;

public class Message 
{
	public String messageid;
	public String sendusername;
	public String status;
	public String title;
	public String content;
	public String mestype;
}
