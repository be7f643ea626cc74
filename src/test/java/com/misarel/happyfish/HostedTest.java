package com.misarel.happyfish;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import standin.WebServer;

/** The host set up for every test of a subclass: server, cleared statics, installed app, own pid. */
public abstract class HostedTest {
	protected WebServer server;
	protected Application app;
	protected Process pid;

	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.server();
	}

	@Before
	public void setUpHost() throws Exception {
		server = TestHost.server();
		TestHost.reset();
		app = RuntimeEnvironment.getApplication();
		TestHost.install(app);
		pid = TestHost.ownPid();
		server.clearRequests();
	}

	@After
	public void tearDownHost() {
		System.clearProperty("game.userId");
		System.clearProperty("game.userLevel");
		pid.destroy();
	}
}
