/*
 * Provides the screen for writing and publishing a help request: a help type, an optional pet, a
 * title, body text, up to three images and per-service share toggles. The type and pet pickers,
 * the image editor and the multi-image selector are all opened for a result, and onActivityResult
 * writes their answers back into mType, mPetId and the image adapter. The publish button runs
 * publicHelp, which validates those fields and then sends them through FindHelpController. On
 * success it runs a chained Weibo, QZone and WeChat Moments share and closes the screen. The is*
 * flags record any edit so that back navigation can ask before discarding work.
 */
package callara.client.android.petstar.ui.find.help;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.IdBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.PickerModule;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.input.PublishInputBar;
import callara.client.android.petstar.ui.person.me.MyPetListActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.OnAuthListener;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.ValidationUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

public class ExpertHelpPublishActivity extends PetstarActivity {
    /**
     * Opens the screen with no preset type. mType then reads as 0, which publicHelp rejects until
     * a type is picked. Nothing happens when from is null.
     */
    public static void launch(Activity from) {
        if (from != null) {
            Intent intent = new Intent(from, ExpertHelpPublishActivity.class);
            from.startActivityForResult(intent, REQUEST_CODE_FROM_EXPRET_HELP);
        }
    }

    /**
     * Opens the screen with a preset type. onCreate reads "type" and "typeName" back, shows the
     * name in the type row and keeps the number as mInitType for comparison after publishing.
     */
    public static void launch(Activity from, int defaultType, String defaultTypeName) {
        if (from != null) {
            Intent intent = new Intent(from, ExpertHelpPublishActivity.class);
            intent.putExtra("type", defaultType);
            intent.putExtra("typeName", defaultTypeName);
            from.startActivityForResult(intent, REQUEST_CODE_FROM_EXPRET_HELP);
        }
    }

    /**
     * The two private request codes differ by 16, so onActivityResult can tell the type picker's
     * reply from the image editor's.
     */
    private static final int REQUEST_CODE_CHOICE_TYPE = 0x6789;
    private static final int REQUEST_CODE_EDIT_IMAGES = 0x6789 + 16;

    /**
     * Public request codes: the first is handed to MyPetListActivity for pet choice; the second is
     * what both launch methods use, so the caller's onActivityResult sees it.
     */
    public static final int REQUEST_CODE_FROM_CHOOSE = 768 + 1;
    public static final int REQUEST_CODE_FROM_EXPRET_HELP = 2;
    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private ImageView mWechatBtn;
    private ImageView mWeiboBtn;
    /**
     * Set in the controller's onStart and cleared in onComplete or onError; while it is true,
     * publicHelp only shows a toast.
     */
    private boolean isPublicing;

    private PublishInputBar mPublishInputBar;
    private EditText mTitleView;
    private ImageView mPointView;
    private EditText mContentView;
    private RelativeLayout mTypeClickView;
    private TextView mTypeView;
    private RelativeLayout mChoosePetView;
    private TextView mPetNameView;

    /**
     * The selected help type; any value of 0 or below means none has been chosen.
     */
    private int mType;
    /**
     * The type the screen was opened with. After a successful publish, a differing mType triggers
     * a relaunch of the classify screen for the new type.
     */
    private int mInitType;
    private String mTypeName;

    /**
     * -1 means no pet chosen yet and blocks publishing; onResume sets 0 when the account has no
     * pets, which lets publishing proceed without a pet.
     */
    private long mPetId = -1;
    private HListView mImagesRecyclerView;

    private ImageView mQZoneBtn;
    private ScrollView mScrollview;
    /**
     * Each flag decides whether its step in the share chain runs after publishing, and each flag
     * is kept in step with its button's light or grey icon.
     */
    private boolean mShareQZone;
    private boolean mShareWeibo;
    private boolean mShareWechat;
    /**
     * Holds the last publish request, so a new publish attempt can cancel it before starting
     * another.
     */
    private Controller mLastContrller;
    /**
     * Change flags read by isChange. Each is set once, by a picker result or a text change, and
     * never cleared.
     */
    private boolean isChooseType = false;
    private boolean isChoosePet = false;
    private boolean isChooseImagse = false;
    private boolean isEditTitle = false;
    private boolean isEditContent = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_expert_help_public);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();

        // With the no-argument launch, the extra is missing and the default 0 applies, so the user
        // must still pick a type.
        mType = getIntent().getIntExtra("type",0);
        mInitType = mType;
        mTypeName = getIntent().getStringExtra("typeName");

        mTypeClickView = (RelativeLayout) findViewById(R.id.type_click_view);
        mChoosePetView = (RelativeLayout) findViewById(R.id.choose_pet);
        mPetNameView = (TextView) findViewById(R.id.pet_name);
        mScrollview = (ScrollView)findViewById(R.id.scrollview);
        mTypeView = (TextView) findViewById(R.id.type);
        mTitleView = (EditText) findViewById(R.id.title);
        mPointView = (ImageView) findViewById(R.id.icon_point);
        mContentView = (EditText) findViewById(R.id.content);
        mImagesRecyclerView = (HListView) findViewById(R.id.imgs_recycler_view);
        mImagesRecyclerView.setDividerWidth(ScreenUtils.dp2px(getContext(), 10));
        // The adapter is a field initialised when the instance is constructed, so it already
        // exists here. Its inflater is only used later, in getView.
        mImagesRecyclerView.setAdapter(mImagesRecyclerAdapter);
        // The WeChat toggle is restored from the value that finish saved last time. Weibo and
        // QZone are instead worked out from token checks in initShareButton.
        mShareWechat = LocalSystemStore.getInstance().isShowWechatShareOnPublic(getContext());
        mImagesRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The trailing "add" tile exists only while fewer than three images are held, and
                // it sits at index size. For example, with 2 images, a tap at position 2 opens the
                // picker menu. With 3 images there is no add tile, so a tap at position 2 opens
                // the viewer on the third image.
                if (mImagesRecyclerAdapter.getData().size() < 3 && position == mImagesRecyclerAdapter.getData().size()) {
                    showChoiceImagesActionMenu();
                } else {
                    // Builds the whole URI list as strings, so the viewer can page through every
                    // image and return the edited set under "uris".
                    String[] urls = new String[mImagesRecyclerAdapter.getData().size()];
                    for (int i = 0; i < mImagesRecyclerAdapter.getData().size(); i++) {
                        urls[i] = mImagesRecyclerAdapter.getData().get(i).toString();
                    }
                    ShowImagesActivity.launchToEdit(getActivity(), REQUEST_CODE_EDIT_IMAGES, urls, position);
                }

            }
        });
        // Keeps the title within 40 as counted by EditTextUtil; publicHelp checks the same 40 with
        // EditTextUtil.calculateLength.
        EditTextUtil.autoLimitLength(mTitleView, 40);
        // With no preset name, a grey placeholder is shown instead; onActivityResult later
        // switches it to black with the chosen name.
        if (TextUtils.isEmpty(mTypeName)) {
            mTypeView.setText("请选择求助类型（必选）");
            mTypeView.setTextColor(getResources().getColor(R.color.cccccc));
        } else {
            mTypeView.setText(mTypeName);
            mTypeView.setTextColor(getResources().getColor(R.color.black));
        }
        mTypeClickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                KeyBoardUtils.hideSoftInput(getActivity());
                // Passes the current mType so the picker can mark the existing choice.
                ExpertHelpTypeActivity.launch(getActivity(),REQUEST_CODE_CHOICE_TYPE,mType);
            }
        });

        mPublishInputBar = (PublishInputBar) findViewById(R.id.input_bar);
        //监听输入法弹出收起状态
        mPublishInputBar.listenKeyBoard();
        // The three share buttons live inside the input bar's layout, so they are looked up on the
        // bar and not on the activity.
        mWechatBtn = (ImageView)mPublishInputBar.findViewById(R.id.weichat);
        mWeiboBtn = (ImageView)mPublishInputBar.findViewById(R.id.sina);
        mQZoneBtn = (ImageView)mPublishInputBar.findViewById(R.id.qzone);
        initShareButton();

        // Touch listeners decide which field the input bar works with; the text watchers only mark
        // the fields as edited.
        mTitleView.setOnTouchListener(mEditTextOnClickListener);
        mContentView.setOnTouchListener(mEditTextOnClickListener);
        mTitleView.addTextChangedListener(mTitleEditTextChangeListener);
        mContentView.addTextChangedListener(mContentEditTextChangeListener);

        // Only inputBarHeight is used below: the scroll view is shifted up by 96dp while the
        // keyboard is shown.
        final int inputBarHeight = ScreenUtils.dp2px(getContext(), 96);
        final int inputFaceHeight = ScreenUtils.dp2px(getContext(), 43);
        mPublishInputBar.setPublishInputBarListener(new PublishInputBar.PublishInputBarListener() {
            @Override
            public void onInputShowStatusChange(boolean isShow) {
                if(isShow){
                    // Animates translationY from 0 to minus the bar height over 150 ms, and the
                    // hide branch reverses it, so content stays above the bar.
                    ObjectAnimator.ofFloat(mScrollview,"translationY",0,-inputBarHeight).setDuration(150).start();
                    // If the keyboard opens with neither field focused, the body field is attached
                    // to the input bar, so there is always a target for input.
                    if((!mTitleView.hasFocus()) && (!mContentView.hasFocus())){
                        mPublishInputBar.attachEditText(mContentView,false);
                    }
                }else{
                    ObjectAnimator.ofFloat(mScrollview,"translationY",-inputBarHeight,0).setDuration(150).start();
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        LocalSystemStore.getInstance().saveShowWechatShareOnPublic(getContext(), mShareWechat);
        if (mContentView != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mContentView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and not only in onCreate, so a pet added via AddPetActivity is
        // picked up when the user comes back. With no pets, mPetId becomes 0, and the row then
        // opens AddPetActivity.
        if (!getLoginAccount().hasPet()) {
            mPetId = 0;
            mPetNameView.setText("选择宠物（可不填）");
            mPetNameView.setTextColor(getResources().getColor(R.color.cccccc));
            mChoosePetView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    KeyBoardUtils.hideSoftInput(getActivity());
                    AddPetActivity.launch(getActivity());
                }
            });
        } else if (getLoginAccount().hasSinglePet()) {
            // With exactly one pet, that pet is selected automatically.
            setPetChooseView(getLoginAccount().getPets().get(0));
        } else {
            // With several pets, mPetId stays -1 until the list screen returns a choice under
            // REQUEST_CODE_FROM_CHOOSE.
            mChoosePetView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    KeyBoardUtils.hideSoftInput(getActivity());
                    MyPetListActivity.launchToChoice(getActivity(), mPetId, REQUEST_CODE_FROM_CHOOSE);
                }
            });
        }
    }

    private void initShareButton() {
        // WeChat's initial state comes only from the saved flag. It does not check for a token
        // here; a token is only needed when turning it on by tap.
        if(mShareWechat){
            mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_light);
        }else{
            mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_grey);
        }
        // Weibo starts on only when a usable token exists, so a share never starts from a state
        // that would need authorising first.
        if (getThirdShareModule().checkWeiboToken()) {
            mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_light);
            mShareWeibo = true;
        } else {
            mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_grey);
            mShareWeibo = false;
        }
        // A QZone token or a QQ token is enough to count QZone as available.
        if (getThirdShareModule().checkQZoneToken()||getThirdShareModule().checkQQToken()) {
            mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_light);
            mShareQZone = true;
        } else {
            mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_grey);
            mShareQZone = false;
        }
        mWechatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The WeChat client is checked first; if it is missing or too old, only a notice
                // dialog is shown and the toggle stays as it was.
                if (!getThirdShareModule().checkWechatClientValid()) {
                    //目前您的微信版本过低或未安装微信
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).title("提示").content("目前您的微信版本过低或未安装微信").positiveText("确定");
                    builder.show();
                } else {
                    // Turning a share off needs no checks. Turning it on needs a token, or a
                    // successful auth through the module, after which the icon lights up.
                    if (mShareWechat) {
                        mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_grey);
                        mShareWechat = false;
                    } else {
                        if (getThirdShareModule().checkWechatToken()) {
                            mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_light);
                            mShareWechat = true;
                        } else {
                            getThirdShareModule().wechatAuth(new OnAuthListener() {
                                @Override
                                public void onComplete(String uid, String token, long expireTime) {
                                    mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_light);
                                    mShareWechat = true;
                                }

                                // Auth failure or cancel leaves the toggle off and the icon grey.
                                @Override
                                public void onFail() {
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                    }
                }
            }
        });

        mWeiboBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as WeChat, but with no client-install check.
                if (mShareWeibo) {
                    mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_grey);
                    mShareWeibo = false;
                } else {
                    if (getThirdShareModule().checkWeiboToken()) {
                        mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_light);
                        mShareWeibo = true;
                    } else {
                        // The flag only flips to true in onComplete, so a failed or cancelled
                        // Weibo auth leaves sharing off.
                        getThirdShareModule().weiboAuth(new OnAuthListener() {
                            @Override
                            public void onComplete(String uid, String token, long expireTime) {
                                mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_light);
                                mShareWeibo = true;
                            }

                            @Override
                            public void onFail() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                }
            }
        });

        mQZoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same QZone-or-QQ token test as initShareButton.
                if (mShareQZone) {
                    mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_grey);
                    mShareQZone = false;
                } else {
                    if (getThirdShareModule().checkQZoneToken()||getThirdShareModule().checkQQToken()) {
                        mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_light);
                        mShareQZone = true;
                    } else {
                        getThirdShareModule().qZoneAuth(new OnAuthListener() {
                            @Override
                            public void onComplete(String uid, String token, long expireTime) {
                                mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_light);
                                mShareQZone = true;
                            }

                            @Override
                            public void onFail() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // Clears any click listener on the bar itself; only the left and right views react.
        mTitleBar.setOnClickListener(null);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("发求助");
        mTitleBar.setRightView("发布");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Back from the title bar asks for confirmation only if isChange reports an edit;
                // otherwise the screen closes right away.
                if (isChange()) {
                    showDialog();
                } else {
                    finish();
                }
            }
        });

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The statistics event is logged on every tap, whether or not validation lets the
                // publish go ahead.
                publicHelp();
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10201));
            }
        });
    }

    /**
     * Reads the trimmed title and body again at share time, then starts the chain at Weibo.
     */
    private void share(long helpId) {
        String filterTitle = mTitleView.getText().toString().trim();
        String filterContent = mContentView.getText().toString().trim();
        shareToWeibo(filterTitle, filterContent, helpId);
    }

    private void shareToWeibo(final String title, final String message, final long helpId) {
        // Each step of the chain runs its own share if its flag is set, then calls the next step.
        // It moves on after completion, error and cancel alike, so one failure never stops later
        // shares.
        if (mShareWeibo) {
            // The Weibo text holds the title and a help URL built from the new help id, the user's
            // uid and the Weibo source marker.
            String shareString = "我分享了有宠的专家在线“" + title + "” " + WebUrlConfig.getHelpWebUrl(helpId,getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_WEIBO) + " @示例账号";
            getThirdShareModule().shareToWeibo(shareString, "", new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    shareToQZone(title, message, helpId);
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    shareToQZone(title, message, helpId);
                }

                @Override
                public void onCancel(String platformName) {
                    shareToQZone(title, message, helpId);
                }
            });
        } else {
            shareToQZone(title, message, helpId);
        }
    }

    private void shareToQZone(final String title, final String message, final long helpId) {
        // QZone is given the title text, the app logo path and a help URL tagged with the QZone
        // source marker.
        if (mShareQZone) {
            String shareString = "我分享了有宠的专家在线“" + title + "” ";
            getThirdShareModule().shareToQZone(" ", shareString, ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(helpId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_QZONE), true, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    shareToWeiChatMoments(title, message, helpId);
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    shareToWeiChatMoments(title, message, helpId);
                }

                @Override
                public void onCancel(String platformName) {
                    shareToWeiChatMoments(title, message, helpId);
                }
            });
        } else {
            shareToWeiChatMoments(title, message, helpId);
        }
    }

    private void shareToWeiChatMoments(final String title, final String message, final long helpId) {
        // Last step of the chain and the only one that reports to the user: a toast on success or
        // error, and nothing on cancel.
        if (mShareWechat) {
            String shareString = "我分享了有宠的专家在线“" + title + "” ";
            getThirdShareModule().shareToWechatMoments(shareString, " ", ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(helpId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {
                }
            });
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a toast: busy, no type, no
     * pet, empty title, title over 40, empty body, body over 800 characters. For example, with a
     * type chosen but mPetId still -1, only the pet toast appears.
     */
    private void publicHelp() {
        String title = mTitleView.getText().toString().trim();
        int titleLength = EditTextUtil.calculateLength(title,true);
        String content = mContentView.getText().toString().trim();

        if (isPublicing) {
            ToastUtils.show(getContext(), "正在处理中...");
        } else if (mType <= 0) {
            ToastUtils.show(getContext(), "请选择求助类型");
        } else if (mPetId == -1) {
            ToastUtils.show(getContext(), "请选择宠物");
        } else if (ValidationUtils.isEmptyOrNull(title)) {
            ToastUtils.show(getContext(), "请输入求助标题");
        } else if (titleLength > 40 ) {
            ToastUtils.show(getContext(), "标题长度过长");
        } else if (ValidationUtils.isEmptyOrNull(content)) {
            ToastUtils.show(getContext(), "请输入求助正文");
        } else if (content.length() > 800) {
            ToastUtils.show(getContext(), "正文不能大于800字，请重新输入");
        } else {
            KeyBoardUtils.hideSoftInput(getActivity());
            // Cancels any earlier request before starting a new one, so only the newest can
            // deliver results.
            if (mLastContrller != null) {
                mLastContrller.cancelController();
            }
            // Sends the body through StringUtils.filterSpace after trimming, together with the
            // adapter's current URI list and the chosen pet id.
            mLastContrller = FindHelpController.getInstance().publicHelp(getLoginAccount(), mType, title, StringUtils.filterSpace(content), mImagesRecyclerAdapter.getData(), mPetId,
                    new Listener<IdBean>() {
                        @Override
                        public void onStart(Controller controller) {
                            // The progress dialog is created with false, and isPublicing makes
                            // further publish taps show a toast instead of sending again.
                            isPublicing = true;
                            getDialogModule().showProgressDialog("正在发布中,请稍候...", false);
                        }

                        @Override
                        public void onNext(Controller controller, IdBean result, Object... otherResults) {
                            getDialogModule().dismissDialog();
                            // Sharing starts before finish. The share callbacks still use this
                            // activity's fields and context after it has begun closing.
                            share(result.id);
                            // If the user picked a different type than the one given at launch,
                            // any open classify screen is closed and a new one is opened for the
                            // new type, so it lists where the help was filed.
                            if (mType != mInitType){
                                ActivitiesHelper.getInstance().closeTarget(ExpertHelpClassifyActivity.class);
                                ExpertHelpClassifyActivity.launch(getActivity(),mType);
                            }
                            finish();
                        }

                        @Override
                        public void onComplete(Controller controller) {
                            // Clearing the busy flag in onComplete and in onError allows a retry
                            // after any outcome.
                            isPublicing = false;
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            isPublicing = false;
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    });
        }
    }

    /**
     * Offers camera or gallery for adding images; shown only from the add tile.
     */
    private void showChoiceImagesActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从手机相册选择")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (index == 0) {
                    File outputFile = getPickerModule().makeLastCameraOutputFile();
                    // A null output file means no place to save the photo; the user is told and
                    // the camera is not opened.
                    if (outputFile != null) {
                        Intent intent = IntentUtils.photoCapture(outputFile.getAbsolutePath());
                        // Checks that some app can handle the capture intent before starting it,
                        // so a device without a usable camera app gets a toast instead of a crash.
                        if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                            startActivityForResult(intent, PickerModule.REQUEST_CODE_SYSTEM_CAMERA);
                        } else {
                            ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                    }
                } else if (index == 1) {
                    // Current images are passed as strings together with the limit 3 to the
                    // multi-selector, so the selector works with the full set.
                    ArrayList<String> imagePathList = new ArrayList<String>();
                    for (Uri uri : mImagesRecyclerAdapter.getData()) {
                        imagePathList.add(uri.toString());
                    }
                    MultiImageSelectorActivity.launchMultiForResult(getActivity(), 3, imagePathList, 64003);
                }
            }
        })
                .show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first so the base activity can handle request codes it owns before the three
        // checks here.
        if (requestCode == REQUEST_CODE_CHOICE_TYPE && resultCode ==RESULT_OK){//选择类型
            isChooseType = true;
            // A missing type extra falls back to -1, which publicHelp treats as no type chosen.
            mType = data.getIntExtra("type",-1);
            mTypeName = data.getStringExtra("name");
            mTypeView.setTextColor(getResources().getColor(R.color.black));
            mTypeView.setText(mTypeName);
        }else if (requestCode == REQUEST_CODE_EDIT_IMAGES && resultCode == RESULT_OK) {
            String[] uris = data.getStringArrayExtra("uris");
            // The viewer's list replaces the current images entirely, which covers any deletion
            // made there.
            if (uris != null) {
                List<Uri> photoUris = new ArrayList<Uri>();
                for (String uri : uris) {
                    photoUris.add(UriUtils.parseUri(uri));
                }
                isChooseImagse = true;
                mImagesRecyclerAdapter.setData(photoUris);
            }
        }else if(requestCode == REQUEST_CODE_FROM_CHOOSE && resultCode ==RESULT_OK ){//选择宠物
            PetBean result = (PetBean) data.getSerializableExtra("result_from_choose");
            // A null pet result leaves the current choice and the change flag as they were.
            if (result != null) {
                isChoosePet = true;
                setPetChooseView(result);
            }
        }
    }

    /**
     * Sets the id checked by publicHelp and shows the name in black, in place of the grey
     * placeholder.
     */
    private void setPetChooseView(PetBean bean) {
        mPetId = bean.id;
        mPetNameView.setText(bean.name);
        mPetNameView.setTextColor(getResources().getColor(R.color.black));
    }


    /**
     * Shared by both text fields. It chooses which field the input bar types into and whether the
     * face button is offered.
     */
    private View.OnTouchListener mEditTextOnClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reacting only to ACTION_DOWN attaches the field once per touch, not on every move
            // event.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPublishInputBar.attachEditText((EditText) v, true);
                // The face button is hidden for the title and shown for the body. The other
                // field's listener is set again each time.
                if(v == mTitleView){
                    mPublishInputBar.setFaceBtnVisibility(View.GONE);
                    mContentView.setOnTouchListener(mEditTextOnClickListener);
                }else if(v == mContentView){
                    mPublishInputBar.setFaceBtnVisibility(View.VISIBLE);
                    mTitleView.setOnTouchListener(mEditTextOnClickListener);
                }
            }
            // Returning false leaves the event unconsumed, so the EditText still takes focus and
            // places its cursor.
            return false;
        }
    };

    //图片选择回调
    @Override
    public void onChoiceImages(List<Uri> photoUris) {
        // A picked list replaces the images. A null list is ignored and does not mark the screen
        // as changed.
        if (photoUris != null) {
            isChooseImagse = true;
            mImagesRecyclerAdapter.setData(photoUris);
        }
    }

    @Override
    public void onChoiceImage(Uri photoUri) {
        // A single picked image, such as a camera shot, is appended to the current list.
        if (photoUri != null) {
            isChooseImagse = true;
            mImagesRecyclerAdapter.addData(photoUri);
        }
    }

    /**
     * Caches the image view per list row. imagePath records what the row last loaded, either a URI
     * path or a tile marker, so getView can skip reloading the same picture.
     */
    private class ImageViewHolder {
        public String imagePath;
        public SimpleDraweeView img;

        public ImageViewHolder(View itemView) {
            img = (SimpleDraweeView) itemView.findViewById(R.id.img);
        }
    }

    /**
     * Backs the horizontal image strip: the held URIs plus at most one trailing add tile, limited
     * to three positions in all.
     */
    private class ImagesRecyclerAdapter extends BaseAdapter {
        private LinkedList<Uri> mImageUris = new LinkedList<Uri>();

        /**
         * Returns the live list, not a copy. Callers read positions and sizes from it directly.
         */
        public LinkedList<Uri> getData() {
            if (mImageUris == null) {
                mImageUris = new LinkedList<Uri>();
            }
            return mImageUris;
        }

        /**
         * Copies the given list into a new LinkedList, so later changes to the caller's list do
         * not reach the adapter. Null clears all images.
         */
        public void setData(List<Uri> imageUris) {
            if (imageUris == null) {
                mImageUris = new LinkedList<Uri>();
            } else {
                mImageUris = new LinkedList<Uri>(imageUris);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends and refreshes. It does not check the count; getCount limits display to three
         * positions.
         */
        public void addData(Uri uri) {
            if (mImageUris == null) {
                mImageUris = new LinkedList<Uri>();
            }
            mImageUris.add(uri);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra position for the add tile, capped at 3. For example: 0 images gives 1,
            // which is the add tile alone; 2 images give 3; 3 images give 3 with no add tile.
            return Math.min(3, mImageUris.size() + 1);
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed through the adapter; click handling reads getData by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageViewHolder holder;
            // Standard view recycling: a new row is inflated only when there is none to reuse, and
            // the holder travels in the row's tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_detail_list_item_image_item, null);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            // With no images, the only position, 0, shows a distinct first-add drawable; with 1 or
            // 2 images the add tile uses the other drawable.
            if (mImageUris.isEmpty() && position == mImageUris.size()) {
                ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.help_public_add_pet).setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64))).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(holder.img.getController()).build();
                holder.img.setController(controller);
                holder.imagePath = "help_public_add_pet";
            }else if( mImageUris.size() < 3 && position == mImageUris.size()){
                ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.help_public_add_img2).setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64))).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(holder.img.getController()).build();
                holder.img.setController(controller);
                holder.imagePath = "help_public_add_img2";

            }else {
                Uri uri = mImageUris.get(position);
                // A reused row that already shows this URI's path keeps its controller, which
                // avoids a reload and a flicker when the list refreshes.
                if (holder.imagePath == null || !holder.imagePath.equals(uri.getPath())) {
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64))).build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(holder.img.getController()).build();
                    holder.img.setController(controller);
                    holder.imagePath = uri.getPath();
                }
            }
            return convertView;
        }
    }

    private final ImagesRecyclerAdapter mImagesRecyclerAdapter = new ImagesRecyclerAdapter();


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in three steps: first the input bar may consume it, then unsaved changes
        // bring up the confirm dialog, and only otherwise does default handling close the screen.
        boolean isConsume = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {//监听手机自带返回键
            if(mPublishInputBar.onBackKeyDown()){
                return isConsume;
            }else if(isChange()){
                showDialog();
            }else{
                isConsume =  super.onKeyDown(keyCode, event);
            }
        } else {
            isConsume =  super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }

    /**
     * True after any type, pet or image choice, or after any text change in either field.
     */
    private boolean isChange(){
        return  isChooseType || isChoosePet || isEditTitle ||isEditContent || isChooseImagse;
    }
    /**
     * Only the confirm button finishes the screen; cancel passes null and simply closes the
     * dialog.
     */
    private void showDialog(){
        getDialogModule().showTwoButtonDialog("确定要放弃此次编辑？", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finish();
            }
        }, null);
    }
    private TextWatcher mTitleEditTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change counts, including a deletion that brings the field back to empty.
            isEditTitle = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mContentEditTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Marks the body as edited for the same discard check as the title.
            isEditContent = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
