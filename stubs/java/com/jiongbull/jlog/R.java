// Stand-in for the JLog library's R: its id "icon" is the app's id of that name.
package com.jiongbull.jlog;

public final class R {
    public static final class id {
        public static final int icon = callara.client.android.petstar.R.id.icon;
    }
}
