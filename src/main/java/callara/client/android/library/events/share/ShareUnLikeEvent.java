package callara.client.android.library.events.share;

import callara.client.android.library.bean.ShareBean;

public class ShareUnLikeEvent {
    public ShareBean share;

    public ShareUnLikeEvent(ShareBean share) {
        this.share = share;
    }
}
