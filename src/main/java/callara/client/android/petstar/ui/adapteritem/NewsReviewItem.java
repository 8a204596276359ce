/*
 * Renders one review in a news comment list and routes its taps to overridable hooks. onBindViews
 * finds the row's views once and attaches listeners that read the inherited model field when
 * tapped, so they act on whichever review is bound at that moment. onUpdateViews then fills the
 * views from each NewsReviewBean. Reply and like actions go through onClickReply and onClickLike,
 * and row styling goes through setBackground; all three are empty here, so a subclass supplies the
 * behaviour. Profile launches cast the constructor's Context to Activity, so the item must be
 * built with an Activity.
 */
package callara.client.android.petstar.ui.adapteritem;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.NewsReviewBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.moments.MomentsUtil;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

public class NewsReviewItem extends AdapterItem<NewsReviewBean> {
    public View rootLayoutView;
    public UserAvatarView icon;
    public TextView name;
    public TextView floor;
    public TextView time;
    public TextView city;
    public TextView like;
    public TextView receiveButton;
    public TextView receiveCount;
    /**
     * Used for dialogs, colour lookups and profile launches, and must be an Activity because the
     * avatar and nickname taps cast it.
     */
    private Context mContext;

    public NewsReviewItem(Context context) {
        mContext = context;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_news_review_list_item;
    }

    @Override
    public void onBindViews(View baseItemView) {
        super.onBindViews(baseItemView);
        rootLayoutView = baseItemView.findViewById(R.id.rl_layout);
        icon = (UserAvatarView) baseItemView.findViewById(R.id.icon);
        name = (TextView) baseItemView.findViewById(R.id.name);
        floor = (TextView) baseItemView.findViewById(R.id.floor);
        time = (TextView) baseItemView.findViewById(R.id.time);
        city = (TextView) baseItemView.findViewById(R.id.city);
        like = (TextView) baseItemView.findViewById(R.id.like);
        receiveButton = (TextView) baseItemView.findViewById(R.id.receive_button);
        receiveCount = (TextView) baseItemView.findViewById(R.id.receive_content);

        // A long press on the review text opens a one-entry menu and returns true to consume the
        // press. It returns false, letting the press pass on, when no review is bound.
        receiveCount.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(model != null) {
                    new MaterialDialog.Builder(mContext)
                            .items("复制")
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    // Position 0 is the only entry, so it copies the raw
                                    // model.content to the clipboard, without the reply prefix or
                                    // nickname that may be on screen.
                                    switch (position) {
                                        case 0: {
                                            Helper.setPrimaryClip(BaseApplication.app, model.content);
                                        }
                                        break;
                                    }
                                }
                            }).show();
                    return true;
                }

                return false;
            }
        });

        // A reply is only offered for reviews with an author, so onClickReply never gets a null
        // model or a null user from this button.
        receiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (model != null) {
                    if (model.user != null) {
                        onClickReply(model);
                    }
                }
            }
        });

        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (model != null && model.user != null) {
                    UserSpaceActivity.launch((Activity) mContext, model.user.uid, model.user);
                }
            }
        });

        // Unlike the other listeners, this passes model and position unchecked, so an override of
        // onClickLike must cope with a null model.
        like.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onClickLike(model, position);
            }
        });

        // Called last so an override can style the root after every view has been found.
        setBackground(rootLayoutView);
    }

    /**
     * Empty hook that receives the rl_layout view each time the views are bound.
     */
    public void setBackground(View rootLayoutView) {}

    @Override
    public void onUpdateViews(final NewsReviewBean model, int position) {
        super.onUpdateViews(model, position);

        // Each branch sets or clears every user-dependent view, so a recycled row never keeps the
        // previous author's avatar, name or city.
        if(model.user != null) {
            icon.setImageURI(UriUtils.parseUri(MomentsUtil.getHeadDisplayUrlWebP160(model.user.icon)), model.user.isAuthFlag(), model.user.isAuthFlagSpecial());
            name.setText(model.user.getDisplayName());

            // The city shows only when the name is non-empty and the id is positive. A user with
            // cityName set but cityId 0 has the label hidden.
            if(TextUtils.isEmpty(model.user.cityName) || model.user.cityId <= 0) {
                city.setVisibility(View.GONE);
            } else {
                city.setText(model.user.cityName);
                city.setVisibility(View.VISIBLE);
            }
        } else {
            icon.setImageURI(null, false, false);
            name.setText("");
            city.setVisibility(View.GONE);
        }

        // Floor 5 shows as 5楼. Below, likeNum 12 shows as 点赞(12), with its colour and icon chosen
        // by isLiked.
        floor.setText(model.floor + "楼");
        time.setText(TimeUtils.timeFormat(model.reviewTime));
        like.setText(String.format("点赞(%d)", model.likeNum));
        like.setTextColor(model.isLiked() ? mContext.getResources().getColor(R.color.vi) : mContext.getResources().getColor(R.color.c999999));
        ViewUtils.setLeftDrawable(like, model.isLiked() ? R.drawable.ic_like : R.drawable.ic_unlike);

        // A reply to a user with a non-zero uid is shown as 回复 nickname : content; otherwise the
        // plain content is shown.
        if(model.atUser != null && model.atUser.uid != 0) {
            SimplifySpanBuild spanBuild = new SimplifySpanBuild(mContext, receiveCount);
            spanBuild.appendNormalText("回复 ");
            SpecialTextUnit clickNickName = new SpecialTextUnit(model.atUser.nickName);
            // These span listeners capture the model parameter, not the field, so they act on the
            // review that was bound when the text was built.
            clickNickName.setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {
                @Override
                public void onClick(TextView widget, String clickText) {
                    UserSpaceActivity.launch((Activity) mContext, model.atUser.uid, model.atUser);
                }
            }).setPressBgColor(mContext.getResources().getColor(R.color.clickoverlay)));
            clickNickName.setSpecialTextColor(mContext.getResources().getColor(R.color.c507daf));
            spanBuild.appendSpecialUnit(clickNickName);
            spanBuild.appendNormalText(" : ");
            SpecialTextUnit clickReplyMsg = new SpecialTextUnit(model.content);
            // Tapping the message part calls the same reply hook as the reply button, and also
            // only when the review has an author.
            clickReplyMsg.setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {
                @Override
                public void onClick(TextView widget, String clickText) {
                    if(model.user != null) {
                        onClickReply(model);
                    }
                }
            }).setPressBgColor(mContext.getResources().getColor(R.color.clickoverlay)));
            clickReplyMsg.setSpecialTextColor(mContext.getResources().getColor(R.color.black));
            spanBuild.appendSpecialUnit(clickReplyMsg);
            receiveCount.setText(spanBuild.build());
        } else {
            receiveCount.setText(model.content);
        }
    }

    @Override
    public void onClickItem(NewsReviewBean model, int position) {}

    @Override
    public void onLongClickItem(NewsReviewBean model, int position) {}

    /**
     * Empty hooks; a subclass decides what replying and liking do.
     */
    public void onClickReply(NewsReviewBean model) {}

    public void onClickLike(NewsReviewBean model, int position) {}
}
