/*
 * Sends one frame to the server on its own thread and reports the outcome to a ServerCallBack.
 * With isReturn false it reports a fixed {"ResultCode":0} as soon as the frame is written and
 * closes the socket. With isReturn true, getInfo() reads a single reply frame and passes on the
 * text between its first "{" and last "}". A failure while connecting or writing reaches netError,
 * and a read failure reaches timeOut.
 */
package com.tellelia.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 连接服务器用的类
 */
class ServerRequest extends Thread {

	/**
	 * The host comes from the system property "tellelia.server" when it is set, which is how the
	 * tests point it at 127.0.0.1.
	 */
	public static final String SERVER_IP = System.getProperty("tellelia.server", "www.iot-vendor.example");
	
	public static final int SERVER_PORT = 28899;

	public static byte FRAME_START = (byte) 0xaa;

	private boolean isReturn;
	
	private int soTimeout;

	public ServerRequest(boolean isReturn, int TcpSoTimeout, byte[] buffer, ServerCallBack callBack) {
		super();
		this.isReturn = isReturn;
		this.soTimeout = TcpSoTimeout;
		this.buffer = buffer;
		this.callBack = callBack;
		// Every field is set before start() because run() reads them on the new thread; fields
		// declared below the constructor are still initialised before its body runs.
		start();
	}

	private byte[] buffer = null;

	private Socket socket = null;
	
	private InputStream inStream;
	private OutputStream outStream;

	private ServerCallBack callBack;

	private boolean isStop = false;

	@Override
	public void run() {
		try {
			socket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(SERVER_IP, SERVER_PORT);
			socket.connect(socAddress, 10000);
			// soTimeout bounds each read, while connecting has a fixed 10-second limit.
			socket.setSoTimeout(soTimeout);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
			outStream.write(buffer);
			outStream.flush();
			if (isReturn)
				getInfo();
			else {
				callBack.callBack("{\"ResultCode\":0}");
				outStream.close();
				socket.close();
			}
		} catch (Exception e) {
			callBack.netError();
			e.printStackTrace();
		} finally {
			try { socket.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * 接收服务器发送过来的数据
	 */
	private void getInfo() {
		byte[] head = new byte[1];
		try {
			while (!isStop){
				if(socket.isInputShutdown() || socket.isClosed()){
					if(!isStop)callBack.netError();
					break;
				}
				if(inStream.read(head) < 0) throw new EOFException();
				if(head[0] != FRAME_START) continue;
				byte[] title = new byte[5];
				new DataInputStream(inStream).readFully(title);
				int packageLen = FormatTransfer.lBytesToInt(new byte[] { title[1], title[2], title[3], title[4] });
				int readLen = packageLen - 4;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buffer = new byte[128];
				int getCoun = 0;
				int len;
				while (readLen - getCoun > 0) {
					len = inStream.read(buffer);
					if (len < 0) throw new EOFException();
					bout.write(buffer, 0, len);
					getCoun += len;
				}
				String backStr = new String(bout.toByteArray(), "UTF-8");
				// Since isStop is set before the callback, a failure from here on, such as a body
				// without braces, no longer reaches timeOut.
				isStop = true;
				callBack.callBack(backStr.substring(backStr.indexOf("{"), backStr.lastIndexOf("}") + 1));
				break;
			}
		} catch (Exception e) {
			if(!isStop)callBack.timeOut();
			e.printStackTrace();
		}
	}


}
