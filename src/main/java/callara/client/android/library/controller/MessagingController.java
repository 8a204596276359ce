/*
 * Sends, resends, forwards, stores and queries one-to-one chat messages for an account, keeping
 * the local message and chat tables and the message event bus in step with what is pushed over the
 * socket. Each send method builds a MessageModel keyed by a nanoTime flag with status 4, saves it,
 * and upserts the chat row with it as last message. It then either pushes a SocketMessage at once
 * or first prepares and uploads local media on the IO queue and pushes with the uploaded URL.
 * Every failure goes through sendFail, which writes status -1 and posts a SendMessageEvent. Query
 * and read-state methods call callStart, queue their work, and answer through callNext and
 * callComplete or callError.
 */
package callara.client.android.library.controller;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.danikula.videocache.CacheUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;

import callara.client.android.audio.AudioRecorder;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.MessageUtils;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.controller.core.ProgressListener;
import callara.client.android.library.db.dao.ChatModel;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.db.dao.NoticeModel;
import callara.client.android.library.entity.ImageMessage;
import callara.client.android.library.entity.Location;
import callara.client.android.library.entity.LocationMessage;
import callara.client.android.library.entity.MapFace;
import callara.client.android.library.entity.MapFaceMessage;
import callara.client.android.library.entity.PetCard;
import callara.client.android.library.entity.PetCardMessage;
import callara.client.android.library.entity.VideoMessage;
import callara.client.android.library.entity.VoiceMessage;
import callara.client.android.library.events.message.ChatAttachmentUploadEvent;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.events.message.ClearUserMessageEvent;
import callara.client.android.library.events.message.SaveMessageEvent;
import callara.client.android.library.events.message.SendMessageEvent;
import callara.client.android.library.events.message.UpdateMessageEvent;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.library.socket.bean.SendMessageRequestBody;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.MainThreadExecutor;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.video.camera.FFMpegUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Process-wide singleton. Database work is queued with runToAsyncCommandQueueWithDB, and file
 * conversion, sampling and upload work with runToAsyncCommandQueueWithIO, both inherited from
 * BaseControllers. So public methods return before any of that work runs, and their boolean
 * results only say whether the work was queued, never whether it succeeded.
 */
public class MessagingController extends BaseControllers {

    /**
     * Latest reported upload fraction, from 0 to 1, per message flag. Upload progress callbacks
     * write it and getUploadFileProgress reads it from other threads, hence the concurrent map.
     * Entries are put only for image and video uploads and are removed when an upload completes or
     * fails, so a missing key means no tracked upload is running for that flag.
     */
    private final Map<Long, Float> mFileUploadProgress = new ConcurrentHashMap<>();

    /**
     * Private so that getInstance is the only way to obtain the controller.
     */
    private MessagingController() {}

    /**
     * Holder idiom: INSTANCE is created when this nested class is first loaded on the first
     * getInstance call, and JVM class initialization runs that only once even under concurrent
     * first calls.
     */
    private static class SingletonHolder {
        public static final MessagingController INSTANCE = new MessagingController();
    }

    public static MessagingController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**正在上传中的消息进度**/
    public float getUploadFileProgress(long uploadProgressKey) {
        // Keys are the flag set on the message and passed to UploadController.uploadFile; a video
        // message uses one key for both its video and its thumbnail upload.
        Float progress = mFileUploadProgress.get(uploadProgressKey);
        // -1 means no tracked upload, for example before the first progress callback or after
        // onComplete or onError removed the key; otherwise it is the last throttled fraction, such
        // as 0.3 while a video is 60% uploaded.
        return (progress == null ? -1 : progress);
    }

    /**重新发送消息**/
    public boolean resendMessage(final Account account, final UserBean targetUser, final MessageModel messageModel) {
        // Returns true whenever account and messageModel are non-null, before the resend runs;
        // later failures are only reported through sendFail and its SendMessageEvent. targetUser
        // is not checked here, but every send method returns false for a null user, which leaves
        // queued false and keeps the old row.
        boolean success = false;

        if (account != null && messageModel != null) {

            success = true;

            // The whole rebuild runs as one DB-queue task, and each send method called from it
            // queues its own separate task rather than saving inline.
            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    // Only rows with isSend 1, the value every send method in this class writes,
                    // can be resent; any other row is marked failed instead.
                    if (messageModel.getIsSend() != 1) {
                        sendFail(account, messageModel, new ClientException("message is not send"));
                    } else {
                        try {
                            // The send methods below always create a new row with a new flag and
                            // time. The old row is deleted once a send is queued so the resent
                            // message is not listed twice.
                            boolean queued = false;

                            // Text is resent from the stored msg string exactly as stored.
                            if (messageModel.getType() == 1) {
                                queued = sendTextMessageToUser(account, targetUser, messageModel.getMsg());
                            } else if (messageModel.getType() == 2) {
                                // The image bean is parsed with the application context; a null
                                // bean marks the old row failed and leaves queued false, so that
                                // row is kept.
                                ImageMessage imageMessage = messageModel.getImageMessageBean(BaseApplication.app);
                                if (imageMessage != null) {
                                    Uri uri = null;

                                    // srcImageUriBackup wins whenever it is non-null and
                                    // srcImageUri is used only when it is null.
                                    // sendImageMessageToUser then branches on whether the chosen
                                    // URI starts with file or http, and fails anything else.
                                    if (imageMessage.srcImageUriBackup == null) {
                                        uri = imageMessage.srcImageUri;
                                    } else {
                                        uri = imageMessage.srcImageUriBackup;
                                    }

                                    // The stored source width and height only matter if the chosen
                                    // URI is http; for a file URI the size is read back from the
                                    // file itself.
                                    queued = sendImageMessageToUser(account, targetUser, uri, imageMessage.sourceWidth, imageMessage.sourceHeight);
                                } else {
                                    sendFail(account, messageModel, new ClientException("ImageMessage is not find"));
                                }

                            } else if (messageModel.getType() == 3) {
                                VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
                                if (voiceMessage != null) {
                                    Uri uri = null;

                                    // Here the primary voiceUri wins and voiceUriBackup is only
                                    // the fallback when voiceUri is null.
                                    if (voiceMessage.voiceUri == null) {
                                        uri = voiceMessage.voiceUriBackup;
                                    } else {
                                        uri = voiceMessage.voiceUri;
                                    }

                                    // The bean's time is in seconds while sendVoiceMessageToUser
                                    // takes milliseconds: a stored time of 5 is passed as 5000 and
                                    // stored again as 5000 / 1000 = 5.
                                    queued = sendVoiceMessageToUser(account, targetUser, uri, voiceMessage.time * 1000);
                                } else {
                                    sendFail(account, messageModel, new ClientException("VoiceMessage is not find"));
                                }

                            } else if (messageModel.getType() == 4) {
                                VideoMessage videoMessage = messageModel.getVideoMessageBean();
                                if (videoMessage != null) {
                                    String url = null;
                                    // The primary url and thumb are used unless empty;
                                    // TextUtils.isEmpty treats null and "" alike, and either one
                                    // switches to the backup value.
                                    if (TextUtils.isEmpty(videoMessage.url)) {
                                        url = videoMessage.urlBackup;
                                    } else {
                                        url = videoMessage.url;
                                    }

                                    String s = null;
                                    if (TextUtils.isEmpty(videoMessage.thumb)) {
                                        s = videoMessage.thumbBackup;
                                    } else {
                                        s = videoMessage.thumb;
                                    }

                                    // sendVideoMessageToUser returns false for an empty url, so
                                    // when url and urlBackup are both empty queued stays false and
                                    // the old row is kept without any failure event.
                                    queued = sendVideoMessageToUser(account, targetUser, url, s);
                                } else {
                                    sendFail(account, messageModel, new ClientException("VideoMessage is not find"));
                                }

                            } else if (messageModel.getType() == 7) {
                                PetCardMessage petCardMessage = messageModel.getPetCardMessageBean();

                                if (petCardMessage != null) {
                                    // The new PetCard holds the stored bean object itself, so the
                                    // uid that sendPetCardMessageToUser assigns is written into
                                    // this same object.
                                    PetCard petCard = new PetCard();
                                    petCard.pet = petCardMessage;

                                    queued = sendPetCardMessageToUser(account, targetUser, petCard);
                                } else {
                                    sendFail(account, messageModel, new ClientException("PetCardMessage is not find"));
                                }
                            } else if (messageModel.getType() == 5) {
                                LocationMessage locationMessage = messageModel.getLocationMessageBean();

                                if (locationMessage != null) {
                                    // Only address, lat and lng are carried over into the new
                                    // Location.
                                    Location location = new Location();
                                    location.address = locationMessage.address;
                                    location.lat = locationMessage.lat;
                                    location.lng = locationMessage.lng;

                                    queued = sendLocationMessageToUser(account, targetUser, location);
                                } else {
                                    sendFail(account, messageModel, new ClientException("LocationMessage is not find"));
                                }
                            } else if (messageModel.getType() == 9) {
                                MapFaceMessage mapFaceMessage = messageModel.getMapFaceMessageBean();
                                if (mapFaceMessage != null) {
                                    MapFace mapFace = new MapFace();
                                    mapFace.mapsId = mapFaceMessage.mapsId;
                                    mapFace.picId = mapFaceMessage.picId;
                                    // The attachment is taken from the row, not from the parsed
                                    // bean, and is sent again as the sticker's attachment.
                                    mapFace.attachmentUri = messageModel.getAttachment();
                                    mapFace.name = mapFaceMessage.name;
                                    queued = sendStickerFaceMessageToUser(account, targetUser, mapFace);
                                } else {
                                    sendFail(account, messageModel, new ClientException("MapFaceMessage is not find"));
                                }
                            } else {
                                // Types other than 1, 2, 3, 4, 5, 7 and 9 have no rebuild path and
                                // are marked failed.
                                sendFail(account, messageModel, new ClientException("not support message type"));
                            }

                            // The delete is skipped when no send was queued, including every
                            // sendFail branch above, so a failed resend leaves the old row in
                            // place with status -1.
                            if (queued) {
                                account.getLocalMessageStore().deleteMessageByModelId(messageModel.getIdValue());
                            }
                        } catch (Exception e) {
                            // Any exception thrown while parsing a bean, calling a send method or
                            // deleting the old row marks the old row failed.
                            sendFail(account, messageModel, new ClientException(e));
                        }
                    }
                }
            });
        }

        return success;
    }

    /**转发消息**/
    public boolean forwardMessage(final Account account, final UserBean targetUser, final long messageModelId) {
        // Returns true as soon as account is non-null; the message is only looked up inside the
        // task, so a bad id shows up there and not in this result.
        boolean success = false;

        if (account != null) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    // The row is read fresh from the local store by its model id, so a caller only
                    // needs the id to forward a message.
                    MessageModel messageModel = account.getLocalMessageStore().getMessageByModelId(messageModelId);
                    if (messageModel != null) {
                        try {
                            // Forwarding sends a new message to targetUser and never deletes or
                            // resends the source row; the send methods' return values are ignored
                            // here.
                            if (messageModel.getType() == 1) {
                                sendTextMessageToUser(account, targetUser, messageModel.getMsg());
                            } else if (messageModel.getType() == 2) {
                                ImageMessage imageMessage = messageModel.getImageMessageBean(BaseApplication.app);
                                if (imageMessage != null) {
                                    Uri uri = null;
                                    // In every media branch of forwardMessage the backup value
                                    // wins when present: srcImageUriBackup for images,
                                    // voiceUriBackup for voice, urlBackup and thumbBackup for
                                    // video.
                                    if (imageMessage.srcImageUriBackup == null) {
                                        uri = imageMessage.srcImageUri;
                                    } else {
                                        uri = imageMessage.srcImageUriBackup;
                                    }

                                    sendImageMessageToUser(account, targetUser, uri, imageMessage.sourceWidth, imageMessage.sourceHeight);
                                } else {
                                    // On a missing bean the source row itself is marked failed
                                    // with status -1, although only a copy was being sent.
                                    sendFail(account, messageModel, new ClientException("ImageMessage is not find"));
                                }

                            } else if (messageModel.getType() == 3) {
                                VoiceMessage voiceMessage = messageModel.getVoiceMessageBean();
                                if (voiceMessage != null) {
                                    Uri uri = null;
                                    // This order is the reverse of resendMessage's voice branch:
                                    // voiceUriBackup is used whenever it is non-null.
                                    if (voiceMessage.voiceUriBackup == null) {
                                        uri = voiceMessage.voiceUri;
                                    } else {
                                        uri = voiceMessage.voiceUriBackup;
                                    }

                                    sendVoiceMessageToUser(account, targetUser, uri, voiceMessage.time * 1000);
                                } else {
                                    sendFail(account, messageModel, new ClientException("VoiceMessage is not find"));
                                }

                            } else if (messageModel.getType() == 4) {
                                VideoMessage videoMessage = messageModel.getVideoMessageBean();
                                if (videoMessage != null) {
                                    String url = null;
                                    // With urlBackup empty the primary url is used, which then
                                    // goes through the local .mp4 or .ts handling inside
                                    // sendVideoMessageToUser.
                                    if (TextUtils.isEmpty(videoMessage.urlBackup)) {
                                        url = videoMessage.url;
                                    } else {
                                        url = videoMessage.urlBackup;
                                    }

                                    String s = null;
                                    if (TextUtils.isEmpty(videoMessage.thumbBackup)) {
                                        s = videoMessage.thumb;
                                    } else {
                                        s = videoMessage.thumbBackup;
                                    }

                                    sendVideoMessageToUser(account, targetUser, url, s);
                                } else {
                                    sendFail(account, messageModel, new ClientException("VideoMessage is not find"));
                                }

                            } else if (messageModel.getType() == 7) {
                                PetCardMessage petCardMessage = messageModel.getPetCardMessageBean();
                                if (petCardMessage != null) {
                                    PetCard petCard = new PetCard();
                                    petCard.pet = petCardMessage;

                                    sendPetCardMessageToUser(account, targetUser, petCard);
                                } else {
                                    sendFail(account, messageModel, new ClientException("PetCardMessage is not find"));
                                }
                            } else if (messageModel.getType() == 5) {
                                LocationMessage locationMessage = messageModel.getLocationMessageBean();
                                if (locationMessage != null) {
                                    Location location = new Location();
                                    location.address = locationMessage.address;
                                    location.lat = locationMessage.lat;
                                    location.lng = locationMessage.lng;

                                    sendLocationMessageToUser(account, targetUser, location);
                                } else {
                                    sendFail(account, messageModel, new ClientException("LocationMessage is not find"));
                                }
                            } else if (messageModel.getType() == 9) {
                                MapFaceMessage mapFaceMessage = messageModel.getMapFaceMessageBean();
                                if (mapFaceMessage != null) {
                                    MapFace mapFace = new MapFace();
                                    mapFace.mapsId = mapFaceMessage.mapsId;
                                    mapFace.picId = mapFaceMessage.picId;
                                    mapFace.attachmentUri = messageModel.getAttachment();
                                    mapFace.name = mapFaceMessage.name;
                                    sendStickerFaceMessageToUser(account, targetUser, mapFace);
                                } else {
                                    sendFail(account, messageModel, new ClientException("MapFaceMessage is not find"));
                                }
                            } else {
                                sendFail(account, messageModel, new ClientException("not support message type"));
                            }
                        } catch (Exception e) {
                            sendFail(account, messageModel, new ClientException(e));
                        }
                    } else {
                        // messageModel is null in this branch and sendFail does nothing for a null
                        // model, so a missing id ends without any event.
                        sendFail(account, messageModel, new ClientException("message not exist"));
                    }
                }
            });
        }

        return success;
    }

    /**
     * Marks a message failed: on the DB queue it sets status -1, writes the row back and posts a
     * SendMessageEvent carrying the error on the message bus. A null account or model makes it a
     * no-op. It always queues rather than writing inline, even when called from a task already on
     * the DB queue.
     */
    private void sendFail(final Account account, final MessageModel messageModel, final ClientException error) {
        if (account != null && messageModel != null) {
            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    messageModel.setStatus(-1);
                    // The row is written before the event is posted, so a listener that reloads it
                    // on the event reads status -1.
                    account.getLocalMessageStore().updateMessage(messageModel);

                    EventBusUtil.getInstance().getMessageEventBus().post(new SendMessageEvent(messageModel, error));
                }
            });
        }
    }

    /**发送文本消息**/
    public boolean sendTextMessageToUser(final Account account, final UserBean user, final String message) {

        // Returns true when account and user are non-null, before anything is saved; message
        // itself is not checked and may be null or empty.
        boolean success = false;

        if (account != null && user != null) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    // The flag is taken inside the task with System.nanoTime and identifies this
                    // message in the socket request, in the MessagePushController call and as the
                    // upload-progress key in the media methods.
                    long flag = System.nanoTime();
                    final MessageModel messageModel = new MessageModel();
                    messageModel.setFlag(flag);
                    messageModel.setMsg(message);
                    // isSend 1 together with user "ME" is how every outgoing row is written here;
                    // resendMessage accepts only rows with isSend 1.
                    messageModel.setIsSend(1);
                    messageModel.setTargetType(1);
                    // Status 4 is the value resetSendingMessageStatus later turns into -1 for rows
                    // still left in it.
                    messageModel.setStatus(4);
                    messageModel.setUser("ME");
                    // The message time is the device clock shifted by
                    // BaseApplication.sysTimeDifference; the same value becomes the chat row's
                    // time below.
                    messageModel.setTime(System.currentTimeMillis() + BaseApplication.sysTimeDifference);
                    messageModel.setType(1);
                    messageModel.setTargetId(user.uid);

                    try {
                        // 保存文本消息到数据库
                        long result = account.getLocalMessageStore().saveMessage(messageModel);

                        // saveMessage reports failure with a negative result; the message is then
                        // marked failed, and the chat row and socket are left untouched.
                        if (result < 0) {
                            sendFail(account, messageModel, new ClientException("saveMessage error"));
                        } else {
                            // SaveMessageEvent is posted straight after the insert, before the
                            // chat row or the push, so listeners learn of the message while it is
                            // still at status 4.
                            EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                            // 保存对话
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(1,
                                    user.uid);

                            // The chat row is looked up by chater type 1 and the user's uid; a new
                            // row is built when none exists, and updateOrInsertChat below stores
                            // it either way.
                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(1);
                                chat.setChaterId(user.uid);
                            }

                            // Name, icon and the user JSON are refreshed on every send, so the
                            // chat row follows the latest UserBean passed in; lastMsg holds the
                            // whole message as JSON.
                            chat.setChaterName(user.getDisplayName());
                            chat.setChaterIcon(user.icon);
                            chat.setChaterBody(user.toJsonString());
                            chat.setChaterType(messageModel.getTargetType());
                            chat.setLastMsg(messageModel.toJsonString());
                            chat.setTime(messageModel.getTime());

                            // A false result fails the message after it was already saved and
                            // announced, so its row ends at status -1 and nothing is pushed.
                            boolean result2 = account.getLocalChatStore().updateOrInsertChat(chat);
                            if (result2 == false) {
                                sendFail(account, messageModel, new ClientException("saveChat error"));
                            } else {

                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                                // The request carries the flag, the target type as msgtype, the
                                // target id, the message type and, for text, the same string
                                // stored in msg as content.
                                SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                requestBody.flag = messageModel.getFlag();
                                requestBody.msgtype = messageModel.getTargetType();
                                requestBody.targetid = messageModel.getTargetId();
                                requestBody.type = messageModel.getType();
                                requestBody.content = messageModel.getMsg();

                                SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                // Pushing is the last step and nothing here waits for a reply, so
                                // the row keeps status 4 until other code changes it or
                                // resetSendingMessageStatus sets it to -1.
                                MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                            }
                        }
                    } catch (ClientException e) {
                        // A ClientException keeps its own message, while any other exception is
                        // replaced by a generic "send error" without its cause.
                        sendFail(account, messageModel, e);
                    } catch (Exception e) {
                        sendFail(account, messageModel, new ClientException("send error"));
                    }
                }
            });
        }

        return success;
    }

    /**发送图片消息-多张**/
    public boolean sendImagesMessageToUser(final Account account, final UserBean user, final Uri... uris) {
        // Returns true for any non-null array, even an empty one or with a null account or user;
        // the result of each scheduled sendImageMessageToUser call is dropped.
        boolean success = false;

        if (uris != null) {

            success = true;

            for (int i = 0; i < uris.length; i++) {
                final int position = i;
                // Sends are posted to the main thread 200 ms apart, so three URIs start at 0, 200
                // and 400 ms, in array order.
                MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Width and height are 0 here, so an http URI in the batch is stored with
                        // size "0,0"; file URIs read their real size from the file instead.
                        sendImageMessageToUser(account, user, uris[position], 0, 0);
                    }
                }, i * 200);
            }
        }

        return success;
    }

    /**发送图片消息**/
    public boolean sendImageMessageToUser(final Account account, final UserBean user, final Uri uri, final int width, final int height) {

        // Returns true when account, user and uri are non-null; width and height are used only
        // when the URI is http.
        boolean success = false;

        if (account != null && user != null && uri != null) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    // The flag is final because the upload and progress callbacks below capture it
                    // as their key in mFileUploadProgress.
                    final long flag = System.nanoTime();
                    final MessageModel messageModel = new MessageModel();
                    messageModel.setFlag(flag);
                    messageModel.setUser("ME");
                    messageModel.setIsSend(1);
                    messageModel.setTargetType(1);
                    messageModel.setStatus(4);
                    messageModel.setTime(System.currentTimeMillis() + BaseApplication.sysTimeDifference);
                    messageModel.setType(2);
                    messageModel.setTargetId(user.uid);
                    try {

                        // The scheme is tested by string prefix: "file..." reads the pixel size
                        // from the file now, "http..." takes the caller's size and stores the URL
                        // as attachment at once, and any other scheme fails before anything is
                        // saved.
                        if (uri.toString().startsWith("file")) {
                            int[] bitmapSize = BitmapUtils.getBitmapSize(new File(uri.getPath()));
                            JSONObject jobMsg = new JSONObject();
                            // size is stored as "width,height", e.g. "4000,3000" for a 4000x3000
                            // photo; it is replaced after sampling by the size of the file that is
                            // actually uploaded.
                            jobMsg.put("size", bitmapSize[0] + "," + bitmapSize[1]);

                            messageModel.setMsg(jobMsg.toString());
                        } else if (uri.toString().startsWith("http")) {
                            JSONObject jobMsg = new JSONObject();
                            jobMsg.put("size", width + "," + height);

                            messageModel.setMsg(jobMsg.toString());
                            messageModel.setAttachment(uri.toString());
                        } else {
                            // The failure is reported although nothing has been saved yet; return
                            // stops the save and chat steps below.
                            sendFail(account, messageModel, new ClientException("attachment is error"));
                            return;
                        }

                        // Saving, SaveMessageEvent, the chat upsert and ChatRecordChangeEvent
                        // happen in the same order as for text, before any sampling or upload.
                        long result = account.getLocalMessageStore().saveMessage(messageModel);
                        if (result < 0) {
                            sendFail(account, messageModel, new ClientException("saveMessage error"));
                        } else {
                            EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                            // 保存对话
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(1,
                                    user.uid);

                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(1);
                                chat.setChaterId(user.uid);
                            }

                            chat.setChaterName(user.getDisplayName());
                            chat.setChaterIcon(user.icon);
                            chat.setChaterBody(user.toJsonString());
                            chat.setChaterType(messageModel.getTargetType());
                            chat.setLastMsg(messageModel.toJsonString());
                            chat.setTime(messageModel.getTime());

                            // If the chat row cannot be stored the message fails before any file
                            // work is queued.
                            boolean result2 = account.getLocalChatStore().updateOrInsertChat(chat);
                            if (result2 == false) {
                                sendFail(account, messageModel, new ClientException("saveChat error"));
                            } else {
                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                                // Sampling and upload run as a task on the IO queue; each row
                                // update that follows them is queued back onto the DB queue.
                                runToAsyncCommandQueueWithIO(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Filled by MessageUtils.getImageMessageWidthAndHeight
                                            // with the thumbnail target size derived from the
                                            // source size.
                                            final int widthAndHeight[] = new int[2];
                                            // The file must still exist here; if it was removed
                                            // the http test also fails and the message ends with
                                            // "attachment is error".
                                            if (uri.toString().startsWith("file") && FileUtils.checkFile(new File(uri.getPath()))) {
                                                int[] bitmapSize = BitmapUtils.getBitmapSize(new File(uri.getPath()));
                                                MessageUtils.getImageMessageWidthAndHeight(BaseApplication.app, widthAndHeight, bitmapSize[0], bitmapSize[1]);

                                                // Two local copies are prepared: a thumbnail sampled
                                                // to the computed size and a full image capped at
                                                // 1080x1080; either can be the unsampled source file
                                                // when it is already within bounds.
                                                File imageThumbFile = getSampleImageFile(account, uri.getPath(), widthAndHeight[0], widthAndHeight[1]);

                                                File imageFile = getSampleImageFile(account, uri.getPath());
                                                // Both files must exist, otherwise the message fails
                                                // without uploading anything.
                                                if (FileUtils.checkFile(imageFile) && FileUtils.checkFile(imageThumbFile)) {
                                                    int[] bitmapSize1 = BitmapUtils.getBitmapSize(imageFile);
                                                    JSONObject jobMsg = new JSONObject();
                                                    // size now describes the image that is uploaded, so
                                                    // a source larger than 1080x1080 is stored with the
                                                    // sampled file's size rather than its own.
                                                    jobMsg.put("size", bitmapSize1[0] + "," + bitmapSize1[1]);

                                                    messageModel.setMsg(jobMsg.toString());
                                                    // attachment holds two file URIs joined by a comma,
                                                    // full image first and thumbnail second;
                                                    // reloadImageMessageBean reparses them so the bean
                                                    // matches before UpdateMessageEvent is posted.
                                                    messageModel.setAttachment(Uri.fromFile(imageFile).toString() + "," + Uri.fromFile(imageThumbFile).toString());
                                                    account.getLocalMessageStore().updateMessage(messageModel);
                                                    messageModel.reloadImageMessageBean(BaseApplication.app);

                                                    EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));

                                                    // Only the full image is uploaded, under the flag so
                                                    // its progress is tracked; the thumbnail stays
                                                    // local. The numeric arguments are passed to
                                                    // UploadController unchanged.
                                                    UploadController.getInstance().uploadFile(account, 1, 1, imageFile.getAbsolutePath(), flag,
                                                            new Listener<String>() {
                                                        @Override
                                                        public void onNext(Controller controller, final String result, Object... otherResults) {
                                                            // The success callback does not write the row
                                                            // itself; it queues the update and the push on the
                                                            // DB queue like every other row change in this
                                                            // class.
                                                            runToAsyncCommandQueueWithDB(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // attachmentBackUp stores the returned URL next to
                                                                        // the local attachment, which is kept as it is.
                                                                        messageModel.setAttachmentBackUp(result);
                                                                        account.getLocalMessageStore().updateMessage(messageModel);

                                                                        EventBusUtil.getInstance().getMessageEventBus()
                                                                                .post(new ChatAttachmentUploadEvent(1, user.uid, flag, 1.0F));

                                                                        SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                                                        requestBody.flag = messageModel.getFlag();
                                                                        requestBody.msgtype = messageModel.getTargetType();
                                                                        requestBody.targetid = messageModel.getTargetId();
                                                                        requestBody.type = messageModel.getType();
                                                                        requestBody.content = messageModel.getMsg();
                                                                        // The server receives the uploaded URL as
                                                                        // attachment, not the local comma-joined pair.
                                                                        requestBody.attachment = result;
                                                                        SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                                                        MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                                                                    } catch (ClientException e) {
                                                                        sendFail(account, messageModel, e);
                                                                    } catch (Exception e) {
                                                                        sendFail(account, messageModel, new ClientException(e));
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(Controller controller, ClientException error) {
                                                            // Removing the key makes getUploadFileProgress
                                                            // return -1 again for this flag before the failure
                                                            // is recorded.
                                                            mFileUploadProgress.remove(flag);
                                                            sendFail(account, messageModel, error);
                                                        }

                                                        @Override
                                                        public void onComplete(Controller controller) {
                                                            mFileUploadProgress.remove(flag);
                                                        }
                                                    }, new ProgressListener() {
                                                        // Per-upload throttle state: a progress value is
                                                        // passed on only once it reaches the last passed
                                                        // value plus 0.02, or equals 1.
                                                        private float progressThreshold = 0;

                                                        @Override
                                                        public void onProgress(Controller controller, float progress) {
                                                            // Worked case: with threshold 0, a report of 0.01
                                                            // passes and sets 0.03, 0.02 is dropped, 0.03 passes
                                                            // and sets 0.05, and 1.0 always passes; this keeps
                                                            // the events to about fifty per upload.
                                                            if (progress >= progressThreshold || progress == 1) {
                                                                progressThreshold = progress + 0.02f;

                                                                mFileUploadProgress.put(flag, progress);
                                                                EventBusUtil.getInstance().getMessageEventBus()
                                                                        .post(new ChatAttachmentUploadEvent(1, user.uid, flag, progress));
                                                            }
                                                        }
                                                    });

                                                } else {
                                                    sendFail(account, messageModel, new ClientException("resendMessage fail, attachment is null"));
                                                }
                                            } else if (uri.toString().startsWith("http")) {
                                                // An http image needs no upload: the given URL is
                                                // stored as attachmentBackUp, progress is reported
                                                // as complete and the message is pushed.
                                                runToAsyncCommandQueueWithDB(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            messageModel.setAttachmentBackUp(uri.toString());
                                                            account.getLocalMessageStore().updateMessage(messageModel);

                                                            EventBusUtil.getInstance().getMessageEventBus()
                                                                    .post(new ChatAttachmentUploadEvent(1, user.uid, flag, 1.0F));

                                                            SendMessageRequestBody requestBody = new SendMessageRequestBody();

                                                            requestBody.flag = messageModel.getFlag();
                                                            requestBody.msgtype = messageModel.getTargetType();
                                                            requestBody.targetid = messageModel.getTargetId();
                                                            requestBody.type = messageModel.getType();
                                                            requestBody.content = messageModel.getMsg();
                                                            // attachment was set to this same URL before the
                                                            // save, so the push carries the http address.
                                                            requestBody.attachment = messageModel.getAttachment();
                                                            SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                                            MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                                                        } catch (ClientException e) {
                                                            sendFail(account, messageModel, e);
                                                        } catch (Exception e) {
                                                            sendFail(account, messageModel, new ClientException(e));
                                                        }
                                                    }
                                                });
                                            } else {
                                                // Reached for a file URI whose file no longer
                                                // exists, since the scheme itself was already
                                                // checked in the DB task.
                                                sendFail(account, messageModel, new ClientException("attachment is error"));
                                            }
                                        } catch (ClientException e) {
                                            // Exceptions from sampling, size reading or JSON
                                            // building in the IO task also end in sendFail.
                                            sendFail(account, messageModel, e);
                                        } catch (Exception e) {
                                            sendFail(account, messageModel, new ClientException(e));
                                        }
                                    }
                                });
                            }
                        }
                    } catch (ClientException e) {
                        sendFail(account, messageModel, e);
                    } catch (Exception e) {
                        sendFail(account, messageModel, new ClientException(e));
                    }
                }
            });
        }

        return success;
    }

    /**发送语音消息**/
    public boolean sendVoiceMessageToUser(final Account account, final UserBean user, final Uri attachmentUri, final long recordTime) {

        // Returns true when account, user and attachmentUri are non-null; recordTime is in
        // milliseconds.
        boolean success = false;

        if (account != null && user != null && attachmentUri != null) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    final MessageModel messageModel = new MessageModel();
                    final long flag = System.nanoTime();
                    messageModel.setFlag(flag);
                    messageModel.setUser("ME");
                    messageModel.setIsSend(1);
                    messageModel.setTargetType(1);
                    messageModel.setStatus(4);
                    messageModel.setTime(System.currentTimeMillis() + BaseApplication.sysTimeDifference);
                    messageModel.setType(3);
                    // The attachment starts as the given URI and is replaced below when a .tmp
                    // recording is converted.
                    messageModel.setAttachment(attachmentUri.toString());
                    messageModel.setTargetId(user.uid);
                    try {
                        JSONObject jobMsg = new JSONObject();
                        // time is stored in whole seconds as a string by integer division: 5300 ms
                        // becomes "5" and 900 ms becomes "0".
                        jobMsg.put("time", String.valueOf(recordTime / 1000));

                        messageModel.setMsg(jobMsg.toString());

                        long result = account.getLocalMessageStore().saveMessage(messageModel);
                        if (result < 0) {
                            sendFail(account, messageModel, new ClientException("saveMessage error"));
                        } else {
                            EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                            // 保存对话
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(1,
                                    user.uid);

                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(1);
                                chat.setChaterId(user.uid);
                            }

                            chat.setChaterName(user.getDisplayName());
                            chat.setChaterIcon(user.icon);
                            chat.setChaterBody(user.toJsonString());
                            chat.setChaterType(messageModel.getTargetType());
                            chat.setLastMsg(messageModel.toJsonString());
                            chat.setTime(messageModel.getTime());

                            boolean result2 = account.getLocalChatStore().updateOrInsertChat(chat);
                            if (result2 == false) {
                                sendFail(account, messageModel, new ClientException("saveChat error"));
                            } else {
                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                                runToAsyncCommandQueueWithIO(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A file URI is converted or used as it is depending
                                            // on its extension, an http URI is pushed without
                                            // upload, and any other scheme fails.
                                            if (attachmentUri.toString().startsWith("file")) {
                                                final File uploadFile;
                                                // A .tmp recording is converted into an .mp3 beside
                                                // it with the same base name, e.g. rec1.tmp gives
                                                // rec1.mp3; an existing rec1.mp3 is deleted first so
                                                // the converter writes a fresh file.
                                                if (attachmentUri.getPath().endsWith(".tmp")) {
                                                    File tempRecordFile = new File(attachmentUri.getPath());
                                                    File recordFile = new File(tempRecordFile.getParentFile(), Helper
                                                            .getFileNameNoExtension(tempRecordFile.getName()) + ".mp3");

                                                    recordFile.delete();

                                                    AudioRecorder.converToMp3(tempRecordFile, recordFile);

                                                    // The row then points at the .mp3, and
                                                    // reloadVoiceMessageBean plus UpdateMessageEvent
                                                    // publish the change before the upload starts.
                                                    messageModel.setAttachment(Uri.fromFile(recordFile).toString());

                                                    account.getLocalMessageStore().updateMessage(messageModel);
                                                    messageModel.reloadVoiceMessageBean();

                                                    EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));

                                                    uploadFile = recordFile;
                                                } else if (attachmentUri.getPath().endsWith(".mp3")) {
                                                    uploadFile = new File(attachmentUri.getPath());
                                                } else {
                                                    sendFail(account, messageModel, new ClientException("attachment is error"));
                                                    return;
                                                }

                                                if (FileUtils.checkFile(uploadFile)) {
                                                    // Voice uploads pass no flag and no progress
                                                    // listener, so they never enter mFileUploadProgress
                                                    // and getUploadFileProgress stays -1 for them.
                                                    UploadController.getInstance().uploadFile(account, 2, 1, uploadFile.getAbsolutePath(),
                                                            new Listener<String>() {
                                                        @Override
                                                        public void onNext(Controller controller, final String result, Object... otherResults) {
                                                            runToAsyncCommandQueueWithDB(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // The uploaded URL goes into attachmentBackUp and is
                                                                        // pushed as attachment while msg keeps the seconds
                                                                        // JSON; unlike images and video, no
                                                                        // ChatAttachmentUploadEvent is posted.
                                                                        messageModel.setAttachmentBackUp(result);
                                                                        account.getLocalMessageStore().updateMessage(messageModel);

                                                                        SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                                                        requestBody.flag = messageModel.getFlag();
                                                                        requestBody.msgtype = messageModel.getTargetType();
                                                                        requestBody.targetid = messageModel.getTargetId();
                                                                        requestBody.type = messageModel.getType();
                                                                        requestBody.content = messageModel.getMsg();
                                                                        requestBody.attachment = result;

                                                                        SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                                                        MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                                                                    } catch (ClientException e) {
                                                                        sendFail(account, messageModel, e);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(Controller controller, ClientException error) {
                                                            // Upload errors go straight to sendFail; there is no
                                                            // progress entry to remove.
                                                            sendFail(account, messageModel, error);
                                                        }
                                                    });
                                                } else {
                                                    sendFail(account, messageModel, new ClientException("attachment error"));
                                                }
                                            } else if (attachmentUri.toString().startsWith("http")) {
                                                runToAsyncCommandQueueWithDB(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // For an http URI the same address serves as
                                                            // attachment and attachmentBackUp and is pushed
                                                            // unchanged.
                                                            messageModel.setAttachmentBackUp(attachmentUri.toString());
                                                            account.getLocalMessageStore().updateMessage(messageModel);

                                                            SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                                            requestBody.flag = messageModel.getFlag();
                                                            requestBody.msgtype = messageModel.getTargetType();
                                                            requestBody.targetid = messageModel.getTargetId();
                                                            requestBody.type = messageModel.getType();
                                                            requestBody.content = messageModel.getMsg();
                                                            requestBody.attachment = attachmentUri.toString();
                                                            SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                                            MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                                                        } catch (ClientException e) {
                                                            sendFail(account, messageModel, e);
                                                        }
                                                    }
                                                });
                                            } else {
                                                sendFail(account, messageModel, new ClientException("resendMessage fail, attachment is not local file"));
                                            }
                                        } catch (ClientException e) {
                                            sendFail(account, messageModel, e);
                                        } catch (Exception e) {
                                            sendFail(account, messageModel, new ClientException(e));
                                        }
                                    }
                                });
                            }
                        }
                    } catch (ClientException e) {
                        sendFail(account, messageModel, e);
                    } catch (Exception e) {
                        sendFail(account, messageModel, new ClientException(e));
                    }
                }
            });
        }

        return success;
    }

    /**发送视频消息**/
    public boolean sendVideoMessageToUser(final Account account, final UserBean user, final String url, final String thumb) {
        // Returns true when account and user are non-null and url is not empty; thumb may be null
        // or empty and is stored as the attachment as given.
        boolean success = false;

        if (account != null && user != null && !TextUtils.isEmpty(url)) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    final long flag = System.nanoTime();

                    final MessageModel messageModel = new MessageModel();
                    messageModel.setFlag(flag);
                    messageModel.setUser("ME");
                    messageModel.setIsSend(1);
                    messageModel.setTargetType(1);
                    messageModel.setStatus(4);
                    messageModel.setTime(System.currentTimeMillis() + BaseApplication.sysTimeDifference);
                    messageModel.setType(4);
                    messageModel.setTargetId(user.uid);
                    messageModel.setAttachment(thumb);
                    try {
                        // msg starts as the JSON object {"url": url} serialised through GsonUtils;
                        // it is rewritten once the local file is known and again after the
                        // uploads.
                        Map<String, Object> uploadImageEntry = new HashMap<>();
                        uploadImageEntry.put("url", url);

                        messageModel.setMsg(GsonUtils.getInstance().parseIfNull(uploadImageEntry));

                        long result = account.getLocalMessageStore().saveMessage(messageModel);
                        if (result < 0) {
                            sendFail(account, messageModel, new ClientException("saveMessage error"));
                        } else {
                            EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                            // 保存对话
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(1,
                                    user.uid);

                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(1);
                                chat.setChaterId(user.uid);
                            }

                            chat.setChaterName(user.getDisplayName());
                            chat.setChaterIcon(user.icon);
                            chat.setChaterBody(user.toJsonString());
                            chat.setChaterType(messageModel.getTargetType());
                            chat.setLastMsg(messageModel.toJsonString());
                            chat.setTime(messageModel.getTime());

                            boolean result2 = account.getLocalChatStore().updateOrInsertChat(chat);
                            if (result2 == false) {
                                sendFail(account, messageModel, new ClientException("saveChat error"));
                            } else {
                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                                // The url is parsed to a Uri once; a null result keeps the local
                                // .mp4 test and the http test below false.
                                final Uri uri = UriUtils.parseUri(url);
                                // Because && binds tighter than ||, this branch is taken either
                                // for a parsed file URL ending in .mp4 or for any url containing
                                // ".ts" after its first character, whether or not it parsed.
                                if (uri != null && url.startsWith("file") && url.endsWith(".mp4")
                                        || url.indexOf(".ts") > 0) {
                                    // 视频文件
                                    File videoFile = null;
                                    // Inside, a local .mp4 is used in place, while a url ending in
                                    // .ts is joined by FFMpegUtils into a new nanoTime-named .mp4
                                    // in the video record temp dir; a url that only contains .ts
                                    // leaves videoFile null.
                                    if (uri != null && url.startsWith("file") && url.endsWith(".mp4")) {
                                        videoFile = new File(uri.getPath());
                                    } else if (url.endsWith(".ts")) {

                                        videoFile = new File(BaseApplication.app.getVideoRecordTmpDir().getAbsolutePath(), System.nanoTime() + ".mp4");
                                        boolean success = FFMpegUtils.concatVideoParts(url, videoFile.getAbsolutePath());

                                        // A failed join deletes the partial output and nulls
                                        // videoFile, so the check below fails the message.
                                        if (!success) {
                                            videoFile.delete();
                                            videoFile = null;
                                        }
                                    }

                                    final File newVideoFile = videoFile;
                                    // A missing local .mp4, a failed join or a .ts url that does
                                    // not end in .ts all end here as "video encode error".
                                    if (FileUtils.checkFile(newVideoFile)) {

                                        // The thumbnail goes to the image temp dir as a
                                        // nanoTime-named .jpg; the FFmpeg capture at "320x240" is
                                        // tried first, and a 320x240 frame decoded through
                                        // BitmapUtils and saved to the same file is the fallback.
                                        final File thumbTmpFile = new File(BaseApplication.app.getImageTmpDir(), System.nanoTime() + ".jpg");

                                        boolean success = FFMpegUtils.captureThumbnail(newVideoFile.getAbsolutePath(), thumbTmpFile.getAbsolutePath(), "320x240");
                                        if (!success) {
                                            Bitmap videoThumbnail = BitmapUtils.getVideoThumbnail(newVideoFile.getAbsolutePath(), 320,
                                                    240);
                                            // If both attempts fail the thumbnail file may not
                                            // exist; that case is handled after the video upload
                                            // by pushing without a thumbnail.
                                            if (videoThumbnail != null && !videoThumbnail.isRecycled()) {
                                                BitmapUtils.saveBitmap(thumbTmpFile, videoThumbnail);
                                                videoThumbnail.recycle();
                                            }
                                        }

                                        Map<String, Object> uploadImageEntry2 = new HashMap<>();
                                        // Before upload, msg points at the local .mp4, the joined
                                        // file for .ts input, and attachment at the local
                                        // thumbnail, replacing the url and thumb first saved.
                                        uploadImageEntry2.put("url", Uri.fromFile(newVideoFile).toString());
                                        messageModel.setMsg(GsonUtils.getInstance().parseIfNull(uploadImageEntry2));

                                        messageModel.setAttachment(Uri.fromFile(thumbTmpFile).toString());
                                        account.getLocalMessageStore().updateMessage(messageModel);
                                        messageModel.reloadVideoMessageBean();

                                        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));

                                        // Uploads run as a further IO task, after the row has been
                                        // updated and UpdateMessageEvent posted.
                                        runToAsyncCommandQueueWithIO(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (FileUtils.checkFile(newVideoFile)) {
                                                        // Video and thumbnail are uploaded one after the
                                                        // other under the same flag, the thumbnail starting
                                                        // only from the video's success callback, so one
                                                        // progress key covers both.
                                                        UploadController.getInstance().uploadFile(account, 3, 1, newVideoFile.getAbsolutePath(), flag,
                                                                new Listener<String>() {
                                                                    @Override
                                                                    public void onNext(Controller controller, final String videoUrl, Object... otherResults) {
                                                                        // The thumbnail file is checked only now, after the
                                                                        // video is up.
                                                                        if (FileUtils.checkFile(thumbTmpFile)) {
                                                                            UploadController.getInstance().uploadFile(account, 1, 1, thumbTmpFile.getAbsolutePath(), flag, new Listener<String>() {
                                                                                @Override
                                                                                public void onNext(Controller controller, final String thumbUrl, Object... otherResults) {
                                                                                    runToAsyncCommandQueueWithDB(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            try {
                                                                                                Map<String, Object> uploadImageEntry = new HashMap<>();
                                                                                                // The final msg keeps the local file as url and adds
                                                                                                // the uploaded video URL as urlBackup, while
                                                                                                // attachmentBackUp takes the thumbnail URL.
                                                                                                uploadImageEntry.put("url", Uri.fromFile(newVideoFile).toString());
                                                                                                uploadImageEntry.put("urlBackup", videoUrl);

                                                                                                messageModel.setMsg(GsonUtils.getInstance().parseIfNull(uploadImageEntry));
                                                                                                messageModel.setAttachmentBackUp(thumbUrl);
                                                                                                account.getLocalMessageStore().updateMessage(messageModel);

                                                                                                EventBusUtil.getInstance().getMessageEventBus()
                                                                                                        .post(new ChatAttachmentUploadEvent(1, user.uid, flag, 1.0F));

                                                                                                // The server gets only {"url": videoUrl} as content
                                                                                                // and the thumbnail URL as attachment; no local
                                                                                                // paths are pushed.
                                                                                                Map<String, Object> body = new HashMap<>();
                                                                                                body.put("url", videoUrl);

                                                                                                SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                                                                                requestBody.flag = messageModel.getFlag();
                                                                                                requestBody.msgtype = messageModel.getTargetType();
                                                                                                requestBody.targetid = messageModel.getTargetId();
                                                                                                requestBody.type = messageModel.getType();
                                                                                                requestBody.content = body;
                                                                                                requestBody.attachment = thumbUrl;

                                                                                                SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                                                                                MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                                                                                            } catch (ClientException e) {
                                                                                                sendFail(account, messageModel, e);
                                                                                            } catch (Exception e) {
                                                                                                sendFail(account, messageModel, new ClientException(e));
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }

                                                                                @Override
                                                                                public void onError(Controller controller, ClientException error) {
                                                                                    // A thumbnail upload error clears the shared key and
                                                                                    // fails the whole message even though the video
                                                                                    // itself was uploaded.
                                                                                    mFileUploadProgress.remove(flag);
                                                                                    sendFail(account, messageModel, error);
                                                                                }

                                                                                @Override
                                                                                public void onComplete(Controller controller) {
                                                                                    mFileUploadProgress.remove(flag);
                                                                                }
                                                                            }, new ProgressListener() {
                                                                                private float progressThreshold = 0;

                                                                                @Override
                                                                                public void onProgress(Controller controller, float progress) {
                                                                                    // 缩略图上传占后半段进度
                                                                                    float newProgress = 0.5f + progress / 2;

                                                                                    // This listener keeps its own threshold starting at
                                                                                    // 0, so the first thumbnail report, which is at
                                                                                    // least 0.5, always passes.
                                                                                    if (newProgress >= progressThreshold || newProgress == 1) {
                                                                                        progressThreshold = newProgress + 0.02f;

                                                                                        mFileUploadProgress.put(flag, newProgress);
                                                                                        EventBusUtil.getInstance().getMessageEventBus()
                                                                                                .post(new ChatAttachmentUploadEvent(1, user.uid, flag, newProgress));
                                                                                    }
                                                                                }
                                                                            });

                                                                        } else {
                                                                            // 缩略图丢失时只发送视频地址
                                                                            runToAsyncCommandQueueWithDB(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Map<String, Object> uploadImageEntry = new HashMap<>();
                                                                                        // With no thumbnail, msg url becomes "" and only
                                                                                        // urlBackup names the video, and attachmentBackUp is
                                                                                        // emptied; the local attachment set earlier stays in
                                                                                        // the row.
                                                                                        uploadImageEntry.put("url", "");
                                                                                        uploadImageEntry.put("urlBackup", videoUrl);

                                                                                        messageModel.setMsg(GsonUtils.getInstance().parseIfNull(uploadImageEntry));
                                                                                        messageModel.setAttachmentBackUp("");
                                                                                        account.getLocalMessageStore().updateMessage(messageModel);

                                                                                        EventBusUtil.getInstance().getMessageEventBus()
                                                                                                .post(new ChatAttachmentUploadEvent(1, user.uid, flag, 1.0F));

                                                                                        Map<String, Object> body = new HashMap<>();
                                                                                        body.put("url", videoUrl);

                                                                                        SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                                                                        requestBody.flag = messageModel.getFlag();
                                                                                        requestBody.msgtype = messageModel.getTargetType();
                                                                                        requestBody.targetid = messageModel.getTargetId();
                                                                                        requestBody.type = messageModel.getType();
                                                                                        requestBody.content = body;
                                                                                        // attachment is pushed as an empty string rather
                                                                                        // than left unset.
                                                                                        requestBody.attachment = "";

                                                                                        SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                                                                        MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                                                                                    } catch (ClientException e) {
                                                                                        sendFail(account, messageModel, e);
                                                                                    } catch (Exception e) {
                                                                                        sendFail(account, messageModel, new ClientException(e));
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(Controller controller, ClientException error) {
                                                                        // A failed video upload removes the key and fails
                                                                        // the message; the thumbnail upload is then never
                                                                        // started.
                                                                        mFileUploadProgress.remove(flag);
                                                                        sendFail(account, messageModel, error);
                                                                    }

                                                                    @Override
                                                                    public void onComplete(Controller controller) {
                                                                        mFileUploadProgress.remove(flag);
                                                                    }
                                                                }, new ProgressListener() {
                                                                    private float progressThreshold = 0;

                                                                    @Override
                                                                    public void onProgress(Controller controller, float progress) {
                                                                        // 视频上传占前半段进度
                                                                        float newProgress = progress / 2;

                                                                        if (newProgress >= progressThreshold || newProgress == 1) {
                                                                            progressThreshold = newProgress + 0.02f;

                                                                            mFileUploadProgress.put(flag, newProgress);
                                                                            EventBusUtil.getInstance().getMessageEventBus()
                                                                                    .post(new ChatAttachmentUploadEvent(1, user.uid, flag, newProgress));
                                                                        }
                                                                    }
                                                                });
                                                    } else {
                                                        sendFail(account, messageModel, new ClientException("attachment error"));
                                                    }
                                                } catch (ClientException e) {
                                                    sendFail(account, messageModel, e);
                                                } catch (Exception e) {
                                                    sendFail(account, messageModel, new ClientException(e));
                                                }
                                            }
                                        });
                                    } else {
                                        sendFail(account, messageModel, new ClientException("resendMessage fail, video encode error"));
                                    }


                                } else if (uri != null && url.startsWith("http")) {
                                    // An http video is not uploaded: msg keeps the URL,
                                    // attachmentBackUp is emptied, and the passed thumb, stored as
                                    // attachment, is pushed as attachment with the url map as
                                    // content.
                                    runToAsyncCommandQueueWithDB(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Map<String, Object> uploadImageEntry = new HashMap<>();
                                                uploadImageEntry.put("url", uri.toString());
                                                messageModel.setMsg(GsonUtils.getInstance().parseIfNull(uploadImageEntry));
                                                messageModel.setAttachmentBackUp("");
                                                account.getLocalMessageStore().updateMessage(messageModel);

                                                EventBusUtil.getInstance().getMessageEventBus()
                                                        .post(new ChatAttachmentUploadEvent(1, user.uid, flag, 1.0F));

                                                SendMessageRequestBody requestBody = new SendMessageRequestBody();

                                                requestBody.flag = messageModel.getFlag();
                                                requestBody.msgtype = messageModel.getTargetType();
                                                requestBody.targetid = messageModel.getTargetId();
                                                requestBody.type = messageModel.getType();
                                                requestBody.content = uploadImageEntry;
                                                requestBody.attachment = messageModel.getAttachment();
                                                SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                                MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                                            } catch (ClientException e) {
                                                sendFail(account, messageModel, e);
                                            } catch (Exception e) {
                                                sendFail(account, messageModel, new ClientException(e));
                                            }
                                        }
                                    });

                                } else {
                                    sendFail(account, messageModel, new ClientException("attachment error"));
                                }
                            }
                        }
                    } catch (ClientException e) {
                        sendFail(account, messageModel, e);
                    } catch (Exception e) {
                        sendFail(account, messageModel, new ClientException(e));
                    }
                }
            });
        }

        return success;
    }

    /**发送名片消息**/
    public boolean sendPetCardMessageToUser(final Account account, final UserBean user, final PetCard petCard) {
        // Returns true when account, user and petCard are non-null; petCard.pet is only used
        // inside the task.
        boolean success = false;
        if (account != null && user != null && petCard != null) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    final long flag = System.nanoTime();
                    final MessageModel messageModel = new MessageModel();

                    // 名片中的uid设为当前用户
                    petCard.pet.uid = account.getUid();

                    messageModel.setFlag(flag);
                    messageModel.setIsSend(1);
                    messageModel.setTargetType(1);
                    messageModel.setStatus(4);
                    messageModel.setUser("ME");
                    messageModel.setTime(System.currentTimeMillis() + BaseApplication.sysTimeDifference);
                    messageModel.setType(7);
                    // msg stores the whole pet as JSON after its uid was replaced;
                    // updatePetCardMessagePetInfo later rewrites this msg for every card of the
                    // same pet id.
                    messageModel.setMsg(petCard.pet.toJsonString());
                    messageModel.setTargetId(user.uid);
                    try {
                        long result = account.getLocalMessageStore().saveMessage(messageModel);
                        if (result < 0) {
                            sendFail(account, messageModel, new ClientException("saveMessage error"));
                        } else {
                            EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                            // 保存对话
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(1,
                                    user.uid);

                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(1);
                                chat.setChaterId(user.uid);
                            }

                            chat.setChaterName(user.getDisplayName());
                            chat.setChaterIcon(user.icon);
                            chat.setChaterBody(user.toJsonString());
                            chat.setChaterType(messageModel.getTargetType());
                            chat.setLastMsg(messageModel.toJsonString());
                            chat.setTime(messageModel.getTime());

                            boolean result2 = account.getLocalChatStore().updateOrInsertChat(chat);
                            if (result2 == false) {
                                sendFail(account, messageModel, new ClientException("saveChat error"));
                            } else {
                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                                // Only the pet id is pushed as content; the full pet JSON stays in
                                // the local row.
                                Map<String, Object> requestBodyContent = new HashMap<>();
                                requestBodyContent.put("petId", petCard.pet.id);

                                SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                requestBody.flag = messageModel.getFlag();
                                requestBody.msgtype = messageModel.getTargetType();
                                requestBody.targetid = messageModel.getTargetId();
                                requestBody.type = messageModel.getType();
                                requestBody.content = requestBodyContent;

                                SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                            }
                        }
                    } catch (ClientException e) {
                        sendFail(account, messageModel, e);
                    } catch (Exception e) {
                        sendFail(account, messageModel, new ClientException(e));
                    }
                }
            });
        }

        return success;
    }

    /**发送位置消息**/
    public boolean sendLocationMessageToUser(final Account account, final UserBean user, final Location location) {
        // Returns true when account, user and location are non-null.
        boolean success = false;
        if (account != null && user != null && location != null) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    final long flag = System.nanoTime();
                    final MessageModel messageModel = new MessageModel();

                    messageModel.setFlag(flag);
                    messageModel.setIsSend(1);
                    messageModel.setTargetType(1);
                    messageModel.setStatus(4);
                    messageModel.setUser("ME");
                    messageModel.setTime(System.currentTimeMillis() + BaseApplication.sysTimeDifference);
                    messageModel.setType(5);
                    messageModel.setTargetId(user.uid);
                    // The same content map is serialised into msg and later pushed as the request
                    // content, so the stored and pushed lat, lng and address match.
                    Map<String, Object> content = new HashMap<>();
                    content.put("lat", location.lat);
                    content.put("lng", location.lng);
                    content.put("address", location.address);
                    messageModel.setMsg(GsonUtils.getInstance().parseIfNull(content));
                    try {
                        long result = account.getLocalMessageStore().saveMessage(messageModel);
                        if (result < 0) {
                            sendFail(account, messageModel, new ClientException("saveMessage error"));
                        } else {
                            EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                            // 保存对话
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(1,
                                    user.uid);

                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(1);
                                chat.setChaterId(user.uid);
                            }

                            chat.setChaterName(user.getDisplayName());
                            chat.setChaterIcon(user.icon);
                            chat.setChaterBody(user.toJsonString());
                            chat.setChaterType(messageModel.getTargetType());
                            chat.setLastMsg(messageModel.toJsonString());
                            chat.setTime(messageModel.getTime());

                            boolean result2 = account.getLocalChatStore().updateOrInsertChat(chat);
                            if (result2 == false) {
                                sendFail(account, messageModel, new ClientException("saveChat error"));
                            } else {
                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                                SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                requestBody.flag = messageModel.getFlag();
                                requestBody.msgtype = messageModel.getTargetType();
                                requestBody.targetid = messageModel.getTargetId();
                                requestBody.type = messageModel.getType();
                                requestBody.content = content;

                                SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                            }
                        }
                    } catch (ClientException e) {
                        sendFail(account, messageModel, e);
                    } catch (Exception e) {
                        sendFail(account, messageModel, new ClientException(e));
                    }
                }
            });
        }

        return success;
    }

    /**
     * 发送图片表情消息
     */
    public boolean sendStickerFaceMessageToUser(final Account account, final UserBean user, final MapFace mapFace) {
        // Returns true when account, user and mapFace are non-null; no upload happens, the
        // attachmentUri is stored and pushed as given.
        boolean success = false;
        if (account != null && user != null && mapFace != null) {

            success = true;

            runToAsyncCommandQueueWithDB(new Runnable() {
                @Override
                public void run() {
                    final long flag = System.nanoTime();
                    final MessageModel messageModel = new MessageModel();

                    messageModel.setFlag(flag);
                    messageModel.setIsSend(1);
                    messageModel.setTargetType(1);
                    messageModel.setStatus(4);
                    messageModel.setUser("ME");
                    messageModel.setTime(System.currentTimeMillis() + BaseApplication.sysTimeDifference);
                    messageModel.setType(9);
                    // msg stores the whole MapFace as JSON, while the push carries only mapsId,
                    // picId and name, plus the attachment.
                    messageModel.setMsg(mapFace.toJsonString());
                    messageModel.setAttachment(mapFace.attachmentUri);
                    messageModel.setTargetId(user.uid);
                    try {
                        long result = account.getLocalMessageStore().saveMessage(messageModel);
                        if (result < 0) {
                            sendFail(account, messageModel, new ClientException("saveMessage error"));
                        } else {
                            EventBusUtil.getInstance().getMessageEventBus().post(new SaveMessageEvent(messageModel));

                            // 保存对话
                            ChatModel chat = account.getLocalChatStore().getChatByChaterId(1,
                                    user.uid);

                            if (chat == null) {
                                chat = new ChatModel();
                                chat.setChaterType(1);
                                chat.setChaterId(user.uid);
                            }

                            chat.setChaterName(user.getDisplayName());
                            chat.setChaterIcon(user.icon);
                            chat.setChaterBody(user.toJsonString());
                            chat.setChaterType(messageModel.getTargetType());
                            chat.setLastMsg(messageModel.toJsonString());
                            chat.setTime(messageModel.getTime());

                            boolean result2 = account.getLocalChatStore().updateOrInsertChat(chat);
                            if (result2 == false) {
                                sendFail(account, messageModel, new ClientException("saveChat error"));
                            } else {
                                EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                                Map<String, Object> requestBodyContent = new HashMap<>();
                                requestBodyContent.put("mapsId", mapFace.mapsId);
                                requestBodyContent.put("picId", mapFace.picId);
                                requestBodyContent.put("name", mapFace.name);

                                SendMessageRequestBody requestBody = new SendMessageRequestBody();
                                requestBody.flag = messageModel.getFlag();
                                requestBody.msgtype = messageModel.getTargetType();
                                requestBody.attachment = messageModel.getAttachment();
                                requestBody.targetid = messageModel.getTargetId();
                                requestBody.type = messageModel.getType();
                                requestBody.content = requestBodyContent;

                                SocketMessage socketMessage = SocketMessage.getSendRequestMessage(requestBody);

                                MessagePushController.getInstance().sendChatMessage(account, flag, socketMessage);
                            }
                        }
                    } catch (ClientException e) {
                        sendFail(account, messageModel, e);
                    } catch (Exception e) {
                        sendFail(account, messageModel, new ClientException(e));
                    }
                }
            });
        }

        return success;
    }

    /**下载语音文件**/
    public void downloadVoiceFile(final Account account, final String url, final Listener<File> listener) {
        // The controller is built from account, listener and url; callStart is raised when the
        // download reports pending, or at once for a null url.
        final Controller controller = new Controller(account, listener, url);

        if (url == null) {
            callStart(controller);
            callError(controller, new ClientException("下载失败"));
        } else {
            // The target is the path that CacheUtils.getCacheFile derives for this url from the
            // video cache proxy's config.
            File videoCacheFile = CacheUtils.getCacheFile(url, BaseApplication.app.getVideoCacheProxy().getConfig());
            final File videoCacheFileFinal = videoCacheFile;
            // Bytes are written to a sibling .tmp file and renamed into place only on completion,
            // so a stopped download leaves no partial file at the final path.
            final File videoCacheTmpFile = new File(videoCacheFile.getParentFile(), videoCacheFile.getName() + ".tmp");

            // Both files are deleted first, so every call downloads again even if a cached copy
            // already exists.
            videoCacheFile.delete();
            videoCacheTmpFile.delete();

            DownloadController.getInstance().download(url, videoCacheTmpFile, new DownloadController.DownloadListener() {
                @Override
                public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    callStart(controller);
                }

                // Connection, progress, block and retry callbacks are ignored, so the listener
                // gets no byte progress.
                @Override
                public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                }

                @Override
                public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                public void blockComplete(BaseDownloadTask task) {

                }

                @Override
                public void completed(BaseDownloadTask task) {
                    // The final file is removed again just before the rename because File.renameTo
                    // can fail when the destination exists on some platforms.
                    videoCacheFileFinal.delete();
                    // On a successful rename the listener gets the final file and then completion;
                    // if the rename fails both files are removed and an error is raised.
                    if (videoCacheTmpFile.renameTo(videoCacheFileFinal)) {
                        callNext(controller, videoCacheFileFinal);
                        callComplete(controller);
                    } else {
                        videoCacheFileFinal.delete();
                        videoCacheTmpFile.delete();

                        callError(controller, new ClientException("下载失败"));
                    }
                }

                @Override
                public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // A pause counts as failure: both files are removed and an error is raised.
                    videoCacheFileFinal.delete();
                    videoCacheTmpFile.delete();

                    callError(controller, new ClientException("下载失败"));
                }

                @Override
                public void error(BaseDownloadTask task, Throwable e) {
                    videoCacheFileFinal.delete();
                    videoCacheTmpFile.delete();

                    callError(controller, new ClientException("下载失败"));
                }

                @Override
                public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

                }

                @Override
                public void warn(BaseDownloadTask task) {
                    // warn raises an error but, unlike paused and error, leaves both files in
                    // place.
                    callError(controller, new ClientException("下载失败"));
                }
            });
        }
    }

    /**下载一条语音消息**/
    public void downloadVoideMessage(final Account account, final MessageModel messageModel, final Listener<File> listener) {
        // Same download flow as downloadVoiceFile, driven by the message's voiceUri, plus an
        // UpdateMessageEvent for the message on every outcome except pending.
        final Controller controller = new Controller(account, listener, messageModel);

        VoiceMessage voiceMessageBean = messageModel.getVoiceMessageBean();
        // A message without a voice bean fails at once, with callStart raised first so the
        // listener sees start before the error.
        if (voiceMessageBean == null) {
            callStart(controller);
            callError(controller, new ClientException("下载失败"));
        } else {
            // Only the bean's voiceUri is downloaded; voiceUriBackup is not consulted here.
            String url = voiceMessageBean.voiceUri.toString();
            File videoCacheFile = CacheUtils.getCacheFile(url, BaseApplication.app.getVideoCacheProxy().getConfig());
            final File videoCacheFileFinal = videoCacheFile;
            final File videoCacheTmpFile = new File(videoCacheFile.getParentFile(), videoCacheFile.getName() + ".tmp");

            videoCacheFile.delete();
            videoCacheTmpFile.delete();

            DownloadController.getInstance().download(url, videoCacheTmpFile, new DownloadController.DownloadListener() {
                @Override
                public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    callStart(controller);
                }

                @Override
                public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                }

                @Override
                public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                public void blockComplete(BaseDownloadTask task) {

                }

                @Override
                public void completed(BaseDownloadTask task) {
                    videoCacheFileFinal.delete();
                    if (videoCacheTmpFile.renameTo(videoCacheFileFinal)) {
                        // The event is posted before callNext, and on each failure path before
                        // callError.
                        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                        callNext(controller, videoCacheFileFinal);
                        callComplete(controller);
                    } else {
                        videoCacheFileFinal.delete();
                        videoCacheTmpFile.delete();
                        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                        callError(controller, new ClientException("下载失败"));
                    }
                }

                @Override
                public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    videoCacheFileFinal.delete();
                    videoCacheTmpFile.delete();
                    EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                    callError(controller, new ClientException("下载失败"));
                }

                @Override
                public void error(BaseDownloadTask task, Throwable e) {
                    videoCacheFileFinal.delete();
                    videoCacheTmpFile.delete();
                    EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                    callError(controller, new ClientException("下载失败"));
                }

                @Override
                public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

                }

                @Override
                public void warn(BaseDownloadTask task) {
                    EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                    callError(controller, new ClientException("下载失败"));
                }
            });
        }
    }

    /**获取用户间的聊天记录**/
    public Controller getMessagesForUser(final Account account, final UserBean targetUser, final int offset, final int limit, final Listener<List<MessageModel>> listener) {
        // callStart runs on the caller's thread before the query is queued, so the listener sees
        // start before this method returns.
        final Controller controller = new Controller(account, listener, targetUser, offset, limit);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads one page for chater type 1 and the user's uid with the given offset
                    // and limit; the order of the page is set by the store.
                    List<MessageModel> messagesResult = account.getLocalMessageStore().getMessages(1, targetUser.uid,
                            offset, limit);
                    if (messagesResult != null) {
                        callNext(controller, messagesResult);
                        callComplete(controller);
                    } else {
                        // A null list becomes an error with an empty message, while an empty list
                        // is still delivered through callNext.
                        callError(controller, new ClientException(""));
                    }
                } catch (ClientException e) {
                    // The store's exception is replaced by a new one with an empty message, so its
                    // detail does not reach the listener.
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**获取未读语音消息**/
    public Controller getUnReadVoiceMessageForUser(final Account account, final UserBean targetUser, final long id, final Listener<MessageModel> listener) {
        final Controller controller = new Controller(account, listener, targetUser, id);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // getReceiveMessageWithSomeArgs is called with 1, the user's uid, 3, id and 0,
                    // in that order; a null result is reported as an error.
                    MessageModel messageModel = account.getLocalMessageStore().getReceiveMessageWithSomeArgs(1, targetUser.uid,
                            3, id, 0);
                    if (messageModel != null) {
                        callNext(controller, messageModel);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException(""));
                    }
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**设置语音消息已读**/
    public Controller setReadedVoiceMessageForUser(final Account account, final UserBean targetUser, final long targetMessageId, final Listener<MessageModel> listener) {
        final Controller controller = new Controller(account, listener, targetUser, targetMessageId);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // setMessageForUserWithTag1 is called with the target message id and the value
                    // 1.
                    account.getLocalMessageStore().setMessageForUserWithTag1(targetMessageId, 1);
                    // With a null listener neither callNext nor callComplete is called, but the
                    // update above has still been made.
                    if (listener != null) {
                        callNext(controller, true);
                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**把正在发送中的消息状态重置为发送失败**/
    public Controller resetSendingMessageStatus(final Account account, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every outgoing row in status 4 and then every one in status 0 is set to -1
                    // and announced with an UpdateMessageEvent; two rows at 4 and one at 0 give
                    // three updates and three events. Rows in other statuses are untouched.
                    List<MessageModel> messageModels = account.getLocalMessageStore().getSendMessagesWithStatus(4);
                    for (MessageModel messageModel : messageModels) {
                        // Null entries in a result list are skipped.
                        if (messageModel != null) {
                            messageModel.setStatus(-1);
                            account.getLocalMessageStore().updateMessage(messageModel);

                            EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                        }
                    }

                    messageModels = account.getLocalMessageStore().getSendMessagesWithStatus(0);
                    for (MessageModel messageModel : messageModels) {
                        if (messageModel != null) {
                            messageModel.setStatus(-1);
                            account.getLocalMessageStore().updateMessage(messageModel);

                            EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
                        }
                    }

                    // Completion is reported once both passes are done, also when nothing matched.
                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * Rewrites msg in every pet-card message stored for pet.id, so those cards show the new pet
     * JSON, reporting true when at least one row was updated and false when none matched.
     */
    public Controller updatePetCardMessagePetInfo(final Account account, final PetBean pet, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, pet);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    List<MessageModel> messageModels = account.getLocalMessageStore().getPetCardMessageByPet(pet.id);
                    // A null and an empty result both report false as a normal result, not as an
                    // error.
                    if (messageModels == null || messageModels.isEmpty()) {
                        callNext(controller, false);
                        callComplete(controller);
                    } else {
                        for (MessageModel messageModel : messageModels) {
                            messageModel.setMsg(pet.toJsonString());
                        }

                        // All rows are written in one updateMessages call after every msg was
                        // changed in memory; no event is posted and chat rows' lastMsg JSON is
                        // left as it was.
                        account.getLocalMessageStore().updateMessages(messageModels);
                        callNext(controller, true);
                        callComplete(controller);

                    }
                } catch (Exception e) {
                    // Unlike most methods here, any exception is caught and the cause is kept
                    // inside the ClientException.
                    e.printStackTrace();
                    callError(controller, new ClientException(e));
                }
            }
        });

        return controller;
    }

    /**删除一条消息，必要时更新对话的最后一条消息**/
    public Controller deleteMessageById(final Account account, final int targetType, final long targetId, final long id,
            final Listener<Boolean> listener) {
        // id is the message model id, the same value deleteMessageByModelId takes and getIdValue
        // returns.
        final Controller controller = new Controller(account, listener, targetType, targetId, id);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // 删掉数据库的消息
                    account.getLocalMessageStore().deleteMessageByModelId(id);
                    // 如果删除的是最后一条，则移动到下一条
                    ChatModel chatModel = account.getLocalChatStore().getChatByChaterId(targetType, targetId);
                    // The chat row is only touched when its stored last message is the deleted
                    // one, compared by model id.
                    if (chatModel != null && chatModel.getMessageModel() != null && chatModel.getMessageModel().getIdValue() == id) {
                        // The message getLastMessage returns for the target becomes the chat's
                        // last message; with none left, lastMsg becomes "" and the time the
                        // current clock.
                        MessageModel lastMessageModel = account.getLocalMessageStore().getLastMessage(targetType, targetId);
                        if (lastMessageModel != null) {
                            chatModel.setLastMsg(lastMessageModel.toJsonString());
                            chatModel.setTime(lastMessageModel.getTime());
                        } else {
                            chatModel.setLastMsg("");
                            chatModel.setTime(System.currentTimeMillis());
                        }

                        account.getLocalChatStore().updateOrInsertChat(chatModel);
                    }

                    // The listener is told before ChatRecordChangeEvent is posted.
                    callNext(controller, true);
                    callComplete(controller);

                    EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**删除某个用户间的聊天记录**/
    public Controller deleteMessagesByTarget(final Account account, final int targetType, final long targetId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, targetType, targetId);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // All messages for the target are deleted first; the chat row itself is kept
                    // and only its last message is cleared.
                    account.getLocalMessageStore().deleteMessagesByTarget(targetType, targetId);

                    ChatModel chatModel = account.getLocalChatStore().getChatByChaterId(targetType, targetId);
                    // Only a chat row whose getMessageModel is non-null is cleared and re-timed.
                    if (chatModel != null && chatModel.getMessageModel() != null) {
                        chatModel.setLastMsg("");
                        chatModel.setTime(System.currentTimeMillis());
                        account.getLocalChatStore().updateOrInsertChat(chatModel);
                    }

                    // ClearUserMessageEvent carries the target type and id and is posted before
                    // ChatRecordChangeEvent.
                    EventBusUtil.getInstance().getMessageEventBus().post(new ClearUserMessageEvent(targetType, targetId));
                    EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**获取所有未读消息个数，用于显示总未读数**/
    public Controller getUnReadedCount(final Account account, final Listener<Long> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // The total is unread messages plus the comment count plus the like count plus
                    // unread notices.
                    long count = account.getLocalMessageStore().getAllUnReadedCount();

                    // 评论
                    ChatModel commentChatModel = account.getLocalChatStore().getChatByChaterId(0, -999L);
                    // The comment count comes from chat row (0, -999) when it has a count body,
                    // otherwise from the LocalSystemStore comment bean; the two sources are never
                    // added together.
                    if (commentChatModel != null && commentChatModel.getReceiveUnReadMessageCountRequestBody() != null) {
                        count = count + commentChatModel.getReceiveUnReadMessageCountRequestBody().num;
                    } else {
                        ReceiveUnReadMessageCountRequestBody comment = LocalSystemStore.getInstance().getUnReadCommentCountBean(BaseApplication.app);

                        if (comment != null) {
                            count = count + comment.num;
                        }
                    }

                    // 喜欢
                    ChatModel likeChatModel = account.getLocalChatStore().getChatByChaterId(0, -1000L);
                    // Likes use chat row (0, -1000) with the same fallback; e.g. 5 unread
                    // messages, a comment row with num 3, no like row but a stored like bean with
                    // num 2, and 1 unread notice give 11.
                    if (likeChatModel != null && likeChatModel.getReceiveUnReadMessageCountRequestBody() != null) {
                        count = count + likeChatModel.getReceiveUnReadMessageCountRequestBody().num;
                    } else {
                        ReceiveUnReadMessageCountRequestBody like = LocalSystemStore.getInstance().getUnReadLikeCountBean(BaseApplication.app);
                        if (like != null) {
                            count = count + like.num;
                        }
                    }

                    // 添加系统通知个数
                    long noticeUnReadCount = account.getLocalMessageStore().getUnReadedNoticeCount();
                    count = count + noticeUnReadCount;

                    callNext(controller, count);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**获取某个用户间的未读个数**/
    public Controller getUnReadedCount(final Account account, final long targetId, final int targetType, final Listener<Long> listener) {
        // The controller is built from account and listener only, not from the target.
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // The store takes targetId first and targetType second, matching the order of
                    // this method's own parameters.
                    long count = account.getLocalMessageStore().getUnReadedCountWithTarget(targetId, targetType);
                    callNext(controller, count);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**某一条消息设置已读--id以modelId为准**/
    public Controller setReadedWithId(final Account account, final long id, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, id);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // A false return from the store is reported as an error; success posts
                    // ChatRecordChangeEvent before the listener is told.
                    if (account.getLocalMessageStore().setReadedWithModelId(id)) {

                        EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                        callNext(controller, true);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException(""));
                    }
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**设置所有消息已读**/
    public Controller setReadedAll(final Account account, final int type, final Listener<Boolean> listener) {
        // type is only recorded in the controller and does not change what is marked read.
        final Controller controller = new Controller(account, listener, type);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // Messages are marked first and notices second; if either returns false, the
                    // like and comment counts are not cleared and no event is posted, though the
                    // message marking may already be done.
                    if (account.getLocalMessageStore().setReadedForAll() == false) {
                        callError(controller, new ClientException(""));
                    } else if (account.getLocalMessageStore().setNoticeAllReaded() == false) {
                        callError(controller, new ClientException(""));
                    } else {
                        // The like and comment helpers each post their own ChatRecordChangeEvent
                        // and their results are ignored, so one successful call posts three
                        // events, the last built with 0.
                        setReadedLikeSync(account);
                        setReadedCommentSync(account);

                        EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent(0));

                        callNext(controller, true);
                        callComplete(controller);
                    }
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                } catch (Exception e) {
                    // The generic catch makes any other runtime failure an error for the listener
                    // as well.
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**设置某一用户已读**/
    public Controller setReadedAllMessage(final Account account, final int targetType, final long targetId, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, targetType, targetId);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    if (account.getLocalMessageStore().setReadedWithTarget(targetType, targetId)) {

                        EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                        callNext(controller, true);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException(""));
                    }
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**设置特别关注之外所有消息设置为已读**/
    public Controller setReadedUnAttention(final Account account, final List<ChatModel> unAttentionChats, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, unAttentionChats);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each non-null chat is marked read as chater type 1 by its chater id;
                    // per-chat results are ignored and a single event is posted at the end.
                    for (ChatModel chatModel : unAttentionChats) {
                        if (chatModel != null) {
                            account.getLocalMessageStore().setReadedWithTarget(1, chatModel.getChaterId());
                        }
                    }

                    EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                    callNext(controller, true);
                    callComplete(controller);
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**设置赞已读**/
    public Controller setReadedLike(final Account account, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                // The helper already posted ChatRecordChangeEvent by the time the listener is
                // told.
                if (setReadedLikeSync(account)) {
                    callNext(controller, true);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * Clears the like count in whichever source getUnReadedCount reads: chat row (0, -1000) when
     * it exists, otherwise the LocalSystemStore like bean. It runs inline on the calling thread;
     * both callers run it from DB-queue tasks.
     */
    private boolean setReadedLikeSync(final Account account) {
        boolean result = false;
        try {
            ChatModel chatModel = account.getLocalChatStore().getChatByChaterId(0, -1000L);
            if (chatModel != null) {
                ReceiveUnReadMessageCountRequestBody receiveUnReadMessageCountRequestBody = chatModel.getReceiveUnReadMessageCountRequestBody();
                if (receiveUnReadMessageCountRequestBody != null) {
                    // num is zeroed in the body object, then the body is written back as lastMsg
                    // and its createTime becomes the chat time.
                    receiveUnReadMessageCountRequestBody.num = 0;

                    chatModel.setLastMsg(receiveUnReadMessageCountRequestBody.toJsonString());
                    chatModel.setTime(receiveUnReadMessageCountRequestBody.createTime);
                    account.getLocalChatStore().updateOrInsertChat(chatModel);
                }
            } else {
                LocalSystemStore.getInstance().clearUnReadLikeCountBean(BaseApplication.app);
            }
            // The event and the true result follow even when the row exists but has no count body,
            // in which case nothing was written.
            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
            result = true;
        } catch (ClientException e) {
            result = false;
        }

        return result;
    }

    /**设置评论已读**/
    public Controller setReadedComment(final Account account, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                if (setReadedCommentSync(account)) {
                    callNext(controller, true);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * Same steps as setReadedLikeSync for comments, using chat row (0, -999) or, when that row is
     * missing, the LocalSystemStore comment bean.
     */
    private boolean setReadedCommentSync(final Account account) {
        boolean result = false;
        try {
            ChatModel chatModel = account.getLocalChatStore().getChatByChaterId(0, -999L);
            if (chatModel != null) {
                ReceiveUnReadMessageCountRequestBody receiveUnReadMessageCountRequestBody = chatModel.getReceiveUnReadMessageCountRequestBody();
                if (receiveUnReadMessageCountRequestBody != null) {
                    receiveUnReadMessageCountRequestBody.num = 0;

                    chatModel.setLastMsg(receiveUnReadMessageCountRequestBody.toJsonString());
                    chatModel.setTime(receiveUnReadMessageCountRequestBody.createTime);
                    account.getLocalChatStore().updateOrInsertChat(chatModel);
                }
            } else {
                LocalSystemStore.getInstance().clearUnReadCommentCountBean(BaseApplication.app);
            }
            EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());
            result = true;
        } catch (ClientException e) {
            result = false;
        }

        return result;
    }

    /**获取所有已读或未读通知**/
    public Controller getNotices(final Account account, final Listener<List<NoticeModel>> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                // There is no try block here: a null list is an error, while an empty list is
                // passed on.
                List<NoticeModel> result = account.getLocalMessageStore().getNotices();
                if (result != null) {
                    callNext(controller, result);
                    callComplete(controller);
                } else {
                    callError(controller, new ClientException("获取失败"));
                }
            }
        });

        return controller;
    }

    /**设置所有通知已读**/
    public Controller setNoticeAllReaded(final Account account, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                try {
                    // A false store result is an error; success posts ChatRecordChangeEvent before
                    // completing.
                    if (account.getLocalMessageStore().setNoticeAllReaded()) {

                        EventBusUtil.getInstance().getMessageEventBus().post(new ChatRecordChangeEvent());

                        callNext(controller, true);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException(""));
                    }
                } catch (ClientException e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * Stores the flag through the message store on the IO queue rather than the DB queue; any
     * exception and a false store result both become an error with an empty message.
     */
    public Controller setHasNewMessage(final Account account, final boolean hasNewMessage, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, hasNewMessage);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    if (account.getLocalMessageStore().setHasNewMessage(hasNewMessage)) {
                        callNext(controller, true);
                        callComplete(controller);
                    } else {
                        callError(controller, new ClientException(""));
                    }
                } catch (Exception e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * Reads the flag on the IO queue and hands the store's value straight to callNext.
     */
    public Controller getHasNewMessage(final Account account, final Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener);
        callStart(controller);

        runToAsyncCommandQueueWithIO(new Runnable() {
            @Override
            public void run() {
                try {
                    callNext(controller, account.getLocalMessageStore().hasNewMessage());
                    callComplete(controller);
                } catch (Exception e) {
                    callError(controller, new ClientException(""));
                }
            }
        });

        return controller;
    }

    /**
     * 获取最大1080x1080的采样图片文件
     */
    private File getSampleImageFile(final Account account, final String imageFilePath) {
        // 1080x1080 is the bound for the full image that sendImageMessageToUser uploads.
        return getSampleImageFile(account, imageFilePath, 1080, 1080);
    }

    /**
     * 获取采样图片文件
     */
    private File getSampleImageFile(final Account account, final String imageFilePath, int requestWidth, int requestHeight) {
        // Returns the unsampled file when both sides are within the request, e.g. 800x600 against
        // 1080x1080; otherwise a new temp file with a sampled decode, or the unsampled file if
        // decoding or saving gives nothing.
        File imageFile = new File(imageFilePath);

        int[] bitmapSize = BitmapUtils.getBitmapSize(imageFile);
        // Either side alone triggers sampling: 1200x800 against 1080x1080 is sampled because 1200
        // > 1080.
        if (bitmapSize[0] > requestWidth || bitmapSize[1] > requestHeight) {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(imageFile, requestWidth, requestHeight);
            try {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The bitmap is saved through BusinessControllers into its temp dir with the
                    // argument 80; the returned file replaces imageFile only when non-null.
                    File tmpFile = BusinessControllers.getInstance().savePicToTmpDirSync(bitmap, 80);
                    if (tmpFile != null) {
                        imageFile = tmpFile;
                    }
                }

            } finally {
                // The bitmap is recycled in finally whether or not saving worked, since only the
                // saved file is used afterwards.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        return imageFile;
    }
}
