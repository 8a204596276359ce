package callara.client.android.library.events.person;

import callara.client.android.library.bean.UserBean;

public class UserNoteEvent {
    public UserBean user;

    public UserNoteEvent(UserBean user) {
        this.user = user;
    }
}
