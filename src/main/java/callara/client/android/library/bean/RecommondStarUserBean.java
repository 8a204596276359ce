package callara.client.android.library.bean;

public class RecommondStarUserBean extends UserBean {
}
