/*
 * Shows a read-only pet card: pet name, age, breed and sex, the owner's name, avatar and sex, and
 * counts of shares and likes. All of it comes from a GetPetDetailBean and a UserBean passed in
 * through the Intent. onCreate registers ThirdShareModule, reads both beans and then fills the
 * title bar, views and data, in that order. The title bar's share button opens an action sheet.
 * The picked position goes to downloadPicAndShare, which prepares an image file where a platform
 * needs one, and then to share, which builds the texts and a per-platform card link before calling
 * the matching ThirdShareModule method.
 */
package callara.client.android.petstar.ui.pet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.FrescoUtils;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.drawable.GradientDrawable;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class PetCardActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    /**
     * The open share sheet, or null once the user has picked an item or cancelled.
     */
    private ActionShareView mActionShareView;
    private UserAvatarView mUserIcon;
    private SimpleDraweeView mPetIcon;
    private TextView mAgeTextView;
    private TextView mNicknameTextView;
    private TextView mBreedTextView;
    private SimpleDraweeView mPetCard;
    private TextView mShareCountTextView;
    private TextView mLikeCountTextView;
    private TextView mUserNameTextView;

    /**
     * Pet details read from the Intent. Sharing and showing data both do nothing unless it and its
     * pet are non-null.
     */
    private GetPetDetailBean mPetDetailBean;
    private UserBean mUserBean;
    private View mIconBgView;

    /**
     * Both beans must be Serializable, because onCreate reads them back with getSerializableExtra.
     */
    public static void launch(Activity from, GetPetDetailBean petDetailBean, UserBean userBean) {
        Intent intent = new Intent(from, PetCardActivity.class);
        intent.putExtra("petDetailBean", petDetailBean);
        intent.putExtra("userBean", userBean);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any share, since every share path goes through getThirdShareModule().
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_pet_card);
        mPetDetailBean = (GetPetDetailBean) getIntent().getSerializableExtra("petDetailBean");
        mUserBean = (UserBean) getIntent().getSerializableExtra("userBean");
        initTitleBar();
        initView();
        initData();
    }


    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightView("分享");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showShareView();
            }
        });
    }

    private void showShareView() {
        // The sheet can be dismissed by touching outside it, which arrives as onCancle.
        mActionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true).show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                mActionShareView = null;
                downloadPicAndShare(position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
            }
        });
    }

    // positions: 0 weibo, 1 QQ, 2 QZone, 3 wechat, 4 wechat moments
    private void downloadPicAndShare(final int position) {
        // Weibo, WeChat and Moments receive a local File, so for those positions the pet icon is
        // first downloaded at S100 size. QQ and QZone take an image URL instead, so share gets
        // null for them. Example: position 3 with a pet icon downloads it and shares that file;
        // position 1 calls share(null, 1) straight away.
        if (mPetDetailBean != null && mPetDetailBean.pet != null) {
            if (position == 3 || position == 4 || position == 0) {
                String petIconUrl = ImageDisplayer.getS100PicUrl(mPetDetailBean.pet.icon);

                if (!TextUtils.isEmpty(petIconUrl)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), petIconUrl, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... params) {
                            share(result, position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            // If the download fails, the bundled logo file is shared instead, so
                            // positions 0, 3 and 4 always reach share with a non-null file.
                            share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                        }
                    });

                } else {
                    // An empty icon URL also falls back to the logo file, with no download.
                    share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                }
            } else {
                share(null, position);
            }
        }
    }

    private void share(File shareImageFile, int position) {
        // The statistics event is recorded for every call, before the position is checked, so
        // positions outside 0–4 log the event but share nothing.
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13052));

        // Example: a pet named Mimi with shareCount 12 and likeNum 30 gives the title "Mimi的宠物主页"
        // and a description starting "分享了12个瞬间,获得了30个赞".
        String title = mPetDetailBean.pet.name + "的宠物主页";
        String iconImage = ImageDisplayer.getS100PicUrl(mPetDetailBean.pet.icon);
        String desc = "分享了" + mPetDetailBean.shareCount + "个瞬间,获得了" + mPetDetailBean.likeNum + "个赞,快来给我点赞哦";

        if (position == 0) {
            // Each platform branch builds the card link from the owner's uid, the login code and
            // the pet id, plus its own SHARE_FROM value, so the link carries which platform it was
            // shared from.
            String shareLinkUrl = WebUrlConfig.getPetCardWebUrl(mUserBean.uid, getLoginAccount().getCode(), mPetDetailBean.pet.id, WebUrlConfig.SHARE_FROM_WEIBO);
            StringBuilder sb = new StringBuilder();
            // The Weibo post is a single line of text: "分享了", the title, a space, the link, then a
            // mention. No image is passed.
            sb.append("分享了").append(title).append(" ").append(shareLinkUrl).append(" @ExamplePets");
            getThirdShareModule().shareToWeibo(sb.toString(), null, new ShareUtils.PlatformShareListener() {
                @Override
                public void onCancel(String platformName) {

                }

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }
            });
        } else if (position == 1) {
            // Without a pet icon URL, the logo path is used as the image. The boolean passed next
            // is true exactly in that case.
            String imageUrl = TextUtils.isEmpty(iconImage) ? ThirdShareModule.LOGO_IMAGE_PATH : iconImage;
            String targetUrl = WebUrlConfig.getPetCardWebUrl(mUserBean.uid, getLoginAccount().getCode(), mPetDetailBean.pet.id, WebUrlConfig.SHARE_FROM_QQ);
            getThirdShareModule().shareToQQ(title, desc, imageUrl, targetUrl,
                    TextUtils.isEmpty(iconImage), new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        } else if (position == 2) {
            String imageUrl = TextUtils.isEmpty(iconImage) ? ThirdShareModule.LOGO_IMAGE_PATH : iconImage;
            String targetUrl = WebUrlConfig.getPetCardWebUrl(mUserBean.uid, getLoginAccount().getCode(), mPetDetailBean.pet.id, WebUrlConfig.SHARE_FROM_QZONE);
            // QZone gets a single space in its first text slot and the title next. The description
            // is not used here.
            getThirdShareModule().shareToQZone(" ", title, imageUrl, targetUrl,
                    TextUtils.isEmpty(iconImage), new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        } else if (position == 3) {
            String targetUrl = WebUrlConfig.getPetCardWebUrl(mUserBean.uid, getLoginAccount().getCode(), mPetDetailBean.pet.id, WebUrlConfig.SHARE_FROM_WECHAT);
            // The WeChat branches read shareImageFile.getAbsolutePath(), which relies on
            // downloadPicAndShare always supplying a file for positions 3 and 4.
            getThirdShareModule().shareToWechat(title, desc, shareImageFile.getAbsolutePath(),
                    targetUrl, 4, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        } else if (position == 4) {
            String targetUrl = WebUrlConfig.getPetCardWebUrl(mUserBean.uid, getLoginAccount().getCode(), mPetDetailBean.pet.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS);
            // Moments gets a single space in place of the description.
            getThirdShareModule().shareToWechatMoments(title, " ", shareImageFile.getAbsolutePath(),
                    targetUrl, 4, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        }


    }

    private void initView() {
        mNicknameTextView = (TextView) findViewById(R.id.nickname);
        mAgeTextView = (TextView) findViewById(R.id.age);
        mBreedTextView = (TextView) findViewById(R.id.breed);

        mShareCountTextView = (TextView) findViewById(R.id.share_num);
        mLikeCountTextView = (TextView) findViewById(R.id.like_num);

        mUserNameTextView = (TextView) findViewById(R.id.user_name);

        mUserIcon = (UserAvatarView) findViewById(R.id.user_icon);
        mPetIcon = (SimpleDraweeView) findViewById(R.id.icon);

        mPetCard = (SimpleDraweeView) findViewById(R.id.pet_card);
        // The card background is a fixed WebP loaded from the app's assets, independent of the
        // pet.
        mPetCard.setImageURI(FrescoUtils.getUriFromAsset(getContext(), "pet_card.webp"));

        mIconBgView = findViewById(R.id.icon_bg);
    }

    private void initData() {
        // Apart from the null checks on the detail bean and its pet, this method requires
        // mUserBean and pet.breed to be non-null, because both are dereferenced directly.
        if (mPetDetailBean != null && mPetDetailBean.pet != null) {
            mNicknameTextView.setText(mPetDetailBean.pet.name);
            mAgeTextView.setText(TimeUtils.getPetAge(mPetDetailBean.pet.birthday));
            mBreedTextView.setText(mPetDetailBean.pet.breed.name);
            // Appending "" turns the numeric counts into text, so setText receives a String.
            mShareCountTextView.setText(mPetDetailBean.shareCount + "");
            mLikeCountTextView.setText(mPetDetailBean.likeNum + "");

            mUserNameTextView.setText(mUserBean.nickName);
            mUserIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mUserBean.icon)),
                    mUserBean.isAuthFlag(),
                    mUserBean.isAuthFlagSpecial());
            // Any pet for which isBoy() is false gets the girl marker. The same rule applies to
            // the owner below.
            if (mPetDetailBean.pet.isBoy()) {
                ViewUtils.setRightDrawable(mNicknameTextView, R.drawable.space_pet_sex_boy);
            } else {
                ViewUtils.setRightDrawable(mNicknameTextView, R.drawable.space_pet_sex_girl);
            }

            if (mUserBean.isBoy()) {
                ViewUtils.setRightDrawable(mUserNameTextView, R.drawable.icon_space_boy);
            } else {
                ViewUtils.setRightDrawable(mUserNameTextView, R.drawable.icon_space_girl);
            }

            mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mPetDetailBean.pet.icon)));
            // The icon background is a GradientDrawable created for this context, set on each
            // call.
            mIconBgView.setBackgroundDrawable(new GradientDrawable(getContext()));
        }
    }
}
