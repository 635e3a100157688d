/*
 * Holds the status and message fields that every response wrapper extending it shares.
 */
package com.torrotix.model;

public class CommonRet
{
	public String ret;
	public String msg;
	public String status;
	public String errormsg;
}
