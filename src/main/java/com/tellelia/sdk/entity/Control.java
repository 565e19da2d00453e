/*
 * Serializable record of a main controller: its id, name, MAC address, update time and status (-1
 * until set), and whether it is reachable on the local network and at which IP.
 */
package com.tellelia.sdk.entity;

import java.io.Serializable;

/**
 * 控制对象
 */
public class Control implements Serializable {

	private static final long serialVersionUID = 4131816283529055915L;
	
	/** 
	 * 主设备的标识 
	 */
	public String controlId = "";
	
	public long  updateTime;
	
	/** 
	 *  主设备的名字
	 */
	public String controlname = "";
	
	/** 
	 * 主设备物理地址
	 */
	public String macAddress = "";
	
	public int status = -1;
	
	/** 
	 * false 不同网段
	 */
	public boolean isLocalOnline = false;
	
	/** 
	 * 连接主设备的本地ip地址
	 */
	public String udpIp = "";

	
}
