/*
 * Shows one card type's detail screen: a sample image, a summary and a short list, plus a switch
 * that turns the card on or off for the logged-in account. The screen is launched with the card
 * type and whether the card is in use. The card info is loaded through CardController; the cached
 * result is drawn first and then the network result. Toggling the switch sends an add or delete
 * request and puts the switch back if the request fails. When the screen stops, a CardChangeEvent
 * is posted if the switch ended in a different state than it started.
 */
package callara.client.android.petstar.ui.card.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import callara.client.android.library.bean.CardDataBean;
import callara.client.android.library.bean.CardInfo;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.controller.CardController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.CardChangeEvent;
import callara.client.android.library.http.bean.GetCardInfo;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.card.manager.adapter.BaseCardAdapter;
import callara.client.android.petstar.ui.card.manager.adapter.PetBabyAdapter;
import callara.client.android.petstar.ui.card.manager.adapter.PetHealthAdapter;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class CardOnOffWithDetailActivity extends PetstarActivity {

    public static final String CARD_TYPE = "cardType";

    public static final String IS_CARD_USED = "isCardUsed";

    private CardInfo mCardInfo;

    private SimpleDraweeView mCardSampleView;

    private TextView mCardInfoTv;

    private TextView mCardContentInfoTv;

    private TextView mCardContentEmptyTipTv;

    private SwitchButton mCardSwitchBtn;

    private SimpleListView mSimpleListView;
    private TitleBar mTitleBar;

    private int mCardType;

    /**
     * Backing list for the type 5 adapter. It is filled in place so the adapter, which holds this
     * same list, only needs notifyDataSetChanged.
     */
    private List<CardDataBean> mList = new ArrayList<CardDataBean>();
    /**
     * Backing list for the type 6 adapter, holding at most three notices after updateView trims
     * them.
     */
    private List<PetNoticeBean> mNoticeList = new ArrayList<PetNoticeBean>();
    private BaseCardAdapter mAdapter;
    private LoadingView mLoadingView;
    /**
     * Switch state passed in at launch. onStop compares it with the final switch state to decide
     * whether to post a change event.
     */
    private boolean mInitCardUsed;

    /**
     * Pending add or delete request. Add and delete share this field, so a new toggle cancels
     * whichever request is still running.
     */
    private Controller mLastController;
    /**
     * Pending card-info request, kept so a reload or release can cancel it.
     */
    private Controller mLastInfoController;

    public static void launch(Activity activity, int cardTypeId, boolean isUsed) {
        // A null activity makes this a no-op.
        if (activity != null) {
            Intent intent = new Intent(activity, CardOnOffWithDetailActivity.class);
            intent.putExtra(CARD_TYPE, cardTypeId);
            intent.putExtra(IS_CARD_USED, isUsed);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_on_off_with_detail);
        initView();
        initData();
    }

    private void initView() {
        mCardSampleView = (SimpleDraweeView) findViewById(R.id.image_card_sample);
        mCardInfoTv = (TextView) findViewById(R.id.tv_card_intro);
        mCardContentInfoTv = (TextView) findViewById(R.id.tv_card_sample_intro);
        mCardContentEmptyTipTv = (TextView) findViewById(R.id.tv_no_list_data_tip);
        mCardSwitchBtn = (SwitchButton) findViewById(R.id.switch_button);
        mSimpleListView = (SimpleListView) findViewById(R.id.simple_list_view);
        mSimpleListView.setDividerView(R.layout.simple_layout_divider_line);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Runs initData a second time after the base class's post-create step. Each run reads the
        // intent extras again, resets the switch and builds a new adapter over the same backing
        // lists.
        initData();
    }

    private void initData() {
        mCardType = getIntent().getIntExtra(CARD_TYPE, 0);
        // Type 0 is the default when the extra is missing, so the screen closes before the title
        // array is indexed. Any other type must fall inside CARD_DESC's range.
        if (mCardType == 0) {
            finish();
            return;
        }
        mTitleBar.setTitleView(CardConstant.CARD_DESC[mCardType]);
        String intro = "";
        if (mCardType == 6) {
            intro = "已设置的提醒事项";
        } else {
            intro = "有宠贝贝绑定情况";
        }
        mCardContentInfoTv.setText(intro);

        mInitCardUsed = getIntent().getBooleanExtra(IS_CARD_USED, false);
        // The switch is set before the listener is attached, so the initial state sends no add or
        // delete request.
        mCardSwitchBtn.setChecked(mInitCardUsed);
        mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);

        //根据卡片类型选用adapter
        if (mCardType == 5) {
            mAdapter = new PetBabyAdapter(mList, this);
        } else if (mCardType == 6) {
            mAdapter = new PetHealthAdapter(mNoticeList, this);
        }
        // Only types 5 and 6 get an adapter. Any other type leaves the list without one, and
        // updateView skips notifyDataSetChanged for it.
        if (mAdapter != null) {
            mSimpleListView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // mCardInfo stays null until a result with cardsInfo arrives, so this keeps loading on
        // each check until one has been shown.
        if (mCardInfo == null) {
            loadCardInfoData();
        }
    }

    private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // For type 6 with no notices, the card cannot be turned on. The switch is forced back
            // off with its listener detached, because setChecked would otherwise fire this
            // callback again and send a request. This path also returns without a delete request
            // when the user was turning the switch off.
            if (mCardType == 6 && mNoticeList.isEmpty()) {
                mCardSwitchBtn.setOnCheckedChangeListener(null);
                mCardSwitchBtn.setChecked(false);
                mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);
                getDialogModule().showOneButtonDialog(getString(R.string.please_add_pet_in_homepage), getString(R.string.sure), new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                });
                return;
            }
            if (isChecked) {
                addCardRequest();
                sendStatisticEvent(1);
            } else {
                delCardRequest();
                sendStatisticEvent(2);
            }
        }
    };

    /**
     * Reports the toggle under statistics id 10034 with the card type and 1 for on or 2 for off.
     */
    private void sendStatisticEvent(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("noticeID", mCardType);
        params.put("type", type);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10034, params));
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels both pending requests so their callbacks do not update views after release.
        if(mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        if(mLastInfoController != null) {
            mLastInfoController.cancelController();
            mLastInfoController = null;
        }
    }

    private void loadCardInfoData() {
        // Cancels any earlier info request, so that request's callbacks cannot overwrite the
        // result of this newer load.
        if(mLastInfoController != null) {
            mLastInfoController.cancelController();
            mLastInfoController = null;
        }
        mLastInfoController = CardController.getInstance().getCardInfo(getLoginAccount(), mCardType, new Listener<GetCardInfo>() {
            @Override
            public void onCacheFail(Controller controller) {
                // Nothing is cached, so the loading indicator is shown until onNext or onError
                // arrives.
                mLoadingView.setLoading(R.string.loading);
            }

            @Override
            public void onCacheComplete(Controller controller, GetCardInfo result, Object... params) {
                updateView(result);
            }

            @Override
            public void onNext(Controller controller, GetCardInfo result, Object... params) {
                mLoadingView.setLoading(false);
                updateView(result);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // With nothing shown yet, the full failure view offers a retry that calls this
                // method again. If cached or earlier data is already displayed, it stays and the
                // error only shows as a toast.
                if(mCardInfo == null) {
                    mLoadingView.setLoadFailVisible(e.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadCardInfoData();
                        }
                    });
                } else {
                    mLoadingView.setLoading(false);
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }
        });
    }

    protected void updateView(GetCardInfo result){
        // A null result or missing cardsInfo leaves the screen and mCardInfo unchanged.
        if(result == null || result.cardsInfo == null){
            return;
        }
        mCardInfo = result.cardsInfo;
        mCardInfoTv.setText(mCardInfo.summary);
        setImage(mCardInfo.image);

        if (mCardType == 5) {
            // For type 5, an empty or missing data list shows the empty tip and forces the switch
            // off.
            if (mCardInfo.data == null || mCardInfo.data.isEmpty()) {
                setCheckedFalse();
            } else {
                mSimpleListView.setVisibility(View.VISIBLE);
                mCardContentEmptyTipTv.setVisibility(View.GONE);

                mList.clear();
                mList.addAll(result.cardsInfo.data);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else if (mCardType == 6) {
            if (mCardInfo.noticeBeans == null || mCardInfo.noticeBeans.isEmpty()) {
                mNoticeList.clear();
                setCheckedFalse();
            } else {
                mSimpleListView.setVisibility(View.VISIBLE);
                mCardContentEmptyTipTv.setVisibility(View.GONE);

                //最多显示三条数据
                mNoticeList.clear();
                // Keeps the first three notices and stores that sublist back into mCardInfo. For
                // example, five notices leave indexes 0 to 2.
                if (mCardInfo.noticeBeans.size() > 3) {
                    mCardInfo.noticeBeans = mCardInfo.noticeBeans.subList(0, 3);
                }
                for (PetNoticeBean bean : mCardInfo.noticeBeans) {
                    mNoticeList.add(bean);
                }
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hides the list, shows the empty tip for the current type, and unchecks the switch with its
     * listener detached. This way no delete request or statistics event is sent.
     */
    private void setCheckedFalse() {
        mSimpleListView.setVisibility(View.GONE);
        mCardContentEmptyTipTv.setVisibility(View.VISIBLE);
        mCardContentEmptyTipTv.setText(getCardContentEmptyTip(mCardType));

        mCardSwitchBtn.setOnCheckedChangeListener(null);
        mCardSwitchBtn.setChecked(false);
        mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);
    }

    /**
     * A null or empty image leaves the sample view as it was. The URL is built from
     * mCardInfo.image, which updateView passes in as the same value.
     */
    private void setImage(String image) {
        if(!StringUtils.isEmpty(image)) {
            Uri uri = UriUtils.parseUri(ImageDisplayer.getSS600PicUrl(mCardInfo.image));
            ControllerListener mListener = new ControllerListener() {

                @Override
                public void onFailure(String id, Throwable throwable) {
                }

                @Override
                public void onRelease(String id) {
                }

                @Override
                public void onIntermediateImageSet(String id, Object imageInfo) {
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

                @Override
                public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                    try {
                        ImageInfo mImageInfo = (ImageInfo) imageInfo;
                        float height = mImageInfo.getHeight();
                        float width = mImageInfo.getWidth();
                        // Sizes the view to the loaded image's width to height ratio, for example
                        // 600 by 300 gives 2.0. The catch covers an imageInfo that is null or not
                        // an ImageInfo.
                        float aspectRatio = width / height;
                        mCardSampleView.setAspectRatio(aspectRatio);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSubmit(String id, Object callerContext) {
                }
            };
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(mListener).setUri(uri).build();
            mCardSampleView.setController(controller);
        }
    }

    private void addCardRequest() {
        // Cancels a delete or add that is still running, so only the latest toggle's request can
        // report back.
        if(mLastController != null) {
            mLastController.cancelController();
        }
        // Only failure is handled. Success leaves the switch as the user set it.
        mLastController = CardController.getInstance().addCardRequest(getLoginAccount(), mCardType, new Listener<Boolean>() {
            @Override
            public void onError(Controller controller, ClientException e) {
                // A failed add puts the switch back to off without re-entering the change
                // listener, then shows the error.
                mCardSwitchBtn.setOnCheckedChangeListener(null);
                mCardSwitchBtn.setChecked(false);
                mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    private void delCardRequest() {
        if(mLastController != null) {
            mLastController.cancelController();
        }
        mLastController = CardController.getInstance().delCardRequest(getLoginAccount(), mCardType, new Listener<Boolean>() {
            @Override
            public void onError(Controller controller, ClientException e) {
                // A failed delete puts the switch back to on, again with the listener detached so
                // no add request fires.
                mCardSwitchBtn.setOnCheckedChangeListener(null);
                mCardSwitchBtn.setChecked(true);
                mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }


    /**
     * Returns the text shown when the list is empty. Type 6 gets a prompt to add reminders from
     * the pet's page; type 5 and every other type get an empty string.
     */
    public String getCardContentEmptyTip(int type) {
        String tip = "";
        switch (type) {
            case 5:
                tip = "";
                break;
            case 6:
                tip = "请在宠物主页中添加提醒";
                break;
            default:
                break;
        }
        return tip;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The event is posted only when the final state differs from the launch state. Opening
        // with the card on and turning it off posts; turning it off and back on does not. Failed
        // requests restore the switch, so they count as unchanged.
        if(mCardSwitchBtn.isChecked() != mInitCardUsed){
            EventBusUtil.getInstance().getCommonEventBus().post(new CardChangeEvent());
        }
    }
}
