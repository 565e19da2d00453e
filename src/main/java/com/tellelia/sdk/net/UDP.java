/*
 * Sends one command frame over UDP to a controller's udpIp on port 18899 and waits for a reply, on
 * a shared single-thread executor, so calls run one after another in submit order. The constructor
 * resolves the address, builds the socket and packet and sets the receive timeout; run then sends,
 * receives and reports through UDPCallBack. A reply counts only if it starts with 0xAA 0xAA;
 * otherwise the frame is sent again after 200 ms until a receive times out, which ends in
 * netError. With reLength -1 the frame is sent once and callBack(null) follows with no wait.
 */
package com.tellelia.sdk.net;

import com.tellelia.sdk.entity.Control;
import com.tellelia.sdk.entity.Device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class UDP implements Runnable {
	/**
	 * 设备接收消息的端口
	 */
	private static final int UDP_SINGLE_BROADCAST_PORT = 18899;
	private static byte FRAME_START = (byte) 0xaa;
	/**
	 * One thread serves all instances, so an exchange that is still waiting holds back every later
	 * call.
	 */
	private static ExecutorService udpSer = Executors.newFixedThreadPool(1);
	private InetAddress address = null;
	private DatagramSocket dSocket = null;
	private DatagramPacket dPacket = null;
	private UDPCallBack callBack;

	private boolean needToReceive = true;

	/**
	 * Size of the receive buffer: -1 means send only, 0 means use the sent frame's length.
	 */
	private int mReLength;

	private Control mcontrol;

	public static void Call(int timeout, byte[] msg, Control con,
			Device dev, int reLength, UDPCallBack callBack) {
		udpSer.execute(new UDP(timeout, msg, con, dev.ExtId, reLength, callBack));
	}

	public static void Call(int timeout, byte[] msg, Control con,
							int reLength, UDPCallBack callBack) {
		udpSer.execute(new UDP(timeout, msg, con, 0, reLength, callBack));
	}

	public UDP(int timeout, byte[] msg, Control control, int exId, int reLength,
			UDPCallBack callBack) {

		try {
			this.callBack = callBack;
			mcontrol = control;
			mReLength = reLength;
			// If the lookup, the socket or the packet cannot be made, netError runs right away and
			// dPacket stays null, so run() then does nothing.
			address = InetAddress.getByName(mcontrol.udpIp);
			dSocket = new DatagramSocket();
			dPacket = new DatagramPacket(msg, msg == null ? 0 : msg.length, address,
					UDP_SINGLE_BROADCAST_PORT);

			// 经扩展设备转发时多等待2秒
			if (exId != 0) {
				// A 3000 ms timeout, for example, becomes 5000 ms.
				timeout += 2000;
			}
			dSocket.setSoTimeout(timeout);
		} catch (Exception e) {
			callBack.netError();
			e.printStackTrace();
		}

	}
	@Override
	public void run() {
		try {
			if (dPacket == null) return;
			// 当mReLength == -1时不需要设备返回数据。这时只发send
			if (mReLength != -1) {
				while (needToReceive) {
					dSocket.send(dPacket);
					byte[] data;

					// byte[]接受设备数据,当mReLength == 0时，将dPacket的长度当成正常长度

					data = new byte[mReLength == 0 ? dPacket.getLength()
							: mReLength];
					DatagramPacket recvPacket = new DatagramPacket(data, data.length);
					dSocket.receive(recvPacket);
					// getData returns the whole buffer, so bytes past the received length stay
					// zero and the callback sees the full buffer size.
					data = recvPacket.getData();
					// 判断收到的包命令中是否含有预期的两个起始字节。有预期字节则说明结果可用。
					if (data != null && data.length > 0 && compareReceived(data)) {
						// 找到了目标包
						needToReceive = false;
						// Byte 11 must equal 13 for the data to be passed on, otherwise callBack
						// gets null; a buffer shorter than 12 bytes throws here and ends in
						// netError.
						callBack.callBack(data[11] == 13 ? data : null);

					} else {
						// 收到的包内没有找到目标包
						needToReceive = true;
					}
					// Also runs after a match, so each exchange that gets a reply waits 200 ms
					// more before the socket closes.
					Thread.sleep(200);
				}
			} else {
				dSocket.send(dPacket);
				callBack.callBack(null);
			}
		} catch (Exception e) {
			callBack.netError();
			e.printStackTrace();
		} finally {
			if (dSocket != null) dSocket.close();
		}
	}
	/**
	 * @param resource byte[]数据
	 * @return boolean 对于接收到的数据。简单判断包的前两位数据是否为0xAA,0xAA
	 * 简单来说就是收到的包要前两个字节的内容是0xAA,0xAA
	 */
	private boolean compareReceived(byte[] resource) {
		byte[] con = new byte[] { FRAME_START, FRAME_START };
		if (FormatTransfer.bytesEqual(con, resource, 0, 2)) {
			return true;
		}
		return false;
	}

}
