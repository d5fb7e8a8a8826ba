/*
 * Runs a TCP client on its own thread and reports to a Handler. run connects to mAddr:mPort with a
 * 1 s timeout and posts SOCK_CONNECTED. It then reads frames of one length byte followed by that
 * many payload bytes, posting each payload as SOCK_DATA. End of stream or an IO error posts
 * SOCK_DISCONNECTED and closes the socket. Each Message's what is the MessageType ordinal, and
 * sendPacket writes raw bytes on the caller's thread through the current socket.
 */
package co.kr.welletia.common.controller;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PetroneSocket extends Thread {
	public enum MessageType {
		SOCK_CONNECTED,
		SOCK_DATA,
		SOCK_DISCONNECTED,
		SOCK_CONNECTION_FAILED
	}

	/**
	 * These int values equal the ordinals of MessageType, so a Handler can switch on msg.what with
	 * these constants.
	 */
	static class MessageTypeClass {
		public static final int SOCK_CONNECTED 				= 0;
		public static final int SOCK_DATA 					= 1;
		public static final int SOCK_DISCONNECTED 			= 2;
		public static final int SOCK_CONNECTION_FAILED 		= 3;
	}

	/**
	 * Static, so the three-argument constructor changes the address for every PetroneSocket
	 * created afterward.
	 */
	private static String mAddr = AddressSetting.map("192.168.100.1");
	private int mPort = 23000;
	private Socket mSocket;
	private boolean mConnected = false;
	private Handler mHandler = null;

	private InputStream inputStream;
	private OutputStream outputStream;

	public PetroneSocket(Handler handler) {
		mHandler = handler;
	}

	public PetroneSocket(String addr, int port, Handler handler) {
		mAddr = addr;
		mPort = port;
		mHandler = handler;
	}

	private void makeMessage(MessageType what, Object obj) {
		 Message msg = Message.obtain();
		 msg.what = what.ordinal();
		 msg.obj = obj;

		 if (mHandler != null) {
			 mHandler.sendMessage(msg); // 메세지 핸들러로 보냄
		 }
	}

	private boolean connect(String addr, int port) {
		boolean result = true;
		try {
			Log.v("Petrone", "Connect to " + addr + ":" + Integer.toString(port));
			InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(addr), port);
			mSocket = new Socket();
			// The attempt gives up after 1000 ms; any IO failure nulls the socket and posts
			// SOCK_CONNECTION_FAILED.
			mSocket.connect(socketAddress, 1000);
			Log.v("Petrone", "Connect complete");
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
			result = false;
			Log.v("Petrone", "Connect fail");

			mSocket = null;

			makeMessage(MessageType.SOCK_CONNECTION_FAILED, "");
		}

		return result;
	}

	@Override
	public void run() {
		// A failed connect has already posted SOCK_CONNECTION_FAILED, so the thread ends without
		// posting SOCK_DISCONNECTED.
		if (connect(mAddr, mPort) == false) {
			return;
		}

		if (mSocket == null) {
			return;
		}

		try {
			inputStream = mSocket.getInputStream();
			outputStream = mSocket.getOutputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		mConnected = true;

		makeMessage(MessageType.SOCK_CONNECTED, "");

		boolean isContinue = true;
		// The interrupt flag is checked only before each read, so an interrupt does not end a read
		// that is already blocking.
		while (Thread.interrupted() == false && isContinue == true) { // 스레드가 종료되기 전까지 계속 반복
			try {
				// read returns one byte as 0..255, or -1 at end of stream. Bytes 03 AA BB CC yield
				// a 3-byte payload, a 0 length byte is skipped, and -1 ends the loop.
				int length = inputStream.read();
				if(length > 0) {
					byte[] receiveByte = new byte[length];
					// Reads until the whole payload is in, however the stream splits it.
					new DataInputStream(inputStream).readFully(receiveByte);
					recvPacket(receiveByte);
				}
				else if(length < 0) {
					break;
				}
			} catch (IOException e) {
				isContinue = false;
				e.printStackTrace();
			}
		}

		makeMessage(MessageType.SOCK_DISCONNECTED, "");

		try {
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSocket = null;

		mConnected = false;
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}

	public void recvPacket(byte[] recvByte) {
		makeMessage(MessageType.SOCK_DATA, recvByte);
	}


	public void sendPacket(byte[] buffer, int nOffSet, int nCurrent) {

		// A local copy, so run setting mSocket to null during a send cannot cause a null
		// dereference here.
		Socket socket = mSocket;
		if (socket != null) {
			try {
				char[] msg = new char[nCurrent];
				for (int i = 0; i < nCurrent; i++) {
					msg[i] = (char) (buffer[i] & 0xff);
				}
				// Writes nCurrent bytes starting at nOffSet; failures are only logged, so the
				// caller gets no error.
				socket.getOutputStream().write(buffer, nOffSet, nCurrent);
				socket.getOutputStream().flush();
			} catch (IOException ex) {
				Log.d("PetronFPV", "SendString error : " + ex.toString());
			}
		}

	}
}
