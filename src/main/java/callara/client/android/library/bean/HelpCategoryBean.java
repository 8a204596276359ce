package callara.client.android.library.bean;

import java.io.Serializable;

public class HelpCategoryBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public String name;
    public String icon;
    public String smallIcon;
}
