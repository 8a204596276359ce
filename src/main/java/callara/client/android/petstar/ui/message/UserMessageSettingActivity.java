/*
 * Shows the chat settings screen for one other user and turns its switches and rows into
 * controller requests. The user arrives either as a full UserInfoBean or as a uid alone. With only
 * a uid, onCheckData fetches the bean, and initAll then fills the views and loads the chat's top
 * flag and privacy setting. Blacklist and special-attention switches send requests at once, after
 * a confirmation dialog when turning on, and share mController, so starting one cancels an older
 * pending one. Top and privacy switches are only written back in onPause, and event-bus handlers
 * keep the bean and switches in step for the same uid.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ChatController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.BlackEvent;
import callara.client.android.library.events.SpecialAttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.UnBlackEvent;
import callara.client.android.library.events.UnSpecialAttentionEvent;
import callara.client.android.library.events.person.UserInfoUpdateEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.ChatPrivacyBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.other.UserNoteSettingActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DrawableUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.BitUtils;

import java.util.HashMap;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Extends PetstarActivity and overrides its onPostCreate, onCheckData and onRelease hooks
 * alongside the standard Activity callbacks; the base class sets when those hooks run.
 */
public class UserMessageSettingActivity extends PetstarActivity {

    /**
     * Intent extra keys. The saved-state bundle uses the different keys "data" and "data2", so the
     * intent path and the restore path do not share keys.
     */
    private final static String USERINFO = "userinfo";
    private final static String UID = "uid";

    private TitleBar mTitleBar;

    private UserAvatarView mIcon;
    private TextView mNameView;
    private TextView mLocationView;
    private TextView mNoteView;
    private TextView mReportView;
    private View mNoteLayout;
    private View mUserLayout;

    private View mClearMessagesRecordLayout;
    private SwitchButton mSetBlackCheckBox;
    private SwitchButton mTopCheckBox;
    private SwitchButton mChatPrivacyCheckBox;
    private View mTopLayoutView;
    private SwitchButton mSpecialCheckBox;

    /**
     * Null until it is supplied by the launching intent, by saved state or by getUserInfo. Most
     * handlers check it, so taps made while loading either do nothing or show a wait toast.
     */
    private UserInfoBean mUserInfoBean;
    /**
     * Target uid when the screen is launched by id. It is -1 when the extra is missing, and it is
     * only read to fetch the bean and to save state.
     */
    private long mUid;

    /**
     * Shared by the blacklist and special-attention requests: each new request cancels whichever
     * earlier one is still held here.
     */
    private Controller mController;
    /**
     * The pending user-info fetch. It is non-null while the fetch runs, which lets the progress
     * dialog's dismiss listener tell a user cancel from a dismissal made by the code.
     */
    private Controller mLastController;
    /**
     * The pending report request, cancelled before a newly confirmed report is sent.
     */
    private Controller mReportController;

    /**
     * Raw privacy value from getChatPrivacy. onPause rebuilds the value it sends from this,
     * touching only byte index 3 at bit 0.
     */
    private int mPrivacy;

    /**
     * Opens the screen with a complete bean, so no fetch is needed and initAll runs from
     * onPostCreate. A null activity is ignored.
     */
    public static void launch(Activity activity, UserInfoBean userInfoBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, UserMessageSettingActivity.class).putExtra(USERINFO, userInfoBean));
        }
    }

    /**
     * Opens the screen by uid only; the bean is loaded later by getUserInfo. A uid of 0 or less
     * makes onCreate finish at once.
     */
    public static void launch(Activity activity, long uid) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, UserMessageSettingActivity.class).putExtra(UID, uid));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state takes priority over the intent. onSaveInstanceState writes nothing while
        // the bean is still null, so a restore in that case reads uid 0 and a null bean, and the
        // check below closes the screen.
        if (savedInstanceState != null) {
            mUid = savedInstanceState.getLong("data2");
            mUserInfoBean = (UserInfoBean) savedInstanceState.getSerializable("data");
        } else {
            mUserInfoBean = (UserInfoBean) getIntent().getSerializableExtra(USERINFO);
            // -1 marks a missing uid. For example, when the screen is launched with a bean only,
            // mUid is -1 but the bean still passes the check below.
            mUid = getIntent().getLongExtra(UID, -1);
        }

        // Either a bean or a positive uid is needed to know which user to show; without one the
        // layout is never inflated.
        if (mUserInfoBean == null && mUid <= 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_user_message_setting);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are saved only once the bean exists; onCreate describes what a restore does
        // without them.
        if (mUserInfoBean != null) {
            outState.putLong("data2", mUid);
            outState.putSerializable("data", mUserInfoBean);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // With a bean already present the views fill right away; otherwise initAll waits for
        // getUserInfo. Registering here pairs with the unregister in onRelease.
        if (mUserInfoBean != null) {
            initAll();
        }
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Only a screen launched by uid, with no bean yet, fetches; if a bean is present nothing
        // happens.
        if (mUserInfoBean == null) {
            getUserInfo();
        }
    }

    private void getUserInfo() {
        // Cancels any earlier fetch so that at most one runs and only its callbacks touch the
        // screen.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = UserController.getInstance().getUserInfo(getLoginAccount(), mUid, new Listener<UserInfoBean>() {
            @Override
            public void onStart(Controller controller) {
                // The dismiss listener finishes the screen only while mLastController is still
                // set, which means the user closed the dialog before the request ended.
                getDialogModule().showProgressDialog("请稍候...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mLastController != null) {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, UserInfoBean result, Object... otherResults) {
                // Cleared before dismissDialog so the dismiss listener sees null and does not
                // close the screen on success.
                mLastController = null;
                // A response without a user object is handled like a failure and closes the
                // screen.
                if (result != null && result.user != null) {
                    mUserInfoBean = result;
                    initAll();
                    getDialogModule().dismissDialog();
                } else {
                    getDialogModule().dismissDialog();
                    finish();
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // Uses the same clearing order as onNext; the screen then closes after showing the
                // error detail.
                mLastController = null;
                ToastUtils.show(getApplicationContext(), error.getDetail());
                getDialogModule().dismissDialog();
                finish();
            }
        });
    }

    /**
     * Fills the views from the bean first, then starts two async loads that keep their switches
     * disabled until they are answered.
     */
    private void initAll() {
        refreshView();
        getChatPrivacy();
        getIsTop();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels only the user-info fetch; mController and mReportController are not touched
        // here.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private void initView() {
        initTitleBar();
        mIcon = (UserAvatarView) findViewById(R.id.icon);
        mNameView = (TextView) findViewById(R.id.name);
        mLocationView = (TextView) findViewById(R.id.location);
        mNoteView = (TextView) findViewById(R.id.note);
        mReportView = (TextView) findViewById(R.id.report);
        mNoteLayout = findViewById(R.id.note_layout);
        mUserLayout = findViewById(R.id.user_layout);
        mClearMessagesRecordLayout = findViewById(R.id.clear_record);
        mSetBlackCheckBox = (SwitchButton) findViewById(R.id.set_black_contact_checkbox);
        mTopLayoutView = findViewById(R.id.message_top_layout);
        mSpecialCheckBox = (SwitchButton) findViewById(R.id.specialButton);

        // OnClickListener here is the project's own type with onClickNotFast. The bean check
        // ignores taps made while the user is still loading.
        mUserLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mUserInfoBean != null) {
                    UserSpaceActivity.launch(getActivity(), mUserInfoBean.user.uid, mUserInfoBean.user);
                }
            }
        });

        mNoteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mUserInfoBean != null) {
                    UserNoteSettingActivity.launch(getActivity(), mUserInfoBean.user.uid, mUserInfoBean.user);
                    // Sends the statistics event with the id as given, only when the note screen
                    // is actually opened.
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13216));
                }
            }
        });

        mReportView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // reportRequest runs only from the callback given with the confirm label. The
                // second callback is null.
                getDialogModule().showTwoButtonDialog(null, getString(R.string.report_user) , getString(R.string.sure), getString(R.string.cancel),
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                reportRequest();

                            }
                        }, null);
            }
        });

        mClearMessagesRecordLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mUserInfoBean != null) {
                    // The confirmation names the user through getDisplayName. The 1 passed to
                    // deleteMessagesByTarget is the same 1 that getChatByChater gets for this
                    // user's chat. Only success shows a toast.
                    getDialogModule().showTwoButtonDialog("确定删除和" + mUserInfoBean.user.getDisplayName() + "的聊天记录?", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            MessagingController.getInstance().deleteMessagesByTarget(getLoginAccount(), 1, mUserInfoBean.user.uid, new Listener<Boolean>() {
                                @Override
                                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                    ToastUtils.show(getContext(), "已清空");
                                }
                            });
                        }
                    }, null);
                }
            }
        });
        mTopCheckBox = (SwitchButton) findViewById(R.id.top_button);
        mChatPrivacyCheckBox = (SwitchButton) findViewById(R.id.chatPrivacyButton);
        // The switch has already flipped when this runs, so its new state is the request. Checked
        // asks to blacklist through addBlack, and unchecked removes the blacklist at once through
        // removeBlack. The branch and the shared part below both log statistics, so one toggle
        // sends two events with type 1 for on or 2 for off, even if the dialog is later cancelled.
        mSetBlackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mUserInfoBean == null) {
                    ToastUtils.show(getContext(), "正在获取数据,请稍候");

                } else {
                    int type;
                    if (mSetBlackCheckBox.isChecked()) {
                        type = 1;
                        addBlack();
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("type", 1);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13096, map));

                    } else {
                        type = 2;
                        // Closes whatever dialog the dialog module is showing, then removes the
                        // blacklist without asking.
                        getDialogModule().dismissDialog();
                        removeBlack();
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("type", 2);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13096, map));

                    }

                    Map<String, Object> statisticsParamsMap = new HashMap<>();
                    statisticsParamsMap.put("type", type);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13217, statisticsParamsMap));

                }
            }
        });

        // Follows the same pattern as the blacklist switch: turning it on asks through
        // showSpecialDialog, and turning it off calls specialDel right away through the shared
        // mController.
        mSpecialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mUserInfoBean == null) {
                    ToastUtils.show(getContext(), "正在获取数据,请稍候");

                } else {
                    int type;
                    if (mSpecialCheckBox.isChecked()) {
                        // When InterceptUtils.interceptAvatar returns true, the switch and the
                        // bean go back to off. The method then returns before the statistics
                        // below, so no event is logged for a blocked attempt.
                        if (InterceptUtils.interceptAvatar()) {
                            mSpecialCheckBox.setChecked(false, false);
                            mUserInfoBean.user.setSpecial(false);
                            return;
                        }
                        type = 1;
                        showSpecialDialog();
                    } else {
                        type = 2;
                        getDialogModule().dismissDialog();
                        if (mController != null) {
                            mController.cancelController();
                            mController = null;
                        }
                        mController = UserController.getInstance().specialDel(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {
                            @Override
                            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                super.onNext(controller, result, otherResults);
                                ToastUtils.show(getContext(), "取消特别关注成功");
                                // The bean changes only after the server answers. On error, both
                                // the bean and the switch go back to on.
                                mUserInfoBean.user.setSpecial(false);
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                ToastUtils.show(getContext(), "取消特别关注失败");
                                mUserInfoBean.user.setSpecial(true);
                                mSpecialCheckBox.setChecked(true, false);
                            }
                        });
                    }
                    Map<String, Object> statisticsParamsMap = new HashMap<>();
                    statisticsParamsMap.put("type", type);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13215, statisticsParamsMap));

                }
            }
        });
    }

    /**
     * Sends an empty string as the third argument. HttpException errors show the server detail,
     * while other errors and a false result show a generic failure toast.
     */
    private void reportRequest() {
        if (mUserInfoBean != null) {
            if (mReportController != null) {
                mReportController.cancelController();
                mReportController = null;
            }
            mReportController = BusinessControllers.getInstance().reportUser(getLoginAccount(), mUserInfoBean.user.uid, "" , new Listener<Boolean>() {
                @Override
                public void onError(Controller controller, ClientException e) {
                    if (e instanceof HttpException) {
                        ToastUtils.show(getContext(), e.getDetail());
                    } else {
                        ToastUtils.show(getContext(), "举报失败");
                    }
                }

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    if (result == true) {
                        ToastUtils.show(getContext(), "举报成功");
                    } else {
                        ToastUtils.show(getContext(), "举报失败");
                    }
                }
            });
        }
    }

    /**
     * Builds the dialog with false after the button labels, the same as addBlack. The confirm
     * callback sends specialAdd, and the other callback undoes the switch and the bean flag.
     */
    private void showSpecialDialog() {
        getDialogModule().showTwoButtonDialog(null,
                "设置后，该好友发布的分享会通过私聊通知给你哦", "确定", "取消", false,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (mController != null) {
                            mController.cancelController();
                            mController = null;
                        }
                        mController = UserController.getInstance().specialAdd(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {
                            @Override
                            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                super.onNext(controller, result, otherResults);
                                ToastUtils.show(getContext(), "特别关注成功");
                                // On success, special attention and blacklist stay apart on
                                // screen: the black flag is cleared and the black switch
                                // unchecked, the mirror of addBlack's success.
                                mUserInfoBean.user.setSpecial(true);
                                mUserInfoBean.setBlack(false);
                                mSetBlackCheckBox.setChecked(false, false);
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                ToastUtils.show(getContext(), "特别关注失败");
                                mSpecialCheckBox.setChecked(false, false);
                                mUserInfoBean.user.setSpecial(false);
                            }
                        });
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mSpecialCheckBox.setChecked(false, false);
                        mUserInfoBean.user.setSpecial(false);
                    }
                });
    }

    /**
     * Checks the bean again even though the switch listener already did. The request is sent only
     * from the confirm callback, and the cancel callback restores the off state.
     */
    private void addBlack() {
        if (mUserInfoBean == null) {
            ToastUtils.show(getContext(), "正在获取数据,请稍候");

        } else {
            getDialogModule().showTwoButtonDialog(null,
                    "加入黑名单后，将自动解除你们的关注关系。", "确定", "取消", false,
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (mController != null) {
                                mController.cancelController();
                                mController = null;
                            }
                            mController = UserController.getInstance().setBlack(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {
                                @Override
                                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                    ToastUtils.show(getContext(), "已加入黑名单");
                                    // Blacklisting also unchecks the special switch, without
                                    // changing user.special in the bean.
                                    mUserInfoBean.setBlack(true);
                                    mSpecialCheckBox.setChecked(false, false);
                                }

                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    // On failure the bean and switch go back to not blacklisted,
                                    // and no toast is shown.
                                    mUserInfoBean.setBlack(false);
                                    mSetBlackCheckBox.setChecked(false, false);
                                }
                            });
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mSetBlackCheckBox.setChecked(false, false);
                            mUserInfoBean.setBlack(false);
                        }
                    });
        }
    }

    /**
     * Callers must make sure mUserInfoBean is non-null, as the switch listener does. Any pending
     * black or special request is cancelled first. On failure, the bean and switch return to
     * blacklisted.
     */
    private void removeBlack() {
        if (mController != null) {
            mController.cancelController();
            mController = null;
        }
        mController = UserController.getInstance().cancelBlack(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                ToastUtils.show(getContext(), "已移除");
                mUserInfoBean.setBlack(false);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mUserInfoBean.setBlack(true);
                mSetBlackCheckBox.setChecked(true, false);
            }
        });
    }

    /**
     * Redraws everything from mUserInfoBean. It is called from initAll and after
     * UserInfoUpdateEvent, and sets switches with the same two-argument setChecked used for every
     * change the code makes itself.
     */
    private void refreshView() {
        mIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mUserInfoBean.user.icon)), mUserInfoBean.user.isAuthFlag(),
                mUserInfoBean.user.isAuthFlagSpecial());

        mNameView.setText(mUserInfoBean.user.getDisplayName());

        mSetBlackCheckBox.setChecked(mUserInfoBean.isBlack(), false);

        mSpecialCheckBox.setChecked(mUserInfoBean.user.isSpecial(), false);

        // The top row shows for a followed or friend user, or when UserController.isSpecialUser is
        // true for this uid.
        if (mUserInfoBean.user.isAttentionOrFriend() || UserController.getInstance().isSpecialUser(mUserInfoBean.user.uid)) {
            mTopLayoutView.setVisibility(View.VISIBLE);
        } else {
            mTopLayoutView.setVisibility(View.GONE);
        }
        // isSpecialUser picks the full set of rows or a reduced one. When it is false, the
        // blacklist, special, privacy, note and report rows show. When it is true, they are hidden
        // along with location, and the name's gender icon is cleared.
        if (!UserController.getInstance().isSpecialUser(mUserInfoBean.user.uid)) {
            findViewById(R.id.set_black_contact).setVisibility(View.VISIBLE);
            findViewById(R.id.special_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.chatPrivacyLayout).setVisibility(View.VISIBLE);
            mNoteLayout.setVisibility(View.VISIBLE);
            mNoteView.setText(mUserInfoBean.user.note);
            mReportView.setVisibility(View.VISIBLE);

            // Location needs both a non-empty cityName and a cityId above 0. For example, a
            // cityName with cityId 0 stays hidden.
            if (!TextUtils.isEmpty(mUserInfoBean.user.cityName) && mUserInfoBean.user.cityId > 0) {
                mLocationView.setText(mUserInfoBean.user.cityName);
                mLocationView.setVisibility(View.VISIBLE);
            } else {
                mLocationView.setVisibility(View.GONE);
            }

            // Any user for whom isBoy is false gets the girl icon.
            if (mUserInfoBean.user.isBoy()) {
                mNameView.setCompoundDrawables(null, null, DrawableUtil.getDrawable(getContext(), R.drawable.icon_space_boy), null);
            } else {
                mNameView.setCompoundDrawables(null, null, DrawableUtil.getDrawable(getContext(), R.drawable.icon_space_girl), null);
            }
        } else {
            findViewById(R.id.set_black_contact).setVisibility(View.GONE);
            findViewById(R.id.special_layout).setVisibility(View.GONE);
            findViewById(R.id.chatPrivacyLayout).setVisibility(View.GONE);
            mLocationView.setVisibility(View.GONE);
            mNoteLayout.setVisibility(View.GONE);
            mReportView.setVisibility(View.GONE);
            mNameView.setCompoundDrawables(null, null, null, null);
        }

    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("聊天设置");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Disables the top switch until the chat arrives. The enabled state then tells onPause whether
     * a loaded value exists to compare and write.
     */
    private void getIsTop() {
        ChatController.getInstance().getChatByChater(getLoginAccount(), 1, mUserInfoBean.user.uid, new Listener<ChatModel>() {

            @Override
            public void onStart(Controller controller) {
                mTopCheckBox.setEnabled(false);
            }

            @Override
            public void onNext(Controller controller, ChatModel result, Object... otherResults) {
                // Only onNext re-enables the switch, so if it never runs the switch stays disabled
                // and onPause skips it.
                mTopCheckBox.setChecked(result.isTop(), false);
                mTopCheckBox.setEnabled(true);
            }
        });
    }

    /**
     * Uses the same disable-until-loaded pattern as getIsTop, here for the privacy switch.
     */
    private void getChatPrivacy() {
        if (mUserInfoBean != null) {
            BusinessControllers.getInstance().getChatPrivacy(getLoginAccount(), mUserInfoBean.user.uid, new Listener<ChatPrivacyBean>() {
                @Override
                public void onStart(Controller controller) {
                    mChatPrivacyCheckBox.setEnabled(false);
                }

                @Override
                public void onNext(Controller controller, ChatPrivacyBean result, Object... otherResults) {
                    mPrivacy = result.privacy;
                    // Takes the byte at index 3 of the array from Helper.int2Bytes and shows bit 0
                    // of it, as read by BitUtils.checkBitValue, as the switch state.
                    byte setting = Helper.int2Bytes(mPrivacy)[3];
                    mChatPrivacyCheckBox.setChecked(BitUtils.checkBitValue(setting, 0), false);
                    mChatPrivacyCheckBox.setEnabled(true);
                }
            });
        }
    }

    /**
     * Both settings are saved when leaving the screen rather than on each toggle, and only when
     * their switch is enabled, that is, loaded.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mUserInfoBean != null) {
            if (mTopCheckBox.isEnabled()) {
                // Reads the chat again and writes the top flag only when it differs from the
                // switch. A null chat is skipped.
                ChatController.getInstance().getChatByChater(getLoginAccount(), 1, mUserInfoBean.user.uid,
                        new Listener<ChatModel>() {
                            @Override
                            public void onNext(Controller controller, ChatModel result, Object... otherResults) {
                                if (result != null && result.isTop() != mTopCheckBox.isChecked()) {
                                    ChatController.getInstance().setChatIsTop(getLoginAccount(), result, mTopCheckBox.isChecked(),
                                            mUserInfoBean.user, null);
                                }
                            }
                        });
            }


            if (mChatPrivacyCheckBox.isEnabled()) {
                // Starts from the loaded mPrivacy, so only byte index 3 is changed, through
                // BitUtils.setBitValue at bit 0. The value is sent even when the switch did not
                // change.
                byte[] setting = Helper.int2Bytes(mPrivacy);
                if (mChatPrivacyCheckBox.isChecked()) {
                    setting[3] = BitUtils.setBitValue(setting[3], 0, (byte) 1);

                } else {
                    setting[3] = BitUtils.setBitValue(setting[3], 0, (byte) 0);
                }
                BusinessControllers.getInstance().updateChatPrivacy(getLoginAccount(), mUserInfoBean.user.uid, Helper.bytes2Int(setting), null);

            }
        }
    }

    /**
     * Each event-bus handler acts only when the event's uid matches the shown user. Following
     * clears the blacklist state and shows the top row.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (isDestroyedActivity()) {
            return;
        }
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.setAttention(true);
            mTopLayoutView.setVisibility(View.VISIBLE);
            mSetBlackCheckBox.setChecked(false, false);
            mUserInfoBean.setBlack(false);
        }
    }

    /**
     * Unfollowing hides the top row and also clears special attention in both the bean and the
     * switch.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        if (isDestroyedActivity()) {
            return;
        }
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.setAttention(false);
            mTopLayoutView.setVisibility(View.GONE);
            mSpecialCheckBox.setChecked(false, false);
            mUserInfoBean.user.setSpecial(false);
        }
    }

    /**
     * Replaces the whole user object and redraws, which also reruns the isSpecialUser visibility
     * checks.
     */
    public void onEventMainThread(UserInfoUpdateEvent event) {
        if (isDestroyedActivity()) {
            return;
        }
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.userBean.uid) {
            mUserInfoBean.user = event.userBean;
            refreshView();
        }
    }

    /**
     * Copies only the nickname and note, then recomputes the shown name through getDisplayName.
     */
    public void onEventMainThread(UserNoteEvent event) {
        if (isDestroyedActivity()) {
            return;
        }
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.nickName = event.user.nickName;
            mUserInfoBean.user.note = event.user.note;
            mNameView.setText(mUserInfoBean.user.getDisplayName());
            mNoteView.setText(mUserInfoBean.user.note);
        }
    }

    /**
     * Sets both the special and the attention flags; the top row's visibility is not changed here.
     */
    public void onEventMainThread(SpecialAttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.setSpecial(true);
            mUserInfoBean.user.setAttention(true);
            mSpecialCheckBox.setChecked(true, false);
        }
    }

    /**
     * Clears only the special flag; the following state is kept.
     */
    public void onEventMainThread(UnSpecialAttentionEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.user.setSpecial(false);
            mSpecialCheckBox.setChecked(false, false);
        }
    }

    /**
     * Copies a blacklist change announced on the event bus into the bean and the switch.
     */
    public void onEventMainThread(BlackEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.setBlack(true);
            mSetBlackCheckBox.setChecked(true, false);
        }
    }

    /**
     * The reverse of the BlackEvent handler: the bean and the switch return to not blacklisted.
     */
    public void onEventMainThread(UnBlackEvent event) {
        if (mUserInfoBean != null && mUserInfoBean.user.uid == event.user.uid) {
            mUserInfoBean.setBlack(false);
            mSetBlackCheckBox.setChecked(false, false);
        }
    }
}
