package callara.client.android.library.bean;

import java.io.Serializable;

public class NewsCateBannerBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long newsId;
    public String title;
    public String icon;
    public int showType;
}
