package callara.client.android.library.http.bean;

import callara.client.android.library.bean.NewsCatesBean;

import java.io.Serializable;
import java.util.List;

public class NewsCatesListBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<NewsCatesBean> cateList;
    public List<NewsCatesBean> defaultList;
}
