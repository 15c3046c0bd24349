package com.eldatro.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 读取上报服务器发来的应答，直到被停止或连接断开
 */
public class ClientInputThread extends Thread {
	private Socket socket;
	private volatile boolean isStart = true;

	public ClientInputThread(Socket socket) {
		this.socket = socket;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	@Override
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[512];
			while (isStart) {
				int n = in.read(buf);
				if (n == -1) {
					break;
				}
				System.out.println("Lbs service S: Received: "
						+ new String(buf, 0, n, "UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
