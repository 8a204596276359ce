/*
 * Carries the UserBean given at construction in a public field.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.UserBean;

public class BlackEvent {
    public UserBean user;

    public BlackEvent(UserBean user) {
        this.user = user;
    }
}
