package callara.client.android.library.bean;

public class FaceChildBean {
    public long id;
    public String name;
    public String icon_path;
    public String image_path;
}
