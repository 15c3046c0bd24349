// Starts the stand-in servers on this machine and points the app's settings at them.
package com.eldatro.stub;

public class StubServers {
	private static StubServers running;

	public final StubBackend backend;
	public final FtpStandIn ftp;
	/** The location-report socket server (127.0.0.1:5555); it binds on first use. */
	public final ReportSocketServer reports;

	private StubServers() throws Exception {
		backend = new StubBackend();
		System.setProperty("wzq.server", backend.url());
		ftp = new FtpStandIn();
		backend.filesRoot = ftp.root;
		System.setProperty("wzq.ftp", ftp.address());
		reports = new ReportSocketServer(backend.state);
	}

	/** The servers, started once for the whole test run. */
	public static synchronized StubServers get() throws Exception {
		if (running == null) {
			running = new StubServers();
		}
		return running;
	}
}
