package com.torrotix.model;

public class CommonRet
{
	public String ret;
	public String msg;
}
