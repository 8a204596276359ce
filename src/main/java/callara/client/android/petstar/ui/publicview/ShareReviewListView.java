/*
 * Shows up to three comment previews under a share. initLayout builds three text rows with
 * margins, tagged 0 to 2. bindData fills each row from shareBean.reviews. A row reads as a
 * clickable, coloured nickname followed by ": content". A reply-type review reads instead as the
 * author, the fixed 回复 text, then the replied-to user, with both names clickable. Tapping a name
 * opens that user's space. Tapping the row opens the share detail aimed at the commenter, unless
 * InterceptUtils.interceptAvatar() returns true. Rows without a review are hidden.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;

import java.util.List;

public class ShareReviewListView extends LinearLayout {
    private LayoutInflater mLayoutInflater;
    /**
     * bindData looks up rows 0 up to this count minus one, while initLayout always builds rows 0
     * to 2.
     */
    public static int mReviewItemMaxNum = 3;

    public ShareReviewListView(Context context) {
        super(context);
        initLayout();
    }

    public ShareReviewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }


    private void initLayout() {
        mLayoutInflater = LayoutInflater.from(getContext());
        for (int i = 0; i < 3; i++) {
            PetstarTextView itemView = (PetstarTextView) mLayoutInflater.inflate(R.layout.share_list_review_item, null);
            // Each row spans the width, with 12dp side margins and 8dp below.
            LinearLayout.LayoutParams itemViewParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int leftMargin = ScreenUtils.dp2px(getContext(), 12);
            int rightMargin = ScreenUtils.dp2px(getContext(), 12);
            int bottomMargin = ScreenUtils.dp2px(getContext(), 8);
            itemViewParams.setMargins(leftMargin, 0, rightMargin, bottomMargin);
            itemView.setLayoutParams(itemViewParams);
            addView(itemView);
            itemView.setTag(i);
        }
    }

    public void bindData(final Activity activity, final ShareBean shareBean) {
        List<ShareReviewBean> reviews = shareBean.reviews;
        for (int i = 0; i < mReviewItemMaxNum; i++) {
            PetstarTextView review = (PetstarTextView) findViewWithTag(i);
            // Made visible first, so a row hidden by an earlier bind comes back when a review now
            // exists for it.
            review.setVisibility(View.VISIBLE);
            if (reviews != null && i < reviews.size()) {
                final ShareReviewBean reviewBean = reviews.get(i);
                // Newlines are removed from the bean itself, so the change also persists in the
                // list held by shareBean.
                reviewBean.user.nickName = StringUtils.filterNewline(reviewBean.user.nickName);
                // Only type 2 with a non-null atUser uses the reply format; a type 2 review
                // without atUser falls back to the plain format. For author "Amy", replied-to user
                // "Bob" and content "hi", the row reads "Amy回复 Bob : hi".
                if (reviewBean.type == 2 && reviewBean.atUser != null) {
                    reviewBean.atUser.nickName = StringUtils.filterNewline(reviewBean.atUser.nickName);
                    SimplifySpanBuild simplifySpanBuild = new SimplifySpanBuild(getContext(), review);
                    SpecialTextUnit specialTextUnit1 = new SpecialTextUnit(reviewBean.user.nickName)
                            .setSpecialClickableUnit(new SpecialClickableUnit(new UserClickSpan(activity, reviewBean.user)))
                            .setSpecialTextColor(getResources().getColor(R.color.c507daf));
                    simplifySpanBuild.appendSpecialUnit(specialTextUnit1);
                    simplifySpanBuild.appendNormalText("回复 ");
                    SpecialTextUnit specialTextUnit2 = new SpecialTextUnit(reviewBean.atUser.nickName)
                            .setSpecialClickableUnit(new SpecialClickableUnit(new UserClickSpan(activity, reviewBean.atUser)))
                            .setSpecialTextColor(getResources().getColor(R.color.c507daf));
                    simplifySpanBuild.appendSpecialUnit(specialTextUnit2);
                    simplifySpanBuild.appendNormalText(" : " + reviewBean.content);
                    review.setText(simplifySpanBuild.build());
                } else {
                    SimplifySpanBuild simplifySpanBuild = new SimplifySpanBuild(getContext(), review);
                    SpecialTextUnit specialTextUnit1 = new SpecialTextUnit(reviewBean.user.nickName)
                            .setSpecialClickableUnit(new SpecialClickableUnit(new UserClickSpan(activity, reviewBean.user)))
                            .setSpecialTextColor(getResources().getColor(R.color.c507daf));
                    simplifySpanBuild.appendSpecialUnit(specialTextUnit1);
                    simplifySpanBuild.appendNormalText(" : " + reviewBean.content);
                    review.setText(simplifySpanBuild.build());
                }
                // The name spans open user pages; this listener covers taps on the rest of the
                // row.
                review.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if(!InterceptUtils.interceptAvatar()){
                            ShareDetailActivity.launchToCommentUser(activity, shareBean.id, reviewBean.user, reviewBean.id);
                        }
                    }
                });
            } else {
                review.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Span listener that opens the given user's space page from the given activity.
     */
    private class UserClickSpan implements OnClickableSpanListener {
        private UserBean userBean;
        private Activity activity;

        public UserClickSpan(Activity activity, UserBean userBean) {
            this.userBean = userBean;
            this.activity = activity;
        }

        @Override
        public void onClick(TextView tv, String clickText) {
            UserSpaceActivity.launch(activity,userBean.uid,userBean);
        }
    }
}
