// Stand-in for ShareSDK, the share platforms' service: no platform's app is on this phone, so each platform refuses what it is asked.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }

    /** The platform of this name (QQ, QZone, SinaWeibo, Wechat, ...). */
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
