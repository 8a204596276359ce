package callara.client.android.library.db.dao;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.entity.ChatDraftBean;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Row of LocalSqliteHelper.TABLE_NAME_CHATS.
 */
public class ChatModel {

    private Long _id;
    private int chaterType;
    private long chaterId;
    private String chaterIcon;
    private String chaterName;
    private String chaterBody;
    private String lastMsg;
    private long time;
    private long isTop;

    /** Shown with the row, filled in by whoever lists the chats; not stored. */
    public ChatDraftBean draft;
    public int unReadCount;
    public boolean isSendFail;

    public long getIdValue() {
        return _id == null ? 0 : _id;
    }

    /** isTop holds the time the chat was pinned, 0 when it is not. */
    public boolean isTop() {
        return isTop > 0;
    }

    public UserBean getChaterBean() {
        return GsonUtils.getInstance().parseIfNull(UserBean.class, chaterBody);
    }

    /** lastMsg of a chat with a user: the last message as JSON. */
    public MessageModel getMessageModel() {
        return GsonUtils.getInstance().parseIfNull(MessageModel.class, lastMsg);
    }

    /** lastMsg of the notice row: the last notice as JSON. */
    public NoticeModel getNoticeModel() {
        return GsonUtils.getInstance().parseIfNull(NoticeModel.class, lastMsg);
    }

    /** lastMsg of the comment and like rows: the unread count pushed last, as JSON. */
    public ReceiveUnReadMessageCountRequestBody getReceiveUnReadMessageCountRequestBody() {
        return GsonUtils.getInstance().parseIfNull(ReceiveUnReadMessageCountRequestBody.class, lastMsg);
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public int getChaterType() {
        return chaterType;
    }

    public void setChaterType(int chaterType) {
        this.chaterType = chaterType;
    }

    public long getChaterId() {
        return chaterId;
    }

    public void setChaterId(long chaterId) {
        this.chaterId = chaterId;
    }

    public String getChaterIcon() {
        return chaterIcon;
    }

    public void setChaterIcon(String chaterIcon) {
        this.chaterIcon = chaterIcon;
    }

    public String getChaterName() {
        return chaterName;
    }

    public void setChaterName(String chaterName) {
        this.chaterName = chaterName;
    }

    public String getChaterBody() {
        return chaterBody;
    }

    public void setChaterBody(String chaterBody) {
        this.chaterBody = chaterBody;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getIsTop() {
        return isTop;
    }

    public void setIsTop(long isTop) {
        this.isTop = isTop;
    }
}
