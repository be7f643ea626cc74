/*
 * Checks the settings shipped with the app, how launch extras change them, and URLBuilder's query
 * building, without launching any activity.
 */
package com.misarel.happyfish;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.misarel.happyfish.config.StartupConfig;
import com.misarel.poseidon.URLBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The server starts before the first Application is created in this class.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.server();
	}

	@Test
	public void shippedSettingsAreReadAndLaunchExtrasOverrideThem() {
		assertTrue(StartupConfig.isGashEnabled());
		assertFalse(StartupConfig.isUseViewReplaceActivity());
		assertEquals(60, StartupConfig.getDCSendInterval());
		// The format takes package, resolution, version and channel in that order.
		assertEquals("http://127.0.0.1:18080/resconfig?package=p&resolution=470x320&version=3&channel=c",
				String.format(StartupConfig.getResourceLocationConfigUpdateUrlFormat(), "p", "470x320", 3, "c"));
		Bundle extras = new Bundle();
		extras.putString("use_view_replace_activity", "true");
		extras.putString("dc_send_interval", "5");
		// Extras override only the keys they name; isGashEnabled keeps its shipped value.
		StartupConfig.update(extras);
		assertTrue(StartupConfig.isUseViewReplaceActivity());
		assertEquals(5, StartupConfig.getDCSendInterval());
		assertTrue(StartupConfig.isGashEnabled());
	}

	@Test
	public void urlBuilderEncodesEachValueAndJoinsWithTheRightSeparator() {
		// A space becomes '+', '&' becomes %26 and '=' becomes %3D; a null value gives an empty
		// one.
		assertEquals("http://h/dc?a=1&b=x+y%26z%3D", new URLBuilder("http://h/dc").put("a", "1").put("b", "x y&z=").toString());
		assertEquals("http://h/p?q=1&lang=zh_TW", new URLBuilder("http://h/p?q=1").put("lang", "zh_TW").toString());
		assertEquals("http://h?k=", new URLBuilder("http://h").put("k", null).toString());
	}
}
