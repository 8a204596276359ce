package callara.client.android.library.events.share;

import callara.client.android.library.bean.ShareBean;

public class ShareDeleteEvent {
    public ShareBean share;

    public ShareDeleteEvent(ShareBean share) {
        this.share = share;
    }
}
