package callara.client.android.library.events.share;

import callara.client.android.library.bean.ShareBean;

public class SharePublishEvent {
    public ShareBean share;

    public SharePublishEvent(ShareBean share) {
        this.share = share;
    }
}
