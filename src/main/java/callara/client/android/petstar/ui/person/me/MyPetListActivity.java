/*
 * Shows the logged-in user's pets in a MyPetListFragment, either as a plain list or, when started
 * through launchToChoice, as a chooser with a preselected pet. onCreate reads the intent extras
 * before building the title bar and the fragment, because both depend on the choose flag.
 * onPostCreate hands the fragment the account's user bean and pets. Each AccountPetInfoChangeEvent
 * from the common event bus pushes fresh copies of them. The activity registers with the bus in
 * onCreate and unregisters both in finish and in onDestroy.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.account.Account;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.pet.me.MyPetListFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;

import yourpet.client.android.corelibrary.EventBusUtil;

public class MyPetListActivity extends PetstarActivity {

    /**
     * Intent extra keys. launchToChoice writes ISCHOOSE and PETID, and onCreate reads them.
     */
    public static final String ISCHOOSE = "is_choose";
    public static final String PETID = "pet_id";
    public static final String RESULT_NAME_FROM_CHOOSE = "result_from_choose";

    private TitleBar mTitleBar;

    private MyPetListFragment mPetListFragment;
    private boolean mIsChoose;
    /**
     * Pet to preselect in choose mode; 0 when the extra is absent.
     */
    private long mDefaultChoicePetId;

    /**
     * Started for a result, so the caller receives any result under endPetRequest.
     */
    public static void launchToChoice(Activity activity, long defaultChoicePetId, int endPetRequest) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, MyPetListActivity.class).putExtra(ISCHOOSE, true).putExtra(PETID, defaultChoicePetId), endPetRequest);
        }
    }

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MyPetListActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent the defaults stay false and 0, which gives the plain list.
        if (getIntent() != null) {
            mIsChoose = getIntent().getBooleanExtra(ISCHOOSE, false);
            mDefaultChoicePetId = getIntent().getLongExtra(PETID, 0);
        }

        setContentView(R.layout.activity_me_pets);

        initTitleBar();

        // After recreation the FragmentManager may already hold the fragment, so a new one is
        // added only when none is found. Otherwise two fragments would stack in the container.
        mPetListFragment = (MyPetListFragment) getSupportFragmentManager().findFragmentById(R.id.pets_framelayout);
        if (mPetListFragment == null) {
            if (!mIsChoose) {
                mPetListFragment = MyPetListFragment.newMyPetsInstance();
            } else {
                // Choose mode also passes the preselected pet id to the fragment.
                mPetListFragment = MyPetListFragment.newMyPetsInstance(mIsChoose, mDefaultChoicePetId);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.pets_framelayout, mPetListFragment).commitAllowingStateLoss();
        }

        //注册
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        Account mAccount = getLoginAccount();
        // mPetListFragment is always set by onCreate, either found or newly created, so no null
        // check is needed here.
        mPetListFragment.setData(mAccount.makeUserBean(), mAccount.getPets());
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // The title depends on mIsChoose, which is why onCreate reads the extras before calling
        // this.
        if (mIsChoose) {
            mTitleBar.setTitleView("选择宠物");
        } else {
            mTitleBar.setTitleView("我的宠物");
        }
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Unregisters in finish, so pet change events stop as soon as the screen starts closing,
        // and again in onDestroy for a screen destroyed without finish.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Refills the fragment from the current login account whenever pet info changes elsewhere.
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        if (mPetListFragment != null) {
            Account account = getLoginAccount();
            mPetListFragment.setData(account.makeUserBean(), account.getPets());
        }
    }
}
