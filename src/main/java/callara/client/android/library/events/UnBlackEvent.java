/*
 * Carries the UserBean given at construction in a public field.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.UserBean;

public class UnBlackEvent {
    public UserBean user;

    public UnBlackEvent(UserBean user){
        this.user = user;
    }

}
