package com.misarel.happyfish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.misarel.poseidon.ResourceLocator;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private Process pid;

	@Before
	public void setUp() throws Exception {
		TestHost.server();
		TestHost.reset();
		TestHost.install(RuntimeEnvironment.getApplication());
		pid = TestHost.ownPid();
	}

	@After
	public void tearDown() {
		pid.destroy();
	}

	static boolean logged(String tag, String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) return true;
		}
		return false;
	}

	@Test
	public void startReachesTheGameWithTheLibraryLoadedThroughItsConfig() throws Exception {
		ApplicationActivity activity = TestHost.launch(null);
		assertNotNull(activity);
		assertNotNull(ResourceLocator.getInstance());
		assertTrue(logged("libgame", "reloadNativeConfig("));
		assertTrue(logged("libgame", "nativeCheckCert(3dc5e98011d0e95b5dd4f34c29caeb86a7af9f83)"));
		assertTrue(logged("libgame", "nativeOnIABv3Supported(false)"));
	}
}
