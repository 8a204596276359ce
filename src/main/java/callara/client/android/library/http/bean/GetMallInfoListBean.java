package callara.client.android.library.http.bean;

import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.MallQuickUrl;
import callara.client.android.library.bean.MallScenesBean;

import java.util.List;

public class GetMallInfoListBean extends BasePageBean {
    public List<AdBean> ads;
    public MallQuickUrl quickUrls;
    public List<MallScenesBean> sceneModels;
}
