/*
 * Converts SocketMessage objects to and from a binary frame. The frame holds 2 header bytes, a
 * 4-byte message ID, a 4-byte body length and then the body. parserSocketMessageToBytes builds the
 * whole frame in memory, encrypting and then gzipping the body and recording each step as a flag
 * in head[1]. parserBytesToSocketMessage reads one frame from a SocketChannel field by field, then
 * undoes gzip before decrypting. Decryption gets its key from getSignKey, which keeps it in the
 * static signKey after the first success.
 */
package callara.client.android.library.socket;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import callara.client.android.jni.NativeLibUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.socket.bean.SocketMessage;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.java.BitUtils;
import callara.client.android.utils.java.SocketChannelUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import yourpet.client.android.corelibrary.ZipUtils;

public class SocketMessageParser {

	/**
	 * Null until getSignKey first succeeds; from then on every call in the process returns this
	 * same array.
	 */
	private static byte[] signKey = null;
	
	/**
	 * Frame layout is head at offsets 0-1, message ID at 2-5, processed body length at 6-9 and
	 * body from 10. Example: a body that is 20 bytes after encryption and gzip gives a 30-byte
	 * array whose length field holds 20. An empty body gives a 10-byte frame whose length field
	 * holds 0.
	 */
	public static byte[] parserSocketMessageToBytes(SocketMessage message) throws ClientException {
		try {
			byte nullByte = 0;
			byte[] head = new byte[2];
			// head[0] gets the same bit pattern on every frame: bits 7 and 6 set and bits 5 to 0
			// cleared. head[1] starts at zero and gains only the flag bits set below.
			head[0] = BitUtils.setBitValue(nullByte, 7, (byte)1);
			head[0] = BitUtils.setBitValue(head[0], 6, (byte)1);
			head[0] = BitUtils.setBitValue(head[0], 5, (byte)0);
			head[0] = BitUtils.setBitValue(head[0], 4, (byte)0);
			head[0] = BitUtils.setBitValue(head[0], 3, (byte)0);
			head[0] = BitUtils.setBitValue(head[0], 2, (byte)0);
			head[0] = BitUtils.setBitValue(head[0], 1, (byte)0);
			head[0] = BitUtils.setBitValue(head[0], 0, (byte)0);
			
			byte[] data = null;
			
			// The flags apply only to a non-empty body. An empty body takes the else branch, so
			// head[1] stays zero even when isEncrypted() is true.
			if (!TextUtils.isEmpty(message.getContentBody())) {
				// getBytes() uses the platform default charset, while the reader decodes bodies as
				// UTF-8.
				byte[] messageData = message.getContentBody().getBytes();
				if (message.isEncrypted()) {
					head[1] = BitUtils.setBitValue(head[1], 7, (byte)1);
					// Encryption runs before gzip, so the reader must undo gzip first and decrypt
					// second for the round trip to work.
					messageData = AESHelper.encrypt(messageData, "YOUR_AES_KEY_16B".getBytes());
				}
				if (message.isGzip()) {
					head[1] = BitUtils.setBitValue(head[1], 6, (byte)1);
					messageData = ZipUtils.gZip(messageData);
				}
				// The length written at offset 6 is the byte count after both transforms, which is
				// what the reader pulls off the wire. It is not the message's getContentLength().
				data = new byte[messageData.length + 4 + 4 +2];
				System.arraycopy(head, 0, data, 0, 2);
				System.arraycopy(Helper.int2Bytes(message.getMessageID()), 0, data, 2, 4);
				System.arraycopy(Helper.int2Bytes(messageData.length), 0, data, 6, 4);
				System.arraycopy(messageData, 0, data, 10, messageData.length);
			} else {
				data = new byte[4 + 4 +2];
				System.arraycopy(head, 0, data, 0, 2);
				System.arraycopy(Helper.int2Bytes(message.getMessageID()), 0, data, 2, 4);
				System.arraycopy(Helper.int2Bytes(0), 0, data, 6, 4);
			}
			
			return data;
		} catch (ClientException e) {
			// A ClientException from a helper is rethrown as is; any other failure is printed and
			// wrapped once.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ClientException(e);
		}
	}
	
	/**
	 * Blocks until one whole frame has been read, so two calls must not overlap on the same
	 * channel. Each loop repeats read() until its buffer holds the needed bytes, because one read
	 * may return fewer and a count of 0 simply loops again. A negative count (end of stream), a
	 * channel reported as not connected, or no network ends the read with ClientException.
	 */
	public static SocketMessage parserBytesToSocketMessage(SocketChannel socketChannel) throws ClientException {
		try {
			SocketMessage pushMessage = new SocketMessage();

			ByteBuffer fourBytesBuffer = ByteBuffer.allocate(4);
			ByteBuffer headByteBuffer = ByteBuffer.allocate(2);
			
			int remaining = 2;
			while(remaining > 0) {
				int readCount = socketChannel.read(headByteBuffer);
				if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(BaseApplication.app)){
					throw new ClientException();
				} else {
					if (readCount < 0) {
						throw new ClientException();
					}
				}
				remaining = remaining - readCount;
			}
			((Buffer) headByteBuffer).flip();
			// array() returns the whole backing array whatever flip() did, so head holds the two
			// bytes just read. Only the flag bits of head[1] are used; head[0] is not checked.
			byte[] head = headByteBuffer.array();
			pushMessage.setEncrypted(BitUtils.checkBitValue(head[1], 7));
			pushMessage.setGzip(BitUtils.checkBitValue(head[1], 6));
			
			// fourBytesBuffer is shared by the ID read and the length read. The clear() after each
			// one resets the position to 0, so the next loop fills the buffer from the start
			// instead of finding it already full.
			remaining = 4;
			while(remaining > 0) {
				int readCount = socketChannel.read(fourBytesBuffer);
				if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(BaseApplication.app)){
					throw new ClientException();
				} else {
					if (readCount < 0) {
						throw new ClientException();
					}
				}
				remaining = remaining - readCount;
			}
			((Buffer) fourBytesBuffer).flip();
			pushMessage.setMessageID(Helper.bytes2Int(fourBytesBuffer.array()));
			((Buffer) fourBytesBuffer).clear();

			remaining = 4;
			while(remaining > 0) {
				int readCount = socketChannel.read(fourBytesBuffer);
				if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(BaseApplication.app)){
					throw new ClientException();
				} else {
					if (readCount < 0) {
						throw new ClientException();
					}
				}
				remaining = remaining - readCount;
			}
			((Buffer) fourBytesBuffer).flip();
			pushMessage.setContentLength(Helper.bytes2Int(fourBytesBuffer.array()));
			((Buffer) fourBytesBuffer).clear();
			
			// A length of 0 or less skips the body read, leaving SocketMessage's default empty
			// body.
			if(pushMessage.getContentLength() > 0) {
				remaining = pushMessage.getContentLength();
				ByteArrayOutputStream messageContentStream = new ByteArrayOutputStream();
				// The chunk buffer holds at most 8192 bytes, and each pass limits it to
				// min(remaining, capacity), so read() never takes bytes of the next frame.
				// Example: a 20000-byte body arrives in chunks of at most 8192, 8192 and 3616
				// bytes.
				ByteBuffer messageContentBuffer = ByteBuffer.allocate(Math.min(remaining, 8192));
				
				while(remaining > 0) {
					((Buffer) messageContentBuffer).clear();
					((Buffer) messageContentBuffer).limit(Math.min(remaining, messageContentBuffer.capacity()));
					int readCount = socketChannel.read(messageContentBuffer);
					if(!SocketChannelUtils.isConnect(socketChannel) || !NetworkUtils.isNetworkAvailable(BaseApplication.app)){
						throw new ClientException();
					} else {
						if (readCount < 0) {
							throw new ClientException();
						}
					}
					// Only readCount bytes are copied, since a pass may fill the buffer only
					// partly.
					messageContentStream.write(messageContentBuffer.array(), 0, readCount);
					remaining = remaining - readCount;
				}
				
				byte[] encryMessageContentBuffer = messageContentStream.toByteArray();
				if (pushMessage.isGzip()) {
					encryMessageContentBuffer = ZipUtils.unGZip(encryMessageContentBuffer);
				}
				if (pushMessage.isEncrypted()) {
					encryMessageContentBuffer = AESHelper.decrypt(encryMessageContentBuffer, getSignKey());
				} 
				String contentBody = new String(encryMessageContentBuffer, "UTF-8");
				// setContentBody recomputes the length from the decoded text. After this,
				// getContentLength() is that text's byte count, not the wire length read at offset
				// 6.
				pushMessage.setContentBody(contentBody);
			}
			
			return pushMessage;
		} catch (ClientException e) {
			throw e;
		} catch (Exception e) {
			throw new ClientException(e);
		} 
	}
	
	/**
	 * Returns the cached key if one exists. Otherwise it reads a fixed package's signature info
	 * via PackageManager.GET_SIGNATURES, passes it with the context to NativeLibUtil.aaa, and
	 * caches the bytes of the returned string.
	 */
	private static byte[] getSignKey() {
		if(signKey != null){
			return signKey;
		}else{
			try {
				Context context = BaseApplication.app.getApplicationContext();
				String packageName = "yourpet.client.android";
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(
						packageName, PackageManager.GET_SIGNATURES);
				String aaa = new NativeLibUtil().aaa(context,pinfo);
				signKey = aaa.getBytes();
			} catch (Exception e) {
				// not cached, so the next call tries again
				return "".getBytes();
			}
			return signKey;
		}
	}
}
