package com.misarel.happyfish.jira;

import com.atlassian.jconnect.droid.Api;
import com.misarel.happyfish.ApplicationActivity;
import com.misarel.poseidon.DCProcessor;
import com.misarel.poseidon.MetaInfo;

/**
 * The JIRA client's side of the game: device facts for each issue, the player's id, and the
 * contact-us form, whose use is reported to DC.
 */
public class JiraManager {
    public static void initJiraParams() {
        Api.setCustomField("package", MetaInfo.getPackageName());
        Api.setCustomField("version", MetaInfo.getApkVersion());
        Api.setCustomField("mac", MetaInfo.getMacAddress());
        Api.setCustomField("model", MetaInfo.getDeviceModel());
        Api.setCustomField("os", MetaInfo.getOsVersion());
        Api.setCustomField("language", MetaInfo.getLanguage());
        Api.setCustomField("resolution", MetaInfo.getResolution());
    }

    public static void setUserID(String userId) {
        Api.setUserId(userId);
    }

    public static void showContactUs() {
        DCProcessor.postJiraSendToDc(-1);
        Api.showFeedback(ApplicationActivity.mActivity, new Api.FeedbackListener() {
            @Override
            public void onFeedbackSent(int state) {
                DCProcessor.postJiraSendToDc(state);
            }
        });
    }
}
