/*
 * Serializable record of one device registered on a controller, with its type, brand, IR code
 * data, index on the controller and a link to its Control.
 */
package com.tellelia.sdk.entity;

import java.io.Serializable;

public class Device implements Serializable {

	private static final long serialVersionUID = 7627234379809614289L;

	/**
	 * Default DeviceId for a device built with the no-argument constructor; the String constructor
	 * replaces it.
	 */
	public static final String NEWNAME = "{NEW_DEVICE}";

	public Control con;

	/** 设备的编号 */
	public String DeviceId = NEWNAME;

	/** 设备的名字 */
	public String DeviceName = "";

	/** 设备类型ID */
	public int DeviceTypeId = -1;

	/** 设备类型名字 */
	public String DeviceTypeName = "";

	public int ExtId = 0;
	public String BrandCode = "";
	public String BrandName = "";
	public int IRCodeIndex = -1;

	/** 主设备编号 */
	public String controlId = "";

	public long StandardIRCodeUpdateDT = 0;
	/** 某设备某按键的遥控指令 */
	public String StandardIRCode = "";

	public int status;

	/** 设备在主设备上注册的索引 */
	public int DeviceIndex = 0;

	public int CircuitCount;

	public long lastIndex = 0;

	public Device() {
		super();
	}

	public Device(String deviceId) {
		super();
		DeviceId = deviceId;
	}

}
