/*
 * Holds a single order detail payload as one string.
 */
package com.torrotix.model;

public class DetailOrder
{
	public String data;
}
