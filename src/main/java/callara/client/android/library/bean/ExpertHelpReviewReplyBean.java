package callara.client.android.library.bean;

import java.io.Serializable;

public class ExpertHelpReviewReplyBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public UserBean user;
    public UserBean atUser;
    public String content;
    public long replyTime;
}
