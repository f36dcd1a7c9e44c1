package com.miterix.books.task;

/**
 * 异步回调
 * 
 * @param <T>
 *            返回泛型
 */
public interface AsyncCallable<T> {
	/**
	 * Delivers the result through success or the failure through error, instead of returning it.
	 */
	public void call(Callback<T> success, Callback<Exception> error);
}
