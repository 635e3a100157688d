/*
 * An app version record with its release date, download url and update notes.
 */
package com.torrotix.model;

public class Version 
{
	public String versions; 
	public String createdate; 
	public String appurl; 
	public String version; 
	public String udpatecontent; 
}
