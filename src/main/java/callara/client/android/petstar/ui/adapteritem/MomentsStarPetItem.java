package callara.client.android.petstar.ui.adapteritem;

import callara.client.android.library.bean.RecommondStarUserBean;
import callara.client.android.library.http.bean.MomentsRecomdBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The stars section: shows the avatars of its star users instead of share pictures.
 */
public abstract class MomentsStarPetItem extends MomentsHotLikeItem {

    @Override
    protected List<String> getIconUrls(MomentsRecomdBean model) {
        List<String> urls = new ArrayList<>();
        if (model.starPets != null) {
            for (RecommondStarUserBean user : model.starPets) {
                urls.add(user.icon);
            }
        }
        return urls;
    }
}
