// Stand-in for ShareSDK, the share platforms' service: no platform's app is on this phone, so each platform refuses what it is asked.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static final Map<String, Platform> sPlatforms = new HashMap<>();

    public static void initSDK(Context context) {
    }

    /** The platform of this name (QQ, QZone, SinaWeibo, Wechat, ...), the same one each time. */
    public static synchronized Platform getPlatform(String name) {
        if (!sPlatforms.containsKey(name)) {
            sPlatforms.put(name, new Platform(name));
        }
        return sPlatforms.get(name);
    }
}
