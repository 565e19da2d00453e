/*
 * Gives the app one method per controller operation: each builds a command with SocketCommand and
 * sends it either through ServerRequest or LearnRequest, reporting to a ServerCallBack, or
 * straight to a controller through UDP.Call, reporting to a UDPCallBack. Every method returns void
 * and keeps no reference to the request, so results reach the caller only through the callback.
 * The UDP methods that send a code take it as Base64 text and decode it to bytes first.
 */
package com.tellelia.sdk.net;

import android.util.Base64;
import com.tellelia.sdk.entity.Control;
import com.tellelia.sdk.entity.Device;

import java.util.Set;

public class TelleLiaService {

	public void getControllerStatus(int netTimeOut, Set<String> conID, ServerCallBack back) {
		// The leading boolean is true in every ServerRequest here except NetSendIR and NetSendRF,
		// which pass the caller's flag.
		new ServerRequest(true, netTimeOut, SocketCommand.getCMDForAS01(conID), back);
	}

	public void getDeviceList(int netTimeOut, String ControllerId, long LastEditDT, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getCMDForAS13(ControllerId, LastEditDT), back);
	}
	
	public void getBrandList(int netTimeOut, String Language, int deviceTypeId, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getCMDForAS23(Language,deviceTypeId), back);
	}

	public void addDevice(int netTimeOut, Device dev, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getCMDForAS11(dev), back);
	}

	public void delDevice(int netTimeOut, Device dev, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getCMDForAS05(dev), back);
	}

	public void matchIRGroup(int netTimeOut, Device dev, int irCodeIndex, int keyIndex, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getCMDForAS09(dev, irCodeIndex, keyIndex), back);
	}

	public void learnIR(int netTimeOut, Device dev, int keyIndex, String IRcode, ServerCallBack back) {
		// Learning goes through LearnRequest, which takes only the command and the callback;
		// learnRF does the same for RF codes.
		new LearnRequest(SocketCommand.getCMDForAS10(dev, keyIndex, IRcode), back);
	}

	public void NetSendIR(boolean isNeedBackMsg, int netTimeOut, Device dev, int keyID, ServerCallBack back) {
		new ServerRequest(isNeedBackMsg, netTimeOut, SocketCommand.getCMDForAS12(dev, keyID), back);	
	}
	
	public void UDPSendIR(Control Con, Device dev, boolean UDPisNeedBackMsg, int netTimeOut, String IRcode, int keyID, UDPCallBack callback) {
		// Base64.decode throws IllegalArgumentException on malformed input, so a bad IRcode fails
		// here before anything is sent.
		byte[] IRCodeData = Base64.decode(IRcode, Base64.DEFAULT);
		// Passes a fixed 0 where UDPSendRF passes loopNum.
		byte[] UDP_msg = SocketCommand.getCMDForAC07(dev, 00, keyID, IRCodeData);
		// 00 is octal zero, so a true flag maps to 0 and false to -1.
		UDP.Call(netTimeOut, UDP_msg, Con, dev, UDPisNeedBackMsg ? 00 : -1, callback);		
	}
	
	public void registerController(Control Con, UDPCallBack callback) {
		// Reads controlId and macAddress from Con, so Con must not be null.
		byte[] UDP_msg = SocketCommand.getCMDForAC01(Con.controlId, Con.macAddress);
		// Uses a fixed 4000 timeout and the UDP.Call overload without a Device argument.
		UDP.Call(4000, UDP_msg, Con, 0, callback);
	}
	
	public void getDeviceLastStatusForService(int netTimeOut, Device dev, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getCMDForAS04(dev), back);
	}
	
	public void getExtList(int netTimeOut, String ControllerId, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getAS06(ControllerId), back);
	}
	
	public void addExt(int netTimeOut, String ControllerId, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getAS08(ControllerId), back);
	}
	
	public void delExt(int netTimeOut, String ControllerId, int extid, ServerCallBack back) {
		new ServerRequest(true, netTimeOut, SocketCommand.getAS07(ControllerId,extid), back);
	}
	
	public void learnRF(int netTimeOut, Device dev, int keyIndex, int type, String IRcode, ServerCallBack back) {
		new LearnRequest(SocketCommand.getAS26(dev, keyIndex, type, IRcode), back);
	}
	
	
	/** 
	 * UDP发送RF 遥控指令
	 */
	public void UDPSendRF (Control con,Device dev,int loopNum,boolean UDPisNeedBackMsg,int  netTimeOut , String irCode,int keyIndex , UDPCallBack callback) {
		byte[] IRCodeData = Base64.decode(irCode, Base64.DEFAULT);
		byte[] UDP_msg = SocketCommand.getAC12(dev, loopNum, keyIndex,IRCodeData);
		// Same mapping as UDPSendIR: true sends 0, false sends -1.
		UDP.Call(netTimeOut, UDP_msg, con, dev,	UDPisNeedBackMsg ? 00 : -1, callback);		
	}
	
	/** 
	 * 通过互联网发射RF 指令
	 */
	public void NetSendRF(boolean isNeedBackMsg ,int netTimeOut , Device dev, int keyID, ServerCallBack back) {
		new ServerRequest(isNeedBackMsg, netTimeOut, SocketCommand.getAS28(dev, keyID), back);
	}
	
	/** 
	 * 获取Udp返回的温湿度消息
	 */
	public void getTemperatureThumidityForUdp(int netTimeOut  , Device dev ,UDPCallBack callBack) {
		byte[] UDP_msg = SocketCommand.getCS15(dev);
		// Takes the controller from dev.con rather than a separate Control parameter, and passes
		// 15 where the send methods pass 0 or -1.
		UDP.Call(netTimeOut, UDP_msg, dev.con, dev, 15, callBack);
	}
	
	/** 
	 * 通过互联网获取温湿度信息
	 */
	public void getTemperatureThumidityForNet(int netTimeOut , String ControllerId,int extID, ServerCallBack callBack) {
		new ServerRequest(true, netTimeOut, SocketCommand.getAS15(ControllerId, extID), callBack);
	}
}
