/*
 * Runs the screen where a user publishes a new adoption post or edits an existing one: the launch
 * extras pick the mode, and the screen collects up to six pet photos, a text of at most 300
 * characters and a city. onCreate reads the extras, then builds the photo grid from mImageUris,
 * which every image callback edits before rebuilding the grid. Pressing the publish button
 * validates the input, resolves the address fields and sends one publish or update request through
 * AdoptMateController. On success the screen shares in a chain of Weibo, then QZone, then WeChat
 * Moments, each step gated by its toggle, before it closes the earlier adoption screens and
 * finishes.
 */
package callara.client.android.petstar.ui.find.adopt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.AdoptDetailBean;
import callara.client.android.library.bean.ImageListBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AdoptDetailUpdateEvent;
import callara.client.android.library.events.AdoptPublishCompleteEvent;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.input.PublishInputBar;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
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

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 *  发布/更新领养
 */
public class AdoptPublishActivity extends PetstarActivity {

    public static final String ADOPT_DETAIL_BEAN = "adopt_detail_bean";
    /**
     * Request codes for the location editor and the image viewer; onActivityResult tells the two
     * results apart by these values.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 8192;
    private static final int REQUEST_CODE_EDIT_IMAGES = 8193;

    /**
     * Intent extra keys; both launch methods and onProcessIntent must use the same keys, or the
     * values fall back to their defaults.
     */
    public static final String PET_ID = "pet_id";
    public static final String PET_DESCRIPTION = "pet_description";
    public static final String PET_STERILIZATION = "pet_sterilization";
    public static final String PET_IMMUNE = "pet_immune";
    public static final String PET_WORMS = "pet_worms";
    /**
     * Read from the "jumpType" extra and missing extras default to TYPE_PUBLISH; it decides
     * whether petId or mAdoptDetailBean is used and which request next() sends.
     */
    private int mJumpType; //跳转类型 1:发布  2:修改
    public static final int TYPE_PUBLISH = 1;
    public static final int TYPE_UPDATE = 2;

    /**
     * Only read in publish mode; any value of zero or less makes onProcessIntent finish the
     * screen.
     */
    private long petId;
    private String mDescription; //宠物描述
    /**
     * These flags come from the extras with a default of 0 and are passed to the request as they
     * are.
     */
    private int mSterilization = 0; //是否绝育
    private int mImmune = 0; //是否免疫
    private int mWorms = 0; //是否驱虫

    /**
     * Set in the request's onStart and cleared in onComplete or onError, so next() shows a
     * "processing" toast instead of sending again while a request is running.
     */
    private boolean isPublishing = false;
    private boolean isUpdateing = false;
    /**
     * Set once any image is added, removed or edited; with isChangedEditText it decides whether
     * leaving asks for confirmation.
     */
    private boolean isChooseImagse = false;

    private TitleBar mTitleBar;
    private TextView mLocationTextView;
    private PublishInputBar mPublishInputBar;
    private AdoptDetailBean mAdoptDetailBean;
    private Controller mLastContrller;
    /**
     * The location the post will use, set by the location callbacks or the location editor; when
     * null, initAddress falls back to the city on the login account.
     */
    private ClientLocation mChoiceClientLocation;

    private LinearLayout llFirstRow, llSecondRow;
    private EditText mContentView;
    private TextView mCountView;

    private ActionSheet mActionSheet;

    private ImageView mWeiboBtn;
    private ImageView mQZoneBtn;
    private ImageView mWechatBtn;

    /**
     * Share toggles read by the share chain after a successful request; Weibo and QZone start from
     * the stored token checks, and WeChat starts from the saved preference.
     */
    private boolean mShareWeibo;
    private boolean mShareQZone;
    private boolean mShareWechat;
    /**
     * Filled by initAddress just before a request; latitude and longitude are stored as degrees
     * times one million.
     */
    private int mCityId;
    private long mLat;
    private long mLng;
    private String mShortAddress;
    private String mLongAddress;

    /**
     * Set by the first text change, including the setText that fills in the update text, so an
     * opened edit screen already counts as changed.
     */
    private boolean isChangedEditText = false;
    /**
     * The grid holds at most six images: four in the first row and two in the second.
     */
    private final int MAX_IMAGE_COUNT = 6; //图片最大数量
    private final int MAX_IMAGE_PER_ROW = 4; //每行最多放的图片数量
    /**
     * Computed once in initSizeConfig from the screen width and reused for every tile in
     * initImageLayout.
     */
    private int marginGap;
    private int parentSize; //每个图片父布局高度
    private int imageSize; //图片宽度


    /**
     * Cleared and refilled on each grid rebuild; it holds the image tiles only, not the add tile.
     */
    private ArrayList<View> imageLayoutList = new ArrayList<View>(6);
    /**
     * The single list of picked images: remote http URIs from an existing post and local URIs from
     * the camera or the gallery, in display order. The grid, the selector and the request all read
     * it.
     */
    private final ArrayList<Uri> mImageUris = new ArrayList<Uri>(6);

    /**
     * 启动去发布
     */
    public static void launchToPublish(final Activity activity, long petId, int sterilization, int immune, int worms, String description) {
        // A null activity is ignored; the pet id must be positive or the new screen closes itself
        // at once.
        if (activity != null) {
            Intent intent = new Intent(activity, AdoptPublishActivity.class);
            intent.putExtra(PET_ID, petId);
            intent.putExtra(PET_WORMS, worms);
            intent.putExtra(PET_IMMUNE, immune);
            intent.putExtra(PET_STERILIZATION, sterilization);
            intent.putExtra(PET_DESCRIPTION, description);
            intent.putExtra("jumpType", TYPE_PUBLISH);
            activity.startActivity(intent);
        }
    }

    /**
     * 启动去修改发布
     */
    public static void launchToUpdate(final Activity activity, AdoptDetailBean bean, int sterilization, int immune, int worms, String description) {
        // Passes the bean as a Serializable extra; onProcessIntent reads it back and preloads its
        // image URLs into the grid.
        if (activity != null) {
            Intent intent = new Intent(activity, AdoptPublishActivity.class);
            intent.putExtra(ADOPT_DETAIL_BEAN, bean);
            intent.putExtra(PET_WORMS, worms);
            intent.putExtra(PET_IMMUNE, immune);
            intent.putExtra(PET_STERILIZATION, sterilization);
            intent.putExtra(PET_DESCRIPTION, description);
            intent.putExtra("jumpType", TYPE_UPDATE);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the modules are registered before the views ask for them, and
        // onProcessIntent must fill mJumpType, mAdoptDetailBean and mImageUris before initView
        // reads them.
        super.onCreate(savedInstanceState);
        registerModule(LocationModule.class);
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_adopt_publish);
        initTitleBar();
        onProcessIntent();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Asks the location module for the current location once the screen is set up; the
        // location callbacks below update the location label.
        getLocationModule().getClientLocation(false, true, true, true);
    }

    private void onProcessIntent() {
        // The pet fields are read in both modes, while the id source differs: publish uses the pet
        // id extra and update uses the bean's id.
        mJumpType = getIntent().getIntExtra("jumpType", TYPE_PUBLISH);

        mDescription = getIntent().getStringExtra(PET_DESCRIPTION);
        mSterilization = getIntent().getIntExtra(PET_STERILIZATION, 0);
        mImmune = getIntent().getIntExtra(PET_IMMUNE, 0);
        mWorms = getIntent().getIntExtra(PET_WORMS, 0);
        if (mJumpType == TYPE_PUBLISH) {
            petId = getIntent().getLongExtra(PET_ID, -1);
            // finish() only schedules the close, so onCreate still goes on to initView after this
            // call.
            if (petId <= 0) {
                finish();
            }
        } else {
            mAdoptDetailBean = (AdoptDetailBean) getIntent().getSerializableExtra(ADOPT_DETAIL_BEAN);
            if (mAdoptDetailBean == null) {
                finish();
            } else {
                // Each remote URL becomes a Uri in the shared list, so the existing images show in
                // the grid and can be kept or removed like local ones.
                if (mAdoptDetailBean.imageUrls != null && !mAdoptDetailBean.imageUrls.isEmpty()) {
                    for (String uri : mAdoptDetailBean.imageUrls) {
                        mImageUris.add(UriUtils.parseUri(uri));
                    }
                }
            }
        }
    }

    private void initView() {
        mCountView = (TextView) findViewById(R.id.text_count);
        mContentView = (EditText) findViewById(R.id.content);
        // Prefills the text and the counter, for example a 120-character post shows "120/300".
        if (mJumpType == TYPE_UPDATE) {
            mContentView.setText(mAdoptDetailBean.content);
            mCountView.setText(mAdoptDetailBean.content.toString().length() + "/300");
        }
        mContentView.setOnTouchListener(mEditTextOnClickListener);
        mContentView.addTextChangedListener(mContentEditTextChangeListener);
        initImageView();
        // Loaded before initShareButton, which colours the WeChat button from this value;
        // onRelease saves it back.
        mShareWechat = LocalSystemStore.getInstance().isShowWechatShareOnPublic(getContext());

        mPublishInputBar = (PublishInputBar) findViewById(R.id.input_bar);
        mPublishInputBar.listenKeyBoard();

        mWechatBtn = (ImageView) mPublishInputBar.findViewById(R.id.weichat);
        mWeiboBtn = (ImageView) mPublishInputBar.findViewById(R.id.sina);
        mQZoneBtn = (ImageView) mPublishInputBar.findViewById(R.id.qzone);
        initShareButton();

        mLocationTextView = (TextView) findViewById(R.id.location);
        mLocationTextView.setText("未知");
        mLocationTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the editor with the chosen location, or with the last stored location if
                // none has been chosen; the result comes back under REQUEST_CODE_CHOICE_CITY.
                if (mChoiceClientLocation != null) {
                    EditLocationActivity.launch(getActivity(), mChoiceClientLocation, REQUEST_CODE_CHOICE_CITY);
                } else {
                    ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    EditLocationActivity.launch(getActivity(), clientLocation, REQUEST_CODE_CHOICE_CITY);
                }
            }
        });
    }


    private void initImageView() {
        initSizeConfig();
        initImageLayout();
    }

    private void initSizeConfig() {
        llFirstRow = (LinearLayout) findViewById(R.id.llFirstRow);
        llFirstRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llSecondRow = (LinearLayout) findViewById(R.id.llSecondRow);

        marginGap = (int) getResources().getDimension(R.dimen.margin_12); //图片间隙
        int marginLeft = (int) getResources().getDimension(R.dimen.margin_18);
        // The four tiles and three gaps fill the width between the two side margins. For example,
        // width 1080, gap 36 and side margin 54 give (1080 - 108 - 108) / 4 = 216 pixels per tile.
        parentSize = (ScreenUtils.getScreenWidth(getContext()) - marginGap * (MAX_IMAGE_PER_ROW - 1) - marginLeft * 2) / MAX_IMAGE_PER_ROW;
        // The image fills its tile, so both share one size.
        imageSize = parentSize;
    }

    private void initImageLayout() {
        // Rebuilds the grid from scratch each time so it always matches mImageUris after any add,
        // remove or reorder.
        llFirstRow.removeAllViews();
        llSecondRow.removeAllViews();
        imageLayoutList.clear();
        LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(
                parentSize, parentSize);
        // Each tile, including the last one in a row, gets the same right margin, which matches
        // the three gaps counted in initSizeConfig.
        paras.rightMargin = marginGap;
        RelativeLayout.LayoutParams imageparas = new RelativeLayout.LayoutParams(
                imageSize, imageSize);
        // Holds the image at the bottom of its tile.
        imageparas.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        int count = mImageUris.size();

        for (int i = 0; i < count; i++) {
            ViewGroup rootView = null;
            // Indices 0 to 3 go into the first row and 4 and 5 into the second.
            if (i < 4) {
                rootView = llFirstRow;
            } else {
                rootView = llSecondRow;
            }
            View imageItemView = View.inflate(getContext(), R.layout.adopt_publish_image_item, null);
            imageItemView.setLayoutParams(paras);
            SimpleDraweeView ivPic = (SimpleDraweeView) imageItemView.findViewById(R.id.img);
            ivPic.setLayoutParams(imageparas);
            // The tag holds the tile's index, so the click handler can open the viewer at the
            // tapped image.
            ivPic.setTag(i);
            ivPic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Passes the whole list as strings; the edited list comes back in
                    // onActivityResult under REQUEST_CODE_EDIT_IMAGES.
                    int position = (Integer) arg0.getTag();
                    String[] uris = new String[mImageUris.size()];
                    for (int i = 0; i < mImageUris.size(); i++) {
                        uris[i] = mImageUris.get(i).toString();
                    }
                    ShowImagesActivity.launchToEdit(getActivity(), AdoptPublishActivity.REQUEST_CODE_EDIT_IMAGES, uris, position);
                }
            });

            ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Uri uri = mImageUris.get(i);
            // Decodes at 64 by 64 dp to limit memory for thumbnails; setOldController lets Fresco
            // reuse the view's previous controller.
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(ivPic.getController()).build();
            ivPic.setController(controller);
            ivPic.setTag(i);
            imageLayoutList.add(imageItemView);
            rootView.addView(imageItemView);
        }

        // 添加第count+1个视图
        int addViewPositon = mImageUris.size();
        // The add tile goes in the next free slot, so with three images it is the fourth tile of
        // the first row, and with six images it is left out.
        if (addViewPositon < 6) {
            ViewGroup rootView = null;
            if (addViewPositon < 4) {
                rootView = llFirstRow;
            } else {
                rootView = llSecondRow;
            }

            View imageAddView = new View(getContext());
            imageAddView.setBackgroundColor(getResources().getColor(R.color.white));

            imageAddView = View.inflate(getContext(), R.layout.adopt_publish_image_item, null);
            imageAddView.setLayoutParams(paras);
            SimpleDraweeView ivAdd = (SimpleDraweeView) imageAddView.findViewById(R.id.img);
            // The drawable changes once at least one image exists, so an empty grid shows a
            // different add prompt.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(mImageUris.size() > 0 ? R.drawable.help_public_add_img2 : R.drawable.help_public_add_pet)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(ivAdd.getController()).build();
            ivAdd.setController(controller);

            ivAdd.setLayoutParams(imageparas);
            ivAdd.setScaleType(ImageView.ScaleType.CENTER);
            ivAdd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClickNotFast(View v) {
                    showChoiceImagesActionMenu();
                }
            });
            rootView.addView(imageAddView);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // Leaving gives no prompt if nothing was typed or picked; otherwise a confirmation dialog
        // is shown.
        mTitleBar.setOnClickListener(null);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("添加图片");
        mTitleBar.setRightView("发布");

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (!isChangedEditText && !isChooseImagse) {
                    finish();
                } else {
                    showDialog();
                }
            }
        });

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                next();
            }
        });
    }

    private void next() {
        // Checks run in order and stop at the first failure: empty text, more than 300 characters
        // after trimming, then no images.
        String content = mContentView.getText().toString().trim();
        if (ValidationUtils.isEmptyOrNull(content)) {
            ToastUtils.show(getContext(), "请填写领养要求");
        } else if (content.length() > 300) {
            ToastUtils.show(getContext(), "正文不能大于300字，请重新输入");
        } else if (mImageUris != null && mImageUris.isEmpty()) {
            ToastUtils.show(getContext(), "请添加宠物的照片");
        } else {
            // Resolves the city and address first; with no valid city the user is sent to the
            // location editor instead of sending the request.
            initAddress();
            if (mCityId <= 0) {
                EditLocationActivity.launch(getActivity(), mChoiceClientLocation, false, REQUEST_CODE_CHOICE_CITY, "请选择所在省份");
            } else {
                KeyBoardUtils.hideSoftInput(getActivity());
                if (mJumpType == TYPE_PUBLISH) {
                    // The busy flags block a second request while the first is still running; they
                    // are only set once the controller calls onStart.
                    if (isPublishing)
                        ToastUtils.show(getContext(), "正在处理中...");
                    else
                        publishContrller(content);
                } else if (mJumpType == TYPE_UPDATE) {
                    if (isUpdateing)
                        ToastUtils.show(getContext(), "正在处理中...");
                    else
                        updateContrller(content);
                }

            }
        }
    }

    // 申请发布
    private void publishContrller(String content) {
        // Cancels any earlier request, so only the newest controller's callbacks act on this
        // screen.
        if (mLastContrller != null) {
            mLastContrller.cancelController();
        }
        // Sends a copy of the image list, so later edits to mImageUris do not change the list
        // being uploaded; spaces in the text are filtered before sending.
        mLastContrller = AdoptMateController.getInstance().publishAdopt(getLoginAccount(), petId, mSterilization, mImmune, mWorms, mDescription, new LinkedList<Uri>(mImageUris), StringUtils.filterSpace(content), mCityId, mLat, mLng, mLongAddress, new Listener<ImageListBean>() {
            @Override
            public void onStart(Controller controller) {
                isPublishing = true;
                getDialogModule().showProgressDialog("正在发布中,请稍候...", false);
            }

            @Override
            public void onNext(Controller controller, ImageListBean mImageListBean, Object... otherResults) {
                getDialogModule().dismissDialog();
                // Starts the share chain with the returned image URLs, closes the two earlier
                // adoption screens, tells listeners a post was published, then closes this screen.
                downloadPicAndShare(mImageListBean, mDescription);
                ActivitiesHelper.getInstance().closeTarget(AdoptPetChoiceActivity.class);
                ActivitiesHelper.getInstance().closeTarget(AdoptPetPerfectInfoActivity.class);
                EventBusUtil.getInstance().getCommonEventBus().post(new AdoptPublishCompleteEvent());
                finish();
            }

            @Override
            public void onComplete(Controller controller) {
                isPublishing = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                isPublishing = false;
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * 网络请求,修改
     */
    private void updateContrller(String content) {
        if (mLastContrller != null) {
            mLastContrller.cancelController();
        }
        // Same call shape as publishing, but it uses the existing post's id instead of the pet id.
        mLastContrller = AdoptMateController.getInstance().updateAdopt(getLoginAccount(), mAdoptDetailBean.id, mSterilization, mImmune, mWorms, mDescription, new LinkedList<Uri>(mImageUris), StringUtils.filterSpace(content), mCityId, mLat, mLng, mLongAddress, new Listener<ImageListBean>() {
            @Override
            public void onStart(Controller controller) {
                isUpdateing = true;
                getDialogModule().showProgressDialog("正在发布中,请稍候...", false);
            }

            @Override
            public void onNext(Controller controller, ImageListBean mImageListBean, Object... otherResults) {
                getDialogModule().dismissDialog();
                // A reply with result false counts as a failed edit: the screen stays open and
                // shows a toast.
                if (mImageListBean.result) {
                    downloadPicAndShare(mImageListBean, mDescription);
                    ActivitiesHelper.getInstance().closeTarget(AdoptPetPerfectInfoActivity.class);
                    // The event carries the post id, so detail screens can reload that post.
                    EventBusUtil.getInstance().getCommonEventBus().post(new AdoptDetailUpdateEvent(mAdoptDetailBean.id));
                    finish();
                } else {
                    ToastUtils.show(getContext(), "修改失败");
                }
            }

            @Override
            public void onComplete(Controller controller) {
                isUpdateing = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                isUpdateing = false;
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void initAddress() {
        // With a chosen location, its city, coordinates and address are used. Otherwise the city
        // comes from the login account when it is positive, else 0, which sends next() to the
        // location editor. For example, latitude 39.9 is stored as 39900000.
        mCityId = mChoiceClientLocation == null ? (getLoginAccount().getCityId() > 0 ? getLoginAccount().getCityId() : 0) : mChoiceClientLocation.cityId;
        mLat = mChoiceClientLocation == null ? 0 : (long) (mChoiceClientLocation.latitude * 1E6);
        mLng = mChoiceClientLocation == null ? 0 : (long) (mChoiceClientLocation.longitude * 1E6);
        mShortAddress = mChoiceClientLocation == null ? (getLoginAccount().getCityId() > 0 ? getLoginAccount().getCityName() : "未知") : mChoiceClientLocation.provinceName
                + " " + mChoiceClientLocation.cityName;
        mLongAddress = mChoiceClientLocation == null ? (getLoginAccount().getCityId() > 0 ? getLoginAccount().getAddress() : "未知") : mChoiceClientLocation.toString();
    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {
        refreshLocation(clientLocation);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // With a last known location, only the label is updated and mChoiceClientLocation stays as
        // it was. With none, a positive account city is built into a location without a province
        // name.
        ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
        if (clientLocation != null) {
            mLocationTextView.setText(clientLocation.provinceName + " " + clientLocation.cityName);
        } else if (getLoginAccount().getCityId() > 0) {
            mChoiceClientLocation = new ClientLocation();
            mChoiceClientLocation.provinceName = "";
            mChoiceClientLocation.cityName = getLoginAccount().getCityName();
            mChoiceClientLocation.cityId = getLoginAccount().getCityId();
            mLocationTextView.setText(getLoginAccount().getCityName());
        } else if (clientLocation == null) {
            mLocationTextView.setText("未知");
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    private void refreshLocation(ClientLocation clientLocation) {
        // A null location falls back to the account city when it is positive; otherwise the label
        // shows "unknown" and a toast asks the user to check location settings.
        mChoiceClientLocation = clientLocation;
        if (mChoiceClientLocation != null) {
            mLocationTextView.setText(clientLocation.provinceName + " " + clientLocation.cityName);
        } else if (getLoginAccount().getCityId() > 0) {
            mChoiceClientLocation = new ClientLocation();
            mChoiceClientLocation.provinceName = "";
            mChoiceClientLocation.cityName = getLoginAccount().getCityName();
            mChoiceClientLocation.cityId = getLoginAccount().getCityId();
            mLocationTextView.setText(getLoginAccount().getCityName());
        } else {
            mLocationTextView.setText("未知");
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Saves the WeChat toggle for the next visit, then hides the keyboard, releases the input
        // bar and cancels any running request so its callbacks stop reaching this screen.
        LocalSystemStore.getInstance().saveShowWechatShareOnPublic(getContext(), mShareWechat);
        if (mContentView != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mContentView);
        }
        if (mPublishInputBar != null) {
            mPublishInputBar.release();
        }
        if (mLastContrller != null) {
            mLastContrller.cancelController();
            mLastContrller = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A city result replaces the chosen location. An image result marks the screen as changed
        // and rebuilds the list from the returned URI strings.
        if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == Activity.RESULT_OK) {
            ClientLocation clientLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
            refreshLocation(clientLocation);
        } else if (requestCode == REQUEST_CODE_EDIT_IMAGES && resultCode == Activity.RESULT_OK) {
            isChooseImagse = true;
            String[] uris = data.getStringArrayExtra("uris");
            if (uris != null && uris.length > 0) {
                ArrayList<Uri> mTempImages = new ArrayList<Uri>(6);
                for (String url : uris) {
                    mTempImages.add(UriUtils.parseUri(url));
                }
                // The list is replaced only when the count changes, so a result with the same
                // number of images leaves the list and grid as they are.
                if (mTempImages.size() != mImageUris.size()) {
                    mImageUris.clear();
                    mImageUris.addAll(mTempImages);
                    initImageLayout();
                }
            } else if (uris != null && uris.length == 0) {
                mImageUris.clear();
                initImageLayout();
            }
        }
    }

    private void downloadPicAndShare(final ImageListBean mImageListBean, final String content) {
        if (mImageListBean != null) {
            // Uses the first returned image, converted to its WebP 160 URL, as the share picture;
            // with no images it skips the download and shares with the app logo path.
            String image = "";
            if (mImageListBean.mImageUrls != null && !mImageListBean.mImageUrls.isEmpty()) {
                image = ImageDisplayer.getWebP160PicUrl(mImageListBean.mImageUrls.get(0));
            }
            if (!TextUtils.isEmpty(image)) {
                // A failed download starts the chain with the app logo path instead.
                BusinessControllers.getInstance().downloadPic(getLoginAccount(), image, new Listener<File>() {
                    @Override
                    public void onNext(Controller controller, File result, Object... otherResults) {
                        // Each download outcome moves on to the Weibo step, so the chain always
                        // starts once a picture path is known.
                        shareToWeibo(content, result.getPath(), mImageListBean);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        shareToWeibo(content, ThirdShareModule.LOGO_IMAGE_PATH, mImageListBean);
                    }
                });
            } else {
                shareToWeibo(content, ThirdShareModule.LOGO_IMAGE_PATH, mImageListBean);
            }
        }
    }

    private void shareToWeibo(final String content, final String picturePath, final ImageListBean bean) {
        if (mShareWeibo) {
            // The text is the post content limited through EditTextUtil to 20, set inside quotes,
            // followed by the adoption web URL; with empty content a single space takes its place.
            String contentText = TextUtils.isEmpty(content) ? " " : " “" + EditTextUtil.limitString(content, 20, false) + "” ";
            getThirdShareModule().shareToWeibo("分享了有宠的领养" + contentText + WebUrlConfig.getAdoptWebUrl(getLoginAccount().getUid(), bean.id, WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博", picturePath, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    // Completion, error and cancel all go on to QZone, so one platform failing
                    // never stops the ones after it.
                    shareToQZone(content, picturePath, bean);
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    shareToQZone(content, picturePath, bean);
                }

                @Override
                public void onCancel(String platformName) {
                    shareToQZone(content, picturePath, bean);
                }
            });
        } else {
            shareToQZone(content, picturePath, bean);
        }
    }

    private void shareToQZone(final String content, final String picturePath, final ImageListBean bean) {
        if (mShareQZone) {
            String image = "";
            // QZone uses its own S150 URL of the first image instead of the downloaded file, and
            // falls back to the logo path when the post has no images.
            if (bean.mImageUrls != null) {
                if (bean.mImageUrls != null && !bean.mImageUrls.isEmpty()) {
                    image = ImageDisplayer.getS150PicUrl(bean.mImageUrls.get(0));
                }
            }
            String contentText = null;
            if (TextUtils.isEmpty(content)) {
                contentText = "萌宠求领养";
            } else {
                contentText = "“" + EditTextUtil.limitString(content, 20, false) + "” ";
            }
            // The fifth argument is true exactly when the logo path is used as the picture.
            getThirdShareModule().shareToQZone(" ",
                    contentText,
                    TextUtils.isEmpty(image) ? ThirdShareModule.LOGO_IMAGE_PATH : image,
                    WebUrlConfig.getAdoptWebUrl(getLoginAccount().getUid(), bean.id, WebUrlConfig.SHARE_FROM_QZONE),
                    TextUtils.isEmpty(image), new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String platformName) {
                            shareToWeiChatMoments(content, picturePath, bean);
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            shareToWeiChatMoments(content, picturePath, bean);
                        }

                        @Override
                        public void onCancel(String platformName) {
                            shareToWeiChatMoments(content, picturePath, bean);
                        }
                    });
        } else {
            shareToWeiChatMoments(content, picturePath, bean);
        }
    }

    private void shareToWeiChatMoments(String content, String picturePath, final ImageListBean bean) {
        if (mShareWechat) {
            // Last step of the chain: it posts only when the WeChat toggle is on, and only this
            // step shows a success or failure toast.
            String contentText = TextUtils.isEmpty(content) ? "萌宠求领养" : "“" + EditTextUtil.limitString(content, 20, false) + "” ";
            getThirdShareModule().shareToWechatMoments(
                    contentText,
                    " ",
                    picturePath,
                    WebUrlConfig.getAdoptWebUrl(getLoginAccount().getUid(), bean.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
                    4,
                    new ShareUtils.PlatformShareListener() {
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

    private void initShareButton() {
        // Weibo and QZone start on only when a stored token exists; QZone also accepts a plain QQ
        // token. WeChat starts from the saved preference.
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
                // Checks run in order: a missing or old WeChat client shows a notice and changes
                // nothing; an on toggle is switched off; an off toggle is switched on at once if a
                // token exists, otherwise only after authorisation succeeds.
                if (!getThirdShareModule().checkWechatClientValid()) {
                    new MaterialDialog.Builder(getActivity()).title("提示").content("目前您的微信版本过低或未安装微信").positiveText("确定").show();
                } else if (mShareWechat) {
                    mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_grey);
                    mShareWechat = false;
                } else if (getThirdShareModule().checkWechatToken()) {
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

        mWeiboBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle rule as WeChat, without the client check; failed or cancelled
                // authorisation leaves the toggle off.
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

        mQZoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning QZone on accepts either a QZone or a QQ token before asking for QZone
                // authorisation.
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
     * Used only for the camera intent; the captured photo is expected to reach onChoiceImage.
     */
    private static final int REQUEST_CODE_PICK_CAMERA = 64004;

    /**
     * 选取图片的Menu
     */
    private void showChoiceImagesActionMenu() {
        mActionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从手机相册选择")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Index 0 is the camera and 1 the gallery, following the order of the
                        // titles given to setOtherButtonTitles.
                        if (index == 0) {
                            File lastCameraOutputFile = getPickerModule().makeLastCameraOutputFile();
                            if (lastCameraOutputFile != null) {
                                // The camera writes to the file the picker module just made; if no
                                // app can handle the intent, a longer toast suggests taking the
                                // photo with the system camera and picking it from the gallery.
                                Intent intent = IntentUtils.photoCapture(lastCameraOutputFile.getAbsolutePath());
                                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                                    startActivityForResult(intent, REQUEST_CODE_PICK_CAMERA);
                                } else {
                                    ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", 1);
                                }
                            } else {
                                ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                            }
                        } else if (index == 1) {
                            ArrayList<String> selected = new ArrayList<String>();
                            // In update mode the remote http images are not preselected, because
                            // the gallery only shows local files; they stay in the list and count
                            // against the limit.
                            if (mJumpType == TYPE_PUBLISH) {
                                for (Uri imageUri : mImageUris) {
                                    selected.add(imageUri.toString());
                                }
                            } else {
                                for (Uri imageUri : mImageUris) {
                                    if (!imageUri.getScheme().equals("http"))
                                        selected.add(imageUri.toString());
                                }
                            }
                            // Publish allows all six; update allows six minus the remote images.
                            // For example, with 2 http and 3 local images, 3 are preselected and
                            // the limit is 6 - (5 - 3) = 4.
                            int i = mJumpType == TYPE_PUBLISH ? MAX_IMAGE_COUNT : (MAX_IMAGE_COUNT - (mImageUris.size() - selected.size()));
                            MultiImageSelectorActivity.launchMultiForResult(getActivity(), i, selected, 64003);
                        }
                    }
                }).show();
    }

    @Override
    public void onChoiceImages(List<Uri> photoUris) {
        // Publishing clears the list because the selector returns the whole selection. Updating
        // keeps the existing "http" images, drops local images no longer selected, and appends
        // only URIs not already present, so preselected local images are not added twice.
        if (mJumpType == TYPE_PUBLISH) {
            mImageUris.clear();
        } else if (photoUris != null) {
            for (int i = mImageUris.size() - 1; i >= 0; i--) {
                Uri existing = mImageUris.get(i);
                if (!"http".equals(existing.getScheme()) && !photoUris.contains(existing)) {
                    mImageUris.remove(i);
                }
            }
        }
        if (photoUris != null) {
            for (Uri photoUri : photoUris) {
                if (!mImageUris.contains(photoUri)) {
                    mImageUris.add(photoUri);
                }
            }
            isChooseImagse = true;
            initImageLayout();
        }
    }

    @Override
    public void onChoiceImage(Uri photoUri) {
        // A single captured photo is appended as is, with no duplicate or count check; a null URI
        // leaves the list and the change flag as they were.
        if (photoUri != null) {
            isChooseImagse = true;
            mImageUris.add(photoUri);
            initImageLayout();
        }
    }

    private View.OnTouchListener mEditTextOnClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On touch down, the input bar is attached to the tapped field and the emoji button is
            // shown for the content field.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPublishInputBar.attachEditText((EditText) v, true);
                if (v == mContentView) {
                    mPublishInputBar.setFaceBtnVisibility(View.VISIBLE);//显示表情
                }
            }
            // Returning false lets the EditText still handle the touch, so the cursor and keyboard
            // work normally.
            return false;
        }
    };

    private TextWatcher mContentEditTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts characters as typed, with no trim, so the counter can differ from the trimmed
            // length that next() checks.
            isChangedEditText = true;
            mCountView.setText(s.toString().length()+"/300");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 返回键处理：有改动时提示是否放弃编辑
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is handled in order: the input bar first, then an open action sheet,
            // then a discard prompt when something changed; only otherwise does the default back
            // happen.
            if (mPublishInputBar.onBackKeyDown()) {
                return true;
            } else if (mActionSheet != null && !mActionSheet.ismDismissed()) {
                mActionSheet.dismiss();
                return true;
            } else if (isChangedEditText || isChooseImagse) {
                showDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDialog() {
        getDialogModule().showTwoButtonDialog("确定要放弃此次编辑？", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Confirming closes the earlier flow screens along with this one; the pet choice
                // screen is closed only in publish mode.
                if (mJumpType == TYPE_PUBLISH) {
                    ActivitiesHelper.getInstance().closeTarget(AdoptPetChoiceActivity.class);
                }
                ActivitiesHelper.getInstance().closeTarget(AdoptPetPerfectInfoActivity.class);
                finish();
            }
        }, null);
    }

}
