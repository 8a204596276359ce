/*
 * Publishes a picture or video share with optional text, a chosen pet album, a location and an
 * optional party tag, then forwards it to third-party platforms. onCreate checks the incoming file
 * URIs, reads the launch parameters and builds the pet picker, preview, location row, title bar
 * and share toggles. onPostCreate then asks for a location and attaches the editor to the input
 * bar. Publishing goes through publicShare, which opens the picker when no album is chosen and
 * otherwise submits through ShareController. On success the screen finishes and shares to Weibo,
 * then QZone, then WeChat Moments, each step gated by its own toggle.
 */
package callara.client.android.petstar.ui.share;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.FrescoUtils;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.AddShareBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.event.JumpToAttentionSharesEvent;
import callara.client.android.petstar.ui.event.JumpToSharesEvent;
import callara.client.android.petstar.ui.input.PublishInputBar;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.OnAuthListener;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.LimitStringUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Registers the location and third-party share modules in onCreate; the location callbacks and the
 * share toggles and chains later reach them through getLocationModule and getThirdShareModule.
 */
public class SharePublishActivity extends PetstarActivity {

    /**
     * Request code passed to EditLocationActivity; onActivityResult matches it to pick up the
     * user's chosen city.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 0x5000;

    /**
     * True while the pet picker panel is slid into view; switchPetsListShown reads it to decide
     * whether to show or hide.
     */
    private boolean isPetsShow = false;

    private LayoutInflater mLayoutInflater;
    private View mBackgroundView;

    private TitleBar mTitleBar;
    private EditText mEditText;
    private PublishInputBar mPublishInputBar;
    private TextView mCountView;
    private SimpleDraweeView mPublicPetIcon;
    private Uri mUri;
    private Uri mThumbUri;
    private int mTime;
    private SimpleDraweeView mPreviewImageView;
    private TextView mLocationTextView;
    private View mPetsLayout;
    private GridView mRecyclerView;
    private TextView mPartyTitleView;
    private View mNewUserTip;

    /**
     * Stays 0 when no params bundle is passed and becomes -1 when the bundle lacks the key; the
     * party title is shown only when this is above 0 and the title is non-empty.
     */
    private long mPartyId;
    private String mPartyTitle;
    /**
     * When true, a successful publish posts two jump events on the common event bus after the
     * screen finishes.
     */
    private boolean isjumpToAttention;

    private int mType;//1为图片，2为语音，3为视频

    /**
     * Set in the publish listener's onStart and cleared in onComplete or onError; while set,
     * publicShare only shows a "processing" toast, so repeated taps do not submit twice.
     */
    private boolean isPublicing;
    /**
     * Album the share is published to; null until chosen. Id 0 is the owner album entry built in
     * onCreate, and any other id is a pet of the login account.
     */
    private PetBean mPublicPet;
    private Controller mLastController;

    /**
     * Set when publish was pressed with no album chosen, so the picker opens in "choose album"
     * mode and choosing an item publishes at once; hidePets clears it.
     */
    private boolean isClickPublic = false;

    /**
     * Picker entries: the owner album at index 0 followed by the login account's pets, so the list
     * is never empty after onCreate.
     */
    private final List<PetBean> mPets = new ArrayList<PetBean>();
    private PetsRecyclerAdapter mPetsRecyclerAdapter;

    //微信，微博，QQ空间
    private ImageView mWechatBtn;
    private ImageView mWeiboBtn;
    private ImageView mQZoneBtn;

    /**
     * Current state of each third-party toggle; initShareButton sets them first, the buttons flip
     * them, and the share chains read them after a successful publish.
     */
    private boolean mShareWechat;
    private boolean mShareWeibo;
    private boolean mShareQZone;
    /**
     * When true, the user cannot open the picker by tapping the pet icon, and no first-use tip is
     * shown.
     */
    private boolean isNotChangePet;
    /**
     * Pet id preselected from the launch params; only values above 0 are looked up, so the default
     * -1 and the 0 left by a missing bundle select nothing.
     */
    private long mDefaultPet;
    /**
     * Location picked by the user in EditLocationActivity; while non-null it takes priority over
     * any fetched location and is the one sent with the share.
     */
    private ClientLocation mChoiceClientLocation;
    /**
     * Set by any edit to the text; for videos it makes back and the title back button ask before
     * discarding.
     */
    private boolean isChangedEditText = false;

    /**
     * Picture entry point (type 1), started for a result; the activity sets RESULT_OK on a
     * successful publish.
     */
    public static void launchForResult(Activity activity, Uri uri, int requestCode, Bundle params) {
        Intent intent = new Intent(activity, SharePublishActivity.class).putExtra("uri", uri).putExtra("type", 1).putExtra("params", params);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Video entry point (type 3); needs both the video file and its thumbnail as file URIs,
     * otherwise onCreate finishes at once.
     */
    public static void launch(Activity activity, Uri uri, Uri thumbUri, Bundle params) {
        Intent intent = new Intent(activity, SharePublishActivity.class).putExtra("uri", uri).putExtra("thumb", thumbUri).putExtra("type", 3).putExtra("params", params);
        activity.startActivity(intent);
    }

    /**
     * Voice entry point (type 2) carrying the recording length; onCreate does no URI check for
     * this type.
     */
    public static void launchForResult(Activity activity, Uri uri, int voiceTime, int requestCode, Bundle params) {
        Intent intent = new Intent(activity, SharePublishActivity.class).putExtra("uri", uri).putExtra("voiceTime", voiceTime).putExtra("type", 2).putExtra("params", params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The type defaults to 1, so an intent without "type" is treated as a picture and must
        // carry a file URI.
        mUri = getIntent().getParcelableExtra("uri");
        mThumbUri = getIntent().getParcelableExtra("thumb");
        mTime = getIntent().getIntExtra("voiceTime", 0);
        mType = getIntent().getIntExtra("type", 1);
        // Pictures need a file-scheme URI, and videos need both the video and its thumbnail as
        // file URIs; anything else, including a content URI, ends the screen before any view is
        // set up. The finish override then skips saving the WeChat preference, because mWechatBtn
        // is still null.
        if (mType == 1) {
            if (mUri == null || !"file".equals(mUri.getScheme())) {
                finish();
                return;
            }
        } else if (mType == 3) {
            if (mUri == null || !"file".equals(mUri.getScheme())
                    || mThumbUri == null || !"file".equals(mThumbUri.getScheme())) {
                finish();
                return;
            }
        }

        // The modules are registered before the views are wired, because the share button setup
        // and onPostCreate call into them.
        registerModule(LocationModule.class);
        registerModule(ThirdShareModule.class);

        setContentView(R.layout.activity_share_public);
        Bundle bundleParams = getIntent().getBundleExtra("params");
        if (bundleParams != null) {
            // Without a bundle these fields keep their Java defaults (0, null, false), which the
            // later checks also treat as "no party" and "no default pet".
            mPartyId = bundleParams.getLong("partyId", -1);
            mPartyTitle = bundleParams.getString("partyTitle", "");
            isjumpToAttention = bundleParams.getBoolean("jumpToAttention", false);
            isNotChangePet = bundleParams.getBoolean("isNotChangePet", false);
            mDefaultPet = bundleParams.getLong("defaultPetId", -1);
        }

        mLayoutInflater = LayoutInflater.from(getContext());

        // The dimmed background and the picker container both close the picker when tapped.
        mBackgroundView = findViewById(R.id.background_layout);
        mBackgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                hidePets();
            }
        });

        mPetsLayout = findViewById(R.id.pets_recycler_view_layout);
        mPetsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                hidePets();
            }
        });

        mPartyTitleView = (TextView) findViewById(R.id.partyTitle);
        if (mPartyId > 0 && !TextUtils.isEmpty(mPartyTitle)) {
            mPartyTitleView.setText("#" + mPartyTitle + "#");
            mPartyTitleView.setVisibility(View.VISIBLE);
        } else {
            mPartyTitleView.setVisibility(View.GONE);
        }
        mCountView = (TextView) findViewById(R.id.text_count);

        mEditText = (EditText) findViewById(R.id.editText);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isChangedEditText = true;
                // Shows characters typed against 140, e.g. "12/140"; the counter itself does not
                // stop longer input.
                mCountView.setText(s.toString().length() + "/140");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPublicPetIcon = (SimpleDraweeView) findViewById(R.id.public_pet_icon);

        if(!isNotChangePet) {
            // The first-use tip is keyed per account by appending the account's uuid to the flag
            // name, so each login sees it once.
            if (ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "share_pet_choice_tip")) {
                View newUserTipStatusBarFlag = findViewById(R.id.tip_point_top_flag);
                // The top flag view is shown only in full-screen mode, presumably to make room for
                // the status bar; it stays hidden otherwise.
                if (Helper.isFullScreen()) {
                    newUserTipStatusBarFlag.setVisibility(View.VISIBLE);
                } else {
                    newUserTipStatusBarFlag.setVisibility(View.GONE);
                }
                mNewUserTip = findViewById(R.id.tip_layout_share);
                mNewUserTip.setVisibility(View.VISIBLE);
                mNewUserTip.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        // Dismissing clears both the shared flag and the per-account flag, then
                        // attaches the editor to the input bar; onPostCreate skips that attach
                        // while the tip is up.
                        ClientUtils.setFirstOpenApp(getContext(), "share_pet_choice_tip", false);
                        ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "share_pet_choice_tip", false);
                        mNewUserTip.setVisibility(View.GONE);
                        mPublishInputBar.attachEditText(mEditText, true);
                    }
                });
            }

            // The pet icon opens the picker only when the account owns at least one pet; otherwise
            // the chooser marker stays invisible and only the owner album exists.
            if (getLoginAccount().getPets().size() > 0) {
                findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
                mPublicPetIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        switchPetsListShown();
                    }
                });
            } else {
                findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
            }
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        }

        mRecyclerView = (GridView) findViewById(R.id.pets_recycler_view);

        // The owner album is a synthetic PetBean with id 0 and a local drawable icon, inserted at
        // index 0 so it is always the first grid cell.
        mPets.addAll(getLoginAccount().getPets());
        PetBean ownerBean = new PetBean();
        ownerBean.id = 0;
        ownerBean.name = "主人相册";
        ownerBean.icon = FrescoUtils.getUriFromRes(R.drawable.public_share_owner_icon).toString();
        mPets.add(0, ownerBean);

        // Grid width is 72dp per entry, capped at the screen width. For example, 7 entries give
        // dp2px(504), and on a narrower screen the screen width wins.
        int width = ScreenUtils.dp2px(getContext(), mPets.size() * 72);
        int maxWidth = ScreenUtils.getScreenWidth(getContext());
        width = Math.min(width, maxWidth);

        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        params.width = width;
        mRecyclerView.setLayoutParams(params);

        // Columns are capped at 4, so 7 entries give 4 columns each a quarter of the width, while
        // 2 entries give 2 columns of dp2px(72) each. The zero check guards the division, though
        // mPets always holds the owner entry.
        int clolumNum = 0;
        if (mPets.size() > 4) {
            clolumNum = 4;
        } else {
            clolumNum = mPets.size();
        }
        int columWidth = 0;
        if (clolumNum > 0) {
            columWidth = width / clolumNum;
        }

        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
        mRecyclerView.setColumnWidth(columWidth);

        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Picking an entry makes it the publish target. When the picker was opened by the
                // publish button, the title button is hidden and publishing starts at once, before
                // hidePets resets the picker state.
                PetBean bean = (PetBean) adapterView.getAdapter().getItem(position);
                if (bean != null) {
                    mPublicPet = bean;
                    if (isClickPublic) {
                        hideRightTitle();
                        publicShare();
                    }
                    hidePets();
                }
            }
        });

        mPreviewImageView = (SimpleDraweeView) findViewById(R.id.imageView);
        mPreviewImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Pictures open in the full image viewer, while videos hide the input bar and open
                // the video preview with the local video and thumbnail URIs.
                if (mType == 1) {
                    ShowImagesActivity.launch(getActivity(), mUri.toString());
                } else if (mType == 3) {
                    ShareBean shareBean = new ShareBean();
                    shareBean.type = ShareBean.TYPE_VIDEO;
                    shareBean.url = mUri.toString();
                    shareBean.attachment = mThumbUri.toString();
                    mPublishInputBar.hideAll();
                    VideoSharePreviewActivity.launch(getActivity(), shareBean);
                }
            }
        });

        // The preview decodes the picture itself, or the video thumbnail, resized to a 64dp square
        // to keep the small preview cheap. Other types leave the request null, so no preview is
        // set up.
        ImageRequest imageRequest = null;
        if (mType == 1) {
            imageRequest = ImageRequestBuilder.newBuilderWithSource(mUri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                    .build();
        } else if (mType == 3) {
            imageRequest = ImageRequestBuilder.newBuilderWithSource(mThumbUri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                    .build();
        }
        if (imageRequest != null) {
            GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setFailureImage(getResources().getDrawable(R.drawable.default_share_grid_small), ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setPlaceholderImage(getResources().getDrawable(R.drawable.default_share_grid_small), ScalingUtils.ScaleType.CENTER_INSIDE);
            // Videos get a play-style overlay drawn over the thumbnail so they can be told apart
            // from pictures.
            if (mType == 3) {
                hierarchyBuilder.setOverlay(getResources().getDrawable(R.drawable.public_share_type_video_icon));
            }
            mPreviewImageView.setHierarchy(hierarchyBuilder.build());
            // Passing the old controller lets Fresco reuse it instead of building the view's
            // pipeline state from scratch.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(mPreviewImageView.getController()).build();
            mPreviewImageView.setController(controller);
        }

        mLocationTextView = (TextView) findViewById(R.id.location);
        // Placeholder text stays until onGetClientLocation or a picked city replaces it.
        mLocationTextView.setText("无法定位");
        mLocationTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // EditLocationActivity starts from the user's previous pick, or else from the last
                // fetched location, which may be null.
                if (mChoiceClientLocation != null) {
                    EditLocationActivity.launch(getActivity(), mChoiceClientLocation, REQUEST_CODE_CHOICE_CITY);
                } else {
                    ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    EditLocationActivity.launch(getActivity(), clientLocation, REQUEST_CODE_CHOICE_CITY);
                }
            }
        });

        mPublishInputBar = (PublishInputBar) findViewById(R.id.input_bar);
        // The share toggles live inside the input bar layout, so they are looked up through it
        // rather than the activity.
        mPublishInputBar.listenKeyBoard();

        mWechatBtn = (ImageView) mPublishInputBar.findViewById(R.id.weichat);
        mWeiboBtn = (ImageView) mPublishInputBar.findViewById(R.id.sina);
        mQZoneBtn = (ImageView) mPublishInputBar.findViewById(R.id.qzone);

        initTitleBar();
        initShareButton();

        // With no pets, the owner album is preselected so publish never needs the picker.
        // Otherwise a valid default pet is preselected, and an unknown id leaves mPublicPet null.
        if (mPets.size() == 1) {
            refreshDefaultPetIcon(mPets.get(0));
        } else {
            if (mDefaultPet > 0) {
                PetBean pet = getLoginAccount().getPet(mDefaultPet);
                if (pet != null) {
                    refreshDefaultPetIcon(pet);
                }
            }
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Location is requested only after the views exist, because the result callback writes to
        // mLocationTextView.
        getLocationModule().getClientLocation(false, true, false);
        // When the first-use tip is showing, attaching the editor is left to the tip's dismiss
        // handler.
        if (mNewUserTip == null) {
            mPublishInputBar.attachEditText(mEditText, true);
        }
    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {
        refreshLocation(clientLocation);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // A toast appears only when no earlier location is cached either; with a cached one, the
        // error is silent.
        ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
        if (clientLocation == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    private void initShareButton() {
        // WeChat starts from the stored preference saved in finish, while Weibo and QZone start
        // lit only when a valid token already exists. QZone also accepts a QQ token.
        mShareWechat = LocalSystemStore.getInstance().isShowWechatShareOnPublic(getContext());
        if (mShareWechat) {
            mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_light);
        } else {
            mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_grey);
        }

        if (getThirdShareModule().checkWeiboToken()) {
            mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_light);
            mShareWeibo = true;
        } else {
            mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_grey);
            mShareWeibo = false;
        }

        if (getThirdShareModule().checkQZoneToken() || getThirdShareModule().checkQQToken()) {
            mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_light);
            mShareQZone = true;
        } else {
            mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_grey);
            mShareQZone = false;
        }

        mWechatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // WeChat is checked for a usable client first, so a dialog appears instead of
                // toggling. Turning on uses an existing token or starts authorization, and only a
                // completed authorization lights the button; failure or cancel leaves it off.
                if(!getThirdShareModule().checkWechatClientValid()) {
                    new MaterialDialog.Builder(getActivity())
                            .title("提示")
                            .content("目前您的微信版本过低或未安装微信")
                            .positiveText("确定")
                            .show();
                } else if (mShareWechat) {
                    mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_grey);
                    mShareWechat = false;
                } else if (getThirdShareModule().checkWechatToken()){
                    mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_light);
                    mShareWechat = true;
                } else {
                    getThirdShareModule().wechatAuth(new OnAuthListener() {
                        @Override
                        public void onComplete(String uid, String token, long expireTime) {
                            mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_light);
                            mShareWechat = true;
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
        });

        mWeiboBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Same toggle rule as WeChat without the client check: on turns off, and off turns
                // on with a token or after a completed authorization.
                if (mShareWeibo) {
                    mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_grey);
                    mShareWeibo = false;
                } else if (getThirdShareModule().checkWeiboToken()) {
                    mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_light);
                    mShareWeibo = true;
                } else {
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
        });

        mQZoneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // QZone counts as authorized with either a QZone or a QQ token, and otherwise
                // starts QZone authorization.
                if (mShareQZone) {
                    mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_grey);
                    mShareQZone = false;
                } else if (getThirdShareModule().checkQZoneToken() || getThirdShareModule().checkQQToken()) {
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
        });
    }

    /**
     * Builds the text for the picture chain. A party title always wins over the user's text, and
     * the fixed placeholder is used only when both are empty. For example, text "hi" with party
     * "Cats" gives "Cats".
     */
    private void shareImage(long shareId, String content, String url) {
        String imageUrl = ImageDisplayer.getS100PicUrl(url);
        String shareTitle = "图片";
        String shareContent;
        if (TextUtils.isEmpty(content)) {
            if (!TextUtils.isEmpty(mPartyTitle)) {
                shareContent = mPartyTitle;
            } else {
                shareContent = "分享图片";
            }
        } else {
            if (!TextUtils.isEmpty(mPartyTitle)) {
                shareContent = mPartyTitle;
            } else {
                shareContent = content;
            }
        }

        shareToWeibo(shareTitle, shareContent, imageUrl, shareId);
    }

    private void shareToWeibo(final String shareTitle, final String shareContent, final String imageUrl,
                              final long shareId) {
        if (mShareWeibo) {
            StringBuilder sb = new StringBuilder();
            // When the content is the placeholder, the quoted part is dropped; otherwise it is
            // wrapped in quotes and limited to 140 by LimitStringUtil. A web link tagged as coming
            // from Weibo and a mention follow.
            sb.append("我分享了有宠的").append(shareTitle).append(LimitStringUtil.limitString(shareContent.equals("分享图片") ? "" : "“" + shareContent + "”", 140)).append(" ").append(WebUrlConfig.getShareWebUrl(shareId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_WEIBO)).append(" @示例账号");
            // Weibo gets the local picture file, and the QZone step runs from every callback, so a
            // Weibo failure or cancel never stops the chain.
            getThirdShareModule().shareToWeibo(sb.toString(), mUri.getPath(), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String paramPlatform) {
                    shareToQZone(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onError(String paramPlatform, Throwable throwable) {
                    shareToQZone(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onCancel(String paramPlatform) {
                    shareToQZone(shareTitle, shareContent, imageUrl, shareId);
                }
            });
        } else {
            shareToQZone(shareTitle, shareContent, imageUrl, shareId);
        }
    }

    private void shareToQZone(final String shareTitle, final String shareContent, final String imageUrl,
                              final long shareId) {
        if (mShareQZone) {
            // QZone gets the remote S100 picture URL and a QZone-tagged link, then hands on to the
            // WeChat step whatever the outcome.
            getThirdShareModule().shareToQZone( " ", shareContent, imageUrl, WebUrlConfig.getShareWebUrl(shareId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_QZONE), false, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String paramPlatform) {
                    shareToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onError(String paramPlatform, Throwable throwable) {
                    shareToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onCancel(String paramPlatform) {
                    shareToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
                }
            });
        } else {
            shareToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
        }
    }

    /**
     * Last step of the picture chain, so it is the only one that toasts success or failure; a
     * cancel stays silent.
     */
    private void shareToWeiChatMoments(String shareTitle, String shareContent, String imageUrl, long shareId) {
        if (mShareWechat) {
            getThirdShareModule().shareToWechatMoments(shareContent, " ", mUri.getPath(), WebUrlConfig.getShareWebUrl(shareId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String paramPlatform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String paramPlatform, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String paramPlatform) {
                }
            });
        }
    }

    /**
     * Video counterpart of shareImage, with the same party-title priority; the QZone image comes
     * from the uploaded thumbnail at S150 rather than the video URL.
     */
    private void shareThumb(long shareId, String content, String url, String attachment) {
        String shareTitle = "视频";
        String imageUrl = ImageDisplayer.getS150PicUrl(attachment);
        String shareContent;
        if (TextUtils.isEmpty(content)) {
            if (!TextUtils.isEmpty(mPartyTitle)) {
                shareContent = mPartyTitle;
            } else {
                shareContent = "分享视频";
            }
        } else {
            if (!TextUtils.isEmpty(mPartyTitle)) {
                shareContent = mPartyTitle;
            } else {
                shareContent = content;
            }
        }

        shareVideoToWeibo(shareTitle, shareContent, imageUrl, shareId);
    }

    private void shareVideoToWeibo(final String shareTitle, final String shareContent, final String imageUrl,
                              final long shareId) {
        if (mShareWeibo) {
            StringBuilder sb = new StringBuilder();
            sb.append("我分享了有宠的").append(shareTitle).append(LimitStringUtil.limitString(shareContent.equals("分享视频") ? "" : "“" + shareContent + "”", 140)).append(" ").append(WebUrlConfig.getShareWebUrl(shareId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_WEIBO)).append(" @示例账号");
            // Weibo and WeChat Moments use the local thumbnail file, since only the thumbnail is
            // sent as an image.
            getThirdShareModule().shareToWeibo(sb.toString(), mThumbUri.getPath(), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String paramPlatform) {
                    shareVideoToQZone(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onError(String paramPlatform, Throwable throwable) {
                    shareVideoToQZone(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onCancel(String paramPlatform) {
                    shareVideoToQZone(shareTitle, shareContent, imageUrl, shareId);
                }
            });
        } else {
            shareVideoToQZone(shareTitle, shareContent, imageUrl, shareId);
        }
    }

    private void shareVideoToQZone(final String shareTitle, final String shareContent, final String imageUrl,
                              final long shareId) {
        if (mShareQZone) {
            getThirdShareModule().shareToQZone( " ", shareContent, imageUrl, WebUrlConfig.getShareWebUrl(shareId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_QZONE), false, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String paramPlatform) {
                    shareVideoToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onError(String paramPlatform, Throwable throwable) {
                    shareVideoToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
                }

                @Override
                public void onCancel(String paramPlatform) {
                    shareVideoToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
                }
            });
        } else {
            shareVideoToWeiChatMoments(shareTitle, shareContent, imageUrl, shareId);
        }
    }

    private void shareVideoToWeiChatMoments(String shareTitle, String shareContent, String imageUrl, long shareId) {
        if (mShareWechat) {
            getThirdShareModule().shareToWechatMoments(shareContent, " ", mThumbUri.getPath(), WebUrlConfig.getShareWebUrl(shareId, getLoginAccount().getUid(), WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String paramPlatform) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String paramPlatform, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String paramPlatform) {
                }
            });
        }
    }

    /**
     * The WeChat toggle is stored only when onCreate got past setting up the buttons, so early
     * exits on bad URIs write nothing. The input bar is released and this activity leaves the
     * common event bus.
     */
    @Override
    public void finish() {
        super.finish();
        if (mWechatBtn != null) {
            LocalSystemStore.getInstance().saveShowWechatShareOnPublic(getContext(), mShareWechat);
        }
        if (mPublishInputBar != null) {
            mPublishInputBar.release();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the adapter and clearing the list drop the grid's references to the pet
        // entries.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        if(mPets != null) {
            mPets.clear();
        }
    }

    /**
     * The user's chosen location always wins, so a late automatic fix cannot overwrite a city
     * picked in EditLocationActivity.
     */
    private void refreshLocation(ClientLocation clientLocation) {
        if (mChoiceClientLocation != null) {
            mLocationTextView.setText(mChoiceClientLocation.provinceName + " " + mChoiceClientLocation.cityName);
        } else {
            mLocationTextView.setText(clientLocation.provinceName + " " + clientLocation.cityName);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Back from the title bar asks first only for an edited video; pictures, or videos
                // with untouched text, close at once.
                if (isChangedEditText && mType == 3) {
                    showDialog();
                } else {
                    finish();
                }
            }
        });
        mTitleBar.setTitleViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Tapping the title toggles the picker only when a pet exists beyond the owner
                // album.
                if (mPets.size() > 1) {
                    switchPetsListShown();
                }
            }
        });
        showRightTitle();
    }

    /**
     * Re-adds the publish button and its listener, which hideRightTitle clears; the error path
     * calls this so the user can retry.
     */
    private void showRightTitle() {
        mTitleBar.setRightView("发布");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                publicShare();
            }
        });
    }

    private void hideRightTitle() {
        mTitleBar.setRightViewIsGone();
        mTitleBar.setRightViewOnClickListener(null);
    }

    /**
     * Also hides the title and shows the icon. Remote icons (starting with "http") are swapped for
     * the WebP 160 variant, while the owner's local resource URI is used as is. A null pet only
     * clears the selection.
     */
    public void refreshDefaultPetIcon(PetBean pet) {
        mPublicPet = pet;
        if (pet != null) {
            mPublicPetIcon.setVisibility(View.VISIBLE);
            mTitleBar.setTitleViewIsGone();
            mTitleBar.setOnClickListener(null);
            String avatar = pet.icon;
            if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                avatar = ImageDisplayer.getWebP160PicUrl(avatar);
            }
            mPublicPetIcon.setImageURI(UriUtils.parseUri(avatar));
        }
    }

    private void switchPetsListShown() {
        if (!isPetsShow()) {
            showPets();
        } else {
            hidePets();
        }
    }

    /**
     * Caches the cell's views on the convertView tag so recycled cells skip findViewById.
     */
    private class PetViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public ImageView selectView;

        public PetViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            selectView = (ImageView) view.findViewById(R.id.pet_select);
        }
    }

    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPets.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPets.get(position);
        }

        /**
         * Positions double as ids; the click listener reads entries by position through getItem.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }

            PetBean bean = mPets.get(position);
            String avatar = bean.icon;
            if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                avatar = ImageDisplayer.getWebP160PicUrl(avatar);
            }
            holder.icon.setImageURI(UriUtils.parseUri(avatar));

            List<Drawable> drawables = new ArrayList<Drawable>();
            // The selected entry, matched by id, gets an extra overlay and the select marker. The
            // hierarchy is rebuilt on every bind so a recycled cell drops a stale overlay.
            if (mPublicPet != null && mPublicPet.id == bean.id) {
                drawables.add(getResources().getDrawable(R.drawable.cc507daf));
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.selectView.setVisibility(View.GONE);
            }
            GenericDraweeHierarchy genericDraweeHierarchy = GenericDraweeHierarchyBuilder.newInstance(getResources())
                    .setOverlays(drawables).build();
            genericDraweeHierarchy.setRoundingParams(RoundingParams.asCircle());
            holder.icon.setHierarchy(genericDraweeHierarchy);

            holder.name.setText(bean.name);

            return convertView;
        }
    }

    public void publicShare() {
        if (isPublicing) {
            ToastUtils.show(getContext(), "正在处理中...");
            return;
        }

        // Text is trimmed and, when non-empty, passed through StringUtils.filterSpace; empty text
        // is still allowed to publish.
        String text = mEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            text = StringUtils.filterSpace(text);
        }
        final String content = text;
        // Without an album, publishing is deferred: the picker opens in "choose album" mode and
        // its item click calls back into this method.
        if (mPublicPet == null) {
            isClickPublic = true;
            showPets();
        } else {
            if (mType == 1) {
                //保存到手机
                BusinessControllers.getInstance().savePicToSystem(getLoginAccount(), getApplicationContext(), mUri.getPath(), null);
                // The final flag is true only for a real pet and false for the owner album with id
                // 0. mChoiceClientLocation may be null when the user never picked a city.
                ShareController.getInstance().addShare(getLoginAccount(), mChoiceClientLocation, mPublicPet.id, mUri.getPath(), null, content, mType, mPartyId, mPartyTitle, mPublicPet.id != 0, getSharePublicSubscriber());
            } else if (mType == 3) {
                ShareController.getInstance().addShare(getLoginAccount(), mChoiceClientLocation, mPublicPet.id, mUri.getPath(), mThumbUri.getPath(), content, mType, mPartyId, mPartyTitle, mPublicPet.id != 0, getSharePublicSubscriber());
            }
        }
    }

    /**
     * Each publish gets a fresh listener. onNext closes the screen and starts the third-party
     * chain, and onError restores the publish button.
     */
    private Listener<AddShareBean> getSharePublicSubscriber() {
        return new Listener<AddShareBean>() {

            @Override
            public void onStart(Controller controller) {
                isPublicing = true;
                getDialogModule().showProgressDialog("正在发布中,请稍候...", false);
            }

            @Override
            public void onNext(Controller controller, AddShareBean o, Object... otherResults) {
                mLastController = null;
                getDialogModule().dismissDialog();
                // The result is set before finish so a caller using launchForResult sees
                // RESULT_OK. The third-party shares start after finish, using fields this instance
                // still holds.
                setResult(RESULT_OK);
                finish();
                if (isjumpToAttention) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new JumpToSharesEvent());
                    EventBusUtil.getInstance().getCommonEventBus().post(new JumpToAttentionSharesEvent());
                }
                // The chain runs only when the server returns share info; its id, content and URLs
                // feed the web links and remote images.
                if (o != null && o.shareInfo != null) {
                    if (mType == 1) {
                        shareImage(o.shareInfo.id, o.shareInfo.content, o.shareInfo.url);
                    } else if (mType == 3) {
                        shareThumb(o.shareInfo.id, o.shareInfo.content, o.shareInfo.url, o.shareInfo.attachment);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                isPublicing = false;
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                isPublicing = false;
                mLastController = null;
                getDialogModule().dismissDialog();
                // Shows the exception's detail text as the error toast.
                if (e instanceof ClientException) {
                    ToastUtils.show(getContext(), e.getDetail());
                } else {
                    ToastUtils.show(getContext(), "发布分享失败");
                }

                showRightTitle();
            }
        };
    }

    private boolean isPetsShow() {
        return isPetsShow;
    }

    private void showPets() {

        // In "choose album" mode, the icon gives way to a prompt title and the publish button is
        // hidden while the picker is open.
        if (isClickPublic) {
            mPublicPetIcon.setVisibility(View.INVISIBLE);
            mTitleBar.setTitleView("请选择相册");
            mTitleBar.setTitleViewIsVisible();
            mTitleBar.setRightViewIsGone();
        }

        isPetsShow = true;

        // The panel slides to 421dp in full screen or 396dp otherwise, and the input bar is hidden
        // so it does not cover the grid.
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY", new float[]{ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421 : 396)}).start();

        mPublishInputBar.hideAll();
        mBackgroundView.setVisibility(View.VISIBLE);

        // Rebinding refreshes the select marker for the current mPublicPet.
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    private void hidePets() {
        // Leaving "choose album" mode brings the publish button back, and the icon is then
        // refreshed from whatever album is now selected.
        if (isClickPublic) {
            isClickPublic = false;
            mTitleBar.setRightViewIsVisible();
        }
        mTitleBar.setTitleViewIsGone();
        mPublicPetIcon.setVisibility(View.VISIBLE);
        refreshDefaultPetIcon(mPublicPet);
        isPetsShow = false;
        // Slides the panel to -421dp in every mode, moving it out of view.
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY", new float[]{-ScreenUtils.dp2px(getContext(), 421)}).start();
        mBackgroundView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first goes to the input bar, such as closing an open panel, and only then to
            // the discard check for edited videos.
            if (mPublishInputBar.onBackKeyDown()) {
                return true;
            } else if (isChangedEditText && mType == 3) {
                showDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDialog() {
        // Only the confirm button finishes the screen; cancel just closes the dialog.
        getDialogModule().showTwoButtonDialog("确定放弃本视频吗？", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finish();
            }
        }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_CITY) {
            // A cancelled pick leaves the previous choice, while an accepted one becomes the
            // location sent with the share.
            if (resultCode == Activity.RESULT_OK) {
                ClientLocation clientLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
                mChoiceClientLocation = clientLocation;
                refreshLocation(clientLocation);
            }
        }
    }
}
