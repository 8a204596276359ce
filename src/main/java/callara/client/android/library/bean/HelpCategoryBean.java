package callara.client.android.library.bean;

public class HelpCategoryBean {
    public int type;
    public String name;
    public String icon;
    public String smallIcon;
}
