/*
 * Builds the messages screen, a two-page ViewPager holding a message list page and the contacts
 * page, with a tab strip and a title bar above it. Page changes reach pageSelected through the tab
 * strip's listener, and pageSelected shows the title bar's add button only on page 0. That button
 * opens a popup menu that either marks everything read or opens the add-friend screen. Tapping the
 * tab that is already selected calls showMessagesFragment. After creation, initTipView may show a
 * one-time dialog whose text is chosen by device brand.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;

import callara.client.android.library.controller.MessagingController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.tabstrip.PagerSlidingTabStrip;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.widget.CustomBottomView;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.ScreenUtils;

/**
 * 消息页面入口
 */
public class MessagesActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private ViewPager mViewPager;
    private MessageFragmentAdapter mViewPagerAdapter;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private int mOldPosition;

    private MessagesFragment mMessagesFragment;
    private MessageContactFragment mMessageContactFragment;

    /**
     * A null activity is ignored, so callers need not check for it.
     */
    public static void launch(Activity activity){
        if (activity != null) {
            Intent intent = new Intent(activity, MessagesActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_message);
        // The title bar is set up before the pager, because pageSelected uses mTitleBar as soon as
        // any page change arrives.
        initTitleBar();

        mViewPager = (ViewPager)findViewById(R.id.view_pager_messages);
        // A limit of 3 exceeds the two pages, so both fragments stay alive while switching.
        mViewPager.setOffscreenPageLimit(3);
        mViewPagerAdapter = new MessageFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip)findViewById(R.id.pager_tabstrip_messages);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        // Page changes are observed through the strip, which was bound to the pager just above.
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPagerSlidingTabStrip.setOnTabItemClickListener(new PagerSlidingTabStrip.OnTabItemClickListener() {
            @Override
            public void onTabItemClick(int oldPosition, int newPosition) {
                // Equal positions mean the user tapped the tab that was already selected.
                if (oldPosition == newPosition) {
                    showMessagesFragment();
                }
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The first-open tip is checked here, after creation has finished, rather than in
        // onCreate.
        initTipView();
    }

    public void showMessagesFragment() {
        // Both fields must be set; mMessagesFragment stays null until the adapter creates or
        // restores page 0. On page 0 the list jumps to its head; on any other page the pager
        // switches to page 0 without animation.
        if (mViewPager != null && mMessagesFragment != null) {
            if (mViewPager.getCurrentItem() == 0) {
                mMessagesFragment.jumpToListHead();
            } else {
                mViewPager.setCurrentItem(0, false);
            }
        }
    }

    private void pageSelected(int position){
        if (position == 0) {
            // Page 0 gets the title and add button back, while other pages hide only the right
            // view.
            setTitleBarRightViewDefault();
        } else {
            mTitleBar.setRightViewIsGone();
        }
        mOldPosition = position;
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar_messages);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setTitleViewIsGone();
        setTitleBarRightViewDefault();
    }

    private void setTitleBarRightViewDefault(){
        mTitleBar.setTitleViewIsVisible();
        mTitleBar.setRightView(R.drawable.selector_ic_add);
        // This method runs again each time page 0 is selected, so the click listener is registered
        // again each time.
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showPopWindow(mTitleBar.getRightView());
            }
        });
    }

    private void showPopWindow(TextView rightView){
        DroppyMenuPopup.Builder droppyBuilder = new DroppyMenuPopup.Builder(getActivity(), rightView);
        // A click on the anchor does not open the popup by itself; the popup is shown explicitly
        // by build().show() below, from the title bar's listener.
        droppyBuilder.triggerOnAnchorClick(false);
        droppyBuilder
                .addMenuItem(new DroppyMenuItem("忽略未读", R.drawable.message_pop_unread_icon))
                .addSeparator()
                .addMenuItem(new DroppyMenuItem("添加好友", R.drawable.message_pop_add_friend_icon));
        droppyBuilder.setOnClick(new DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                // Id 0 marks all messages read for the logged-in account and id 1 opens the
                // add-friend screen; any other id does nothing.
                if (id == 0) {
                    MessagingController.getInstance().setReadedAll(getLoginAccount(), 0, null);
                } else if (id == 1) {
                    AddFriendActivity.launch(getActivity());
                }
            }
        });

        // The popup is offset 10dp horizontally and not at all vertically from the anchor.
        droppyBuilder.setXOffset(ScreenUtils.dp2px(getContext(), 10)).setYOffset(0).build().show();
    }

    private void initTipView(){
        // Both conditions must hold, and the flag is cleared before the dialog is shown, not after
        // it is closed.
        if (ClientUtils.isFirstOpenApp(getContext(), "open_application_white_list_notice_tip") && DeviceUtils.isNeedNotice()) {
            ClientUtils.setFirstOpenApp(getContext(), "open_application_white_list_notice_tip", false);
            showOpenNoticeDialog();
        }
    }

    public void showOpenNoticeDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The resource text is parsed as HTML, so markup inside it is rendered; the dialog
                // cannot be dismissed by touching outside it.
                CharSequence charSequence = Html.fromHtml(getNoticeString());
                CustomBottomView.createBuilder(getContext(), getSupportFragmentManager())
                        .setContent(charSequence)
                        .setCancelableOnTouchOutside(false)
                        .show();
            }
        }, 200);
    }

    private String getNoticeString(){
        String contentStr = "";
        // Brand checks run in this order and the first match wins; when no brand matches, the
        // initial empty string is returned.
        if (DeviceUtils.isXiaomiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_xiaomi_brand);
        } else if (DeviceUtils.isHuaweiBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_huawei_brand);
        } else if (DeviceUtils.isLenovoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_lenovo_brand);
        } else if (DeviceUtils.isVivoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_vivo_brand);
        } else if (DeviceUtils.isCoolpad()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_coolpad_brand);
        } else if (DeviceUtils.isSamsungBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_samsung_brand);
        } else if (DeviceUtils.isSmartisanBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_smartisan_brand);
        } else if (DeviceUtils.isMeizuBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_meizu_brand);
        } else if (DeviceUtils.isOppoBrand()) {
            contentStr = getResources().getString(R.string.open_application_white_list_notice_tip_oppo_brand);
        }
        return contentStr;
    }

    public class MessageFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * The titles are in page order and must match the positions handled in getItem and
         * showMessagesFragment.
         */
        private final String[] TITLES = {"消息", "通讯录"};
        public MessageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Captures the page-0 fragment the pager really uses, including one restored by the
            // FragmentManager without a call to getItem, so showMessagesFragment acts on the
            // visible instance.
            Object item = super.instantiateItem(container, position);
            if (item instanceof MessagesFragment) {
                mMessagesFragment = (MessagesFragment) item;
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment is created once and reused on later calls, and any position other than
            // 0 gets the contacts page.
            PetstarFragment fragment;
            if(position == 0) {
                if (mMessagesFragment == null) {
                    mMessagesFragment = MessagesFragment.newInstance();
                }
                fragment = mMessagesFragment;
            }else{
                if (mMessageContactFragment == null) {
                    mMessageContactFragment = MessageContactFragment.newInstance();
                }
                fragment = mMessageContactFragment;
            }
            return fragment;
        }
    }
}
