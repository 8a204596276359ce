// Stand-in for ShareSDK: there is no sharing service here; starting it does nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
