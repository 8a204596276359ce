/*
 * Serializable section of a moments recommendation feed; tag holds one of the TYPE_ codes, tagName
 * holds a label, and starPets and shares hold the items.
 */
package callara.client.android.library.http.bean;

import callara.client.android.library.bean.RecommondStarUserBean;
import callara.client.android.library.bean.ShareBean;

import java.io.Serializable;
import java.util.List;

public class MomentsRecomdBean implements Serializable{
    private static final long serialVersionUID = 3824789970332670688L;
    public static final int TYPE_STAR_AND_PETS = 0;
    public static final int TYPE_HOT_LIKE_PETS = 1;
    public static final int TYPE_NEW_COMER_PETS = 2;
    public static final int TYPE_FRIENDS_LIKE_PETS = 3;
    public static final int TYPE_NEAR_PETS = 4;
    public static final int TYPE_ACTIVITY = 5;
    public int tag;
    public String tagName;
    /**
     * Five labels in the order of types 0 through 4; there is no entry at index 5 for
     * TYPE_ACTIVITY.
     */
    public static final String[] TAG_NAMES = {
            "明星与红人", "热赞榜", "新宠露脸", "好友赞过", "附近萌宠"
    };

    public List<RecommondStarUserBean> starPets;
    public List<ShareBean> shares;

}
