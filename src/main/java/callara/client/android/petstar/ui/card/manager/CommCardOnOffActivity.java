/*
 * Detail screen for one card type, showing its intro text and sample image plus a switch that adds
 * the card to or removes it from the user's cards. launch passes the type and its current in-use
 * state as extras. initData reads them in onPostCreate to set the title, the switch and the switch
 * listener. onCheckData loads the card info, from cache then the network, into the views. Each
 * toggle sends an add or delete request and a statistics event, and a failed request flips the
 * switch back without firing the listener. onStop posts CardChangeEvent when the switch ends up
 * different from its state at launch.
 */
package callara.client.android.petstar.ui.card.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import callara.client.android.library.bean.CardInfo;
import callara.client.android.library.controller.CardController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.CardChangeEvent;
import callara.client.android.library.http.bean.GetCardInfo;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.UriUtils;

import java.util.HashMap;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class CommCardOnOffActivity extends PetstarActivity {

    public static final String CARD_TYPE = "cardType";
    public static final String IS_CARD_USED= "isCardUsed";

    private SimpleDraweeView mCardSampleView;
    private TitleBar mTitleBar;
    /**
     * Null until card info arrives; it triggers loading in onCheckData and decides between the
     * retry view and a toast on error.
     */
    private CardInfo mCardInfo;
    /**
     * The pending add or delete request; a new toggle cancels it, so only the latest one reports
     * back.
     */
    private Controller mLastController;
    private TextView mCardInfoTv;
    private SwitchButton mCardSwitchBtn;
    private LinearLayout mLayoutSwitchBtn;
    private LoadingView mLoadingView;
    private Controller mLastInfoController;
    private int mCardType;
    /**
     * Switch state at launch, compared in onStop to decide whether to post a change event.
     */
    private boolean mIsInitCardUsed;

    public static void launch(Activity activity, int cardTypeId, boolean isUsed) {
        if (activity != null) {
            Intent intent = new Intent(activity, CommCardOnOffActivity.class);
            intent.putExtra(CARD_TYPE, cardTypeId);
            intent.putExtra(IS_CARD_USED, isUsed);
            activity.startActivity(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_card_on_off);
        initView();
    }

    private void initView() {
        mCardSampleView = (SimpleDraweeView) findViewById(R.id.image_card_sample);
        mCardInfoTv = (TextView) findViewById(R.id.tv_card_intro);
        mCardSwitchBtn = (SwitchButton) findViewById(R.id.switch_button);
        mLayoutSwitchBtn = (LinearLayout) findViewById(R.id.layout_switch_btn);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initData();
    }

    private void initData() {
        // A missing extra gives 0 and -1 closes the screen; any other value indexes CARD_DESC, so
        // it must be in range.
        mCardType = getIntent().getIntExtra(CARD_TYPE, 0);
        if (mCardType == -1) { // failure
            finish();
        } else {
            mTitleBar.setTitleView(CardConstant.CARD_DESC[mCardType]);
            mIsInitCardUsed = getIntent().getBooleanExtra(IS_CARD_USED, false);
            // Checked is set before the listener is attached, so showing the launch state sends no
            // request.
            mCardSwitchBtn.setChecked(mIsInitCardUsed);
            mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);
            mLayoutSwitchBtn.setVisibility(View.VISIBLE); // switchBtn
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mCardInfo == null) {
            loadCardInfoData();
        }
    }

    /**
     * A check sends an add and reports action 1; an uncheck sends a delete and reports action 2.
     */
    private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                addCardRequest();
                //send statistics card-add
                sendStatisticEvent(1);
            } else {
                delCardRequest();
                //send statistics card-del
                sendStatisticEvent(2);
            }
        }
    };

    /**
     * Reports the card type and the action code under a fixed event id.
     */
    private void sendStatisticEvent(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("noticeID", mCardType);
        params.put("type", type); // 1 add , 2 del
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10034, params));
    }

    /**
     * Cancels any earlier info load, shows cached info at once and a spinner on a cache miss, then
     * applies the server result. On error the retry view appears only if no info was ever loaded;
     * otherwise a toast is shown.
     */
    private void loadCardInfoData() {
        if (mLastInfoController != null) {
            mLastInfoController.cancelController();
            mLastInfoController = null;
        }
        mLastInfoController = CardController.getInstance().getCardInfo(getLoginAccount(), mCardType, new Listener<GetCardInfo>() {
            @Override
            public void onCacheFail(Controller controller) {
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
            public void onError(Controller controller, ClientException error) {
                if (mCardInfo == null) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadCardInfoData();
                        }
                    });
                } else {
                    mLoadingView.setLoading(false);
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    /**
     * A null result or missing cardsInfo leaves earlier data and views as they were.
     */
    private void updateView(GetCardInfo result) {
        if (result != null && result.cardsInfo != null) {
            mCardInfo = result.cardsInfo;
            mCardInfoTv.setText(mCardInfo.summary);
            setImage(mCardInfo.image);
        }
    }

    //显示封面
    private void setImage(String imgUrl) {
        if (StringUtils.isEmpty(imgUrl)) {
            return;
        }
        final Uri uri = UriUtils.parseUri(ImageDisplayer.getSS600PicUrl(mCardInfo.image));
        ControllerListener mListener = new ControllerListener() {
            @Override
            public void onSubmit(String id, Object callerContext) {

            }

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                try {
                    ImageInfo mImageInfo = (ImageInfo) imageInfo;
                    float height = mImageInfo.getHeight();
                    float width = mImageInfo.getWidth();
                    float aspectRatio = width / height; //长宽比
                    mCardSampleView.setAspectRatio(aspectRatio);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onIntermediateImageSet(String id, Object imageInfo) {}

            public void onIntermediateImageFailed(String id, Throwable throwable) {
            }

            public void onFailure(String id, Throwable throwable) {
            }

            public void onRelease(String id) {
            }
        };

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(mListener)
                .setUri(uri).build();
        mCardSampleView.setController(controller);
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        if (mLastInfoController != null) {
            mLastInfoController.cancelController();
            mLastInfoController = null;
        }
    }

    /**
     * On failure the switch is unchecked with its listener detached, so the revert sends no delete
     * and no statistics event.
     */
    private void addCardRequest() {
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = CardController.getInstance().addCardRequest(
                getLoginAccount(), mCardType, new Listener<Boolean>() {

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mCardSwitchBtn.setOnCheckedChangeListener(null);
                        mCardSwitchBtn.setChecked(false);
                        mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);
                    }
                }
        );
    }

    /**
     * On failure the switch is rechecked with its listener detached, so the revert sends no add
     * request.
     */
    private void delCardRequest() {
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = CardController.getInstance().delCardRequest(
                getLoginAccount(), mCardType, new Listener<Boolean>() {

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mCardSwitchBtn.setOnCheckedChangeListener(null);
                        mCardSwitchBtn.setChecked(true);
                        mCardSwitchBtn.setOnCheckedChangeListener(mCheckChangeListener);
                    }
                }
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCardSwitchBtn.isChecked() != mIsInitCardUsed) {
            EventBusUtil.getInstance().getCommonEventBus().post(new CardChangeEvent());
        }
    }
}
