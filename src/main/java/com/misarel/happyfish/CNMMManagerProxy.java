/*
 * Lazily creates one proxy that loads the mobile billing controller by reflection, only when
 * StartupConfig enables that payment SDK. It forwards init to the controller when one was loaded.
 */
package com.misarel.happyfish;

import android.app.Activity;

import com.misarel.happyfish.config.StartupConfig;

class CNMMManagerProxy implements ICNMMManager {
    public static CNMMManagerProxy instance = null;
    public  ICNMMManager inner = null;
    
    private CNMMManagerProxy() {
        if(StartupConfig.isSDKCMMMPayEnabled()) {
            try {
                // Reflection calls the static getInstance. Any failure, such as a missing class or
                // the wrong return type, is printed and leaves inner null.
                inner = (ICNMMManager) Class.forName("com.misarel.happyfish.payment.MobileBillingController").
                        getMethod("getInstance").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static CNMMManagerProxy getInstance() {
        if(instance == null) {
            instance = new CNMMManagerProxy();
        }
        return instance;
    }
    
    /**
     * Does nothing when the SDK is disabled or failed to load.
     */
    public void init(Activity activity) {
        if(inner != null) {
            inner.init(activity);
        }
    }
}
