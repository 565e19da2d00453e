/*
 * Describes one button on a control object's layout: the device it belongs to, its type, icon,
 * size, position and stored IR code. A button can be built empty, from a device id, from size and
 * icon, or from an IRCode, and clone copies every field.
 */
package com.tellelia.sdk.entity;

import java.io.Serializable;

/**
 * 存放控制对象按钮的具体信息
 */
public class ButtonDetail implements Serializable, Cloneable {
	
	/** 
	 * 控制对象按钮所属的设备信息 
	 */
	public String deviceId = "";
	
	/** 
	 * 按钮的名字
	 */
	public String bName = "";
	
	/** 
	 * 图片
	 */
	public String icon;
	public String icon2;
	
	public int dataTypeID = 0;
	
	/** 
	 * 按钮类型
	 */
	public int bType = 0;
	
	/** 
	 * 宽度
	 */
	public int w;
	
	/** 
	 * 高度
	 */
	public int h;
	
	/**
	 * 横坐标
	 */
	public int x;
	
	/**
	 * 纵坐标
	 */
	public int y;
	
	/** 
	 * 存放的红外遥控指令码
	 */
	public String irCode = "";
	
	public String controlId;
	
	public long updateTime = 0;

	public int keyId;
	
	public String outDeviceId = "";
	public int outKeyId = -1;
	public int subKeyId = -1;
    
	public ButtonDetail() {
		
	}
	
	public ButtonDetail(String deviceId, int bType, int dataTypeID, String icon, int w, int h) {
		super();
		this.deviceId = deviceId;
		this.bType = bType;
		this.dataTypeID = dataTypeID;
		this.icon = icon;
		this.w = w;
		this.h = h;
	}

	public ButtonDetail(String deviceId) {
		super();
		this.deviceId = deviceId;
	}



	//把一个红外码 变成 一个控制对象下面的按钮
	public ButtonDetail(IRCode ir, String conid) {
		super();
		this.controlId = conid;
		this.deviceId = ir.DeviceId;
		this.keyId = ir.keyId;
		// A button built from an IRCode always gets bType 3 and takes its data type from the
		// code's CodeType; ir must not be null.
		this.bType = 3;
		this.dataTypeID = ir.CodeType;
		this.irCode = ir.irCode;
	}

	@Override
	public ButtonDetail clone() {
		ButtonDetail o = null;
		try {
			// Every field is a primitive or a String, so the shallow copy from Object.clone shares
			// nothing that can change.
			o = (ButtonDetail) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	
	

}
