/*
 * Carries the UserBean passed at construction in a public, reassignable field.
 */
package callara.client.android.library.events;

import callara.client.android.library.bean.UserBean;

public class UnSpecialAttentionEvent {

    public UserBean user;

    public UnSpecialAttentionEvent(UserBean user){
        this.user = user;
    }

}
