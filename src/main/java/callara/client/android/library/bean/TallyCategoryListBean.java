package callara.client.android.library.bean;

import java.util.List;

public class TallyCategoryListBean {
    public List<TallyCategoryBean> categoryList;
}
