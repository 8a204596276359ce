/*
 * Encodes and decodes protobuf messages in a framed binary format: a two-byte header, a four-byte
 * payload length, then the payload. Outgoing messages are always AES-encrypted with the key from
 * getSignKey and are never gzipped. Incoming payloads are gunzipped and then decrypted as the
 * header flags say, then parsed as FY_CLIENT no matter which type the caller asked for. Any
 * decoding failure becomes a ConversionException, and any encoding failure becomes a
 * ClientException.
 */
package callara.client.android.library.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.protobuf.AbstractMessageLite;

import callara.client.android.jni.NativeLibUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.http.gpb.FYPB;
import callara.client.android.retrofit.converter.ConversionException;
import callara.client.android.retrofit.converter.Converter;
import callara.client.android.retrofit.mime.TypedByteArray;
import callara.client.android.retrofit.mime.TypedInput;
import callara.client.android.retrofit.mime.TypedOutput;
import callara.client.android.utils.AESHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.java.BitUtils;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

import yourpet.client.android.corelibrary.ZipUtils;

public class ProtoConverter implements Converter {
    private static final String MIME_TYPE = "application/x-protobuf";

    private NativeLibUtil mNativeLibUtil = new NativeLibUtil();

    /**
     * The type argument is ignored and the result is always an FY_CLIENT message.
     */
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            byte[] head = new byte[2];
            body.in().read(head);
            // The first header byte must be exactly 11000000 (0xC0); any other marker aborts
            // decoding.
            if(BitUtils.checkBitValue(head[0], 7)
                && BitUtils.checkBitValue(head[0], 6)
                && !BitUtils.checkBitValue(head[0], 5)
                && !BitUtils.checkBitValue(head[0], 4)
                && !BitUtils.checkBitValue(head[0], 3)
                && !BitUtils.checkBitValue(head[0], 2)
                && !BitUtils.checkBitValue(head[0], 1)
                && !BitUtils.checkBitValue(head[0], 0)) {


            } else {
                throw new Exception();
            }

            byte[] lengthBytes = new byte[4];
            body.in().read(lengthBytes);
            int length = Helper.bytes2Int(lengthBytes);
            long bodyLength = body.length();
            // Rejects a negative length or one longer than what follows the six header bytes: a
            // 106-byte body allows at most 100. When the body length is negative (unknown), only
            // the sign check applies.
            if (length < 0
                || (bodyLength >= 0 && length > bodyLength - head.length - lengthBytes.length)) {
                throw new Exception();
            }
            byte[] contentBuffer = new byte[length];
            IOUtils.read(body.in(), contentBuffer);

            // Second header byte: bit 7 marks encryption and bit 6 marks gzip. Gunzip runs before
            // decrypt, so a sender that sets both must encrypt first and compress second.
            boolean isEncrypt = BitUtils.checkBitValue(head[1], 7);
            boolean isGzip = BitUtils.checkBitValue(head[1], 6);
            if (isGzip) {
                contentBuffer = ZipUtils.unGZip(contentBuffer);
            }

            if (isEncrypt) {
                contentBuffer = AESHelper.decrypt(contentBuffer, getSignKey());
            }

            FYPB.FY_CLIENT result = FYPB.FY_CLIENT.parseFrom(contentBuffer);
            LogUtils.d("ProtoBuff", result.toString());
            return result;
        } catch (Throwable e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            LogUtils.d("ProtoBuff", object.toString());

            ByteBuffer contentBuffer;
            byte[] head = new byte[2];

            //固定标志位：11000000
            head[0] = BitUtils.setBitValue(head[0], 7, (byte) (1));
            head[0] = BitUtils.setBitValue(head[0], 6, (byte) (1));
            head[0] = BitUtils.setBitValue(head[0], 5, (byte) (0));
            head[0] = BitUtils.setBitValue(head[0], 4, (byte) (0));
            head[0] = BitUtils.setBitValue(head[0], 3, (byte) (0));
            head[0] = BitUtils.setBitValue(head[0], 2, (byte) (0));
            head[0] = BitUtils.setBitValue(head[0], 1, (byte) (0));
            head[0] = BitUtils.setBitValue(head[0], 0, (byte) (0));

            //设置是否encrypt
            head[1] = BitUtils.setBitValue(head[1], 7, (byte) (1));
            //设置是否gzip
            head[1] = BitUtils.setBitValue(head[1], 6, (byte) (0));

            // The cast fails for objects that are not protobuf messages; that error, like any
            // encryption failure, ends up wrapped in ClientException.
            byte[] content = ((AbstractMessageLite) object).toByteArray();
            if (content != null) {
                content = AESHelper.encrypt(content, getSignKey());
                // The six extra bytes hold the header and the length field.
                contentBuffer = ByteBuffer.allocate(content.length + 6);
            } else {
                contentBuffer = ByteBuffer.allocate(6);
            }

            contentBuffer.put(head);
            if (content != null) {
                contentBuffer.put(Helper.int2Bytes(content.length));
                contentBuffer.put(content);
            } else {
                contentBuffer.put(Helper.int2Bytes(0));
            }

            return new TypedByteArray(MIME_TYPE, contentBuffer.array());
        } catch (Throwable e) {
            throw new ClientException(e);
        }
    }

    /**
     * Reads the signature info of the named package through PackageManager and passes the context
     * and that PackageInfo to the native helper; the bytes of its string result are the AES key
     * for both directions. Any exception is swallowed and a fallback key is returned instead.
     */
    private byte[] getSignKey() {
        byte[] bytes;
        try {
            Context context = BaseApplication.app.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("yourpet.client.android", PackageManager.GET_SIGNATURES);
            bytes = mNativeLibUtil.aaa(context, packageInfo).getBytes();
        } catch (Exception e) {
            bytes = "".getBytes();
        }
        return bytes;
    }
}
