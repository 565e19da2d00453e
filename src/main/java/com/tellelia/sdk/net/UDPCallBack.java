/*
 * Receives a UDP exchange's result: a response frame, null, or a network error.
 */
package com.tellelia.sdk.net;

public interface UDPCallBack {
	void netError();

	void callBack(byte[] response);
}
