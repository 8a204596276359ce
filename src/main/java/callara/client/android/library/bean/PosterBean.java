/*
 * Holds one post of a numbered type, with its body stored as the untyped post object. Each getter
 * converts post lazily: it serializes post, parses the text as the target bean, and caches the
 * result in its own field so later calls skip the work. A null result is not cached and is retried
 * on the next call. Replacing post after a bean has been cached leaves the old bean in place.
 */
package callara.client.android.library.bean;

import yourpet.client.android.corelibrary.GsonUtils;

public class PosterBean {

    /**
     * 类型，1-专家助手，2-物品领养，3-宠物百科，4-配种求偶，5-宠物商家，8-自营商品
     */
    public int type;
    public Object post;

    private ExpertHelpBean expertHelpBean;
    private AdoptDetailBean adoptDetailBean;
    private MateDetailBean mateDetailBean;

    /**
     * Returns a meaningful bean only when type marks an expert-help post; the conversion itself
     * does not check type.
     */
    public ExpertHelpBean getExpertHelpBean() {
        if (expertHelpBean == null) {
            String str = GsonUtils.getInstance().parseIfNull(post);
            expertHelpBean = GsonUtils.getInstance().parseIfNull(ExpertHelpBean.class, str);
        }
        return expertHelpBean;
    }

    public AdoptDetailBean getAdoptDetailBean() {
        if (adoptDetailBean == null) {
            String str = GsonUtils.getInstance().parseIfNull(post);
            adoptDetailBean = GsonUtils.getInstance().parseIfNull(AdoptDetailBean.class, str);
        }
        return adoptDetailBean;
    }

    public MateDetailBean getMateDetailBean() {
        if (mateDetailBean == null) {
            String str = GsonUtils.getInstance().parseIfNull(post);
            mateDetailBean = GsonUtils.getInstance().parseIfNull(MateDetailBean.class, str);
        }
        return mateDetailBean;
    }
}
