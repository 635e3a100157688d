/*
 * A response whose obj payload is a plain string.
 */
package com.torrotix.model;

public class StringRet extends CommonRet
{
	public String obj;
}
