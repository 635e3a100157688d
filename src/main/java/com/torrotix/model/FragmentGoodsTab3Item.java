/*
 * One list entry with an id, name, time, image and content.
 */
package com.torrotix.model;

public class FragmentGoodsTab3Item
{
	public int id;
	public String name;
	public String time;
	public String image;
	public String content;
}
