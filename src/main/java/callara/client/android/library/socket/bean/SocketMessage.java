/*
 * Holds one socket frame's fields: message ID, gzip and encryption flags, content length and body
 * text. setContentBody keeps mContentLength equal to the body's byte count. getBytes hands the
 * object to SocketMessageParser for encoding. The static factories build outgoing messages, each
 * with a fixed ID and encryption requested.
 */
package callara.client.android.library.socket.bean;

import android.text.TextUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.socket.SocketMessageParser;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.utils.ClientException;

import org.json.JSONException;
import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class SocketMessage {
	private int mMessageID;
	private boolean isGzip;
	private boolean isEncrypted;
	private int mContentLength;
	/**
	 * Starts empty, so a message that never gets setContentBody encodes as a 10-byte frame with no
	 * body.
	 */
	private String mContentBody = "";

	public int getMessageID() {
		return mMessageID;
	}

	public void setMessageID(int messageID) {
		mMessageID = messageID;
	}

	public boolean isGzip() {
		return isGzip;
	}

	public void setGzip(boolean isGzip) {
		this.isGzip = isGzip;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public void setEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public int getContentLength() {
		return mContentLength;
	}

	public void setContentLength(int contentLength) {
		mContentLength = contentLength;
	}

	public String getContentBody() {
		return mContentBody;
	}

	/**
	 * Hands the body text to GsonUtils.parseIfNull to build an instance of clazz.
	 */
	public <T> T getContentBody(Class<T> clazz) {
		return GsonUtils.getInstance().parseIfNull(clazz, mContentBody);
	}

	/**
	 * Empty or null text sets the length to 0. Any other text sets it to the byte count under the
	 * default charset; for example, five ASCII characters give 5.
	 */
	public void setContentBody(String contentBody) {
		mContentBody = contentBody;
		if(TextUtils.isEmpty(mContentBody)) {
			mContentLength = 0;
		} else {
			mContentLength = mContentBody.getBytes().length;
		}
	}

	@Override
	public String toString() {
		return "MessageID=" + mMessageID
				+ "   isGzip=" + isGzip
				+ "   isEncrypted=" + isEncrypted
				+ "   ContentLength=" + mContentLength
				+ "   ContentBody=" + mContentBody;
	}

	public byte[] getBytes() throws ClientException {
		return SocketMessageParser.parserSocketMessageToBytes(this);
	}

	/**
	 * Builds the JSON login payload, in which plat and version are fixed. type is 2 while
	 * isBackground() is true and 1 otherwise. A JSONException is swallowed, so the body then holds
	 * only the keys put before the failure.
	 */
	public static SocketMessage getLoginRequestMessage(String key) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("key", key);
			jsonObject.put("plat", 1);
			jsonObject.put("version", 220);
			jsonObject.put("packet_id", BaseApplication.PACKET_ID);
			jsonObject.put("loginSessionTime", LocalSystemStore.getInstance().getLoginSessionTime(BaseApplication.app));
			jsonObject.put("type", BaseApplication.app.isBackground() ? 2 : 1);//1:前台  2:后台
		} catch (JSONException e) {
		}
		SocketMessage message = new SocketMessage();
		message.setMessageID(81001);
		message.setContentBody(jsonObject.toString());
		// None of these factories sets isGzip, so their frames are never gzipped.
		message.setEncrypted(true);
		return message;
	}

	/**
	 * No body is set, so even though encryption is requested, the encoder emits a bare 10-byte
	 * frame with head[1] zero. getLogoutRequestMessage behaves the same way.
	 */
	public static SocketMessage getHeartRequestMessage() {
		SocketMessage message = new SocketMessage();
		message.setMessageID(81004);
		message.setEncrypted(true);
		return message;
	}

	public static SocketMessage getSendRequestMessage(SocketMessageBody body) {
		SocketMessage message = new SocketMessage();
		message.setMessageID(81002);
		// The body is serialized with Gson here, whereas the two response factories below use
		// body.toString().
		message.setContentBody(GsonUtils.getInstance().parseIfNull(body));
		message.setEncrypted(true);
		return message;
	}

	public static SocketMessage getReceiveMessageResponseMessage(SocketMessageBody body) {
		SocketMessage message = new SocketMessage();
		message.setMessageID(81009);
		message.setContentBody(body.toString());
		message.setEncrypted(true);
		return message;
	}

	public static SocketMessage getReceiveNoticeMessageResponseMessage(SocketMessageBody body) {
		SocketMessage message = new SocketMessage();
		message.setMessageID(81018);
		message.setContentBody(body.toString());
		message.setEncrypted(true);
		return message;
	}

	public static SocketMessage getLogoutRequestMessage() {
		SocketMessage message = new SocketMessage();
		message.setMessageID(81005);
		message.setEncrypted(true);
		return message;
	}

}
