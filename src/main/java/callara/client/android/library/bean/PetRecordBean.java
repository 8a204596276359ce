package callara.client.android.library.bean;

public class PetRecordBean {
    public long recordId;
    public int type;
    public String content;
    public String icon;
    public String url;
    public long createTime;

    public PetRecordBean() {
    }

    public PetRecordBean(ShareBean share) {
        recordId = share.id;
        type = share.type == ShareBean.TYPE_VIDEO ? 3 : 2;
        content = share.content;
        url = share.url;
        createTime = share.createTime;
    }

    public ShareBean toShareBean(UserBean user, PetBean pet) {
        ShareBean share = new ShareBean();
        share.id = recordId;
        share.type = type == 3 ? ShareBean.TYPE_VIDEO : ShareBean.TYPE_IMAGE;
        share.content = content;
        share.url = url;
        share.createTime = createTime;
        share.user = user;
        share.pet = pet;
        return share;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PetRecordBean)) {
            return false;
        }
        PetRecordBean other = (PetRecordBean) o;
        return recordId == other.recordId && type == other.type;
    }

    @Override
    public int hashCode() {
        return (int) (recordId ^ (recordId >>> 32)) * 31 + type;
    }
}
