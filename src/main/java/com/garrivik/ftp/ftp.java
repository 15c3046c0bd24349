package com.garrivik.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FTP客户端：连接、上传文件、断开。系统属性 wzq.ftp（host:port）设置时，取代调用者给的服务器地址。
 */
public class ftp {
	private String hostName;
	private int port = 21;
	private String userName;
	private String password;
	private FTPClient ftpClient;

	/**
	 * host 可带端口，如 "files.example" 或 "files.example:2121"
	 */
	public ftp(String host, String userName, String password) {
		String server = System.getProperty("wzq.ftp");
		if (server != null && server.length() > 0) {
			host = server;
		}
		int colon = host.lastIndexOf(':');
		if (colon > 0) {
			this.port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		this.hostName = host;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * 连接并登录服务器，以二进制、被动模式传送
	 */
	public void openConnect() throws IOException {
		ftpClient = new FTPClient();
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.setConnectTimeout(20000);
		ftpClient.connect(hostName, port);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + ftpClient.getReplyString());
		}
		if (!ftpClient.login(userName, password)) {
			ftpClient.disconnect();
			throw new IOException("login fail: " + ftpClient.getReplyString());
		}
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		ftpClient.enterLocalPassiveMode();
	}

	/**
	 * 把本地文件上传到 remotePath 目录（不存在则逐级创建）下，命名为 remoteFilename
	 */
	public Result uploading(File localFile, String remotePath, String remoteFilename)
			throws IOException {
		Result result = new Result();
		if (ftpClient == null || !ftpClient.isConnected() || !localFile.isFile()) {
			return result;
		}
		for (String dir : remotePath.split("/")) {
			if (dir.length() == 0) {
				continue;
			}
			if (!ftpClient.changeWorkingDirectory(dir)) {
				ftpClient.makeDirectory(dir);
				if (!ftpClient.changeWorkingDirectory(dir)) {
					return result;
				}
			}
		}
		InputStream in = new FileInputStream(localFile);
		try {
			result.setSucceed(ftpClient.storeFile(remoteFilename, in));
		} finally {
			in.close();
		}
		return result;
	}

	/**
	 * 退出登录并断开连接
	 */
	public void closeConnect() throws IOException {
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.logout();
			} finally {
				ftpClient.disconnect();
			}
		}
	}
}
