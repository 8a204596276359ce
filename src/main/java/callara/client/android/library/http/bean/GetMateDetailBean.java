package callara.client.android.library.http.bean;

import callara.client.android.library.bean.MateDetailBean;

public class GetMateDetailBean {
    public MateDetailBean mateInfo;
    public int isCollect;

    public boolean isCollect() {
        return isCollect == 1;
    }

    public void setCollect(boolean collect) {
        isCollect = collect ? 1 : 0;
    }
}
