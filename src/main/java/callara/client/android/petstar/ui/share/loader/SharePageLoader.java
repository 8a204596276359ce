/*
 * Declares a class whose only member is a nested holder pairing a list of share beans with an int
 * count.
 */
package callara.client.android.petstar.ui.share.loader;

import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class SharePageLoader {

    public static class SharePageBean {
        public List<ShareBean> shares;
        public int count;
    }
}
