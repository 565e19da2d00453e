package com.tellelia.sdk.net;

public interface ServerCallBack {
    public void callBack(String Strms);
    public void timeOut();
    public void netError();
}
