package callara.client.android.library.bean;

import java.io.Serializable;

public class ShareReviewBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public int type;
    public UserBean user;
    public UserBean atUser;
    public String content;
    public long createTime;
    public boolean isLocal;
}
