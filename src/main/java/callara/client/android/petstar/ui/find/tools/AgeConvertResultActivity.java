/*
 * Shows the human-age result from a conversion and lets the user share it. onCreate reads the pet
 * type, age text, optional weight text and the AgeConvertBean from the Intent, and closes at once
 * if the bean is missing or the type is negative. It then inflates a dog or cat layout.
 * refreshData formats humanAge into a years label and builds mShareContent from that label.
 * share() depends on that content: it opens a share sheet, and each of five item positions sends
 * mShareContent to a different platform through ThirdShareModule.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.AgeConvertBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.LimitStringUtil;
import callara.client.android.uilibrary.utils.ToastUtils;

public class AgeConvertResultActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private TextView mBodySizeTextView;
    private TextView mMonthsTextView;
    private TextView mAgeTextView;

    private AgeConvertBean mAgeConvertBean;
    /**
     * This is the size label text from the input page. It is only present when the dog overload of
     * launch was used, and only the dog branch of refreshData reads it.
     */
    private String mWeight;
    private int mPetType;
    /**
     * This is the age as display text, copied from the picker label on the input page and shown as
     * is.
     */
    private String mPetBrithMonth;

    /**
     * Set by refreshData and read by every share branch, so share must not run before refreshData.
     */
    private String mShareContent;

    /**
     * This cat overload leaves out the weight extra, so getStringExtra("weight") returns null on
     * this page.
     */
    public static void launch(Activity activity,int type, String ageText, AgeConvertBean result) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AgeConvertResultActivity.class)
                    .putExtra("petType", type)
                    .putExtra("petBrithMonth", ageText)
                    .putExtra("result", result)
            );
        }
    }

    /**
     * This dog overload also carries the size label text. Extra keys must match the ones read in
     * onCreate.
     */
    public static void launch(Activity activity, int type, String ageText, String weight, AgeConvertBean result) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AgeConvertResultActivity.class)
                    .putExtra("petType", type)
                    .putExtra("petBrithMonth", ageText)
                    .putExtra("weight", weight)
                    .putExtra("result", result)
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAgeConvertBean = (AgeConvertBean) getIntent().getSerializableExtra("result");
        mWeight = getIntent().getStringExtra("weight");
        // The default of -1 marks a missing type. The check below then closes the page before any
        // layout is set.
        mPetType = getIntent().getIntExtra("petType", -1);
        mPetBrithMonth = getIntent().getStringExtra("petBrithMonth");
        if (mAgeConvertBean != null && mPetType >= 0) {
            // The share module is registered before it is used. share() reaches it through
            // getThirdShareModule().
            registerModule(ThirdShareModule.class);
            // The layout must be set before initTitleBar and the findViewById calls, because both
            // dog and cat layouts are expected to provide the same view ids.
            if (mPetType == AgeConvertActivity.PET_TYPE_DOG) {
                setContentView(R.layout.activity_age_convert_result_dog);
            } else if (mPetType == AgeConvertActivity.PET_TYPE_CAT) {
                setContentView(R.layout.activity_age_convert_result_cat);
            }
            initTitleBar();
            mBodySizeTextView = (TextView) findViewById(R.id.body_size);
            mMonthsTextView = (TextView) findViewById(R.id.months);
            mAgeTextView = (TextView) findViewById(R.id.age);

            getUIModule().setViewInertOnClickListener(R.id.share, new OnClickListener() {
                @Override
                public void onClickNotFast(View view) {
                    share();
                }
            });
            refreshData();
        } else {
            finish();
        }
    }

    /**
     * humanAge is treated as a count of months. A remainder above zero is shown as "y and a half"
     * rather than rounded. For example, 30 gives y=2 and m=6, shown as 2岁半; 25 gives m=1 and is
     * also shown as 2岁半; 24 gives 2岁.
     */
    private void refreshData() {
        mMonthsTextView.setText(mPetBrithMonth);
        int m = mAgeConvertBean.humanAge % 12;
        int y = mAgeConvertBean.humanAge / 12;
        if (m > 0) {
            mAgeTextView.setText(y + "岁半");
        } else {
            mAgeTextView.setText(y + "岁");
        }
        // Only the dog layout gets the size label. Both branches build the share text from the age
        // label just set, so the order matters.
        if (mPetType == AgeConvertActivity.PET_TYPE_DOG) {
            mBodySizeTextView.setText(mWeight);
            mShareContent = "我的狗狗相当于人类年龄的" + mAgeTextView.getText().toString();
        } else if (mPetType == AgeConvertActivity.PET_TYPE_CAT) {
            mShareContent = "我的猫咪相当于人类年龄的" + mAgeTextView.getText().toString();
        }
    }

    /**
     * The sheet closes when the user touches outside it. The listener is attached after show()
     * returns, and the item position decides the target.
     */
    private void share() {
        ActionShareView actionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();

       actionShareView.setActionShareListener(new ActionShareView.ActionShareListener(){
           @Override
           public void onItemClick(int position) {
               super.onItemClick(position);
               // This title is used by the position 0 and 3 branches. Position 2 passes a single
               // space as its title, and position 4 passes a single space as its second argument,
               // with the content placed first.
               String title = "我分享了有宠的宠物年龄转换";
               if(position ==0){
                   // Position 0 sends one text string: the title, the share content in quotes
                   // capped at 140 by LimitStringUtil, a site link, and a fixed mention. No image
                   // is passed (null).
                   StringBuilder content = new StringBuilder();
                   content.append(title)
                           .append(" “")
                           .append(LimitStringUtil.limitString(mShareContent, 140))
                           .append("” ")
                           .append(WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WEIBO))
                           .append(" @ExamplePetOfficial");

                   getThirdShareModule().shareToWeibo(content.toString(), null, new ShareUtils.PlatformShareListener() {
                       @Override
                       public void onComplete(String platformName) {
                           ToastUtils.show(getContext(), "分享成功");
                       }

                       @Override
                       public void onError(String platformName, Throwable error) {
                           ToastUtils.show(getContext(), "分享失败");
                       }

                       // Cancelling shows nothing. Only completion and error show a toast, and
                       // this holds in all five branches.
                       @Override
                       public void onCancel(String platformName) {

                       }
                   });
               } else if (position == 1) {

                   // Positions 1 and 2 pass the module's logo image path, a site URL tagged for
                   // that target, and true.
                   getThirdShareModule().shareToQQ(
                           title,
                           mShareContent,
                           ThirdShareModule.LOGO_IMAGE_PATH,
                           WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_QQ),
                           true,
                           new ShareUtils.PlatformShareListener() {
                               @Override
                               public void onComplete(String platformName) {
                                   ToastUtils.show(getContext(), "分享成功");
                               }

                               @Override
                               public void onError(String platformName, Throwable error) {
                                   ToastUtils.show(getContext(), "分享失败");
                               }

                               @Override
                               public void onCancel(String platformName) {

                               }
                           });

               } else if (position == 2) {

                   getThirdShareModule().shareToQZone(
                           " ",
                           mShareContent,
                           ThirdShareModule.LOGO_IMAGE_PATH,
                           WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_QZONE),
                           true,
                           new ShareUtils.PlatformShareListener() {
                               @Override
                               public void onComplete(String platformName) {
                                   ToastUtils.show(getContext(), "分享成功");
                               }

                               @Override
                               public void onError(String platformName, Throwable error) {
                                   ToastUtils.show(getContext(), "分享失败");
                               }

                               @Override
                               public void onCancel(String platformName) {

                               }
                           });


               }else if(position == 3){
                   // Positions 3 and 4 pass the constant 4 where the other branches pass true.
                   // Each target uses its own WebUrlConfig source tag.
                   getThirdShareModule().shareToWechat(
                           title,
                           mShareContent,
                           ThirdShareModule.LOGO_IMAGE_PATH,
                           WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WECHAT),
                           4,
                           new ShareUtils.PlatformShareListener() {
                               @Override
                               public void onComplete(String platformName) {
                                   ToastUtils.show(getContext(), "分享成功");
                               }

                               @Override
                               public void onError(String platformName, Throwable error) {
                                   ToastUtils.show(getContext(), "分享失败");
                               }

                               @Override
                               public void onCancel(String platformName) {
                               }
                           }
                   );
            }else if(position == 4){
                   getThirdShareModule().shareToWechatMoments(
                           mShareContent,
                           " ",
                           ThirdShareModule.LOGO_IMAGE_PATH,
                           WebUrlConfig.getSiteIndexUrl(WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
                           4,
                           new ShareUtils.PlatformShareListener() {
                               @Override
                               public void onComplete(String platformName) {
                                   ToastUtils.show(getContext(),"分享成功");
                               }

                               @Override
                               public void onError(String platformName, Throwable error) {
                                   ToastUtils.show(getContext(),"分享失败");
                               }

                               @Override
                               public void onCancel(String platformName) {

                               }
                           }
                   );
             }
           }
       });
    }

    /**
     * The title bar's back button finishes this page and returns to the input page, where the
     * earlier choices are still held in its fields.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("计算结果");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
    }
}
