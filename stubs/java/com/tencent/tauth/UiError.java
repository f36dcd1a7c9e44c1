// Stand-in for the QQ Connect SDK (com.tencent.tauth): the error a QQ sign-in reports.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;
}
