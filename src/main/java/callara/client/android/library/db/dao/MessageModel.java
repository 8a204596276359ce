package callara.client.android.library.db.dao;

import android.content.Context;
import android.text.TextUtils;

import callara.client.android.library.MessageUtils;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.entity.ImageMessage;
import callara.client.android.library.entity.LocationMessage;
import callara.client.android.library.entity.MapFaceMessage;
import callara.client.android.library.entity.NewsMessage;
import callara.client.android.library.entity.PetCardMessage;
import callara.client.android.library.entity.PictureTextMessage;
import callara.client.android.library.entity.VideoMessage;
import callara.client.android.library.entity.VoiceMessage;
import callara.client.android.library.socket.bean.SendMessageRequestBody;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.utils.UriUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Row of LocalSqliteHelper.TABLE_NAME_MESSAGES.
 */
public class MessageModel {

    private Long _id;
    private long messageId;
    private long flag;
    private int isSend;
    private int type;
    private String msg;
    private long time;
    private int status;
    private long targetId;
    private int targetType;
    private String user;
    private String attachment;
    private String attachmentBackUp;
    private int tag1;

    /** Beans parsed from msg and the attachments, dropped whenever one of those changes. */
    private transient ImageMessage mImageMessage;
    private transient VoiceMessage mVoiceMessage;
    private transient VideoMessage mVideoMessage;

    public long getIdValue() {
        return _id == null ? 0 : _id;
    }

    public boolean isSend() {
        return isSend == 1;
    }

    /** tag1 is set to 1 once a received voice message was played. */
    public boolean isVoiceReaded() {
        return tag1 == 1;
    }

    /** The sender of a received message; null for the account's own ("ME"). */
    public UserBean getUserBean() {
        return GsonUtils.getInstance().parseIfNull(UserBean.class, user);
    }

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }

    private void clearMessageBeans() {
        mImageMessage = null;
        mVoiceMessage = null;
        mVideoMessage = null;
    }

    /**
     * msg holds {"size":"w,h"}; attachment holds the picture, or after sampling "picture,thumbnail";
     * attachmentBackUp the uploaded picture. The bubble size comes from MessageUtils.
     */
    public ImageMessage getImageMessageBean(Context context) {
        if (mImageMessage == null) {
            try {
                ImageMessage imageMessage = new ImageMessage();
                String[] size = new JSONObject(msg).optString("size").split(",");
                imageMessage.sourceWidth = Integer.parseInt(size[0].trim());
                imageMessage.sourceHeight = Integer.parseInt(size[1].trim());
                int[] widthAndHeight = new int[2];
                MessageUtils.getImageMessageWidthAndHeight(context, widthAndHeight, imageMessage.sourceWidth, imageMessage.sourceHeight);
                imageMessage.width = widthAndHeight[0];
                imageMessage.height = widthAndHeight[1];
                if (!TextUtils.isEmpty(attachment)) {
                    String[] uris = attachment.split(",");
                    imageMessage.srcImageUri = UriUtils.parseUri(uris[0]);
                    imageMessage.thumbImageUri = UriUtils.parseUri(uris[uris.length > 1 ? 1 : 0]);
                }
                if (!TextUtils.isEmpty(attachmentBackUp)) {
                    imageMessage.srcImageUriBackup = UriUtils.parseUri(attachmentBackUp);
                }
                mImageMessage = imageMessage;
            } catch (Exception e) {
                return null;
            }
        }
        return mImageMessage;
    }

    public void reloadImageMessageBean(Context context) {
        mImageMessage = null;
        getImageMessageBean(context);
    }

    /** msg holds {"time":"seconds"}; attachment the recording, attachmentBackUp its upload. */
    public VoiceMessage getVoiceMessageBean() {
        if (mVoiceMessage == null) {
            try {
                VoiceMessage voiceMessage = new VoiceMessage();
                voiceMessage.time = new JSONObject(msg).optInt("time");
                if (!TextUtils.isEmpty(attachment)) {
                    voiceMessage.voiceUri = UriUtils.parseUri(attachment);
                }
                if (!TextUtils.isEmpty(attachmentBackUp)) {
                    voiceMessage.voiceUriBackup = UriUtils.parseUri(attachmentBackUp);
                }
                mVoiceMessage = voiceMessage;
            } catch (Exception e) {
                return null;
            }
        }
        return mVoiceMessage;
    }

    public void reloadVoiceMessageBean() {
        mVoiceMessage = null;
        getVoiceMessageBean();
    }

    /** msg holds {"url":..,"urlBackup":..}; attachment the thumbnail, attachmentBackUp its upload. */
    public VideoMessage getVideoMessageBean() {
        if (mVideoMessage == null) {
            VideoMessage videoMessage = GsonUtils.getInstance().parseIfNull(VideoMessage.class, msg);
            if (videoMessage != null) {
                videoMessage.thumb = attachment;
                videoMessage.thumbBackup = attachmentBackUp;
                mVideoMessage = videoMessage;
            }
        }
        return mVideoMessage;
    }

    public void reloadVideoMessageBean() {
        mVideoMessage = null;
        getVideoMessageBean();
    }

    public LocationMessage getLocationMessageBean() {
        return GsonUtils.getInstance().parseIfNull(LocationMessage.class, msg);
    }

    public PetCardMessage getPetCardMessageBean() {
        return GsonUtils.getInstance().parseIfNull(PetCardMessage.class, msg);
    }

    public MapFaceMessage getMapFaceMessageBean() {
        return GsonUtils.getInstance().parseIfNull(MapFaceMessage.class, msg);
    }

    public NewsMessage getNewsMessageBean() {
        return GsonUtils.getInstance().parseIfNull(NewsMessage.class, msg);
    }

    /** Body of a share message (type 10): the share as JSON. */
    public ShareBean getShareBean() {
        return GsonUtils.getInstance().parseIfNull(ShareBean.class, msg);
    }

    public PictureTextMessage getPictureTextMessageBean() {
        return GsonUtils.getInstance().parseIfNull(PictureTextMessage.class, msg);
    }

    /**
     * The send request of this message built again from the stored row, with the same body its
     * send method gave the server. Null when a file of it never reached the server (or the type
     * cannot be sent), so it cannot be sent again.
     */
    public SocketMessage getResendSocketMessage() {
        SendMessageRequestBody requestBody = new SendMessageRequestBody();
        requestBody.flag = flag;
        requestBody.msgtype = targetType;
        requestBody.targetid = targetId;
        requestBody.type = type;
        if (type == 1) {
            requestBody.content = msg;
        } else if (type == 2 || type == 3) {
            requestBody.content = msg;
            requestBody.attachment = getRemoteUri(attachmentBackUp, attachment == null ? null : attachment.split(",")[0]);
            if (requestBody.attachment == null) {
                return null;
            }
        } else if (type == 4) {
            VideoMessage videoMessage = getVideoMessageBean();
            String url = videoMessage == null ? null : getRemoteUri(videoMessage.urlBackup, videoMessage.url);
            if (url == null) {
                return null;
            }
            Map<String, Object> content = new HashMap<>();
            content.put("url", url);
            requestBody.content = content;
            String thumb = getRemoteUri(attachmentBackUp, attachment);
            requestBody.attachment = thumb == null ? "" : thumb;
        } else if (type == 5) {
            requestBody.content = getLocationMessageBean();
        } else if (type == 7) {
            PetCardMessage petCardMessage = getPetCardMessageBean();
            if (petCardMessage == null) {
                return null;
            }
            Map<String, Object> content = new HashMap<>();
            content.put("petId", petCardMessage.id);
            requestBody.content = content;
        } else if (type == 9) {
            requestBody.content = getMapFaceMessageBean();
            requestBody.attachment = attachment;
        } else {
            return null;
        }
        if (requestBody.content == null) {
            return null;
        }
        return SocketMessage.getSendRequestMessage(requestBody);
    }

    /** The uploaded copy if there is one, else the original when it is already on a server. */
    private static String getRemoteUri(String backUp, String original) {
        if (!TextUtils.isEmpty(backUp)) {
            return backUp;
        }
        return original != null && original.startsWith("http") ? original : null;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getFlag() {
        return flag;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public int getIsSend() {
        return isSend;
    }

    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
        clearMessageBeans();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
        clearMessageBeans();
    }

    public String getAttachmentBackUp() {
        return attachmentBackUp;
    }

    public void setAttachmentBackUp(String attachmentBackUp) {
        this.attachmentBackUp = attachmentBackUp;
        clearMessageBeans();
    }

    public int getTag1() {
        return tag1;
    }

    public void setTag1(int tag1) {
        this.tag1 = tag1;
    }
}
