package callara.client.android.library.bean;

public class StickerBean {
    public long id;
    public String icon;
    public String image;
}
