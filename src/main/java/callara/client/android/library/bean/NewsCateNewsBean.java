/*
 * Extends BasePageBean and adds one news category's banner list and its list of news items.
 */
package callara.client.android.library.bean;

import callara.client.android.library.http.bean.BasePageBean;

import java.io.Serializable;
import java.util.List;

public class NewsCateNewsBean extends BasePageBean implements Serializable {

    private static final long serialVersionUID = -4501960490327763848L;

    public List<NewsCateBannerBean> banners;
    public List<NewsBean> newsList;

}
