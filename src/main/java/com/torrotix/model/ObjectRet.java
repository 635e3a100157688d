/*
 * A response whose obj payload is a single T value.
 */
package com.torrotix.model;

public class ObjectRet<T> extends CommonRet {
	public T obj;
}
