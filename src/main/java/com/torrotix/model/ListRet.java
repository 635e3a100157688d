/*
 * A response whose obj payload is a list of T items.
 */
package com.torrotix.model;

import java.util.List;

public class ListRet<T> extends CommonRet {
	public List<T> obj;
}
