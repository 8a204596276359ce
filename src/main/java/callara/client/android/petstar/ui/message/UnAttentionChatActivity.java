/*
 * Lists the current user's chat records with people they do not follow, as returned by
 * ChatController.getUnAttentionChats. Each row shows an avatar, a name, an unread badge, a time,
 * and either a draft or a preview of the last message. The list is reloaded by reLoadMessageData
 * on every onResume and on every ChatRecordChangeEvent from the message event bus. Its listener
 * replaces mChatRecordListBean, refreshes the adapter and closes the screen once the list is
 * empty. The title bar action marks the listed chats read, and a long press on a row deletes that
 * chat. Both pass null listeners, so this screen only sees their effect through a later reload.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.PictureTextInfoBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ChatController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.entity.MapFaceMessage;
import callara.client.android.library.entity.NewsMessage;
import callara.client.android.library.entity.PictureTextMessage;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class UnAttentionChatActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    private LayoutInflater mLayoutInflater;
    private ListView mRecordsListView;
    private RecordListAdapter mRecordsListAdapter;

    /**
     * Single backing list for the adapter, read by position in getView. It is only replaced in
     * mMessagingListener.onNext, by clearing it and then refilling it, and it is never reassigned.
     */
    private final List<ChatModel> mChatRecordListBean = new ArrayList<ChatModel>();

    /**
     * Does nothing when given null. No extras are passed, because the screen loads its data for
     * getLoginAccount().
     */
    public static void launch(Activity activity) {
        if(activity != null) {
            Intent intent = new Intent(activity, UnAttentionChatActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unattention_chat);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mRecordsListView = (ListView) findViewById(R.id.listview_messages);
        // A transparent cache hint and a transparent selector keep the list from drawing its own
        // press highlight over the row layouts.
        mRecordsListView.setDrawingCacheEnabled(false);
        mRecordsListView.setCacheColorHint(0);
        mRecordsListView.setSelector(R.color.transparent);

        // Registered here so that onEventMainThread receives ChatRecordChangeEvent. Unregistering
        // is done in finish() and in onDestroy().
        EventBusUtil.getInstance().getMessageEventBus().register(this);

        mRecordsListAdapter = new RecordListAdapter();
        mRecordsListView.setAdapter(mRecordsListAdapter);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("未关注人的消息");
        mTitleBar.setRightView("忽略未读");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Skipped when nothing is listed. A copy of the list is passed so that a reload
                // clearing mChatRecordListBean does not change the list the controller received.
                // The null listener means no reload is triggered from here.
                if(!mChatRecordListBean.isEmpty()) {
                    MessagingController.getInstance().setReadedUnAttention(getLoginAccount(), new ArrayList<>(mChatRecordListBean), null);
                }
            }
        });

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while another screen, such as
        // UserMessageActivity, was in front.
        reLoadMessageData();
    }

    @Override
    public void finish() {
        super.finish();
        // Unregistering happens in finish() as well as onDestroy. That covers both the back
        // button and the automatic close on an empty list. It pairs with the register call in
        // onCreate.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters again for cases where the activity is destroyed without finish() having been
        // called.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        super.onDestroy();
    }

    private class RecordListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mChatRecordListBean.size();
        }

        @Override
        public ChatModel getItem(int position) {
            return mChatRecordListBean.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. BaseAdapter does not declare stable ids by default, so the
            // ListView does not rely on these values.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            // Standard view recycling: a new row gets a UserViewHolder stored as its tag, and a
            // recycled row reuses the holder it already has.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.fragment_messages_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            ChatModel chatModel = mChatRecordListBean.get(position);

            // The unread badge is attached to the icon container and is reset from unReadCount on
            // every bind. The margin_11 and margin_8 dimensions are passed in pixels as its
            // positioning values.
            BadgeUtils.setCount(holder.rootIconView, chatModel
                    .unReadCount,
                    getResources().getDimensionPixelSize(
                            R.dimen.margin_11),
                    getResources().getDimensionPixelSize(
                            R.dimen.margin_8));

            holder.bindData(chatModel);
            return convertView;
        }

        private class UserViewHolder {
            public RelativeLayout itemView;
            public RelativeLayout rootIconView;
            public TextView name;
            public TextView lastmsg;
            public TextView time;
            public UserAvatarView icon;
            /**
             * Rebound on every bindData. The click listeners below belong to the holder and travel
             * with the recycled view, so they always act on the record the row is showing now.
             */
            public ChatModel chatModel;

            public UserViewHolder(View view) {
                itemView = (RelativeLayout) view
                        .findViewById(R.id.item_layout);
                rootIconView  = (RelativeLayout) view
                        .findViewById(R.id.icon_root_view);
                name = (TextView) view.findViewById(R.id.name);
                lastmsg = (TextView) view.findViewById(R.id.lastmsg);
                time = (TextView) view.findViewById(R.id.time);
                icon = (UserAvatarView) view.findViewById(R.id.icon);
            }

            public void bindData(ChatModel chatModel) {
                this.chatModel = chatModel;
                // The verification flags default to false when the chat has no user bean, so the
                // avatar still loads without badges.
                boolean isAuthFlag = false;
                boolean isAuthFlagSpecial = false;
                UserBean userBean = chatModel.getChaterBean();
                if(userBean != null) {
                    isAuthFlag = userBean.isAuthFlag();
                    isAuthFlagSpecial = userBean.isAuthFlagSpecial();
                }
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer
                        .getS100PicUrl(chatModel.getChaterIcon())), isAuthFlag, isAuthFlagSpecial);
                name.setText(chatModel.getChaterName());
                // A draft takes precedence over the last message. Its time is formatted with
                // timeFormatForChats rather than timeFormat, and its text is prefixed with a
                // coloured "[草稿] " span. In both branches a time of 0 or below hides the time
                // view, so a recycled row never shows a stale time.
                if(chatModel.draft != null) {
                    if (chatModel.draft.time > 0) {
                        time.setText(TimeUtils.timeFormatForChats(chatModel.draft.time));
                        time.setVisibility(View.VISIBLE);
                    } else {
                        time.setVisibility(View.GONE);
                    }
                    SimplifySpanBuild spanBuild = new SimplifySpanBuild(getActivity(), lastmsg);
                    spanBuild.appendSpecialUnit(
                            new SpecialTextUnit("[草稿] ").setSpecialTextColor(getResources().getColor(R.color.draft_color)));
                    spanBuild.appendNormalText(chatModel.draft.content);
                    lastmsg.setText(spanBuild.build());
                } else {
                    if (chatModel.getTime() > 0) {
                        time.setText(TimeUtils.timeFormat(chatModel.getTime()));
                        time.setVisibility(View.VISIBLE);
                    } else {
                        time.setVisibility(View.GONE);
                    }

                    MessageModel messageModel = chatModel.getMessageModel();
                    if(messageModel != null) {
                        setLastMsg(lastmsg, messageModel, chatModel);
                    } else {
                        // Clears the preview when no message exists, because a recycled row would
                        // otherwise keep the previous record's text.
                        lastmsg.setText("");
                    }
                }

                // The failed-send icon is explicitly set or removed on each bind, so a recycled
                // row does not carry the icon over from another record.
                if(chatModel.isSendFail) {
                    ViewUtils.setLeftDrawable(lastmsg, R.drawable.icon_message_unsend);
                } else {
                    ViewUtils.setLeftDrawable(lastmsg, null);
                }

                // The listeners are the same holder fields each time. Setting them here still
                // ensures that a freshly inflated row has them.
                itemView.setOnClickListener(mItemOnClickListener);
                itemView.setOnLongClickListener(mItemOnLongClickListener);
            }

            /**
             * Turns the message type code into a one-line preview. Text messages show their body,
             * and most other types show a bracketed label. News, picture-text and sticker messages
             * use their own titles or names. For example, type 8 with a null or empty article list
             * shows "[图文消息]", and type 8 with articles shows the first article's title. Any code
             * outside 1 to 10 shows a prompt to upgrade the app.
             */
            private void setLastMsg(TextView textView, MessageModel messageModel, ChatModel chatModel) {
                if (messageModel.getType() == 1) { // 文字消息
                    textView.setText(messageModel.getMsg());
                } else if (messageModel.getType() == 2) { // 图片消息
                    textView.setText("[图片]");
                } else if (messageModel.getType() == 3) { // 语音消息
                    textView.setText("[语音]");
                } else if (messageModel.getType() == 4) { // 视频消息
                    textView.setText("[视频]");
                } else if (messageModel.getType() == 5) { // 位置消息
                    textView.setText("[位置]");
                } else if (messageModel.getType() == 6) { // 资讯消息
                    NewsMessage newsMessage = messageModel.getNewsMessageBean();
                    // Only the first news item is previewed. Its title goes through
                    // Helper.fromHtml, and an empty list falls back to the generic label.
                    List<NewsInfoBean> newsList = new ArrayList<>(newsMessage.newsList);
                    if (!newsList.isEmpty()) {
                        NewsInfoBean newsInfoBean = newsList.get(0);
                        textView.setText(Helper.fromHtml(newsInfoBean.title));
                    } else {
                        textView.setText("[资讯]");
                    }
                } else if (messageModel.getType() == 7) { // 名片消息
                    textView.setText("[名片]");
                } else if (messageModel.getType() == 8) { // 图文消息
                    PictureTextMessage pictureTextMessage = messageModel.getPictureTextMessageBean();
                    List<PictureTextInfoBean> list = pictureTextMessage.articles;
                    if (list != null && !list.isEmpty()) {
                        textView.setText(list.get(0).title);
                    } else {
                        textView.setText("[图文消息]");
                    }
                } else if (messageModel.getType() == 9) { // 表情消息
                    MapFaceMessage mapFaceMessage = messageModel.getMapFaceMessageBean();
                    textView.setText("[" + mapFaceMessage.name + "]");
                } else if(messageModel.getType() == 10) {
                    textView.setText("我发布了新的分享，快来点赞吧！");
                } else {
                    textView.setText("[未知消息(请升级应用版本支持此消息)]");
                }
            }

            private OnClickListener mItemOnClickListener = new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Opens the conversation only for a positive chater id with chater type 1 that
                    // also has a user bean. Any other row ignores the tap.
                    if (chatModel.getChaterId() > 0 && chatModel.getChaterType() == 1) {
                        UserBean user = chatModel.getChaterBean();
                        if (user != null) {
                            UserMessageActivity.launch(getActivity(), user);
                        }
                    }
                }
            };

            private View.OnLongClickListener mItemOnLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the row's click listener does not
                    // fire afterwards.
                    longOnClick();
                    return true;
                }
            };

            private void longOnClick() {
                String [] items = {"删除"};
                // The record is captured when the dialog opens. If the row is rebound to a
                // different record while the dialog is showing, the deletion still targets the row
                // that was pressed.
                final ChatModel target = chatModel;
                new MaterialDialog.Builder(getActivity())
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // The dialog has only one item, so index 0 is the delete option.
                                if(which == 0) {
                                    // Deletes the chat record using its own chater type, then
                                    // deletes the messages for that chater id with the type fixed
                                    // at 1. Neither result is handled here, because both listeners
                                    // are null.
                                    ChatController.getInstance().deleteChatRecord(getLoginAccount(), target.getChaterType(),
                                            target.getChaterId(), null);
                                    MessagingController.getInstance().deleteMessagesByTarget(getLoginAccount(),
                                            1, target.getChaterId(), null);
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Asynchronous entry point for every refresh. Results come back through mMessagingListener,
     * not as a return value.
     */
    public void reLoadMessageData() {
        ChatController.getInstance().getUnAttentionChats(getLoginAccount(), mMessagingListener);
    }

    private Listener<List<ChatModel>> mMessagingListener = new Listener<List<ChatModel>>() {
        @Override
        public void onStart(Controller controller) {
        }

        @Override
        public void onNext(Controller controller, List<ChatModel> result, Object... datas) {
            // The list is rebuilt wholesale instead of merged, so a null or empty result leaves it
            // empty. For example, deleting the last listed chat followed by a reload gives zero
            // rows, and the check below then closes the screen.
            mChatRecordListBean.clear();
            if (result != null && !result.isEmpty()) {
                mChatRecordListBean.addAll(result);
            }
            mRecordsListAdapter.notifyDataSetChanged();

            if(mChatRecordListBean.isEmpty()) {
                finish();
            }
        }

        // Errors are ignored, so the rows from the last successful load stay on screen.
        @Override
        public void onError(Controller controller, ClientException error) {
        }
    };

    /**
     * Any chat record change, whatever its contents, triggers a full reload through
     * reLoadMessageData.
     */
    public void onEventMainThread(final ChatRecordChangeEvent event) {
        reLoadMessageData();
    }
}
