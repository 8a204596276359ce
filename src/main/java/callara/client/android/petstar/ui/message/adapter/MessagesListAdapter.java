/*
 * Backs the RecyclerView of a chat screen. It keeps one flat list of message models mixed with
 * Long timestamps that show as time-line rows, and maps each entry to a bubble layout chosen by
 * message type and by whether the local user sent it. Adapter positions sit two above list
 * indexes, one for the base-class row at position 0 and one for a shared load-more row at position
 * 1, so each list index goes through translatePosition before a notify call. New messages are
 * appended, older pages are prepended, and a delete also drops a time line that would otherwise
 * head no message. Voice playback runs through one AudioPlayer whose callbacks rebind the visible
 * voice rows and can chain into the next unread voice, while click handlers in the holders open
 * other screens or resend, forward and delete messages through MessagingController.
 */
package callara.client.android.petstar.ui.message.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.LocationBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PictureTextInfoBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.FaceController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.entity.ImageMessage;
import callara.client.android.library.entity.LocationMessage;
import callara.client.android.library.entity.MapFaceMessage;
import callara.client.android.library.entity.NewsMessage;
import callara.client.android.library.entity.PetCardMessage;
import callara.client.android.library.entity.PictureTextMessage;
import callara.client.android.library.entity.VideoMessage;
import callara.client.android.library.entity.VoiceMessage;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.MediaManager;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ShareLoadProgressBarDrawable;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.location.ShowLocationActivity;
import callara.client.android.petstar.ui.mapface.FaceDetailActivity;
import callara.client.android.petstar.ui.message.ChatActivity;
import callara.client.android.petstar.ui.message.ForwardContactsActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.message.VideoMessagePreviewActivity;
import callara.client.android.petstar.ui.message.widget.AutoPlayImageView;
import callara.client.android.petstar.ui.news.NewsDetailActivity;
import callara.client.android.petstar.ui.news.NewsImageTextActivity;
import callara.client.android.petstar.ui.news.NewsMainActivity;
import callara.client.android.petstar.ui.news.NewsVideoDetailActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.MessageVideoView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.petstar.ui.publicview.SmallPetstarProgressBar;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.pulltozoomview.RecyclerViewHeaderAdapter;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * The view holders are inner classes, so they read the adapter's shared state directly: the item
 * list, mTargetUser, the weak activity reference and the single audio player.
 */
public final class MessagesListAdapter extends RecyclerViewHeaderAdapter<RecyclerView.ViewHolder> {

    // Gap after which a new time line is shown between messages
    private static final int MESSAGE_TIMELINE_TIME = 1000 * 60 * 3;
    /**
     * Display content, oldest first, made of two kinds of entry: MessageModel objects and Long
     * timestamps, where each Long is a time-line row placed right before the message it
     * introduces. Indexes here are list indexes, not adapter positions. Every membership test uses
     * contains, so it depends on the equals of the entries.
     */
    private final LinkedList<Object> mMessageItems = new LinkedList<Object>();

    /**
     * Held weakly so the adapter does not keep the screen alive; get() returns null once release
     * has cleared it, and the callers that check for null then do nothing.
     */
    private WeakReference<ChatActivity> mChatActivity;
    /**
     * notifyAvatarChanged, notifyVoiceDataSetChanged and setProgress walk the visible children of
     * this list to update holders in place, without adapter notifications.
     */
    private WeakReference<RecyclerView> mMessagesListView;

    private LayoutInflater mLayoutInflater;
    /**
     * Voice message last started by playVoice. While it is non-null, a finished clip leads to a
     * lookup of the next unread voice, which is then played. stopPlayVoice, the stop tap and
     * deleting this message set it back to null, which breaks that chain.
     */
    private MessageModel mLastPlayVoiceMessage;
    /**
     * Holder showing the playing animation. A voice row sets it during bindData when its message
     * id equals the player's playing tag, and release stops its animation.
     */
    private ChatVoiceViewHolder mLastPlayChatVoiceViewHolder;
    /**
     * Audio routing passed to MediaManager on each playback; setSpeakerphoneOn restarts the
     * current clip when this changes.
     */
    private boolean isSpeakerphoneOn = true;

    /**
     * Chat partner. It supplies avatars for received messages and the owner name of that user's
     * pet cards, and it is passed to the resend and voice read and unread calls. It may be null,
     * and the avatar and pet-card code check for that.
     */
    private UserBean mTargetUser;
    /**
     * One player for the whole list, so any new clip is started on the same instance that may
     * still be playing an earlier one.
     */
    private AudioPlayer mCurrentAudioPlayer = new AudioPlayer();

    /**
     * Load-more row built once. It is handed out for every request of view type 20, so its bind
     * flag and progress visibility carry over from one bind to the next.
     */
    private LoadMoreViewHolder mLoadMoreHolder;

    /**
     * Stores the screen and list weakly and registers the playback listener before any clip can
     * start. It then inflates the load-more row with the list as parent only for layout params,
     * because attachToRoot is false.
     */
    public MessagesListAdapter(ChatActivity chatActivity, RecyclerView messagesListView, UserBean user) {
        super(chatActivity);
        mChatActivity = new WeakReference<>(chatActivity);
        mMessagesListView = new WeakReference<>(messagesListView);
        mTargetUser = user;

        // All holders inflate through this one inflater, which is tied to the chat activity's
        // context.
        mLayoutInflater = LayoutInflater.from(chatActivity);

        mCurrentAudioPlayer.setOnAudioPlayerListener(mOnAudioPlayerListener);
        mLoadMoreHolder = new LoadMoreViewHolder(mLayoutInflater.inflate(R.layout.chat_item_more, messagesListView, false));
    }

    /**
     * Acts on the shared load-more holder directly, so it takes effect whether or not the row is
     * bound at that moment.
     */
    public void hideLoadMore() {
        mLoadMoreHolder.progress.setVisibility(View.GONE);
    }

    /**
     * Counterpart of hideLoadMore, showing the spinner on the same shared holder.
     */
    public void showLoadMore() {
        mLoadMoreHolder.progress.setVisibility(View.VISIBLE);
    }

    /**
     * True once RecyclerView has bound the load-more row since the last clearLoadMoreBindState
     * call.
     */
    public boolean hasLoadMoreBind() {
        return mLoadMoreHolder.hasBind();
    }

    /**
     * Resets the bind flag so the next bind of the load-more row can be seen again through
     * hasLoadMoreBind.
     */
    public void clearLoadMoreBindState() {
        mLoadMoreHolder.clearBindState();
    }




    /**
     * Only rows on screen are rebound here. Off-screen rows pick up the new partner on their next
     * bind, because bindUserInfo reads mTargetUser each time.
     */
    public void setUserBean(UserBean user) {
        mTargetUser = user;
        notifyAvatarChanged();
    }

    /**
     * Appends one message at the end and ignores a model already present by equals. The first
     * message always gets a time line. A later one gets a time line only when it is more than
     * MESSAGE_TIMELINE_TIME after the message at the end of the list. Example: with the last
     * message at 10:00:00, a new one at 10:03:00 sits exactly at the limit and is added alone,
     * while one at 10:03:01 gets its own time line.
     */
    public void addNewMessage(MessageModel messageModel) {
        if (!mMessageItems.contains(messageModel)) {
            // count is the list index that the first new entry will take, so
            // translatePosition(count) gives its adapter position.
            int count = mMessageItems.size();
            if (count == 0) {
                mMessageItems.addLast(messageModel.getTime());
                mMessageItems.addLast(messageModel);

                // Two rows are inserted, the time line first and then the message.
                notifyItemRangeInserted(translatePosition(count), 2);
            } else {
                Object object = mMessageItems.getLast();
                if (object instanceof MessageModel) {
                    // The gap is measured from the last entry's message time, with the 180000 ms
                    // (three minute) window added.
                    long flagTime = ((MessageModel) object).getTime() + MESSAGE_TIMELINE_TIME;
                    if (messageModel.getTime() > flagTime) {
                        mMessageItems.addLast(messageModel.getTime());
                        mMessageItems.addLast(messageModel);
                        notifyItemRangeInserted(translatePosition(count), 2);
                    } else {
                        mMessageItems.addLast(messageModel);
                        // Inside the window only the message row is added, under the time line
                        // that is already there.
                        notifyItemInserted(translatePosition(count));
                    }
                }
            }
        }
    }

    /**
     * Replaces the entry that has the same getIdValue with the given model and rebinds that row.
     * The scan runs from the end and stops at the first match, and an id that is not in the list
     * changes nothing.
     */
    public void updateMessage(MessageModel messageModel) {
        int position = -1;
        int count = mMessageItems.size();
        for (int i = count - 1; i >= 0; i--) {
            Object object = mMessageItems.get(i);
            if (object instanceof MessageModel) {
                if (((MessageModel) object).getIdValue() == messageModel.getIdValue()) {
                    position = i;
                    break;
                }
            }
        }

        if (position >= 0) {
            // The new object takes the old one's slot, so later contains checks and bindings see
            // the new model.
            mMessageItems.set(position, messageModel);
            notifyItemChanged(translatePosition(position));
        }
    }

    /**
     * Prepends a page of older messages. addShowTime first adds time lines to the page. Each entry
     * is then pushed onto the front one at a time, which reverses the page: a page given newest
     * first ends up oldest first at the head of the list. A null page changes nothing.
     */
    public void addOldMessages(List<MessageModel> messageModels) {
        if (messageModels != null) {
            List<Object> messageItems = addShowTime(new LinkedList<>(messageModels));
            int count = 0;
            for (int i = 0; i < messageItems.size(); i++) {
                Object object = messageItems.get(i);
                // Entries already present by equals are skipped and not counted. This holds for
                // Long time lines too, so a time line whose timestamp value already occurs in the
                // list is left out.
                if (!mMessageItems.contains(object)) {
                    count++;
                    // Each addFirst lands in front of the one before it. All inserted entries
                    // therefore form one block at indexes 0 to count - 1, whatever was skipped,
                    // which is why one range notification from index 0 matches.
                    mMessageItems.addFirst(object);
                }
            }

            notifyItemRangeInserted(translatePosition(0), count);
        }
    }

    /**
     * Playback is stopped first so the completion chain has no message left to continue from. The
     * list is then emptied with a full refresh.
     */
    public void deleteAllMessage() {
        stopPlayVoice();
        mMessageItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes one message by getIdValue. If it is the voice now playing, playback is stopped
     * first. Its time line is removed too when that line would otherwise head no message of its
     * own.
     */
    public void deleteMessage(MessageModel messageModel) {
        if (mLastPlayVoiceMessage != null) {
            if (mLastPlayVoiceMessage.getIdValue() == messageModel.getIdValue()) {
                stopPlayVoice();
            }
        }

        // The scan runs from the end and takes the first match. When nothing matches, nothing is
        // removed or notified.
        int position = -1;
        int count = mMessageItems.size();
        for (int i = count - 1; i >= 0; i--) {
            Object object = mMessageItems.get(i);
            if (object != null && object instanceof MessageModel) {
                if (((MessageModel) object).getIdValue() == messageModel.getIdValue()) {
                    position = i;
                    break;
                }
            }
        }

        if (position >= 0) {
            // At index 0 there is no entry before the message, so only the message itself is
            // removed.
            if (position == 0) {
                mMessageItems.remove(position);
                notifyItemRemoved(translatePosition(position));
            } else if (position == mMessageItems.size() - 1) {
                // For the last entry, a time line right before it introduces only this message, so
                // both are removed.
                Object preObj = mMessageItems.get(position - 1);
                if (preObj instanceof Long) {
                    // The message is removed before the time line, so position - 1 still points at
                    // the line. In the other order the message would shift down and
                    // remove(position) would fall past the end of the list.
                    mMessageItems.remove(position);
                    mMessageItems.remove(position - 1);
                    notifyItemRangeRemoved(translatePosition(position - 1), 2);
                } else {
                    mMessageItems.remove(position);
                    notifyItemRemoved(translatePosition(position));
                }
            } else {
                // In the middle, the time line before the message belongs to it alone only when
                // the next entry is also a time line. Example: in [t1, m1, t2, m2], deleting m1
                // removes m1 and t1. In [t1, m1, m2], deleting m1 keeps t1, which then heads m2.
                Object preObj = mMessageItems.get(position - 1);
                Object postObj = mMessageItems.get(position + 1);
                if (preObj instanceof Long && postObj instanceof Long) {
                    mMessageItems.remove(position);
                    mMessageItems.remove(position - 1);
                    notifyItemRangeRemoved(translatePosition(position - 1), 2);
                } else {
                    mMessageItems.remove(position);
                    notifyItemRemoved(translatePosition(position));
                }
            }
        }
    }

    /**
     * Adapter position of a list index. getItemViewType keeps position 0 for the base class and
     * position 1 for the load-more row, so list index 0 is adapter position 2.
     */
    public int translatePosition(int position) {
        return position + 2;
    }

    /**
     * Time-line entries count too, so this is false as long as any entry remains.
     */
    public boolean isEmpty() {
        return mMessageItems.isEmpty();
    }

    /**
     * Returns the first message at or after the given list index, otherwise the nearest one before
     * it, or null when there is none. The index must be below the list size: past the end, the
     * forward scan finds nothing and the backward scan's first read is out of range. Example: in
     * [t1, m1, t2], index 2 finds no message forward, and the backward scan returns m1.
     */
    public MessageModel getLastMessage(int position) {
        MessageModel messageModel = null;
        int count = mMessageItems.size();
        for (int i = position; i < count; i++) {
            Object object = mMessageItems.get(i);
            if (object instanceof MessageModel) {
                messageModel = (MessageModel) object;
                break;
            }
        }

        if (messageModel == null) {
            // The backward scan starts at the same index, which the forward scan has already shown
            // holds no message.
            for (int i = position; i >= 0; i--) {
                Object object = mMessageItems.get(i);
                if (object instanceof MessageModel) {
                    messageModel = (MessageModel) object;
                    break;
                }
            }
        }
        return messageModel;
    }


    /**
     * Returns the list index, not the adapter position, of the first message with the same
     * getIdValue. It returns -1 for null input or when no message matches; use translatePosition
     * before passing the result to RecyclerView calls.
     */
    public int findMessagePosition(MessageModel messageModel) {
        int position = -1;
        if (messageModel != null) {
            int count = mMessageItems.size();
            for (int i = 0; i < count; i++) {
                Object object = mMessageItems.get(i);
                if (object instanceof MessageModel) {
                    // Matches by id, not equals, so a different model object for the same message
                    // is still found.
                    if (((MessageModel) object).getIdValue() == messageModel.getIdValue()) {
                        position = i;
                        break;
                    }
                }
            }
        }
        return position;
    }

    /**
     * Builds the entry sequence for a page by walking it from its last element to its first and
     * pushing each entry onto the front. The last element always gets a time line. Any other
     * element gets one when its time is at least MESSAGE_TIMELINE_TIME past the message that
     * opened the most recent time line. The timestamp is pushed before its message, so in the
     * result it sits right after that message.
     */
    private static List<Object> addShowTime(List<MessageModel> messages) {
        LinkedList<Object> newMessages = new LinkedList<>();
        long flagTime = 0;
        // Example with a newest-first page [C at 10:10, B at 10:01, A at 10:00]. A opens a time
        // line and sets the flag to 10:03. B is earlier than 10:03 and gets none, while C is later
        // and gets one. The result is [C, tC, B, A, tA], which addOldMessages turns into [tA, A,
        // B, tC, C].
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageModel messageModel = messages.get(i);
            if (i == messages.size() - 1) {
                newMessages.addFirst(messageModel.getTime());
                newMessages.addFirst(messageModel);
                flagTime = messageModel.getTime() + MESSAGE_TIMELINE_TIME;
            } else {
                // The test is inclusive, so a message exactly at the flag time starts a new time
                // line.
                if (messageModel.getTime() >= flagTime) {
                    newMessages.addFirst(messageModel.getTime());
                    newMessages.addFirst(messageModel);
                    flagTime = messageModel.getTime() + MESSAGE_TIMELINE_TIME;
                } else {
                    newMessages.addFirst(messageModel);
                }
            }
        }
        return newMessages;
    }

    /**
     * Rewrites the body of each type 7 (pet card) message of this pet (same id) in the list with
     * this pet's JSON, and rebinds each. Cards of other pets are left as they are.
     */
    public void updatePetCardMessage(PetBean pet) {
        int count = mMessageItems.size();
        for (int i = count - 1; i >= 0; i--) {
            Object object = mMessageItems.get(i);
            if (object instanceof MessageModel) {
                PetCardMessage petCard = ((MessageModel) object).getType() == 7 ? ((MessageModel) object).getPetCardMessageBean() : null;
                if (petCard != null && petCard.id == pet.id) {
                    ((MessageModel) object).setMsg(pet.toJsonString());
                    // i is a list index, so it goes through translatePosition like every other
                    // notify call.
                    notifyItemChanged(translatePosition(i));
                }
            }
        }
    }

    /**
     * mLastPlayVoiceMessage is cleared before stopping. A completion callback that runs afterwards
     * then finds it null and does not start the next unread voice.
     */
    public void stopPlayVoice() {
        mLastPlayVoiceMessage = null;
        mCurrentAudioPlayer.stopPlaying();
    }

    /**
     * Takes a list index. Callers subtract the reserved rows first, one in onBindView and two in
     * getItemViewType.
     */
    public Object getItem(int position) {
        return mMessageItems == null ? null : mMessageItems.get(position);
    }

    /**
     * One more than the number of entries, for the load-more row that onBindView treats as
     * position 0.
     */
    @Override
    public int getCount() {
        return mMessageItems == null ? 1 : mMessageItems.size() + 1;
    }

    /**
     * Maps each view type from getItemViewType(Object) to a layout and holder. The pairs 1/2, 3/4,
     * 5/6, 9/10, 11/12, 13/14 and 15/16 are the own and received layouts of text, image, voice,
     * video, pet card, location and mapface messages. 7 and 8 are the single and multi news cards,
     * 17 to 19 are the picture-text layouts, 20 is the shared load-more row and 21 is a share
     * card. Any other value, including -1, gets the unknown-type holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 0) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_timeline_view, parent, false);
            viewHolder = new TimeLineHolder(convertView);
        } else if (viewType == 1) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_myself, parent, false);
            viewHolder = new ChatTextViewHolder(convertView);
        } else if (viewType == 2) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_other, parent, false);
            viewHolder = new ChatTextViewHolder(convertView);
        } else if (viewType == 3) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_image_view_myself, parent, false);
            viewHolder = new ChatImageViewHolder(convertView);
        } else if (viewType == 4) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_image_view_other, parent, false);
            viewHolder = new ChatImageViewHolder(convertView);
        } else if (viewType == 5) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_voice_view_myself, parent, false);
            viewHolder = new ChatVoiceViewHolder(convertView);
            ((ChatVoiceViewHolder) viewHolder).voice.setInitValue(2);
            ((ChatVoiceViewHolder) viewHolder).voice.reset();
        } else if (viewType == 6) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_voice_view_other, parent, false);
            viewHolder = new ChatVoiceViewHolder(convertView);
            ((ChatVoiceViewHolder) viewHolder).voice.setInitValue(2);
            ((ChatVoiceViewHolder) viewHolder).voice.reset();
        } else if (viewType == 7) {
            View convertView = mLayoutInflater.inflate(R.layout.find_news_list_item, parent, false);
            viewHolder = new ChatSingleNewsViewHolder(convertView);
        } else if (viewType == 8) {
            View convertView = mLayoutInflater.inflate(R.layout.find_news_list_item_multiterm, parent, false);
            viewHolder = new ChatMultiNewsViewHolder(convertView);
        } else if (viewType == 9) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_video_view_myself, parent, false);
            viewHolder = new ChatVideoViewHolder(convertView);
        } else if (viewType == 10) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_video_view_other, parent, false);
            viewHolder = new ChatVideoViewHolder(convertView);
        } else if (viewType == 11) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_petcard_view_myself, parent, false);
            viewHolder = new ChatPetCardViewHolder(convertView);
        } else if (viewType == 12) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_petcard_view_other, parent, false);
            viewHolder = new ChatPetCardViewHolder(convertView);
        } else if (viewType == 13) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_location_view_myself, parent, false);
            viewHolder = new ChatLocationViewHolder(convertView);
        } else if (viewType == 14) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_location_view_other, parent, false);
            viewHolder = new ChatLocationViewHolder(convertView);
        } else if (viewType == 15) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_mapface_view_myself, parent, false);
            viewHolder = new ChatStickerFaceViewHolder(convertView);
        } else if (viewType == 16) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_mapface_view_other, parent, false);
            viewHolder = new ChatStickerFaceViewHolder(convertView);
        } else if (viewType == 17) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_picturetext_view_other_1, parent, false);
            viewHolder = new ChatPictureTextViewHolder1(convertView);
        } else if (viewType == 18) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_picturetext_view_other_2, parent, false);
            viewHolder = new ChatPictureTextViewHolder2(convertView);
        } else if (viewType == 19) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_picturetext_view_other_3, parent, false);
            viewHolder = new ChatPictureTextViewHolder3(convertView);
        } else if (viewType == 20) {
            // Nothing is inflated here. The holder built in the constructor is returned, so
            // hideLoadMore and showLoadMore act on the row RecyclerView actually shows.
            viewHolder = mLoadMoreHolder;
        } else if (viewType == 21) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_share_other, parent, false);
            viewHolder = new ChatShareHolder(convertView);
        } else {
            // Unknown types reuse the received text layout and show a fixed notice instead of
            // content.
            View convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_other, parent, false);
            viewHolder = new ChatUnKnowViewHolder(convertView);
        }

        return viewHolder;
    }

    /**
     * position counts from the load-more row. 0 binds that row with no item, and any other value
     * maps to list index position - 1. The branch taken depends on the holder's class, which
     * matches the item because getItemViewType chose the holder from that same item.
     */
    @Override
    public void onBindView(RecyclerView.ViewHolder viewHolder, int position) {
        Object object = null;
        if (position != 0) {
            object = getItem(position - 1);
        }

        // Only Long entries map to view type 0, so a time-line holder always receives a timestamp
        // to unbox.
        if (viewHolder instanceof TimeLineHolder) {
            ((TimeLineHolder) viewHolder).bindData((Long) object);
        } else if (viewHolder instanceof LoadMoreViewHolder) {
            ((LoadMoreViewHolder) viewHolder).bindData();
        } else {
            // The remaining holders are created only for MessageModel entries, so this cast
            // matches.
            MessageModel messageModel = (MessageModel) object;
            // The model must be stored before bindData, because bindData, checkSendStatus and the
            // click listeners all read the holder's messageModel field.
            if (viewHolder instanceof SimpleChatViewHolder) {
                ((SimpleChatViewHolder) viewHolder).messageModel = messageModel;
            }

            // The unknown-type holder passes false to checkSendStatus. Pending sends then show no
            // spinner, but retry buttons and the download spinner of a received voice still follow
            // the model.
            if (viewHolder instanceof ChatUnKnowViewHolder) {
                ChatUnKnowViewHolder holder = (ChatUnKnowViewHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(false);
            } else if (viewHolder instanceof ChatTextViewHolder) {
                ChatTextViewHolder holder = (ChatTextViewHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatImageViewHolder) {
                ChatImageViewHolder holder = (ChatImageViewHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatVoiceViewHolder) {
                ChatVoiceViewHolder holder = (ChatVoiceViewHolder) viewHolder;
                holder.position = position;
                holder.bindData();
                holder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatSingleNewsViewHolder) {
                // News holders do not extend SimpleChatViewHolder. They get the model through
                // their own field and have no avatar or send-status views.
                ChatSingleNewsViewHolder holder = (ChatSingleNewsViewHolder) viewHolder;
                holder.messageModel = messageModel;
                holder.bindData();
            } else if (viewHolder instanceof ChatMultiNewsViewHolder) {
                ChatMultiNewsViewHolder holder = (ChatMultiNewsViewHolder) viewHolder;
                holder.messageModel = messageModel;
                holder.bindData();
            } else if (viewHolder instanceof ChatVideoViewHolder) {
                ChatVideoViewHolder holder = (ChatVideoViewHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatPetCardViewHolder) {
                ChatPetCardViewHolder holder = (ChatPetCardViewHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatLocationViewHolder) {
                ChatLocationViewHolder holder = (ChatLocationViewHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatStickerFaceViewHolder) {
                ChatStickerFaceViewHolder holder = (ChatStickerFaceViewHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(true);
            } else if (viewHolder instanceof ChatPictureTextViewHolder1) {
                ChatPictureTextViewHolder1 holder = (ChatPictureTextViewHolder1) viewHolder;
                holder.bindData();
                holder.checkSendStatus(false);
            } else if (viewHolder instanceof ChatPictureTextViewHolder2) {
                ChatPictureTextViewHolder2 holder = (ChatPictureTextViewHolder2) viewHolder;
                holder.bindData();
                holder.checkSendStatus(false);
            } else if (viewHolder instanceof ChatPictureTextViewHolder3) {
                ChatPictureTextViewHolder3 holder = (ChatPictureTextViewHolder3) viewHolder;
                holder.bindData();
                holder.checkSendStatus(false);
            }else if(viewHolder instanceof ChatShareHolder){
                ChatShareHolder holder = (ChatShareHolder) viewHolder;
                holder.bindData();
                holder.checkSendStatus(false);
            }
        }
    }

    /**
     * Works on adapter positions: 0 goes to the base class, 1 is the load-more row (type 20), and
     * any position p reads list index p - 2, the inverse of translatePosition.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = super.getItemViewType(position);
        } else if (position == 1) {
            type = 20;
        } else {
            type = getItemViewType(getItem(position - 2));
        }

        return type;
    }

    /**
     * Turns a list entry into a view type. Anything that is not a MessageModel, meaning the Long
     * time lines, is type 0. For a message the variable first holds the message type and is then
     * overwritten with the view type, so the same number means different things before and after.
     * Example: a received pet card comes in as message type 7 and leaves as view type 12, while
     * view type 7 is the single news card.
     */
    public int getItemViewType(Object object) {
        int type = 0;

        if (object instanceof MessageModel) {
            MessageModel messageModel = (MessageModel) object;
            type = messageModel.getType();
            if (type == 1) {
                // getIsSend() == 1 picks the own layout; any other value picks the received one.
                type = messageModel.getIsSend() == 1 ? 1 : 2;
            } else if (type == 2) {
                type = messageModel.getIsSend() == 1 ? 3 : 4;
            } else if (type == 3) {
                type = messageModel.getIsSend() == 1 ? 5 : 6;
            } else if (type == 6) {
                NewsMessage newsMessage = messageModel.getNewsMessageBean();
                // Exactly one news entry uses the single card. Zero or several use the multi card,
                // whose bindData clears itself when the list is empty.
                type = newsMessage.newsList.size() == 1 ? 7 : 8;
            } else if (type == 4) {
                type = messageModel.getIsSend() == 1 ? 9 : 10;
            } else if (type == 7) {
                type = messageModel.getIsSend() == 1 ? 11 : 12;
            } else if (type == 5) {
                type = messageModel.getIsSend() == 1 ? 13 : 14;
            } else if (type == 9) {
                type = messageModel.getIsSend() == 1 ? 15 : 16;
            } else if (type == 8) {
                PictureTextMessage pictureTextMessage = messageModel.getPictureTextMessageBean();
                List<PictureTextInfoBean> articles = pictureTextMessage.articles;
                // With one article, the plain layout is used when the article has no icon and the
                // image layout when it has one; several articles use the list layout. No articles
                // at all gives -1, the unknown-type row, so the picture-text holders are only
                // bound with at least one article.
                if (articles != null && !articles.isEmpty()) {
                    if (articles.size() == 1) {
                        type = TextUtils.isEmpty(articles.get(0).icon) ? 17 : 18;
                    } else {
                        type = 19;
                    }
                } else {
                    type = -1;
                }
            } else if (type == 10) {
                type = 21;
            } else {
                // Message types with no layout here show the unknown-type row.
                type = -1;
            }
        }
        return type;
    }

    /**
     * Holder for the single load-more row. Besides the progress view it keeps a bind flag, which
     * the chat screen reads and resets through the adapter.
     */
    private class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public View progress;
        private boolean hasBind;

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.progress);
            hasBind = false;
        }

        /**
         * Set on every bind; only clearBindState turns it off.
         */
        public void bindData() {
            hasBind = true;
        }

        public boolean hasBind() {
            return hasBind;
        }

        public void clearBindState() {
            hasBind = false;
        }
    }

    private class TimeLineHolder extends RecyclerView.ViewHolder {
        public TextView timeline;

        public TimeLineHolder(View itemView) {
            super(itemView);
            timeline = (TextView) itemView.findViewById(R.id.time_line);
        }

        /**
         * Formats the entry's timestamp with the chat time format of TimeUtils.
         */
        public void bindData(long time) {
            timeline.setText(TimeUtils.timeFormatToChat(BaseApplication.app, time));
        }
    }

    /**
     * Base of the message bubbles that have an avatar and send-status views. The bound model is
     * kept in messageModel and replaced on each bind. The listeners below are created once per
     * holder and read that field when tapped, so they act on whatever message the recycled holder
     * shows at that moment.
     */
    private class SimpleChatViewHolder extends RecyclerView.ViewHolder {
        public MessageModel messageModel;

        public TextView timeLine;
        public SimpleDraweeView icon;
        public ProgressBar progressBar;
        public TextView status;
        public ImageView retry;
        /**
         * Some layouts lack this view, so it can be null and is checked before each use.
         */
        public TextView blackFlag;

        public SimpleChatViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            status = (TextView) itemView.findViewById(R.id.status);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            retry = (ImageView) itemView.findViewById(R.id.retry);
            timeLine = (TextView) itemView.findViewById(R.id.time_line);
            blackFlag = (TextView) itemView.findViewById(R.id.black_flag);
        }

        public void bindData() {
            bindUserInfo();
        }

        /**
         * Own messages show the logged-in account's avatar, rewritten to the 160 WebP variant only
         * when it is an http URL. Received messages show the partner's icon when there is one.
         * With no URI the avatar is cleared, so a recycled holder does not keep an old face.
         * notifyAvatarChanged also calls this directly.
         */
        private void bindUserInfo() {
            Uri uri = null;
            // A message counts as own when its user is the literal "ME" or it is marked as sent.
            if ("ME".equals(messageModel.getUser()) || messageModel.getIsSend() == 1) {
                Account account = AccountManager.getInstance().getLoginAccount();
                String url = account.getAvatar();
                if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                    url = ImageDisplayer.getWebP160PicUrl(url);
                }
                uri = UriUtils.parseUri(url);
            } else {
                if (mTargetUser != null && !TextUtils.isEmpty(mTargetUser.icon)) {
                    uri = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mTargetUser.icon));
                }
            }

            if (uri != null) {
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
                controllerBuilder.setImageRequest(imageRequest);
                // Passing the old controller lets Fresco reuse it rather than build a new one on
                // every rebind.
                controllerBuilder.setOldController(icon.getController());
                icon.setController(controllerBuilder.build());
            } else {
                icon.setImageURI(null);
            }

            icon.setOnClickListener(iconOnClickListener);
        }

        /**
         * Every indicator is reset first because holders are recycled; then only what the current
         * model calls for is shown. For own messages, status -1 shows retry, 5 shows retry plus
         * the flag text, 1 shows nothing, and 0, 3 and 4 show the spinner when showProgress is
         * true. Any other status shows nothing.
         */
        public void checkSendStatus(boolean showProgress) {
            progressBar.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            retry.setVisibility(View.GONE);

            if (blackFlag != null) {
                blackFlag.setVisibility(View.GONE);
            }

            if (messageModel.getIsSend() == 1) {
                if (messageModel.getStatus() == -1) {
                    retry.setVisibility(View.VISIBLE);
                    retry.setOnClickListener(retrySendClickListener);
                } else if (messageModel.getStatus() == 1) {
                    // sent, nothing to show
                } else if (messageModel.getStatus() == 5) {
                    retry.setVisibility(View.VISIBLE);
                    retry.setOnClickListener(retrySendClickListener);
                    if (blackFlag != null) {
                        blackFlag.setVisibility(View.VISIBLE);
                    }
                } else if (messageModel.getStatus() == 0) {
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (messageModel.getStatus() == 3) {
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else if (messageModel.getStatus() == 4) {
                    if (showProgress) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            } else if (messageModel.getIsSend() == 0 && messageModel.getType() == 3) {
                // For a received voice, the spinner stays on while DownloadController has a
                // running task keyed by the voice URI's string form.
                VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
                if (voiceMessage != null && voiceMessage.voiceUri != null) {
                    String filePath = voiceMessage.voiceUri.toString();
                    BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(filePath);
                    if (task != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        private OnClickListener iconOnClickListener = new OnClickListener() {

            // A tap on the avatar opens the user space of the logged-in account for own messages,
            // or of the sender for received ones. A received message with no user bean does
            // nothing.
            @Override
            public void onClickNotFast(View v) {
                if (mChatActivity.get() != null) {
                    if (messageModel.isSend()) {
                        Account account = AccountManager.getInstance().getLoginAccount();
                        UserSpaceActivity.launch(mChatActivity.get(), account.getUid(), null);
                    } else if (messageModel.getUserBean() != null) {
                        UserSpaceActivity.launch(mChatActivity.get(), messageModel.getUserBean().uid, null);
                    }
                }
            }
        };

        public OnClickListener retrySendClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (mChatActivity.get() != null) {
                    // After confirmation, the failed row is removed and MessagingController is
                    // asked to send the same model to mTargetUser again. Because the row is
                    // removed first, re-adding the model through addNewMessage is not blocked by
                    // its contains check.
                    new MaterialDialog.Builder(mChatActivity.get())
                            .content("重发该消息")
                            .positiveText("重发")
                            .negativeText("取消")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    Account account = AccountManager.getInstance().getLoginAccount();
                                    deleteMessage(messageModel);
                                    MessagingController.getInstance().resendMessage(account, mTargetUser, messageModel);
                                }
                            }).show();
                }
            }
        };

        public View.OnLongClickListener messageItemOnLongClickListener = new View.OnLongClickListener() {

            // The menu depends on the message type. Text gets copy, forward and delete; image,
            // video and location get delete and forward; voice, pet card, mapface, picture-text
            // and share get delete only. The method returns true in every case, so the long press
            // is consumed even when no menu opens.
            @Override
            public boolean onLongClick(View v) {
                if (messageModel.getType() == 1) {
                    if (mChatActivity.get() != null) {
                        new MaterialDialog.Builder(mChatActivity.get())
                                .items("复制", "转发", "删除")
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        if (position == 0) {
                                            // Copy puts the raw message text on the clipboard.
                                            Helper.setPrimaryClip(BaseApplication.app, messageModel.getMsg());
                                        } else if (position == 1) {
                                            if (!InterceptUtils.interceptAvatar()) {
                                                if (mChatActivity.get() != null) {
                                                    // The forward screen gets the message id and a short
                                                    // preview string: the text itself for text messages,
                                                    // a bracketed label for image, video and location,
                                                    // and a general label otherwise.
                                                    String chatContent = "";
                                                    if (messageModel.getType() == 1) {
                                                        chatContent = messageModel.getMsg();
                                                    } else if (messageModel.getType() == 2) {
                                                        chatContent = "[图片]";
                                                    } else if (messageModel.getType() == 4) {
                                                        chatContent = "[视频]";
                                                    } else if (messageModel.getType() == 5) {
                                                        chatContent = "[位置]";
                                                    } else {
                                                        chatContent = "[其他]";
                                                    }
                                                    ForwardContactsActivity.launchForResult(mChatActivity.get(), 39024, messageModel.get_id(), chatContent);
                                                }
                                            }
                                        } else if (position == 2) {
                                            Account account = AccountManager.getInstance().getLoginAccount();
                                            // The delete goes through the controller first. The
                                            // row is removed only when the listener receives
                                            // onNext, through deleteMessageHandle.
                                            MessagingController.getInstance().deleteMessageById(account, messageModel.getTargetType(), messageModel.getTargetId(), messageModel.getIdValue(), new Listener<Boolean>() {
                                                @Override
                                                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                                    deleteMessageHandle(messageModel);
                                                }
                                            });
                                        }
                                    }
                                }).show();
                    }
                } else if (messageModel.getType() == 2
                        || messageModel.getType() == 4
                        || messageModel.getType() == 5) {
                    if (mChatActivity.get() != null) {
                        new MaterialDialog.Builder(mChatActivity.get())
                                .items("删除", "转发")
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // The order here differs from the text menu: delete is
                                        // index 0 and forward is index 1.
                                        if (position == 0) {
                                            Account account = AccountManager.getInstance().getLoginAccount();
                                            MessagingController.getInstance().deleteMessageById(account, messageModel.getTargetType(), messageModel.getTargetId(), messageModel.getIdValue(), new Listener<Boolean>() {
                                                @Override
                                                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                                    deleteMessageHandle(messageModel);
                                                }
                                            });
                                        } else if (position == 1) {
                                            if (!InterceptUtils.interceptAvatar()) {
                                                if (mChatActivity.get() != null) {
                                                    String chatContent = "";
                                                    if (messageModel.getType() == 1) {
                                                        chatContent = messageModel.getMsg();
                                                    } else if (messageModel.getType() == 2) {
                                                        chatContent = "[图片]";
                                                    } else if (messageModel.getType() == 4) {
                                                        chatContent = "[视频]";
                                                    } else if (messageModel.getType() == 5) {
                                                        chatContent = "[位置]";
                                                    } else {
                                                        chatContent = "[其他]";
                                                    }
                                                    ForwardContactsActivity.launchForResult(mChatActivity.get(), 39024, messageModel.get_id(), chatContent);
                                                }
                                            }
                                        }
                                    }
                                }).show();
                    }
                } else {
                    // Types that match none of the branches get no dialog, but the long press is
                    // still consumed.
                    if (messageModel.getType() == 3
                            || messageModel.getType() == 7
                            || messageModel.getType() == 9
                            || messageModel.getType() == 8
                            || messageModel.getType() == 10) {
                        if (mChatActivity.get() != null) {
                            new MaterialDialog.Builder(mChatActivity.get())
                                    .items("删除")
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                            if (position == 0) {
                                                Account account = AccountManager.getInstance().getLoginAccount();
                                                MessagingController.getInstance().deleteMessageById(account, messageModel.getTargetType(), messageModel.getTargetId(), messageModel.getIdValue(), new Listener<Boolean>() {
                                                    @Override
                                                    public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                                        deleteMessageHandle(messageModel);
                                                    }
                                                });
                                            }
                                        }
                                    }).show();
                        }
                    }
                }
                return true;
            }
        };


    }

    /**
     * Shared by all delete menus. It removes the row, and when the list has become empty and the
     * screen is a UserMessageActivity, it shows that screen's empty view.
     */
    private void deleteMessageHandle(MessageModel messageModel) {
        deleteMessage(messageModel);
        if (mChatActivity.get() != null && isEmpty() && mChatActivity.get() != null && mChatActivity.get() instanceof UserMessageActivity) {
            ((UserMessageActivity) mChatActivity.get()).showEmptyView();
        }
    }

    private class ChatTextViewHolder extends SimpleChatViewHolder {
        public PetstarTextView text;

        public ChatTextViewHolder(View itemView) {
            super(itemView);
            text = (PetstarTextView) itemView.findViewById(R.id.content);
            text.setIconSize(mLayoutInflater.getContext().getResources().getDimensionPixelSize(R.dimen.txt_size_b0));
            // The text bubble is capped at the screen width less 140dp, the same allowance the
            // picture-text layouts subtract.
            text.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140));
            text.setOnLongClickListener(messageItemOnLongClickListener);
        }

        @Override
        public void bindData() {
            super.bindData();
            text.setText(messageModel.getMsg());
        }

    }

    /**
     * Fallback for view types with no layout. It shows a fixed notice in the received text layout,
     * and no sending spinner.
     */
    private class ChatUnKnowViewHolder extends SimpleChatViewHolder {
        public TextView text;
        public int viewType;

        public ChatUnKnowViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.content);
        }

        @Override
        public void bindData() {
            super.bindData();
            text.setText("暂不支持此类型的消息,请升级应用版本支持此消息");
        }

    }

    /**
     * Image bubble sized to the image message's width and height, with an upload ring driven by
     * the message's upload flag.
     */
    private class ChatImageViewHolder extends SimpleChatViewHolder {
        public SimpleDraweeView image;
        public View contentLayout;
        public SmallPetstarProgressBar petstarProgressBar;

        public ChatImageViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.content_layout);
            image = (SimpleDraweeView) itemView.findViewById(R.id.content);
            petstarProgressBar = (SmallPetstarProgressBar) itemView.findViewById(R.id.smallCircleProgressBar);
            image.setOnClickListener(imageClickListener);
            image.setOnLongClickListener(messageItemOnLongClickListener);

            // The hierarchy is built once per holder: focus-crop scaling, a progress drawable
            // tinted with R.color.vi, and no fade, so a recycled image switches at once.
            ShareLoadProgressBarDrawable progressBarDrawable = new ShareLoadProgressBarDrawable();
            progressBarDrawable.setColor(mLayoutInflater.getContext().getResources().getColor(R.color.vi));
            GenericDraweeHierarchyBuilder builder =
                    new GenericDraweeHierarchyBuilder(mLayoutInflater.getContext().getResources());
            GenericDraweeHierarchy hierarchy = builder
                    .setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
                    .setProgressBarImage(progressBarDrawable)
                    .setFadeDuration(0)
                    .build();
            image.setHierarchy(hierarchy);
        }

        /**
         * Called by the adapter's setProgress while an upload runs. progress is a fraction: 1
         * hides the ring, and any other value shows it as a truncated percent, so 0.375 becomes
         * 37.
         */
        public void setProgress(float progress) {
            if (progress == 1) {
                petstarProgressBar.setVisibility(View.GONE);
            } else {
                petstarProgressBar.setVisibility(View.VISIBLE);
                petstarProgressBar.setProgress((int) (progress * 100));
            }
        }

        @Override
        public void bindData() {
            super.bindData();
            // The bubble background depends on the sender side.
            image.setBackgroundResource(messageModel.isSend() ? R.drawable.chat_background_img_bg_myself : R.drawable.chat_background_bg_img_other);
            // The current upload fraction is read at bind time, so a rebound row shows the right
            // state. A negative value or 1 hides the ring.
            float progress = MessagingController.getInstance().getUploadFileProgress(messageModel.getFlag());
            if (progress < 0 || progress == 1) {
                petstarProgressBar.setVisibility(View.GONE);
            } else {
                petstarProgressBar.setVisibility(View.VISIBLE);
                petstarProgressBar.setProgress((int) (progress * 100));
            }

            ImageMessage imgMessage = messageModel.getImageMessageBean(BaseApplication.app);
            if (imgMessage != null) {
                // The params are set only when absent or when the size differs, so a rebind with
                // the same image does not request a new layout.
                ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(imgMessage.width, imgMessage.height);
                    contentLayout.setLayoutParams(layoutParams);
                } else if (layoutParams.width != imgMessage.width || layoutParams.height != imgMessage.height) {
                    layoutParams.width = imgMessage.width;
                    layoutParams.height = imgMessage.height;
                    contentLayout.setLayoutParams(layoutParams);
                }

                // Without a thumbnail URI, a bundled placeholder drawable is requested at the same
                // size. Tap-to-retry is on in both cases.
                if (imgMessage.thumbImageUri != null) {
                    ImageRequest iq = ImageRequestBuilder.newBuilderWithSource(imgMessage.thumbImageUri)
                            .setResizeOptions(new ResizeOptions(imgMessage.width, imgMessage.height)).build();
                    AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(iq).setTapToRetryEnabled(true).setOldController(image.getController()).build();
                    image.setController(ctrl);
                } else {
                    ImageRequest iq = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_pic_big)
                            .setResizeOptions(new ResizeOptions(imgMessage.width, imgMessage.height)).build();
                    AbstractDraweeController ctrl = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(iq).setTapToRetryEnabled(true).setOldController(image.getController()).build();
                    image.setController(ctrl);
                }
            } else {
                image.setImageURI(null);
            }
        }

        /**
         * Opens the image viewer over every image in the chat. It collects the source URIs of all
         * type 2 messages that have one, in list order, and starts at the tapped image, found by
         * getMessageId. If the tapped image has no source URI, the start stays at 0. Example: with
         * images A, B and C in the list, tapping B gives start index 1.
         */
        public OnClickListener imageClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (messageModel.getType() == 2) {
                    int position = 0;
                    List<String> uris = new ArrayList<String>();
                    for (Object obj : mMessageItems) {
                        if (obj != null && obj instanceof MessageModel) {
                            MessageModel msgModel = (MessageModel) obj;
                            if (msgModel.getType() == 2) {
                                ImageMessage imageMessage = msgModel.getImageMessageBean(BaseApplication.app);
                                if (imageMessage != null && imageMessage.srcImageUri != null) {
                                    uris.add(imageMessage.srcImageUri.toString());
                                    // The index is taken right after adding, so it points at this
                                    // message's URI in the array.
                                    if (msgModel.getMessageId() == messageModel.getMessageId()) {
                                        position = uris.size() - 1;
                                    }
                                }
                            }
                        }
                    }

                    if (!mMessageItems.isEmpty()) {
                        if (mChatActivity.get() != null) {
                            ShowImagesActivity.launchFromChat(mChatActivity.get(), uris.toArray(new String[0]), position);
                        }
                    }
                }
            }
        };
    }

    /**
     * Voice bubble whose width grows with the clip length and whose icon animates while its clip
     * is the one playing.
     */
    private class ChatVoiceViewHolder extends SimpleChatViewHolder {
        public AutoPlayImageView voice;
        public TextView time;
        public ImageView unReadIcon;
        public int position;
        public LinearLayout voiceLayout;

        public int voiceMaxWitch;
        public int voiceMinWitch;
        public int voiceDistanceWitch;
        public int marginWitch;

        public ChatVoiceViewHolder(View itemView) {
            super(itemView);
            voice = (AutoPlayImageView) itemView.findViewById(R.id.content);
            time = (TextView) itemView.findViewById(R.id.time);
            unReadIcon = (ImageView) itemView.findViewById(R.id.voice_unread_icon);
            voiceLayout = (LinearLayout) itemView.findViewById(R.id.voice_layout);
            // Width range: the longest bubble is the screen width less 150dp, the shortest is
            // 78dp, and the difference is cut into 12 equal steps by integer division.
            voiceMaxWitch = ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 150);
            voiceMinWitch = ScreenUtils.dp2px(BaseApplication.app, 78);
            voiceDistanceWitch = (voiceMaxWitch - voiceMinWitch) / 12;
            marginWitch = ScreenUtils.dp2px(BaseApplication.app, 8);
            voiceLayout.setOnLongClickListener(messageItemOnLongClickListener);
        }

        @Override
        public void bindData() {
            super.bindData();

            // Only received voices change the unread icon; own voices leave it as the layout or an
            // earlier bind set it.
            if (!messageModel.isSend()) {
                if (messageModel.isVoiceReaded()) {
                    unReadIcon.setVisibility(View.GONE);
                } else {
                    unReadIcon.setVisibility(View.VISIBLE);
                }
            }

            VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
            if (voiceMessage != null) {
                // The field is reset on every bind that has a voice bean. It is set again only by
                // the holder whose message id equals the player's playing tag, which also switches
                // its tap to stop and starts the animation.
                mLastPlayChatVoiceViewHolder = null;
                if (messageModel.get_id().equals(mCurrentAudioPlayer.getPlayingTag())) {
                    mLastPlayVoiceMessage = messageModel;
                    mLastPlayChatVoiceViewHolder = this;
                    voiceLayout.setOnClickListener(unVoiceClickListener);
                    voice.startLevelAnim();
                } else {
                    voice.stopLevelAnim();
                    voiceLayout.setOnClickListener(voiceClickListener);
                }

                // The length is shown followed by two apostrophes, so 7 becomes 7''.
                time.setText(voiceMessage.time + "''");
                setTimeWitch(voiceMessage.time);
            } else {
                // Without a voice bean the row shows 0'' and ignores taps.
                voice.stopLevelAnim();
                time.setText("0''");
                voiceLayout.setOnClickListener(null);
            }
        }


        /**
         * A tap on an idle clip starts it through playVoice, which also marks it read.
         */
        public OnClickListener voiceClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                playVoice(messageModel);
            }
        };

        /**
         * A tap on the playing clip has the same effect as stopPlayVoice, so the completion chain
         * stops as well.
         */
        public OnClickListener unVoiceClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mLastPlayVoiceMessage = null;
                mCurrentAudioPlayer.stopPlaying();
            }
        };

        /**
         * Maps the clip length to a width. Lengths 1 to 2 get the minimum, and 3 to 10 add one
         * step for each unit above 2. Each band of ten from 11 to 60 then adds one more step, up
         * to twelve. Example: with min 234 and max 630 the step is (630 - 234) / 12 = 33, so
         * length 5 gives 234 + 33 * 3 = 333, length 15 gives 234 + 33 * 8 = 498, and length 60
         * gives 630.
         */
        private void setTimeWitch(int time) {
            int witch = 0;
            if (time > 0 && time <= 2) {
                witch = voiceMinWitch;
            } else if (time > 2 && time <= 10) {
                witch = voiceMinWitch + voiceDistanceWitch * (time - 2);
            } else if (time > 10 && time <= 20) {
                witch = voiceMinWitch + voiceDistanceWitch * 8;
            } else if (time > 20 && time <= 30) {
                witch = voiceMinWitch + voiceDistanceWitch * 9;
            } else if (time > 30 && time <= 40) {
                witch = voiceMinWitch + voiceDistanceWitch * 10;
            } else if (time > 40 && time <= 50) {
                witch = voiceMinWitch + voiceDistanceWitch * 11;
            } else if (time > 50 && time <= 60) {
                witch = voiceMinWitch + voiceDistanceWitch * 12;
            }
            // A length of zero, below zero or over 60 leaves width 0, so the params from an
            // earlier bind stay in place.
            if (witch > 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(witch, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (messageModel.isSend()) {
                    lp.setMargins(0, 0, marginWitch, 0);
                } else {
                    lp.setMargins(marginWitch, 0, 0, 0);
                }
                voiceLayout.setLayoutParams(lp);
            }
        }
    }

    /**
     * Views shared by both news cards. The cover image keeps a 2.5 width-to-height ratio.
     */
    private class ChatNewsViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView icon;
        public TextView title;
        public TextView time;

        public ChatNewsViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            time = (TextView) itemView.findViewById(R.id.time);
            icon.setAspectRatio(2.5f);
        }
    }

    /**
     * News card with several entries. The first entry forms the header with the message's cover
     * image, and the rest are listed below through MultiItemAdapter.
     */
    private class ChatMultiNewsViewHolder extends ChatNewsViewHolder {
        public MessageModel messageModel;
        public View multiView;
        public View multiLayoutHead;
        public SimpleListView multiItemListView;
        public TextView tvMore;

        public ChatMultiNewsViewHolder(View itemView) {
            super(itemView);

            multiView = itemView;
            multiLayoutHead = itemView.findViewById(R.id.multi_head);
            multiItemListView = (SimpleListView) itemView.findViewById(R.id.multi_item_list_view);

            multiLayoutHead.setOnClickListener(newsTextClicker);
            multiItemListView.setOnItemClickListener(onItemClickListener);
            tvMore = (TextView) itemView.findViewById(R.id.tv_more);
            tvMore.setOnClickListener(newsTextClicker);
        }

        /**
         * Opens the detail screen that matches the entry's showType: HTML, multi image-text, or
         * either video kind. Other show types do nothing.
         */
        private SimpleListView.OnItemClickListener onItemClickListener = new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object object, View view, int position) {
                NewsInfoBean newsInfoBean = (NewsInfoBean) object;
                if (newsInfoBean != null) {
                    if (newsInfoBean.showType == NewsInfoBean.TYPE_HTML) {
                        if (mChatActivity.get() != null) {
                            NewsDetailActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                        }
                    } else if (newsInfoBean.showType == NewsInfoBean.TYPE_MULTI_IMAGE_TEXT) {
                        if (mChatActivity.get() != null) {
                            NewsImageTextActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                        }
                    } else if (newsInfoBean.showType == NewsInfoBean.TYPE_VIDEO_BANNER
                            || newsInfoBean.showType == NewsInfoBean.TYPE_VIDEO) {
                        if (mChatActivity.get() != null) {
                            NewsVideoDetailActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                        }
                    }
                }
            }
        };

        public void bindData() {
            NewsMessage newsMessage = messageModel.getNewsMessageBean();
            if (newsMessage != null) {
                // Works on a copy, so removing the header entry leaves the message bean's own list
                // unchanged.
                List<NewsInfoBean> newsList = new ArrayList<>(newsMessage.newsList);
                if (newsList.size() >= 1) {
                    NewsInfoBean newsInfoBean = newsList.remove(0);
                    icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(newsMessage.image)));
                    title.setText(Helper.fromHtml(newsInfoBean.title));
                    time.setText(TimeUtils.timeFormatToChat(BaseApplication.app, messageModel.getTime()));

                    multiItemListView.setAdapter(new MultiItemAdapter(newsList));
                } else {
                    icon.setImageURI(null);
                    title.setText("");
                    time.setText("");
                    multiItemListView.setAdapter(null);
                }
            } else {
                icon.setImageURI(null);
                title.setText("");
                time.setText("");
                multiItemListView.setAdapter(null);
            }
        }

        private OnClickListener newsTextClicker = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                NewsMessage newsMessage = messageModel.getNewsMessageBean();
                // One listener serves the header and the more link. A tap on the header runs the
                // same showType dispatch as the list items for the first entry.
                if (v == multiLayoutHead) {
                    if (newsMessage != null) {
                        List<NewsInfoBean> newsList = new ArrayList<>(newsMessage.newsList);
                        if (newsList.size() >= 1) {

                            NewsInfoBean newsInfoBean = newsList.remove(0);
                            if (newsInfoBean.showType == NewsInfoBean.TYPE_HTML) {
                                if (mChatActivity.get() != null) {
                                    NewsDetailActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                                }
                            } else if (newsInfoBean.showType == NewsInfoBean.TYPE_MULTI_IMAGE_TEXT) {
                                if (mChatActivity.get() != null) {
                                    NewsImageTextActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                                }
                            } else if (newsInfoBean.showType == NewsInfoBean.TYPE_VIDEO_BANNER
                                    || newsInfoBean.showType == NewsInfoBean.TYPE_VIDEO) {
                                if (mChatActivity.get() != null) {
                                    NewsVideoDetailActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                                }
                            }
                        }
                    }
                } else if (v == tvMore) {
                    // The more link opens the news list screen.
                    NewsMainActivity.launch(mChatActivity.get());
                }

            }
        };

    }

    /**
     * Single news card. A tap anywhere on the card opens its one entry, and the more link opens
     * the news list.
     */
    private class ChatSingleNewsViewHolder extends ChatNewsViewHolder {

        public MessageModel messageModel;
        public View itemView;

        public TextView content;
        public TextView tvMore;

        public ChatSingleNewsViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            content = (TextView) itemView.findViewById(R.id.content);
            this.itemView.setOnClickListener(newsTextClicker);
            tvMore = (TextView) itemView.findViewById(R.id.tv_more);
            tvMore.setOnClickListener(newsTextClicker);
        }

        /**
         * Uses the first entry's title and summary with the message's cover image. With no bean or
         * no entries, every field is cleared so a recycled card shows nothing left over.
         */
        public void bindData() {
            NewsMessage newsMessage = messageModel.getNewsMessageBean();
            if (newsMessage != null) {
                List<NewsInfoBean> newsList = new ArrayList<>(newsMessage.newsList);
                if (newsList.size() >= 1) {
                    NewsInfoBean newsInfoBean = newsList.get(0);
                    icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(newsMessage.image)));
                    title.setText(Helper.fromHtml(newsInfoBean.title));
                    content.setText(Helper.fromHtml(newsInfoBean.summary));
                    time.setText(TimeUtils.timeFormatToChat(BaseApplication.app, messageModel.getTime()));
                } else {
                    icon.setImageURI(null);
                    title.setText("");
                    content.setText("");
                    time.setText("");
                }
            } else {
                icon.setImageURI(null);
                title.setText("");
                content.setText("");
                time.setText("");
            }
        }

        private OnClickListener newsTextClicker = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                NewsMessage newsMessage = messageModel.getNewsMessageBean();
                // The tapped view decides the action, because this listener is on both the whole
                // card and the more link.
                if (v == tvMore) {
                    NewsMainActivity.launch(mChatActivity.get());
                } else {
                    if (newsMessage != null) {
                        List<NewsInfoBean> newsList = new ArrayList<>(newsMessage.newsList);
                        if (newsList.size() >= 1) {

                            NewsInfoBean newsInfoBean = newsList.remove(0);
                            if (newsInfoBean.showType == NewsInfoBean.TYPE_HTML) {
                                if (mChatActivity.get() != null) {
                                    NewsDetailActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                                }
                            } else if (newsInfoBean.showType == NewsInfoBean.TYPE_MULTI_IMAGE_TEXT) {
                                if (mChatActivity.get() != null) {
                                    NewsImageTextActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                                }
                            } else if (newsInfoBean.showType == NewsInfoBean.TYPE_VIDEO_BANNER
                                    || newsInfoBean.showType == NewsInfoBean.TYPE_VIDEO) {
                                if (mChatActivity.get() != null) {
                                    NewsVideoDetailActivity.launch(mChatActivity.get(), newsInfoBean.newsId, false);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Adapter for the extra entries of a multi news card. It recycles item views through their tag
     * and reports 0 as every item id.
     */
    private class MultiItemAdapter extends BaseAdapter {

        private List<NewsInfoBean> newsInfoBeans;

        public MultiItemAdapter(List<NewsInfoBean> newsInfoBeans) {
            this.newsInfoBeans = newsInfoBeans;
        }

        @Override
        public int getCount() {
            return newsInfoBeans == null ? 0 : newsInfoBeans.size();
        }

        @Override
        public NewsInfoBean getItem(int position) {
            return newsInfoBeans == null ? null : newsInfoBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MultiNewsItemViewHolder holder = null;
            if (convertView == null) {
                // Inflated without a parent, so the layout params of the item root are not
                // applied.
                convertView = mLayoutInflater.inflate(R.layout.find_news_list_item_multiterm_layout, null);
                holder = new MultiNewsItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MultiNewsItemViewHolder) convertView.getTag();
            }

            NewsInfoBean newsInfoBean = getItem(position);
            // Each row shows the entry's image as the 160 WebP variant with its HTML title.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(newsInfoBean.image)));
            holder.title.setText(Helper.fromHtml(newsInfoBean.title));
            return convertView;
        }
    }

    private class MultiNewsItemViewHolder {
        public SimpleDraweeView icon;
        public TextView title;

        public MultiNewsItemViewHolder(View itemView) {
            icon = (SimpleDraweeView) itemView.findViewById(R.id.layout_icon);
            title = (TextView) itemView.findViewById(R.id.layout_title);
        }
    }

    /**
     * Video bubble that uses the image bubble's upload-ring rule; a tap opens the preview screen.
     */
    private class ChatVideoViewHolder extends SimpleChatViewHolder {
        public MessageVideoView video;
        public SmallPetstarProgressBar petstarProgressBar;

        public ChatVideoViewHolder(View itemView) {
            super(itemView);

            video = (MessageVideoView) itemView.findViewById(R.id.content);
            petstarProgressBar = (SmallPetstarProgressBar) itemView.findViewById(R.id.smallCircleProgressBar);

            video.setOnClickListener(mVideoClickListener);
            video.setOnLongClickListener(messageItemOnLongClickListener);
        }

        /**
         * Same rule as the image ring: 1 hides it and other fractions show a truncated percent.
         * Each call also writes a debug log line.
         */
        public void setProgress(float progress) {
            LogUtils.d("demo", "progress:::::::" + progress);
            if (progress == 1) {
                petstarProgressBar.setVisibility(View.GONE);
            } else {
                petstarProgressBar.setVisibility(View.VISIBLE);
                petstarProgressBar.setProgress((int) (progress * 100));
            }
        }

        @Override
        public void bindData() {
            super.bindData();

            // The upload state is read at bind time, as for images, so a rebound row shows the
            // current fraction.
            float progress = MessagingController.getInstance().getUploadFileProgress(messageModel.getFlag());

            if (progress < 0 || progress == 1) {
                petstarProgressBar.setVisibility(View.GONE);
            } else {
                petstarProgressBar.setVisibility(View.VISIBLE);
                petstarProgressBar.setProgress((int) (progress * 100));
            }

            VideoMessage videoMessage = messageModel.getVideoMessageBean();

            if (videoMessage != null) {
                video.setupVideoMessageBean(videoMessage, 0, true);
            }
        }


        public OnClickListener mVideoClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (mChatActivity.get() != null) {
                    VideoMessage videoMessage = messageModel.getVideoMessageBean();
                    if (videoMessage != null) {
                        VideoMessagePreviewActivity.launch(mChatActivity.get(), videoMessage);
                    }
                }
            }
        };
    }

    /**
     * Pet-card bubble. Its icon field hides the avatar field of SimpleChatViewHolder: bindUserInfo
     * still loads the avatar into R.id.icon through the base field, while this holder loads the
     * pet photo into R.id.pet_icon.
     */
    private class ChatPetCardViewHolder extends SimpleChatViewHolder {
        public View layout;
        public TextView title;
        public SimpleDraweeView icon;
        public TextView name;
        public TextView age;
        public RoundLetterView type;

        public ChatPetCardViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.content_layout);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.pet_icon);
            name = (TextView) itemView.findViewById(R.id.pet_name);
            age = (TextView) itemView.findViewById(R.id.pet_age);
            type = (RoundLetterView) itemView.findViewById(R.id.pet_type);

            layout.setOnClickListener(petCardClickListener);
            layout.setOnLongClickListener(messageItemOnLongClickListener);
        }

        @Override
        public void bindData() {
            super.bindData();

            PetCardMessage pet = messageModel.getPetCardMessageBean();

            if (pet != null) {
                String avatar = pet.icon;
                if (!TextUtils.isEmpty(avatar)) {
                    // Only http URLs are rewritten to the 160 WebP variant; other values are used
                    // as they are.
                    if (avatar.indexOf("http") == 0) {
                        avatar = ImageDisplayer.getWebP160PicUrl(avatar);
                    }
                }
                // The title names the owner. It is a fixed own-pet title when the pet's uid is the
                // logged-in user's. Otherwise it is the partner's display name when the uid
                // matches mTargetUser, or else the name carried in the card, followed by a fixed
                // suffix.
                if(pet.uid == AccountManager.getInstance().getLoginAccount().getUid()) {
                    title.setText("我的宠物");
                }else {
                    title.setText((mTargetUser != null && pet.uid == mTargetUser.uid ? mTargetUser.getDisplayName() : pet.userName) + "的宠物");
                }
                icon.setImageURI(UriUtils.parseUri(avatar));
                name.setText(pet.name);

                // The name width is capped at 235dp less 130dp, each converted with dp2px.
                name.setMaxWidth(ScreenUtils.dp2px(BaseApplication.app, 235) - ScreenUtils.dp2px(BaseApplication.app, 130));
                ViewUtils.setRightDrawable(name, pet.isBoy() ? R.drawable.space_pet_sex_boy : R.drawable.space_pet_sex_girl);
                age.setText(TimeUtils.getPetAge(pet.birthday));

                if (pet.breed != null) {
                    type.setTitleText(pet.breed.name);
                    // Helper.parseColor is given Color.GRAY as its fallback, for the badge
                    // background and its text alike.
                    type.setBackgroundColor(Helper.parseColor(pet.breed.color, Color.GRAY));
                    type.setTitleColor(Helper.parseColor(pet.breed.color, Color.GRAY));
                    type.setVisibility(View.VISIBLE);
                } else {
                    type.setVisibility(View.GONE);
                }

            } else {
                // With no card bean, every field is cleared so a recycled holder shows nothing of
                // its previous pet.
                title.setText("");
                name.setText("");
                ViewUtils.setRightDrawable(name, null);
                age.setText("");
                type.setVisibility(View.GONE);
                icon.setImageURI(null);
            }
        }

        /**
         * Opens the pet's space with the pet id and the owner uid from the card.
         */
        public OnClickListener petCardClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (mChatActivity.get() != null) {
                    PetCardMessage petCardMessage = messageModel.getPetCardMessageBean();
                    if (petCardMessage != null) {
                        PetSpaceActivity.launch(mChatActivity.get(), petCardMessage.id, petCardMessage.uid, null, true);
                    }
                }
            }
        };
    }

    private class ChatLocationViewHolder extends SimpleChatViewHolder {
        public TextView address;
        public SimpleDraweeView thumb;

        public ChatLocationViewHolder(View itemView) {
            super(itemView);
            address = (TextView) itemView.findViewById(R.id.address);
            thumb = (SimpleDraweeView) itemView.findViewById(R.id.thumb);
            thumb.setOnClickListener(locationClickListener);
            thumb.setOnLongClickListener(messageItemOnLongClickListener);
        }

        @Override
        public void bindData() {
            super.bindData();

            LocationMessage locationMessage = messageModel.getLocationMessageBean();

            if (locationMessage != null) {
                address.setText(locationMessage.address);

                // Fills the placeholders {lng}, {lat}, {width} and {height} of the static map URL
                // template. The braces are escaped because replaceAll treats its first argument as
                // a regex. The size is 210dp by 135dp, converted with dp2px.
                String url = BaseApplication.HOST_STATICMAP;
                // Coordinates are stored scaled by one million, so 31230000 becomes 31.23.
                url = url.replaceAll("\\{lng\\}", String.valueOf(locationMessage.lng / 1e6f));
                url = url.replaceAll("\\{lat\\}", String.valueOf(locationMessage.lat / 1e6f));
                url = url.replaceAll("\\{width\\}", String.valueOf(ScreenUtils.dp2px(BaseApplication.app, 210)));
                url = url.replaceAll("\\{height\\}", String.valueOf(ScreenUtils.dp2px(BaseApplication.app, 135)));


                thumb.setImageURI(UriUtils.parseUri(url));
            } else {
                address.setText("");
                thumb.setImageURI(null);
            }
        }

        public OnClickListener locationClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                LocationMessage locationMessage = messageModel.getLocationMessageBean();
                if (locationMessage != null) {
                    LocationBean locationBean = new LocationBean();
                    // The same scaling is undone before the point goes to the map screen.
                    locationBean.lat = locationMessage.lat / 1e6f;
                    locationBean.lng = locationMessage.lng / 1e6f;
                    locationBean.address = locationMessage.address;

                    if (mChatActivity.get() != null) {
                        ShowLocationActivity.launch(mChatActivity.get(), locationBean);
                    }
                }
            }
        };
    }

    private class ChatStickerFaceViewHolder extends SimpleChatViewHolder {
        public SimpleDraweeView content;

        public ChatStickerFaceViewHolder(View itemView) {
            super(itemView);


            content = (SimpleDraweeView) itemView.findViewById(R.id.content);
            content.setOnClickListener(stickerFaceClickListener);
            content.setOnLongClickListener(messageItemOnLongClickListener);
        }

        /**
         * URI last loaded into this holder, kept so a rebind can skip rebuilding the controller.
         */
        public Uri uri;

        @Override
        public void bindData() {
            super.bindData();

            MapFaceMessage mapFaceMessage = messageModel.getMapFaceMessageBean();

            if (mapFaceMessage != null) {
                Account account = AccountManager.getInstance().getLoginAccount();
                // A locally stored face is preferred; otherwise the message attachment URI is
                // used.
                Uri uri = FaceController.getInstance().getLocalFaceUri(account, mapFaceMessage.mapsId, mapFaceMessage.picId);
                if (uri == null) {
                    uri = UriUtils.parseUri(messageModel.getAttachment());
                }

                // The test compares references, so an equal but newly parsed URI still causes a
                // reload.
                if (this.uri == null || this.uri != uri) {
                    this.uri = uri;
                    if (uri != null && mChatActivity.get() != null) {

                        // The request asks for an animated image's preview frame, loads at high
                        // priority, and its controller plays animations automatically.
                        ImageDecodeOptionsBuilder imageDecodeOptionsBuilder = ImageDecodeOptions.newBuilder();
                        imageDecodeOptionsBuilder.setDecodePreviewFrame(true);

                        ImageRequest iq = ImageRequestBuilder.newBuilderWithSource(uri)
                                .setImageDecodeOptions(imageDecodeOptionsBuilder.build())
                                .setRequestPriority(Priority.HIGH)
                                .build();
                        DraweeController ctrl = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(iq)
                                .setAutoPlayAnimations(true)
                                .setOldController(content.getController())
                                .build();
                        content.setController(ctrl);
                    } else {
                        // Also reached when the activity is gone. The cached URI is cleared so the
                        // next bind tries again.
                        this.uri = null;
                        content.setImageURI(null);
                    }

                }
            } else {
                this.uri = null;
                content.setImageURI(null);
            }
        }

        private OnClickListener stickerFaceClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                MapFaceMessage mapFaceMessage = messageModel.getMapFaceMessageBean();
                if (mapFaceMessage != null) {
                    FaceDetailActivity.launch(mChatActivity.get(), mapFaceMessage.mapsId);
                }

            }
        };
    }

    /**
     * Text-only picture-text bubble, chosen when the single article has no icon. A tap follows the
     * article's link through linkUrl.
     */
    private class ChatPictureTextViewHolder1 extends SimpleChatViewHolder {
        public TextView text;
        public LinearLayout pictureTextLayout;

        public ChatPictureTextViewHolder1(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.content);
            pictureTextLayout = (LinearLayout) itemView.findViewById(R.id.picture_text_layout);
            pictureTextLayout.setOnClickListener(pictureTextClicker);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pictureTextLayout.getLayoutParams();
            // Width fixed at the screen width less 140dp, matching the text bubble's cap.
            params.width = ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140);
            pictureTextLayout.setLayoutParams(params);
            pictureTextLayout.setOnLongClickListener(messageItemOnLongClickListener);
        }

        public PictureTextMessage pictureTextMessage;

        @Override
        public void bindData() {
            super.bindData();

            pictureTextMessage = messageModel.getPictureTextMessageBean();

            if (pictureTextMessage != null && pictureTextMessage.articles != null) {
                // Index 0 exists here because getItemViewType returns 17 to 19 only for a
                // non-empty article list.
                PictureTextInfoBean pictureTextInfoBean = pictureTextMessage.articles.get(0);

                if (pictureTextInfoBean != null) {
                    text.setText(pictureTextInfoBean.title);
                } else {
                    text.setText("");
                }
            } else {
                text.setText("");
            }
        }

        private OnClickListener pictureTextClicker = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Uses the bean cached by the last bind, so a tap acts on the message shown at
                // that moment.
                if (pictureTextMessage != null) {
                    PictureTextInfoBean pictureTextInfoBean = pictureTextMessage.articles.get(0);
                    if (pictureTextInfoBean != null) {
                        linkUrl(pictureTextInfoBean.openType, pictureTextInfoBean.url, pictureTextInfoBean.title);
                    }
                }
            }
        };

    }

    /**
     * Single article with an icon: title, a cover at a 1.8 width-to-height ratio, and a link row
     * shown only when the article has a URL.
     */
    private class ChatPictureTextViewHolder2 extends SimpleChatViewHolder {
        public TextView text;
        public LinearLayout pictureTextLayout;
        public SimpleDraweeView image;
        public View line;
        public View linkLayout;

        public ChatPictureTextViewHolder2(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.content);
            pictureTextLayout = (LinearLayout) itemView.findViewById(R.id.picture_text_layout);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            image.setAspectRatio(1.8f);

            line = itemView.findViewById(R.id.line);
            linkLayout = itemView.findViewById(R.id.link_layout);
            pictureTextLayout.setOnClickListener(pictureTextClicker);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pictureTextLayout.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140);
            pictureTextLayout.setLayoutParams(params);
            pictureTextLayout.setOnLongClickListener(messageItemOnLongClickListener);
        }

        public PictureTextMessage pictureTextMessage;

        @Override
        public void bindData() {
            super.bindData();

            pictureTextMessage = messageModel.getPictureTextMessageBean();

            if (pictureTextMessage != null && pictureTextMessage.articles != null) {
                PictureTextInfoBean pictureTextInfoBean = pictureTextMessage.articles.get(0);

                if (pictureTextInfoBean != null) {
                    text.setText(pictureTextInfoBean.title);
                    // The message-level image is used when set; otherwise the article's icon is
                    // used.
                    image.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(TextUtils.isEmpty(pictureTextMessage.image) ? pictureTextInfoBean.icon : pictureTextMessage.image)));

                    if (!TextUtils.isEmpty(pictureTextInfoBean.url)) {
                        line.setVisibility(View.VISIBLE);
                        linkLayout.setVisibility(View.VISIBLE);
                    } else {
                        line.setVisibility(View.GONE);
                        linkLayout.setVisibility(View.GONE);
                    }
                } else {
                    text.setText("");
                    image.setImageURI(null);
                }
            } else {
                text.setText("");
                image.setImageURI(null);
            }
        }

        private OnClickListener pictureTextClicker = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (pictureTextMessage != null) {
                    PictureTextInfoBean pictureTextInfoBean = pictureTextMessage.articles.get(0);
                    if (pictureTextInfoBean != null) {
                        linkUrl(pictureTextInfoBean.openType, pictureTextInfoBean.url, pictureTextInfoBean.title);
                    }
                }
            }
        };

    }

    /**
     * Several articles. The first forms the headline with a cover, and the rest go to a divided
     * list. Each list row opens its own link, and a long press on a row opens the message menu.
     */
    private class ChatPictureTextViewHolder3 extends SimpleChatViewHolder {
        public TextView text;
        public SimpleDraweeView image;
        public LinearLayout pictureTextLayout;
        public SimpleListView multiItemListView;
        public LinearLayout rootLayout;

        public ChatPictureTextViewHolder3(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.content);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            image.setAspectRatio(1.8f);
            pictureTextLayout = (LinearLayout) itemView.findViewById(R.id.picture_text_layout);
            multiItemListView = (SimpleListView) itemView.findViewById(R.id.multi_item_list_view);
            multiItemListView.setDividerView(R.layout.simple_layout_divider_line);

            pictureTextLayout.setOnClickListener(pictureTextClicker);
            multiItemListView.setOnItemClickListener(onItemClickListener);

            rootLayout = (LinearLayout) itemView.findViewById(R.id.root_layout);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
            lp.width = ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 140);
            rootLayout.setLayoutParams(lp);

            pictureTextLayout.setOnLongClickListener(messageItemOnLongClickListener);
            multiItemListView.setOnItemLongClickListener(onItemLongClickListener);
        }

        public PictureTextMessage pictureTextMessage;

        @Override
        public void bindData() {
            super.bindData();

            pictureTextMessage = messageModel.getPictureTextMessageBean();

            if (pictureTextMessage != null && pictureTextMessage.articles != null) {
                PictureTextInfoBean pictureTextInfoBean = pictureTextMessage.articles.get(0);

                if (pictureTextInfoBean != null) {
                    text.setText(pictureTextInfoBean.title);
                    image.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebPPicUrl(TextUtils.isEmpty(pictureTextMessage.image) ? pictureTextInfoBean.icon : pictureTextMessage.image)));
                } else {
                    text.setText("");
                    image.setImageURI(null);
                }

                // A copy without the first article feeds the list, leaving the message bean
                // unchanged.
                ArrayList<PictureTextInfoBean> array = new ArrayList<PictureTextInfoBean>(pictureTextMessage.articles);
                array.remove(0);

                multiItemListView.setAdapter(new PictureTextMulitItemAdpter(array, mLayoutInflater));
                multiItemListView.setOnItemClickListener(onItemClickListener);
            } else {
                text.setText("");
                image.setImageURI(null);
                multiItemListView.setAdapter(null);
            }
        }

        private SimpleListView.OnItemClickListener onItemClickListener = new SimpleListView.OnItemClickListener() {
            @Override
            public void onItemClick(Object object, View view, int position) {
                PictureTextInfoBean bean = (PictureTextInfoBean) object;
                if (bean != null) {
                    linkUrl(bean.openType, bean.url, bean.title);
                }
            }
        };

        /**
         * A long press on a list row is passed on to the message menu, with the row's view.
         */
        private SimpleListView.OnItemLongClickListener onItemLongClickListener = new SimpleListView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(Object object, View view, int position) {
                if (messageItemOnLongClickListener != null) {
                    messageItemOnLongClickListener.onLongClick(view);
                }
            }
        };

        private OnClickListener pictureTextClicker = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (pictureTextMessage != null) {
                    PictureTextInfoBean pictureTextInfoBean = pictureTextMessage.articles.get(0);
                    if (pictureTextInfoBean != null) {
                        linkUrl(pictureTextInfoBean.openType, pictureTextInfoBean.url, pictureTextInfoBean.title);
                    }
                }
            }
        };

    }

    /**
     * Share card: a picture, an optional video badge and a caption; a tap opens the share detail.
     */
    private class ChatShareHolder extends SimpleChatViewHolder{
        public SimpleDraweeView shareImg;
        public ImageView videoFlag;
        public TextView shareText;
        public View shareLayout;
        public ShareBean shareBean;

        public ChatShareHolder(View itemView) {
            super(itemView);

            shareImg = (SimpleDraweeView) itemView.findViewById(R.id.share_image);
            videoFlag = (ImageView) itemView.findViewById(R.id.video_flag);
            shareText = (TextView) itemView.findViewById(R.id.share_text);
            shareLayout = itemView.findViewById(R.id.share_layout);
            shareLayout.setOnClickListener(itemClicker);
            shareLayout.setOnLongClickListener(messageItemOnLongClickListener);
        }

        @Override
        public void bindData() {
            super.bindData();

            // The badge is hidden before the type check, so a recycled video card does not keep it
            // for another type.
            shareBean = messageModel.getShareBean();
            videoFlag.setVisibility(View.GONE);

            if(shareBean != null) {
                String imgUrl = null;
                String content = shareBean.content;

                // Image shares use their URL as the picture, and a fixed caption when the content
                // is empty.
                if(shareBean.type == ShareBean.TYPE_IMAGE) {
                    videoFlag.setVisibility(View.GONE);

                    imgUrl = shareBean.url;
                    if(TextUtils.isEmpty(content)) {
                        content = "分享图片";
                    }
                }else if(shareBean.type == ShareBean.TYPE_VIDEO) {
                    videoFlag.setVisibility(View.VISIBLE);

                    // Video shares use the attachment as the picture, show the badge, and have
                    // their own fixed caption. Other share types get no picture and keep their
                    // content text.
                    imgUrl = shareBean.attachment;
                    if(TextUtils.isEmpty(content)) {
                        content = "分享视频";
                    }
                }

                if(!TextUtils.isEmpty(imgUrl)) {
                    shareImg.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(imgUrl)));
                } else {
                    shareImg.setImageURI(null);
                }

                if(!TextUtils.isEmpty(content)) {
                    shareText.setText(content);
                } else {
                    shareText.setText("");
                }

            } else {
                shareImg.setImageURI(null);
                shareText.setText("");
            }

        }

        /**
         * Opens the shared item's detail with its id and the whole bean.
         */
        private OnClickListener itemClicker = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if(shareBean != null) {
                    ShareDetailActivity.launch(mChatActivity.get(), shareBean.id, shareBean);
                }
            }
        };
    }

    /**
     * Prepare, stop and completion refresh the visible voice rows, while the timer, progress and
     * start callbacks do nothing.
     */
    private AudioPlayer.OnAudioPlayerListener mOnAudioPlayerListener = new AudioPlayer.OnAudioPlayerListener() {
        @Override
        public void onTimerChange(long current) {
        }

        @Override
        public void onProgress(long total, long current, int percentage) {
        }

        @Override
        public void onPrepare() {
            // Posted to the main thread because the refresh rebinds views.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    notifyVoiceDataSetChanged();
                }
            });
        }

        @Override
        public void onStartPlay() {
        }

        @Override
        public void onStopPlay() {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    notifyVoiceDataSetChanged();
                }
            });

        }

        @Override
        public void onPlayComplete() {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    notifyVoiceDataSetChanged();
                    //继续播放下一条
                    if (mLastPlayVoiceMessage != null) {
                        Account account = AccountManager.getInstance().getLoginAccount();
                        // The controller is asked for the next unread voice after the finished
                        // one. If there is one it is played; if there is none or the lookup fails,
                        // the chain ends by clearing mLastPlayVoiceMessage.
                        MessagingController.getInstance().getUnReadVoiceMessageForUser(account, mTargetUser, mLastPlayVoiceMessage.get_id(), new Listener<MessageModel>() {
                            @Override
                            public void onNext(Controller controller, MessageModel messageModel, Object... otherResults) {
                                if (messageModel != null) {
                                    playVoice(messageModel);
                                } else {
                                    mLastPlayVoiceMessage = null;
                                }
                            }

                            @Override
                            public void onError(Controller controller, ClientException exception) {
                                mLastPlayVoiceMessage = null;
                            }
                        });
                    }
                }
            });
        }
    };


    /**
     * Acts only on a real change. If a clip is playing, it is stopped, and the value returned by
     * stopPlaying becomes the start time for replaying the same clip with the new routing.
     */
    public void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        if (this.isSpeakerphoneOn != isSpeakerphoneOn) {
            this.isSpeakerphoneOn = isSpeakerphoneOn;
            if (mLastPlayVoiceMessage != null && mCurrentAudioPlayer != null && mChatActivity.get() != null) {
                int startTime = mCurrentAudioPlayer.stopPlaying();
                VoiceMessage voiceMessage = mLastPlayVoiceMessage.getVoiceMessageBean();
                MediaManager.getInstance().playVoice(mCurrentAudioPlayer, mChatActivity.get(), voiceMessage.voiceUri, voiceMessage.voiceUriBackup, mLastPlayVoiceMessage.get_id(), this.isSpeakerphoneOn, startTime);
            }
        }
    }

    /**
     * Starts a clip from 0 with the current routing and records it for the completion chain. It
     * then asks the controller to mark the clip read; when that completes, tag1 is set to 1 and
     * the row rebinds through updateMessage.
     */
    private void playVoice(final MessageModel messageModel) {
        if (messageModel != null) {
            mLastPlayVoiceMessage = messageModel;
            VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
            if (voiceMessage != null) {
                MediaManager.getInstance().playVoice(mCurrentAudioPlayer, mChatActivity.get(), voiceMessage.voiceUri, voiceMessage.voiceUriBackup, messageModel.get_id(), isSpeakerphoneOn, 0);
            }
            Account account = AccountManager.getInstance().getLoginAccount();
            MessagingController.getInstance().setReadedVoiceMessageForUser(account, mTargetUser, messageModel.getIdValue(), new Listener<MessageModel>() {
                @Override
                public void onComplete(Controller controller) {
                    messageModel.setTag1(1);
                    updateMessage(messageModel);
                }
            });
        }
    }

    /**
     * Rebinds only the avatar of each visible bubble, without an adapter notification, so the rest
     * of the row's state is untouched. Any exception, such as a missing layout manager, ends the
     * walk silently.
     */
    public void notifyAvatarChanged() {
        if (mMessagesListView.get() != null) {
            try {
                for (int i = 0; i < mMessagesListView.get().getLayoutManager().getChildCount(); i++) {
                    View view = mMessagesListView.get().getLayoutManager().getChildAt(i);
                    RecyclerView.ViewHolder holder = mMessagesListView.get().getChildViewHolder(view);

                    if (holder instanceof SimpleChatViewHolder) {
                        ((SimpleChatViewHolder) holder).bindUserInfo();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Rebinds each visible voice row so its animation, tap listener and the playing-holder field
     * match the player's current tag, with no full adapter refresh.
     */
    private void notifyVoiceDataSetChanged() {
        if (mMessagesListView.get() != null) {
            try {
                for (int i = 0; i < mMessagesListView.get().getLayoutManager().getChildCount(); i++) {
                    View view = mMessagesListView.get().getLayoutManager().getChildAt(i);
                    RecyclerView.ViewHolder holder = mMessagesListView.get().getChildViewHolder(view);

                    if (holder instanceof ChatVoiceViewHolder) {
                        ((ChatVoiceViewHolder) holder).bindData();
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sends an upload progress update to the visible image or video row whose message flag equals
     * the given flag. Rows off screen read the progress from MessagingController at their next
     * bind.
     */
    public void setProgress(long flag, float progress) {
        if (mMessagesListView.get() != null) {
            for (int i = 0; i < mMessagesListView.get().getChildCount(); i++) {
                if (mMessagesListView.get().getChildViewHolder(mMessagesListView.get().getChildAt(i)) instanceof ChatImageViewHolder) {
                    ChatImageViewHolder holder = ((ChatImageViewHolder) mMessagesListView.get().getChildViewHolder(mMessagesListView.get().getChildAt(i)));
                    if (holder.messageModel.getFlag() == flag) {
                        holder.setProgress(progress);
                    }
                } else if (mMessagesListView.get().getChildViewHolder(mMessagesListView.get().getChildAt(i)) instanceof ChatVideoViewHolder) {
                    ChatVideoViewHolder holder = ((ChatVideoViewHolder) mMessagesListView.get().getChildViewHolder(mMessagesListView.get().getChildAt(i)));
                    if (holder.messageModel.getFlag() == flag) {
                        holder.setProgress(progress);
                    }
                }
            }
        }
    }

    /**
     * Teardown. It stops the audio and the animation, clears both weak references so later
     * callbacks find null, and empties the list without notifying the RecyclerView.
     */
    public void release() {
        if (mCurrentAudioPlayer != null) {
            mCurrentAudioPlayer.stopPlaying();
        }

        if (mLastPlayChatVoiceViewHolder != null) {
            mLastPlayChatVoiceViewHolder.voice.stopLevelAnim();
            mLastPlayChatVoiceViewHolder = null;
        }
        mChatActivity.clear();
        mMessagesListView.clear();
        mMessageItems.clear();
    }

    /**
     * Follows an article link by openType: 1 opens the in-app web view, 2 runs the URL as an app
     * command, and 3 hands the URL to an external app. Other values do nothing.
     */
    private void linkUrl(int openType, String url, String title) {
        if (openType == 1) {
            PublicWebViewActivity.launch(mChatActivity.get(), url, title);
        } else if (openType == 2) {
            if (mChatActivity.get() != null) {
                YourPetCommandHandlers handlers = new YourPetCommandHandlers(mChatActivity.get());
                handlers.executeCommand(url);
            }
        } else if (openType == 3) {
            if (mChatActivity.get() != null) {
                Intent intent = IntentUtils.openLink(url);
                // If no installed app can take the intent, a toast is shown instead of starting an
                // activity.
                if (IntentUtils.isIntentAvailable(mChatActivity.get(), intent)) {
                    mChatActivity.get().startActivity(intent);
                } else {
                    ToastUtils.show(mChatActivity.get(), "无法调用浏览器");
                }
            }
        }
    }

}
