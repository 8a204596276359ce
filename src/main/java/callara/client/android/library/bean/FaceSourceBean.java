package callara.client.android.library.bean;

import java.util.List;

public class FaceSourceBean {
    public long package_id;
    public String icon;
    public List<FaceChildBean> maps;
}
