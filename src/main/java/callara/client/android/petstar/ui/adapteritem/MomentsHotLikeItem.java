package callara.client.android.petstar.ui.adapteritem;

import callara.client.android.library.http.bean.MomentsRecomdBean;

/**
 * The hot likes section: its "more" link opens one fixed page, whatever the section.
 */
public abstract class MomentsHotLikeItem extends MomentsCommonItem {

    @Override
    public void onClickMore(MomentsRecomdBean model) {
        onClickMore();
    }

    public abstract void onClickMore();
}
