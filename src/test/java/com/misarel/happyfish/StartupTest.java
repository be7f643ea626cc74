/*
 * Launches from the launcher with no extras and checks that the game activity and resource locator
 * exist. It also checks that the native library logged its config reload, its certificate check
 * with the expected value and the unsupported in-app billing v3 report.
 */
package com.misarel.happyfish;

import static com.misarel.happyfish.TestHost.gameLogged;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.misarel.poseidon.ResourceLocator;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends HostedTest {
	@Test
	public void startReachesTheGameWithTheLibraryLoadedThroughItsConfig() throws Exception {
		ApplicationActivity activity = TestHost.launch(null);
		assertNotNull(activity);
		assertNotNull(ResourceLocator.getInstance());
		assertTrue(gameLogged("reloadNativeConfig("));
		assertTrue(gameLogged("nativeCheckCert(3dc5e98011d0e95b5dd4f34c29caeb86a7af9f83)"));
		assertTrue(gameLogged("nativeOnIABv3Supported(false)"));
	}
}
