package callara.client.android.library.bean;

public class StickerGroupBean {
    public long id;
    public String name;
    public String icon;
    public String content;
}
