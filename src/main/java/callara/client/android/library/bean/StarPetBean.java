/*
 * Pairs one UserBean with a list of ShareBean posts.
 */
package callara.client.android.library.bean;

import java.util.List;

public class StarPetBean {
    public List<ShareBean> shares;
    public UserBean user;
}
