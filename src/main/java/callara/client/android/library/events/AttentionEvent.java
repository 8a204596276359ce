package callara.client.android.library.events;

import callara.client.android.library.bean.UserBean;

public class AttentionEvent {
    public UserBean user;

    public AttentionEvent(UserBean user) {
        this.user = user;
    }
}
