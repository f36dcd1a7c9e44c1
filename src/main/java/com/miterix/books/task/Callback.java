/*
 * Single-method listener that receives a delivered value, such as a result or an error.
 */
package com.miterix.books.task;

/** 异步回调 **/
public interface Callback<T> {
	public void onCallback(T data);
}
