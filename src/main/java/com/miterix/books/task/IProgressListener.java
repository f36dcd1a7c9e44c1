/*
 * Receives integer progress updates while a piece of work runs.
 */
package com.miterix.books.task;

public interface IProgressListener{
	public void onProgressChanged(int progress);
}
