/*
 * Paged reply whose NewComerBean items sit in friendsLikes, extending BasePageBean.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.NewComerBean;

import java.util.List;

public class GetFriendsLikePetsBean extends BasePageBean {
    public List<NewComerBean> friendsLikes;
}
