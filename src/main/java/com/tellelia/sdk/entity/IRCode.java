/*
 * Holds one device key's IR command: code type, code string, last-edit time and JSON; ButtonDetail
 * can build a button from it.
 */
package com.tellelia.sdk.entity;

public class IRCode {

	public String DeviceId = "";

	public int keyId;
	

	public int CodeType;
	
	public String irCode;
	
	public long LastEditDT;
	
	public String json;
	
	public IRCode() {
		super();
	}

	public IRCode(String deviceId, int keyId) {
		super();
		DeviceId = deviceId;
		this.keyId = keyId;
	}

	public IRCode(String deviceId) {
		super();
		DeviceId = deviceId;
	}

}
