package callara.client.android.library.bean;

public class KnowledgeBean {
    public long id;
    public int type;
    public String name;
    public String icon;
    public String summary;
    public String redirectUrl;
}
