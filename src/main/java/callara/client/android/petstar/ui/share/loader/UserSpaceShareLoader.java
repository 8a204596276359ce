/*
 * Declares a class whose single constructor takes a listener typed to share page beans and keeps
 * nothing.
 */
package callara.client.android.petstar.ui.share.loader;

import callara.client.android.library.controller.core.Listener;

public class UserSpaceShareLoader {

    public UserSpaceShareLoader(Listener<SharePageLoader.SharePageBean> listListener) {
    }
}
