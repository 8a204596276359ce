/*
 * Abstract list row for a nearby pet and one of its shares: a pet header, a square share image
 * with a video marker, a like count and the distance. onBindViews looks up the views once.
 * onUpdateViews fills them, wires the header and the like text to one shared click listener, and
 * wires the share image to a single/double-click listener. Both listeners are created with the
 * item and route taps to abstract hooks, passing the item's model and position members, so
 * subclasses decide what a tap on the pet, the like text or the image does.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.NearPetShareBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.moments.MomentsUtil;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LocationUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public abstract class NearPetItem extends AdapterItem<NearPetShareBean> {
    public ImageView mVideoIcon;
    public SimpleDraweeView icon;
    public RoundLetterView mBreedTextView;
    public SimpleDraweeView shareContent;
    public PetstarTextView name;
    public ImageView mSexIcon;
    public TextView mDistanceTv;
    public TextView mTvShareLike;
    public View mHeartView;
    public View mHeartLeftView;
    public View mHeartRightView;
    public View mCenterHeartLikeView;
    public View mTopLayout;

    @Override
    public int getLayoutResId() {
        return R.layout.near_pet_list_item;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mBreedTextView = (RoundLetterView) root.findViewById(R.id.type);
        icon = (SimpleDraweeView) root.findViewById(R.id.icon);
        shareContent = (SimpleDraweeView) root.findViewById(R.id.drawee_view_content);
        name = (PetstarTextView) root.findViewById(R.id.name);
        mSexIcon = (ImageView) root.findViewById(R.id.sex_icon);
        mDistanceTv = (TextView) root.findViewById(R.id.distance);
        // The name cap is the screen width minus 140 dp. On a 1080 px screen where 140 dp is 420
        // px, the name gets 660 px.
        name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app,140));
        mTvShareLike = (TextView) root.findViewById(R.id.like_text);
        mHeartView = root.findViewById(R.id.share_like_heart);
        mHeartLeftView = root.findViewById(R.id.share_like_heart_left);
        mHeartRightView = root.findViewById(R.id.share_like_heart_right);
        mVideoIcon = (ImageView)root.findViewById(R.id.img_video_ic);
        mCenterHeartLikeView = root.findViewById(R.id.like_icon);
        mTopLayout = root.findViewById(R.id.top_layout);

    }

    @Override
    public void onUpdateViews(final NearPetShareBean model, final int position) {
        super.onUpdateViews(model, position);
        PetBean pet = model.pet;
        // Pet views are filled only when a pet is present. With none, the header keeps its prior
        // content.
        if (pet != null) {
            // Unlike the poster rows, the icon is always passed through the 160 WebP rewrite, with
            // no "http" check.
            icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(pet.icon)));
            name.setText(pet.name);
            // Sex is shown as the background of a separate ImageView rather than as a drawable on
            // the name.
            if (pet.isBoy()) {
                mSexIcon.setBackgroundResource(R.drawable.space_pet_sex_boy);
            } else {
                mSexIcon.setBackgroundResource(R.drawable.space_pet_sex_girl);
            }
            if (pet.breed != null) {
                mBreedTextView.setVisibility(View.VISIBLE);
                mBreedTextView.setTitleText(pet.breed.name);
                mBreedTextView.setBackgroundColor(Helper.parseColor(pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
                mBreedTextView.setTitleColor(Helper.parseColor(pet.breed.color, BaseApplication.app.getResources().getColor(R.color.vi)));
            } else {
                mBreedTextView.setVisibility(View.GONE);
            }
        }
        final ShareBean shareBean = model.share;
        if (shareBean != null) {
            // The like count is formatted by MomentsUtil, and the selected state mirrors isLike().
            mTvShareLike.setText(MomentsUtil.getLikeNum(shareBean.likeNum));
            mTvShareLike.setSelected(shareBean.isLike());
            // type 3: video share, shown by its cover attachment
            if (shareBean.type == ShareBean.TYPE_VIDEO){
                mVideoIcon.setVisibility(View.VISIBLE);
                // A video share shows its attachment at the 480 WebP size. Every other type shows
                // the url field instead.
                shareContent.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP480PicUrl(shareBean.attachment)));
            }else {
                mVideoIcon.setVisibility(View.GONE);
                shareContent.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP480PicUrl(shareBean.url)));
            }

        }
        // Tags and listeners are set outside the null checks. A missing pet or share therefore
        // stores a null tag rather than leaving the old one.
        mTopLayout.setTag(pet);
        mTopLayout.setOnClickListener(mOnClickListener);
        // Forces the share image to be square whatever the source picture's shape.
        shareContent.setAspectRatio(1.0f);
        mDistanceTv.setText(LocationUtils.covertSelfDistance(model.distance));

        mTvShareLike.setTag(shareBean);
        mTvShareLike.setOnClickListener(mOnClickListener);

        shareContent.setTag(shareBean);
        // The image's plain click listener is cleared, and taps reach the subclass through the
        // double-click listener registered next, which separates single taps from double taps.
        shareContent.setOnClickListener(null);
        ViewUtils.registerDoubleClickListener(shareContent, mOnDoubleClickListener);
    }

    @Override
    public void onClickItem(NearPetShareBean model, int position) {

    }

    @Override
    public void onLongClickItem(NearPetShareBean model, int position) {

    }
    /**
     * onClickPet, onClickLike and onClickContent are reached from mOnClickListener by view id. The
     * two share hooks below are reached from the image's single/double-click listener.
     */
    protected abstract void onClickPet(NearPetShareBean model, int position);

    protected abstract void onClickLike(NearPetShareBean model, int position);

    protected abstract void onClickContent(NearPetShareBean model, int position);

    protected abstract void OnDoubleClickShare(NearPetShareBean model, int position);

    protected abstract void OnSingleClickShare(NearPetShareBean model, int position);

    /**
     * This is one instance for the item's lifetime, reused across binds. It ignores the view and
     * passes the model and position members, so a hook receives whatever those hold when the tap
     * arrives.
     */
    private ViewUtils.OnDoubleClickListener mOnDoubleClickListener = new ViewUtils.OnDoubleClickListener() {
        @Override
        public void OnSingleClick(View v) {
             OnSingleClickShare(model, position);
        }

        @Override
        public void OnDoubleClick(View v) {
            OnDoubleClickShare(model, position);
        }
    };
    /**
     * Dispatches on the tapped view's id, and any other id is ignored. The tags set in
     * onUpdateViews are not read here.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            if (v.getId() == R.id.top_layout) {
                onClickPet(model, position);
            } else if (v.getId() == R.id.like_text) {
                onClickLike(model, position);
            } else if (v.getId() == R.id.drawee_view_content) {
                onClickContent(model, position);
            }
        }
    };
}
