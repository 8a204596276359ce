package callara.client.android.library.http.bean;

import callara.client.android.library.bean.PosterBean;

import java.util.List;

public class GetMyPostsBean extends BasePageBean {
    public List<PosterBean> postList;
}
