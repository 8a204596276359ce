/*
 * Recommendation reply with one list of RecommondStarUserBean items and four separate ShareBean
 * lists, one per field name, with no logic.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.RecommondStarUserBean;
import callara.client.android.library.bean.ShareBean;

import java.util.List;

public class GetRecommendPetList {
    public List<RecommondStarUserBean> starPets;
    public List<ShareBean> friendsLikes;
    public List<ShareBean> hotLikes;
    public List<ShareBean> newPets;
    public List<ShareBean> nearPets;

}
