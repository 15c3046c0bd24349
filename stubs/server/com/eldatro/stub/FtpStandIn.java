// Stand-in for the app's FTP photo server: Apache FtpServer on 127.0.0.1, a free port and a
// temporary folder. The user the app logs in with ("photos", any password) may write anywhere
// under the folder; the backend stand-in serves the folder's files under /files/, and a photo's
// thumbnail (x_small_2.jpg, which the app's lists load) made from the uploaded x.jpg.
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

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

public class FtpStandIn {
	/** The account the app's uploads log in with. */
	public static final String USER = "photos";

	/** The suffix under which the lists ask for a photo's thumbnail, and its largest side. */
	static final String SMALL = "_small_2.jpg";
	static final int THUMBNAIL = 160;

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

	/** For a photo's thumbnail name "x_small_2.jpg", the uploaded photo "x.jpg" when it exists. */
	static File original(File thumbnail) {
		String name = thumbnail.getName();
		if (!name.endsWith(SMALL)) {
			return null;
		}
		File f = new File(thumbnail.getParentFile(), name.substring(0, name.length() - SMALL.length()) + ".jpg");
		return f.isFile() ? f : null;
	}

	/** The photo scaled down to at most THUMBNAIL pixels a side, as JPEG. */
	static byte[] thumbnail(File photo) throws IOException {
		BufferedImage img = ImageIO.read(photo);
		if (img == null) {
			return Files.readAllBytes(photo.toPath());
		}
		double scale = Math.min(1, (double) THUMBNAIL / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale));
		int h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		small.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return out.toByteArray();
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
