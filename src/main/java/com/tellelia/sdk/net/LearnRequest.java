/*
 * Sends one request frame to the server on its own thread and passes the JSON from up to two reply
 * frames to a ServerCallBack. The constructor starts the thread, and run() connects, writes the
 * buffer and hands over to getInfo(), which reads frames until isStop is set. A failure while
 * connecting or writing reaches netError, a failure while reading reaches timeOut, and the socket
 * is closed at the end in every case.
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
class LearnRequest extends Thread {

	private byte[] buffer = null;

	private Socket socket = null;
	
	private InputStream inStream;
	private OutputStream outStream;
	
	private ServerCallBack callBack = null;
	
	/**
	 * Each delivered frame counts this down, and at zero isStop is set, so the second reply ends
	 * the loop.
	 */
	private int returnCount = 2;  //需要返回值的次数
	
	public LearnRequest(byte[] buffer, ServerCallBack callBack) {
		super();
		this.buffer = buffer;
		this.callBack = callBack;
		start();
	}


	public boolean isStop = false;



	@Override
	public void run() {
		try {
			socket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(ServerRequest.SERVER_IP, ServerRequest.SERVER_PORT);
			socket.connect(socAddress, 100000);
			socket.setSoTimeout(300000);
			inStream = socket.getInputStream();
			outStream = socket.getOutputStream();
			outStream.write(buffer);
			outStream.flush();
			getInfo();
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
				if(head[0] != ServerRequest.FRAME_START) continue;
				byte[] title = new byte[5];
				new DataInputStream(inStream).readFully(title);
				// Byte 0 of the five-byte title is skipped, and bytes 1 to 4 give a little-endian
				// length from which 4 is taken: 10 00 00 00 gives 16, so 12 body bytes are read.
				int packageLen = FormatTransfer.lBytesToInt(new byte[] { title[1], title[2], title[3], title[4] });
				int readLen = packageLen - 4;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				byte[] buffer = new byte[128];
				int getCoun = 0;
				int len;
				while (readLen - getCoun > 0) {
					// Asking for no more than the bytes still owed leaves the next frame's start
					// byte in the stream.
					len = inStream.read(buffer, 0, Math.min(buffer.length, readLen - getCoun));
					if (len < 0) throw new EOFException();
					bout.write(buffer, 0, len);
					getCoun += len;
				}
				String backStr = new String(bout.toByteArray(), "UTF-8");
				if(--returnCount== 0 ) isStop = true;
				callBack.callBack(backStr.substring(backStr.indexOf("{"), backStr.lastIndexOf("}") + 1));
			}
		} catch (Exception e) {
			
			callBack.timeOut();
			e.printStackTrace();
		}
	}
}
