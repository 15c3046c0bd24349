// Stand-in for the app's FTP photo server: Apache FtpServer on 127.0.0.1, a free port and a
// temporary folder. The user the app logs in with ("photos", any password) may write anywhere
// under the folder; the backend stand-in serves the folder's files under /files/.
package com.eldatro.stub;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

public class FtpStandIn {
	/** The account the app's uploads log in with. */
	public static final String USER = "photos";

	public final File root;
	public final int port;
	private final FtpServer server;

	public FtpStandIn() throws Exception {
		root = Files.createTempDirectory("wzq-ftp").toFile();
		root.deleteOnExit();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setServerAddress("127.0.0.1");
		l.setPort(port);
		f.addListener("default", l.createListener());
		f.setUserManager(new Users());
		server = f.createServer();
		server.start();
	}

	public String address() {
		return "127.0.0.1:" + port;
	}

	public void stop() {
		server.stop();
	}

	/** One writable user whose home is the root folder. */
	private class Users implements UserManager {
		private User user() {
			BaseUser u = new BaseUser();
			u.setName(USER);
			u.setHomeDirectory(root.getAbsolutePath());
			// Without a ConcurrentLoginPermission the server refuses every login (421).
			u.setAuthorities(java.util.Arrays.<Authority>asList(new WritePermission(),
					new ConcurrentLoginPermission(0, 0)));
			return u;
		}

		public User getUserByName(String name) {
			return USER.equals(name) ? user() : null;
		}

		public String[] getAllUserNames() {
			return new String[] { USER };
		}

		public void delete(String name) {
		}

		public void save(User user) {
		}

		public boolean doesExist(String name) {
			return USER.equals(name);
		}

		public User authenticate(Authentication a) throws AuthenticationFailedException {
			if (a instanceof UsernamePasswordAuthentication
					&& USER.equals(((UsernamePasswordAuthentication) a).getUsername())) {
				return user();
			}
			throw new AuthenticationFailedException("unknown user");
		}

		public String getAdminName() {
			return USER;
		}

		public boolean isAdmin(String name) {
			return false;
		}
	}
}
