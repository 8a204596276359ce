package callara.client.android.library.bean;

import java.io.Serializable;

public class TallyBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long tallybookId;
    public String name;
    public String icon;
    public String url;
    public String content;
    public long money;
    public long createTime;
    public long dayTotal;
    public long yearTotal;
    public int type;
    public int index;
    public boolean isDisplayYear;

    public boolean isTotal() {
        return type == 1;
    }
}
