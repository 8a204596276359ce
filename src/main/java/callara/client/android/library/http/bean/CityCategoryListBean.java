package callara.client.android.library.http.bean;

import java.util.List;

public class CityCategoryListBean {
    public List<CityCategoryBean> categoryList;
}
