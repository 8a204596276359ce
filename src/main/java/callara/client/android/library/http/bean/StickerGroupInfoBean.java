package callara.client.android.library.http.bean;

import callara.client.android.library.bean.StickerBean;

import java.util.List;

public class StickerGroupInfoBean {
    public String name;
    public String icon;
    public String content;
    public List<StickerBean> stickers;
}
