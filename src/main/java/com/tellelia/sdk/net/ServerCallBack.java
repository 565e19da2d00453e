/*
 * Receives the outcome of a server request: a JSON reply, a timeout or a network error.
 */
package com.tellelia.sdk.net;

public interface ServerCallBack {
    public void callBack(String json);
    public void timeOut();
    public void netError();
}
