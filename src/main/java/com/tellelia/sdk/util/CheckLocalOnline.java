/*
 * Finds which of the given controls are on the local network by sending a fixed UDP message to the
 * host's port 48899 every 500 ms while reading replies. A reply holding a control's macAddress and
 * a dotted address marks it online, records that address, reports it and removes it from the
 * caller's set. One search runs at a time on a single-thread executor, and a new search closes the
 * previous socket.
 */
package com.tellelia.sdk.util;

import com.tellelia.sdk.entity.Control;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckLocalOnline {
	
	 private final static ExecutorService udp48899= Executors.newFixedThreadPool(1);
	 private static CheckLocalOnline instance = new CheckLocalOnline();
	 public static void check(Set<Control> mids, String hostIPAddress, 
			 FindContrloCallback findContrlo) {
		 // Closing the old socket makes its blocked receive throw, ending that search without a
		 // notfind because close clears isSend first.
		 if(curThread != null) {
			 curThread.close();
		 }
		 curThread = instance.new ReceiveThread("HF-A11ASSISTHREAD", hostIPAddress, mids, findContrlo);
		 udp48899.execute(curThread);
	 }
	 
	 public interface FindContrloCallback {
		 public abstract void find(Control control);
		 public abstract void notfind();
	 }
	 private static ReceiveThread curThread;
	 private class ReceiveThread implements Runnable {
		DatagramSocket dSocket;
		DatagramPacket dPacket;
		boolean isFind = false;
		FindContrloCallback findContrlo;
		public boolean isSend = true;
		Set<Control> mids;
		public ReceiveThread(String msg, String host, Set<Control> mids, 
				FindContrloCallback findContrlo){
			this.mids = mids;
			this.findContrlo = findContrlo;
			try {
				dSocket = new DatagramSocket ();
				// After 10 s with no reply, receive throws and the search ends, reporting notfind
				// if nothing was found.
				dSocket.setSoTimeout(10000);
				dPacket = new DatagramPacket(msg.getBytes(), msg.length(),
						InetAddress.getByName(host), 48899);
			} catch (Exception e) {
				// Socket or address setup failure reports notfind at once and turns sending off.
				curThread = null;
				isSend = false;
				this.findContrlo.notfind();
				e.printStackTrace();
			}  
		}
		
		public void close() {
			if (dSocket != null) dSocket.close();
			isSend = false;
		}
		
		@Override
		public void run() {
			byte  data[] = new byte[28];
			DatagramPacket recvPacket = new DatagramPacket(data, data.length);
			Pattern p = Pattern.compile("[0-9]{1,}[.][0-9]*[.][0-9]*[.][0-9]*");
			try {
				// Keep broadcasting the discovery message every 500 ms while listening for replies
				new Thread(){
		            public void run() {
		                try {
		                    // Loops until close or the end of the search clears isSend.
		                    while(isSend){
		                        dSocket.send(dPacket);
		                        sleep(500);
		                    }
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		            }
		        }.start();
				while(isSend && mids.size() > 0) {
					// Reset because each receive shrinks the packet length to the last datagram's
					// size.
					recvPacket.setLength(data.length);
					dSocket.receive(recvPacket);
					if(!isSend)
						return;
					String acceptStr = new String(recvPacket.getData(), 0, recvPacket.getLength());
					if(acceptStr != null) {
						for(Control c : mids) {
							if(acceptStr.indexOf(c.macAddress) > 0) {
								Matcher m = p.matcher(acceptStr);
								if(m.find()) {
									c.udpIp = m.group();
									c.isLocalOnline = true;
									isFind = true;
									findContrlo.find(c);
									// Removing inside the for-each is followed at once by break,
									// so the iterator is not used again.
									mids.remove(c);
									if(mids.size() == 0) {
										curThread = null;
										isSend = false;
									}
									break;
								}
							}
						}
					}
				}
			}catch (Exception e) {
				// Cleared only if no newer search has replaced this one.
				if(CheckLocalOnline.curThread == this)
					CheckLocalOnline.curThread = null;
				if(isSend && !isFind)
					findContrlo.notfind();
				e.printStackTrace();
			} finally {
				close();
			}
		}
	} 
}
