/*
 * Receives an HTTP request's outcome: the response body, or an error code with its message and
 * detail.
 */
package com.misarel.android;

public interface HttpCallback {
	void onSuccess(String body);

	void onError(int code, String message, String detail);
}
