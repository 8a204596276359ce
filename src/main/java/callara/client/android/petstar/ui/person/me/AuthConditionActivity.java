/*
 * Shows, in a two-column grid, the conditions the logged-in user must meet before applying for
 * authentication, and makes the next button lead on only when all of them are met. onPostCreate
 * first downloads the account avatar as a circular bitmap and counts it as clear when both sides
 * are at least 480 pixels. Only after that result does initData fetch the condition list, from
 * cache first and then from the network. The row with id 1 is drawn from mIsAvatarAuth instead of
 * its server status, and setNextButton combines that flag with the status of the other rows. An
 * AuthSuccessEvent on the common event bus closes the screen, and mLastController holds whichever
 * request is pending so that finish or onDestroy can cancel it.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ConditionBean;
import callara.client.android.library.bean.ConditionListBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.AuthInfoBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.AuthSuccessEvent;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.stickyrecyclerview.GridSpacesItemDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class AuthConditionActivity extends PetstarActivity{

    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private GridLayoutManager mGridLayoutManager;
    private TextView mNextButton;
    private RecyclerView mGridView;
    /**
     * True only after the avatar download returns a bitmap at least 480 pixels wide and high;
     * bindData reads it for the id 1 row and setNextButton reads it for the button.
     */
    private boolean mIsAvatarAuth;
    /**
     * The adapter reads mConditionList directly, so the list is changed in place and
     * notifyDataSetChanged is called after each change.
     */
    private final ConditionAdapter mAdpter =  new ConditionAdapter();
    private List<ConditionBean> mConditionList = new ArrayList<>();
    /**
     * Holds the avatar download first, then the condition request once initData replaces it; only
     * one of them is tracked at a time.
     */
    private Controller mLastController;
    
    /**
     * A null activity is ignored, so nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AuthConditionActivity.class));
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_condition);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mNextButton = (TextView) findViewById(R.id.nextbutton);
        mGridView = (RecyclerView) findViewById(R.id.gridview);
        // Two columns per row; caculateGridHeight divides by the same 2 when it sizes the grid.
        mGridLayoutManager = new GridLayoutManager(getContext(),2);
        mGridView.setLayoutManager(mGridLayoutManager);
        mGridView.addItemDecoration(new GridSpacesItemDecoration(1, 2, Color.LTGRAY));
        mGridView.setAdapter(mAdpter);
        // Registration lets onEventMainThread receive AuthSuccessEvent; the matching unregister
        // calls are in finish and onDestroy.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }
    
    private void initTitleBar(){
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("审核条件");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
    
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        Account account = getLoginAccount();
        // The condition list is requested only after the avatar result (or its failure) arrives. That way
        // mIsAvatarAuth is already set when rows bind and when setNextButton runs. The download is
        // kept in mLastController, so closing the screen cancels it and no request follows.
        mLastController = BusinessControllers.getInstance().downloadPicToCircularBitmap(account, account.getAvatar(), new Listener<Bitmap>(){
            @Override
            public void onNext(Controller controller, Bitmap result, Object... others) {
                super.onNext(controller, result, others);
                // Both sides must pass: a 640×640 avatar sets the flag true, while a 480×300 one
                // leaves it false.
                if(result.getWidth() >= 480 && result.getHeight() >= 480){
                    mIsAvatarAuth = true;
                    result.recycle();
                }else{
                    mIsAvatarAuth = false;
                }
                initData();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // no avatar, or one that can't be had: the conditions show it unmet
                mIsAvatarAuth = false;
                initData();
            }
        });
    }
    
    /**
     * Each row other than id 1 whose status is 1 adds 1 to index, and the sum is compared with
     * size minus 1, which expects exactly one row with id 1 to be left out. Example: five rows,
     * one of them id 1 and the other four with status 1, give index 4 == 5 - 1. With a clear
     * avatar the button then gets the highlighted background and opens EditAuthenticationActivity
     * with a null AuthInfoBean. If one of the four rows had another status, index would be 3 and a
     * tap would only show a toast.
     */
    private void setNextButton(){
        int index = 0;
        for(ConditionBean bean: mConditionList){
            if(bean.id!=1&&bean.status == 1){
                index = index +bean.status;
            }
        }
        if(index == mConditionList.size()-1&&mIsAvatarAuth){
            mNextButton.setBackgroundResource(R.drawable.corners_vi_background);
            mNextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    EditAuthenticationActivity.launch(getActivity(),(AuthInfoBean)null);
                }
            });
        }else{
            mNextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ToastUtils.show(getActivity(), "你尚未满足申请条件哦~");
                }
            });
        }
    }
    
    /**
     * The event bus calls this on the main thread when authentication succeeds elsewhere, and it
     * closes this screen.
     */
    public void onEventMainThread(AuthSuccessEvent event){
        finish();
    }

    /**
     * Unregisters from the bus and cancels the pending avatar download or condition request when
     * the screen closes, and again in onDestroy for a screen destroyed without finish.
     */
    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
            // Cleared so that onDestroy does not cancel the same controller a second time.
            mLastController = null;
        }
    }
    
    @Override
    protected void onDestroy() {
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
        }
        super.onDestroy();
    }

    /**
     * Cancels any pending request before asking UserController for the conditions. A cached result
     * fills the grid at once, and a cache miss shows a progress dialog until the network answers.
     * The network result replaces the list, dismisses the dialog and then sets up the button.
     * Because setNextButton runs only there, a cached list alone leaves the button without a click
     * listener from this class. An error dismisses the dialog and shows its detail as a toast.
     */
    private void initData() {
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = UserController.getInstance().getCondition
                (getLoginAccount(), new Listener<ConditionListBean>() {
            @Override
            public void onCacheComplete(Controller controller, ConditionListBean result, Object... others) {
                super.onCacheComplete(controller, result, others);
                mConditionList.clear();
                // Clearing before adding keeps the same list instance that the adapter reads,
                // holding only the latest result.
                mConditionList.addAll(result.authConditions);
                // The grid is resized before the rows are redrawn, so its height already fits the
                // new row count.
                caculateGridHeight();
                mAdpter.notifyDataSetChanged();
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                getDialogModule().showProgressDialog("请稍候...", true);
            }

            @Override
            public void onNext(Controller controller, ConditionListBean result, Object... others) {
                super.onNext(controller, result, others);
                getDialogModule().dismissDialog();
                mConditionList.clear();
                mConditionList.addAll(result.authConditions);
                caculateGridHeight();
                mAdpter.notifyDataSetChanged();
                setNextButton();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                getDialogModule().dismissDialog();
                ToastUtils.show(getActivity(), error.getDetail());
            }
        });
    }
    
    /**
     * Each row is bound by position straight from mConditionList, and the item count follows that
     * list's size.
     */
    private class ConditionAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mLayoutInflater.inflate(R.layout.activity_auth_condition_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bindData(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return mConditionList.size();
        }

    }
    
    private class ViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView icon;
        public TextView condition;
        public TextView content;
        public ViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            condition = (TextView) view.findViewById(R.id.condition);
            content = (TextView) view.findViewById(R.id.content);
        }

        /**
         * For the id 1 row, the server icon and status are ignored: local avatar drawables and
         * fixed text follow mIsAvatarAuth. Every other row shows the server icon and content and
         * marks itself by isAuth.
         */
        public void bindData(int position) {
            ConditionBean bean = mConditionList.get(position);
            condition.setText(bean.condition);
            if(bean.id==1){
                if(mIsAvatarAuth){
                    ViewUtils.setLeftDrawable(condition, R.drawable.auth_ok_icon);
                    setAuthAvatar(icon,R.drawable.auth_avatar_yse);
                    content.setText("头像：有清晰头像");
                }else{
                    ViewUtils.setLeftDrawable(condition, R.drawable.auth_no_icon);
                    setAuthAvatar(icon,R.drawable.auth_avatar_no);
                    content.setText(bean.content);
                    content.setText("头像：无清晰头像");
                }
            }else{
                content.setText(bean.content);
                // The icon URL is built from bean.icon by ImageDisplayer.getWebP160PicUrl and then
                // parsed into a Uri for Fresco.
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(bean.icon)));
                if(bean.isAuth()){
                    ViewUtils.setLeftDrawable(condition, R.drawable.auth_ok_icon);
                }else{
                    ViewUtils.setLeftDrawable(condition, R.drawable.auth_no_icon);
                }
            }
        }
    }
    
    /**
     * Loads a drawable resource through Fresco, resized to a 64 dp square. Passing the view's
     * current controller as the old one lets Fresco reuse it when a row is bound again.
     */
    private void setAuthAvatar(SimpleDraweeView sadv,int resId){
        ImageRequest request = ImageRequestBuilder.newBuilderWithResourceId(resId).setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64.0F),ScreenUtils.dp2px(getContext(), 64.0F))).build();
        DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(sadv.getController()).build();
        sadv.setController(controller);
    }
    
    /**
     * Fixes the grid height so all rows fit: rows = ceil(size / 2), each 140 dp, plus 40 dp.
     * Example: 5 conditions give 3 rows, so 3 × 140 + 40 = 460 dp, converted to pixels. The new
     * params are LinearLayout.LayoutParams, so the grid is expected to sit in a LinearLayout.
     */
    private void caculateGridHeight(){
        if(mConditionList!=null){
            int rowNumber = (int) Math.ceil(mConditionList.size() / 2.0d);
            int gridHeight = ScreenUtils.dp2px(getContext(), 140.0F)*rowNumber+ScreenUtils.dp2px(getContext(), 40.0F);
            mGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gridHeight));
        }
    }
}
