/*
 * Supplies the activity lifecycle hooks for this game build. Only create, pause and resume do
 * work; they forward to the AppsFlyer and Beetalk SDK controller singletons. The other hooks are
 * empty, and onKeyDown and onBackPressed return false.
 */
package com.misarel.happyfish;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.misarel.happyfish.sdk.ISDKMethod;
import com.misarel.happyfish.sdkbeetalk.SDKAppFlyerLibController;
import com.misarel.happyfish.sdkbeetalk.SDKBeetalkController;

public class AppActivity implements IAppActivityManager {
    
    private static final String TAG = "AppActivity";
    
    public void onStart(Activity act) {
    }
    
    public void onCreate(Activity act) {
        Log.d(TAG, "AppActivity onCreate fb");
        // Passes the activity on create so the AppsFlyer controller can start with it.
        SDKAppFlyerLibController.getInstance().onCreate(act);
    }
    
    public void onStop(Activity act) {
        
    }
    
    public void onPause(Activity act) {
        // Pause and resume are forwarded without the activity.
        SDKBeetalkController.getInstance().onPause();
    }
    
    public void onResume(Activity act) {
        SDKBeetalkController.getInstance().onResume();
    }
    
    public void onDestroy(Activity act) {
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {       
        return false;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    public void onCreateWhenSplashing(Activity act) {
    }
    
    @Override
	public void onNewIntent(Intent intent) {
	}
    
    @Override
	public void onUpdate() {
		
	}

	@Override
	public void willQuitGame(int flags) {		
	}
    
	@Override
	public boolean onBackPressed()
	{
		return false;
	} 
	
    /**
     * Returns the Beetalk controller as the SDK method implementation used by this build.
     */
    public ISDKMethod getSDKControllerInstance() {
        return SDKBeetalkController.getInstance();
    }
}
