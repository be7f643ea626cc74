package mm.purchasesdk;

import android.content.Context;

/**
 * Stand-in for the China Mobile MM billing SDK (a billing service not on this machine): it keeps
 * the app id and whether it was set up; it sells nothing.
 */
public class Purchase {
	private static final Purchase instance = new Purchase();
	public String appId = null;
	public boolean initialized = false;

	public static Purchase getInstance() {
		return instance;
	}

	public void setAppInfo(String id, String key) {
		appId = id;
	}

	public void init(Context context) {
		initialized = appId != null;
	}
}
