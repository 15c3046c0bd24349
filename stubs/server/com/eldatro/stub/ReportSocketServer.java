// Stand-in for the location-report socket server: TCP on 127.0.0.1:5555 (the port that the res
// strings SocketServerIP/SocketServerPort name and MyReceiver dials literally). It speaks the
// "*DCB,…#" frames that TestService and MyReceiver send:
//   *DCB,V1,<mobile>,0,0,0,4,0000#                      register the connection for an account
//   *DCB,V2,1,<lat>,<lng>,<radius>,<n>,<address>#       a position (n = address length in UTF-8 bytes)
//   *DCB,V4,0,0#                                        heartbeat
// and answers each with "*DCB,<V>,1#" ("*DCB,<V>,0#" when the connection is not registered).
// Each V2 is recorded in the shared State: a row of the table "positions" {orgUID (the user's, or
// for a tracker device reporting under its SIM the device's), mobile, lng,
// lat, radius, address, time "yyyy-MM-dd HH:mm:ss"} and the account's last position in
// State.positions; heartbeats are counted per account. It binds on first use (isBound,
// isRegistered), so that test runs that report nothing leave the port free; if the port is taken
// (another run), it keeps retrying to bind.
package com.eldatro.stub;

import org.codehaus.jettison.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportSocketServer {
	public static final int PORT = 5555;

	private final State state;
	private volatile ServerSocket server;
	/** How many connections registered (V1) for each account, for tests to wait on. */
	private final java.util.Map<String, Integer> registered = new java.util.concurrent.ConcurrentHashMap<>();

	/** How many heartbeats (V4) each account sent, for tests to wait on. */
	private final java.util.Map<String, Integer> heartbeats = new java.util.concurrent.ConcurrentHashMap<>();

	private Thread acceptor;

	public ReportSocketServer(State state) {
		this.state = state;
	}

	/** Starts listening, once. */
	public synchronized void start() {
		if (acceptor == null) {
			acceptor = new Thread(this::acceptLoop, "stub-report-socket");
			acceptor.setDaemon(true);
			acceptor.start();
		}
	}

	/** Whether the server listens (the port may still be held by another run); starts it. */
	public boolean isBound() {
		start();
		return server != null;
	}

	/** Whether a connection registered (V1) for the account. */
	public boolean isRegistered(String account) {
		return registrations(account) > 0;
	}

	/** How many connections registered (V1) for the account. */
	public int registrations(String account) {
		start();
		return registered.getOrDefault(account, 0);
	}

	/** How many heartbeats (V4) the account sent. */
	public int heartbeats(String account) {
		return heartbeats.getOrDefault(account, 0);
	}

	private void acceptLoop() {
		while (server == null) {
			try {
				ServerSocket s = new ServerSocket();
				s.setReuseAddress(true);
				s.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
				server = s;
			} catch (IOException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
		while (true) {
			try {
				Socket client = server.accept();
				Thread t = new Thread(() -> serve(client), "stub-report-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		String account = null;
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			String frame;
			while ((frame = readFrame(in)) != null) {
				String[] f = frame.split(",", 3);
				if (f.length < 2 || !"DCB".equals(f[0])) {
					continue;
				}
				String kind = f[1];
				boolean done = false;
				if ("V1".equals(kind) && f.length == 3) {
					account = f[2].split(",")[0];
					done = !account.isEmpty();
					if (done) {
						registered.merge(account, 1, Integer::sum);
					}
				} else if ("V2".equals(kind) && account != null && f.length == 3) {
					done = record(account, f[2]);
				} else if ("V4".equals(kind)) {
					done = account != null;
					if (done) {
						heartbeats.merge(account, 1, Integer::sum);
					}
				}
				out.write(("*DCB," + kind + "," + (done ? 1 : 0) + "#").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the app closed or dropped the connection
		}
	}

	/** Reads "*…#" and gives what is between; a V2 address is read by its byte length. */
	private static String readFrame(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) != '*') {
			if (b == -1) {
				return null;
			}
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int commas = 0;
		while ((b = in.read()) != -1) {
			if (b == '#') {
				return buf.toString("UTF-8");
			}
			buf.write(b);
			if (b == ',' && ++commas == 7 && buf.toString("UTF-8").startsWith("DCB,V2,")) {
				String[] head = buf.toString("UTF-8").split(",");
				int n = Integer.parseInt(head[6].trim());
				for (int i = 0; i < n; i++) {
					int a = in.read();
					if (a == -1) {
						return null;
					}
					buf.write(a);
				}
			}
		}
		return null;
	}

	/** rest = "1,lat,lng,radius,n,address" */
	private boolean record(String account, String rest) {
		String[] p = rest.split(",", 6);
		if (p.length < 6) {
			return false;
		}
		try {
			double lat = Double.parseDouble(p[1]);
			double lng = Double.parseDouble(p[2]);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			synchronized (state) {
				State.User u = state.user(account);
				String orgUID = u == null ? "" : u.orgUID;
				// a tracker device reports under its SIM: the row carries the device's own org id
				for (JSONObject d : state.table("equipment")) {
					if (u == null && account.equals(d.optString("MOBILE"))) {
						orgUID = d.optString("ORGUID");
					}
				}
				JSONObject row = new JSONObject().put("orgUID", orgUID)
						.put("mobile", account).put("lng", lng).put("lat", lat)
						.put("radius", p[3]).put("address", p[5]).put("time", time);
				state.table("positions").add(row);
				state.positions.put(account, new JSONObject().put("latitude", lat)
						.put("longitude", lng).put("address", p[5]).put("update_datetime", time));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
