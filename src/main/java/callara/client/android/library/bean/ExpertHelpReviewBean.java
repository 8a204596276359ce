package callara.client.android.library.bean;

import java.io.Serializable;
import java.util.List;

public class ExpertHelpReviewBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public int type;
    public UserBean user;
    public String content;
    public long reviewTime;
    public int cell;
    public int isExpert;
    public int isUseful;
    public int usefulCount;
    public int replyCount;
    public List<ExpertHelpReviewReplyBean> replyList;
    public int separationType;

    public boolean isUseful() {
        return isUseful == 1;
    }

    public void setUseful(boolean useful) {
        isUseful = useful ? 1 : 0;
    }
}
