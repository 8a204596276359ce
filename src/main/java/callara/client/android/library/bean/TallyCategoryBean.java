package callara.client.android.library.bean;

import java.io.Serializable;

public class TallyCategoryBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String name;
    public String icon;
}
