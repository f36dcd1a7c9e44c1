// Stand-in for the QQ Connect SDK (com.tencent.tauth): the callback of a QQ sign-in.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
