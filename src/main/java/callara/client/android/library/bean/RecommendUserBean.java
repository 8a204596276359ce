package callara.client.android.library.bean;

import java.io.Serializable;

public class RecommendUserBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public UserBean user;
    public ShareBean share;
    public String source;
    public String sourceColor;
}
