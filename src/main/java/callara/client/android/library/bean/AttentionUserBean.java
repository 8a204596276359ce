package callara.client.android.library.bean;

public class AttentionUserBean {
    public UserBean user;
    public boolean isCommon;

    @Override
    public boolean equals(Object o) {
        return o instanceof AttentionUserBean && user != null && user.equals(((AttentionUserBean) o).user);
    }

    @Override
    public int hashCode() {
        return user == null ? 0 : user.hashCode();
    }
}
