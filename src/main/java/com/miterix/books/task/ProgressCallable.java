/*
 * Computes a result while reporting progress to the supplied listener.
 */
package com.miterix.books.task;

public interface ProgressCallable<T>{
	public T call(IProgressListener progress) throws Exception;
}
