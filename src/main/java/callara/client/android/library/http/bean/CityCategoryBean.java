package callara.client.android.library.http.bean;

public class CityCategoryBean {
    public long id;
    public String name;
    public String icon;
}
