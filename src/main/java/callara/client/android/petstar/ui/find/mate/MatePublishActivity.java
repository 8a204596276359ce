/*
 * Builds a screen for publishing a pet mating post. The user writes up to 100 characters, picks
 * one to six photos, confirms a location and toggles sharing to Weibo, QZone and WeChat Moments; a
 * controller then uploads the post. Every picker callback and the image editor result rewrite
 * mImageUris, and initImageLayout then redraws the two thumbnail rows from that list. Location
 * arrives through refreshLocation, and initAddress turns it into the city id, micro-degree
 * coordinates and address that next sends. After a successful upload the share steps run in a
 * fixed chain (Weibo, QZone, WeChat Moments), and each step calls the next whatever its own
 * outcome.
 */
package callara.client.android.petstar.ui.find.mate;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import callara.client.android.library.bean.ImageListBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MatePublishCompleteEvent;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.module.PickerModule;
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

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class MatePublishActivity extends PetstarActivity {
    /**
     * Intent extra key for the pet id. onCreate reads it with a default of -1 and finishes the
     * activity when the value is zero or negative.
     */
    public static final String PET_ID = "pet_id";

    private TitleBar mTitleBar;
    private EditText mContentView;
    private TextView mCountView;
    /**
     * Trimmed post text captured by next. It is sent with the upload and later handed to the share
     * chain.
     */
    private String mContent;
    private PublishInputBar mPublishInputBar;
    private TextView mLocationTextView;
    private ImageView mWechatBtn;
    private ImageView mWeiboBtn;
    private ImageView mQZoneBtn;
    private long petId;
    /**
     * Latitude multiplied by 1E6 and truncated to long by initAddress, or 0 when no location is
     * chosen. For example, 31.2304 becomes 31230400. mLng is derived the same way from longitude.
     */
    private long mLat;
    private long mLng;
    /**
     * City id sent with the post, taken from the chosen location or the account. A value of zero
     * or less makes next open the location editor instead of publishing.
     */
    private int mCityId;
    private String mLongAddress;
    /**
     * Set in the controller's onStart and cleared in onComplete or onError. While it is true, next
     * shows a toast instead of sending again.
     */
    private boolean isPublishing = false;
    /**
     * WeChat Moments toggle. It is loaded from LocalSystemStore in initView and saved back in
     * onRelease, so the choice carries over to the next publish. The Weibo and QZone flags are
     * instead recomputed from token state in initShareButton.
     */
    private boolean mShareWechat;

    /**
     * Photo limit. initImageLayout drops the add tile once six photos exist, and the album picker
     * receives this value as its maximum.
     */
    private final int MAX_IMAGE_COUNT = 6;
    /**
     * Tiles per row. Indices 0 to 3 go into llFirstRow and index 4 onward into llSecondRow, which
     * holds at most two photos plus the add tile.
     */
    private final int MAX_IMAGE_PER_ROW = 4;
    private int marginGap;
    private int imageSize;
    /**
     * Side length in pixels of each square tile, computed once in initSizeConfig. imageSize is set
     * equal to it, so the image fills its tile.
     */
    private int parentSize;
    private ActionSheet mActionSheet;
    /**
     * Location that will be published. When it is null, initAddress falls back to the account's
     * city and zero coordinates.
     */
    private ClientLocation mChoiceClientLocation;
    /**
     * Publish request currently in flight. It is cancelled before a new publish starts and again
     * in onRelease.
     */
    private Controller mLastContrller;
    private LayoutInflater mLayoutInflater;
    private boolean mShareQZone;
    private boolean mShareWeibo;

    /**
     * Becomes true whenever photos are picked or edited; together with isChangedEditText it
     * decides whether leaving asks for confirmation.
     */
    private boolean isChooseImagse = false;
    private boolean isChangedEditText = false;
    private LinearLayout llFirstRow;
    private LinearLayout llSecondRow;

    /**
     * Photo tiles built by the last initImageLayout call, cleared on each rebuild. The add tile is
     * never added to this list.
     */
    private ArrayList<View> imageLayoutList = new ArrayList<>(MAX_IMAGE_COUNT);
    /**
     * Ordered photo list and the single source for the thumbnails. A tile's index here is the
     * position passed to the image editor.
     */
    private final ArrayList<Uri> mImageUris = new ArrayList<>(MAX_IMAGE_COUNT);

    /**
     * Request codes for the image editor and the location editor. onActivityResult tells their
     * results apart by these values.
     */
    private final static int REQUEST_CODE_EDIT_IMAGES = 8193;
    private final static int REQUEST_CODE_CHOICE_CITY = 8192;

    /**
     * Starts this screen with the pet id as an extra. It does nothing when activity is null.
     */
    public static void launchToPublish(Activity activity, long petId) {
        if (activity != null) {
            Intent intent = new Intent(activity, MatePublishActivity.class);
            intent.putExtra(PET_ID, petId);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both modules are registered before the layout. onPostCreate asks the location module for
        // a position, and the share buttons and share chain go through getThirdShareModule.
        registerModule(LocationModule.class);
        registerModule(ThirdShareModule.class);

        setContentView(R.layout.activity_mate_publish);

        mLayoutInflater = LayoutInflater.from(this);

        petId = getIntent().getLongExtra(PET_ID, -1);
        // Finishing here happens before initTitleBar and initView run, so no views are wired for
        // an invalid pet id.
        if (petId <= 0) {
            finish();
        } else {
            initTitleBar();
            initView();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Requests the current location after creation. The answer arrives through
        // onGetClientLocation or onGetClientLocationError, which both update the location label.
        getLocationModule().getClientLocation(false, true, true, true);
    }

    private void initView() {
        mCountView = (TextView) findViewById(R.id.text_count);
        mContentView = (EditText) findViewById(R.id.content);
        // Touching the field attaches the input bar to it. The text watcher keeps the character
        // counter current and marks the post as edited.
        mContentView.setOnTouchListener(mEditTextOnClickListener);
        mContentView.addTextChangedListener(mContentEditTextChangeListener);


        initImageView();


        // The stored WeChat choice must be read before initShareButton, which paints the WeChat
        // icon from this flag.
        mShareWechat = LocalSystemStore.getInstance().isShowWechatShareOnPublic(getContext());
        mPublishInputBar = (PublishInputBar) findViewById(R.id.input_bar);
        mPublishInputBar.listenKeyBoard();
        mWechatBtn = (ImageView) mPublishInputBar.findViewById(R.id.weichat);
        mWeiboBtn = (ImageView) mPublishInputBar.findViewById(R.id.sina);
        mQZoneBtn = (ImageView) mPublishInputBar.findViewById(R.id.qzone);


        initShareButton();

        mLocationTextView = (TextView) findViewById(R.id.location);
        // Placeholder shown until a location callback or the location editor replaces it.
        mLocationTextView.setText("未知");
        mLocationTextView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the location editor with the chosen location, or with the store's last
                // known location when none is chosen. The result returns under
                // REQUEST_CODE_CHOICE_CITY.
                if (mChoiceClientLocation != null) {
                    EditLocationActivity.launch(getActivity(), mChoiceClientLocation, REQUEST_CODE_CHOICE_CITY);
                } else {
                    ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    EditLocationActivity.launch(getActivity(), clientLocation, REQUEST_CODE_CHOICE_CITY);
                }
            }
        });
    }

   /**
    * Sizes must be computed before the first layout pass, because initImageLayout builds its
    * layout params from parentSize and imageSize.
    */
   private void initImageView() {
       initSizeConfig();
       initImageLayout();
   }
    private void initSizeConfig(){
        llFirstRow = (LinearLayout) findViewById(R.id.llFirstRow);
        llFirstRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llSecondRow = (LinearLayout) findViewById(R.id.llSecondRow);
        marginGap = (int) getResources().getDimension(R.dimen.margin_12);
        int marginLeft = (int) getResources().getDimension(R.dimen.margin_18);
        // Screen width minus three gaps between four tiles and two side margins, divided by four.
        // For example, with a 1080 px screen, a 36 px gap and a 54 px margin, (1080 - 108 - 108) /
        // 4 gives 216 px per tile.
        parentSize = (ScreenUtils.getScreenWidth(getContext()) - marginGap * (MAX_IMAGE_PER_ROW - 1) - marginLeft * 2) / MAX_IMAGE_PER_ROW;
        imageSize = parentSize;
    }

    /**
     * Removes every tile from both rows and rebuilds them from mImageUris, so callers only change
     * the list and call this. Each photo gets a clickable thumbnail, and an add tile follows when
     * fewer than six photos exist.
     */
    private void initImageLayout() {
        llFirstRow.removeAllViews();
        llSecondRow.removeAllViews();
        imageLayoutList.clear();
        // One params instance is shared by all tiles: a fixed square of parentSize with marginGap
        // on the right.
        final LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(parentSize, parentSize);
        paras.rightMargin = marginGap;
        final RelativeLayout.LayoutParams imageparas = new RelativeLayout.LayoutParams(imageSize,imageSize);
        imageparas.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
        final int count = mImageUris.size();
        ViewGroup rootView;
        // With five photos, indices 0 to 3 fill the first row and index 4 starts the second row.
        // The add tile then takes position 5, also in the second row.
        for (int i = 0; i < count; i++) {
            if(i < MAX_IMAGE_PER_ROW) {
                rootView = llFirstRow;
            } else {
                rootView = llSecondRow;
            }
            final View imageItemView = View.inflate(getContext(), R.layout.adopt_publish_image_item, null);
            imageItemView.setLayoutParams(paras);
            final SimpleDraweeView ivPic = (SimpleDraweeView) imageItemView.findViewById(R.id.img);
            ivPic.setLayoutParams(imageparas);
            // The tag stores the photo's index, which the click handler reads back as the editor's
            // start position.
            ivPic.setTag(Integer.valueOf(i));
            ivPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes every current URI as a string plus the tapped index. The edited list
                    // comes back in onActivityResult under REQUEST_CODE_EDIT_IMAGES.
                    final int position = (int) v.getTag();
                    String[] uris = new String[mImageUris.size()];
                    for (int i = 0; i < mImageUris.size(); i++) {
                        uris[i] = mImageUris.get(i).toString();
                    }
                    ShowImagesActivity.launchToEdit(getActivity(), REQUEST_CODE_EDIT_IMAGES, uris, position);
                }
            });
            ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final Uri uri = mImageUris.get(i);
            // The picture is decoded at a 64 dp square rather than full size. CENTER_CROP then
            // fills the tile with it.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(ivPic.getController())
                    .build();
            ivPic.setController(controller);
            ivPic.setTag(Integer.valueOf(i));

            imageLayoutList.add(imageItemView);
            rootView.addView(imageItemView);
        }
        // The add tile sits right after the last photo, so its position equals the photo count and
        // picks its row by the same rule.
        int addViewPositon = mImageUris.size();
        if (addViewPositon < MAX_IMAGE_COUNT) {
            if(addViewPositon < MAX_IMAGE_PER_ROW) {
                rootView = llFirstRow;
            } else {
                rootView = llSecondRow;
            }

            View imageAddView = new View(getContext());
            imageAddView.setBackgroundColor(getResources().getColor(R.color.white));
            imageAddView = View.inflate(getContext(), R.layout.adopt_publish_image_item, null);
            imageAddView.setLayoutParams(paras);
            final SimpleDraweeView ivAdd = (SimpleDraweeView) imageAddView.findViewById(R.id.img);
            // The drawable depends on the list: one icon when it is empty, another once at least
            // one photo exists. CENTER scaling keeps the icon at its natural size inside the tile.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithResourceId(mImageUris.size() > 0 ? R.drawable.help_public_add_img2 : R.drawable.help_public_add_pet)
                    .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                    .build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(ivAdd.getController())
                    .build();
            ivAdd.setController(controller);
            ivAdd.setLayoutParams(imageparas);
            ivAdd.setScaleType(ImageView.ScaleType.CENTER);
            ivAdd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClickNotFast(View v) {
                    // Records statistic event 14034, then opens the camera or album sheet.
                    ServicesStatistics.addStatisticEvent(14034);
                    showChoiceImagesActionMenu();
                }
            });
            rootView.addView(imageAddView);
        }
    }


    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setOnClickListener(null);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("添加图片");
        mTitleBar.setRightView("发布");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // With no typed text and no picked photos the screen closes at once; otherwise
                // showDialog asks whether to discard the edit.
                if ((!isChangedEditText && !isChooseImagse)) {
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

    /**
     * Checks run in order: text longer than 100 characters, no photos, then a publish already
     * running. Only after all three pass is the city resolved and the upload started.
     */
    private void next() {
        ServicesStatistics.addStatisticEvent(14035);
        mContent = mContentView.getText().toString().trim();
        // The length is measured after trim, so leading and trailing spaces do not count toward
        // the 100.
        if (mContent.length() > 100) {
            ToastUtils.show(getContext(),"正文不能大于100字，请重新输入");
        } else if (mImageUris != null && mImageUris.isEmpty()) {
            ToastUtils.show(getContext(),"请添加宠物的照片");
        } else if (isPublishing) {
            ToastUtils.show(getContext(), "正在处理中...");
        } else {
            // initAddress refreshes city, coordinates and address from the current choice. Without
            // a city the location editor opens with a prompt, and its result only updates the
            // location, so the user must tap publish again.
            initAddress();
            if (mCityId <= 0) {
                EditLocationActivity.launch(getActivity(), mChoiceClientLocation, false, REQUEST_CODE_CHOICE_CITY, "请选择所在省份");
            } else {
                KeyBoardUtils.hideSoftInput(getActivity());
                publishContrller(mContent);
            }
        }

    }

    /**
     * Cancels any earlier request and sends a new one. It sends a copy of mImageUris and the text
     * with spaces filtered by StringUtils.filterSpace, and keeps the returned controller for later
     * cancellation.
     */
    private void publishContrller(final String  content) {
        if(mLastContrller != null) {
            mLastContrller.cancelController();
        }
        mLastContrller = AdoptMateController.getInstance().publishMate(getLoginAccount(), petId, new LinkedList<Uri>(mImageUris),StringUtils.filterSpace(content), mCityId, mLat, mLng, mLongAddress, new Listener<ImageListBean>() {
            @Override
            public void onStart(Controller controller) {
                // Marks the publish as running and shows a progress dialog until a result or an
                // error arrives.
                isPublishing = true;
                getDialogModule().showProgressDialog("正在发布中,请稍候...", false);
            }

            @Override
            public void onNext(Controller controller, ImageListBean result, Object... otherResults) {
                getDialogModule().dismissDialog();
                downloadPicAndShare(result,mContent); //下载图片分享
                ActivitiesHelper.getInstance().closeTarget(MatePetChoiceActivity.class);
                EventBusUtil.getInstance().getCommonEventBus().post(new MatePublishCompleteEvent());
                ServicesStatistics.addStatisticEvent(14036);
                finish();
            }

            @Override
            public void onComplete(Controller controller) {
                isPublishing = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // Clearing the flag here lets the user retry; the error detail is shown as a
                // toast.
                isPublishing = false;
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }
    private void initAddress() {
        // With a chosen location, its cityId, coordinates times 1E6 and toString() are used.
        // Without one, the account's city id is used if positive (else 0), coordinates are 0, and
        // the address is the account's address or the placeholder when the account has no city.
        mCityId = mChoiceClientLocation == null ? ((this.getLoginAccount().getCityId()>0)? this.getLoginAccount().getCityId():0) : mChoiceClientLocation.cityId;
        mLat = mChoiceClientLocation == null ? 0 : (long) (mChoiceClientLocation.latitude * 1E6);
        mLng = mChoiceClientLocation == null ? 0 : (long) (mChoiceClientLocation.longitude * 1E6);
        mLongAddress = mChoiceClientLocation == null ? (this.getLoginAccount().getCityId()>0? this.getLoginAccount().getAddress():"未知") : mChoiceClientLocation.toString();
    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {
        refreshLocation(clientLocation);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // The first branch only updates the label from the store's last location;
        // mChoiceClientLocation keeps its value. The second branch builds a location from the
        // account's city name and id with an empty province.
        ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
        if (clientLocation != null) {
            mLocationTextView.setText(clientLocation.provinceName + " " + clientLocation.cityName);
        } else if(getLoginAccount().getCityId()>0){
            mChoiceClientLocation = new ClientLocation();
            mChoiceClientLocation.provinceName = "";
            mChoiceClientLocation.cityName = getLoginAccount().getCityName();
            mChoiceClientLocation.cityId = getLoginAccount().getCityId();
            mLocationTextView.setText(getLoginAccount().getCityName());
        } else if(clientLocation==null){
            mLocationTextView.setText("未知");
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }


    /**
     * Shared by the location module callback and the location editor result. A null location falls
     * back to the account's city; if the account has none, the label shows the placeholder and a
     * toast asks the user to check location settings.
     */
    private void refreshLocation(ClientLocation clientLocation) {
        mChoiceClientLocation = clientLocation;
        if (mChoiceClientLocation != null) {
            mLocationTextView.setText(clientLocation.provinceName + " " + clientLocation.cityName);
        }else if(getLoginAccount().getCityId()>0){
            mChoiceClientLocation = new ClientLocation();
            mChoiceClientLocation.provinceName = "";
            mChoiceClientLocation.cityName = getLoginAccount().getCityName();
            mChoiceClientLocation.cityId = getLoginAccount().getCityId();
            mLocationTextView.setText(getLoginAccount().getCityName());
        }else{
            mLocationTextView.setText("未知");
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        LocalSystemStore.getInstance().saveShowWechatShareOnPublic(getContext(), mShareWechat);
        if (mContentView != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mContentView);
        }
        if (mPublishInputBar != null) {
            mPublishInputBar.release();
        }
        if(mLastContrller != null) {
            mLastContrller.cancelController();
            mLastContrller = null;
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == Activity.RESULT_OK) {
            // The location editor returns its choice as a serializable ClientLocation under the
            // "clientLocation" key.
            ClientLocation clientLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
            refreshLocation(clientLocation);
        } else if (requestCode == REQUEST_CODE_EDIT_IMAGES && resultCode == Activity.RESULT_OK) {
            // Any OK result from the editor counts as a photo change for the discard prompt, even
            // when the list comes back the same.
            isChooseImagse = true;
            final String[] uris = data.getStringArrayExtra("uris");
            if (uris != null && uris.length > 0) {
                final ArrayList<Uri> mTempImages = new ArrayList<Uri>(MAX_IMAGE_COUNT);
                for (String url : uris) {
                    mTempImages.add(UriUtils.parseUri(url));
                }
                // The parsed list replaces mImageUris and the rows are redrawn when its size
                // differs from the current size. An empty array clears all photos and leaves only
                // the add tile.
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

    /**
     * Does nothing when the bean is null. Otherwise it takes the first uploaded image, builds its
     * WebP 160 URL and downloads it so Weibo and WeChat Moments get a local file. When there is no
     * image, or the download fails, ThirdShareModule.LOGO_IMAGE_PATH is used instead.
     */
    private void downloadPicAndShare(final ImageListBean mImageListBean,final String content) {
        if(mImageListBean!=null){
            String image = "";
            if(mImageListBean.mImageUrls != null && mImageListBean.mImageUrls != null && !(mImageListBean.mImageUrls.isEmpty())) {
                image = ImageDisplayer.getWebP160PicUrl(mImageListBean.mImageUrls.get(0));
            }
            if(!TextUtils.isEmpty(image)) {
                BusinessControllers.getInstance().downloadPic(getLoginAccount(), image, new Listener<File>() {
                    @Override
                    public void onNext(Controller controller, File result, Object... otherResults) {
                        shareToWeibo(content,result.getPath(),mImageListBean);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        shareToWeibo(content,ThirdShareModule.LOGO_IMAGE_PATH,mImageListBean);
                    }
                });
            } else {
                shareToWeibo(content,ThirdShareModule.LOGO_IMAGE_PATH,mImageListBean);
            }
        }
    }
    /**
     * First step of the chain. When the Weibo flag is on, it posts a fixed prefix, the quoted
     * content, the post's web link tagged with the Weibo source constant and a fixed mention.
     * Completion, error and cancel all continue to QZone, so one platform's outcome never stops
     * the others.
     */
    private void shareToWeibo(String content,String picturePath,ImageListBean bean){
        if(mShareWeibo) {
            // Empty content becomes a single space; otherwise the text is cut by
            // EditTextUtil.limitString with a limit of 20 and wrapped in quotation marks.
            String contentText = TextUtils.isEmpty(content)?" ":(" “" + EditTextUtil.limitString(content,20,false) + "” ");
            getThirdShareModule().shareToWeibo("分享了有宠的配对" + contentText
                            + WebUrlConfig.getMateWebUrl(getLoginAccount().getUid(),bean.id,WebUrlConfig.SHARE_FROM_WEIBO)
                            + " @有宠官方微博",
                    picturePath, new ShareUtils.PlatformShareListener() {

                        @Override
                        public void onComplete(String platformName) {
                            shareToQZone(content,picturePath,bean);
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            shareToQZone(content,picturePath,bean);
                        }

                        @Override
                        public void onCancel(String platformName) {
                            shareToQZone(content,picturePath,bean);
                        }
                    });
        } else {
            shareToQZone(content,picturePath,bean);
        }
    }
    /**
     * Second step. QZone gets the S150 URL of the first remote image rather than the downloaded
     * file. Without one, it gets the logo path, and the boolean argument becomes true.
     */
    private void shareToQZone(String content,String picturePath,ImageListBean bean){
        if(mShareQZone) {
            String image = "";
            if(bean.mImageUrls != null && bean.mImageUrls != null && !(bean.mImageUrls.isEmpty())) {
                image = ImageDisplayer.getS150PicUrl(bean.mImageUrls.get(0));
            }
            // Empty content is replaced by a fixed phrase, so QZone always receives some text.
            String contentText = TextUtils.isEmpty(content)?"萌宠求配对":("“" + EditTextUtil.limitString(content, 20, false) + "” ");
            getThirdShareModule().shareToQZone(
                    " ",
                    contentText,
                    TextUtils.isEmpty(image)? ThirdShareModule.LOGO_IMAGE_PATH:image,
                    WebUrlConfig.getMateWebUrl(getLoginAccount().getUid(),bean.id,WebUrlConfig.SHARE_FROM_QZONE)
                    ,TextUtils.isEmpty(image), new ShareUtils.PlatformShareListener() {

                        @Override
                        public void onComplete(String platformName) {
                            shareToWeiChatMoments(content,picturePath,bean);
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            shareToWeiChatMoments(content,picturePath,bean);
                        }

                        @Override
                        public void onCancel(String platformName) {
                            shareToWeiChatMoments(content,picturePath,bean);
                        }
                    });
        } else {
            shareToWeiChatMoments(content,picturePath,bean);
        }
    }
    /**
     * Last step. It shares to WeChat Moments only when the toggle is on and shows a toast for
     * success or failure; cancelling shows nothing.
     */
    private void shareToWeiChatMoments(String content,String picturePath,ImageListBean bean){
        if(mShareWechat) {
            String contentText = TextUtils.isEmpty(content)?"萌宠求配对":("“" + EditTextUtil.limitString(content,20,false) + "” ");
            getThirdShareModule().shareToWechatMoments(contentText, " ", picturePath,
                    WebUrlConfig.getMateWebUrl(getLoginAccount().getUid(),bean.id,WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
                    4,new ShareUtils.PlatformShareListener() {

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
     * 初始化分享按钮
     */
    private void initShareButton() {
        // The WeChat icon follows the stored preference, while Weibo and QZone start enabled only
        // when a valid token already exists.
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

        // QZone counts as authorised when either a QZone token or a QQ token is present.
        if (getThirdShareModule().checkQZoneToken() || (getThirdShareModule().checkQQToken())) {
            mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_light);
            mShareQZone = true;
        } else {
            mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_grey);
            mShareQZone = false;
        }


        // Without a usable WeChat client, a dialog is shown and nothing changes. Otherwise a tap
        // turns an enabled toggle off. A disabled toggle turns on when a token exists; if not, it
        // starts authorisation and turns on only in onComplete, so failure or cancel leaves it
        // off.
        mWechatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (!getThirdShareModule().checkWechatClientValid()) {
                    new MaterialDialog.Builder(getActivity())
                            .title("提示")
                            .content("目前您的微信版本过低或未安装微信")
                            .positiveText("确定")
                            .show();
                } else if (mShareWechat) {
                    mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_grey);
                    mShareWechat = false;
                } else {
                    if (getThirdShareModule().checkWechatToken()) {
                        mWechatBtn.setBackgroundResource(R.drawable.icon_weichat_light);
                        mShareWechat = true;
                    } else {
                        getThirdShareModule().wechatAuth(new OnAuthListener() {
                            @Override
                            public void onComplete(String uid, String token, long expiresIn) {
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
            }
        });
        // Same on/off logic as WeChat but with no client check: without a token, Weibo
        // authorisation must complete before sharing is enabled.
        mWeiboBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mShareWeibo) {
                    mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_grey);
                    mShareWeibo = false;
                } else {
                    if (getThirdShareModule().checkWeiboToken()) {
                        mWeiboBtn.setBackgroundResource(R.drawable.icon_sina_weibo_light);
                        mShareWeibo = true;
                    } else {
                        getThirdShareModule().weiboAuth(new OnAuthListener() {
                            @Override
                            public void onComplete(String uid, String token, long expiresIn) {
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
        // Enabling needs a QZone or QQ token; without either, QZone authorisation runs and enables
        // sharing only on completion.
        mQZoneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mShareQZone) {
                    mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_grey);
                    mShareQZone = false;
                } else {
                    if (getThirdShareModule().checkQZoneToken() || (getThirdShareModule().checkQQToken())) {
                        mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_light);
                        mShareQZone = true;
                    } else {
                        getThirdShareModule().qZoneAuth(new OnAuthListener() {

                            @Override
                            public void onFail() {
                            }

                            @Override
                            public void onComplete(String uid, String token, long expiresIn) {
                                mQZoneBtn.setBackgroundResource(R.drawable.icon_qzone_light);
                                mShareQZone = true;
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




    /**
     * Index 0 takes a photo and index 1 opens the album picker. The sheet is kept in mActionSheet
     * so the back key can dismiss it.
     */
    private void showChoiceImagesActionMenu() {
        mActionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "从手机相册选择")
                .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (index == 0) {
                            // The camera writes to a file from the picker module. A null file
                            // means no usable storage, and a toast is shown instead.
                            File lastCameraOutputFile = getPickerModule().makeLastCameraOutputFile();
                            if (lastCameraOutputFile != null) {
                                final Intent intent = IntentUtils.photoCapture(lastCameraOutputFile.getAbsolutePath());
                                // The capture intent starts only if some app can handle it;
                                // otherwise a long toast suggests picking from the album instead.
                                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                                    startActivityForResult(intent, PickerModule.REQUEST_CODE_SYSTEM_CAMERA);
                                } else {
                                    ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", Toast.LENGTH_LONG);

                                }
                            } else {
                                ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                            }
                        } else if (index == 1) {
                            // The current photos are passed as the existing selection, together
                            // with MAX_IMAGE_COUNT and request code 64003.
                            ArrayList<String> selected = new ArrayList<String>();
                            for (Uri imageUri : mImageUris) {
                                selected.add(imageUri.toString());
                            }
                            MultiImageSelectorActivity.launchMultiForResult(getActivity(),
                                    MAX_IMAGE_COUNT,
                                    selected,
                                    64003);
                        }
                    }
                }).show();
    }

    @Override
    public void onChoiceImages(List<Uri> photoUris) {
        if (photoUris != null) {
            mImageUris.clear();
            for (Uri photoUri : photoUris) {
                mImageUris.add(photoUri);
            }
            isChooseImagse = true;
            initImageLayout();
        }
    }
    @Override
    public void onChoiceImage(Uri photoUri) {
        if (photoUri != null) {
            isChooseImagse = true;
            mImageUris.add(photoUri);
            initImageLayout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: the input bar first, then an open action sheet, then the
        // discard prompt when text or photos changed. Only if none of these applies does the
        // default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPublishInputBar.onBackKeyDown()) {
                return true;
            }
            if (mActionSheet != null && !mActionSheet.ismDismissed()) {
                mActionSheet.dismiss();
                return true;
            } else if ((isChangedEditText || isChooseImagse)) {
                showDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDialog() {
        // Confirming closes MatePetChoiceActivity as well as this screen. The cancel callback is
        // null, so cancelling just dismisses the dialog.
        getDialogModule().showTwoButtonDialog(
                "确定要放弃此次编辑？",
                "确定",
                "取消",
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ActivitiesHelper.getInstance().closeTarget(MatePetChoiceActivity.class);
                        finish();
                    }
                },
                null);
    }

    /**
     * On ACTION_DOWN it binds the input bar to the touched EditText and shows its face button.
     * Returning false lets the EditText still handle the touch itself.
     */
    private View.OnTouchListener mEditTextOnClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPublishInputBar.attachEditText((EditText) v, true);
                if(v==mContentView){
                    mPublishInputBar.setFaceBtnVisibility(View.VISIBLE);
                }
            }
            return false;
        }
    };
    private TextWatcher mContentEditTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change, including deletion, marks the text as edited. The counter shows the
            // untrimmed length over 100; for example, 37 characters show "37/100".
            isChangedEditText = true;
            mCountView.setText(s.toString().length()+"/100");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
