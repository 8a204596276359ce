package callara.client.android.library.bean;

public class FaceDetailMapsBean {
    public String icon;
    public String image;
}
