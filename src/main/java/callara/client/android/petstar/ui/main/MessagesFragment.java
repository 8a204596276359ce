/*
 * Shows the logged-in account's chat list in a ListView, with a header row that reports the
 * connection to the message service. Each row is either a chat with a user or a fixed system entry
 * chosen by a negative chater id. Data flows from ChatController.getChats into mMessagingListener,
 * which replaces the shared mChatRecordListBean list and notifies RecordListAdapter; the adapter
 * then picks a holder type per row and binds it. Reloads come from onResume, onCheckData and
 * ChatRecordChangeEvent on the message event bus, which is registered in onActivityCreated and
 * unregistered in onDestroy. Long-pressing a row opens a dialog that pins, unpins or deletes
 * through ChatController.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseActivity;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.PictureTextInfoBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ChatController;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.db.dao.NoticeModel;
import callara.client.android.library.entity.MapFaceMessage;
import callara.client.android.library.entity.NewsMessage;
import callara.client.android.library.entity.PictureTextMessage;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.events.message.ConnectMessageServiceEvent;
import callara.client.android.library.events.message.LoginMessageServiceEvent;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.NoticeMessagesActivity;
import callara.client.android.petstar.ui.message.UnAttentionChatActivity;
import callara.client.android.petstar.ui.message.UserCommentsActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.message.UserShareLikesActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 消息
 */
public class MessagesFragment extends PetstarFragment {
    /**
     * Kept from onCreateView so that the header in onViewCreated and the rows in getView can be
     * inflated later; both depend on it being set first.
     */
    private LayoutInflater mLayoutInflater;
    private ListView mRecordsListView;
    private RecordListAdapter mRecordsListAdapter;
    /**
     * Backing list shared by the listener and the adapter. Each load clears and refills it.
     * onResume and onCheckData use whether it is empty to decide whether to reload. It is final,
     * so the adapter always reads this same instance.
     */
    private final List<ChatModel> mChatRecordListBean = new ArrayList<>();

    /**
     * Header text view for the connection state; refreshConnectStatusInfo hides it once the push
     * service reports a login.
     */
    private TextView mConnectStateView;

    /**
     * Creates the fragment with no argument bundle; all state is loaded later through the
     * controllers.
     */
    public static MessagesFragment newInstance() {
        MessagesFragment messagesFragment = new MessagesFragment();
        return messagesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root of the layout.
        return inflater.inflate(R.layout.fragment_messages, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecordsListView = (ListView) view.findViewById(R.id.listview_messages);
        // The drawing cache is off and the cache hint and selector are transparent, so the per-row
        // backgrounds set in getView (pinned colour or selector drawable) show as set.
        mRecordsListView.setDrawingCacheEnabled(false);
        mRecordsListView.setCacheColorHint(0);
        mRecordsListView.setSelector(R.color.transparent);
        mRecordsListView.setHeaderDividersEnabled(false);
        // The header is added here, before setAdapter in onActivityCreated. Positions passed to
        // the adapter do not count this header row.
        View headView = mLayoutInflater.inflate(R.layout.fragment_message_list_head_item, null);
        mConnectStateView = (TextView) headView.findViewById(R.id.connect_state);
        mRecordsListView.addHeaderView(headView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached only after onViewCreated has found the list view and added the
        // header.
        mRecordsListAdapter = new RecordListAdapter();
        mRecordsListView.setAdapter(mRecordsListAdapter);
        // The handler is called directly once so the header shows the current connection state
        // before any event arrives. The following registration lets later bus events reach the
        // onEventMainThread methods.
        onEventMainThread(new ConnectMessageServiceEvent());
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when data was loaded before. The first load is left to onCheckData, which
        // acts only on an empty list.
        if (!mChatRecordListBean.isEmpty()) {
            reLoadMessageData();
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (mChatRecordListBean.isEmpty()) {
            reLoadMessageData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared list and unregisters from the message bus, so later chat or
        // connection events no longer reach this instance.
        mChatRecordListBean.clear();
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    public void jumpToListHead() {
        // Position 0 is the connection header, so this scrolls the list to its very top.
        mRecordsListView.setSelection(0);
    }

    public void onEventMainThread(ChatRecordChangeEvent event) {
        // Reloads on a chat record change only while the host activity exists and is not
        // destroyed. The cast requires the host to be a BaseActivity.
        if (getActivity() != null && !((BaseActivity) getActivity()).isDestroyedActivity()) {
            reLoadMessageData();
        }
    }

    /**
     * Connection and login events both re-evaluate the header and load nothing.
     */
    public void onEventMainThread(ConnectMessageServiceEvent event) {
        refreshConnectStatusInfo();
    }

    public void onEventMainThread(LoginMessageServiceEvent event) {
        refreshConnectStatusInfo();
    }

    /**
     * Sets one of three states. With no network it shows the not-connected text. With a network
     * but no push login it shows the connecting text. With a network and a login it hides the
     * header text.
     */
    public void refreshConnectStatusInfo() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            if (MessagePushController.getInstance().isLogin()) {
                mConnectStateView.setVisibility(View.GONE);
            } else {
                mConnectStateView.setText("连接中...");
                mConnectStateView.setVisibility(View.VISIBLE);
            }
        } else {
            mConnectStateView.setText("未连接");
            mConnectStateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives chat lists from ChatController. onCacheComplete and onNext apply the same
     * replacement, so cached and fresh results both end up in the list, the later one winning. A
     * null or empty result clears the list and leaves only the header. Results that arrive after
     * the fragment is detached (getActivity() is null) are dropped.
     */
    private Listener<List<ChatModel>> mMessagingListener = new Listener<List<ChatModel>>() {

        @Override
        public void onCacheComplete(Controller controller, List<ChatModel> result, Object... otherResults) {
            if (MessagesFragment.this.getActivity() != null) {
                mChatRecordListBean.clear();
                if (result != null && !result.isEmpty()) {
                    mChatRecordListBean.addAll(result);
                }
                mRecordsListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNext(Controller controller, List<ChatModel> result, Object... otherResults) {
            if (MessagesFragment.this.getActivity() != null) {
                mChatRecordListBean.clear();
                if (result != null && !result.isEmpty()) {
                    mChatRecordListBean.addAll(result);
                }
                mRecordsListAdapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Asks ChatController for the logged-in account's chats. The result does not come back as a
     * return value but later, through mMessagingListener.
     */
    public void reLoadMessageData() {
        ChatController.getInstance().getChats(getLoginAccount(), mMessagingListener);
    }

    /**
     * Adapter over mChatRecordListBean. Its two view types keep user chats and system entries
     * apart, so a recycled view always comes with the holder class that fits it.
     */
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
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, matching the two values that getItemViewType returns.
            return 2;
        }


        // 0: chat with a user, 1: system entry (ids <= 0)
        @Override
        public int getItemViewType(int position) {
            ChatModel chatModel = mChatRecordListBean.get(position);
            // For example, chater id 42 gives type 0 and the user layout, and -999 gives type 1
            // and the system layout.
            return chatModel.getChaterId() > 0 ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            ViewHolder holder;
            // A new view is inflated with the layout for its type, and its holder is stored as the
            // tag. A recycled view reuses its tagged holder; the cast matches because ListView
            // recycles views per view type.
            if (convertView == null) {
                if (viewType == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.fragment_messages_list_item, null);
                    holder = new UserViewHolder(convertView);
                } else {
                    convertView = mLayoutInflater.inflate(R.layout.fragment_messages_system_list_item, null);
                    holder = new SystemDefaultViewHolder(convertView);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChatModel chatModel = mChatRecordListBean.get(position);
            // Every row draws the unread badge on the icon root from chatModel.unReadCount,
            // positioned with two dimension resources.
            BadgeUtils.setCount(holder.rootIconView, chatModel.unReadCount, getResources().getDimensionPixelSize(R.dimen.margin_11), getResources().getDimensionPixelSize(R.dimen.margin_8));
            // Pinned rows get a flat colour and the others get select_item_drawable. Both are set
            // on every bind so a recycled view never keeps the previous row's background.
            if (chatModel.isTop()) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.cf7f8fc));
            } else {
                holder.itemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_item_drawable));
            }
            // The holder's runtime class decides which bindData runs; each subclass first calls
            // the base bindData, which records the model and the long-click listener.
            if (holder instanceof UserViewHolder) {
                UserViewHolder nViewHolder = (UserViewHolder) holder;
                nViewHolder.bindData(chatModel);
            } else {
                SystemDefaultViewHolder nViewHolder = (SystemDefaultViewHolder) holder;
                nViewHolder.bindData(chatModel);
            }

            return convertView;
        }

        /**
         * Base holder. It finds the row views both layouts share, holds the bound ChatModel for
         * the listeners, and provides the pin and delete dialog and the last-message preview used
         * by both subclasses.
         */
        private class ViewHolder {
            /**
             * Replaced on each bindData, so listeners created once per holder act on the row
             * currently shown.
             */
            public ChatModel chatModel;

            public View itemView;
            public RelativeLayout rootIconView;
            public TextView name;
            public TextView lastmsg;
            public TextView time;


            /**
             * User chats may be pinned or deleted, the not-followed group may only be deleted, and
             * the other system entries may only be pinned. Returning true consumes the long press,
             * so no click follows it.
             */
            private View.OnLongClickListener mItemOnLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (chatModel.getChaterId() > 0) {
                        longOnClick(true, true);
                    } else {
                        // -2000: messages from users that are not followed
                        if (chatModel.getChaterId() == -2000L) {
                            longOnClick(true, false);
                        } else {
                            longOnClick(false, true);
                        }
                    }
                    return true;
                }
            };

            public ViewHolder(View view) {
                itemView = view.findViewById(R.id.item_layout);
                rootIconView = (RelativeLayout) view.findViewById(R.id.icon_root_view);
                name = (TextView) view.findViewById(R.id.name);
                lastmsg = (TextView) view.findViewById(R.id.lastmsg);
                time = (TextView) view.findViewById(R.id.time);
            }

            public void bindData(ChatModel chatModel) {
                this.chatModel = chatModel;
                itemView.setOnLongClickListener(mItemOnLongClickListener);
            }

            /**
             * Builds the dialog items from the two flags and the current pin time, then performs
             * the chosen action on the row that was pressed.
             */
            private void longOnClick(boolean canDelete, boolean canTop) {
                // Pin state is a time, and a positive value means pinned. The not-followed group
                // keeps it in LocalSystemStore; every other row reads it from its ChatModel.
                long topTime = 0;
                if (chatModel.getChaterId() == -2000L) {
                    topTime = LocalSystemStore.getInstance().getUnAttentionChatIsTop(getContext());
                } else {
                    topTime = chatModel.getIsTop();
                }

                String topText;
                // For example, a topTime of 0 gives the pin label and any positive time gives the
                // unpin label.
                if (topTime > 0) {
                    topText = "取消置顶";
                } else {
                    topText = "置顶";
                }
                // If both flags are false, items stays null and no dialog is shown.
                String[] items = null;
                if (canDelete && canTop) {
                    items = new String[]{topText, "删除"};
                } else if (canTop) {
                    items = new String[]{topText};
                } else if (canDelete) {
                    items = new String[]{"删除"};
                }
                if (items != null && items.length != 0) {
                    // Copied into finals for the callback. target also keeps the action on the row
                    // that was pressed even if the holder is rebound to another row before the
                    // user picks an item.
                    final long targetTopTime = topTime;
                    final ChatModel target = chatModel;
                    new MaterialDialog.Builder(getActivity())
                            .items(items)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // The choice is matched by the shown text: the delete label
                                    // deletes, and any other item is the pin toggle.
                                    if ("删除".equals(text)) {
                                        if (target.getChaterId() == -2000L) {
                                            // Deleting the not-followed group first fetches all of
                                            // its chats and then deletes each one as the result
                                            // arrives in onNext.
                                            ChatController.getInstance().getUnAttentionChats(getLoginAccount(), new Listener<List<ChatModel>>() {
                                                @Override
                                                public void onNext(Controller controller, List<ChatModel> result, Object... otherResults) {
                                                    for (ChatModel chatModel : result) {
                                                        deleteChatRecord(chatModel);
                                                    }
                                                }
                                            });
                                        } else {
                                            deleteChatRecord(target);
                                        }
                                    } else {
                                        if (target.getChaterId() == -2000L) {
                                            // For the group, the current pin time is passed on
                                            // with no callback.
                                            ChatController.getInstance().setUnAttentionChatIsTop(getLoginAccount(), targetTopTime, null);
                                        } else {
                                            // Passing targetTopTime <= 0 pins a row that is currently unpinned
                                            // and unpins one that is pinned.
                                            ChatController.getInstance().setChatIsTop(getLoginAccount(), target, targetTopTime <= 0, null);
                                        }
                                    }
                                }
                            }).show();
                }
            }

            /**
             * Removes both the chat record and the stored messages for this chater id. Both calls
             * pass a null listener, so no result is handled here.
             */
            private void deleteChatRecord(ChatModel chatModel) {
                ChatController.getInstance().deleteChatRecord(getLoginAccount(), chatModel.getChaterType(), chatModel.getChaterId(), null);
                MessagingController.getInstance().deleteMessagesByTarget(getLoginAccount(), 1, chatModel.getChaterId(), null);
            }

            /**
             * Sets the one-line preview from the message type. Type 1 shows getMsg() as is. Types
             * 6 and 8 show the first item's title and fall back to a fixed label when there are no
             * items. Type 9 shows the face name in brackets. Other known types show a fixed
             * bracketed label, and unknown types a fixed notice. With isShowName, a sender prefix
             * is added.
             */
            protected void setLastMsg(TextView textView, MessageModel messageModel, ChatModel chatModel, boolean isShowName) {
                if (messageModel.getType() == 1) {
                    textView.setText(messageModel.getMsg());
                } else if (messageModel.getType() == 2) {
                    textView.setText("[图片]");
                } else if (messageModel.getType() == 3) {
                    textView.setText("[语音]");
                } else if (messageModel.getType() == 4) {
                    textView.setText("[视频]");
                } else if (messageModel.getType() == 5) {
                    textView.setText("[位置]");
                } else if (messageModel.getType() == 6) {
                    NewsMessage newsMessage = messageModel.getNewsMessageBean();
                    // Copied into a new list before it is read, so newsList must not be null, or
                    // the ArrayList constructor throws.
                    List<NewsInfoBean> newsList = new ArrayList<>(newsMessage.newsList);
                    if (!newsList.isEmpty()) {
                        NewsInfoBean newsInfoBean = newsList.get(0);
                        // This title goes through Helper.fromHtml, while the type 8 title below is
                        // set as plain text.
                        textView.setText(Helper.fromHtml(newsInfoBean.title));
                    } else {
                        textView.setText("[资讯]");
                    }
                } else if (messageModel.getType() == 7) {
                    textView.setText("[名片]");
                } else if (messageModel.getType() == 9) {
                    MapFaceMessage mapFaceMessage = messageModel.getMapFaceMessageBean();
                    textView.setText("[" + mapFaceMessage.name + "]");
                } else if (messageModel.getType() == 8) {
                    PictureTextMessage pictureTextMessage = messageModel.getPictureTextMessageBean();
                    List<PictureTextInfoBean> list = pictureTextMessage.articles;
                    if (list != null && !list.isEmpty()) {
                        textView.setText(list.get(0).title);
                    } else {
                        textView.setText("[图文消息]");
                    }
                } else if (messageModel.getType() == 10) {
                    textView.setText("我发布了新的分享，快来点赞吧！");
                } else {
                    textView.setText("[未知消息(请升级应用版本支持此消息)]");
                }

                if (isShowName) {
                    // Rebuilt from the plain string of the label set above. For example, a sent
                    // type 2 message (isSend 1) becomes "我: [图片]", and a received one gets the
                    // chater's name as its prefix.
                    String oldText = textView.getText().toString();
                    if (messageModel.getIsSend() == 1) {
                        textView.setText("我: " + oldText);
                    } else {
                        textView.setText(chatModel.getChaterName() + ": " + oldText);
                    }
                }
            }
        }

        /**
         * Holder for real user chats. It shows the avatar with authentication flags, the name, a
         * draft or last-message preview, the time and a send-failure icon.
         */
        private class UserViewHolder extends ViewHolder {
            public UserAvatarView icon;

            /**
             * Opens the user message screen only for a positive id with chater type 1; any other
             * chater type does nothing on click.
             */
            private OnClickListener mItemOnClickListener = new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (chatModel.getChaterId() > 0) {
                        if (chatModel.getChaterType() == 1) {
                            UserBean user = chatModel.getChaterBean();
                            UserMessageActivity.launch(getActivity(), user);
                        }
                    }
                }
            };

            public UserViewHolder(View view) {
                super(view);
                icon = (UserAvatarView) view.findViewById(R.id.icon);
            }

            @Override
            public void bindData(ChatModel chatModel) {
                super.bindData(chatModel);
                boolean isAuthFlag = false;
                boolean isAuthFlagSpecial = false;
                // Both auth flags stay false when the chat carries no user bean.
                UserBean userBean = chatModel.getChaterBean();
                if (userBean != null) {
                    isAuthFlag = userBean.isAuthFlag();
                    isAuthFlagSpecial = userBean.isAuthFlagSpecial();
                }
                // The icon URL goes through ImageDisplayer.getWebP160PicUrl before it is parsed
                // into a Uri for the avatar view.
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(chatModel.getChaterIcon())), isAuthFlag, isAuthFlagSpecial);
                name.setText(chatModel.getChaterName());
                // A draft takes precedence over the last message. Its time and content are shown
                // after a coloured draft prefix, and a draft time of 0 or less hides the time.
                if (chatModel.draft != null) {
                    if (chatModel.draft.time > 0) {
                        time.setText(TimeUtils.timeFormatForChats(chatModel.draft.time));
                        time.setVisibility(View.VISIBLE);
                    } else {
                        time.setVisibility(View.GONE);
                    }
                    SimplifySpanBuild spanBuild = new SimplifySpanBuild(getActivity(), lastmsg);
                    spanBuild.appendSpecialUnit(new SpecialTextUnit("[草稿] ").setSpecialTextColor(getResources().getColor(R.color.draft_color)));
                    spanBuild.appendNormalText(chatModel.draft.content);
                    lastmsg.setText(spanBuild.build());
                } else {
                    if (chatModel.getTime() > 0) {
                        time.setText(TimeUtils.timeFormatForChats(chatModel.getTime()));
                        time.setVisibility(View.VISIBLE);
                    } else {
                        time.setVisibility(View.GONE);
                    }
                    // With no draft, the last message is previewed without a sender prefix; a chat
                    // with no message shows empty text.
                    MessageModel messageModel = chatModel.getMessageModel();
                    if (messageModel != null) {
                        setLastMsg(lastmsg, messageModel, chatModel, false);
                    } else {
                        lastmsg.setText("");
                    }
                }

                // The failure icon is cleared explicitly, because a recycled view may still carry
                // it from the previous row.
                if (chatModel.isSendFail) {
                    ViewUtils.setLeftDrawable(lastmsg, R.drawable.icon_message_unsend);
                } else {
                    ViewUtils.setLeftDrawable(lastmsg, null);
                }

                // Set on every bind, in addition to the long-click listener the base bindData
                // attached.
                itemView.setOnClickListener(mItemOnClickListener);
            }
        }

        /**
         * Holder for the fixed system rows, chosen by negative chater ids. Name and icon come from
         * fixed strings and resources, not from the model.
         */
        private class SystemDefaultViewHolder extends ViewHolder {
            ImageView icon;

            // -999: comments, -1000: likes, -1001: notices, -2000: not-followed users
            private OnClickListener mItemOnClickListener = new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Ids not listed below, including 0, do nothing on click.
                    if (chatModel.getChaterId() <= 0) {
                        if (chatModel.getChaterId() == -999L) {
                            UserCommentsActivity.launch(getActivity());
                        } else if (chatModel.getChaterId() == -1000L) {
                            UserShareLikesActivity.launch(getActivity());
                        } else if (chatModel.getChaterId() == -1001L) {
                            NoticeMessagesActivity.launch(getActivity());
                        } else if (chatModel.getChaterId() == -2000L) {
                            UnAttentionChatActivity.launch(getActivity());
                        }
                    }
                }
            };

            public SystemDefaultViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
            }

            @Override
            public void bindData(ChatModel chatModel) {
                super.bindData(chatModel);

                // The comments and likes rows show the content of the unread-count body when one
                // exists. Otherwise they show a fixed "nothing new" text and hide the time.
                if (chatModel.getChaterId() == -999L) {
                    name.setText("评论");
                    icon.setImageResource(R.drawable.message_chat_list_comment_icon);
                    ReceiveUnReadMessageCountRequestBody notice = chatModel.getReceiveUnReadMessageCountRequestBody();
                    if (notice == null) {
                        lastmsg.setText("您没有新的评论哦");
                        time.setVisibility(View.GONE);
                    } else {
                        lastmsg.setText(notice.content);
                        time.setText(TimeUtils.timeFormatForChats(chatModel.getTime()));
                        time.setVisibility(View.VISIBLE);
                    }
                } else if (chatModel.getChaterId() == -1000L) {
                    name.setText("赞");
                    icon.setImageResource(R.drawable.message_chat_list_like_icon);

                    ReceiveUnReadMessageCountRequestBody notice = chatModel.getReceiveUnReadMessageCountRequestBody();
                    if (notice == null) {
                        lastmsg.setText("您没有新的赞哦");
                        time.setVisibility(View.GONE);
                    } else {
                        lastmsg.setText(notice.content);
                        time.setText(TimeUtils.timeFormatForChats(chatModel.getTime()));
                        time.setVisibility(View.VISIBLE);
                    }
                } else if (chatModel.getChaterId() == -1001L) {
                    name.setText("通知");
                    icon.setImageResource(R.drawable.message_chat_list_notice_icon);

                    // The notices row reads its preview from the NoticeModel instead of the
                    // unread-count body.
                    NoticeModel topNotice = chatModel.getNoticeModel();
                    if (topNotice == null) {
                        lastmsg.setText("您没有新的通知哦");
                        time.setVisibility(View.GONE);
                    } else {
                        lastmsg.setText(topNotice.getContent());
                        time.setText(TimeUtils.timeFormatForChats(chatModel.getTime()));
                        time.setVisibility(View.VISIBLE);
                    }
                } else if (chatModel.getChaterId() == -2000L) {
                    name.setText("未关注人的消息");
                    icon.setImageResource(R.drawable.chat_unattentiom_icon);
                    // The not-followed group is bound like a user chat but with isShowName true,
                    // so its preview names the sender, as in "name: text".
                    if (chatModel.draft != null) {
                        if (chatModel.draft.time > 0) {
                            time.setText(TimeUtils.timeFormatForChats(chatModel.draft.time));
                            time.setVisibility(View.VISIBLE);
                        } else {
                            time.setVisibility(View.GONE);
                        }
                        SimplifySpanBuild spanBuild = new SimplifySpanBuild(getActivity(), lastmsg);
                        spanBuild.appendSpecialUnit(new SpecialTextUnit("[草稿] ").setSpecialTextColor(getResources().getColor(R.color.draft_color)));
                        spanBuild.appendNormalText(chatModel.draft.content);
                        lastmsg.setText(spanBuild.build());
                    } else {
                        if (chatModel.getTime() > 0) {
                            time.setText(TimeUtils.timeFormatForChats(chatModel.getTime()));
                            time.setVisibility(View.VISIBLE);
                        } else {
                            time.setVisibility(View.GONE);
                        }
                        MessageModel messageModel = chatModel.getMessageModel();
                        if (messageModel != null) {
                            setLastMsg(lastmsg, messageModel, chatModel, true);
                        } else {
                            lastmsg.setText("");
                        }
                    }
                }
                // One listener serves every system row; it reads the current chatModel id at click
                // time.
                itemView.setOnClickListener(mItemOnClickListener);
            }
        }

    }

}
