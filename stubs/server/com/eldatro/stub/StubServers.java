// Starts the stand-in servers on this machine and points the app's settings at them.
package com.eldatro.stub;

public class StubServers {
	private static StubServers running;

	public final StubBackend backend;

	private StubServers() throws Exception {
		backend = new StubBackend();
		System.setProperty("wzq.server", backend.url());
	}

	/** The servers, started once for the whole test run. */
	public static synchronized StubServers get() throws Exception {
		if (running == null) {
			running = new StubServers();
		}
		return running;
	}
}
