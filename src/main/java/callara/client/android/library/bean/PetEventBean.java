package callara.client.android.library.bean;

public class PetEventBean {
    public long id;
    public String content;
    public String icon;
}
